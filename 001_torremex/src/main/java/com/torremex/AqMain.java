/*
 * Starts the back end: it connects to the front-end over a local socket, starts the Gnutella core
 * with AqEventHandler as its callback and launches four daemon helper threads. It then signals
 * core initialization and reads commands from the same socket until the input ends or a command
 * clears AqEvent.shouldSignalEvents. AqEvent writes events to the socket's output while dispatch
 * reads its input. Shutdown interrupts the helpers, stops the core, closes the event stream and
 * the socket, and exits.
 */
package com.torremex;

import com.limegroup.gnutella.RouterService;
import com.limegroup.gnutella.util.CommonUtils;
import com.limegroup.gnutella.util.FileUtils;
import com.sun.java.util.collections.Vector;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

/**
 * The primary class of the Acquisition X application.  Connects to the
 * front-end application over a local socket, reports core events to it and
 * dispatches the commands it sends back.
 */
public class AqMain {
    
    private static Thread gcThread;
    private static Thread cThread;
    private static Thread dThread;
    private static Thread tThread;
    
    public static Socket rSocket;
    
    private static String bundlePath;
    
    /**
     * Connects to the front-end, starts the RouterService and the helper
     * threads, then dispatches commands until the input ends.
     */
    public static void main(String[] args) {
    	
    	// The bundle path is three levels above the current directory; for example, /A/B/C/D
    	// yields /A.
    	File f = CommonUtils.getCurrentDirectory();
        
        f = FileUtils.getParentFile(f);
        f = FileUtils.getParentFile(f);
        f = FileUtils.getParentFile(f);
        
        bundlePath = f.getAbsolutePath();
        System.err.println(bundlePath);
    
    	// connect to the front-end application
		try {
			// Without the front-end there is nowhere to send events, so a failed connection ends
			// the process at once.
			rSocket = new Socket("localhost", 1024);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(0);
		}
  
		if(!CommonUtils.getUserSettingsDir().exists())
            CommonUtils.getUserSettingsDir().mkdirs();

        FileUtils.setWriteable(CommonUtils.getUserSettingsDir());
        
        new RouterService(new AqEventHandler()).start();

        // memory management and refreshing....
        gcThread = new Thread(new FiveMinuteThread());
        cThread = new Thread(new ConnectionUpdate());
        dThread = new Thread(new DownloadRetry());
        tThread = new Thread(new TransferUpdate());
        
        // Daemon threads do not keep the JVM alive; killSelf also interrupts them, which ends each
        // helper's loop at its sleep.
        gcThread.setDaemon(true);
        cThread.setDaemon(true);
        dThread.setDaemon(true);
        tThread.setDaemon(true);
        
        gcThread.start();
        cThread.start();
        dThread.start();
        tThread.start();
        
        AqEvent.signalEvent(AqEvent.kLWEventCoreInitialized);
        
        // read and dispatch inbound commands
        dispatch();

        killSelf();
    }
    
    // commands are lines whose arguments are separated by '|'
    private static void dispatch() {
        
        Vector v = new Vector();
        StringBuffer sb = new StringBuffer();

        InputStreamReader reader = null;
        
		try {
			reader = new InputStreamReader(rSocket.getInputStream(), "UTF-8");
			
		    int i;
			while ((i = reader.read()) != -1) {
				
				char ch = (char)i;
				
				// '|' ends one argument, and '\n' ends the last argument and the command; for
				// example, "a|b\n" dispatches the vector ["a", "b"].
				if (ch == '|' || ch == '\n') {
					v.add(sb.toString());
					sb.setLength(0);
					
					if (ch == '\n') {
						try {				
							// A failing command is printed, and reading goes on with the next
							// line.
							AqDispatcher.dispatchCommand(v);							
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						
						v.clear();
						
						// The flag is checked only after a command, so a command that clears it
						// ends the loop, and main then shuts down.
						if (!AqEvent.shouldSignalEvents) {
							break;
						}
					}
				}
				else
					sb.append(ch);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (reader != null)
				reader.close();
		} catch (Exception e) {}
    }
    
    private static void killSelf() {
    	
    	if (gcThread != null)
    		gcThread.interrupt();

    	if (cThread != null)
    		cThread.interrupt();
    	
       if (dThread != null)
          dThread.interrupt();

       if (tThread != null)
          tThread.interrupt();

    	try {
    	   RouterService.shutdown();
    	} catch (Exception e) {
    	   e.printStackTrace();
    	}

    	AqEvent.closeStream();
    	
    	try {
    		if (rSocket != null)
    			rSocket.close();
    		
    	} catch (Exception e) {}
    	
        System.exit(0);
    }
    
    public static String getBundlePath() {
    	return bundlePath;
    }
}
