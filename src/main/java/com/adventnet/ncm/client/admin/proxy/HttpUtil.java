/*
 * Fetches web content over HTTP for the client, either directly or through the proxy stored in the
 * client properties, and keeps a flag recording whether the last internet check succeeded. The
 * public GET entry points feed one private method that reads the connection settings, installs
 * proxy credentials when a proxy is used, and returns the response body or null.
 * testInternetConnectivity is the only writer of the shared flag that
 * IsInternetConnectionAvailable reads. downloadFile follows the same direct-or-proxy choice but
 * saves the body to a file instead of returning it.
 */
package com.adventnet.ncm.client.admin.proxy;

import com.adventnet.ncm.client.util.NCMClientUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.net.www.protocol.http.AuthCacheImpl;
import sun.net.www.protocol.http.AuthCacheValue;

public class HttpUtil
{
    /**
     * Lazily created shared instance returned by getInstance; downloadFile is the only member that
     * needs an instance.
     */
    private static HttpUtil proxyUtil = null;
    /**
     * Result of the last testInternetConnectivity call; it stays false until that method runs and
     * succeeds.
     */
    private static boolean isInternetConnAvailable = false;
    private static Logger logger = Logger.getLogger(HttpUtil.class.getName());

    public static HttpUtil getInstance()
    {
        if (proxyUtil == null)
            proxyUtil = new HttpUtil();

        return proxyUtil;
    }

   /**
     * Tests the Internet connectivity.
     *
     * @return boolean
     */
    public static boolean testInternetConnectivity() throws Exception
    {
    	// Any non-null body counts as connected, even an empty one; the null returned by a failed
    	// connection sets the flag false.
    	isInternetConnAvailable = (connectAndGetValueFromURL(System.getProperty("ncm.internet.check.url")) == null)?false:true;
    	return isInternetConnAvailable;  
    }
    
    public static boolean adhocProxyTesting(Properties proxyProp)
	 {
		 // Unlike testInternetConnectivity, this leaves the stored flag untouched, so settings can
		 // be tried before they are saved.
		 boolean currentTestStatus = (connectAndGetValueFromURL(System.getProperty("ncm.internet.check.url"), proxyProp) == null)?false:true;
		 return (currentTestStatus);
	 }
    
    public static String connectAndGetValueFromURL( String urlStr ) throws Exception
	{
		// Uses the saved client properties, so the currently stored direct or proxy choice decides
		// the route.
		Properties proxyProp = NCMClientUtil.getInstance().getAllClientProps();
		return connectAndGetValueFromURL(urlStr,proxyProp);
		
	}
    
    /**
     * Returns the body of a GET on the URL with its lines joined without separators, so lines "ab"
     * and "cd" give "abcd", or null on any failure. PROXY_PORT must parse as an integer even for a
     * direct connection, because it is read before the route is chosen and a bad or missing value
     * ends in the outer catch.
     */
    private static String connectAndGetValueFromURL(String urlStr, Properties proxyProp)
	{
    	URLConnection connection                        = null;
		String isDirectConnection                   = null;
		String proxyServerName                       = null;
		int proxyServerPort                                = 0;
		HttpURLConnection urlc                      = null;
		Proxy proxy                                                = null;
		String returnString                                = null;
		String fullStr                                                 = "";
		
		try
		{
			isDirectConnection            = proxyProp.getProperty("DIRECT_CONNECTION_TO_INTERNET");
			proxyServerName                 = proxyProp.getProperty("PROXY_HOST");
			proxyServerPort                      = new Integer(proxyProp.getProperty("PROXY_PORT")).intValue();
			String proxyUserName              = proxyProp.getProperty("PROXY_USERNAME");
			String proxyPassword                = proxyProp.getProperty("PROXY_PASSWORD");
			
			if(!isDirectConnection.equals("true"))
			{
				// A fresh authentication cache makes the JDK ask the authenticator again instead
				// of reusing credentials cached from an earlier proxy login.
				AuthCacheValue.setAuthCache(new AuthCacheImpl());
				// The default authenticator is JVM-wide, so these proxy credentials answer every
				// later authentication challenge in the process, not only this request.
				Authenticator.setDefault ( new Authenticator()
				{
					protected PasswordAuthentication getPasswordAuthentication ()
					{
						return new PasswordAuthentication ( proxyUserName, proxyPassword.toCharArray() );
					}
				});
			}
	     	URL url = null;   
	     	InputStream inputStream = null;
	     	
		   if(isDirectConnection.equals("true"))
		   {
			     try
			     {
			     	url = new URL(urlStr);
				    // NO_PROXY bypasses any proxy the JVM would otherwise choose.
				    urlc = (HttpURLConnection)url.openConnection( Proxy.NO_PROXY );
			     }
			     catch(Exception exp)
			     {  
					logger.finest("Exception while opening through direct connection to Creator"+exp);
					exp.printStackTrace();
					return null ;
			     }
		   }
			else
			{
			     try
			     {
			        url = new URL(urlStr);
			    	SocketAddress addr = new InetSocketAddress(proxyServerName,proxyServerPort);
				    proxy = new Proxy(Proxy.Type.HTTP, addr);
				    // The request goes through an HTTP proxy at the stored host and port; opening
				    // the connection does not yet contact the network.
				    urlc = (HttpURLConnection)url.openConnection(proxy);
		     	}
				catch(Exception exp)
				{     
					logger.finest("Exception while opening through proxy connection to Creator"+exp);
					exp.printStackTrace();
					return null;
			 	}
			}
			try
			{
				urlc.setDoInput(true);
				urlc.setDoOutput(true);
				urlc.setRequestMethod("GET");
				urlc.setRequestProperty ( "Content-type","text/xml; charset=UTF-8" );

				// getInputStream sends the request; an HTTP error status throws here, so such
				// responses also return null.
				inputStream = urlc.getInputStream();
			}
			catch(Exception ee)
			{
				logger.finest("Exception while opening the inputstream of creatorURL"+ee);
				return null;
			}
			
			try (BufferedReader reader = new BufferedReader ( new InputStreamReader(inputStream) ))
			{
			String   line    = null;

			while ((line = reader.readLine()) != null)
			{
				fullStr+=(line);
			}
			}
			finally
			{
				// Disconnect runs whether reading succeeds or throws, before any read error
				// reaches the outer catch.
				urlc.disconnect();
			}
			
		}
		catch(Exception ex)
		{
			 // Only the log text depends on the route; both branches return null.
			 if(isDirectConnection.equals("true"))
			 {
			   logger.finest("Problem found in Direct Connection");
			 }
			 else
			 {
				logger.finest("Problem found in Proxy Connection");
			 }
			 ex.printStackTrace();
			 return null;
		 }
		returnString = fullStr;
		return returnString ;
	}

