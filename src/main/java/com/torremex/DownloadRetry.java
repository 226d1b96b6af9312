package com.torremex;

import com.limegroup.gnutella.DownloadManager;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.downloader.ManagedDownloader;
import java.util.Iterator;

/**
 * Once an hour sends a requery for every waiting download.
 */
class DownloadRetry implements Runnable {
    
    public void run() {
        
        DownloadManager dm = RouterService.getDownloadManager();
        
        while (true) {
        	try {
            // wait an hour to check for retries -- leave status as-is
            try {
                // The loop sleeps first, so the first requery happens an hour (3,600,000 ms) after
                // start. An interrupt during the sleep ends the thread.
                Thread.sleep(3600000L);
            }
            catch (InterruptedException e) {
                break;
            }
            
            // send out a requery for all waiting downloads
            synchronized(dm) {
                for (Iterator iter = dm.getWaitingDownloads().iterator(); iter.hasNext();) {
                    retryDownload((ManagedDownloader) iter.next());
                }
            }
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    }
    
    private void retryDownload(ManagedDownloader d) {
        if (d != null)
            d.sendRequeryImmediately();
    }
}
