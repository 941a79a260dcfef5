package com.adventnet.ncm.devicemgmt.api;

/**
 * The outcome of one REST call of an NCMGenericRestApi run: success, message and the processed
 * response text.
 */
public class NCMRestApiResponseObject {
	private boolean success;
	private String statusMsg;
	private String response;

	public NCMRestApiResponseObject(boolean success, String statusMsg, String response) {
		this.success = success;
		this.statusMsg = statusMsg;
		this.response = response;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public String getResponse() {
		return response;
	}
}
