/*
 * Asks a remote patch server whether updates exist or for a patch file, using a direct HTTP
 * connection or an HTTP proxy with Basic credentials, depending on client props. Each request
 * serializes a Hashtable of the product's base and patch versions as the body, then reads back a
 * serialized Hashtable whose classes must appear in RESPONSE_CLASSES. When the reply says updates
 * are available and echoes GET_PATCH, the bytes that follow on the connection's input stream are
 * saved under ../autoupdatepatches. The inner class installs that file through UpdateManager and
 * then resets PATCH_STATUS to NONE.
 */
package com.adventnet.ncm.client.patchupdate;

import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.Base64;

public class NCMPatchUpdateUtil{

	public static final String  PROXY_HOST="PROXY_HOST";
	public static final String  PROXY_PORT="PROXY_PORT";
	public static final String  PROXY_USERNAME="PROXY_USERNAME";
	public static final String  PROXY_PASSWORD="PROXY_PASSWORD";
	public static final String  DIRECT_CONNECTION_TO_INTERNET="DIRECT_CONNECTION_TO_INTERNET";
	public static final String PATCH_INFO_LAST_UPDATE_TIME="PATCH_INFO_LAST_UPDATE_TIME";
	
	private static final String BASE_VERSION="BASE_VERSION";
	private static final String PATCH_VERSION="PATCH_VERSION";
	
	public static final String GET_PATCH="GET_PATCH";
	public static final String IS_UPDATES_AVAILABLE="IS_UPDATES_AVAILABLE";
	private static final String REQUEST_TYPE="REQUEST_TYPE";
	private static final String PATCH_FILE_NAME="PATCH_FILE_NAME";
	
	public static final String PATCH_STATUS = "PATCH_STATUS";
	
	public static final String PATCH_DESC = "PATCH_DESC";
	
	private static final String NCM_PATCH_DIR = "../autoupdatepatches";
	
	/**
	 * Fully qualified names the response may contain. Any other class, including a Hashtable
	 * subclass, fails with InvalidClassException. Number is listed because deserializing an
	 * Integer or Long also resolves the descriptor of its superclass.
	 */
	private static final List RESPONSE_CLASSES = Arrays.asList(new String[]{
		"java.util.Hashtable", "java.lang.String", "java.lang.Boolean", "java.lang.Number",
		"java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
		"java.lang.Double", "java.lang.Float", "java.util.Date"});
	
	private static NCMPatchUpdateUtil inst = null;
	private static Logger logger = Logger.getLogger(NCMPatchUpdateUtil.class.getName());  
	
	private NCMClientUtil clientUtil = NCMClientUtil.getInstance();
	
	/**
	 * Lazily creates the shared instance on the first call and returns that same instance
	 * afterwards.
	 */
	public static NCMPatchUpdateUtil getInstance(){
		if( inst == null){
			inst = new NCMPatchUpdateUtil();
		}
		return inst;
	}
	
	/**
	 * @return Hashtable will have base version and patch version
	 */
	private Hashtable getPatchDetails() throws Exception{
		// If either lookup returns null, the Hashtable put below throws NullPointerException and
		// the request is never sent.
		String productBaseVersion=clientUtil.getClientProps(BASE_VERSION);
		String productPatchVersion=clientUtil.getClientProps(PATCH_VERSION);
		Hashtable ht=new Hashtable();
		ht.put(BASE_VERSION,productBaseVersion);
		ht.put(PATCH_VERSION,productPatchVersion);
		return ht;
	}
	
	private String getLInformation(){
		try{
			Wield wield = Wield.getInstance();
		    String type = wield.getUserType();
		    if(type == null){ type = "NU";}
		    String companyName = wield.getCompanyName();
		    if(companyName == null){companyName = "NU";}
		    // Missing values become "NU". The whole query fragment is URL-encoded, so '&' and '='
		    // are escaped too. For example, type X and company Y give "l%3DX%26cname%3DY". On any
		    // exception the method returns an empty string, so the request still goes out ending
		    // in '&'.
		    String appendUrl = "l="+type+"&cname="+companyName;
		    appendUrl = URLEncoder.encode(appendUrl,"UTF-8");
		    return appendUrl;
		}catch(Exception e){
			logger.log(Level.WARNING,"Exception in getting license information",e);
		}
		return "";
	}
	
