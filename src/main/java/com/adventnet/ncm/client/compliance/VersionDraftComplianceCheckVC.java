/*
 * Prepares the page from which a version or draft of one resource's configuration is checked for
 * compliance. It resolves the resource name, loads every available policy and collects the
 * policies mapped to the resource. For a version it reads the version number and config file type
 * with a joined query; for a draft it reads the draft name. Everything is passed on as request
 * attributes.
 */
package com.adventnet.ncm.client.compliance;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VersionDraftComplianceCheckVC extends DefaultViewController {
	private static Logger logger = Logger.getLogger(VersionDraftComplianceCheckVC.class.getName());
	public VersionDraftComplianceCheckVC() {
	}

	public String processPreRendering(ViewContext viewCtx,
                                    HttpServletRequest request,HttpServletResponse response, String viewUrl) throws Exception {	
	    logger.finest("processPreRendering in VersionDraftComplianceCheckVC called");
		Long resourceId = new Long(request.getParameter("RESOURCEID"));
		String resName = NCMClientUtil.getInstance().getResourceName(resourceId);
		request.setAttribute("RES_NAME",resName);
	    ComplianceUtil compUtil = ComplianceUtil.getInstance();
		DataObject allPoliciesDO = compUtil.getAllAvailablePolicies();
		request.setAttribute("ALL_POLICIES_DATA",allPoliciesDO);
		ArrayList overallPolicyList = new ArrayList();
		// The mapped policy ids are collected into overallPolicyList. The HashMap argument is a
		// fresh map that is not kept afterwards.
		compUtil.getMappedPolicies(new long[]{resourceId},new HashMap(),overallPolicyList);
		request.setAttribute("MAPPED_TO_RESOURCE",overallPolicyList);
		
		String versionId = request.getParameter("VERSION_ID");
	    String draftId = request.getParameter("DRAFT_ID");
	    // VERSION_ID takes precedence over DRAFT_ID. With neither, only the name and policy
	    // attributes are set.
	    if(versionId != null){
	    	// The query joins NCMVersion to NCMConfigFile through NCMConfigFileVersion on
	    	// VERSION_ID and FILE_ID, restricted to the one requested version.
	    	SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMVersion"));
	    	queryImpl.addSelectColumn(new Column("NCMVersion","VERSION_ID"));
	    	queryImpl.addSelectColumn(new Column("NCMVersion","VERSION_NO"));
	    	queryImpl.addSelectColumn(new Column("NCMConfigFile","*"));
	    	
	    	Join join = new Join("NCMVersion","NCMConfigFileVersion",new String[]{"VERSION_ID"},new String[]{"VERSION_ID"},Join.INNER_JOIN);
			queryImpl.addJoin(join);
			
			join = new Join("NCMConfigFileVersion","NCMConfigFile",new String[]{"FILE_ID"},new String []{"FILE_ID"},Join.INNER_JOIN);
			queryImpl.addJoin(join);
			
			Criteria criteria = new Criteria(new Column("NCMVersion","VERSION_ID"),new Long(versionId),QueryConstants.EQUAL);
			queryImpl.setCriteria(criteria);
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
	    	DataObject versionDO = persistence.get(queryImpl);
	    	// getFirstValue reads the first row only, so if the version links to several files,
	    	// only the first file's type is exposed.
	    	Integer versionNo = (Integer)versionDO.getFirstValue("NCMVersion","VERSION_NO");
			request.setAttribute("VERSION_NO",versionNo);
			String fileType = (String)versionDO.getFirstValue("NCMConfigFile","FILE_TYPE");
			request.setAttribute("FILE_TYPE",fileType);
        }else if(draftId != null){
        	// Draft ids are parsed as Integer, whereas version ids are parsed as Long.
        	DataObject draftDO = DraftUtils.getInstance().getDraftDetails(new Integer(draftId));
        	String draftName = (String)draftDO.getFirstValue("NCMDraft","DRAFT_NAME");
        	request.setAttribute("DRAFT_NAME",draftName);
        }
		return super.processPreRendering(viewCtx,request,response,viewUrl);
    }

}
