/*
 * Stands in for the Gnutella core: a download the program can stop, and whose corrupt file it
 * decides on.
 */
package com.limegroup.gnutella;

public interface Downloader {

	/** delete: true removes the corrupt file; false keeps it and leaves the download corrupt. */
	void discardCorruptDownload(boolean delete);

	void stop();
}
