/*
 * Handles menu operations on shared profiles in a transaction, after turning away demo users with
 * a restriction message. For DELETE it parses the selected PROFILEID values and checks whether any
 * of them is still referenced by credential profile values. If any is, it reports their names and
 * deletes nothing. Otherwise it reads the profile names, deletes the profiles, then deletes the
 * connection specs and SNMP security parameter rows keyed by "$" plus each name. DISASSOCIATE only
 * sets its success message key, and any exception rolls the transaction back.
 */
package com.adventnet.ncm.client.admin.sharedprofile;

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
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SharedProfileMenuAction extends TxnAction implements WebConstants
{
	private static Logger logger = Logger.getLogger(SharedProfileMenuAction.class.getName());
	
	public ActionForward executeInTxn(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
		throws Exception {
		
		// added for demo
		if(NCMClientUtil.isDemo(request.getUserPrincipal().getName()))
		{
			// Demo users get the restriction message and a redirect to the root view before any
			// persistence work.
			NCMClientUtil.addMsg("ncm.DemoRestriction",false,request);
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
		// till here demo
		logger.log(Level.FINEST,"execute called in SharedProfileMenuAction");
		
		String msgKey = "";
		boolean isSuccessMsg = true;
		String sharedProfileName="";
		
 		try 
 		{	
 			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
 			
 			String operationType = request.getParameter("OPERATIONTYPE");
 			// A missing OPERATIONTYPE throws a NullPointerException, which lands in the catch
 			// while msgKey is still empty.
 			if( operationType.equals("DELETE"))
 			{
 				msgKey = "ncm.SharedProfileDeleteSuccess";
 				List list = this.getAsList(request.getParameterValues("PROFILEID"));
 				
 				DataObject dobj = persistence.get(this.getSQForUsedSharedProfiles(list));
 				// The inner join in getSQForUsedSharedProfiles returns NCMSharedProfile rows only
 				// for profiles that are referenced, so the table being present means at least one
 				// selected profile is in use.
 				boolean isUsed = dobj.containsTable("NCMSharedProfile");
 				List profileNamesList = new ArrayList();
 				if(isUsed)
 				{
 					msgKey="ncm.SharedProfileUsedByResourcesFailure";
 					isSuccessMsg=false;
 					
 					for(Iterator itr = dobj.getRows("NCMSharedProfile"); itr.hasNext();)
 					{
 						Row row = (Row) itr.next();
 						// Joins the names with commas, e.g. profiles "a" and "b" give "a,b"; the
 						// first name gets no leading comma.
 						sharedProfileName = (sharedProfileName.length() == 0)? sharedProfileName : sharedProfileName+",";
 						sharedProfileName += String.valueOf(row.get("PROFILENAME"));
 					}
 				}
 				else
 				{
 					//first delete the row from NCMSharedProfile
 					Long [] profile_ids = (Long [])(list.toArray(new Long[list.size()]));
 					Criteria criteria = new Criteria(new Column("NCMSharedProfile","PROFILEID"),profile_ids,QueryConstants.IN);
 					dobj = persistence.get("NCMSharedProfile",criteria);
 					List cspecList = new ArrayList();
 					String profileName = null;
					for(Iterator itr = dobj.getRows("NCMSharedProfile"); itr.hasNext();)
					{
						profileName = (String)((Row)itr.next()).get("PROFILENAME");
						profileNamesList.add(profileName);
						// Mirrors the naming in the add action, where an SNMP profile "Snmp_core"
						// gets the connection spec "$Snmp_core".
						cspecList.add("$"+profileName);
					}
 					persistence.delete(criteria);
 					
 					//delete the rows from connectionspec whose connectionid matches $nediscovery_custom* but not $nediscovery_custom*_*
					Criteria delCriteria = new Criteria(new Column("ConnectionSpec","ConnectionID"), "$nediscovery_custom*", QueryConstants.LIKE);
					delCriteria = delCriteria.and(new Criteria(new Column("ConnectionSpec","ConnectionID"),"$nediscovery_custom*_*",QueryConstants.NOT_LIKE));
					persistence.delete(delCriteria);
					
					//delete the rows from connectionspec with connection_id
					 delCriteria = new Criteria(new Column("ConnectionSpec","ConnectionID"),(String[])(cspecList.toArray(new String [cspecList.size()])),QueryConstants.IN);
					 persistence.delete(delCriteria);
					 
					 //delete the rows from SnmpSecurityModelParams with SSParamsID
					 delCriteria = new Criteria(new Column("SnmpSecurityModelParams","SSParamsID"),(String[])(cspecList.toArray(new String [cspecList.size()])),QueryConstants.IN);
					 persistence.delete(delCriteria);
				}
 			}
 			else if(operationType.equals("DISASSOCIATE"))
 			{
 				msgKey = "ncm.SharedProfileDisassociateSuccess";
 			}
 		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE,"Exception in Shared Profile Menu action",e);
			isSuccessMsg = false;
			// Turns the current key into its failure counterpart; it is applied to whatever msgKey
			// held when the exception occurred.
			msgKey=NCMClientUtil.removeSuccessWithFailure(msgKey);
			NCMClientUtil.markTransactionForRollback(); 				
		}
		// A name argument is passed only in the in-use case, because only that branch fills
		// sharedProfileName.
		if(sharedProfileName.length() > 0)
		{
			NCMClientUtil.addMsg(msgKey,new String[]{sharedProfileName},isSuccessMsg,request);
		}
		else
		{
			NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
		}
 		return new ActionForward(WebViewAPI.getRootViewURL(request));
 	}

 	/**
 	 * Distinct keeps one row per profile even when several credential profile values reference it.
 	 */
 	private SelectQuery getSQForUsedSharedProfiles (List id_list) throws Exception 
	{
 		Column selectcolumn = new Column("NCMSharedProfile","PROFILEID");
		SelectQuery sq = new SelectQueryImpl(new Table("NCMSharedProfile"));
		sq.addSelectColumn( new Column ("NCMSharedProfile","*"));
		Join join = new Join("NCMSharedProfile","NCMCredentialProfileValue",new String[] {"PROFILEID"},new String[] {"PROFILEID"},Join.INNER_JOIN);
		sq.addJoin(join);
		Criteria criteria = new Criteria(selectcolumn,(Long [])(id_list.toArray(new Long[id_list.size()])),QueryConstants.IN);
		sq.setCriteria(criteria);
		sq.setDistinct(true);
		return sq;
	}
 	// Builds a criteria matching any of the given file id / label id pairs.
	private Criteria getCriteriaForDisassociate(List file, List label) throws Exception
	{
		String cfvl_table = "NCMConfigFileVersionLabel";
		String cfvl_fileid = "FILE_ID";
		String cfvl_labelid = "LABEL_ID";

		// The lists are paired by index and must be the same length; an empty list throws
		// ArrayIndexOutOfBoundsException at index 0.
		Long [] file_ids = (Long [])(file.toArray(new Long[file.size()]));
		Long [] label_ids = (Long [])(label.toArray(new Long[label.size()]));

		Criteria mainCriteria = new Criteria(new Column(cfvl_table,cfvl_fileid),file_ids[0],QueryConstants.EQUAL);
		mainCriteria = mainCriteria.and(new Column(cfvl_table,cfvl_labelid),label_ids[0],QueryConstants.EQUAL);

		// For pairs (1,10) and (2,20) the result is (FILE_ID=1 AND LABEL_ID=10) OR (FILE_ID=2 AND
		// LABEL_ID=20).
		for(int i = 1 ; i < file.size() ; i++)
		{
			Criteria subCriteria = new Criteria(new Column(cfvl_table,cfvl_fileid),file_ids[i],QueryConstants.EQUAL);
			subCriteria = subCriteria.and(new Column(cfvl_table,cfvl_labelid),label_ids[i],QueryConstants.EQUAL);
			mainCriteria = mainCriteria.or(subCriteria);
		}
		return mainCriteria;
	}
	
	/**
	 * Converts {"3","7"} to [3L, 7L]. A non-numeric value throws NumberFormatException and a null
	 * array throws NullPointerException, and both reach the caller's catch.
	 */
	private List getAsList(String [] values) throws Exception
	{
		List list = new ArrayList();
		for(int i = 0; i<values.length;i++) list.add(new Long(values[i]));
		return list;
	}
}
