/*
 * Rebuilds per-subnet counts of IP addresses from IPResources, placing each address in every
 * SubNetwork whose HOSTIPSTART to HOSTIPEND range contains its ADDRINLONG.
 * updateIPAMSummary(netid) first runs a status pass that deletes and recreates IPAMSummary rows.
 * It then runs a reserved pass that adds RESERVED_ counts, DNS lookup counts and AD counts to
 * those rows, and finally refreshes license data. updateInventoryTable rebuilds Inventory rows
 * counted by OS name. A null NETID means all subnets throughout, and each public update holds the
 * class lock through static synchronized methods; with server role 2, deletions and updates are
 * also passed on through OputilsDistributionUtil.
 */
package com.adventnet.netutils.fw.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mickeyclient.oputils.SQLQueryAPI;
import com.adventnet.mickeyclient.oputils.TableDatasetModel;
import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.netutils.distribution.OputilsDistributionUtil;
import com.adventnet.netutils.fw.OpUtilsLicenseManager;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.opmanager.extranet.remote.communication.di.probe.RegionalLicenseListener;
import com.me.opmanager.extranet.utils.common.LicenseQueryUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs as a task for one subnet, or for all when built without an ID; run() itself is not
 * synchronized, so another static update can run between its two calls.
 */
public class IPAMSummaryUpdator implements Runnable {

    /**
     * Subnet whose summary and inventory run() rebuilds; null rebuilds every subnet.
     */
    Long netID = null;

    public IPAMSummaryUpdator() {
    }

    public IPAMSummaryUpdator(Long netId) {
        this.netID = netId;
    }

    private static Logger logger = Logger.getLogger(IPAMSummaryUpdator.class.getName());

    @Override
    public void run() {
        updateIPAMSummary(this.netID);
        updateInventoryTable(this.netID);
    }

    /**
     * Full rebuild of both tables for every subnet, summary first, with the class lock held across
     * both calls because the nested synchronized calls re-enter the same lock.
     */
    public static synchronized void updateIPAddressSummary() {
        updateIPAMSummary();
        updateInventoryTable();
    }

    public static synchronized void updateInventoryTable() {
        updateInventoryTable(null);
    }

    //all netids summary update 
    public static synchronized void updateIPAMSummary() {
        updateIPAMSummary(null);
    }

