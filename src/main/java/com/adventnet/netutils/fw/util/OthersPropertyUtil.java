package com.adventnet.netutils.fw.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The further settings of the address management tools, from conf/OpUtils/others.properties
 * under the server directory; a setting that is not there is null.
 */
public class OthersPropertyUtil {

	private static OthersPropertyUtil instance;
	private final Properties properties = new Properties();

	private OthersPropertyUtil() {
		File file = new File(System.getProperty("server.dir", "."), "conf" + File.separator + "OpUtils" + File.separator + "others.properties");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (Exception e) {
				properties.clear();
			}
		}
	}

	public static synchronized OthersPropertyUtil getInstance() {
		if (instance == null) {
			instance = new OthersPropertyUtil();
		}
		return instance;
	}

	public String getOthersProperty(String key) {
		return properties.getProperty(key);
	}
}
