/*
 * Loads the data a label-association page needs for one configuration version. processPreRendering
 * queries that version together with its config file, owning resource and any labels already
 * attached. It then loads the NCMLabel table and stores the two DataObjects on the request as
 * labelInfoObject and labelListObject before the parent renders the view.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMAssociateLabelViewController extends DefaultViewController 
{
    private static Logger logger = Logger.getLogger(NCMAssociateLabelViewController.class.getName());
    
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        
        logger.log(Level.FINEST, "processPreRendering called in NCMAssociateLabelViewController");
        Map mp = request.getParameterMap();
        
        // Only the first VERSION_ID value is used; if the parameter is absent, the map returns
        // null and indexing it throws.
        String[] versionIds = (String[])mp.get("VERSION_ID");
        String versionId = versionIds[0];
        
        logger.log(Level.FINE, "Version Id : " + versionId);
                
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        // The query starts at NCMVersion and selects only the columns the page reads: the label
        // tables in full, plus version number, file id and type, and resource id and name.
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMVersion"));
        
        queryImpl.addSelectColumn(new Column("NCMLabel", "*"));
        queryImpl.addSelectColumn(new Column("NCMConfigFileVersionLabel", "*"));
        
        Column column = new Column("NCMVersion", "VERSION_ID");
        queryImpl.addSelectColumn(column);
        
        column = new Column("NCMVersion", "VERSION_NO");
        queryImpl.addSelectColumn(column);
        
        column = new Column("NCMConfigFile", "FILE_ID");
        queryImpl.addSelectColumn(column);
        
        column = new Column("NCMConfigFile", "FILE_TYPE");
        queryImpl.addSelectColumn(column);
        
        column = new Column("Resources", "RESOURCEID");
        queryImpl.addSelectColumn(column);
        
        column = new Column("Resources", "RESOURCENAME");
        queryImpl.addSelectColumn(column);
        
        // Inner joins tie the version to its config file and, through NCMResourceConfigFile, to
        // the resource, so a version missing any of these links yields no rows.
        Join join = new Join("NCMVersion", "NCMConfigFileVersion", new String[] { "VERSION_ID" }, new String[] { "VERSION_ID" }, Join.INNER_JOIN);
        queryImpl.addJoin(join);
        
        join = new Join("NCMConfigFileVersion", "NCMConfigFile", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, Join.INNER_JOIN);
        queryImpl.addJoin(join);
        
        join = new Join("NCMConfigFile", "NCMResourceConfigFile", new String[] { "FILE_ID" }, new String[] { "FILE_ID" }, Join.INNER_JOIN);
        queryImpl.addJoin(join);
        
        join = new Join("NCMResourceConfigFile", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN);
        queryImpl.addJoin(join);
        
        // Left joins keep the version row even when no label is attached to it, so the label
        // tables may be empty in the result.
        join = new Join("NCMVersion", "NCMConfigFileVersionLabel", new String[] { "VERSION_ID" }, new String[] { "VERSION_ID" }, Join.LEFT_JOIN);
        queryImpl.addJoin(join);
        
        join = new Join("NCMConfigFileVersionLabel", "NCMLabel", new String[] { "LABEL_ID" }, new String[] { "LABEL_ID" }, Join.LEFT_JOIN);
        queryImpl.addJoin(join);
        
        // new Long throws NumberFormatException on a non-numeric id, and that exception propagates
        // out of this method.
        Criteria criteria = new Criteria(new Column("NCMVersion", "VERSION_ID"), new Long(versionId), QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);
                
        DataObject dobj = persistence.get(queryImpl);
        logger.log(Level.FINEST, "Data Object : " + dobj);
        
        // This reads NCMLabel with a null Criteria, independent of the version query above; the
        // result becomes labelListObject.
        DataObject dobj1 = persistence.get("NCMLabel", (Criteria)null);
        logger.log(Level.FINEST, "List of Labels : " + dobj1);
        
        logger.log(Level.FINEST, "Merged DO : " + dobj);
        
        request.setAttribute("labelInfoObject", dobj);
        request.setAttribute("labelListObject", dobj1);
                        
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
}
