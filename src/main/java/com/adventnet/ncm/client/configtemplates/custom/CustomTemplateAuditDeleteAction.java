/*
 * Handles a request to delete custom template audit records. Demo users are refused first. The
 * EXECUTION_ID request values are then parsed and all matching NCMBulkExecution rows are removed
 * with one IN criteria. Any exception turns the success message into a failure message and marks
 * the transaction for rollback. Every path ends by redirecting to the root view URL.
 */
package com.adventnet.ncm.client.configtemplates.custom;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CustomTemplateAuditDeleteAction extends TxnAction {
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(CustomTemplateAuditDeleteAction.class.getName());

    @Override
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception
        { 
          String msgKey = "ncm.deleteCustomTemplateAuditSuccess"; 
          boolean isSuccessMsg = true;
          try
          {               
              // The demo check comes before any parameter is read, so a demo user only gets the
              // restriction message and nothing is deleted.
              if( NCMClientUtil.isDemo(request.getUserPrincipal().getName()) )
              {
                  NCMClientUtil.addMsg("ncm.DemoRestriction",false,request);
                  return new ActionForward(WebViewAPI.getRootViewURL(request));
              }
    
              String[] executionIds_str = request.getParameterValues("EXECUTION_ID");
              
              // When no EXECUTION_ID values are sent, no delete runs, yet the success message is
              // still added below.
              if(executionIds_str != null){
            	  int len = executionIds_str.length;
            	  long[] executionIds = new long[len]; 
            	  for(int i=0;i<len;i++){
            		  // A value that is not numeric throws here. The catch block turns that into
            		  // the failure message and a rollback, so no ids from the request are
            		  // deleted.
            		  executionIds[i] = new Long(executionIds_str[i]);
            	  }
            	  
            	  // A single IN criteria deletes every selected execution in one call. For
            	  // example, ids "12" and "15" become {12, 15}, and both rows go together.
            	  Criteria criteria = new Criteria(new Column("NCMBulkExecution","EXECUTION_ID"),executionIds,QueryConstants.IN);              
	              NCMLookupUtil.getInstance().getPersistence().delete(criteria);
              }
              
          }
          catch ( Exception e) 
          {        
              // The failure key is derived from the success key through NCMClientUtil, so that
              // both messages stay paired with one base key.
              msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
              isSuccessMsg = false;     
              // The rollback is requested through NCMClientUtil instead of rethrowing, so the
              // method can still add the message and redirect.
              NCMClientUtil.markTransactionForRollback();
          }
      
          NCMClientUtil.addMsg(msgKey,isSuccessMsg,request); 
          return new ActionForward(WebViewAPI.getRootViewURL(request));          
      }
}
