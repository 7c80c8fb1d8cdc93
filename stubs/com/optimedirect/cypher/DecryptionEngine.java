package com.optimedirect.cypher;

/**
 * Stand-in for the maker's cipher library, which can't be had. It decodes nothing: it hands back
 * the data it is given, whatever the key.
 */
public class DecryptionEngine {

	public byte[] decrypt(final byte[] key, final byte[] data) {
		return data;
	}
}
