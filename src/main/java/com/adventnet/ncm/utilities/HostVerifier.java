package com.adventnet.ncm.utilities;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HostVerifier implements HostnameVerifier
	{
		private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

		/**
		 * This method <code>verify</code> is used for the implementation of javax.net.ssl.HostnameVerifier.
		 * It checks the host name with the platform's default host name verifier.
		 * @param    strHostName    - Host Name
		 * @param    sslSession    - SSL Session
		 */		 
		public boolean verify(String strHostName, SSLSession sslSession)
		{
			return DEFAULT_VERIFIER.verify(strHostName, sslSession);
		}
		
	}