    /**
     * Builds SQL returning NETID, the status DESCRIPTION aliased AVAILABILITY and an IP count per
     * group. The branches below filter on netid, on RESERVED_STATUS "3", on both, or on neither,
     * in which case no criteria is set. On a QueryConstructionException the warning is logged and
     * the empty string is returned.
     */
    private static String getSelectQuery(Long netid, boolean isReservedStaticSummary) {
        String query = "";
        try {
            //counts the IPs of each subnet grouped by their status description
            SelectQuery selquery = new SelectQueryImpl(new Table("IPResources"));
            selquery.addSelectColumn(new Column("SubNetwork", "NETID"));
            selquery.addSelectColumn(new Column("IntegerCategorySet", "DESCRIPTION", "AVAILABILITY"));
            selquery.addSelectColumn(new Column(null, "*").count());

            // Status codes become text through IntegerCategorySet rows of set IPResources_STATUS;
            // an IP whose STATUS has no such row is dropped by the inner join and counted nowhere.
            Criteria joinCriteria = new Criteria(new Column("IPResources", "STATUS"), new Column("IntegerCategorySet", "INTVAL"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("IntegerCategorySet", "SETNAME"), "IPResources_STATUS", QueryConstants.EQUAL));
            selquery.addJoin(new Join("IPResources", "IntegerCategorySet", joinCriteria, Join.INNER_JOIN));
            // Range join: an IP is counted in every subnet whose host range contains its numeric
            // address, so an address inside overlapping ranges is counted once per range.
            joinCriteria = new Criteria(new Column("IPResources", "ADDRINLONG"), new Column("SubNetwork", "HOSTIPSTART"), QueryConstants.GREATER_EQUAL);
            joinCriteria = joinCriteria.and ( new Criteria(new Column("IPResources", "ADDRINLONG"), new Column("SubNetwork", "HOSTIPEND"), QueryConstants.LESS_EQUAL));
            selquery.addJoin(new Join("IPResources", "SubNetwork", joinCriteria, Join.INNER_JOIN));

            if (netid != null && isReservedStaticSummary) {
                Criteria criteria = new Criteria(new Column("SubNetwork", "NETID"), netid, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(new Column("IPResources", "RESERVED_STATUS"), "3", QueryConstants.EQUAL));
                selquery.setCriteria(criteria);
            } else if (netid != null && !isReservedStaticSummary) {
                Criteria criteria = new Criteria(new Column("SubNetwork", "NETID"), netid, QueryConstants.EQUAL);
                selquery.setCriteria(criteria);
            } else if (netid == null && isReservedStaticSummary) {
                Criteria criteria = new Criteria(new Column("IPResources", "RESERVED_STATUS"), "3", QueryConstants.EQUAL);
                selquery.setCriteria(criteria);
            }
            // COLOR is grouped but not selected, so one description with two colors gives two
            // result rows for the same NETID, and getIPAMSumarryDO keeps the count from the later
            // one.
            List groupList = new ArrayList();
            groupList.add(new Column("IntegerCategorySet", "DESCRIPTION"));
            groupList.add(new Column("IntegerCategorySet", "COLOR"));
            groupList.add(new Column("SubNetwork", "NETID"));
            selquery.setGroupByClause(new GroupByClause(groupList));
            query = RelationalAPI.getInstance().getSelectSQL(selquery);
        } catch (QueryConstructionException ex) {
            logger.log(Level.WARNING, "QueryConstructionException() getSelectQuery() : {0}  ", ex);
        }
        return query;
    }

    /**
     * Writes DNS lookup counts into IPAMSummary rows; query must return NETID, a numeric
     * DNS_LOOKUP_STATUS and a count, as built in updateIPAMSummary. Statuses 1 to 5 each map to a
     * DNS_ column, so status 4 with a count of 12 sets DNS_FORWARD_MISMATCH to 12. The given
     * object is changed in place; only when data.size reports -1 are rows reloaded with
     * subNetCriteria, and then only the returned object carries the changes. Exceptions are logged
     * and data is returned.
     */
    private static synchronized DataObject updateDataObject(DataObject data, String query, Criteria subNetCriteria) throws Exception {
        try {
            TableDatasetModel tdm = SQLQueryAPI.getAsTableModel(query, null);
            // A null or empty result leaves data unchanged.
            if (tdm != null && tdm.getRowCount() > 0) {
                if (data.size("IPAMSummary") == -1) {
                    SelectQuery selectquery = new SelectQueryImpl(new Table("IPAMSummary"));
                    selectquery.addSelectColumn(new Column(null, "*"));
                    if (subNetCriteria != null) {
                        selectquery.setCriteria(subNetCriteria);
                    }
                    data = DataAccess.get(selectquery);
                }
                for (int i = 0; i < tdm.getRowCount(); i++) {
                    Long netID = (Long) tdm.getValueAt(i, 0);
                    Criteria criteria = new Criteria(new Column("IPAMSummary", "NETID"), netID, QueryConstants.EQUAL);
                    Row ipSummaryRow = data.getRow("IPAMSummary", criteria);
                    // A NETID with no summary row is skipped, and later result rows are still
                    // applied.
                    if (ipSummaryRow == null) {
                        continue;
                    }
                    int status = ((Number) tdm.getValueAt(i, 1)).intValue();
                    // Default for any status outside 1 to 5; status 6 never arrives from the
                    // caller's query, which excludes it.
                    String availability = "DNS_REVERSE_FAIL";
                    Integer value = Integer.parseInt("" + tdm.getValueAt(i, 2));
                    if (status == 1) {
                        availability = "DNS_NA";
                    } else if (status == 2) {
                        availability = "DNS_REVERSE_FAIL";
                    } else if (status == 4) {
                        availability = "DNS_FORWARD_MISMATCH";
                    } else if (status == 3) {
                        availability = "DNS_FORWARD_FAIL";
                    }
                    if (status == 5) {
                        availability = "DNS_SUCCESS";
                    }
                    ipSummaryRow.set(availability.toUpperCase(), value);
                    data.updateRow(ipSummaryRow);
                }
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "updateDataObject() Exception  : {0}  ", e);
        }
        return data;
    }

