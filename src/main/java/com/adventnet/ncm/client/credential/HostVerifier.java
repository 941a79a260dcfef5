package com.adventnet.ncm.client.credential;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

// accepts every host name
class HostVerifier implements HostnameVerifier
{
		public boolean verify(String strHostName,SSLSession sslSession)
		{
			return true;
		}
}
