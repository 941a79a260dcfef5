/*
 * Prepares request attributes for a view that compares a configuration with a chosen version or
 * draft. If version or draft attributes are already on the request, rendering proceeds unchanged.
 * Otherwise the VERSION_ID or DRAFT_ID parameter drives a lookup. A version is resolved through
 * joins to its file type and resource name, and a draft by its own row. A map of the devices the
 * logged-in user may see is always added.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMDiffWithAnyVersionViewController extends DefaultViewController
{
    private static Logger logger = Logger.getLogger(NCMDiffWithAnyVersionViewController.class.getName());

    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
	{
		String resource_name = (String)request.getAttribute("RESOURCENAME");	//Only  for version diff
		String file_type = (String)request.getAttribute("FILE_TYPE");			//Only  for version diff	
		String version_no = (String)request.getAttribute("VERSION_NO");			//Only  for version diff	
		String draft_annotation = (String)request.getAttribute("ANNOTATION");	//Only  for draft diff	

		// Both FILE_TYPE and VERSION_NO must already be set for the version attributes to count as
		// loaded; the non-short-circuit & evaluates both sides either way.
		if (((file_type!=null) & (version_no!=null)))
		{	
			logger.log(Level.FINEST ,"DiffWithAny (ResourceName : {0} FileType : {1} VersionNo : {2}) are loaded already. So returning as such.",new Object[]{resource_name,file_type,version_no});//NO I18N
			return super.processPreRendering(viewCtx, request, response, viewUrl);
		}
		if (draft_annotation!=null)
		{	
			logger.log(Level.FINEST ,"DiffWithAny (Draft Annotation : {0} is loaded already. So returning as such.",draft_annotation);//NO I18N
			return super.processPreRendering(viewCtx, request, response, viewUrl);
		}

		setAttributesIntheContext(request);
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}

	/**
	 * Exactly one of VERSION_ID and DRAFT_ID must be present for detail attributes to be set. With
	 * both or neither, only ISVERSION (false) and DEVICEMAP are added.
	 */
	public void setAttributesIntheContext(HttpServletRequest request) throws Exception
	{
        	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		Object version_id_obj = request.getParameter("VERSION_ID");
		Object draft_id_obj = request.getParameter("DRAFT_ID");

		boolean isVersion = false;
		if ((version_id_obj!=null) && (draft_id_obj==null))
		{	//Setting for Version (DiffWithAnyVersion)
			Long version_id = new Long((String)version_id_obj);
			isVersion = true;
        		// One joined query gives the version number, file type and resource name together;
        		// getFirstValue takes the first matching row of each table.
        		DataObject dobj = persistence.get(getVersionSQ(version_id));
			request.setAttribute("VERSION_NO",(dobj.getFirstValue("NCMVersion","VERSION_NO")));
			request.setAttribute("FILE_TYPE",(dobj.getFirstValue("NCMConfigFile","FILE_TYPE")));
			request.setAttribute("RESOURCENAME",(dobj.getFirstValue("Resources","RESOURCENAME")));
		}
		else if ((draft_id_obj!=null) && (version_id_obj==null))
		{	//Setting for Draft (DiffWithDraft)
			// The draft id is parsed as an Integer here, and a non-numeric value throws out of
			// processPreRendering.
			Integer draft_id = new Integer((String)draft_id_obj);
        		DataObject dobj = persistence.get(getDraftSQ(draft_id));
			request.setAttribute("DRAFT_NAME",(dobj.getFirstValue("NCMDraft","DRAFT_NAME")));
			request.setAttribute("DRAFT_ANNOTATION",(dobj.getFirstValue("NCMDraft","ANNOTATION")));
		}
		// True only when the version branch ran, so the view can tell a version comparison from
		// every other case.
		request.setAttribute("ISVERSION",new Boolean(isVersion));

		//Setting Device Map
		NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
		// The resource query is narrowed by the user's device criteria, so DEVICEMAP lists only
		// devices visible to this login.
		Long loginID = ncmUserMgmtUtil.getLoginID(request);
		SelectQuery sq		= ncmUserMgmtUtil.getResourceSelectQuery();
		Criteria criteria	= ncmUserMgmtUtil.getDeviceCriteriaForUser(loginID);
		sq.setCriteria(criteria);
		HashMap map = getAsHashMap(persistence.get(sq));
		request.setAttribute("DEVICEMAP",map);
	}

	/**
	 * Chains NCMVersion to NCMConfigFileVersion, NCMConfigFile, NCMResourceConfigFile and
	 * Resources with inner joins, so a version with no linked file or resource returns no rows.
	 */
	private SelectQuery getVersionSQ(Long versionid) throws Exception
	{
		SelectQuery sq	= new SelectQueryImpl	(new Table	("NCMVersion"));//No I18N
		sq.addSelectColumn			(new Column	("NCMVersion",			"*"));//No I18N
		sq.addSelectColumn			(new Column	("NCMConfigFileVersion",	"*"));//No I18N
		sq.addSelectColumn			(new Column	("NCMResourceConfigFile",	"*"));//No I18N
		sq.addSelectColumn			(new Column	("Resources",			"*"));//No I18N
		sq.addSelectColumn			(new Column	("NCMConfigFile",		"*"));//No I18N
		Join join1 = new Join			("NCMVersion",			"NCMConfigFileVersion",		new String[] {"VERSION_ID"},	new String[] {"VERSION_ID"},	Join.INNER_JOIN);//NO I18N
		sq.addJoin				(join1);
		Join join2 = new Join			("NCMConfigFileVersion",	"NCMConfigFile",		new String[] {"FILE_ID"},	new String[] {"FILE_ID"},	Join.INNER_JOIN);//NO I18N
		sq.addJoin				(join2);
		Join join3 = new Join			("NCMConfigFile",		"NCMResourceConfigFile",	new String[] {"FILE_ID"},	new String[] {"FILE_ID"},	Join.INNER_JOIN);//NO I18N
		sq.addJoin				(join3);
		Join join4 = new Join			("NCMResourceConfigFile",	"Resources",			new String[] {"RESOURCEID"},	new String[] {"RESOURCEID"},	Join.INNER_JOIN);//NO I18N
		sq.addJoin				(join4);
		Criteria cri = new Criteria(new Column	("NCMVersion",			"VERSION_ID"),	versionid,	QueryConstants.EQUAL);//No I18N
		sq.setCriteria(cri);
		return sq;
	}

	private HashMap getAsHashMap(DataObject dobj) throws Exception
	{
		// A LinkedHashMap keeps the rows in returned order, keyed by resource name; a repeated
		// name keeps its first position but takes the later RESOURCEID.
		LinkedHashMap map = new LinkedHashMap();
		Iterator itr = dobj.getRows("Resources");//No I18N
		while (itr.hasNext())
		{
			Row row = (Row) itr.next();
			map.put(row.get("RESOURCENAME"),row.get("RESOURCEID"));//NO I18N
		}
		return map;
	}

	/**
	 * Selects all NCMDraft columns for the single draft id.
	 */
	private SelectQuery getDraftSQ(Integer draft_id) throws Exception
	{
		SelectQuery sq	= new SelectQueryImpl	(new Table	("NCMDraft"));//No I18N
		sq.addSelectColumn			(new Column	("NCMDraft",	"*"));//No I18N
		Criteria cri = new Criteria(new Column	("NCMDraft",	"DRAFT_ID"),	draft_id,	QueryConstants.EQUAL);//No I18N
		sq.setCriteria(cri);
		return sq;
	}
}
