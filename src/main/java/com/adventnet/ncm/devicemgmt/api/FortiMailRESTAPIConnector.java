/*
 * Talks to a device's REST API for one managed resource, reusing a single HttpClient whose cookie
 * store carries the login session. initRestParams must run first, because it builds the base URL
 * and the client. initLoginSession posts credentials and keeps the session cookie in restParams.
 * getAuthHeaders then turns that cookie into the header sent with backup and upload calls.
 * Restoring a configuration writes the pending contents to a temporary file, asks for an upload
 * token, posts to the upload endpoint for a file id and finally restores from that id.
 */
package com.adventnet.ncm.devicemgmt.api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;

public class FortiMailRESTAPIConnector extends DeviceRESTAPIConnector{
    public FortiMailRESTAPIConnector(Long resourceId) {
        super(resourceId);
    }
    private static final Logger LOGGER= Logger.getLogger(FortiMailRESTAPIConnector.class.getName());
    /**
     * Created by initRestParams and null until then, so every request method depends on that call
     * having run.
     */
    private  CloseableHttpClient httpClient=null;
    /**
     * Receives the cookies set by any response sent through httpClient; the login step reads the
     * session cookie from it.
     */
    private BasicCookieStore cookieStore=null;
    
    @Override
    void initRestParams(Map<String, Object> connParams) {
        restParams.putAll(connParams);
        if (connParams.containsKey("RemoteHost")) {
            restParams.put("domain", connParams.get("RemoteHost"));
            restParams.put("domain_url", connParams.get("protocol") + "://" + connParams.get("RemoteHost") );
        }
        // A fresh store and client are made on each call, so a re-initialised connector starts
        // without earlier session cookies.
        cookieStore=new BasicCookieStore();
        HttpClientBuilder clientBuilder=HttpClients.custom();
        clientBuilder=clientBuilder.setDefaultCookieStore(cookieStore);
        httpClient=clientBuilder.build();
    }
    
       @Override
    public boolean initLoginSession() {
         try{
             String url=restParams.get("domain_url") + "/api/v1/AdminLogin";

        
        // Credentials go as the form parameters name and password in a POST.
        HashMap<String, String> postData = new HashMap<>();
        postData.put("name", (String)restParams.get("username"));
        postData.put("password", (String)restParams.get("password"));
        
            // No extra headers are sent; cookies from the response land in cookieStore
            // automatically.
            HttpResponse httpresponse=DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url, postData, null, DownloadManagerForRESTAPI.POST);
            
            if (httpresponse!=null && httpresponse.getStatusLine().getStatusCode()==200) {
                 List<Cookie> cookies = cookieStore.getCookies();
                 // the session cookie set by the login call authenticates later requests
                 for (Cookie cookie : cookies) {
                     String name = cookie.getName();
                     // Only the first cookie whose name starts with APSCOOKIE is kept, as the
                     // Cookie object, under auth_params. A 200 without such a cookie returns
                     // false.
                     if(name.startsWith("APSCOOKIE"))
                     {
                         restParams.put("auth_params", cookie);
                         return true;
                     }   
                }
                
            }
            else{
                // A null response or any status other than 200 raises code 2. The catch below logs
                // it and the method still returns false, so callers only see the boolean.
                throw new DeviceRestAPIConnectionException(2);
            }
            return false;
           } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while initLoginSession :: ", e);
        }
         return false;
    }
    
    @Override
    boolean uploadConfig() throws DeviceRestAPIConnectionException {
          FileOutputStream os = null;
        File file ;
        // The file is created in the process working directory and named from the resource id and
        // the current time, for example tempFile_42_<millis>.config, so repeated calls get
        // different names.
        file = new File("tempFile_" + resourceId + "_" + System.currentTimeMillis() + ".config");
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            os = new FileOutputStream(file);
            // The bytes use the platform default charset.
            os.write(fileContents.getBytes());
            os.flush();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception while upload config :: ", e);
            // A write failure stops the restore before any request is made.
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Exception while closing httpclient :: ", e);
            }
        }
        // The upload sequence continues only after the stream has been closed in finally.
        return uploadConfig(file);
    }
    
/**
 * Three requests run in a fixed order: the token from the first is needed by the second, and the
 * id from the second is needed by the third. A null at either step returns false without going
 * further.
 */
