/*
 * Stands in for the Gnutella core: the rates of a transfer in KB/s, measured since the last
 * reading and averaged since the transfer began.
 */
package com.limegroup.gnutella;

public abstract class BandwidthTracker {

	private long start;
	private long lastTime;
	private long lastAmount;
	protected volatile long amount;

	protected synchronized void startTransfer() {
		start = lastTime = System.currentTimeMillis();
		amount = lastAmount = 0;
	}

	public synchronized float getMeasuredBandwidth() {
		long now = System.currentTimeMillis();
		float rate = rate(amount - lastAmount, now - lastTime);
		lastTime = now;
		lastAmount = amount;
		return rate;
	}

	public synchronized float getAverageBandwidth() {
		return rate(amount, System.currentTimeMillis() - start);
	}

	private static float rate(long bytes, long millis) {
		return millis <= 0 ? 0f : bytes / 1.024f / millis;
	}
}
