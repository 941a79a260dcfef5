/*
 * Runs the label menu's bulk operations, chosen by the OPERATIONTYPE parameter. DELETE removes the
 * selected labels, but only when none of them is assigned to any file version. DISASSOCIATE
 * removes one label's assignments from a set of files. Demo users are turned away before any
 * database work. Every path ends by forwarding to the root view.
 */
package com.adventnet.ncm.client.admin.label;

import com.adventnet.client.util.web.WebConstants;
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

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LabelMenuAction extends TxnAction implements WebConstants
{
	private static Logger logger = Logger.getLogger(LabelMenuAction.class.getName());
	public ActionForward executeInTxn(ActionMapping mapping,
										ActionForm form,
										HttpServletRequest request,
										HttpServletResponse response)throws Exception
	{
		// The demo check happens before the transaction work, and it forwards with a failure
		// message without touching any data.
		if ( NCMClientUtil.isDemo(request.getUserPrincipal().getName()))
		{
			NCMClientUtil.addMsg("ncm.DemoRestriction",false,request);
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		logger.log(Level.FINEST, "execute called in LabelMenuAction");
		// Each branch sets its own success key; any OPERATIONTYPE other than DELETE or
		// DISASSOCIATE does nothing and adds no message.
		String msgKey = "";
		boolean isSuccessMsg = true;
		String operationType = request.getParameter("OPERATIONTYPE");
		try
		{	
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			if(operationType.equals("DELETE"))  //deleting the selected labels
			{
				msgKey = "ncm.LabelDeleteSuccess";
				// Each LABEL_ID value is parsed to a Long; a non-numeric value throws, and the
				// action takes the failure path.
				List list = getAsList(request.getParameterValues("LABEL_ID"));
				Long[] label_ids= (Long[]) list.toArray(new Long[list.size()]);
				logger.finest("Label ids to be deleted : "+label_ids);
				// One IN criteria on NCMLabel.LABEL_ID serves both for the usage check below and
				// for the delete itself.
				Criteria criteria = new Criteria(new Column("NCMLabel","LABEL_ID"),label_ids,QueryConstants.IN);
				
				// Looks for any assignment row that points at one of the selected labels, found
				// through the join to NCMLabel.
				SelectQuery sq = new SelectQueryImpl(new Table("NCMConfigFileVersionLabel"));
				sq.addSelectColumn(new Column("NCMConfigFileVersionLabel","*"));
				Join join = new Join("NCMConfigFileVersionLabel","NCMLabel",new String[]{"LABEL_ID"},new String[]{"LABEL_ID"},Join.INNER_JOIN);
				sq.addJoin(join);
				sq.setCriteria(criteria);
				DataObject dobj = persistence.get(sq);
				// All or nothing: deleting ids 5 and 7 when only 7 is assigned deletes neither,
				// and ncm.LabelUsed is shown as a failure.
				if(dobj.isEmpty()){
					persistence.delete(criteria);
				}
				else{
					msgKey = "ncm.LabelUsed";
					isSuccessMsg = false;
				}
			}
			else if( operationType.equals("DISASSOCIATE"))   //disassociating the selected labels
			{
				msgKey = "ncm.LabelDisassociateSuccess";
				List fileList = getAsList(request.getParameterValues("FILE_ID"));
				// Disassociation takes a single label id, with a list of file ids.
				Long labelId = new Long(request.getParameter("LABEL_ID"));
				logger.finest("Configuration to be disassociated : File IDs : "+fileList + " Label ID : "+labelId);

				//get the criteria for disassociate
				Criteria criteria = getCriteriaForDisassociate(labelId, fileList);
				persistence.delete(criteria);
			}
		}catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception in LabelMenuAction",e);
			// The failure key is derived from whichever branch's key was set; if the error came
			// before a branch ran, msgKey is still the empty string.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg = false;
			NCMClientUtil.markTransactionForRollback();
		}
		
		//Adding msg
		if( operationType.equals("DELETE")){
			NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		} else if( operationType.equals("DISASSOCIATE")){
		    NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		}
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
	/**
	 * Gets the criteria to disassociate a label with a list of configurations
	 * @param labelId : LabelId
	 * @param file : list of FileIds
	 * @return : Criteria
	 * @throws Exception
	 */
	private Criteria getCriteriaForDisassociate(Long labelId, List file) throws Exception
	{
		String cfvl_table = "NCMConfigFileVersionLabel";
		String cfvl_fileid = "FILE_ID";
		String cfvl_labelid = "LABEL_ID";
		
		Long[] file_ids= (Long[]) file.toArray(new Long[file.size()]);
		Criteria mainCriteria = new Criteria(new Column(cfvl_table,cfvl_fileid),file_ids[0],QueryConstants.EQUAL);
		mainCriteria = mainCriteria.and(new Column(cfvl_table,cfvl_labelid),labelId,QueryConstants.EQUAL);
		
		for(int i=1 ; i< file.size() ; i++){
			Criteria subCriteria = new Criteria(new Column(cfvl_table,cfvl_fileid),file_ids[i],QueryConstants.EQUAL);
			subCriteria = subCriteria.and(new Column(cfvl_table,cfvl_labelid),labelId,QueryConstants.EQUAL);
			mainCriteria = mainCriteria.or(subCriteria);
		}
		return mainCriteria;
	}
	/**
	 * Converts the array of strings into a List of Longs
	 * @param values : array of strings
	 * @return : List
	 * @throws Exception
	 */
	private List getAsList(String[] values)throws Exception
	{
		List list = new ArrayList();
		for(int i=0; i<values.length; i++)
			list.add(new Long(values[i]));
		return list;
	}

}
