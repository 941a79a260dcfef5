/*
 * Lets an administrator see and change whether usage audit data is uploaded. The setting is stored
 * as the UploadAudit row of the NCMUserInput table. processPreRendering copies that row's
 * PROPERTYVALUE into the UPLOADAUDIT request attribute. processEvent writes "true" or "false" back
 * from the NCMUPLOADAUDIT form parameter and switches METrack tracking on or off to match, then
 * reports the outcome with a message key and redirects to the root view.
 */
package com.adventnet.ncm.client.support;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.me.tools.zcutil.METrack;
import com.zoho.clustering.agent.filerepl.ReplMasterModule;

import java.io.File;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMUsageStatsCollection extends DefaultViewController{

	
	/**
	 * Any exception from the lookup is only printed and rendering still goes on through the
	 * parent, so the page can render with UPLOADAUDIT unset.
	 */
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,String viewUrl)
	throws Exception{
	
		try 
		{
		   
		    SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMUserInput"));
			queryImpl.addSelectColumn(new Column("NCMUserInput","*"));
			// Matches only the NCMUserInput row whose PROPERTYNAME is UploadAudit; its
			// PROPERTYVALUE holds the stored "true" or "false" flag.
			Criteria cri = new Criteria(new Column("NCMUserInput","PROPERTYNAME"),"UploadAudit",QueryConstants.EQUAL);
			queryImpl.setCriteria(cri);
			
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

			DataObject dataObject = persistence.get(queryImpl);
			String uploadAuditValue = (String)dataObject.getFirstValue("NCMUserInput","PROPERTYVALUE");                            
			request.setAttribute("UPLOADAUDIT",uploadAuditValue);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.processPreRendering(viewCtx,request,response,viewUrl);
		
	}

	public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewurl) throws Exception{
		
		String msgKey = "ncm.UsageStatsUpdateSuccess";
		boolean isSuccessMsg = true;
		String confDir = NCMServerUtil.SERVER_HOME+"/conf/";
		
		
		// Builds a METrack from the conf directory and server home before the static enable or
		// disable call below; the new instance itself is not kept.
		new METrack(confDir,NCMServerUtil.SERVER_HOME, "mickeylite");
		
		boolean upload=true;
        
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing or other
		// value turns uploading off and overrides the initial true.
		upload = Boolean.valueOf(request.getParameter("NCMUPLOADAUDIT"));
		
		try {
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			
			
			UpdateQueryImpl query = new UpdateQueryImpl("NCMUserInput");
			Criteria cri = new Criteria(new Column("NCMUserInput","PROPERTYNAME"),"UploadAudit",QueryConstants.EQUAL);
			query.setCriteria(cri);
			if (!upload){
				query.setUpdateColumn("PROPERTYVALUE","false");
					METrack.disable();
					// Both branches log the same replication event, and only when the
					// ncm.FOSService system property is set; the file path is built from the
					// server.home property.
					if(System.getProperty("ncm.FOSService") != null)
						{
							ReplMasterModule.logUpdateEvent(1,System.getProperty("server.home").toString() +File.separator+ "conf"+File.separator+ "ZohoCreator.properties");
						}
			}	else {
				query.setUpdateColumn("PROPERTYVALUE","true");
				METrack.enable();
					if(System.getProperty("ncm.FOSService") != null)
						{
							ReplMasterModule.logUpdateEvent(1,System.getProperty("server.home").toString() +File.separator+ "conf"+File.separator+ "ZohoCreator.properties");
						}
		    }
			
			persistence.update(query);
		
		}catch (Exception e) {
			// Any failure in the try, including one from METrack or the replication call, swaps
			// the success key for its failure form from NCMClientUtil.
			isSuccessMsg = false;
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
		}

		NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
	
	
}
