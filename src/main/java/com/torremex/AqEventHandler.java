/*
 * Receives the Gnutella core's activity callbacks and forwards connection, query-result, upload
 * and download callbacks to AqEvent.signalEvent as text events, answering the rest with fixed
 * values or nothing. Its static collections are shared with AqEvent. Query results fill responses,
 * alts and queryGUIDs, and the two download maps give each downloader a string index that events
 * carry. Connections are filtered on arrival, so only accepted ones are tracked and later reported
 * closed.
 */
package com.torremex;

import com.limegroup.gnutella.ActivityCallback;
import com.limegroup.gnutella.Connection;
import com.limegroup.gnutella.Downloader;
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
	 * Filled by AqEvent for each query result, in step with alts and queryGUIDs, so one index
	 * addresses all three.
	 */
	public static Vector responses = new Vector();
	public static Vector alts = new Vector();
	public static Vector queryGUIDs = new Vector();
	
	public static Vector downloads = new Vector();
	/**
	 * Query GUID strings; AqEvent reports a result's position here as its query index.
	 */
	public static Vector queries = new Vector();
	/**
	 * Maps "ip:port" to the client GUID of browse-host-capable result senders.
	 */
	public static Map hosts = new HashMap();
	/**
	 * Connections accepted in connectionInitialized; only these produce a close event.
	 */
	public static Vector connections = new Vector();
	
	/**
	 * The two maps are inverses: downloader to its string index, and index to downloader. Both are
	 * synchronized, because downloads are added, updated and removed on different threads.
	 */
	public static Map downloadsToIndices = Collections.synchronizedMap(new HashMap());
	public static Map indicesToDownloads = Collections.synchronizedMap(new HashMap());
	/**
	 * Next index to hand out; it only increases, so an index is not reused after its download is
	 * removed.
	 */
	public static int currentDownloadIndex = 0;

    public void connectionInitializing(Connection conn) { 
    }

    public void connectionInitialized(Connection conn) {
        ManagedConnection c = (ManagedConnection) conn;
        // Temporary connections, addresses starting with "0" and connections with no user agent
        // are closed without an event and are not tracked.
        if ((c.isTempConnection()) || (c.getAddress().startsWith("0")) || 
        	(c.getUserAgent() == null)) {
        	c.close();
        }
        else {
        	connections.add(conn);
	        /* EVENT - connection established */
	        AqEvent.signalEvent(AqEvent.kLWEventConnectionInitialized, c);
	    }
    }

    public void connectionClosed(Connection c)  {
		if (connections.contains(c)) {
	        /* EVENT - connection closed */
	        AqEvent.signalEvent(AqEvent.kLWEventConnectionClosed, c);
	        connections.remove(c);
        }
    }

    public  void handleQueryResult(RemoteFileDesc r,
								   HostData d,
								   Set locs) {
		AqEvent.signalEvent(AqEvent.kLWEventQueryResult, r, d, locs);
	}

    public void handleQueryString(String query) {
    }

    /**
     * Both maps are filled before the add event because AqEvent reads the index from
     * downloadsToIndices; the first download gets "0" and the next "1".
     */
    public void addDownload(Downloader d) {
    	String index = "" + currentDownloadIndex;
    	currentDownloadIndex ++;
    	AqEventHandler.indicesToDownloads.put(index, d);
    	AqEventHandler.downloadsToIndices.put(d, index);
        /* EVENT - add download */
        AqEvent.signalEvent(AqEvent.kLWEventAddDownload, d);
    }

    /**
     * Both events look up the index, so the maps are cleared only after both are sent; the stats
     * line goes first so the last progress comes before the removal.
     */
    public void removeDownload(Downloader d) { 
    	/* EVENT - final download stats */
		AqEvent.signalEvent(AqEvent.kLWEventUpdateDownloadStats, d);
		
        /* EVENT - download done */
        AqEvent.signalEvent(AqEvent.kLWEventRemoveDownload, d);
        
        String index = (String) AqEventHandler.downloadsToIndices.get(d);
    	AqEventHandler.downloadsToIndices.remove(d);
    	AqEventHandler.indicesToDownloads.remove(index);
    }

    public void downloadsComplete() {
    }

    public void addUpload(Uploader up) {
        /* EVENT - upload added */
        AqEvent.signalEvent(AqEvent.kLWEventAddUpload, up);
    }

    public void removeUpload(Uploader up) {
        /* EVENT - upload removed */
        AqEvent.signalEvent(AqEvent.kLWEventRemoveUpload, up);
    }
	
	public void uploaderStateChanged(Uploader up) {
        /* EVENT - upload state changed */
        AqEvent.signalEvent(AqEvent.kLWEventUpdateUploadStats, up);
    }

    public void uploadsComplete() {
    }

    public void browseHostFailed(GUID g) {
    	System.err.println("browseHostFailed: " + g);

    }
	   
    // shared files
    public void addSharedDirectory(File d, File p) {
    
    }
   	 
	public void addSharedFile(FileDesc d, File p)  {
    }
   	 
	public void handleSharedFileUpdate(File file) {
    }
   	 
	public void clearSharedFiles() {
    }
   	 
	public void fileManagerLoaded() {
    }
	   
    // ui
	public void restoreApplication() {
	
	}

    public void showDownloads() {
    }

	// Authentication
    public User getUserAuthenticationInfo(String host) {
    	return null;
    }


    /**
     * Does not ask the user; the corrupt download is not discarded.
     */
	public void promptAboutCorruptDownload(Downloader dloader) {
		dloader.discardCorruptDownload(false);
	}
    
    public String getHostValue(String key) {
		return null;
	}
	
	// searching
	public boolean isQueryAlive(GUID g)  {
		return true;
	}
	
    // boot
	public void componentLoading(String component)  {
		// Component names go to standard error, which keeps them out of the event lines on
		// standard output.
		System.err.println(component);
	}
	
	public void setAnnotateEnabled(boolean enabled) {
		DaapManager.instance().setAnnotateEnabled(enabled);
	}
	
	public void handleFileManagerEvent(FileManagerEvent evt) {
    	DaapManager.instance().handleFileManagerEvent(evt);
    }
}
