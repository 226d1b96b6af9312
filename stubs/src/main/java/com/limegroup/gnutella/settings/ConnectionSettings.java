/*
 * Stands in for the Gnutella core: the network settings. PORT is where this instance listens and
 * ULTRAPEER the flag its handshake carries.
 */
package com.limegroup.gnutella.settings;

public class ConnectionSettings {

	public static final Setting PORT = new Setting("PORT", 6346);
	public static final Setting ULTRAPEER = new Setting("ULTRAPEER", false);
	public static final Setting EVER_ACCEPTED_INCOMING = new Setting("EVER_ACCEPTED_INCOMING", false);
	public static final Setting FORCE_IP_ADDRESS = new Setting("FORCE_IP_ADDRESS", false);
	public static final Setting FORCED_IP_ADDRESS_STRING = new Setting("FORCED_IP_ADDRESS_STRING", "");
}
