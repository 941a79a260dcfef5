/*
 * Fills request attributes for the shared profile view before it renders. In add mode, chosen by
 * the view's ISADD parameter, it puts each profile's name and id on the request. Otherwise it
 * loads one profile by the PROFILEID parameter and exposes its name, description and a property
 * map in which masked fields hold a placeholder instead of their values. Loading is skipped when a
 * CREDENTIALMAP attribute is already on the request.
 */
package com.adventnet.ncm.client.admin.sharedprofile;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SharedProfileViewController extends DefaultViewController {

    private static Logger logger = Logger.getLogger(SharedProfileViewController.class.getName());

    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {

        Object credentialObject = request.getAttribute("CREDENTIALMAP");
        // Both branches end in the superclass call; only the attribute loading is skipped.
        if (credentialObject != null) {
            logger.log(Level.FINEST, "Shared Profile credential map is loaded already.");
            return super.processPreRendering(viewCtx, request, response, viewUrl);
        }
        setAttributesIntheContext(request, viewCtx);
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    public void setAttributesIntheContext(HttpServletRequest request, ViewContext viewCtx) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        // ISADD must be configured for the view, since a missing parameter comes back as null and
        // the equals call would then throw.
        String isadd = getAdditionalViewParams(viewCtx, "ISADD");
        if (isadd.equals("true")) {
            // Selects only the names and ids of all profiles, with no criteria, for the add form.
            SelectQuery sq1 = new SelectQueryImpl(new Table("NCMSharedProfile"));
            sq1.addSelectColumn(new Column("NCMSharedProfile", "PROFILENAME"));
            sq1.addSelectColumn(new Column("NCMSharedProfile", "PROFILEID"));
            DataObject profileNameDO = persistence.get(sq1);
            request.setAttribute("profileNameDO", profileNameDO);

        } else {
            // A missing or non-numeric PROFILEID throws here.
            Long profile_id = new Long(request.getParameter("PROFILEID"));
            logger.log(Level.FINEST, "Input SharedProfileID : {0}.", profile_id);
            DataObject dobj = getDO(profile_id);
            HashMap map = constructMap(dobj);
            logger.log(Level.FINEST, "Shared Profile Properties : {0}.", map);
            request.setAttribute("PROFILENAME", dobj.getFirstValue("NCMSharedProfile", "PROFILENAME"));
            request.setAttribute("PROFILEDESCRIPTION", dobj.getFirstValue("NCMSharedProfile", "DESCRIPTION"));
            request.setAttribute("PROFILEPROPERTIESMAP", map);
        }
    }

    /**
     * Maps each property name to a display value: a masked field with a non-empty value becomes
     * "not_to_display", an empty or null one becomes "", and a null value of any other field
     * becomes "". Example: a stored masked password "abc" shows as "not_to_display", which
     * SharedProfileUpdateAction drops on save if it comes back unchanged.
     */
    private HashMap constructMap(DataObject dobj) throws Exception

    {
        HashMap map = new HashMap();
        Iterator itr = dobj.getRows("NCMProfileProps");
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            String name = (String) row.get("PROPERTYNAME");
            String value = (String) row.get("PROPERTYVALUE");
            if (NCMClientUtil.getMaskedFields().contains(name)) {
                value = (value != null && value.length() > 0) ? "not_to_display" : "";
            }
            value = (value == null) ? "" : value;
            map.put(name, value);
        }
        return map;
    }

    /**
     * Returns the value of the first AdditionalViewParams row whose PARAMNAME matches, or null
     * when none does.
     */
    private String getAdditionalViewParams(ViewContext viewContext, String paramKey) throws Exception {
        DataObject viewConfigurationDO = viewContext.getModel().getViewConfiguration();
        Iterator it = viewConfigurationDO.getRows("AdditionalViewParams");

        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (paramKey.equals(row.get("PARAMNAME"))) {
                return (String) row.get("PARAMVALUE");
            }
        }
        return null;
    }

    private DataObject getDO(Long profile_id) throws Exception

    {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        SelectQuery sq = new SelectQueryImpl(new Table("NCMSharedProfile"));
        sq.addSelectColumn(new Column("NCMSharedProfile", "*"));
        sq.addSelectColumn(new Column("NCMProfileProps", "*"));
        // The left join keeps the profile row even when it has no property rows, so the name and
        // description can still be read.
        Join join1 = new Join("NCMSharedProfile", "NCMProfileProps", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN);
        sq.addJoin(join1);
        Criteria cri = new Criteria(new Column("NCMSharedProfile", "PROFILEID"), profile_id, QueryConstants.EQUAL);
        sq.setCriteria(cri);
        DataObject dobj = persistence.get(sq);
        return dobj;
    }
}