	/**
	 * Connect to the patch server and send requestType
	 * requestType IS_UPDATES_AVAILABLE/GET_PATCH
	 * If request Type IS_UPDATES_AVAILABLE it returns a Hashtable which will have IS_UPDATES_AVAILABLE status,PATCH_DESC&PATCH_FILE_NAME
	 * If GET_PATCH return a patch file and will store it in ../autoupdatepatches/<file_name>
	 */
	public Hashtable sendPatchRequest(String requestType) throws Exception{
		
		// new Boolean(String) is true only for "true" in any case. A missing prop, or any other
		// value, selects the proxy branch.
		boolean directConnectionToInternet=new Boolean(clientUtil.getClientProps(DIRECT_CONNECTION_TO_INTERNET)).booleanValue();
		URLConnection connection = null;
		boolean isLocal = true;
		String appendURL = getLInformation();
		// The host and port of the update server can be overridden with the ncm.updateurl system
		// property.
		String updateServerURL = System.getProperty("ncm.updateurl", "updates.vendor.example:80");
		String urlStr = "http://"+updateServerURL+"/deviceexpertupdate/servlet/GetDeviceExpertUpdate?&REQUEST_TYPE=" + requestType + "&" + appendURL;
		
		if(directConnectionToInternet) {
			URL getDiffUrl=new URL(urlStr);
			connection = getDiffUrl.openConnection();
		}
		else {
			String proxyHost=clientUtil.getClientProps(PROXY_HOST);
			// parseInt throws NumberFormatException when PROXY_PORT is missing or not numeric, and
			// that aborts the whole request.
			int proxyPort=Integer.parseInt(clientUtil.getClientProps(PROXY_PORT));
			String proxyUserName = clientUtil.getClientProps(PROXY_USERNAME);
			String proxyPassword = clientUtil.getClientProps(PROXY_PASSWORD);
			URL getDiffUrl=new URL(urlStr);
			SocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
			Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
			connection=getDiffUrl.openConnection(proxy);
			// The header carries Base64 of "user:password", with the bytes taken in the platform
			// default charset.
			String encodedPassword = Base64.getEncoder().encodeToString((proxyUserName+":"+proxyPassword).getBytes());
			connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);
		}
		
		connection.setDoInput(true);
		// Output must be enabled before getOutputStream is called, because the version Hashtable
		// is sent as the request body.
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		// The request body is written and its stream closed before the response is read. Reversing
		// these calls would read from a connection that has no body yet.
		sendRequestDetails(connection,getPatchDetails());
		Hashtable ht=readServletResponse(connection);
		
