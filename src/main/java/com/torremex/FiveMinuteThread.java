/*
 * Every five minutes writes the URN, creation-time and tiger-tree caches to disk, then requests
 * garbage collection and finalization. An interrupt during the sleep ends the thread; other
 * exceptions are printed and the loop continues.
 */
package com.torremex;

import com.limegroup.gnutella.CreationTimeCache;
import com.limegroup.gnutella.UrnCache;
import com.limegroup.gnutella.tigertree.TigerTreeCache;

/**
 * Every five minutes persists the caches and runs garbage collection.
 */
class FiveMinuteThread implements Runnable {

    public void run() {
    	while (true) {
    		try {
    			try {
    				Thread.sleep(1000 * 60 * 5);
    			}
    			catch (InterruptedException e) {
    				break;
    			}
    			
    			UrnCache.instance().persistCache();
    			CreationTimeCache.instance().persistCache();
    			TigerTreeCache.instance().persistCache();

    			System.gc();
    			System.runFinalization();
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
}