    /**
     * Runs the status-count query and returns IPAMSummary rows with one column per status
     * description set to its count, without saving. In the status pass, existing rows for
     * subNetCriteria are deleted first, so the reload finds none and every row is recreated. In
     * the reserved pass, rows are kept and columns get the RESERVED_ prefix, so a "Not Scanned"
     * count of 7 sets RESERVED_NOTSCAN to 7.
     */
    private static synchronized DataObject getIPAMSumarryDO(String query, Criteria subNetCriteria, boolean isReservedStaticSummary) throws Exception {
        TableDatasetModel tdm = SQLQueryAPI.getAsTableModel(query, null);
        // With no result rows nothing is deleted and an empty DataObject comes back, so the stored
        // summary rows stay as they were.
        if (tdm != null && tdm.getRowCount() > 0) {
            String preFixTxt = "";//for ReservedStaticSummary ip's this pre fix text will be used
            SelectQuery selectquery = new SelectQueryImpl(new Table("IPAMSummary"));
            selectquery.addSelectColumn(new Column(null, "*"));
            if (subNetCriteria != null) {
                selectquery.setCriteria(subNetCriteria);
            }
            if (isReservedStaticSummary) {
                preFixTxt = "RESERVED_";
            } else {
                // The delete must come before the reload below; in the other order, old rows with
                // counts for statuses no longer present would be loaded and saved again.
                DataAccess.delete("IPAMSummary", subNetCriteria);
                // With server role 2 the same rows are deleted centrally too.
                if (NmsUtil.getServerRole() == 2) {
                    new OputilsDistributionUtil().deleteSPMDataInCentral(subNetCriteria);
                }
            }
            DataObject dataObject = DataAccess.get(selectquery);
            for (int i = 0; i < tdm.getRowCount(); i++) {
                Long netID = (Long) tdm.getValueAt(i, 0);
                Criteria criteria = new Criteria(new Column("IPAMSummary", "NETID"), netID, QueryConstants.EQUAL);
                Row ipSummaryRow = dataObject.getRow("IPAMSummary", criteria);
                // A subnet not yet summarised gets a new row holding only NETID; its counts are
                // filled from this and later result rows with the same NETID.
                if (ipSummaryRow == null) {
                    ipSummaryRow = new Row("IPAMSummary");
                    ipSummaryRow.set("NETID", netID);
                    dataObject.addRow(ipSummaryRow);
                    // Each time a row is added with server role 2, the whole DataObject, including
                    // rows added earlier, is passed to addIPAMDataObjectToCentral.
                    if (NmsUtil.getServerRole() == 2) {
                        new OputilsDistributionUtil().addIPAMDataObjectToCentral(dataObject);
                    }
                }
                // The description text becomes the column name, so each status description must
                // name an IPAMSummary column once upper-cased and prefixed.
                String availability = "" + tdm.getValueAt(i, 1);
                Integer value = Integer.parseInt("" + tdm.getValueAt(i, 2));
                if (availability.equalsIgnoreCase("Not Scanned")) {
                    availability = "NOTSCAN";
                }
                availability = preFixTxt + availability;
                ipSummaryRow.set(availability.toUpperCase(), value);
                dataObject.updateRow(ipSummaryRow);
            }
            return dataObject;
        }
        return DataAccess.constructDataObject();
    }

