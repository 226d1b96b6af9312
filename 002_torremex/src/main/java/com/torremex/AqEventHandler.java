/*
 * Receives callbacks from the Gnutella core through ActivityCallback and forwards the ones it
 * reports to AqEvent.signalEvent as numbered events. It also holds static lists and maps that
 * AqEvent reads and fills: query results with their alternates and query GUIDs, browsable hosts,
 * open connections, and a two-way mapping between downloaders and string indices. Most other
 * callbacks do nothing or return fixed values.
 */
package com.torremex;

import com.limegroup.gnutella.ActivityCallback;
import com.limegroup.gnutella.Connection;
import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.Endpoint;
import com.limegroup.gnutella.FileDesc;
import com.limegroup.gnutella.FileManagerEvent;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.ManagedConnection;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.Uploader;
import com.limegroup.gnutella.gui.DaapManager;
import com.limegroup.gnutella.search.HostData;
import com.limegroup.gnutella.security.User;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class AqEventHandler implements ActivityCallback {
    /**
     * AqEvent appends to responses, alts and queryGUIDs for each query result. They grow in step,
     * so the same index addresses a result, its alternate set and its query GUID.
     */
    public static Vector responses = new Vector();
    public static Vector alts = new Vector();
    public static Vector queryGUIDs = new Vector();
    public static Vector downloads = new Vector();
    /**
     * AqEvent searches this list for a query GUID's string form to get the query index; nothing in
     * this class adds to it.
     */
    public static Vector queries = new Vector();
    /**
     * The key is the host IP, a colon and the port, and the value is the client GUID; it
     * is filled for browsable hosts in query results.
     */
    public static Map hosts = new HashMap();
    /**
     * Only connections in this list produce a closed event, so a close without an earlier
     * initialized callback is ignored.
     */
    public static Vector connections = new Vector();
    /**
     * downloadsToIndices and indicesToDownloads map each downloader to its decimal index string
     * and back. Both are set in addDownload and cleared in removeDownload, on different threads,
     * so both are synchronized.
     */
    public static Map downloadsToIndices = Collections.synchronizedMap(new HashMap());
    public static Map indicesToDownloads = Collections.synchronizedMap(new HashMap());
    /**
     * Next index to give out. It only grows, so indices are not reused after a removal.
     */
    public static int currentDownloadIndex = 0;

    public AqEventHandler() {
    }

    public void connectionInitializing(Connection connection) {
    }

    public void connectionInitialized(Connection connection) {
	ManagedConnection managedconnection = (ManagedConnection) connection;
	AqEventHandler.connections.add(managedconnection);
	AqEvent.signalEvent(AqEvent.kLWEventConnectionInitialized, managedconnection);
    }

    public void connectionClosed(Connection connection) {
	if (AqEventHandler.connections.contains(connection)) {
	    AqEvent.signalEvent(AqEvent.kLWEventConnectionClosed, connection);
	    AqEventHandler.connections.remove(connection);
	}
    }

    public void knownHost(Endpoint endpoint) {
    }

    public void handleQueryResult(RemoteFileDesc remotefiledesc,
	    HostData hostdata, Set set) {
	AqEvent.signalEvent(AqEvent.kLWEventQueryResult, remotefiledesc, hostdata, set);
    }

    public void handleQueryString(String query) {
    }

    /**
     * The code-only form goes through the two-argument form with no throwable, which prints just
     * the code.
     */
    public void error(int errorCode) {
	error(errorCode, null);
    }

    public void error(Throwable throwable, String message) {
	throwable.printStackTrace();
	System.err.println(message);
    }

    public void error(Throwable throwable) {
	throwable.printStackTrace();
    }

    public void error(int message, Throwable throwable) {
	System.err.println("Error: " + message);
	if (throwable != null)
	    throwable.printStackTrace();
    }

    /**
     * Returns false for every file name.
     */
    public boolean overwriteFile(String filename) {
	return false;
    }

    /**
     * The index is stored before the add event so that AqEvent can put it in that record. Example:
     * the first download gets "0" and the second gets "1".
     */
    public void addDownload(Downloader downloader) {
	String index = "" + AqEventHandler.currentDownloadIndex;
	AqEventHandler.currentDownloadIndex++;
	AqEventHandler.indicesToDownloads.put(index, downloader);
	AqEventHandler.downloadsToIndices.put(downloader, index);
	AqEvent.signalEvent(AqEvent.kLWEventAddDownload, downloader);
    }

    /**
     * A final stats event and then the remove event are sent while the index is still mapped, so
     * both carry it. The maps are cleared only afterwards.
     */
    public void removeDownload(Downloader downloader) {
	AqEvent.signalEvent(AqEvent.kLWEventUpdateDownloadStats, downloader);
	AqEvent.signalEvent(AqEvent.kLWEventRemoveDownload, downloader);
	String index = (String) AqEventHandler.downloadsToIndices.get(downloader);
	AqEventHandler.downloadsToIndices.remove(downloader);
	AqEventHandler.indicesToDownloads.remove(index);
    }

    public void addUpload(Uploader uploader) {
	AqEvent.signalEvent(AqEvent.kLWEventAddUpload, uploader);
    }

    public void removeUpload(Uploader uploader) {
	AqEvent.signalEvent(AqEvent.kLWEventRemoveUpload, uploader);
    }

    public void uploaderStateChanged(Uploader uploader) {
	AqEvent.signalEvent(AqEvent.kLWEventUpdateUploadStats, uploader);
    }

    public void setPort(int port) {
    }

    public int getNumUploads() {
	return 0;
    }

    public void addSharedDirectory(File file, File parent) {
    }

    public void addSharedFile(FileDesc filedesc, File parent) {
    }

    /**
     * File manager events are passed to the DaapManager instance.
     */
    public void handleFileManagerEvent(FileManagerEvent fmEvent) {
        DaapManager.instance().handleFileManagerEvent(fmEvent);
    }

    public void handleSharedFileUpdate(File filename) {
    }

    public void clearSharedFiles() {
    }

    public void downloadsComplete() {
    }

    public void fileManagerLoaded() {
    }

    public User getUserAuthenticationInfo(String host) {
	return null;
    }

    public void uploadsComplete() {
    }

    public void promptAboutCorruptDownload(Downloader downloader) {
	AqEvent.signalEvent(AqEvent.kLWEventCorruptDownload, downloader);
    }

    public void restoreApplication() {
    }

    public void showDownloads() {
    }

    public String getHostValue(String key) {
	return null;
    }

    public void browseHostFailed(GUID guid) {
    }

    public void setAnnotateEnabled(boolean flag) {
        DaapManager.instance().setAnnotateEnabled(flag);
    }

    /**
     * Reports every query as alive.
     */
    public boolean isQueryAlive(GUID guid) {
	return true;
    }

    public void componentLoading(String component) {
	System.err.println("Loading component: " + component);
    }

    public void addressStateChanged() {
    }

}
