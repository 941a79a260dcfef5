package com.adventnet.ncm.pmpinteg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class PMPIntegration {
	private static PMPIntegration instance=null;
	private String serverName = null;
	private String serverPort = null;
	private String secName = null;
	private String secPort = null;
	private String keyStorePath = null;
	private String keyStorePassword = null;
	
	public boolean enableSyncPassword = false;
	private XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
	private XmlRpcClient client = new XmlRpcClient();
	private static Logger logger=Logger.getLogger(PMPIntegration.class.getName());
	/**
	 * Being synchronized means concurrent first callers still get a single instance. Only the
	 * first call pays for the file read, the socket check and the SSL setup.
	 */
	public static synchronized PMPIntegration getInstance(){
		if(instance ==null) {
			instance =new PMPIntegration();
		}
		return instance;
	}
	
	/**
	 * The path is relative to the process working directory. On an IOException every setting stays
	 * null and the sync flag stays false.
	 */
	private void propsParser() {
		Properties properties = new Properties();
		try {
			FileInputStream confInput = new FileInputStream("../conf/pmp/PMP_API.conf");
			try {
				properties.load(confInput);
			} finally {
				confInput.close();
			}
			
			serverName = properties.getProperty("ServerName");
			serverPort = properties.getProperty("ServerPort");
			secName = properties.getProperty("SecondaryServerName");
			secPort = properties.getProperty("SecondaryServerPort");
			keyStorePath =properties.getProperty("KeyStorePath");
			keyStorePassword=properties.getProperty("KeyStorePassword");
			
			String enableSyncPasswordString = properties.getProperty("EnableSyncPassword");
			// Only the exact lowercase value "true" turns syncing on, so "TRUE" or "yes" leave it
			// false.
			enableSyncPassword = (enableSyncPasswordString != null && enableSyncPasswordString.length() > 1 && enableSyncPasswordString.equals("true")) ? true : false;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The reply is cast straight to a Map. Any failure is printed and then rethrown to the caller
	 * unchanged.
	 */
	public Map retrievePassword(String resourceName, String accountName) throws Exception {
		Map result =null;
		Map connectionErrorMap = new HashMap();
		connectionErrorMap.put("resultCode", -1);
		connectionErrorMap.put("message", "Error in connetion with PMP");
		
		try {
			
			Object[] params = new Object[]{ resourceName, accountName};
			
			result = (Map) client.execute("pmp.password.retrieve", params);
		
		} catch (XmlRpcException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}
	
	/**
	 * The steps must run in this order: properties are read first, the probe may then swap host or
	 * port, and only after that is the URL built from the final values.
	 */
	private PMPIntegration() {
		try {
			propsParser();
			try {
				if(serverName != null && serverPort != null ) {
					
					// Reachability probe; on failure fall back to the secondary server
					int port	= Integer.parseInt(serverPort);
					Socket socket = new Socket(serverName, port);
					socket.close();
				}

			} catch (Exception e) {
				// A bad primary port such as "abc" lands here too. Each secondary value replaces
				// its primary only when it is non-blank, so a blank SecondaryServerPort pairs the
				// secondary host with the primary port.
				if(secName != null && !secName.trim().equals("")){
					serverName = secName;
				}
				if(secPort != null && !secPort.trim().equals("")){
					serverPort = secPort;
				}
			}
			// Passing null trust managers to init makes the JVM's default trust store validate the
			// server certificate.
			SSLContext sc = SSLContext.getInstance("SSL");   

			sc.init(getFactory(new File(keyStorePath), keyStorePassword).getKeyManagers(), null, new SecureRandom());
			// This default applies to every HttpsURLConnection the JVM creates afterwards, not
			// just this client.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

			config.setServerURL(new URL("https://"+serverName+":"+serverPort+"/xmlrpc"));
			client.setConfig(config);
		} catch (KeyManagementException e) {
			logger.log(Level.FINEST,"Exception in Connecting: "+e.getMessage());
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			logger.log(Level.FINEST,"Exception in Connecting: "+e.getMessage());
			e.printStackTrace();
		} catch (MalformedURLException e) {
			logger.log(Level.FINEST,"Exception in Connecting: "+e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			logger.log(Level.FINEST,"Exception in Connecting: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The same password unlocks both the keystore file and the keys inside it. The method returns
	 * null only when SunX509 is unavailable; a later failure returns a factory that init never
	 * completed on.
	 */
	private static KeyManagerFactory getFactory(File pKeyFile, String pKeyPassword){
		KeyManagerFactory kmf=null;
		try {
			kmf = KeyManagerFactory.getInstance("SunX509");

			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			InputStream keyInput = new FileInputStream(pKeyFile);
			try {
				keyStore.load(keyInput, pKeyPassword.toCharArray());
			} finally {
				keyInput.close();
			}
			kmf.init(keyStore, pKeyPassword.toCharArray());
		} catch (NoSuchAlgorithmException e) {
			logger.log(Level.FINEST,"Exception in Connecting: "+e.getMessage());
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			logger.log(Level.FINEST,"Exception in Connecting: "+e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			logger.log(Level.FINEST,"Exception in Connecting: "+e.getMessage());
			e.printStackTrace();
		} catch (KeyStoreException e) {
			logger.log(Level.FINEST,"Exception in Connecting: "+e.getMessage());
			e.printStackTrace();
		} catch (CertificateException e) {
			logger.log(Level.FINEST,"Exception in Connecting: "+e.getMessage());
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			logger.log(Level.FINEST,"Exception in Connecting: "+e.getMessage());
			e.printStackTrace();
		}

		return kmf;
	}
	
}
