/*
 * Stands in for the Gnutella core: the user settings folder, under user.home, so that two
 * instances on one machine differ only by -Duser.home; and the writing of a text file there.
 */
package com.limegroup.gnutella.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class CommonUtils {

	public static File getUserSettingsDir() {
		return new File(System.getProperty("user.home"), ".torremex");
	}

	/** Writes text as UTF-8; unlike a file channel, an interrupted thread can still do so. */
	public static void writeText(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}
}
