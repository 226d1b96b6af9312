/*
 * Stands in for the Gnutella core: one named setting, kept in the settings file that
 * SettingsHandler reads at start and writes on save; an absent value takes its default.
 */
package com.limegroup.gnutella.settings;

import java.io.File;

public class Setting {

	private final String key;
	private final String defaultValue;

	Setting(String key, Object defaultValue) {
		this.key = key;
		this.defaultValue = String.valueOf(defaultValue);
	}

	public void setValue(Object value) {
		SettingsHandler.PROPS.setProperty(key, String.valueOf(value));
	}

	public void revertToDefault() {
		SettingsHandler.PROPS.remove(key);
	}

	public String getValue() {
		return SettingsHandler.PROPS.getProperty(key, defaultValue);
	}

	public int getInt() {
		return Integer.parseInt(getValue().trim());
	}

	public boolean getBoolean() {
		return Boolean.parseBoolean(getValue().trim());
	}

	public File getFile() {
		return new File(getValue());
	}
}
