package com.fenvetix.updater.client;

public class ComparisionUtils {

	/**
	 * Null-safe equality: two nulls are equal, a null never equals a value.
	 */
	public static boolean equals(final Object a, final Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
