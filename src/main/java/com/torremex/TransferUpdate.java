/*
 * Sends the transfer stats events once a second. Each pass sends one stats event per active and
 * waiting download, then the downloads-updated event, then one per active upload, then the
 * uploads-updated event. The front-end therefore receives all per-transfer stats before each
 * summary event.
 */
package com.torremex;

import com.limegroup.gnutella.DownloadManager;
import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.UploadManager;
import com.limegroup.gnutella.Uploader;
import java.util.Iterator;

/**
 * Once a second sends stats for every active and waiting download and every
 * active upload, followed by the downloads-updated and uploads-updated events.
 */
class TransferUpdate implements Runnable {
    
    public void run() {
        DownloadManager dm = RouterService.getDownloadManager();
        UploadManager um = RouterService.getUploadManager();
        
        while (true) {
        	try {
        		// Iterates while holding the download manager's monitor, the same lock
        		// DownloadRetry takes before it requeries.
        		synchronized(dm) {
        			for (Iterator i = dm.getActiveDownloads().iterator(); i.hasNext(); ) {
        				Downloader d = (Downloader) i.next();
        				publishUpdate(d);
        			}
        			
        			for (Iterator i = dm.getWaitingDownloads().iterator(); i.hasNext(); ) {
        				Downloader d = (Downloader) i.next();
        				publishUpdate(d);
        			}
        		}
        		
        		AqEvent.signalEvent(AqEvent.kLWEventDownloadsUpdated);
        		
        		synchronized(um) {
        			for (Iterator i = um.getActiveUploads().iterator(); i.hasNext(); ) {
        				Uploader u = (Uploader) i.next();
        				publishUpdate(u);
        			}
        			
        		}
        		
        		AqEvent.signalEvent(AqEvent.kLWEventUploadsUpdated);
        		
        		try {
        			Thread.sleep(1000);
        		}
        		catch (InterruptedException e) {
        			// An interrupt from AqMain.killSelf during the sleep ends the thread.
        			break;
        		}
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    }
    
    /**
     * Null entries are skipped rather than passed to AqEvent, which would dereference them.
     */
    private void publishUpdate(Downloader d) {
    	if (d != null)
    		AqEvent.signalEvent(AqEvent.kLWEventUpdateDownloadStats, d);
    }
    
    private void publishUpdate(Uploader u) {
    	if (u != null)
    		AqEvent.signalEvent(AqEvent.kLWEventUpdateUploadStats, u);
    }
}
