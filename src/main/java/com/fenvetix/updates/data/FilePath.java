package com.fenvetix.updates.data;

/**
 * A file of a release at its place: the relative path of its folder ("" for the top folder, else
 * e.g. "/dir/sub", always with '/'), and whether it is installed only on request.
 */
public class FilePath {

	private String relativePath;

	private UpdateFile file;

	private boolean optional;

	public FilePath(final String relativePath, final UpdateFile file, final boolean optional) {
		this.relativePath = relativePath;
		this.file = file;
		this.optional = optional;
	}

	public String getRelativePath() {
		return this.relativePath;
	}

	public UpdateFile getFile() {
		return this.file;
	}

	public boolean isOptional() {
		return this.optional;
	}

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof FilePath)) {
			return false;
		}
		final FilePath path = (FilePath) other;
		return this.relativePath.equals(path.relativePath) && this.file.equals(path.file)
				&& (this.optional == path.optional);
	}

	@Override
	public int hashCode() {
		return (this.relativePath.hashCode() * 31 + this.file.hashCode()) * 31 + (this.optional ? 1 : 0);
	}

	@Override
	public String toString() {
		return this.relativePath + "/" + this.file + (this.optional ? " optional" : "");
	}
}
