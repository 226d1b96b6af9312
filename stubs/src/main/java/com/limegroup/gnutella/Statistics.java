/*
 * Plain stand-in for the Gnutella core's usage statistics: it keeps none, so shutdown has nothing
 * to write.
 */
package com.limegroup.gnutella;

public class Statistics {

	private static final Statistics INSTANCE = new Statistics();

	public static Statistics instance() {
		return INSTANCE;
	}

	public void shutdown() {
	}
}
