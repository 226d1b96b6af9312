/*
 * Stands in for the Gnutella core: remembers when each shared URN was first seen; persistCache
 * writes createtimes.cache.
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.util.PropertiesFile;

import java.io.IOException;

public class CreationTimeCache {

	private static final CreationTimeCache INSTANCE = new CreationTimeCache();

	private final PropertiesFile times = new PropertiesFile("createtimes.cache");

	public static CreationTimeCache instance() {
		return INSTANCE;
	}

	void addTime(URN urn) {
		times.putIfAbsent(urn.toString(), String.valueOf(System.currentTimeMillis()));
	}

	public void persistCache() throws IOException {
		times.save();
	}
}
