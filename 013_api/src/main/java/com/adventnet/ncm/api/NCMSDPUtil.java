/*
 * Raises and maintains service desk tickets for NCM change requests and backup alerts. It builds a
 * ticket description for an upload approval, sends it through the REST handler when the configured
 * product name is "SDPRESTAPI" and through the MSP handler otherwise, and records the returned
 * ticket ID against the request in NCMSDPTicketRequest. Two settings, Approval_Ticket and
 * Backup_Alert, live as rows in NCMUserInput and are cached in static fields. setSDPTicketSettings
 * writes both the rows and the cache, while the is...Enabled getters fill the cache lazily through
 * getSDPTicketSettings. Many methods log and swallow failures, returning an empty, null or default
 * value.
 */
package com.adventnet.ncm.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.api.SDPMSPAPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.handler.SDPTPIHandler;
import com.adventnet.me.opmanager.service.tpiservice.model.OpManagerResponse;
import com.adventnet.me.opmanager.service.tpiservice.model.TPIServiceModel;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NCMSDPUtil {
	private static final Logger LOGGER = Logger.getLogger(NCMSDPUtil.class.getName());
	/**
	 * Volatile so that a thread seeing a non-null instance also sees it fully constructed, which
	 * the unlocked first check in getInstance relies on.
	 */
	private static volatile NCMSDPUtil instance = null;
	/**
	 * Cached setting values shared by all callers; null means not yet loaded, so the getters below
	 * read the table again.
	 */
	private static String backup_Alert_Settings = null;
	private static String approval_Ticket_Settings = null;
	
	public static final String BACKUP_ALERT = "Backup_Alert";
	public static final String APPROVAL_TICKET = "Approval_Ticket";
	
	
	
	public static NCMSDPUtil getInstance() {
		 // Double-checked creation: the second null check inside the lock stops two threads that
		 // both passed the first check from each building an instance.
		 if(instance == null) {
			 synchronized (NCMAlertListener.class) {
				 if(instance == null) {
					 instance = new NCMSDPUtil();
				 }
			}
		}
		return instance;
	}
	
	
	
	/**
	 * Function will process the request by sending the necessary params to ticket generation
	 * @param loginID
	 * @param map
	 * @param queryId
	 * @throws Exception
	 */
	public void processTicket(Long loginID, Map map,Long queryId) throws Exception {
		// These lookups run outside the try, so their exceptions reach the caller, while failures
		// in building or sending the ticket are only logged.
		String requestedLoginName = NCMUserMgmtUtil.getInstance().getLoginName(loginID);
		String resNames = DownloadRequestUtil.getInstance().getDevicesListForEmail(queryId, loginID);
		String approvalLink =DownloadRequestUtil.getInstance().getClientURL()+"apiclient/ember/index.jsp#/NCMChangeManagement/PendingRequests";
		String requestedOperation =DownloadRequestUtil.getInstance().getSourceValue((String)map.get("requestType")) + " Upload";
		String description = "Requesting " + requestedOperation + " for " + resNames + ". Visit here "+ approvalLink;
		TPIServiceModel model = SDPTPIHandler.getSDPService();
		try{
			String LogATicket = this.isApprovalTicketEnabled();
			// A ticket is raised only when an API key is configured and the cached approval
			// setting is exactly "true"; a missing setting row leaves it null, so no ticket is
			// raised.
			if (model.getApikey() != null && LogATicket != null && LogATicket.equals("true")) {
				JSONObject obj = SDPTPIHandler.getDefaultJsonObject();
				JSONObject toput = obj.getJSONObject("operation").getJSONObject("details");
				toput.put("status", "Open");
				toput.put("requester", requestedLoginName);
				toput.put("subject", requestedOperation);
				toput.put("description", description);
				// addRequest also stores the returned ticket ID, keyed by the map's requestID and
				// requestType, through populateSDPRequestValues.
				this.addRequest(obj, map);
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> processTicket :::",e);
		}
	}
	
	public List<String> getAllIpAddresses(){
		List<String> list = new ArrayList<String>();
		SelectQuery sq = new SelectQueryImpl(new Table("NCMDevices"));
		sq.addSelectColumn(new Column("NCMDevices", "RESOURCEID"));
		sq.addSelectColumn(new Column("IPv4Address", "*"));
		// Inner joins walk device to component to interface to IPv4 address, so a device with no
		// address is left out and one with several addresses adds several entries.
		sq.addJoin(new Join("NCMDevices", "NEComponent",new String[] { "RESOURCEID" }, new String[] { "NETWORKELEMENTID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("NEComponent", "NEInterface",new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("NEInterface", "IPv4Address",new String[] { "NEINTERFACEADDRESSID" }, new String[] { "ADDRESSID" }, Join.INNER_JOIN));
		DataSet ds = null;
		Connection conn = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, conn);
			while(ds.next()) {
				list.add((String)ds.getValue("ADDRESS"));
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> getAllIpAddresses :::",e);
			// Returns null rather than a partial list, so callers can tell a failed query from an
			// empty result.
			return null;
		}
		finally {
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		return list;
	}
	
	/**
	 * Copies each property with its key turned into a String and its value kept as is; a null
	 * argument gives an empty map.
	 */
	public Map sdpPropertiesToMap(Properties prop) throws Exception {
		Map map = new HashMap();
		try {
			if (prop != null) {
				Set set = prop.entrySet();
				Iterator<Map.Entry> iterator = set.iterator();
				while (iterator.hasNext()) {
					Map.Entry entry = iterator.next();
					Object value = entry.getValue();
					map.put(entry.getKey().toString(),value);
				}
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> sdpPropertiesToMap :::",e);
		}
		return map;
	}
	
	public void setSDPTicketSettings(Properties prop) {
		String[] ticketValues = {APPROVAL_TICKET,BACKUP_ALERT};    
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("NCMUserInput"));
			sq.addSelectColumn(new Column("NCMUserInput", "*"));
			DataObject dobj = DataAccess.get(sq);
			Row row = null;
			if (!dobj.isEmpty()) {
				for (String obj : ticketValues) {
					// Only settings present in prop are changed, and the matching cache field is
					// updated straight after the row is staged.
					if(prop.containsKey(obj)) {
						row = dobj.getRow("NCMUserInput", new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), obj, 0));
						row.set("PROPERTYVALUE", prop.getProperty(obj));
						dobj.updateRow(row);
						if(obj.equals(BACKUP_ALERT)) {
							backup_Alert_Settings = prop.getProperty(obj);
						}
						else {
							approval_Ticket_Settings = prop.getProperty(obj);
						}
					}
				}
				// row stays null when prop held neither setting, so the single update call runs
				// only if at least one row was changed.
				if (row != null) {
					DataAccess.update(dobj);
				}
			}
		}
		 catch (Exception e) {
		 	LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> setSDPTicketSettings :::",e);
		}
	}
	
	public Map getSDPTicketSettings() throws Exception {
		String[] ticketValues = {APPROVAL_TICKET, BACKUP_ALERT};
		HashMap returnMap = new HashMap();
		try {
			DataObject dobj = NCMServerUtil.getNCMUserInput();
			if (!dobj.isEmpty()) {
				for (String obj : ticketValues) {
					Criteria ticketCriteria = new Criteria(new Column("NCMUserInput", "PROPERTYNAME"), obj, 0);
					Row rowValue = dobj.getRow("NCMUserInput", ticketCriteria);
					// Only non-null values go into the map, so a missing value shows up to callers
					// as an absent key.
					if (rowValue.get("PROPERTYVALUE") != null) {
						returnMap.put(obj, (String)rowValue.get("PROPERTYVALUE"));
					}
				}
			}
		}
		catch (Exception e) {
		    LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> getSDPTicketSettings :::",e);
		}
		return returnMap;
	}
	
/**
 * Returns the operator who created the backup
 * @param resourceID
 * @return the INVOKEDBY value, or an empty string if none is found
 * @throws Exception
 */
	public String getOperatorForBackup(String resourceID) throws Exception {
		String invokedBy = "";
		SelectQuery sq = new SelectQueryImpl(new Table("NCMOperationStateHolder"));
		sq.addSelectColumn(new Column("NCMOperationStateHolder", "RESOURCEID"));
		sq.addSelectColumn(new Column("NCMOperationStateHolder", "INVOKEDBY"));
		Criteria criteria = new Criteria(new Column("NCMOperationStateHolder","RESOURCEID"), resourceID, 0);
		sq.setCriteria(criteria);
		DataSet ds = null;
		Connection conn = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(sq, conn);
			// Keeps the INVOKEDBY of the last row read; with no rows the empty string is returned,
			// and on failure whatever was read before the error.
			while (ds.next()) {
				invokedBy = (String)ds.getValue("INVOKEDBY");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> getOperatorForBackup :::",e);
			return invokedBy;
		}
		finally {
			NCMServerUtil.closeDataSet(ds);
			NCMServerUtil.closeConnection(conn);
		}
		return invokedBy;
	}
	
	public void populateSDPRequestValues(String response, Map map) throws Exception {
		try {
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			DataObject dobj = new WritableDataObject();
			JSONObject obj = new JSONObject(response).getJSONObject("operation");
 			String status =  obj.getJSONObject("result").get("status").toString();
			Object requestId = -1L;
			// The request ID is compared with the string "-1L"; when the map holds that string,
			// the Long -1 default is stored instead, and any other value, null included, is stored
			// as given.
			if(!"-1L".equals(map.get("requestID"))) {
				requestId = (Object)map.get("requestID");
			}
			// A mapping row is written only on a "Success" result; Long.valueOf throws on a
			// non-numeric work order, and that exception is logged with nothing stored.
			if(status.equals("Success")) {
				String ticketId = SDPTPIHandler.getWorkOrder(obj);
				Row row = new Row("NCMSDPTicketRequest");
				row.set("REQUESTID",requestId);
				row.set("REQUESTTYPE",(Object)map.get("requestType"));
				row.set("TICKETID",Long.valueOf(ticketId));
				dobj.addRow(row);
				persistence.add(dobj);
			}	
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, ":::NCMSDPUtil -> Exception in populateSDPRequestValues :::",e);
		}
	}
	
	/**
	 * Returns the raw response text after recording the ticket mapping.
	 */
	public String addRequest(JSONObject obj, Map map) throws Exception{
		OpManagerResponse opmResponse = null;
		TPIServiceModel model = SDPTPIHandler.getSDPService();
		if(model.getProductName().equals("SDPRESTAPI")) {
			opmResponse = SDPAPIHandler.addRequest(obj, model.getServerURL(), model.getApikey());
		}
		else {
			opmResponse = SDPMSPAPIHandler.addMSPRequest(obj, model.getServerURL(), model.getApikey());
		}
		this.populateSDPRequestValues(opmResponse.getContent(), map);
		return opmResponse.getContent();
	}
	
	public String closeRequest(Properties prop, Long woID) throws Exception {
		OpManagerResponse opmResponse = null;
		TPIServiceModel model = SDPTPIHandler.getSDPService();
		JSONObject obj = SDPTPIHandler.getDefaultJsonObject();
		JSONObject toput = obj.getJSONObject("operation").getJSONObject("details");
		// The ticket subject and description come from the "title" and "ticketDescription"
		// properties.
		toput.put("subject", prop.getProperty("title"));
		toput.put("description", prop.getProperty("ticketDescription"));
		if (model.getProductName().equals("SDPRESTAPI")) {
			opmResponse = SDPAPIHandler.closeRequest(obj, model.getServerURL(), model.getApikey(), woID);
		}
		else {
			opmResponse = SDPMSPAPIHandler.closeRequest(obj, model.getServerURL(), model.getApikey(), woID);
		}
		return opmResponse.getContent();
	}
	
	public String updateRequest(JSONObject obj, Long woID, Map map) throws Exception {
		OpManagerResponse opmResponse = null;
		TPIServiceModel model = SDPTPIHandler.getSDPService();
		if (model.getProductName().equals("SDPRESTAPI")) {
			// The ticket is reopened first and then updated, and only the description from obj is
			// sent in the update.
			SDPAPIHandler.reopenTicket(SDPTPIHandler.getDefaultJsonObject(), model.getServerURL(), model.getApikey(),String.valueOf(woID));
			opmResponse = SDPAPIHandler.updateRequest(SDPTPIHandler.getDefaultJsonObject(), (String)obj.getJSONObject("operation").getJSONObject("details").get("description"), model.getServerURL(), model.getApikey(), String.valueOf(woID));
			// If the server reports the ticket ID as unknown, checkValidRequestID removes the
			// stale mapping and a fresh request is raised from obj. That call goes straight to the
			// handler, so no new mapping row is stored, and the returned content is still the
			// update response.
			if(!this.checkValidRequestID(woID, opmResponse.getContent())) {
				SDPAPIHandler.addRequest(obj,model.getServerURL(), model.getApikey());
			}
		}
		else {
			SDPMSPAPIHandler.reopenMSPTicket(SDPTPIHandler.getDefaultJsonObject(), model.getServerURL(), model.getApikey(), String.valueOf(woID));
			opmResponse = SDPMSPAPIHandler.updateMSPRequest(SDPTPIHandler.getDefaultJsonObject(), (String)obj.getJSONObject("operation").getJSONObject("details").get("description"), model.getServerURL(), model.getApikey(), String.valueOf(woID));
			if(!this.checkValidRequestID(woID, opmResponse.getContent())) {
				SDPMSPAPIHandler.addMSPRequest(obj,model.getServerURL(), model.getApikey());
			}
		}
		return opmResponse.getContent();
	}
	
	public boolean checkValidRequestID(Long woID, String response) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(response).getJSONObject("operation").getJSONObject("result");
			// Returns false only when status is "Failed" and the message is exactly "Invalid
			// requestID in given URL"; for example a "Failed" status with any other message still
			// counts as valid.
			if (!obj.get("status").equals("Failed") || !obj.get("message").equals("Invalid requestID in given URL")) {
				return true;
			}
			this.deleteInvalidRequestID(woID);	
		}
		catch (JSONException e) {
			LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> checkValidRequestID :::",e);
			// Unparseable JSON or a missing key is treated as valid, so no mapping is deleted and
			// no new request is raised.
			return true;
		}
		return false;
	}
	
	private void deleteInvalidRequestID(Long ticketId) {
		try {
			// Removes every mapping row whose TICKETID matches, whatever its request ID or type.
			DataAccess.delete(new Criteria(new Column("NCMSDPTicketRequest", "TICKETID"), (Object)ticketId, 0));
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> deleteInvalidRequestID :::",e);
		}
	}
	
	/**
	 * Looks up the ticket by request ID when one is given,
	 * otherwise (id 0) by the request type
	 * @param id
	 * @param entity
	 * @return the ticket ID, or null if none is found
	 * @throws Exception
	 */
	public Long getTicketIDForRequest(Long id, String entity) throws Exception {
		Long requestId = null;
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("NCMSDPTicketRequest"));
			sq.addSelectColumn(new Column("NCMSDPTicketRequest", "*"));
			Criteria criteria = null;
			// Unboxes id, so a null id throws here; the exception is logged and null is returned.
			if(id == 0) {
				criteria = new Criteria(new Column("NCMSDPTicketRequest", "REQUESTTYPE"), (Object)entity, 0);
			}
			else {
				criteria = new Criteria(new Column("NCMSDPTicketRequest", "REQUESTID"), (Object)id, 0);
			}
			sq.setCriteria(criteria);
			DataObject dobj = DataAccess.get(sq);
			// Only a single matching row is read, so when several mappings share a request type
			// just one ticket ID is returned.
			Row rowValue = dobj.getRow("NCMSDPTicketRequest", criteria);
			if(rowValue != null && rowValue.get("TICKETID") != null) {
				requestId = (Long)rowValue.get("TICKETID");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> getTicketIDForRequest :::",e);
		}
		return requestId;
	}
	
	public String isSDPBackupFailureEnabled() {
		try {
			// Once loaded, a non-null value is served from the cache until setSDPTicketSettings
			// changes it. A missing setting stays null, so the table is read again on each call.
			if (backup_Alert_Settings == null) {
				Map ticketValues = NCMSDPUtil.getInstance().getSDPTicketSettings();
				backup_Alert_Settings = (String)ticketValues.get(BACKUP_ALERT);
			}
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> isSDPBackupFailureEnabled :::",e);
		}
		// Returns the stored text, not a boolean; callers compare it with "true", as processTicket
		// does for the approval setting.
		return backup_Alert_Settings;
	}
	
	public String isApprovalTicketEnabled() {
		try {
			if (approval_Ticket_Settings == null) {
				Map ticketValues = NCMSDPUtil.getInstance().getSDPTicketSettings();
				approval_Ticket_Settings = (String)ticketValues.get(APPROVAL_TICKET);
			}
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "::: Exception in NCMSDPUtil -> isApprovalTicketEnabled :::",e);
		}
		return approval_Ticket_Settings;
	}
}
