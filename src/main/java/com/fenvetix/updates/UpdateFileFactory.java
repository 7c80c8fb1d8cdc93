package com.fenvetix.updates;

import com.fenvetix.updates.data.FilePath;
import com.fenvetix.updates.data.Release;
import com.fenvetix.updates.data.UpdateFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Describes files on disk for a release.
 */
public class UpdateFileFactory {

	private static final Log log = LogFactory.getLog(UpdateFileFactory.class);

	/**
	 * Reads the file's name, length, modified time and MD5, and for a signed jar the digests of its
	 * manifest, signature file and signature block. Only a signed jar's manifest lists the digests of
	 * its entries, so an unsigned jar carries none and is compared as a whole file.
	 */
	public static UpdateFile produceFile(final File file) throws IOException {
		final byte[] md5;
		final InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			md5 = DigestUtils.md5(in);
		} finally {
			in.close();
		}
		String manifest = null;
		String sf = null;
		String dsa = null;
		if (file.getName().toLowerCase().endsWith(".jar")) {
			final ZipFile zip = new ZipFile(file);
			try {
				ZipEntry manifestEntry = null;
				final Enumeration<? extends ZipEntry> entries = zip.entries();
				while (entries.hasMoreElements()) {
					final ZipEntry entry = entries.nextElement();
					final String name = entry.getName().toUpperCase();
					if (name.equals("META-INF/MANIFEST.MF")) {
						manifestEntry = entry;
					} else if (SigningPatchUtils.isSignatureFile(name)) {
						if (name.endsWith(".SF")) {
							sf = digest(zip, entry);
						} else {
							dsa = digest(zip, entry);
						}
					}
				}
				if ((manifestEntry != null) && ((sf != null) || (dsa != null))) {
					manifest = digest(zip, manifestEntry);
				}
			} finally {
				zip.close();
			}
		}
		return new UpdateFile(file.getName(), file.length(), file.lastModified(), md5, manifest, sf, dsa, 0);
	}

	private static String digest(final ZipFile zip, final ZipEntry entry) throws IOException {
		final InputStream in = zip.getInputStream(entry);
		try {
			return DigestUtils.md5Hex(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Adds every file under dir whose "relativePath/name" key is not known. A file that can't be read
	 * is logged and left out.
	 */
	public static void addDirectoryContentsToRelease(final Release release, final File dir,
			final Set<String> knownPaths, final boolean recursive) {
		addDirectory(release, dir, "", knownPaths, recursive);
	}

	private static void addDirectory(final Release release, final File dir, final String relativePath,
			final Set<String> knownPaths, final boolean recursive) {
		final File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (final File file : files) {
			final String key = relativePath + "/" + file.getName();
			if (file.isDirectory()) {
				if (recursive) {
					addDirectory(release, file, key, knownPaths, recursive);
				}
			} else if (!knownPaths.contains(key)) {
				try {
					release.getFiles().add(new FilePath(relativePath, produceFile(file), false));
				} catch (final IOException e) {
					log.warn("Unable to read " + file, e);
				}
			}
		}
	}
}
