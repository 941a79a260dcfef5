/*
 * Tests proxy settings typed into the form without saving them: the posted fields are copied into
 * a Properties object and handed to HttpUtil.adhocProxyTesting, and its pass or fail becomes the
 * success flag of the response.
 */
package com.adventnet.ncm.client.admin.proxy;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;

import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ProxyTestViewController extends TxnViewController
{
	private static Logger logger = Logger.getLogger( ProxyTestViewController.class.getName());
	URLConnection connection     = null;
	URL getDiffUrl;
	String urlStr = "http://www.vendor.example/index.html";
	boolean result = true;
	public ProxyTestViewController()
	{
	}
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
	{
		String proxyServerName      = request.getParameter("PROXY_HOST");
		String proxyServerPort           = request.getParameter("PROXY_PORT");
		String proxyUserName     = request.getParameter("PROXY_USERNAME");
		String proxyPassword           = request.getParameter("PROXY_PASSWORD");
		// The not_to_display marker means the password field was left unchanged, so the stored
		// password is tested instead; the parameter must be present for equals to run.
		if(proxyPassword.equals("not_to_display"))
		{
			proxyPassword =  NCMClientUtil.getInstance().getClientProps("PROXY_PASSWORD");
		}
		String directConnectionToInternet           = request.getParameter("DIRECT_CONNECTION_TO_INTERNET");
		Properties prop  = new Properties();
		// Properties rejects null values, so each of these parameters must be present; host and
		// port are read even for a direct test, and the port must parse as an integer or the test
		// reports failure.
		prop.setProperty("DIRECT_CONNECTION_TO_INTERNET",directConnectionToInternet);
		prop.setProperty("PROXY_HOST",proxyServerName);
		prop.setProperty("PROXY_PORT",proxyServerPort);
		prop.setProperty("PROXY_USERNAME",proxyUserName);
		prop.setProperty("PROXY_PASSWORD",proxyPassword);
		// This test does not change the connectivity flag that HttpUtil stores.
		result = HttpUtil.adhocProxyTesting(prop);
		String statusMessage = null;
		if(result)
		{
			statusMessage = "ProxyServer connection established successfully.";
		}
		else
		{
			statusMessage = "Unable to establish connection to the Proxy Server.";
		}
		return WebViewAPI.sendResponse(request, response, result ? true : false, (String)null, null);
	}
}
