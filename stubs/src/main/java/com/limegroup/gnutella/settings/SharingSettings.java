/*
 * Stands in for the Gnutella core: the shared and save folders, and the upload slots and upload
 * speed limit in KB/s (0: none).
 */
package com.limegroup.gnutella.settings;

import java.io.File;

public class SharingSettings {

	private static final String HOME = System.getProperty("user.home");

	public static final Setting SHARED_DIRECTORY = new Setting("SHARED_DIRECTORY", new File(HOME, "torremex-shared"));
	public static final Setting DIRECTORY_FOR_SAVING_FILES = new Setting("DIRECTORY_FOR_SAVING_FILES", new File(HOME, "torremex-saved"));
	public static final Setting UPLOAD_SLOTS = new Setting("UPLOAD_SLOTS", 4);
	public static final Setting UPLOAD_SPEED = new Setting("UPLOAD_SPEED", 0);
}
