/*
 * Stands in for the Gnutella core: a SHA-1 URN, urn:sha1: and the Base32 of the file's digest.
 */
package com.limegroup.gnutella;

import org.apache.commons.codec.binary.Base32;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class URN {

	private static final String PREFIX = "urn:sha1:";

	private final String urn;

	private URN(String urn) {
		this.urn = urn;
	}

	public static URN createSHA1Urn(String s) throws IOException {
		if (!s.toLowerCase().startsWith(PREFIX) || s.length() != PREFIX.length() + 32)
			throw new IOException("not a SHA-1 URN: " + s);
		return new URN(PREFIX + s.substring(PREFIX.length()).toUpperCase());
	}

	public static URN createSHA1Urn(File f) throws IOException {
		MessageDigest sha1;
		try {
			sha1 = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		byte[] buf = new byte[65536];
		try (InputStream in = new FileInputStream(f)) {
			for (int n; (n = in.read(buf)) > 0; )
				sha1.update(buf, 0, n);
		}
		return new URN(PREFIX + new Base32().encodeAsString(sha1.digest()));
	}

	public boolean equals(Object o) {
		return (o instanceof URN) && urn.equals(((URN) o).urn);
	}

	public int hashCode() {
		return urn.hashCode();
	}

	public String toString() {
		return urn;
	}
}
