package com.torremex;

import com.limegroup.gnutella.ConnectionManager;
import com.limegroup.gnutella.RouterService;

/**
 * Sends a connections-updated event every two seconds, or every five seconds
 * once more than ten connections are initialized.
 */
class ConnectionUpdate implements Runnable {
    
    public void run() {
        ConnectionManager cm = RouterService.getConnectionManager();
        while (true) {
        	try {
        		AqEvent.signalEvent(AqEvent.kLWEventConnectionsUpdated);
        		
        		// The event is sent first, then the pause is chosen: 5 s above 10 initialized
        		// connections, otherwise 2 s.
        		int total = cm.getNumInitializedConnections();
        		
        		try {
        			if (total > 10) {
        				Thread.sleep(5000);
        			}
        			else {
        				Thread.sleep(2000);
        			}
        		}
        		catch (InterruptedException e) {
        			// An interrupt ends the thread; other exceptions are printed and the loop
        			// continues.
        			break;
        		}
        	}
        	catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    }
}
