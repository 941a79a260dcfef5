/*
 * Adds a label to one configuration version, and moves the label there if it already sits on
 * another version of the same file. The request gives VERSION_ID and LABEL_NAME. The choice "New
 * Label" first inserts an NCMLabel row named from NEW_LABEL_NAME. The version number and file id
 * are then read, the label id is found by name, and one left-join query tells whether the file
 * already carries that label. Any exception switches the message to its failure form and marks the
 * transaction for rollback.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action associated with the Associate Label View
 * 
 */

public class AssociateLabelAction extends TxnAction 
{

	private static Logger logger = Logger.getLogger(AssociateLabelAction.class.getName());

	/**
	 * Only this label name also maintains the NCMConfigFileBaselineVersion row next to the label
	 * association.
	 */
	private static final String BASELINE_LABEL = "BASELINE";
	
	/**
	 * Associates the selected label (optionally a newly created one) with the
	 * given version, updating the existing association of the label for the
	 * same file if there is one.
	 */
	@Override
	public ActionForward executeInTxn(ActionMapping mapping,
				ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception 
	{
		Long versionId = null; 
		logger.log(Level.FINEST,"execute called in AssociateLabelAction");
		
		String msgKey = "";
		boolean setAsBaseLineAction = true;
		
		boolean isSuccessMsg = true;
		
		// These are declared outside the try so the closing message can show them even after a
		// failure; versionNo stays null if the failure comes before the version lookup.
		String labelName = "";
		Integer versionNo = null;
		
		try {
			// Only the presence of SET_AS_BASELINE matters here, not its value, and it only
			// chooses which success message key is used.
			if(request.getParameter("SET_AS_BASELINE") == null) {
				setAsBaseLineAction = false;
				msgKey = "ncm.VersionLabelAssociationSuccess";
			} else {
				msgKey = "ncm.VersionLabelBaseLineAssociationSuccess";
			}
			
			Map mp = request.getParameterMap();
			// Parameter map values are String arrays and only the first entry is used; a missing
			// VERSION_ID makes this throw, which the catch below turns into the failure message.
			String[] tempArray = (String[])mp.get("VERSION_ID");
			String versionIdStr = tempArray[0];
			
			logger.log(Level.FINE,"Version Id : "+versionIdStr);
			versionId = new Long(versionIdStr);
			
			tempArray = (String[])mp.get("LABEL_NAME");
			labelName = tempArray[0];
			
			logger.log(Level.FINE,"Label Name : "+labelName);
			
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			
			// "New Label" is a menu choice, not a real name: the label actually used becomes
			// NEW_LABEL_NAME, and a blank description is left unset.
			if (labelName.equals("New Label")) {
				String description = request.getParameter("DESCRIPTION");
				labelName = request.getParameter("NEW_LABEL_NAME");
				
				Row row = new Row("NCMLabel");
				row.set("LABEL_NAME",labelName);
				if (description != null && !description.trim().equals("")) {
					row.set("DESCRIPTION",description);
				}
				
				DataObject dobj = persistence.constructDataObject();
				dobj.addRow(row);
				
				persistence.add(dobj);
			}
			
			Row versionRow = new Row("NCMVersion");
			versionRow.set("VERSION_ID",versionId);
			
			DataObject versionDO = persistence.get("NCMVersion",versionRow);
			
			// The row is read back from the fetched DataObject so that VERSION_NO, used in the
			// message, can be taken from it.
			versionRow = versionDO.findRow(versionRow);
			versionNo = (Integer) versionRow.get("VERSION_NO");
			
			Row configFileVersionRow = new Row("NCMConfigFileVersion");
			configFileVersionRow.set("VERSION_ID",versionId);
			DataObject dObj = persistence.get("NCMConfigFileVersion",configFileVersionRow);
				
			Long fileId = (Long)dObj.getFirstValue("NCMConfigFileVersion","FILE_ID");
			logger.log(Level.FINE,"File Id : "+fileId);
			
			//To find the label ID 
			Criteria criteria = new Criteria(new Column("NCMLabel", "LABEL_NAME"),labelName,QueryConstants.EQUAL);
			// The label id is looked up by name after any insert above, so a label created in this
			// request is found the same way as an existing one.
			dObj = persistence.get("NCMLabel",criteria);
			Integer labelId = (Integer)dObj.getFirstValue("NCMLabel", "LABEL_ID");
			logger.log(Level.FINE,"Label Id : "+labelId);
			
			SelectQuery query = new SelectQueryImpl(new Table("NCMConfigFileVersion"));
			query.addSelectColumn(new Column("NCMConfigFileVersion", "*"));
			query.addSelectColumn(new Column("NCMConfigFileVersionLabel", "*"));
			query.addSelectColumn(new Column("NCMConfigFileBaselineVersion", "*"));
			query.addJoin(new Join("NCMConfigFileVersion","NCMConfigFileVersionLabel",new String[]{"FILE_ID","VERSION_ID"},new String[]{"FILE_ID","VERSION_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("NCMConfigFileVersion","NCMConfigFileBaselineVersion",new String[]{"FILE_ID","VERSION_ID"},new String[]{"FILE_ID","VERSION_ID"},Join.LEFT_JOIN));
			
			// Filtering on the label table's FILE_ID and LABEL_ID keeps only versions of this file
			// that already carry this label, whichever version that is.
			Criteria cri = new Criteria(new Column("NCMConfigFileVersionLabel", "FILE_ID"), fileId, QueryConstants.EQUAL);
			cri = cri.and(new Column("NCMConfigFileVersionLabel", "LABEL_ID"), labelId, QueryConstants.EQUAL);
			
			query.setCriteria(cri);
			
			dObj = persistence.get(query);
			
			// When the label is already on the file, that association row is moved to the new
			// version instead of adding a second one; for BASELINE the joined baseline row is
			// moved as well.
			if (dObj.getRows("NCMConfigFileVersionLabel").hasNext()) {
				logger.log(Level.FINE,"Label already assigned, hence updating new version");
				
				Row row = dObj.getFirstRow("NCMConfigFileVersionLabel");
				row.set("VERSION_ID", versionId);
				dObj.updateRow(row);
				
				if (labelName.equals(BASELINE_LABEL)) {
					row = dObj.getFirstRow("NCMConfigFileBaselineVersion");
					row.set("VERSION_ID", versionId);
					dObj.updateRow(row);
				}
				
				persistence.update(dObj);			
			} else {
				DataObject addDO = persistence.constructDataObject();
				logger.log(Level.FINE,"Label not assigned, creating new ncmconfigfileversionlabel & ncmconfigfilebaselineversion rows");
				
				Row row = new Row("NCMConfigFileVersionLabel");
				row.set("FILE_ID",fileId);
				row.set("VERSION_ID",versionId);
				row.set("LABEL_ID",labelId);
				
				addDO.addRow(row);
				
				// A new baseline row gets the same file, version and label ids as the label
				// association row added with it.
				if (labelName.equals(BASELINE_LABEL)) {
					row = new Row("NCMConfigFileBaselineVersion");
					row.set("FILE_ID",fileId);
					row.set("VERSION_ID",versionId);
					row.set("LABEL_ID",labelId);
					
					addDO.addRow(row);
				}
			
				persistence.add(addDO);
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE,"Exception ",e);
			isSuccessMsg = false;
			
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			
			// Rollback also discards anything written earlier in this request, such as a newly
			// added NCMLabel row.
			NCMClientUtil.markTransactionForRollback();		
		}
			
		// The label name and version number fill the message; a null versionNo is concatenated and
		// shows as "null".
		NCMClientUtil.addMsg(msgKey,new String[]{labelName,""+versionNo},isSuccessMsg,request);
		
		return WebViewAPI.sendResponse(request,response,isSuccessMsg,"",null);
	}
}
