/*
 * Prepares a view of a device's current configuration file of one type. Before rendering, the
 * device is found by IP address through getVersionInfo, and the result becomes three true/false
 * view state parameters. When the requested FILE_TYPE has a backup, its latest VERSION_ID is
 * stored as well. getVersionInfo returns a map in one of three shapes: device unknown, device with
 * no backups (empty VERSION_MAP), or device with a map from file type to its maximum version id.
 * Events only forward back to the root view.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * This class is to get details of a current configuration file.
 *
 */
public class CurrentConfigFileDetailsViewController extends TxnViewController {
	
	private static Logger logger = Logger.getLogger(CurrentConfigFileDetailsViewController.class.getName());

    private static final String RUNNING = "Running";	
    private static final String STARTUP = "Startup";
	    
	/**
	 * This method will be invoked before render() method is called.
	 *
	 */	
	
	@Override
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) 
	throws Exception
	{
		logger.log(Level.FINEST,"processPreRendering called in CurrentConfigFileDetailsViewController");
        
		String ipAddress = request.getParameter("IPADDRESS");
		String fileType = request.getParameter("FILE_TYPE");
        HashMap resultMap = getVersionInfo(ipAddress);
		
		// The unboxing is safe from null because every branch of getVersionInfo puts
		// DEVICE_AVAILABILITY.
		boolean isDeviceAvailable = (Boolean) resultMap.get("DEVICE_AVAILABILITY");
		boolean isFileTypeAvailable = false;
		boolean isBackedUp = false;
		
		if (isDeviceAvailable) {
			HashMap versionMap = (HashMap)resultMap.get("VERSION_MAP");
			
			// E.g. VERSION_MAP {Running=12} with FILE_TYPE "Startup" gives IS_BACKED_UP true and
			// FILE_TYPE_AVAILABILITY false, and no VERSION_ID is set.
			if (versionMap.containsKey(fileType)) {
				isFileTypeAvailable = true;
				isBackedUp = true;
			
				Long versionId = (Long) versionMap.get(fileType);
				viewCtx.setStateParameter("VERSION_ID", String.valueOf(versionId));
			} else {
				isBackedUp = !versionMap.isEmpty();
				isFileTypeAvailable = false;
			}
		} 
		
		// The flags are stored as the strings "true" or "false".
		viewCtx.setStateParameter("DEVICE_AVAILABILITY", String.valueOf(isDeviceAvailable));		
		viewCtx.setStateParameter("FILE_TYPE_AVAILABILITY", String.valueOf(isFileTypeAvailable));
		viewCtx.setStateParameter("IS_BACKED_UP", String.valueOf(isBackedUp));

		return super.processPreRendering(viewCtx,request, response, viewUrl);
	}
    
	/**
	 * This method is to get details like whether the backup is available for the device 
	 * and whether backup is available for the required type(startup/running) of file 
	 * for a particular device
	 * If the device is not available then DEVICE_AVAILABILITY is false. If device is available
	 * then DEVICE_AVAILABILITY is true and VERSION_MAP will be populated
	 * VERSION_MAP will have filetype(startup/running) and VERSION_ID of the ConfigurationFile
	 * as key-value.
	 */
	public HashMap getVersionInfo(String ipAddress) throws Exception {
		SelectQuery  sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("Resources","*"));
        sq.addSelectColumn(new Column("NCMConfigFileMaxVersion","*"));
		sq.addSelectColumn(new Column("NCMConfigFile","*"));
		// The inner joins from Resources through NEComponent and NEInterface to IPv4Address mean a
		// device is found only when one of its interfaces has the requested address.
		Join join = new Join("Resources", "NEComponent", new String[]{"RESOURCEID"}, new String[]{"NETWORKELEMENTID"},Join.INNER_JOIN);
		sq.addJoin(join);
		
		join = new Join("NEComponent", "NEInterface", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"} ,Join.INNER_JOIN);
		sq.addJoin(join);
		
		join = new Join("NEInterface", "IPv4Address", new String[]{"NEINTERFACEADDRESSID"} , new String[]{"ADDRESSID"} ,Join.INNER_JOIN);
    	sq.addJoin(join);
		
		// Left joins keep the device row even when it has no configuration files or versions.
		join = new Join("Resources","NCMResourceConfigFile",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"}, Join.LEFT_JOIN );
		sq.addJoin(join);
		
		join = new Join("NCMResourceConfigFile","NCMConfigFile",new String[]{"FILE_ID"},new String[]{"FILE_ID"}, Join.LEFT_JOIN );
		sq.addJoin(join);
		
		join = new Join("NCMConfigFile","NCMConfigFileMaxVersion",new String[]{"FILE_ID"},new String[]{"FILE_ID"}, Join.LEFT_JOIN );
        sq.addJoin(join);
		
        Criteria criteria = new Criteria(new Column("IPv4Address","ADDRESS"),ipAddress, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

        DataObject dobj = persistence.get(sq);
        HashMap resultMap = new HashMap();
		
        // NCMConfigFileMaxVersion is present only when at least one backed-up file came back;
        // otherwise the presence of Resources tells an existing device without backups from an
        // unknown address.
        if(dobj.containsTable("NCMConfigFileMaxVersion")) {
        	resultMap.put("DEVICE_AVAILABILITY", new Boolean(true));
			
			HashMap versionMap = new HashMap();
			Iterator itr = dobj.getRows("NCMConfigFileMaxVersion");
			while(itr.hasNext()) {
				Row maxRow = (Row)itr.next();
				Long versionId = (Long) maxRow.get("MAX_VERSION_ID");
				
				Row cfRow = new Row("NCMConfigFile");
				cfRow.set("FILE_ID", maxRow.get("FILE_ID"));
				// The NCMConfigFile row with the same FILE_ID is taken from the same result to
				// learn the file type for this maximum version.
				cfRow = dobj.findRow(cfRow);
				
				String fileType = (String)cfRow.get("FILE_TYPE");
				
				// If two files share a type, the later row overwrites the earlier, so the map
				// holds one version id per type.
				versionMap.put(fileType, versionId);
			}
			resultMap.put("VERSION_MAP", versionMap);
		} else if(dobj.containsTable("Resources")) {
            resultMap.put("DEVICE_AVAILABILITY", new Boolean(true));
			resultMap.put("VERSION_MAP", new HashMap());           
        } else {
            resultMap.put("DEVICE_AVAILABILITY", new Boolean(false));
        }
        return resultMap;
	}
	
	/**
	* This method will be invoked when any earlier event forwarded to this view
	* and also when an event is processed in this view successfully.
	*/
	@Override
	public ActionForward processEventInTxn(
		ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
    {
		// No event-specific handling: every event forwards to the root view URL.
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
