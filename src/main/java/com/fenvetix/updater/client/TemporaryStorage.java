package com.fenvetix.updater.client;

import com.fenvetix.updater.client.app.UpdateSettings;
import com.fenvetix.updates.ReleaseDecoder;
import com.fenvetix.updates.ReleaseEncoder;
import com.fenvetix.updates.data.Release;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The working folder of one product and apply directory: the update lock, the server's release
 * last seen, and the downloads waiting to be applied. It lies under the -workingdir folder when
 * one is given, else under the user's home folder.
 */
public class TemporaryStorage {

	private static final Log log = LogFactory.getLog(TemporaryStorage.class);

	private static final String MANIFEST_FILE = "release.xml";

	private File folder;

	private File downloads;

	private FileChannel lockChannel;

	private FileLock lock;

	public TemporaryStorage(final String product, final File applyDir) {
		File base = (UpdateSettings.getCustomWorkingDirectory() != null)
				? new File(UpdateSettings.getCustomWorkingDirectory())
				: new File(System.getProperty("user.home"), ".updater");
		this.folder = new File(base, product + "-"
				+ Integer.toHexString(applyDir.getAbsolutePath().hashCode()));
		this.downloads = new File(this.folder, "downloads");
	}

	/**
	 * Takes the lock of this folder, which no other process can hold at the same time. With wait it
	 * blocks until another process frees it; it returns false when the lock can't be had, and at once
	 * when another storage of this process holds it.
	 */
	public synchronized boolean obtainLock(final boolean wait) {
		if (this.lock != null) {
			return true;
		}
		try {
			this.folder.mkdirs();
			this.lockChannel = new RandomAccessFile(new File(this.folder, "lock"), "rw").getChannel();
			this.lock = wait ? this.lockChannel.lock() : this.lockChannel.tryLock();
		} catch (final IOException e) {
			log.error("Unable to lock " + this.folder, e);
		} catch (final OverlappingFileLockException e) {
			log.debug("Lock already held in this process: " + this.folder);
		}
		if (this.lock == null) {
			IOUtils.closeQuietly(this.lockChannel);
			return false;
		}
		return true;
	}

	public synchronized void releaseLock() {
		if (this.lock != null) {
			IOUtils.closeQuietly(this.lockChannel);
			this.lock = null;
		}
	}

	public void writeManifest(final Release release) {
		this.folder.mkdirs();
		new ReleaseEncoder(release, "5.5.1").encodeTo(new File(this.folder, MANIFEST_FILE));
	}

	/**
	 * @return the release last written, or null when there is none or it can't be read.
	 */
	public Release readManifest() {
		final File file = new File(this.folder, MANIFEST_FILE);
		if (!file.isFile()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			return new ReleaseDecoder().decode(in);
		} catch (final Exception e) {
			log.warn("Unable to read " + file, e);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	private File downloadFile(final String path) {
		return new File(this.downloads, path);
	}

	/**
	 * Opens the download of the given "/dir/name" path for writing.
	 */
	public OutputStream writeTo(final String path) throws IOException {
		final File file = this.downloadFile(path);
		file.getParentFile().mkdirs();
		return new BufferedOutputStream(new FileOutputStream(file));
	}

	public void copy(final String fromPath, final String toPath) throws IOException {
		this.copy(this.downloadFile(fromPath), this.downloadFile(toPath));
	}

	public void copy(final File from, final File to) throws IOException {
		FileUtils.copyFile(from, to);
	}

	/**
	 * @return every download, keyed by its "/dir/name" path.
	 */
	public Map<String, File> getCurrentDownloadFiles() {
		final Map<String, File> files = new HashMap<String, File>();
		if (this.downloads.isDirectory()) {
			final int start = this.downloads.getAbsolutePath().length();
			for (final File file : FileUtils.listFiles(this.downloads, null, true)) {
				files.put(file.getAbsolutePath().substring(start).replace(File.separatorChar, '/'), file);
			}
		}
		return files;
	}

	public void cleanDownloadedFiles() {
		FileUtils.deleteQuietly(this.downloads);
	}

	/**
	 * Deletes the downloads and the release kept, once an update is over.
	 */
	public void clean() {
		this.cleanDownloadedFiles();
		new File(this.folder, MANIFEST_FILE).delete();
	}

	/**
	 * Moves every download to its place under the update directory, replacing what is there.
	 */
	public void apply(final File updateDirectory) throws IOException {
		for (final Map.Entry<String, File> entry : this.getCurrentDownloadFiles().entrySet()) {
			final File target = new File(updateDirectory, entry.getKey());
			target.getParentFile().mkdirs();
			Files.move(entry.getValue().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * @return a file of this folder outside the downloads, in the given directory.
	 */
	public File findDownloadPath(final String directory, final String name) {
		return new File(new File(this.folder, directory), name);
	}
}
