/*
 * Stands in for the Gnutella core: a 16-byte globally unique id, written as 32 hex digits.
 */
package com.limegroup.gnutella;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import java.security.SecureRandom;
import java.util.Arrays;

public class GUID {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final byte[] bytes;

	public GUID(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * All 16 bytes are random in this stub, while the Gnutella core's makeGuid sets bytes 8 and 15
	 * to fixed values.
	 */
	public static byte[] makeGuid() {
		byte[] b = new byte[16];
		RANDOM.nextBytes(b);
		return b;
	}

	public static GUID fromHexString(String hex) throws DecoderException {
		return new GUID(Hex.decodeHex(hex));
	}

	public byte[] bytes() {
		return bytes;
	}

	public boolean equals(Object o) {
		return (o instanceof GUID) && Arrays.equals(bytes, ((GUID) o).bytes);
	}

	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	public String toString() {
		return Hex.encodeHexString(bytes, false);
	}
}
