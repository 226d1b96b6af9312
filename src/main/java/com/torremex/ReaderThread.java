/*
 * Reads standard input as UTF-8 characters and splits each line at '|' into a vector of field
 * strings. Each finished line's vector is added to the shared dispatches list under that list's
 * lock. Reading stops at end of input or on the first read error, and inputEnded then tells so.
 */
package com.torremex;

import java.io.InputStreamReader;
import java.util.Vector;

class ReaderThread implements Runnable {
    public static Vector dispatches = new Vector();
    public static volatile boolean inputEnded = false;

    ReaderThread() {
    }

    public void run() {
	try {
	    Vector fields = new Vector();
	    StringBuffer field = new StringBuffer();
	    System.err.println("ReaderThread: Listening to System.in");
	    InputStreamReader in = new InputStreamReader(System.in, "UTF-8");
	    int b;
	    // Fields are separated by '|', commands by newlines
	    while (-1 < (b = in.read())) {
		char c = (char)b;
		if ('|' == c || '\n' == c) {
		    // A trailing '|' yields an empty last field, and text after the final newline is never
		    // added.
		    fields.add(field.toString());
		    field = new StringBuffer();
		    if ('\n' == c)
		    {
			synchronized (ReaderThread.dispatches)
			{
			    ReaderThread.dispatches.add(fields);
			}
			fields = new Vector();
		    }
		} else {
		    field.append(c);
		}
	    }
	} catch (Exception exception) {
	    exception.printStackTrace();
	}
	inputEnded = true;
    }
}
