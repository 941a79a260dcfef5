/*
 * Stops the running discovery tasks named by the TASKID request values. It loads NCMDiscoveryTask
 * rows together with their NCMDiscoveryTaskMapper and NCMDiscoveryStateHolder rows in one fetch.
 * Each INPROGRESS task is marked STOPPED, and its INPROGRESS state rows are marked FAILURE, with a
 * message naming the logged-in user. One persistence update then writes every change, and any
 * exception yields a failure message plus a rollback mark.
 */
package com.adventnet.ncm.client.admin.discovery;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DiscoveryStatusAction
	extends TxnAction
{
	private static Logger logger = Logger.getLogger(DiscoveryStatusAction.class.getName());

	public ActionForward executeInTxn(
									 ActionMapping mapping, ActionForm form,
									 HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.FINEST,"executeInTxn called in DiscoveryStatusAction");

		// If anything below throws, this key is converted by removeSuccessWithFailure.
		String msgKey = "ncm.stopDiscoverySuccess";
		boolean isSuccessMsg = true;
		try {
			// A missing TASKID parameter leaves this null, and a non-numeric value fails the Long
			// parse. Both cases land in the catch and report failure.
			String taskIds[] = request.getParameterValues("TASKID");
			long taskIdArr[] = new long[taskIds.length];
			for(int i=0; i<taskIds.length; i++) {
				taskIdArr[i] = new Long(taskIds[i]).longValue();
			}
			logger.log(Level.FINEST,"Discovery Tasks to be stopped are ("+Arrays.toString(taskIds)+")");
			List tableList = new ArrayList();
			tableList.add("NCMDiscoveryTask"); //NO I18N
			tableList.add("NCMDiscoveryTaskMapper"); //NO I18N
			tableList.add("NCMDiscoveryStateHolder"); //NO I18N
			// The IN criteria selects every requested task at once, and the mapper and
			// state-holder tables are fetched with the same criteria.
			Criteria criteria = new Criteria(new Column("NCMDiscoveryTask","TASKID"),taskIdArr ,QueryConstants.IN); //NO I18N
			Persistence persistence=NCMLookupUtil.getInstance().getPersistence();
			DataObject dobj=persistence.get(tableList ,criteria);
			Row taskRow = null;
			Row mapperRow = null;
			Row dshRow = null;
			DataObject dshDO = null;
			String taskStatus = null;
			String dshStatus = null;
            String userName = NCMUserMgmtUtil.getInstance().getLoginName(request);
			// The same text is written to the task and to each of its stopped state rows.
			String message = "Discovery is stopped by the user '"+userName+"'."; //NO I18N

			Iterator itr = dobj.getRows("NCMDiscoveryTask"); //NO I18N
			while(itr.hasNext()) {
				taskRow = (Row)itr.next();
				taskStatus = (String)taskRow.get("TASKSTATUS"); //NO I18N
				// Tasks that are not INPROGRESS, such as ones already STOPPED, are left unchanged,
				// so stopping a task twice has no further effect.
				if(taskStatus.equals("INPROGRESS")){ //NO I18N
					// This takes the part of the fetched data tied to this task row, so only this
					// task's state rows are examined.
					dshDO = dobj.getDataObject(tableList ,taskRow);
					Iterator dshItr = dshDO.getRows("NCMDiscoveryStateHolder"); //NO I18N
					while(dshItr.hasNext()) {
						dshRow = (Row)dshItr.next();
						dshStatus = (String)dshRow.get("DISCOVERYSTATUS"); //NO I18N
						if(dshStatus.equals("INPROGRESS")){ //NO I18N
							// State rows still in progress are recorded as failures, and rows that
							// already finished keep their status.
							dshRow.set("DISCOVERYSTATUS","FAILURE"); //NO I18N
							dshRow.set("DESCRIPTION",message); //NO I18N
							dobj.updateRow(dshRow);
						}
					}
					taskRow.set("TASKSTATUS","STOPPED"); //NO I18N
					taskRow.set("DESCRIPTION",message); //NO I18N
					dobj.updateRow(taskRow);
				}
			}
			// The rows above were changed only in memory, and this single update persists them. If
			// an exception occurs earlier, nothing is written.
			persistence.update(dobj);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while stopping auto-discovery process", e);
			isSuccessMsg =false;
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			NCMClientUtil.markTransactionForRollback();
		}

		// A stop request always shows a message, on success or failure.
		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
        
}
