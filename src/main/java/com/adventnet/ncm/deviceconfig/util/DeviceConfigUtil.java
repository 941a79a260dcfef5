/*
 * Looks up a resource's device protocol from its management protocol, its bulk-transfer protocol
 * and its device template. It replaces the resource's stored protocol row with that protocol, then
 * runs every "CommandMapping" workflow instance with the resource and its device configuration
 * data. Callers get the single shared instance through getInstance, which fills the persistence,
 * topology and workflow handles that populateResourceOperations relies on. The ID-based overload
 * converts the IDs to protocol names and delegates to the name-based one, which does all the work.
 */
package com.adventnet.ncm.deviceconfig.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.nms.topo.TopoAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.message.WorkFlowMessage;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceConfigUtil {
	
	private Persistence persistence = null;
	private TopoAPI TopoAPI = null;
	private static Logger logger = Logger.getLogger(DeviceConfigUtil.class.getName());
	private NCMWorkFlowUtil workFlowUtil = null;
	/**
	 * Shared instance; stays null until a call to getInstance finishes initialize without an
	 * exception.
	 */
	private static DeviceConfigUtil deviceConfigUtil = null;
	
	private DeviceConfigUtil(){
		
	}
	
	private void initialize() throws NCMException{
		persistence = NCMLookupUtil.getInstance().getPersistence();
		TopoAPI =NCMLookupUtil.getInstance().getTopoAPI();
		workFlowUtil = NCMWorkFlowUtil.getInstance();
	}
	
	/**
	 * Synchronized so that concurrent first calls build only one instance. The new object is
	 * stored only after initialize returns, so when a lookup throws NCMException the field stays
	 * null and the next call tries again.
	 */
	public static synchronized DeviceConfigUtil getInstance() throws NCMException {
		
		if( deviceConfigUtil != null) 
			return deviceConfigUtil;
		
		DeviceConfigUtil instance = new DeviceConfigUtil();
		instance.initialize();
		deviceConfigUtil = instance;
		
		return deviceConfigUtil;
		
	}
	
	/**
	 * Converts both protocol IDs to names; the overload below turns them back into IDs for its
	 * query and keeps the names as workflow variables.
	 */
	public void populateResourceOperations(Long resourceId, Long mgmtProtocolId, Long bulkTransferProtocolId) throws Exception{
		
		String mgmtProtocol = NCMServerUtil.getProtocolName(mgmtProtocolId);
		String bulkTransferProtocol = NCMServerUtil.getProtocolName(bulkTransferProtocolId);
		
		this.populateResourceOperations(resourceId, mgmtProtocol, bulkTransferProtocol);
	}

	public void populateResourceOperations(Long resourceId, String mgmtProtocol, String bulkTransferProtocol) throws Exception{
		
		try{
			
			SelectQuery deviceProtocolSelectQuery = new SelectQueryImpl(new Table("NCMProtocolCombination"));
			deviceProtocolSelectQuery.addSelectColumn(new Column("NCMProtocolCombination", "DEVICEPROTOCOLID"));
			
			// The inner join limits matches to combinations that belong to the device template of
			// the resource chosen by the RESOURCEID criterion.
			Join deviceTemplateJoin = new Join ("NCMProtocolCombination", "NCMResourcesInfo", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN);
			deviceProtocolSelectQuery.addJoin(deviceTemplateJoin);
			
			Long mgmtProtocolId = NCMServerUtil.getProtocolId(mgmtProtocol);
			Long bulkTransferProtocolId = NCMServerUtil.getProtocolId(bulkTransferProtocol);
			
			
			Criteria cri1 = new Criteria(new Column("NCMProtocolCombination", "MANAGEMENTPROTOCOLID"), mgmtProtocolId, QueryConstants.EQUAL);
			Criteria cri2 = new Criteria(new Column("NCMProtocolCombination", "TRANSFERPROTOCOLID"), bulkTransferProtocolId, QueryConstants.EQUAL);
			
			Criteria cri3 = new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			
			// A combination matches only when the management protocol, the transfer protocol and
			// the resource all agree.
			Criteria mainCriteria = cri1.and(cri2).and(cri3);
			deviceProtocolSelectQuery.setCriteria(mainCriteria);
			
			DataObject dataObject = persistence.get(deviceProtocolSelectQuery);
			
			// Only the first matching value is used; when it is null the method throws here,
			// before any existing protocol row is deleted.
			Long deviceProtocolId = (Long)dataObject.getFirstValue("NCMProtocolCombination", "DEVICEPROTOCOLID");
			if (deviceProtocolId == null) {
				throw new Exception("No protocol combination found for resource " + resourceId);
			}
			
			//deleting existing protocol entries if any
			Criteria deleteCriteria = new Criteria(new Column("NCMResourcesProtocol", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
			// Removing the resource's old rows first leaves it with just the row added below,
			// rather than an old row and a new one side by side.
			persistence.delete(deleteCriteria);
			
			//now add the new protocol entries
			Row ncmResourcesInfoRow = new Row("NCMResourcesProtocol");
			ncmResourcesInfoRow.set("RESOURCEID", resourceId);
			ncmResourcesInfoRow.set("DEVICEPROTOCOLID", deviceProtocolId);
			
	        DataObject addDO = new WritableDataObject();
	        addDO.addRow(ncmResourcesInfoRow);
	        persistence.add(addDO);
			
			//resource do
			Row resourcePK = new Row("Resources");
			resourcePK.set("RESOURCEID", resourceId);
			DataObject resourcesDO = TopoAPI.getResource(resourcePK);
	    	
	    	//device config do
	    	SelectQuery deviceConfigSelectQuery = new SelectQueryImpl(new Table("NCMResourcesInfo"));
	    	deviceConfigSelectQuery.addSelectColumn(new Column("NCMResourcesInfo", "*"));
	    	deviceConfigSelectQuery.addSelectColumn(new Column("NCMResourcesMIBInfo", "*"));
	    	deviceConfigSelectQuery.addSelectColumn(new Column("NCMResourcesProtocol", "*"));
	    	
	    	Join resourceJoin1 = new Join ("NCMResourcesInfo", "NCMResourcesMIBInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
	    	deviceConfigSelectQuery.addJoin(resourceJoin1);
	    	// This inner join picks up the protocol row just added, while the left join above
	    	// keeps the result when no MIB info row exists.
	    	Join resourceJoin2 = new Join ("NCMResourcesInfo", "NCMResourcesProtocol", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
	    	deviceConfigSelectQuery.addJoin(resourceJoin2);
	    	Criteria deviceCriteria = new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
	    	deviceConfigSelectQuery.setCriteria(deviceCriteria);
	    	
	    	DataObject deviceConfigDO = persistence.get(deviceConfigSelectQuery);
	    	logger.finest("device config DO is "+deviceConfigDO);
	    	
			//execute the WF
			WorkEngine workEngine = workFlowUtil.getWorkEngine();
			List wfInstance = workFlowUtil.getWorkFlowInstances("CommandMapping");
			
			WorkFlowMessage wfMessage = null;
			
			// Each stored message is reused: clear empties it before the resource data,
			// personality and protocol names are put in for this run.
			for( int i=0; i< wfInstance.size(); i++) {
				
				wfMessage = (WorkFlowMessage)wfInstance.get(i);
				wfMessage.clear();
				if ( logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "going to call WF with message:"+wfMessage);
				}
				ObjectStore store = wfMessage.getObjectStore();
				store.addObject("Resources", resourcesDO);
				store.addObject("DeviceConfig", deviceConfigDO);
				
				String persName = NCMServerUtil.getPersonality(resourceId);
				
				wfMessage.setWorkFlowTemplateVariable("Personality", persName);
				wfMessage.setWorkFlowTemplateVariable("ManagementProtocol", mgmtProtocol);
				wfMessage.setWorkFlowTemplateVariable("BulkTransferProtocol", bulkTransferProtocol);
				
				// Runs without a transaction; the returned message replaces the local reference
				// for the rest of the iteration.
				wfMessage = workEngine.executeWorkFlowWithoutTransaction(wfMessage);
				
				store = wfMessage.getObjectStore();
				
			}
			
		}catch(Exception e){
			throw e;
		}
	}
}
