/*
 * Runs a list of request objects in order against the connector chosen for the resource, and
 * collects one result per request, keyed by its URL. The list is filled through the constructor or
 * addRestApiObject before execute, and initData does nothing. A failure in one request is recorded
 * as a failed entry and does not stop the requests after it.
 */
package com.adventnet.ncm.devicemgmt.api;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

public class NCMGenericRestApi extends NCMRestApi{
    private static final Logger LOGGER = Logger.getLogger(NCMGenericRestApi.class.getName());
    List<NCMRestApiObject> restApiObjects = new ArrayList<NCMRestApiObject>();

    public NCMGenericRestApi(Long resourceId) {
        super(resourceId);
    }

    public NCMGenericRestApi(Long resourceId, NCMRestApiObject restApiObject){
        super(resourceId);
        restApiObjects.add(restApiObject);
    }

    public List<NCMRestApiObject> getRestApiObjects() {
        return restApiObjects;
    }

    public void addRestApiObject(NCMRestApiObject restApiObj) {
        this.restApiObjects.add(restApiObj);
    }

    @Override
    void initData(DeviceRESTAPIConnector connector) {

    }

    @Override
    NCMRestApiResponse invokeApi(DeviceRESTAPIConnector connector) {
        // An empty list gives a single failed response with no per-URL entries.
        if(restApiObjects==null || restApiObjects.isEmpty()){
            return new NCMGenericRestApiResponse(false, "No RestApi Objects found in the request objct", null);
        }
        // Each per-request result below sets its own success flag.
        NCMGenericRestApiResponse response = new NCMGenericRestApiResponse(true,"");
        for(NCMRestApiObject restApiObject : restApiObjects){
            String responseStr = "";
            String statusMsg = "";
            boolean success = true;
            String apiURL = restApiObject.getUrl();
            try {
                CloseableHttpResponse httpResponse = connector.executeGenericOperation(restApiObject);
                // A rejected response with a status line becomes an exception carrying its status
                // code and body. The reason phrase is used when the body cannot be read. Without a
                // status line the exception uses code 13. The response is closed before throwing
                // in both cases.
                if(!DownloadManagerForRESTAPI.isValidResponse(httpResponse)) {
                    if (httpResponse != null && httpResponse.getStatusLine() != null) {
                        String rspStr = "";
                        if (httpResponse.getEntity() != null) {
                            try {
                                rspStr = EntityUtils.toString(httpResponse.getEntity());
                            } catch (Exception e) {
                                rspStr = httpResponse.getStatusLine().getReasonPhrase();
                            }
                        }
                        
                        httpResponse.close();
                        // This exception is caught by the catch at the end of the same iteration,
                        // so it becomes a failed entry for this URL only.
                        throw new DeviceRestAPIConnectionException(httpResponse.getStatusLine().getStatusCode(), rspStr);
                    }
                    else {
                        if(httpResponse!=null)
                            httpResponse.close();
                        throw new DeviceRestAPIConnectionException(13);
                    }
                }
                String rsp = "";
                try {
                    rsp = EntityUtils.toString(httpResponse.getEntity());
                } catch (Exception e) {
                    // If the body cannot be read, the reason phrase is passed on as the response
                    // text instead.
                    rsp = httpResponse.getStatusLine().getReasonPhrase();
                }
                responseStr=connector.processCommandResponse(rsp, restApiObject);
                // An NCM_EXTRA_RESPONSE header is appended after a " :::: " separator; for
                // example, "[...]" and "x" give "[...] :::: x".
                Header extraResponse = httpResponse.getFirstHeader("NCM_EXTRA_RESPONSE");
                if(extraResponse != null) {
                	responseStr += " :::: "+extraResponse.getValue();
                }
            }catch (Exception e) {
                success = false;
                statusMsg = e.getMessage();
                responseStr = e.getMessage();
                LOGGER.log(Level.SEVERE, "DeviceRestAPIConnectionException , " + e.getMessage(), e);
            }
            NCMRestApiResponseObject responseObj = new NCMRestApiResponseObject(success, statusMsg, responseStr);
            response.addResponse(apiURL, responseObj);
        }
        return response;
    }


}
