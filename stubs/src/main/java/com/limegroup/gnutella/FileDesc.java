/*
 * Stands in for the Gnutella core: one shared file, with its index in the share, its SHA-1 URN and
 * its tags (null for a file without).
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.xml.LimeXMLDocument;

import java.io.File;

public class FileDesc {

	private final File file;
	private final int index;
	private final URN urn;
	private final LimeXMLDocument xml;

	FileDesc(File file, int index, URN urn, LimeXMLDocument xml) {
		this.file = file;
		this.index = index;
		this.urn = urn;
		this.xml = xml;
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	File getFile() {
		return file;
	}

	int getIndex() {
		return index;
	}

	URN getSHA1Urn() {
		return urn;
	}

	LimeXMLDocument getXMLDocument() {
		return xml;
	}
}
