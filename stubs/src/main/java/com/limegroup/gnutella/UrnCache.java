/*
 * Stands in for the Gnutella core: remembers each shared file's SHA-1 URN by its path and
 * modified time, so an unchanged file is not hashed again; persistCache writes urns.cache.
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.util.PropertiesFile;

import java.io.File;
import java.io.IOException;

public class UrnCache {

	private static final UrnCache INSTANCE = new UrnCache();

	private final PropertiesFile urns = new PropertiesFile("urns.cache");

	public static UrnCache instance() {
		return INSTANCE;
	}

	URN getUrn(File f) throws IOException {
		String key = f.getAbsolutePath() + "|" + f.lastModified();
		String urn = urns.getProperty(key);
		if (urn != null)
			return URN.createSHA1Urn(urn);
		URN computed = URN.createSHA1Urn(f);
		urns.setProperty(key, computed.toString());
		return computed;
	}

	public void persistCache() throws IOException {
		urns.save();
	}
}
