package com.adventnet.netutils.fw.util;

import com.adventnet.netutils.fw.i18n.I18nUtil;

import java.net.InetAddress;

/**
 * Checks of what a user enters.
 */
public class InputValidator {

	/** Null when the host answers within three seconds, else the message saying it does not. */
	public static String checkAlivenessNew(String host) {
		try {
			if (InetAddress.getByName(host).isReachable(3000)) {
				return null;
			}
		} catch (Exception e) {
			// not reachable either
		}
		return I18nUtil.getMsg("opu.errorcode.DEVICE_NOT_REACHABLE", host);
	}
}
