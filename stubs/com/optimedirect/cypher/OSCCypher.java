package com.optimedirect.cypher;

/**
 * Stand-in for the maker's cipher library, which can't be had. It decodes nothing: it hands back
 * what it is given, so the strings the updater keeps hidden stay hidden.
 */
public class OSCCypher {

	/**
	 * Never throws.
	 */
	public String decrypt(final String text) {
		return text;
	}
}
