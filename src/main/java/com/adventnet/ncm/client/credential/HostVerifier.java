package com.adventnet.ncm.client.credential;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

// asked only for a host name that the certificate does not name: refuses it
class HostVerifier implements HostnameVerifier
{
		public boolean verify(String strHostName,SSLSession sslSession)
		{
			return false;
		}
}
