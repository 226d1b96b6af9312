/*
 * Records the path given as the first argument, starts the standard-input reader, makes sure the
 * user settings directory exists, and starts the core with AqEventHandler as its callback. It then
 * starts five daemon threads and sets coreHasStarted. killSelf turns event signalling off,
 * interrupts those threads, shuts down the core and exits the process.
 */
package com.torremex;

import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.util.CommonUtils;

public class AqMain {
    public static Thread cThread;
    public static Thread tThread;
    public static Thread dThread;
    public static Thread gcThread;
    public static Thread dispatchThread;
    public static boolean coreHasStarted = false;
    public static String bundlePath;

    public AqMain() {
    }

    public static void main(String[] args) {
	// args must hold at least one element.
	System.err.println(args[0]);
	bundlePath = args[0];
	// The reader starts before the core, so commands that arrive early are still collected in
	// ReaderThread.dispatches.
	new Thread(new ReaderThread()).start();
	if (!CommonUtils.getUserSettingsDir().exists())
	    CommonUtils.getUserSettingsDir().mkdirs();
	RouterService routerservice = new RouterService(new AqEventHandler());
	RouterService.preGuiInit();
	routerservice.start();
	AqMain.gcThread = new Thread(new TwoMinuteThread());
	AqMain.cThread = new Thread(new ConnectionUpdate());
	AqMain.tThread = new Thread(new TransferUpdate());
	AqMain.dThread = new Thread(new DownloadRetry());
	AqMain.dispatchThread = new Thread(new DispatchThread());
	AqMain.gcThread.setDaemon(true);
	AqMain.cThread.setDaemon(true);
	AqMain.tThread.setDaemon(true);
	AqMain.dThread.setDaemon(true);
	AqMain.dispatchThread.setDaemon(true);
	AqMain.gcThread.start();
	AqMain.cThread.start();
	AqMain.tThread.start();
	AqMain.dThread.start();
	AqMain.dispatchThread.start();
	AqMain.coreHasStarted = true;
    }

    public static String getBundlePath() {
	return bundlePath;
    }

    public static void killSelf() {
	AqEvent.shouldSignalEvents = false;
	if (AqMain.gcThread != null)
	    AqMain.gcThread.interrupt();
	if (AqMain.cThread != null)
	    AqMain.cThread.interrupt();
	if (AqMain.tThread != null)
	    AqMain.tThread.interrupt();
	if (AqMain.dThread != null)
	    AqMain.dThread.interrupt();
	if (AqMain.dispatchThread != null)
	    AqMain.dispatchThread.interrupt();
	RouterService.shutdown();
	System.exit(0);
    }
}
