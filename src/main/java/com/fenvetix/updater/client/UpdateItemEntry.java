package com.fenvetix.updater.client;

import com.fenvetix.updates.data.FilePath;

import java.io.File;

/**
 * One file of an update: its description on disk before the update (null when new) and in the new
 * release (null when removed), and where it lives on disk.
 */
public class UpdateItemEntry {

	private FilePath oldFile;

	private FilePath newFile;

	private File diskLocation;

	public UpdateItemEntry(final FilePath oldFile, final FilePath newFile) {
		this.oldFile = oldFile;
		this.newFile = newFile;
	}

	public FilePath getOldFile() {
		return this.oldFile;
	}

	public FilePath getNewFile() {
		return this.newFile;
	}

	/**
	 * The relative path plus "/" plus the file name, e.g. "/lib/a.jar", of the new file, else of the
	 * old one.
	 */
	public String getPath() {
		final FilePath path = (this.newFile != null) ? this.newFile : this.oldFile;
		return path.getRelativePath() + "/" + path.getFile().getFileName();
	}

	public File getDiskLocation() {
		return this.diskLocation;
	}

	public void setDiskLocation(final File diskLocation) {
		this.diskLocation = diskLocation;
	}

	@Override
	public String toString() {
		return this.getPath();
	}
}
