/*
 * Sets the row filter of the device group's associated-devices view before the table is fetched.
 * When a numeric query ID is supplied, it uses the device chooser's matching-device criteria;
 * otherwise it uses the criteria of the selected group's stored select query. Either way, the
 * filter is combined by AND with the criteria of devices the login may access. If building that
 * filter fails, the user's device criteria alone are used, and then the superclass setCriteria
 * runs.
 */
package com.adventnet.ncm.client.devicegroup;

import com.adventnet.client.components.table.web.TableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeviceGroupTableRetrieverAction extends TableRetrieverAction{

	private static Logger logger = Logger.getLogger(DeviceGroupTableRetrieverAction.class.getName());
	
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            Persistence persistence = NCMLookupUtil.getInstance()
                    .getPersistence();
            NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
            HttpServletRequest request = viewCtx.getRequest();
            // new Boolean(null) yields false, so a missing parameter reads as false here.
            boolean isMatchingDevices = new Boolean(request.getParameter("IS_MATCHING_DEVICES")).booleanValue();
            Criteria dg_criteria = null;
            // The flag read above is always overwritten here: a numeric QUERYID sets matching
            // mode, while a missing parameter (toString on null throws) or a non-numeric one lands
            // in the catch and clears it.
            try {
                if (!request.getParameter("QUERYID").toString().equals(null)) {
                    Long qId = new Long(request.getParameter("QUERYID")
                            .toString());
                    isMatchingDevices = true;
                }
            } catch (Exception ex) {
                isMatchingDevices = false;
            }
            if (isMatchingDevices) {
                // Adds the criteria built from the request by the device chooser to the query; the
                // user criteria are then ANDed onto whatever criteria the query now holds.
                DeviceChooserUtil.getInstance().addCriteriaForDeviceByCriteria(
                        request, query);
                // Filtering the devices which are accessible to the
                // particular user
                Long loginID = ncmUserMgmtUtil.getLoginID(request);
                Criteria userDeviceCriteria = ncmUserMgmtUtil
                        .getDeviceCriteriaForUser(loginID);
                query
                        .setCriteria(query.getCriteria().and(
                                userDeviceCriteria));

            } else {
                // Resolves the group from DEVICE_GROUP_ID, reads its SELECTQUERYID, loads that
                // stored query and takes its criteria as the device filter; a missing or unknown
                // ID throws and falls to the outer catch.
                Long dg_id = new Long(request.getParameter("DEVICE_GROUP_ID"));

                Row row = new Row("NCMDeviceGroup");
                row.set("DEVICE_GROUP_ID", dg_id);
                row = persistence.get("NCMDeviceGroup", row).getFirstRow(
                        "NCMDeviceGroup");

                long sqID = (Long) row.get("SELECTQUERYID");
                SelectQuery sq = QueryUtil.getSelectQuery(sqID);
                dg_criteria = sq.getCriteria();
                // This branch filters by the analyzed login ID, while the matching branch above
                // uses getLoginID.
                Long loginID = ncmUserMgmtUtil.getAnalyzedLoginID(request);
                logger.log(Level.FINEST, "Analyzed Login id : {0}", loginID);
                logger.log(Level.FINEST, "DeviceGroup Info  : {0}", row);
                Criteria user_criteria = ncmUserMgmtUtil
                        .getDeviceCriteriaForUser(loginID);
                dg_criteria = user_criteria.and(dg_criteria);
                query.setCriteria(dg_criteria);
                logger.log(Level.FINE, "DeviceGroup Criteria for associated devices : {0}", dg_criteria);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting criteria in the DeviceGroupAssosciatedDevices view", e);
            // Without a usable group (the view shown without DEVICE_GROUP_ID) the user's own devices are listed.
            try {
                NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
                query.setCriteria(ncmUserMgmtUtil.getDeviceCriteriaForUser(ncmUserMgmtUtil.getLoginID(viewCtx.getRequest())));
            } catch (Exception ee) {
                // If even the fallback criteria cannot be built, the view cannot be filtered at
                // all, so the failure propagates as a RuntimeException instead of listing
                // unfiltered devices.
                throw new RuntimeException("Unable to set criteria for the DeviceGroupAssosciatedDevices view", ee);
            }
        }
        // Runs after whichever criteria were set, unless the fallback itself threw.
        super.setCriteria(query, viewCtx);
    }
}
