/*
 * Fills request attributes for the label view before the default rendering runs. Without a
 * LABEL_ID parameter, it loads the name and id of every label into a DataObject stored as
 * labelNameDO. With a LABEL_ID, it loads that label's name and description. If both of those
 * attributes are already set, no lookup is done.
 */
package com.adventnet.ncm.client.admin.label;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LabelViewController extends DefaultViewController
{
	private static Logger logger = Logger.getLogger(LabelViewController.class.getName());

	public String processPreRendering(ViewContext viewCtx,
	                                      HttpServletRequest request,
	                                      HttpServletResponse response,
	                                      String viewUrl)
	throws Exception
	{
		String labelname = (String)request.getAttribute("LABELNAME");
		String description = (String)request.getAttribute("DESCRIPTION");
		// Both attributes must be non-null to skip the lookup. Because setAttribute with a null
		// value removes the attribute, a label without a description is looked up again on every
		// render.
		if(labelname != null && description != null ) {
		    logger.log(Level.FINEST,"Label name : {0} and Description : {1} is loaded already. So returning as such.", new Object[] {labelname,description});
		    return super.processPreRendering(viewCtx, request, response, viewUrl);
		}
		setAttributesIntheContext(request);
		return super.processPreRendering(viewCtx, request, response, viewUrl);
	}
	
	public void setAttributesIntheContext(HttpServletRequest request) throws Exception
	{   
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		// No LABEL_ID means list mode, for example a form that lets the user pick among existing
		// labels.
		if(request.getParameter("LABEL_ID") == null) {
		    SelectQuery sq = new SelectQueryImpl(new Table("NCMLabel"));
			sq.addSelectColumn(new Column("NCMLabel","LABEL_NAME"));
			sq.addSelectColumn(new Column("NCMLabel","LABEL_ID"));
			DataObject labelNameDO = persistence.get(sq);
			request.setAttribute("labelNameDO",labelNameDO);
		}
		else {
			// A non-numeric LABEL_ID throws NumberFormatException out of processPreRendering,
			// since nothing here catches it.
			Long label_id = new Long(request.getParameter("LABEL_ID"));
			logger.log(Level.FINEST,"Input LabelID : {0}.", label_id);
			Row row = new Row("NCMLabel");
			row.set("LABEL_ID",label_id);
			DataObject dobj = persistence.get("NCMLabel",row);
			request.setAttribute("LABELNAME", dobj.getFirstValue("NCMLabel","LABEL_NAME"));
			request.setAttribute("DESCRIPTION", dobj.getFirstValue("NCMLabel","DESCRIPTION"));	
		}
	}
}
