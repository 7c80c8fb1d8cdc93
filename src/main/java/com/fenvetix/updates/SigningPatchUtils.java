package com.fenvetix.updates;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Re-signs a jar from a signing patch: a zip holding the new signature files.
 */
public class SigningPatchUtils {

	private static final Log log = LogFactory.getLog(SigningPatchUtils.class);

	/**
	 * @param name an entry name in upper case
	 * @return whether it is a signature file or block in META-INF.
	 */
	static boolean isSignatureFile(final String name) {
		return name.startsWith("META-INF/") && (name.indexOf('/', 9) < 0)
				&& (name.endsWith(".SF") || name.endsWith(".DSA") || name.endsWith(".RSA") || name.endsWith(".EC"));
	}

	/**
	 * Writes the old jar without its signature files, then every entry of the patch, and closes out.
	 *
	 * @return false when the patch can't be read.
	 */
	public static boolean applySigningPatch(final InputStream oldJar, final File patch, final OutputStream out)
			throws IOException {
		final ZipFile patchZip;
		try {
			patchZip = new ZipFile(patch);
		} catch (final IOException e) {
			log.error("Unable to read signing patch.", e);
			IOUtils.closeQuietly(out);
			return false;
		}
		final ZipOutputStream zout = new ZipOutputStream(out);
		try {
			final Set<String> patched = new HashSet<String>();
			for (final Enumeration<? extends ZipEntry> e = patchZip.entries(); e.hasMoreElements();) {
				patched.add(e.nextElement().getName());
			}
			final ZipInputStream zin = new ZipInputStream(oldJar);
			for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
				if (!isSignatureFile(entry.getName().toUpperCase()) && !patched.contains(entry.getName())) {
					zout.putNextEntry(new ZipEntry(entry.getName()));
					IOUtils.copy(zin, zout);
				}
			}
			for (final Enumeration<? extends ZipEntry> e = patchZip.entries(); e.hasMoreElements();) {
				final ZipEntry entry = e.nextElement();
				zout.putNextEntry(new ZipEntry(entry.getName()));
				final InputStream in = patchZip.getInputStream(entry);
				IOUtils.copy(in, zout);
				in.close();
			}
			return true;
		} finally {
			patchZip.close();
			zout.close();
		}
	}
}
