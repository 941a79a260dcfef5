/*
 * Carries out a bulk enable, disable or remove on the schedules picked in the web client. It
 * parses the SCHEDULE_ID request values to longs and checks that the user may act on all of them.
 * It then branches on ACTION_TYPE. Everything after the demo check runs in one try block, so any
 * failure logs the exception, picks a failure message key and marks the transaction for rollback.
 * One message key and success flag are built along the way and shown once before forwarding back
 * to the root view.
 */
package com.adventnet.ncm.client.schedule;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DownloadRequestUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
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

public class ScheduleMenuAction extends TxnAction  {
	private static Logger logger = Logger.getLogger(ScheduleMenuAction.class.getName());   		
		
	@Override
	public ActionForward executeInTxn( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response )throws Exception {
	  // Demo accounts are turned away before any parameter is read, so none of their schedules are
	  // touched.
	  if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
			NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
			return new ActionForward(WebViewAPI.getRootViewURL(request));
		}
	  
	  logger.log(Level.FINEST,"execute called in ScheduleMenuAction");	  	  	  	   
		
	  // Stays at this value when ACTION_TYPE matches none of the branches below, and is still
	  // passed to addMsg at the end.
	  String msgKey = "";
	  boolean isSuccessMsg = true;  
	  
	  try {	  		  
		    // Get the list of selected schedule id's and the action performed
		    
		    Map mp = request.getParameterMap();
		    String[] tempArray = (String[])mp.get("SCHEDULE_ID");
	  		// With no SCHEDULE_ID parameter the array is null and this throws, which ends in the
	  		// catch below with a failure message.
	  		int len = tempArray.length;
	  		
		    String actionType  = request.getParameter("ACTION_TYPE");
		    logger.log(Level.FINEST,"Action Type : "+actionType);	  	  
	  		
	  		Persistence persistence = NCMLookupUtil.getInstance().getPersistence(); 
	  		
	  	    long[] scheduleIdArray = new long[len];
	  	    
	  	    for (int i=0;i<len;i++)
	  		{	  	    
	  	      // A value that is not a decimal long throws NumberFormatException here, taking the
	  	      // same catch path.
	  	      scheduleIdArray[i] = (new Long (tempArray[i])).longValue();
	  	     	
	  	    }
			
	        // Authorization check
	        String userName = request.getUserPrincipal().getName();        
	        boolean isAdmin = request.isUserInRole("Administrator");
	        
	        // the creator stored with each selected schedule, not one the request names
	        Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);
	        
	        // Ends true only if every selected schedule exists and belongs to the current login,
	        // because the loop stops at the first one that fails. For example, with ids {5, 9}
	        // where 9 has another creator, 5 sets it true and 9 sets it false and breaks. With no
	        // ids it stays false, so only an administrator passes.
	        boolean allowed = false;
	        
	        for(int i=0;i<len;i++){
	        	Row created = persistence.get("NCMSchedule", new Criteria(new Column("NCMSchedule", "SCHEDULE_ID"), scheduleIdArray[i], QueryConstants.EQUAL)).getRow("NCMSchedule");
	        	// An id with no NCMSchedule row counts as not owned.
	        	allowed = created != null && loginId.equals(created.get("LOGIN_ID"));
	        	if(!allowed){
	        		break;
	        	}
	        }
	        	        	       
	        if(!isAdmin && !allowed)
	        {
	        	msgKey = "ncm.AuthorizationRestriction";
	        	isSuccessMsg = false;
	        	logger.log(Level.FINEST,"User "+userName+" not authorized to do operation on the selected schedule(s)");
	        }
	  		
	        else if("ENABLE" .equals(actionType) || "DISABLE" .equals(actionType))
		  			{	
	        			boolean updateStatus = true;
	        			
	        			
	        			if("ENABLE" .equals(actionType))
	        			{
	        				msgKey = "ncm.ScheduleEnableSuccess";
	        				// The approval check covers the whole id array. If it reports waiting,
	        				// none of the selected schedules is enabled.
	        				boolean isWaitingForApproval = DownloadRequestUtil.getInstance().isWaitingForApproval_Schedule(scheduleIdArray);
	        				
	        				if(isWaitingForApproval)
		        			{	
		        				msgKey = "ncm.ScheduleWaitingForApproval";
		        				isSuccessMsg = false;
		        				updateStatus = false;
		        			}
	        			}
	        			
	        			else
	        			{
	        				msgKey = "ncm.ScheduleDisableSuccess";
	        			}
	        			
	        			// Disable always updates; enable updates only when no approval is pending.
	        			if(updateStatus)
	        			ScheduleUtils.updateScheduleStatus(scheduleIdArray,actionType);
		  			}
		  			else if("REMOVE" .equals(actionType)){
		  				msgKey = "ncm.ScheduleRemoveSuccess";
		  				
		  				ScheduleUtils.deleteSchedules(scheduleIdArray);
		  				 
		  			}
	  	}
	 	catch(Exception e)
	 	{
	 		logger.log(Level.SEVERE,"Exception in Schedule Menu action",e);
	 		isSuccessMsg = false;	 		
	 		// A specific error key for the exception wins. Otherwise the key chosen before the
	 		// failure is converted by removeSuccessWithFailure.
	 		String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
    		if(str!=null){
    			msgKey = str;
    		}
    		else{
    			msgKey=NCMClientUtil.removeSuccessWithFailure(msgKey);
    		}
	 		NCMClientUtil.markTransactionForRollback();
	 	}
	
	 	NCMClientUtil.addMsg(msgKey,isSuccessMsg, request);
	 	
	 	return new ActionForward(WebViewAPI.getRootViewURL(request));
	}

}