public boolean uploadConfig(File configFile) {

        String fileUploadToken=getFileUploadToken();
         if(fileUploadToken==null)
            return false;
          
         String uploadedFileID=uploadFile(configFile,fileUploadToken);

        if(uploadedFileID==null)
            return false;
        
        return saveChangesAfterUpload(uploadedFileID);


    }

    private boolean saveChangesAfterUpload(String uploadedFileID)
    {
           // The restore request is sent as a PUT. It carries source, the uploaded id as filename,
           // and check_platform as parameters alongside the session header.
           String url=restParams.get("domain_url") + "/api/v1/CentralRestoreConfig";
        HashMap<String, String> postData = new HashMap<>();
        postData.put("source", "0");
        postData.put("filename", uploadedFileID);
        postData.put("check_platform", "1");
       Properties headers=getAuthHeaders();
        headers.put("Content-Type","application/json");
        HttpResponse retData= DownloadManagerForRESTAPI.getInstance().connectURL(httpClient, url, postData, headers, DownloadManagerForRESTAPI.PUT);
        // Only an exact 200 counts as success, which is stricter than the 200 to 399 range
        // DownloadManagerForRESTAPI uses for reading bodies.
        if (retData!=null && retData.getStatusLine().getStatusCode()==200) {
                return true;
         }
        return false;
    }

    private String uploadFile(File configFile, String fileUploadToken)
    {
        String url=restParams.get("domain_url") + "/api/v1/uploadfile";
        HashMap<String, String> postData = new HashMap<>();
        postData.put("token", fileUploadToken);
        Properties headers=getAuthHeaders();
        headers.put("Content-Type", "application/json");
        // retData is null for a missing response or one outside the 2xx and 3xx range.
        String retData= DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, url, postData,headers, DownloadManagerForRESTAPI.POST);
        if(retData!=null)
        {
            // JSONObject throws if the body is not JSON or has no id key. Nothing here catches
            // that, so it reaches the caller.
            JSONObject obj=new JSONObject(retData);
            return obj.getString("id");
        }
        return null;
    }
    private String getFileUploadToken()
    {
        String url=restParams.get("domain_url") + "/api/v1/CentralRestoreConfig";
        HashMap<String, String> postData = new HashMap<>();
        postData.put("reqAction", "22");
        Properties headers=getAuthHeaders();
        headers.put("Content-Type", "application/json");
        // The same parsing rule as uploadFile applies: a body without a token key makes getString
        // throw.
        String retData= DownloadManagerForRESTAPI.getInstance().getURLData(httpClient, url, postData, headers, DownloadManagerForRESTAPI.POST);
        if(retData!=null)
        {
            JSONObject obj=new JSONObject(retData);
             return obj.getString("token");
        }
        return null;
    }
    
    @Override
    void logout() {
    }

    @Override
    String getBackupURL() {
        // Backups go to CentralBackupConfig under the base URL built in initRestParams.
        return restParams.get("domain_url") + "/api/v1/CentralBackupConfig";
    }

    @Override
    HashMap<String, String> getBackupParameters() {
        return null;
    }

    @Override
    String processPostBackup(String backupResponseData) {
        return null;
    }

    @Override
    String backupConfig(String url, HashMap<String, String> postData, Properties headers) {
        // The four-argument getURLData sends a GET and returns the body text for a 2xx or 3xx
        // response, or null otherwise.
        String configurationDetails =DownloadManagerForRESTAPI.getInstance().getURLData(httpClient,url, postData,headers);
    
        return configurationDetails;
      
    }

    @Override
    Properties getBackupHeaders() {
        // Backups authenticate with the same session cookie header as uploads.
        return getAuthHeaders();
    }

    @Override
    Properties getAuthHeaders() {
        // Requires a successful initLoginSession first. Without auth_params the cast yields null
        // and getName throws NullPointerException. The cookie is sent as a header named after the
        // cookie, carrying its value.
        Cookie authCookie = (Cookie)restParams.get("auth_params");
        Properties headers = new Properties();
        headers.put(authCookie.getName(), authCookie.getValue());
        return headers;    }

    @Override
    public String processCommandResponse(String response, NCMRestApiObject restApiObj) {
        // The body is passed back unchanged.
        return response;
    }

    @Override
    HashMap<String, String> getLoginPostParameters() {
        // Returns null because initLoginSession builds its own login parameters.
        return null;
    }
    
}