		return ht;
		
	}
	
	/**
	 * send product version details to Patch server
	 */
	private void sendRequestDetails(URLConnection servletConnection,Hashtable patchRequestDetails) throws Exception{
		
		ObjectOutputStream outputToServlet=null;
		try
		{
			outputToServlet=new ObjectOutputStream(servletConnection.getOutputStream());
			outputToServlet.writeObject(patchRequestDetails);
		}
		finally{
			if(outputToServlet != null){
				outputToServlet.close();
			}
		}
	}
	
	/**
	 * @return Hashtable have IS_UPDATES_AVAILABLE,PATCH_DESC,PATCH_FILE_NAME
	 * if GET_PATCH, the patch file following the response is stored in NCM_PATCH_DIR.
	 */
	private Hashtable readServletResponse(URLConnection servletConnection) throws Exception{
		
		ObjectInputStream ois=null;
		try {
			// Each class descriptor in the reply is checked against RESPONSE_CLASSES before it is
			// resolved.
			ois = new ObjectInputStream(servletConnection.getInputStream()){
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if(!RESPONSE_CLASSES.contains(desc.getName())){
						throw new InvalidClassException(desc.getName(), "Unexpected class in patch server response");
					}
					return super.resolveClass(desc);
				}
			};
			Hashtable ht=(Hashtable)ois.readObject();
			logger.finest("Response from centraldb server "+ht);
			// A reply without a Boolean IS_UPDATES_AVAILABLE throws here. REQUEST_TYPE is
			// dereferenced only when updates are available.
			boolean isUpdatesAvailable=((Boolean)ht.get(IS_UPDATES_AVAILABLE)).booleanValue();
			String requestType=(String)ht.get(REQUEST_TYPE);
			if(isUpdatesAvailable && requestType.equals(GET_PATCH)) {
				String patchFileName=(String)ht.get(PATCH_FILE_NAME);
				// The patch bytes come after the serialized Hashtable on the connection's input
				// stream.
				BufferedInputStream bis=new BufferedInputStream(servletConnection.getInputStream());
				byte[] data=new byte[5000];
				int readCount=-1;
				FileOutputStream fos=null;
				try {
					createDirectory(NCM_PATCH_DIR);
					// This rejects names that carry directory parts. For example, "sub/p.ppm" has
					// getName "p.ppm", which differs from the name, so an IOException is thrown.
					// The name ".." is also rejected.
					if(patchFileName != null && (!new File(patchFileName).getName().equals(patchFileName) || "..".equals(patchFileName))){
						throw new IOException("Invalid patch file name "+patchFileName);
					}
					fos= new FileOutputStream(NCM_PATCH_DIR+"/"+patchFileName);
					// Copies the file in chunks of up to 5000 bytes until read returns -1 at end
					// of stream.
					while((readCount=bis.read(data))>0){
						fos.write(data,0,readCount);
					}
				}
				finally{
					if(bis != null){bis.close();}
					if(fos != null){fos.close();}
				}
			}
			return ht;
		}
		finally{
			if(ois !=null){ois.close();}
		}
	}
	
	/**
	 * Marks the patch update as in progress
	 */
	public void handlePatchUpdateASynchronously()
	throws Exception{
		// This only records INPROGRESS in client props. While that value is set,
		// NCMPatchUpdateViewController skips querying the patch server.
		clientUtil.updateClientProps(PATCH_STATUS, "INPROGRESS");
	}
	
	/** 
	 * Creates the directory with the given path if it does not exist.
	 */
	private void createDirectory(String dirName)throws Exception{
		// The path is relative to the working directory. mkdir creates only the last element, so
		// the parent directory must already exist or an exception is thrown.
		File dirFile=new File(dirName);
		if(!dirFile.exists()){
			if(dirFile.mkdir()){
				return;
			}
			else{
				throw new Exception("Not able to create directory with the name"+dirName);
			}
		}
    }
	
	/**
	 * Downloads the patch with a GET_PATCH request, stops if none is available, and otherwise runs
	 * UpdateManager with canonical paths for the patch file and home directory.
	 */
	class ASynchronousPatchUpdate{
		public void run(){
			try{
				System.setProperty("TransactionTimeOut","900");
				Hashtable patchDetails = sendPatchRequest(GET_PATCH);
				boolean isUpdatesAvailable = ((Boolean)patchDetails.get(IS_UPDATES_AVAILABLE)).booleanValue();
				String patchName = (String)patchDetails.get(PATCH_FILE_NAME);
				if(isUpdatesAvailable == false){
					logger.severe("Updates Not available so skipping patch update");
					return ;
				}
				// The home directory and NCM_PATCH_DIR both resolve from "..", so the patch file
				// lies inside the home directory passed to the installer.
				File homeFile = new File("..");
				String homeDirectory = homeFile.getCanonicalPath();
				File patchFile = new File(NCM_PATCH_DIR+"/" + patchName);
				String patchLocation = patchFile.getCanonicalPath();

				String result = "";
				UpdateManager um;
				System.setProperty("server.home","..");
				System.setProperty("StartDBServer","false");
				UpdateManagerUtil.setHomeDirectory(homeDirectory);
				System.setProperty("IsWebUpdate","true");
				String[] updateArgs = {"-u","conf","-c","-option","i","-ppmPath",patchLocation,"-h",homeDirectory};
				um = new UpdateManager(updateArgs);
				um.init();
				// Success is read from UpdateManagerUtil's task status after init returns, not
				// from the UpdateManager instance.
				boolean taskStatus = UpdateManagerUtil.getTaskStatus();
				if(taskStatus){
					logger.info("Patch with the name"+patchName+"has been installed successfuly");
				}
				else{
					logger.severe("Error in Patch Update");
				}
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception in auto patch update",e);
			}
			finally{
				// Runs after a successful install, after the early return when no update exists,
				// and after an exception. In each case PATCH_STATUS returns to NONE, so the view
				// can query the server again.
				try{
					clientUtil.updateClientProps(PATCH_STATUS, "NONE");
				}
				catch(Exception e){
					logger.log(Level.SEVERE,"Exception in reverting patch status to NONE");
				}
			}
		}
	}
}
