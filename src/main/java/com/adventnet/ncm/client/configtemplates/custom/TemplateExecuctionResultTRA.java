/*
 * Limits the bulk-execution table view to the current user's own rows. For a non-Administrator
 * request, a criteria of NCMBulkExecution.LOGIN_NAME equal to the login name is placed on the
 * query before the parent's setCriteria runs. Administrators get the query without that filter.
 */
package com.adventnet.ncm.client.configtemplates.custom;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TemplateExecuctionResultTRA extends TableRetrieverAction{
	
   private static Logger logger = Logger.getLogger(TemplateExecuctionResultTRA.class.getName());
   @Override
   public void setCriteria(SelectQuery query, ViewContext viewCtx){
	   		HttpServletRequest request = viewCtx.getRequest();
	   		viewCtx.getModel().getViewName();
	   		try{
	   			if(!request.isUserInRole("Administrator")){
					String loginName = NCMUserMgmtUtil.getInstance().getLoginName(request);
					Criteria cri = new Criteria(new Column("NCMBulkExecution","LOGIN_NAME"),loginName, QueryConstants.EQUAL);
					query.setCriteria(cri);
			}
	   		}catch(Exception ex){
	   		logger.log(Level.SEVERE, "Exception while setting CustomTemplate execution audit list criteria", ex);
		}
	   	// The parent's criteria step runs in every case, after any user filter has been set.
	   	super.setCriteria(query, viewCtx);
	   }
}
