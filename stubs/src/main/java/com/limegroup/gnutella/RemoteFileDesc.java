/*
 * Stands in for the Gnutella core: a file that another host shares, as a query reply told of it.
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.xml.LimeXMLDocument;

public class RemoteFileDesc {

	private final Endpoint host;
	private final String fileName;
	private final long size;
	private final URN urn;
	private final LimeXMLDocument xml;

	RemoteFileDesc(Endpoint host, String fileName, long size, URN urn, LimeXMLDocument xml) {
		this.host = host;
		this.fileName = fileName;
		this.size = size;
		this.urn = urn;
		this.xml = xml;
	}

	public Endpoint getEndpoint() {
		return host;
	}

	public String getFileName() {
		return fileName;
	}

	public long getSize() {
		return size;
	}

	public URN getSHA1Urn() {
		return urn;
	}

	public LimeXMLDocument getXMLDoc() {
		return xml;
	}
}
