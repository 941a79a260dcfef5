/*
 * Serves two requests: before rendering it lists devices reported by a remote device server that
 * are not yet in NCM, and on an event it adds one device by hand. For the list, when not
 * standalone and the action is getAllDevices, it builds a URL carrying the caller's NCMTICKET
 * cookie, parses the returned XML into a map of device name to display name, then removes each
 * resource name the logged-in user can see under the "NCMAllDevices" view's criteria. What remains
 * is put in the "devicesList" request attribute. Adding resolves the name or address, takes the
 * first SNMP connection spec, creates the resource and stores two custom column values; on failure
 * it marks the transaction for rollback and reports a message.
 */
package com.adventnet.ncm.client.manualaddition;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.devicemgmt.utils.AddResource;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.plugin.util.GenUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * <p>
 * Lists the devices available in OpManager that are not yet added to NCM and displays them in the corresponding jsp page.
 * Apart from that also adds devices manually.
 * <p>
 * 
 */

public class AddDeviceViewController extends TxnViewController {

	private static Logger logger = Logger.getLogger(AddDeviceViewController.class.getName());
	
        /**
         * parseBoolean gives false for a missing or non-"true" property, so the list is built
         * unless standalone mode is set to "true". Any exception is printed and the page still
         * renders through the superclass.
         */
        @Override
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception { 		
		try{
			boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
			if(! isStandAlone){
				String action = request.getParameter("action");   //No I18N
				System.out.println("AddDeviceViewCOntroller :: action -" + action); //No I18N
				// Any other action, or none, renders the page without a device list.
				if(action != null && action.equals("getAllDevices")){ //No I18N
					request.getServerName();
					String ticket = GenUtil.getCookie(request,"NCMTICKET"); //No I18N
					// The caller's NCMTICKET cookie value is sent along as the ticket parameter,
					// and GenUtil.getURL turns this relative path into the URL that is fetched.
					StringBuffer url = new StringBuffer("/NCMRequestHandlerAction.do?action=getAllDevices"); //No I18N

					url.append("&");    //No I18N
					url.append("ticket").append("=").append(ticket); //No I18N
					String urlString = GenUtil.getURL(url.toString(), null);
					HashMap opmDevicesMap   =   new HashMap();
					getAllDevices(urlString, opmDevicesMap);
					NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();

					Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
					SelectQuery selectquery = new SelectQueryImpl(new Table("CustomViewConfiguration", "cv")); //No I18N
					selectquery.addSelectColumn(new Column("cv", "*")); //No I18N
					// The saved query behind the "NCMAllDevices" custom view is looked up by name
					// so that its criteria can be reused for the subtraction below.
					Criteria cri = new Criteria(new Column("cv", "CVNAME"), "NCMAllDevices", QueryConstants.EQUAL); //No I18N
					selectquery.setCriteria(cri);
					DataObject dobj = persistence.get(selectquery);
					Long queryId = (Long) dobj.getFirstValue("cv", "QUERYID");
					selectquery = QueryUtil.getSelectQuery(queryId);
					Criteria dg_criteria = selectquery.getCriteria();
					Long loginID = ncmUserMgmtUtil.getLoginID(request);
					Criteria user_criteria = ncmUserMgmtUtil.getDeviceCriteriaForUser(loginID);
					// The view criteria are ANDed with the user's device criteria, so only devices
					// this login may see are removed; devices in NCM but hidden from the user stay
					// in the list.
					dg_criteria = user_criteria.and(dg_criteria);
					SelectQuery query = ncmUserMgmtUtil.getResourceSelectQuery();
					query.setCriteria(dg_criteria);
					dobj = persistence.get(query);
					Iterator ncmDevicesList = dobj.getRows("Resources");  //No I18N
					while(ncmDevicesList.hasNext()){
						Row deviceRow = (Row) ncmDevicesList.next();
						String deviceName = (String) deviceRow.get("RESOURCENAME");  //No I18N
						// Matching is by exact resource name against the map keys, which are the
						// trimmed text names from the remote list, not the display names.
						if(opmDevicesMap.containsKey(deviceName)){
							logger.log(Level.FINEST, "AddDeviceViewCOntroller :: AllDevicesList - " + deviceName + " device is already added in NCM ");
							opmDevicesMap.remove(deviceName);

						}
					}
					logger.log(Level.FINEST, "AddDeviceViewCOntroller :: AllDevicesList - " + opmDevicesMap);
					request.setAttribute("devicesList", opmDevicesMap);  
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}

	/**
	 * Fetches the devices from OpManager at the given URL into devicesMap (device name to display name).
	 */
	public void getAllDevices(String url, HashMap devicesMap) {
		InputStream ic = null;
		try {  
			URL u = new URL(url); 
			URLConnection uc = u.openConnection();
			// Asks the server to close the connection after this single response.
			uc.setRequestProperty("Connection", "close"); 
			ic = uc.getInputStream();
			Document doc = GenUtil.createDocument(ic); 
			Element root = doc.getDocumentElement();     
			// Every element with this tag anywhere under the root is read, in document order.
			NodeList availableDevices = root.getElementsByTagName("D1");       
			int length = availableDevices.getLength();
			logger.log(Level.INFO,"Total Devices Size : "+ length);       //No I18N
			for (int i = 0; i < length; i++) {
				Element device = (Element) availableDevices.item(i);
				// Elements with no children, or whose first child is not a text node, are skipped
				// without an entry.
				if (device.hasChildNodes()) {
					Node node = device.getFirstChild();
					if (node.getNodeType() == Node.TEXT_NODE) {
						Text text = (Text) node;                        
						String deviceName = text.getData().trim();     
						String deviceDisplay = device.getAttribute("displayName");
						// getAttribute returns an empty string when the attribute is absent, so
						// the display name falls back to the device name; for example, a name "r1"
						// with no displayName attribute maps r1 to r1.
						if(deviceDisplay == null || deviceDisplay.length() == 0){
							deviceDisplay = deviceName;
						}
						// A repeated device name keeps the display name of its last occurrence.
						devicesMap.put(deviceName, deviceDisplay);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.log(Level.SEVERE,"Exception Occured while fetching the devices from OpManager\t" + ex); //No I18N
		} finally {
			if (ic != null) {
				try {
					ic.close();
				} catch (Exception e) {
					logger.log(Level.FINEST, "Unable to close the device list stream", e); //No I18N
				}
			}
		}
	}

	/**
	 * Errors are not thrown: each one marks the transaction for rollback, so the new resource and
	 * its custom columns are discarded together, and a failure response is sent.
	 */
	@Override
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request,
			HttpServletResponse response, String eventType) throws Exception {

		String msgKey = "ncm.ResourceAdditionSuccess";
		boolean isSuccessMsg = true;
		DataObject  resourcesDO =   null;
		boolean isNCMException = false;
		String msg = null;   
		// Demo users are refused before anything is changed.
		if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
			NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
			return WebViewAPI.sendResponse(request, response, false, "This Operation is disabled for online demo", null, null);
		}
		try {
			// A license check for one more device runs first; its NCMException is handled below,
			// where code 10004 maps to the license message.
			DeviceMgmtUtils.getInstance().doLC(1);
			AddResource addResourceUtil =  AddResource.getInstance();
			// A missing parameter makes trim() throw, which the generic catch reports as a failed
			// add.
			String nameOrIP = request.getParameter("IPADDRESS").trim();
			String deviceBehaviour = request.getParameter("DEVICE_BEHAVIOUR").trim();
			String series = request.getParameter("SERIES").trim();
			String model = request.getParameter("MODEL").trim();
			String column1Value = request.getParameter("COLUMNNAME1").trim();
			String column2Value = request.getParameter("COLUMNNAME2").trim(); 
			logger.finest("The col2value is"+column2Value);
                        
			String ipAddress = DiscoveryUtil.getIpAddress(nameOrIP);



			// Only the first SNMP connection spec name returned for the address is used.
			String connectionSpecName = (String)addResourceUtil.getSnmpCSpecNames(ipAddress).get(0);
			// If the user typed an address, the resource name becomes its reverse-DNS name; a
			// typed host name such as "router1" is kept as the resource name.
			if(ipAddress.equals(nameOrIP)) {
				nameOrIP = NCMServerUtil.reverseDns(ipAddress);
			}
			HashMap map = new HashMap();
			map.put("ipaddress", ipAddress);
			map.put("resourcename", nameOrIP);
			map.put("devicebehaviour", deviceBehaviour);
			map.put("connectionspecname", connectionSpecName);
			map.put("series", series);
			map.put("model", model); // Adding device with predefined series, model.
			resourcesDO = addResourceUtil.addResource(map);

			DataObject tempDobj= DataAccess.constructDataObject();
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			Row ncmResourceCustomColumn = new Row("NCMResourceCustomColumn");  //No I18N
			ncmResourceCustomColumn.set("RESOURCEID", resourcesDO.getFirstValue("Resources", "RESOURCEID"));         //No I18N
			// Blank custom values are stored as "[NA]" instead of empty strings.
			if("".equalsIgnoreCase(column1Value.trim()))
			{
				column1Value = "[NA]" ;
			}
			if("".equalsIgnoreCase(column2Value.trim()))
			{
				column2Value = "[NA]" ; 
			}

			ncmResourceCustomColumn.set("COLUMNVALUE1", column1Value);                             //No I18N
			ncmResourceCustomColumn.set("COLUMNVALUE2", column2Value); 
			tempDobj.addRow(ncmResourceCustomColumn);
			// The custom column row is keyed by the RESOURCEID of the resource just created.
			persistence.update(tempDobj);/* the custom column values of the added resource are stored */          

		} catch (NCMException ncme) {
			isSuccessMsg = false;
			isNCMException = true;
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			logger.log(Level.SEVERE, "NCMException in ManualResource Creation ", ncme); //No I18N
			NCMClientUtil.markTransactionForRollback();
			// Only codes 10004, 20050 and 20060 get specific text; any other code leaves msg null
			// in the failure response.
			int errorCode = ncme.getErrorCode();
			if(errorCode == 10004) {
				logger.log(Level.SEVERE, "License check issue");            //No I18N
				msg = "Operation cannot be performed due to license restriction.";
			}
			else if(errorCode == 20050){
				msg = "Device with the same IPAddress is already added to the inventory.";
			}
			
			else if(errorCode == 20060){
				msg = "Some other device is using the same SNMPConnectionSpec. Hence cannot be added.";
			}
			
		}
		catch (Exception e) {
			isSuccessMsg = false;
			msg = "Error in adding device. Zip the logs folder and send it to support."; 
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			NCMClientUtil.markTransactionForRollback();
			logger.log(Level.SEVERE, "Exception in ManualResource Creation ", e); //No I18N
		}
		// The message key is added for success and for failure alike.
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		// On success the response carries the new RESOURCEID and forwards to that resource's
		// credential view.
		if (isSuccessMsg) {
			Map responseParams = new HashMap();
			responseParams.put("RESOURCEID", resourcesDO.getFirstValue("Resources", "RESOURCEID"));
			String forwardURL = "NCMResourceCredentialView.cc?&RESOURCEID=" + resourcesDO.getFirstValue("Resources", "RESOURCEID")  ;
			return WebViewAPI.sendResponse(request, response, isSuccessMsg, null, responseParams , forwardURL);
		}
		return WebViewAPI.sendResponse(request, response, false, msg,  null , null);
	}

}
