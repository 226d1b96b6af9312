/*
 * Takes the commands that ReaderThread, the one reader of standard input, has collected, in
 * order, and passes each (a vector of its fields, so "a|b\n" gives ["a", "b"]) to
 * AqDispatcher.dispatchCommand. It stops once standard input has ended and every collected command
 * is dispatched, or when a command turns event signalling off, and then shuts the process down.
 */
package com.torremex;

import java.util.Vector;

class DispatchThread implements Runnable {
	public void run() {
		while(true) {
			boolean ended = ReaderThread.inputEnded;
			Vector v = null;
			synchronized (ReaderThread.dispatches) {
				if(!ReaderThread.dispatches.isEmpty()) {
					v = (Vector) ReaderThread.dispatches.remove(0);
				}
			}
			if(v == null) {
				if(ended) {
					break;
				}
				try {
					Thread.sleep(50);
				} catch(InterruptedException e) {
					return;
				}
				continue;
			}
			try {
				AqDispatcher.dispatchCommand(v);
			} catch(Exception e1) {
				e1.printStackTrace();
			}
			if(!AqEvent.shouldSignalEvents) {
				break;
			}
		}
		//dispatch wrapper died, die ourselves
		AqMain.killSelf();
	}
}
