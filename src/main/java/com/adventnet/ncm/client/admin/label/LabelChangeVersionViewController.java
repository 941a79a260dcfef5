/*
 * Prepares the change-version view for one file and label pair before the default rendering runs.
 * If the request already carries FILE_TYPE and VERSION_ID attributes, the database lookup is
 * skipped. Otherwise setAttributesIntheContext runs getSQ to join the label assignment to its
 * file, resource, version and label rows. It then copies the display values into request
 * attributes.
 */
package com.adventnet.ncm.client.admin.label;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LabelChangeVersionViewController extends DefaultViewController
{
	private static Logger logger = Logger.getLogger(LabelChangeVersionViewController.class.getName());

	public String processPreRendering(ViewContext viewCtx,
	                                      HttpServletRequest request,
	                                      HttpServletResponse response,
	                                      String viewUrl)
	throws Exception
	{
		String resource_name = (String)request.getAttribute("RESOURCENAME");
		String file_type = (String)request.getAttribute("FILE_TYPE");
		String version_id = (String)request.getAttribute("VERSION_ID");
		// Only FILE_TYPE and VERSION_ID decide whether to skip; RESOURCENAME is read just for the
		// log line.
		if(file_type != null & version_id != null) {
		    logger.log(Level.FINEST,"Change version info (ResourceName : {0} FileType : {1} VersionID : {2}) are loaded already. So returning as such.", new Object[] {resource_name,file_type,version_id});
		    return super.processPreRendering(viewCtx, request, response, viewUrl);
		}
		setAttributesIntheContext(request);		
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}
	
	/**
	 * Needs numeric FILE_ID and LABEL_ID request parameters; bad values throw
	 * NumberFormatException, which is not caught here and so propagates out of
	 * processPreRendering. Each attribute takes the first value of its table, because the criteria
	 * narrow the result to one file and label pair. It sets VERSION_NO, FILE_TYPE, RESOURCENAME,
	 * LABELNAME and LABELDESCRIPTION.
	 */
	public void setAttributesIntheContext(HttpServletRequest request) throws Exception
	{   
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		Long file_id = new Long(request.getParameter("FILE_ID"));
		Long label_id = new Long(request.getParameter("LABEL_ID"));
		SelectQuery sq = getSQ(file_id, label_id);
		DataObject dobj = persistence.get(sq);
		request.setAttribute("VERSION_NO", dobj.getFirstValue("NCMVersion","VERSION_NO"));
		request.setAttribute("FILE_TYPE", dobj.getFirstValue("NCMConfigFile","FILE_TYPE"));
		request.setAttribute("RESOURCENAME", dobj.getFirstValue("Resources","RESOURCENAME"));
		request.setAttribute("LABELNAME", dobj.getFirstValue("NCMLabel","LABEL_NAME"));
		request.setAttribute("LABELDESCRIPTION", dobj.getFirstValue("NCMLabel","DESCRIPTION"));
	}
	/**
	 * Created an complete select query for Labels 
	 * @return : SelectQuery
	 * @throws Exception
	 */
	private SelectQuery getSQ(Long file_id, Long label_id) throws Exception
	{	
		// Every join is an inner join, so a row comes back only when the assignment has a matching
		// resource mapping, config file, resource, version and label. If any of these is missing,
		// the DataObject is empty.
		SelectQuery sq = new SelectQueryImpl(new Table("NCMConfigFileVersionLabel"));
		sq.addSelectColumn(new Column("NCMConfigFileVersionLabel","*"));
		sq.addSelectColumn(new Column("NCMLabel","*"));
		sq.addSelectColumn(new Column("NCMResourceConfigFile","*"));
		sq.addSelectColumn(new Column("NCMConfigFile","*"));
		sq.addSelectColumn(new Column("NCMVersion","*"));
		sq.addSelectColumn(new Column("Resources","*"));
		
		Join join1 = new Join("NCMConfigFileVersionLabel", "NCMResourceConfigFile", new String[]{"FILE_ID"},new String[]{"FILE_ID"}, Join.INNER_JOIN);
		sq.addJoin(join1);
		Join join2 = new Join("NCMConfigFileVersionLabel", "NCMConfigFile", new String[]{"FILE_ID"},new String[]{"FILE_ID"}, Join.INNER_JOIN);
		sq.addJoin(join2);
		Join join3 = new Join("NCMResourceConfigFile", "Resources", new String[]{"RESOURCEID"},new String[]{"RESOURCEID"}, Join.INNER_JOIN);
		sq.addJoin(join3);
		// NCMConfigFileVersion is joined but none of its columns are selected, so it only requires
		// that the file have at least one version row.
		Join join4 = new Join("NCMConfigFile", "NCMConfigFileVersion", new String[]{"FILE_ID"},new String[]{"FILE_ID"}, Join.INNER_JOIN);
		sq.addJoin(join4);
		// The version is reached through the assignment's VERSION_ID, so VERSION_NO is the version
		// the label currently points to.
		Join join5 = new Join("NCMConfigFileVersionLabel", "NCMVersion", new String[]{"VERSION_ID"},new String[]{"VERSION_ID"}, Join.INNER_JOIN);
		sq.addJoin(join5);
		Join join6 = new Join("NCMConfigFileVersionLabel", "NCMLabel", new String[]{"LABEL_ID"},new String[]{"LABEL_ID"}, Join.INNER_JOIN);
		sq.addJoin(join6);
		
		// Filters on the label table's FILE_ID and LABEL_ID to pick the one assignment being
		// changed.
		Criteria cri = new Criteria(new Column("NCMConfigFileVersionLabel", "FILE_ID"), file_id, QueryConstants.EQUAL);
		cri = cri.and(new Column("NCMConfigFileVersionLabel", "LABEL_ID"), label_id, QueryConstants.EQUAL);
		sq.setCriteria(cri);
		return sq;
	}
}
