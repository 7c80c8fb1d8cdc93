package com.fenvetix.updates.data;

import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

/**
 * The description of one file's content. For a signed jar it also holds digests of its manifest,
 * of its signature file and of its signature block, so that a jar unpacked or re-signed can be told
 * from a changed one. Equal files have the same name, length and MD5; the modified time is local.
 */
public class UpdateFile {

	private String fileName;

	private long fileLength;

	private Long lastModified;

	private byte[] md5Sum;

	private String manifestFile;

	private String sfFile;

	private String dsaFile;

	private int certVersion;

	public UpdateFile(final String fileName, final long fileLength, final Long lastModified, final byte[] md5Sum,
			final String manifestFile, final String sfFile, final String dsaFile, final int certVersion) {
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.lastModified = lastModified;
		this.md5Sum = md5Sum;
		this.manifestFile = manifestFile;
		this.sfFile = sfFile;
		this.dsaFile = dsaFile;
		this.certVersion = certVersion;
	}

	public String getFileName() {
		return this.fileName;
	}

	public long getFileLength() {
		return this.fileLength;
	}

	public Long getLastModified() {
		return this.lastModified;
	}

	public byte[] getMd5Sum() {
		return this.md5Sum;
	}

	public String getManifestFile() {
		return this.manifestFile;
	}

	public String getSfFile() {
		return this.sfFile;
	}

	public String getDsaFile() {
		return this.dsaFile;
	}

	public int getCertVersion() {
		return this.certVersion;
	}

	@Override
	public boolean equals(final Object other) {
		if (!(other instanceof UpdateFile)) {
			return false;
		}
		final UpdateFile file = (UpdateFile) other;
		return this.fileName.equals(file.fileName) && (this.fileLength == file.fileLength)
				&& Arrays.equals(this.md5Sum, file.md5Sum);
	}

	@Override
	public int hashCode() {
		return this.fileName.hashCode() * 31 + Arrays.hashCode(this.md5Sum);
	}

	@Override
	public String toString() {
		return this.fileName + " " + this.fileLength + " " + this.lastModified + " "
				+ new String(Hex.encodeHex(this.md5Sum)) + " " + this.manifestFile + " " + this.sfFile + " "
				+ this.dsaFile + " " + this.certVersion;
	}
}
