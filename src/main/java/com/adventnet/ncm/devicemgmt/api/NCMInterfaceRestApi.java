/*
 * Fetches the device's interface list. initData takes the interface request object from the
 * connector, and invokeApi runs it. invokeApi passes the body through processCommandResponse and
 * then processInterfaceResponse, and wraps the resulting array in an NCMInterfaceRestApiResponse.
 */
package com.adventnet.ncm.devicemgmt.api;

import java.util.logging.Logger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class NCMInterfaceRestApi extends NCMRestApi{
    private static final Logger LOGGER = Logger.getLogger(NCMInterfaceRestApi.class.getName());
	private NCMRestApiObject restApiObj = null;
	
	public NCMInterfaceRestApi(Long resourceId) {
		super(resourceId);
	}

	@Override
	void initData(DeviceRESTAPIConnector connector) {
		restApiObj = connector.getInterfaceApiObject();
	}

	@Override
	NCMRestApiResponse invokeApi(DeviceRESTAPIConnector connector) {
		// If initData produced no request object, no call is made and null is returned.
		NCMInterfaceRestApiResponse response=null;
		try {
			if(restApiObj!=null) {
				CloseableHttpResponse httpResponse = connector.executeGenericOperation(restApiObj);
                // Rejected responses throw either with their status code and reason phrase or,
                // without a status line, with code 9.
                if(!DownloadManagerForRESTAPI.isValidResponse(httpResponse)) {
                   if (httpResponse != null && httpResponse.getStatusLine() != null) {
                       httpResponse.close();
                       throw new DeviceRestAPIConnectionException(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
                   }
                   else {
                	   if(httpResponse!=null) {
                		   httpResponse.close();
                	   }
                       throw new DeviceRestAPIConnectionException(9);
                   }
                }
                String rsp = EntityUtils.toString(httpResponse.getEntity());
                String responseStr = connector.processCommandResponse(rsp, restApiObj);
                // Marked successful even when processInterfaceResponse returns null for an
                // unparseable body.
                response = new NCMInterfaceRestApiResponse(true ,"",connector.processInterfaceResponse(responseStr));
			}
		}
		catch(Exception e) {
			LOGGER.severe("Exception occurred while fetching interfaces :: "+e.getMessage());
			response = new NCMInterfaceRestApiResponse(false, e.getMessage(), null);
		}
		return response;
	}
}
