/*
 * Stands in for the Gnutella core: what the core tells the program it runs in, and asks of it.
 */
package com.limegroup.gnutella;

import com.limegroup.gnutella.search.HostData;

import java.util.Set;

public interface ActivityCallback {

	void connectionInitializing(Connection c);

	void connectionInitialized(Connection c);

	void connectionClosed(Connection c);

	/** locs: the Endpoints of other hosts known to have the same file. */
	void handleQueryResult(RemoteFileDesc r, HostData d, Set locs);

	void handleQueryString(String query);

	void addDownload(Downloader d);

	void removeDownload(Downloader d);

	void downloadsComplete();

	void addUpload(Uploader u);

	void removeUpload(Uploader u);

	void uploaderStateChanged(Uploader u);

	void uploadsComplete();

	void browseHostFailed(GUID guid);

	void promptAboutCorruptDownload(Downloader d);

	void handleFileManagerEvent(FileManagerEvent evt);
}
