package com.fenvetix.updates;

/**
 * A version made of dot-separated parts, e.g. "5.5.1".
 */
public class GeneralVersion {

	private String version;

	public GeneralVersion(final String version) {
		this.version = version;
	}

	/**
	 * Compares part by part, numerically where both parts are numbers, else as text. A version that
	 * runs out of parts first is the lower one.
	 */
	public int compareTo(final String other) {
		final String[] mine = this.version.split("\\.");
		final String[] theirs = other.split("\\.");
		for (int i = 0; (i < mine.length) && (i < theirs.length); i++) {
			int c;
			if (mine[i].matches("\\d+") && theirs[i].matches("\\d+")) {
				c = Long.valueOf(mine[i]).compareTo(Long.valueOf(theirs[i]));
			} else {
				c = mine[i].compareTo(theirs[i]);
			}
			if (c != 0) {
				return c;
			}
		}
		return mine.length - theirs.length;
	}

	@Override
	public String toString() {
		return this.version;
	}
}
