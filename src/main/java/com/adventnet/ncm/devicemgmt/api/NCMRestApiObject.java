package com.adventnet.ncm.devicemgmt.api;

import java.util.HashMap;

/**
 * One REST call to a device: the API URL (relative to the device's domain URL), the request type
 * (DownloadManagerForRESTAPI.GET .. PATCH), the JSON body, the form parameters, and how the
 * response is to be shown (JSON_TO_TABLE along a response path, JSON_TO_TEXT, or as it came).
 */
public class NCMRestApiObject {
	private String url;
	private int requestType;
	private String postJsonData;
	private HashMap<String, String> postData;
	private String responseType;
	private String responsePath;

	public NCMRestApiObject(String url, int requestType, String postJsonData, HashMap<String, String> postData, String responseType, String responsePath) {
		this.url = url;
		this.requestType = requestType;
		this.postJsonData = postJsonData;
		this.postData = postData;
		this.responseType = responseType;
		this.responsePath = responsePath;
	}

	public NCMRestApiObject(String url, int requestType, String postJsonData, HashMap<String, String> postData) {
		this(url, requestType, postJsonData, postData, null, null);
	}

	public NCMRestApiObject(String url, int requestType, String postJsonData, String responseType) {
		this(url, requestType, postJsonData, null, responseType, null);
	}

	public String getUrl() {
		return url;
	}

	public int getRequestType() {
		return requestType;
	}

	public String getPostJsonData() {
		return postJsonData;
	}

	public void setPostJsonData(String postJsonData) {
		this.postJsonData = postJsonData;
	}

	public HashMap<String, String> getPostData() {
		return postData;
	}

	public String getResponseType() {
		return responseType;
	}

	public String getResponsePath() {
		return responsePath;
	}
}