	/**
	 * Reports the cached result of the last testInternetConnectivity call without any network
	 * access.
	 */
	public static boolean IsInternetConnectionAvailable()
    {
	    return isInternetConnAvailable;
    }

	/**
	 * Downloads the URL into the directory, through the proxy of the settings unless they say
	 * direct, and returns the path of the saved file, named as the server or else the URL's path
	 * names it. Null when the download fails.
	 */
	public String downloadFile(String urlStr, String dir)
	{
		try
		{
			Properties proxyProp = NCMClientUtil.getInstance().getAllClientProps();
			URL url = new URL(urlStr);
			HttpURLConnection urlc = null;
			// Only the exact value "true" selects a direct connection; a missing setting goes
			// through the proxy.
			if("true".equals(proxyProp.getProperty("DIRECT_CONNECTION_TO_INTERNET")))
			{
				urlc = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
			}
			else
			{
				final String proxyUserName = proxyProp.getProperty("PROXY_USERNAME");
				final String proxyPassword = proxyProp.getProperty("PROXY_PASSWORD");
				// Installs the same JVM-wide authenticator as the GET path, but without replacing
				// the authentication cache.
				Authenticator.setDefault(new Authenticator()
				{
					protected PasswordAuthentication getPasswordAuthentication()
					{
						return new PasswordAuthentication(proxyUserName, proxyPassword.toCharArray());
					}
				});
				SocketAddress addr = new InetSocketAddress(proxyProp.getProperty("PROXY_HOST"), Integer.parseInt(proxyProp.getProperty("PROXY_PORT")));
				urlc = (HttpURLConnection)url.openConnection(new Proxy(Proxy.Type.HTTP, addr));
			}
			// Reading a header makes the connection send the request, so a network or proxy
			// failure surfaces here and returns null.
			String name = urlc.getHeaderField("Content-Disposition");
			// For a header such as attachment; filename="report.zip", the text after the nine
			// characters of filename= loses its quotes and gives report.zip; a header without
			// filename= gives an empty name.
			name = (name != null && name.indexOf("filename=") >= 0) ? name.substring(name.indexOf("filename=") + 9).replace("\"", "").trim() : "";
			if(name.length() == 0)
			{
				// Falls back to the URL path, for example /files/pkg/tool.zip.
				name = url.getPath();
			}
			// Creates dir and any missing parents; the result is not checked, so a directory that
			// cannot be made shows up as a copy failure.
			new File(dir).mkdirs();
			// getName keeps only the last segment, tool.zip in the example, so directory parts of
			// the name are dropped.
			File file = new File(dir, new File(name).getName());
			try (InputStream in = urlc.getInputStream())
			{
				// An existing file with the same name is overwritten.
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return file.getPath();
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Unable to download " + urlStr, e);
			return null;
		}
	}
}
