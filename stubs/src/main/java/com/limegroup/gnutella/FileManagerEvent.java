/*
 * Stands in for the Gnutella core: tells that a file was added to the share.
 */
package com.limegroup.gnutella;

public class FileManagerEvent {

	public static final int ADD = 1;

	public final int type;
	public final FileDesc desc;

	FileManagerEvent(int type, FileDesc desc) {
		this.type = type;
		this.desc = desc;
	}
}
