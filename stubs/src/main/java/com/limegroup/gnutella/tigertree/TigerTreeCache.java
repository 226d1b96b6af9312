/*
 * Plain stand-in for the Gnutella core's tiger-tree hash cache: this stand-in hashes with SHA-1
 * alone, so there are no trees to persist.
 */
package com.limegroup.gnutella.tigertree;

public class TigerTreeCache {

	private static final TigerTreeCache INSTANCE = new TigerTreeCache();

	public static TigerTreeCache instance() {
		return INSTANCE;
	}

	public void persistCache() {
	}
}
