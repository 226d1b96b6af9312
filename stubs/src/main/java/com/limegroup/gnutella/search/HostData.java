/*
 * Stands in for the Gnutella core: what a query reply tells of the host that sent it.
 */
package com.limegroup.gnutella.search;

/**
 * Keeps the details of a query reply's sender exactly as passed to the constructor, unchecked; the
 * GUID getters return the same arrays.
 */
public class HostData {

	private final String ip;
	private final int port;
	private final int speed;
	private final boolean measuredSpeed;
	private final int quality;
	private final boolean browseHostEnabled;
	private final byte[] clientGUID;
	private final byte[] messageGUID;

	public HostData(String ip, int port, int speed, boolean measuredSpeed, int quality,
			boolean browseHostEnabled, byte[] clientGUID, byte[] messageGUID) {
		this.ip = ip;
		this.port = port;
		this.speed = speed;
		this.measuredSpeed = measuredSpeed;
		this.quality = quality;
		this.browseHostEnabled = browseHostEnabled;
		this.clientGUID = clientGUID;
		this.messageGUID = messageGUID;
	}

	public String getIP() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public int getSpeed() {
		return speed;
	}

	public boolean isMeasuredSpeed() {
		return measuredSpeed;
	}

	public int getQuality() {
		return quality;
	}

	public boolean isBrowseHostEnabled() {
		return browseHostEnabled;
	}

	public byte[] getClientGUID() {
		return clientGUID;
	}

	public byte[] getMessageGUID() {
		return messageGUID;
	}
}
