/*
 * Receives callbacks from the Gnutella core and forwards the relevant ones to AqEvent.signalEvent,
 * which writes one event line to the front-end. Each added download or upload gets a string index,
 * stored in two maps per kind so either the index or the core object can be found from the other.
 * AqEvent reads the object-to-index maps while building transfer events. AqEvent also fills the
 * static vectors and host map with query results, and every instance shares them.
 */
package com.torremex;

import com.limegroup.gnutella.ActivityCallback;
import com.limegroup.gnutella.Connection;
import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.FileDesc;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.Uploader;
import com.limegroup.gnutella.search.HostData;
import com.limegroup.gnutella.security.User;
import com.sun.java.util.collections.HashMap;
import com.sun.java.util.collections.Map;
import com.sun.java.util.collections.Set;
import com.sun.java.util.collections.Vector;

import java.io.File;

public class AqEventHandler implements ActivityCallback
{
    /**
     * AqEvent appends to all three under the responses lock, so position n in responses, alts and
     * queryGUIDs describes one query result, and n is the local index sent to the front-end.
     */
    public static Vector responses;
    public static Vector alts;
    public static Vector queryGUIDs;
    
    public static Vector downloads;
    /**
     * AqEvent looks up a result's query GUID string here; its position is the query index sent, or
     * -1 when the GUID is absent.
     */
    public static Vector queries;
    
    /**
     * Maps "ip:port" to the HostData of browse-host-enabled hosts seen in query results; only the
     * first HostData for a key is kept.
     */
    public static Map hosts;
    
    // transfers are identified towards the front-end by a string index
    public static Map downloadsToIndices;
    public static Map indicesToDownloads;
    
    public static Map uploadsToIndices;
    public static Map indicesToUploads;
    
    static {
        responses = new Vector();
        alts = new Vector();
        queryGUIDs = new Vector();
        
        downloads = new Vector();
        queries = new Vector();
        
        hosts = new HashMap();
        
        downloadsToIndices = new HashMap();
        indicesToDownloads = new HashMap();

        uploadsToIndices = new HashMap();
        indicesToUploads = new HashMap();
    }
    
    /**
     * The counters only increase, so indices are "0", "1", "2" and so on in order of adding, and a
     * removed transfer's index is not handed out again.
     */
    private static int currentDownloadIndex = 0;
    private static int currentUploadIndex = 0;

    public void componentLoading(String string)
    {
        System.err.println("Loading component: " + string);
    }

    public void addressStateChanged()
    {
    }

    public void connectionInitializing(Connection connection)
    {
    }

    public void connectionInitialized(Connection connection)
    {
       AqEvent.signalEvent(AqEvent.kLWEventConnectionInitialized, connection);
    }

    public void connectionClosed(Connection connection)
    {
       AqEvent.signalEvent(AqEvent.kLWEventConnectionClosed, connection);
    }

    public void handleQueryResult(RemoteFileDesc rfd, HostData data, Set locs)
    {
       AqEvent.signalEvent(AqEvent.kLWEventQueryResult, rfd, data, locs);
    }

    public void handleQueryString(String str)
    {
    }
    
    public void addDownload(Downloader d) {
    	String index = "" + currentDownloadIndex;
    	currentDownloadIndex ++;
    	
    	// Both maps are filled before the add event because AqEvent reads the index from
    	// downloadsToIndices while building it; the event would otherwise carry "null".
    	synchronized(indicesToDownloads) {
    		indicesToDownloads.put(index, d);
    	}
    	
    	synchronized(downloadsToIndices){
    		downloadsToIndices.put(d, index);
    	}
    	 
    	AqEvent.signalEvent(AqEvent.kLWEventAddDownload, d);
    }
    
    public void removeDownload(Downloader d) {
    	
    	// The final stats and remove events go out before the mappings are dropped, since AqEvent
    	// needs the index to name the download; a cancelled download's file is deleted while the
    	// remove event is built.
    	AqEvent.signalEvent(AqEvent.kLWEventUpdateDownloadStats, d);
    	AqEvent.signalEvent(AqEvent.kLWEventRemoveDownload, d);
    	
    	String index;
    	
    	synchronized(downloadsToIndices) {
	 	   index = (String) downloadsToIndices.get(d);
	 	   downloadsToIndices.remove(d);
    	}
    	
    	
    	synchronized(indicesToDownloads) {
    		indicesToDownloads.remove(index);
    	}
    }

    public void addUpload(Uploader u) {
    	String index = "" + currentUploadIndex;
    	currentUploadIndex ++;
    	
    	synchronized(indicesToUploads) {
    		indicesToUploads.put(index, u);
    	}
    	
    	synchronized(uploadsToIndices){
    		uploadsToIndices.put(u, index);
    	}
    	 
    	AqEvent.signalEvent(AqEvent.kLWEventAddUpload, u);
    }
    
    public void removeUpload(Uploader u) {
    	
    	// Same order as removeDownload: both events first, then the index mappings are removed.
    	AqEvent.signalEvent(AqEvent.kLWEventUpdateUploadStats, u);
    	AqEvent.signalEvent(AqEvent.kLWEventRemoveUpload, u);

    	String index;
    	synchronized(uploadsToIndices){
    	   index = (String) uploadsToIndices.get(u);
    	   uploadsToIndices.remove(u);
    	}
    	
    	synchronized(indicesToUploads) {
    		indicesToUploads.remove(index);
    	}
    }

    public void browseHostFailed(GUID guid)
    {
    }

    public void fileManagerLoaded()
    {
    }

    public void addSharedDirectory(File file, File file1)
    {
    }

    public void addSharedFile(FileDesc file, File file1)
    {
    	AqEvent.signalEvent(AqEvent.kLWEventAddSharedFile, file);
    }
    
    public void handleSharedFileUpdate(File file)
    {
    }

    public void clearSharedFiles()
    {
    }

    public void setAnnotateEnabled(boolean b)
    {
    }

    public void downloadsComplete()
    {
    	
    }

    public void uploadsComplete()
    {
    }

    public User getUserAuthenticationInfo(String host)
    {
        return null;
    }

    public void promptAboutCorruptDownload(Downloader dloader)
    {
    	AqEvent.signalEvent(AqEvent.kLWEventCorruptDownload, dloader);
    }

    public void restoreApplication()
    {
    	
    }

    public void showDownloads()
    {
    	
    }

    public boolean isQueryAlive(GUID messageGUID)
    {
        return true;
    }

    public String getHostValue(String s)
    {
        return null;
    }
}
