package com.adventnet.ncm.devicemgmt.api;

import org.json.JSONArray;

/**
 * The interfaces that a device's REST API lists, as the connector's processInterfaceResponse gives them.
 */
public class NCMInterfaceRestApiResponse extends NCMRestApiResponse {
	private JSONArray interfaces;

	public NCMInterfaceRestApiResponse(boolean success, String statusMsg, JSONArray interfaces) {
		super(success, statusMsg);
		this.interfaces = interfaces;
	}

	public JSONArray getInterfaces() {
		return interfaces;
	}
}
