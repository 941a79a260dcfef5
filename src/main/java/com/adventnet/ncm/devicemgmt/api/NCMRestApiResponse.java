package com.adventnet.ncm.devicemgmt.api;

/**
 * What an NCMRestApi run gives back: whether it went through and the message when it did not.
 */
public abstract class NCMRestApiResponse {
	private boolean success;
	private String statusMsg;

	public NCMRestApiResponse(boolean success, String statusMsg) {
		this.success = success;
		this.statusMsg = statusMsg;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getStatusMsg() {
		return statusMsg;
	}
}
