/*
 * Starts the core and its helper threads, and later stops them. main records the bundle path,
 * starts a reader thread, makes sure the user settings directory exists, and starts the router
 * with an AqEventHandler as its callback. It then starts five daemon threads and finally sets
 * coreHasStarted. killSelf switches AqEvent to shutdown codes, interrupts those threads, persists
 * state through shutdown and exits, and shutdown emits a progress code before each save step.
 */
package com.torremex;

import com.limegroup.gnutella.CreationTimeCache;
import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.Statistics;
import com.limegroup.gnutella.UrnCache;
import com.limegroup.gnutella.gui.DaapManager;
import com.limegroup.gnutella.settings.ConnectionSettings;
import com.limegroup.gnutella.settings.SettingsHandler;
import com.limegroup.gnutella.tigertree.TigerTreeCache;
import com.limegroup.gnutella.util.CommonUtils;

public class AqMain {

    public static Thread cThread;
    public static Thread tThread;
    public static Thread dThread;
    public static Thread gcThread;
    public static Thread dispatchThread;
    public static boolean coreHasStarted = false;

    public static String bundlePath;

    public static void main(String[] args) {
        // args[0] is required: with no arguments this throws before anything starts. The bundle
        // path is echoed to standard error.
        System.err.println(args[0]);
        AqMain.bundlePath = args[0];

        // The reader thread is not marked as a daemon, unlike the five threads below.
        Thread t = new Thread(new ReaderThread());
        t.start();

        // The settings directory is created, along with any missing parents, before the router
        // starts.
        if (!(CommonUtils.getUserSettingsDir().exists())) {
            CommonUtils.getUserSettingsDir().mkdirs();
        }

        RouterService router = new RouterService(new AqEventHandler());
        router.start();

        AqMain.gcThread = new Thread(new TwoMinuteThread());
        AqMain.cThread = new Thread(new ConnectionUpdate());
        AqMain.tThread = new Thread(new TransferUpdate());
        AqMain.dThread = new Thread(new DownloadRetry());
        AqMain.dispatchThread = new Thread(new DispatchThread());

        // Daemon status is set before start, as Thread requires.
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

        // Set only after every thread has been started.
        AqMain.coreHasStarted = true;
    }

    public static String getBundlePath() {
        return AqMain.bundlePath;
    }
	
	public static void killSelf() {
		// Cleared first so the shutdown codes signalled in shutdown are emitted, while ordinary
		// events from threads still running are dropped.
		AqEvent.shouldSignalEvents = false;
		
		if (AqMain.gcThread != null) {
			AqMain.gcThread.interrupt();
		}

		if (AqMain.cThread != null) {
			AqMain.cThread.interrupt();
		}

		if (AqMain.tThread != null) {
			AqMain.tThread.interrupt();
		}

		if (AqMain.dThread != null) {
			AqMain.dThread.interrupt();
		}

		if (AqMain.dispatchThread != null) {
			AqMain.dispatchThread.interrupt();
		}
		
		shutdown();
		
		// Exits with status 0 even when shutdown steps failed, since shutdown catches its own
		// exceptions.
		System.exit(0);
	}
	
    static public void shutdown() {

    	// Each save step follows its progress code, so a reader of the output can tell which step
    	// is running.
    	try {
	        Statistics.instance().shutdown();
	        DaapManager.instance().stop();
	        ConnectionSettings.EVER_ACCEPTED_INCOMING.setValue(RouterService.acceptedIncomingConnection());
	        ConnectionSettings.FORCE_IP_ADDRESS.revertToDefault();
	        ConnectionSettings.FORCED_IP_ADDRESS_STRING.revertToDefault();
	        AqEvent.signalEvent(AqEvent.kShutdownHostCache);
	        // The host cache, settings and download snapshot each have their own catch, so a
	        // failure there does not stop later steps; an exception in any other step skips
	        // everything after it and prints a stack trace.
	        try { RouterService.getHostCatcher().write(); } catch (Exception e) {}
	        AqEvent.signalEvent(AqEvent.kShutdownSettingsHandler);
	        try { SettingsHandler.save(); } catch (Exception e) {}
	        AqEvent.signalEvent(AqEvent.kShutdownDownloadsCache);
	        try {RouterService.getDownloadManager().writeSnapshot(); } catch (Exception e) {}
	        AqEvent.signalEvent(AqEvent.kShutdownURNCache);
	        UrnCache.instance().persistCache();
	        AqEvent.signalEvent(AqEvent.kShutdownCreationTime);
	        CreationTimeCache.instance().persistCache();
	        AqEvent.signalEvent(AqEvent.kShutdownTigerTree);
	        TigerTreeCache.instance().persistCache();
        }
        catch (Exception e) { e.printStackTrace(); }
    }
}