    //one netID summary update when netid param is sent nothing means all netid summary update
    public static synchronized void updateIPAMSummary(Long netid) {
        // The status pass must run first: it deletes and recreates the rows, and the reserved pass
        // then adds RESERVED_, DNS and AD values to them; reversed, the delete would discard those
        // values.
        updateIPAMSummary(netid, false);
        updateIPAMSummary(netid, true);
        // License data is refreshed once after both passes: with server role 2 it is sent through
        // RegionalLicenseListener, otherwise the local IPAM license cache is updated.
        if (NmsUtil.getServerRole() == 2) {
            int requestId = LicenseQueryUtil.getInstance().getRequestId();
            RegionalLicenseListener.getInstance().sendLicenseDataToNOC(9, requestId, 13);
        } else {
            OpUtilsLicenseManager.updateIPAMLicenseCache();
        }
    }

    //one netID summary update when netid param is sent nothing means all netid summary update
    public static synchronized void updateIPAMSummary(Long netid, boolean isReservedStaticSummary) {
        // Runs one pass for netid, or for every subnet when it is null. Both passes compute totals
        // from column positions and save; the reserved pass then reloads the rows, adds DNS lookup
        // and AD counts and saves again. Any exception is logged and ends the pass, so steps after
        // the failing one, including their saves, do not run.
        try {
            Criteria subNetCriteria = null;
            if (netid != null) {
                subNetCriteria = new Criteria(new Column("IPAMSummary", "NETID"), netid, QueryConstants.EQUAL);
            }
            String query = getSelectQuery(netid, isReservedStaticSummary);
            DataObject dataObject = getIPAMSumarryDO(query, subNetCriteria, isReservedStaticSummary);
            Iterator iterator = dataObject.getRows("IPAMSummary");
            while (iterator.hasNext()) {
                Row ipSumRow = (Row) iterator.next();
                if (isReservedStaticSummary) {
                    // RESERVED is the sum of the values at row positions 10 to 13; each must hold
                    // a non-null Integer for the cast to succeed.
                    int total = ((Integer) ipSumRow.get(11)).intValue() + ((Integer) ipSumRow.get(12)).intValue() + ((Integer) ipSumRow.get(10)).intValue() + ((Integer) ipSumRow.get(13)).intValue();
                    ipSumRow.set("RESERVED", new Integer(total));
                } else {
                    // TOTAL is the sum of positions 2 to 6, and position 21 gets position 2 as a
                    // percentage of that total from getIPUsage; for example, 37 at position 2 with
                    // a total of 254 gives 14.57.
                    int total = ((Integer) ipSumRow.get(2)).intValue() + ((Integer) ipSumRow.get(3)).intValue() + ((Integer) ipSumRow.get(5)).intValue() + ((Integer) ipSumRow.get(4)).intValue() + ((Integer) ipSumRow.get(6)).intValue();
                    ipSumRow.set("TOTAL", new Integer(total));
                    ipSumRow.set(21, IPAMSummaryUpdator.getIPUsage(((Integer) ipSumRow.get(2)).intValue(), total));
                }
                dataObject.updateRow(ipSumRow);
            }
            if (dataObject != null) {
                DataAccess.update(dataObject);
            }
            if (isReservedStaticSummary) {
                //adding DNS lookup data object in IPAMSummary
                SelectQuery selquery = new SelectQueryImpl(new Table("IPResources"));
                selquery.addSelectColumn(new Column("SubNetwork", "NETID"));
                selquery.addSelectColumn(new Column("IPResources", "DNS_LOOKUP_STATUS"));
                selquery.addSelectColumn(new Column(null, "*").count());
                Criteria joinCriteria = new Criteria(new Column("IPResources", "ADDRINLONG"),
                        new Column("SubNetwork", "HOSTIPSTART"), QueryConstants.GREATER_EQUAL);
                joinCriteria = joinCriteria.and(new Criteria(new Column("IPResources", "ADDRINLONG"),
                        new Column("SubNetwork", "HOSTIPEND"), QueryConstants.LESS_EQUAL));
                selquery.addJoin(new Join("IPResources", "SubNetwork", joinCriteria, Join.INNER_JOIN));
                Criteria criteria = new Criteria(new Column("IPResources", "DNS_LOOKUP_STATUS"), "6", QueryConstants.NOT_EQUAL);
                if (netid != null) {
                    criteria = criteria.and(new Criteria(new Column("SubNetwork", "NETID"), netid, QueryConstants.EQUAL));
                }
                selquery.setCriteria(criteria);
                List groupList = new ArrayList();
                groupList.add(new Column("IPResources", "DNS_LOOKUP_STATUS"));
                groupList.add(new Column("SubNetwork", "NETID"));
                selquery.setGroupByClause(new GroupByClause(groupList));
                query = RelationalAPI.getInstance().getSelectSQL(selquery);
                SelectQuery selectquery = new SelectQueryImpl(new Table("IPAMSummary"));
                selectquery.addSelectColumn(new Column(null, "*"));
                if (subNetCriteria != null) {
                    selectquery.setCriteria(subNetCriteria);
                }
                // Rows are read again after the save above, so the DNS and AD values are set on
                // the stored state. Both helpers change this object in place unless they reload,
                // and their return values are not used.
                dataObject = DataAccess.get(selectquery);
                updateDataObject(dataObject, query, subNetCriteria);
                // Passing netid limits the AD count to that subnet; with null, every subnet's row
                // in this object is recomputed.
                updateDataObjectforAD(dataObject, netid, subNetCriteria);
                if (NmsUtil.getServerRole() == 2) {
                    // Every IPAMSummary row is sent on, each matched by its own NETID.
                    Iterator rowItr = dataObject.getRows("IPAMSummary");
                    while (rowItr.hasNext()) {
                        Row row = (Row) rowItr.next();
                        List allCol = row.getColumns();
                        Iterator itr = allCol.iterator();
                        // Each update sets every column of the row to its current value and
                        // matches on the row's NETID, so each one sent carries the full row.
                        UpdateQuery updateQuery = new UpdateQueryImpl("IPAMSummary");
                        while (itr.hasNext()) {
                            String columnName = (String) itr.next();
                            updateQuery.setUpdateColumn(columnName, row.get(columnName));
                        }
                        updateQuery.setCriteria(new Criteria(new Column("IPAMSummary", "NETID"), row.get("NETID"), QueryConstants.EQUAL));
                        new OputilsDistributionUtil().updateSPMDataUpdQu(updateQuery);
                    }
                }
            }
            // This second save stores the DNS and AD values; in the status pass it saves the same
            // object again.
            if (dataObject != null) {
                DataAccess.update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "updateIPAMSummary() Exception :   ", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns usedCnt as a percentage of totalCount, rounded to two decimals by DecimalFormat's
     * default half-even rounding; zero in either argument returns 0. For example, 37 of 254 gives
     * 14.5669..., formatted as "14.57" and parsed to 14.57. Locale.ROOT fixes '.' as the decimal
     * separator, so Float.parseFloat can read the text under any default locale. Values under 10
     * get a leading zero, as in "05.50", which parses to 5.5.
     */
    public static Float getIPUsage(int usedCnt, int totalCount) {
        Float currentIPUsage = new Float(0);
        try {
            if (usedCnt == 0 || totalCount == 0) {
                return currentIPUsage;
            }
            float count = (Float.parseFloat(usedCnt + "") * 100) / Float.parseFloat(totalCount + "");
            DecimalFormat format = new DecimalFormat("00.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
            currentIPUsage = Float.parseFloat(format.format(count));
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.WARNING, "getIPUsage : NumberFormatException occured : {0}", e);
        }
        return currentIPUsage;
    }

    //one netID Inventory table update when netid param is sent nothing means all netid Inventory table update
    public static synchronized void updateInventoryTable(Long netid) {
        // Rebuilds Inventory rows counting IPs per subnet per OS name, for netid or for all
        // subnets when it is null. When the count query returns rows, the matching Inventory rows
        // are deleted, recreated from the result and saved. With server role 1 or 2, IPAMAPIUtil's
        // OS type and NIC type counts are then called. An empty result leaves the stored Inventory
        // rows as they are, and exceptions are only logged.
        try {
            String query = "";
            SelectQuery selquery = new SelectQueryImpl(new Table("IPResources"));
            selquery.addSelectColumn(new Column("SubNetwork", "NETID"));
            selquery.addSelectColumn(new Column("OSType", "OSNAME"));
            selquery.addSelectColumn(new Column(null, "*").count());
            selquery.addSelectColumn(new Column("OSType", "BASE_TYPE"));
            // Left joins keep IPs that have no extension or OS row; these come back with a null
            // OSNAME and BASE_TYPE and are counted as Unknown below.
            selquery.addJoin(new Join("IPResources", "IPResourcesExt", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
            selquery.addJoin(new Join("IPResourcesExt", "OSType", new String[]{"OSID"}, new String[]{"OSID"}, Join.LEFT_JOIN));
            Criteria joinCriteria = new Criteria(new Column("IPResources", "ADDRINLONG"),
                    new Column("SubNetwork", "HOSTIPSTART"), QueryConstants.GREATER_EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("IPResources", "ADDRINLONG"),
                    new Column("SubNetwork", "HOSTIPEND"), QueryConstants.LESS_EQUAL));

            selquery.addJoin(new Join("IPResources", "SubNetwork", joinCriteria, Join.INNER_JOIN));
            List groupList = new ArrayList();
            groupList.add(new Column("OSType", "OSNAME"));
            groupList.add(new Column("OSType", "BASE_TYPE"));
            groupList.add(new Column("SubNetwork", "NETID"));
            selquery.setGroupByClause(new GroupByClause(groupList));
            selquery.addSortColumn(new SortColumn(new Column("SubNetwork", "NETID"), true));
            Criteria cri = null;
            if (netid != null) {
                // The SubNetwork criteria limits the count query, and the Inventory criteria
                // limits both the delete and the reload to the same subnet.
                selquery.setCriteria(new Criteria(new Column("SubNetwork", "NETID"), netid, QueryConstants.EQUAL));
                cri = new Criteria(new Column("Inventory", "NETID"), netid, QueryConstants.EQUAL);
            }
            query = RelationalAPI.getInstance().getSelectSQL(selquery);
            TableDatasetModel tdm = SQLQueryAPI.getAsTableModel(query, null);
            if (tdm != null && tdm.getRowCount() > 0) {
                SelectQuery selectquery = new SelectQueryImpl(new Table("Inventory"));
                selectquery.addSelectColumn(new Column(null, "*"));
                if (cri != null) {
                    selectquery.setCriteria(cri);
                }
                // The delete runs before the reload, so the loaded object starts without the
                // affected rows and every count below comes from the query result alone.
                DataAccess.delete("Inventory", cri);
                DataObject dataObject = DataAccess.get(selectquery);
                for (int i = 0; i < tdm.getRowCount(); i++) {
                    Long netID = (Long) tdm.getValueAt(i, 0);
                    // String concatenation turns a null OSNAME into the text "null", which the
                    // check below maps to Unknown.
                    String type = "" + tdm.getValueAt(i, 1);
                    if (type == null || type.trim().equalsIgnoreCase("null")) {
                        type = "Unknown";
                    }
                    Criteria criteria = new Criteria(new Column("Inventory", "NETID"), netID, QueryConstants.EQUAL);
                    Criteria criteria1 = new Criteria(new Column("Inventory", "TYPE"), type, QueryConstants.EQUAL);
                    criteria = criteria.and(criteria1);
                    // Rows are keyed by NETID and TYPE only. An OS name that occurs with two base
                    // types, or a null name next to a literal "Unknown", collapses into one row
                    // whose count is the sum and where the last base type wins.
                    Row ipSummaryRow = dataObject.getRow("Inventory", criteria);
                    int prevCount = 0;
                    if (ipSummaryRow == null) {
                        ipSummaryRow = new Row("Inventory");
                        ipSummaryRow.set("NETID", netID);
                        ipSummaryRow.set("TYPE", type);
                        dataObject.addRow(ipSummaryRow);
                    } else {
                        prevCount = ((Number) ipSummaryRow.get("COUNT")).intValue();
                    }
                    Integer value = prevCount + Integer.parseInt("" + tdm.getValueAt(i, 2));
                    // A null BASE_TYPE is stored as the key opu.common.Unknown instead of null.
                    String baseType = (String) tdm.getValueAt(i, 3);
                    if (baseType == null) {
                        baseType = "opu.common.Unknown";
                    }
                    ipSummaryRow.set("TYPE", type);
                    ipSummaryRow.set("COUNT", value);
                    ipSummaryRow.set("BASE_TYPE", baseType);
                    dataObject.updateRow(ipSummaryRow);
                }
                DataAccess.update(dataObject);
                if (NmsUtil.getServerRole() == 1 || NmsUtil.getServerRole() == 2) {
                    IPAMAPIUtil ipamAPIUtil = new IPAMAPIUtil();
                    ipamAPIUtil.getOSTypeCount();
                    ipamAPIUtil.getNictypeCount();

                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "updateInventoryTable() Exception :   ", e);
        }
    }

    /**
     * Sets PART_AD to the number of IPs with an AD_ID and PART_NON_AD to SUBNET_SIZE minus that
     * number. For example, a size of 254 with 10 AD entries gives 244. With null data or a null
     * netID every subnet is recomputed; otherwise only netID is.
     */
    public static synchronized DataObject updateDataObjectforAD(DataObject data, Long netID, Criteria subNetCriteria) {
        try {
            String query = "";
            SelectQuery selquery = new SelectQueryImpl(new Table("SubNetwork"));
            selquery.addSelectColumn(new Column("SubNetwork", "NETID"));
            selquery.addSelectColumn(new Column("SubNetwork", "SUBNET_SIZE"));
            // COUNT over AD_ID counts only non-null values, and the left join's extra condition
            // leaves AD_ID null for IPs without an AD entry, so adCount counts IPs with an AD
            // entry while every IP still keeps its subnet in the result.
            selquery.addSelectColumn(new Column("IPResourcesExt", "AD_ID").count());
            Criteria joinCriteria = new Criteria(new Column("IPResources", "ADDRINLONG"),
                    new Column("SubNetwork", "HOSTIPSTART"), QueryConstants.GREATER_EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("IPResources", "ADDRINLONG"),
                    new Column("SubNetwork", "HOSTIPEND"), QueryConstants.LESS_EQUAL));
            // With the inner join by address range, a subnet with no IP resources returns no row,
            // so its PART_AD and PART_NON_AD stay unchanged.
            selquery.addJoin(new Join("SubNetwork", "IPResources", joinCriteria, Join.INNER_JOIN));
            joinCriteria = new Criteria(new Column("IPResources", "RESOURCEID"), new Column("IPResourcesExt", "RESOURCEID"), QueryConstants.EQUAL);
            joinCriteria = joinCriteria.and(new Criteria(new Column("IPResourcesExt", "AD_ID"), null, QueryConstants.NOT_EQUAL));
            selquery.addJoin(new Join("IPResources", "IPResourcesExt", joinCriteria, Join.LEFT_JOIN));
            List groupList = new ArrayList();
            groupList.add(new Column("SubNetwork", "NETID"));
            groupList.add(new Column("SubNetwork", "SUBNET_SIZE"));
            selquery.setGroupByClause(new GroupByClause(groupList));
            selquery.addSortColumn(new SortColumn(new Column("SubNetwork", "NETID"), true));
            // All-subnets branch: works on the given rows, or on all IPAMSummary rows loaded when
            // data is null, skips any NETID without a summary row and saves nothing.
            if (data == null || netID == null) {
                SelectQuery selectquery = new SelectQueryImpl(new Table("IPAMSummary"));
                selectquery.addSelectColumn(new Column(null, "*"));
                data = data != null ? data : DataAccess.get(selectquery);
                query = RelationalAPI.getInstance().getSelectSQL(selquery);
                TableDatasetModel tdm = SQLQueryAPI.getAsTableModel(query, null);
                if (tdm != null && tdm.getRowCount() > 0) {
                    for (int i = 0; i < tdm.getRowCount(); i++) {
                        Long netid = (Long) tdm.getValueAt(i, 0);
                        // Column 1 is SUBNET_SIZE rather than a count of IPs, so the non-AD figure
                        // also covers addresses that have no IPResources row.
                        Long count = (Long) tdm.getValueAt(i, 1);
                        Number adCount = (Number) tdm.getValueAt(i, 2);
                        Long nonADCount = count - adCount.longValue();
                        Criteria criteria = new Criteria(new Column("IPAMSummary", "NETID"), netid, QueryConstants.EQUAL);
                        Row ipSummaryRow = data.getRow("IPAMSummary", criteria);
                        if (ipSummaryRow != null) {
                            ipSummaryRow.set("PART_AD", adCount);
                            ipSummaryRow.set("PART_NON_AD", nonADCount);
                            data.updateRow(ipSummaryRow);
                        }
                    }
                }
                return data;
            }
            // Single-subnet branch: when data holds no IPAMSummary rows, the subnet's row is
            // loaded, and if there is none the method returns without running the count query.
            if (data.size("IPAMSummary") <= 0) {
                SelectQuery selectquery = new SelectQueryImpl(new Table("IPAMSummary"));
                selectquery.addSelectColumn(new Column(null, "*"));
                if (subNetCriteria != null) {
                    selectquery.setCriteria(subNetCriteria);
                }
                data = DataAccess.get(selectquery);
                Row ipSummaryRow = data.getRow("IPAMSummary", subNetCriteria);
                if (ipSummaryRow == null) {
                    return data;
                }
            }
            // Limiting the query to netID, grouped by NETID and SUBNET_SIZE, yields at most one
            // row, so only the first result row is read.
            selquery.setCriteria(new Criteria(new Column("SubNetwork", "NETID"), netID, QueryConstants.EQUAL));
            query = RelationalAPI.getInstance().getSelectSQL(selquery);

            TableDatasetModel tdm = SQLQueryAPI.getAsTableModel(query, null);
            if (tdm == null || tdm.getRowCount() <= 0) {
                return data;
            }
            Long netid = (Long) tdm.getValueAt(0, 0);
            Long count = (Long) tdm.getValueAt(0, 1);
            // The count is read through its string form, so any numeric type the result holds
            // parses into an Integer.
            Integer adCount = Integer.parseInt("" + tdm.getValueAt(0, 2));
            Long nonADCount = count - adCount;

            Criteria criteria = new Criteria(new Column("IPAMSummary", "NETID"), netid, QueryConstants.EQUAL);
            Row ipSummaryRow = data.getRow("IPAMSummary", criteria);
            if (ipSummaryRow != null) {
                ipSummaryRow.set("PART_AD", adCount);
                ipSummaryRow.set("PART_NON_AD", nonADCount);
                data.updateRow(ipSummaryRow);
                return data;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "updateDataObjectforAD() Exception  : {0}  ", e);
        }
        return data;
    }

}
