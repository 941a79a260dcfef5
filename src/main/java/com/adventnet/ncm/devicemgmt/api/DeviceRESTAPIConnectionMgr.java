package com.adventnet.ncm.devicemgmt.api;

import com.adventnet.ncm.api.NCMConfigletDBUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives the REST API connector of a device. The device's REST template (its device template's
 * DeviceRESTTemplate) names the connector: the template NAME "FortiOS" gives the
 * FortiOSRESTAPIConnector, "PaloAlto" the PaloAltoRestAPIConnector, and so on. Each call makes a
 * new connector, since a connector holds the login session of one run.
 */
public class DeviceRESTAPIConnectionMgr {

	private static final Logger LOGGER = Logger.getLogger(DeviceRESTAPIConnectionMgr.class.getName());

	private static final String[] CONNECTORS = {"FortiOSRESTAPIConnector", "FortiMailRESTAPIConnector", "AristaRESTAPIConnector",
		"HPEArubaOSCXRESTAPIConnector", "HPEArubaRESTAPIConnector", "NvidiaRESTAPIConnector", "PaloAltoRestAPIConnector",
		"PFSenseRESTAPIConnector", "CheckPointFWRESTAPIConnector", "CiscoAPICRestAPIConnector"};

	/**
	 * Returns null when the device has no REST template or no connector answers to its name.
	 */
	public static DeviceRESTAPIConnector getRESTAPIConnector(Long resourceId) {
		try {
			Map connector = NCMConfigletDBUtil.getInstance().getRestConnectorDetails(resourceId, true);
			String name = connector == null ? null : (String) connector.get("NAME");
			if (name == null) {
				return null;
			}
			String className = getConnectorClassName(name);
			if (className == null) {
				LOGGER.log(Level.WARNING, "No REST API connector for the template {0}", name);
				return null;
			}
			return (DeviceRESTAPIConnector) Class.forName(DeviceRESTAPIConnectionMgr.class.getPackage().getName() + "." + className)
					.getConstructor(Long.class).newInstance(resourceId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting the REST API connector of " + resourceId, e);
		}
		return null;
	}

	/**
	 * The connector whose name is the template name (letters and digits only) followed by
	 * RESTAPIConnector, ignoring case; null when there is none.
	 */
	static String getConnectorClassName(String templateName) {
		String wanted = templateName.replaceAll("[^A-Za-z0-9]", "") + "RESTAPIConnector";
		for (String className : CONNECTORS) {
			if (className.equalsIgnoreCase(wanted)) {
				return className;
			}
		}
		return null;
	}
}
