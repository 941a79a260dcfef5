/*
 * Builds and sends HTTP requests through a caller-supplied Apache HttpClient and can read the
 * response body as text. connectURL picks a method from an integer code, adds form parameters,
 * headers and an optional JSON body, executes the request and logs the status with a trimmed URL.
 * getURLData chains connectURL into getStringFromResponse, which closes the response. The
 * overloads fill in GET and no JSON body as defaults. The single shared instance holds no
 * per-request state, so all data travels through arguments.
 */
package com.adventnet.ncm.devicemgmt.api;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class DownloadManagerForRESTAPI {
    private static final Logger LOGGER = Logger.getLogger(DownloadManagerForRESTAPI.class.getName());
    private static DownloadManagerForRESTAPI downloadManager = null;

    /**
     * Request method codes accepted by getRequestBuilder; any other value is sent as GET.
     */
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int PUT = 3;
    public static final int DELETE = 4;
    public static final int PATCH = 5;

    private DownloadManagerForRESTAPI() {

    }

    /**
     * Creates the one shared instance on the first call and returns that same instance afterwards.
     */
    public static DownloadManagerForRESTAPI getInstance() {
        if (downloadManager == null) {
            downloadManager = new DownloadManagerForRESTAPI();
        }
        return downloadManager;
    }

    /**
     * Uses GET and no JSON body.
     */
    public CloseableHttpResponse connectURL(CloseableHttpClient httpClient, String url, Map<String, String> postData, Properties headers) {
        return connectURL(httpClient, url, postData, null, headers, GET);
    }

    /**
     * Same as the six-argument form with no JSON body.
     */
    public CloseableHttpResponse connectURL(CloseableHttpClient httpClient, String url, Map<String, String> postData, Properties headers, int requestType) {
        return connectURL(httpClient, url, postData, null, headers, requestType);
    }

    /**
     * Returns the open response, which the caller must close, or null when url is null or when
     * building or executing the request throws. Failures are logged, not rethrown. Status codes
     * are not checked here, so a 500 still comes back as a response.
     */
    public CloseableHttpResponse connectURL(CloseableHttpClient httpClient, String url, Map<String, String> postData, String jsonRequest, Properties headers, int requestType) {
        if (url == null) return null;
        RequestBuilder requestBuilder = getRequestBuilder(requestType);
        requestBuilder = requestBuilder.setUri(url);
        // Parameters and headers are added to the same mutable builder, so the helpers do not need
        // to return it.
        addPostDataToRequestBuilder(requestBuilder, postData);
        addHeadersToRequestBuilder(requestBuilder, headers);

        CloseableHttpResponse closeableHttpResponse = null;
        try {
            // A JSON body is attached only when one is given, and ContentType.APPLICATION_JSON
            // also sets the entity's content type.
            if (jsonRequest != null) {
                requestBuilder.setEntity(new StringEntity(jsonRequest, ContentType.APPLICATION_JSON));
            }
            HttpUriRequest request = requestBuilder.build();
            closeableHttpResponse = httpClient.execute(request);
            String urlToLog = "<URL-IS-HIDDEN-ISNULL-OR-HAS-PARAMS>";
            if(!url.contains("?")&&!url.contains("password")&&!url.contains("=")){ urlToLog=url;}
            else if(url.contains("?")){urlToLog=url.split("\\?")[0];}
            else if(url.contains("=")){urlToLog=url.split("=")[0];}

            // Every completed call is logged at SEVERE level with its status code, reason phrase
            // and method code.
            LOGGER.log(Level.SEVERE, "NCM RESTAPI call URL = "+urlToLog+" :: Response Code = " + closeableHttpResponse.getStatusLine().getStatusCode() + " :: Reason = " + closeableHttpResponse.getStatusLine().getReasonPhrase() + " :: RequestType = " + requestType);
        }catch (Exception e) {
            LOGGER.severe("Error occurred while getting data from url :: " + e.getMessage());
        }
        return closeableHttpResponse;
    }

    /**
     * Each map entry becomes one request parameter, and a null map adds nothing. Reassigning the
     * parameter only keeps what addParameter returns, which is the same builder object.
     */
    private void addPostDataToRequestBuilder(RequestBuilder requestBuilder, Map<String, String> data) {
        if (data != null) {
            for (String key : data.keySet()) {
                requestBuilder = requestBuilder.addParameter(key, data.get(key));
            }
        }
    }

    /**
     * Each property becomes one header, using toString on both key and value; a null Properties
     * adds no headers.
     */
    private void addHeadersToRequestBuilder(RequestBuilder requestBuilder, Properties data) {
        if (data != null) {
            for (Object key : data.keySet()) {
                requestBuilder = requestBuilder.addHeader(key.toString(), data.get(key).toString());
            }
        }
    }

    /**
     * Maps a method code to a fresh builder. For example, 2 yields POST, while 0 or 7 fall through
     * to GET.
     */
    private RequestBuilder getRequestBuilder(int requestType) {
        RequestBuilder requestBuilder;
        switch (requestType){
            case POST:
                requestBuilder = RequestBuilder.post();
                break;
            case PUT:
                requestBuilder = RequestBuilder.put();
                break;
            case DELETE:
                requestBuilder = RequestBuilder.delete();
                break;
            case PATCH:
                requestBuilder = RequestBuilder.patch();
                break;
            case GET:
            default:
                requestBuilder = RequestBuilder.get();
        }
        return requestBuilder;
    }

    /**
     * The overloads fill missing arguments with null and default to GET, each ending in the
     * six-argument form.
     */
    public String getURLData(CloseableHttpClient httpClient, String url) {
        return getURLData(httpClient, url, null, null);
    }

    public String getURLData(CloseableHttpClient httpClient, String url, Map<String, String> postData) {
        return getURLData(httpClient, url, postData, null);
    }

    public String getURLData(CloseableHttpClient httpClient, String url, Map<String, String> postData, Properties headers) {
        return getURLData(httpClient, url, postData, headers, GET);
    }

    public String getURLData(CloseableHttpClient httpClient, String url, Map<String, String> postData, Properties headers, int requestType) {
        return getURLData(httpClient, url, postData, null, headers, requestType);

    }

    /**
     * Returns the body text only for a non-null 2xx or 3xx response and null otherwise. Any
     * response obtained is closed before returning.
     */
    public String getURLData(CloseableHttpClient httpClient, String url, Map<String, String> postData, String jsonRequest, Properties headers, int requestType) {
        CloseableHttpResponse response = connectURL(httpClient, url, postData, jsonRequest, headers, requestType);
        return getStringFromResponse(response);
    }

    /**
     * Reads the entity with EntityUtils, which applies the charset from the entity's content type
     * when one is present. Read or parse errors are logged and give null. An
     * IllegalArgumentException, which EntityUtils throws for a null entity, gives an empty string.
     * The finally block closes the response on each of these paths.
     */
    public String getStringFromResponse(CloseableHttpResponse response){
        if (isValidResponse(response)) {
            try {
                return EntityUtils.toString(response.getEntity());
            } catch (ParseException e) {
                LOGGER.severe("Error occurred while reading entity :: " + e.getMessage());
            } catch (IOException e) {
                LOGGER.severe("Error occurred while reading entity :: " + e.getMessage());
            } catch (IllegalArgumentException illegalArgumentException) {
                return "";
            } finally {
                try {
                    response.close();
                } catch (IOException e) {
                    LOGGER.severe("Exception occured while closing the response.");
                }

            }
        }
        else if(response != null){
            // A response outside the valid range carries no result but is still closed so its
            // connection is released.
            try {
                response.close();
            } catch (IOException e) {
                LOGGER.severe("Exception occured while closing the response.");
            }
        }
        return null;
    }

    /**
     * True for status codes from 200 through 399, so a redirect such as 302 counts as valid while
     * 404 or 500 does not.
     */
    public static boolean isValidResponse(CloseableHttpResponse response) {
        return response != null && response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 400;
    }
}
