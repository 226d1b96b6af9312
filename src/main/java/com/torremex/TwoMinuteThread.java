/*
 * Every two minutes, saves the URN, creation-time, tiger-tree and license caches, then requests
 * garbage collection and finalization. An interrupt during the sleep ends the thread; other
 * exceptions are printed and the loop continues.
 */
package com.torremex;

import com.limegroup.gnutella.CreationTimeCache;
import com.limegroup.gnutella.UrnCache;
import com.limegroup.gnutella.licenses.LicenseFactory;
import com.limegroup.gnutella.tigertree.TigerTreeCache;

class TwoMinuteThread implements Runnable {
	public void run() {
		while(true) {
			try {
				try {
					Thread.sleep(120000);
				} catch(InterruptedException ie) {
					return;
				}

				UrnCache.instance().persistCache();
				CreationTimeCache.instance().persistCache();
				TigerTreeCache.instance().persistCache();
				LicenseFactory.persistCache();

				System.gc();
				System.runFinalization();
			} catch(Exception e) { e.printStackTrace(); }
		}
	}
}
