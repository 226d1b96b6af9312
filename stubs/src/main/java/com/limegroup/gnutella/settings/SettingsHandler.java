/*
 * Stands in for the Gnutella core: the settings file (torremex.props in the user settings folder).
 */
package com.limegroup.gnutella.settings;

import com.limegroup.gnutella.util.PropertiesFile;

import java.io.IOException;

public class SettingsHandler {

	static final PropertiesFile PROPS = new PropertiesFile("torremex.props");

	public static void save() throws IOException {
		PROPS.save();
	}
}
