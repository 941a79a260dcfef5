package com.adventnet.netutils.fw.logging;

import java.util.logging.Logger;

/**
 * Gives the loggers of the address management tools, one per module name under "netutils".
 */
public class NetUtilsLogManager {

	private static NetUtilsLogManager instance;

	public static synchronized NetUtilsLogManager getInstance() {
		if (instance == null) {
			instance = new NetUtilsLogManager();
		}
		return instance;
	}

	public static Logger getNetUtilsLogger(String module) {
		return Logger.getLogger("netutils." + module);
	}
}
