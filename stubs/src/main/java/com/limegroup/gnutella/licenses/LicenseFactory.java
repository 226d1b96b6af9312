/*
 * Plain stand-in for the Gnutella core's cache of content licences: none are looked up, so there
 * is nothing to persist.
 */
package com.limegroup.gnutella.licenses;

public class LicenseFactory {

	public static void persistCache() {
	}
}
