/*
 * Decides how a downloaded body becomes the stored file, from the alternative number the server
 * reports: a plain copy, a gzip-compressed Pack200 archive unpacked into a jar, or a signing patch
 * applied to the file already on disk. The caller builds a processor here and then runs it once.
 * The copy and unpack processors close their output stream when run ends, whether it succeeds or
 * fails.
 */
package com.fenvetix.updater.client;

import com.fenvetix.updates.SigningPatchUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadProcessorFactory {

	private static final Log log = LogFactory.getLog(DownloadProcessorFactory.class);

	/**
	 * Alternative 0 copies, 1 unpacks and 2 patches; any other value is logged and rejected with
	 * IllegalArgumentException.
	 */
	public static DownloadProcessor generateProcessFor(final InputStream input, final OutputStream temporaryOutput,
			final UpdateItemEntry entry, final int alternative) throws IOException {
		switch (alternative) {
			case 0:
				return new CopyProcess(input, temporaryOutput);
			case 1:
				return overlayPack200GZip(input, temporaryOutput);
			case 2:
				return new SigningPatchProcessor(input, temporaryOutput, entry);
			default:
				log.error("Illegal alternative download requested: " + alternative);
				throw new IllegalArgumentException("Unable to download alternative: " + alternative);
		}
	}

	/**
	 * GZIPInputStream reads the gzip header when it is constructed, so a body that is not gzip
	 * fails here rather than inside run.
	 */
	private static DownloadProcessor overlayPack200GZip(final InputStream is, final OutputStream fileLocation)
			throws IOException {
		final JarOutputStream jout = new JarOutputStream(fileLocation);
		return new UnpackJarCopier(new BufferedInputStream(new GZIPInputStream(is)), jout);
	}

	private static class CopyProcess implements DownloadProcessor {

		private InputStream is;

		private OutputStream os;

		public CopyProcess(final InputStream is, final OutputStream os) {
			this.is = is;
			this.os = os;
		}

		public void run() throws IOException {
			try {
				IOUtils.copy(this.is, this.os);
			} finally {
				IOUtils.closeQuietly(this.os);
			}
		}
	}

	private static class UnpackJarCopier implements DownloadProcessor {

		private InputStream is;

		private JarOutputStream os;

		public UnpackJarCopier(final InputStream is, final JarOutputStream os) {
			this.is = is;
			this.os = os;
		}

		public void run() throws IOException {
			final Pack200.Unpacker unpacker = Pack200.newUnpacker();
			try {
				// Writes the unpacked entries into the jar stream; closing it in the finally block
				// completes the jar file.
				unpacker.unpack(this.is, this.os);
			} finally {
				IOUtils.closeQuietly(this.os);
			}
		}

	}

	private static class SigningPatchProcessor implements DownloadProcessor {

		private InputStream input;

		private OutputStream temporaryOutput;

		private UpdateItemEntry entry;

		public SigningPatchProcessor(final InputStream input, final OutputStream temporaryOutput,
				final UpdateItemEntry entry) {
			this.input = input;
			this.temporaryOutput = temporaryOutput;
			this.entry = entry;
		}

		public void run() throws IOException {
			// The whole patch body is buffered to a temporary file first, because
			// applySigningPatch takes the patch as a File, together with a stream of the old jar
			// read from the entry's disk location.
			final File tempFile = File.createTempFile("AccuroUpdate", ".tmp");

			OutputStream os = null;
			InputStream oldJar = null;

			try {
				os = new BufferedOutputStream(new FileOutputStream(tempFile));
				IOUtils.copy(this.input, os);
				// Closed and set to null here so that the finally block closes it again only when
				// the copy failed before this point.
				os.close();

				os = null;

				oldJar = new FileInputStream(this.entry.getDiskLocation());
				// A false result becomes an IOException, so the download counts as failed.
				if (!SigningPatchUtils.applySigningPatch(oldJar, tempFile, this.temporaryOutput)) {
					throw new IOException("Unable to apply signing patch.");
				}
			} finally {
				if (os != null) {
					IOUtils.closeQuietly(os);
				}

				IOUtils.closeQuietly(oldJar);
				// The temporary patch file is deleted on both success and failure.
				tempFile.delete();
			}

		}

	}

}
