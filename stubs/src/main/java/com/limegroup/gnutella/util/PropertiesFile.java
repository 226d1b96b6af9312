/*
 * Stands in for the Gnutella core: a properties file in the user settings folder, read when it is
 * made and written by save. Settings and the persisted caches keep their values in one each.
 */
package com.limegroup.gnutella.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesFile extends Properties {

	private final File file;

	public PropertiesFile(String name) {
		file = new File(CommonUtils.getUserSettingsDir(), name);
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		} catch (IOException e) {
			// absent: every value takes its default
		}
	}

	public synchronized void save() throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, null);
		}
	}
}
