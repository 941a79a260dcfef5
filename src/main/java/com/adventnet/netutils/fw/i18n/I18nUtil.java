package com.adventnet.netutils.fw.i18n;

import com.adventnet.i18n.I18N;

import java.util.Locale;

/**
 * Messages of the address management tools, from the product's message bundle.
 */
public class I18nUtil {

	public static String getMsg(String key, Object... args) {
		try {
			return I18N.getMsg(key, args);
		} catch (Exception e) {
			return key;
		}
	}

	/** The locale of the machine the server runs on. */
	public static Locale getOSLocale() {
		return Locale.getDefault();
	}
}
