/*
 * Stand-in for the view framework's support file upload: posts the support file with the
 * sender's address and message to the given upload URL (multipart), through the proxy if one
 * is given.
 */
package com.adventnet.client.components.systeminfo.web;

import java.io.File;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class SupportZipUtil {

    public static void uploadFile(String url, String supportFile, String fromAddress, String userMessage, String toAddress,
                                  String proxyHost, String proxyPort, String proxyUser, String proxyPass) throws Exception {
        HttpClientBuilder builder = HttpClientBuilder.create();
        if (proxyHost != null && proxyHost.length() > 0) {
            builder.setProxy(new HttpHost(proxyHost, Integer.parseInt(proxyPort)));
            if (proxyUser != null && proxyUser.length() > 0) {
                BasicCredentialsProvider creds = new BasicCredentialsProvider();
                creds.setCredentials(new AuthScope(proxyHost, Integer.parseInt(proxyPort)), new UsernamePasswordCredentials(proxyUser, proxyPass));
                builder.setDefaultCredentialsProvider(creds);
            }
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(MultipartEntityBuilder.create().addBinaryBody("file", new File(supportFile))
            .addTextBody("from", fromAddress).addTextBody("to", toAddress == null ? "" : toAddress)
            .addTextBody("message", userMessage == null ? "" : userMessage).build());
        try (CloseableHttpClient client = builder.build(); CloseableHttpResponse response = client.execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            if (status >= 300) {
                throw new Exception("Upload failed: HTTP " + status);
            }
        }
    }
}
