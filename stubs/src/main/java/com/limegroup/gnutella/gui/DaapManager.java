/*
 * Plain stand-in for the Gnutella core's music-sharing (DAAP) server: no server is started, so
 * file events and the annotate switch change nothing and stop has nothing to close.
 */
package com.limegroup.gnutella.gui;

import com.limegroup.gnutella.FileManagerEvent;

public class DaapManager {

	private static final DaapManager INSTANCE = new DaapManager();

	public static DaapManager instance() {
		return INSTANCE;
	}

	public void setAnnotateEnabled(boolean enabled) {
	}

	public void handleFileManagerEvent(FileManagerEvent evt) {
	}

	public void stop() {
	}
}
