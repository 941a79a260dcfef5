package com.adventnet.ncm.devicemgmt.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The responses of an NCMGenericRestApi run, one per API URL in the order they were called.
 */
public class NCMGenericRestApiResponse extends NCMRestApiResponse {
	private Map<String, NCMRestApiResponseObject> responses = new LinkedHashMap<String, NCMRestApiResponseObject>();

	public NCMGenericRestApiResponse(boolean success, String statusMsg) {
		super(success, statusMsg);
	}

	public NCMGenericRestApiResponse(boolean success, String statusMsg, Map<String, NCMRestApiResponseObject> responses) {
		super(success, statusMsg);
		if (responses != null) {
			this.responses.putAll(responses);
		}
	}

	public void addResponse(String apiURL, NCMRestApiResponseObject responseObj) {
		responses.put(apiURL, responseObj);
	}

	/**
	 * The response of the first call, or null when none was made.
	 */
	public NCMRestApiResponseObject getSingleResponse() {
		return responses.isEmpty() ? null : responses.values().iterator().next();
	}
}
