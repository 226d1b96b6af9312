/*
 * Stands in for the Gnutella core: composes a file name to Unicode normal form C.
 */
package com.limegroup.gnutella.util;

import java.text.Normalizer;

public class I18NConvert {

	private static final I18NConvert INSTANCE = new I18NConvert();

	public static I18NConvert instance() {
		return INSTANCE;
	}

	public String compose(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFC);
	}
}
