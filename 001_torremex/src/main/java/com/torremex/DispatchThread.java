/*
 * Reads UTF-8 commands from standard input one character at a time: '|' ends a field and a newline
 * ends a command, so "a|b\n" passes ["a", "b"] to AqDispatcher.dispatchCommand. It stops at end of
 * input, on a read error, or when a command turns event signalling off, and then shuts the process
 * down.
 */
package com.torremex;

import java.io.InputStreamReader;
import java.util.Vector;

class DispatchThread implements Runnable {
	public void run() {
		Vector v = new Vector();
		StringBuffer sb = new StringBuffer();
		InputStreamReader reader = null;

		try {
			reader = new InputStreamReader(System.in,"UTF-8");;
			int b = -1;
			while((b = reader.read()) != -1) {
				char c = (char)b;
				if(c == '|' || c == '\n') {
					v.add(sb.toString());
					sb.setLength(0);
					if(c == '\n') {
						try {
							AqDispatcher.dispatchCommand(v);
						} catch(Exception e1) {
							e1.printStackTrace();
						}
						v.clear();
						if(!AqEvent.shouldSignalEvents) {
							break;
						}
					}
				} else {
					sb.append(c);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			if(reader != null) {
				reader.close();
			}
		} catch(Exception e) {}
		//dispatch wrapper died, die ourselves
		AqMain.killSelf();
	}
}
