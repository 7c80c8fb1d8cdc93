package com.fenvetix.updates.data;

import com.fenvetix.updates.GeneralVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * One version of a product on a release path, with the files it is made of.
 */
public class Release {

	private ReleasePath path;

	private GeneralVersion version;

	private List<FilePath> files = new ArrayList<FilePath>();

	/**
	 * A release with no path, no version and no files.
	 */
	public Release() {
	}

	public Release(final ReleasePath path, final GeneralVersion version) {
		this.path = path;
		this.version = version;
	}

	public ReleasePath getPath() {
		return this.path;
	}

	public GeneralVersion getVersion() {
		return this.version;
	}

	public List<FilePath> getFiles() {
		return this.files;
	}

	/**
	 * Made from the whole content, so two copies of one release give the same text.
	 */
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		if (this.path != null) {
			buf.append(this.path.getProduct().getProductName()).append(' ').append(this.path.getPathName());
		}
		buf.append(' ').append(this.version);
		for (final FilePath file : this.files) {
			buf.append('\n').append(file);
		}
		return buf.toString();
	}
}
