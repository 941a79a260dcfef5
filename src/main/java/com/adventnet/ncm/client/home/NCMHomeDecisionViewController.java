package com.adventnet.ncm.client.home;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMServerUtil;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
 * This class decides what to show in the Home Page.
 * For Unconfigured credentials - Getting Started View is shown.
 * For Configured credential - View to customize the content in home page is shown.
 */

public class NCMHomeDecisionViewController extends TxnViewController{
	
    static private Logger logger = Logger.getLogger(NCMHomeDecisionViewController.class.getName());

    /**
     * Decides what to show in Home page and puts that View name in http request with key VIEW_TO_BE_LOADED
     * @param viewCtx - ViewContext for the concerned view.
     * @param request - HttpServletRequest
     * @param response - HttpServletResponse
     * @param viewUrl - ViewUrl of the concerned view.
     * @return String - viewUrl to be loaded next.
     * @exception Exception
     */
    @Override
    public String processPreRendering(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String viewUrl) throws Exception{

    	// This default is shown to non-administrators, when devices with valid credentials exist,
    	// and when the query fails.
    	String viewToBeLoaded = "HomePageDataCustomizationView";
    	RelationalAPI relapi = RelationalAPI.getInstance();
    	Connection conn = null;
    	DataSet ds = null;
    	try{
    		conn = relapi.getConnection();
    		List rolesList = AuthUtil.getUserCredential().getRoles();
    		// Only the Administrator role gets the getting-started check. The connection is
    		// already open, and the finally block still closes it on this return.
    		if(! rolesList.contains(new String("Administrator"))){
    			logger.log(Level.FINER, "Home Page is " + viewToBeLoaded);
    			request.setAttribute("VIEW_TO_BE_LOADED", viewToBeLoaded);
    			return super.processPreRendering(viewCtx,request,response,viewUrl);			
    		}
    		// Counts resources that have both an NCMResourcesInfo row and an NCMCredentialValidity
    		// row with VALIDITY true. A count query yields a single row.
    		SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
    		sq.addSelectColumn(new Column("Resources","RESOURCEID").count());
    		Join join = new Join("Resources","NCMResourcesInfo",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
    		sq.addJoin(join);
    		join = new Join("Resources","NCMCredentialValidity",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
    		sq.addJoin(join);

    		Criteria criteria = new Criteria(new Column("NCMCredentialValidity","VALIDITY"),new Boolean(true),QueryConstants.EQUAL);
    		sq.setCriteria(criteria);

    		ds = relapi.executeQuery(sq,conn);
    		while(ds.next()){
    			// A count that is not an Integer throws ClassCastException, which the catch turns
    			// into the default view.
    			int count = ((Integer)ds.getValue(1)).intValue();
    			// No device with a valid credential means the getting-started view is shown.
    			if(count == 0){
    				viewToBeLoaded = "NCMGettingStartedView";
    			}
    		}
    	} 
    	catch(Exception e){
    		// Errors are only logged, so the page still renders with the view chosen so far.
    		logger.log(Level.SEVERE,"Exception while fetching resources from DB for HomePage selection. " + e);
    	}
    	finally{
    		NCMServerUtil.closeDataSet(ds);
    		NCMServerUtil.closeConnection(conn);
    	}
    	logger.log(Level.FINER, "Home Page is " + viewToBeLoaded);
    	request.setAttribute("VIEW_TO_BE_LOADED", viewToBeLoaded);
		return super.processPreRendering(viewCtx,request,response,viewUrl);
    }

    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {
    	// Any event on the home page leads back to the root view.
    	return new ActionForward(WebViewAPI.getRootViewURL(request));
    }

}
