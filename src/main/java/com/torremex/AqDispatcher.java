/*
 * Carries out the front end's commands, one a call, on AqEventHandler's shared state. v.get(0) is
 * the command's name and the rest its fields: search|text, download|localIndex, browse|ip|port,
 * cancel|downloadIndex and quit. A bad command or index is told on standard error.
 */
package com.torremex;

import com.limegroup.gnutella.Downloader;
import com.limegroup.gnutella.GUID;
import com.limegroup.gnutella.RemoteFileDesc;
import com.limegroup.gnutella.RouterService;

import java.util.Set;
import java.util.Vector;

public class AqDispatcher {

	public static void dispatchCommand(Vector v) {
		String command = (String) v.get(0);
		
		if (command.equals("search")) {
			// Empty text sends no query. The query index that result lines carry is the GUID's
			// position in queries.
			String text = (v.size() > 1) ? (String) v.get(1) : "";
			if (text.trim().length() == 0)
				return;
			GUID guid = new GUID(GUID.makeGuid());
			AqEventHandler.queries.add(guid.toString());
			RouterService.query(guid, text);
		}
		else if (command.equals("download")) {
			// The local index is the one a result line carried, and picks that result, its
			// alternate locations and its query together.
			int i;
			try {
				i = Integer.parseInt((String) v.get(1));
			}
			catch (Exception e) {
				System.err.println("download: no such result: " + (v.size() > 1 ? v.get(1) : ""));
				return;
			}
			if ((i < 0) || (i >= AqEventHandler.responses.size())) {
				System.err.println("download: no such result: " + i);
				return;
			}
			RouterService.download((RemoteFileDesc) AqEventHandler.responses.get(i),
				(Set) AqEventHandler.alts.get(i));
		}
		else if (command.equals("browse")) {
			// The host's files come back as result lines of a query of their own.
			GUID guid = new GUID(GUID.makeGuid());
			AqEventHandler.queries.add(guid.toString());
			RouterService.doAsynchronousBrowseHost((String) v.get(1), Integer.parseInt((String) v.get(2)), guid);
		}
		else if (command.equals("cancel")) {
			Downloader d = (Downloader) AqEventHandler.indicesToDownloads.get(v.get(1));
			if (d == null) {
				System.err.println("cancel: no such download: " + v.get(1));
				return;
			}
			d.stop();
		}
		else if (command.equals("quit")) {
			AqMain.killSelf();
		}
		else {
			System.err.println("unknown command: " + command);
		}
	}
}
