/*
 * Builds a network inventory report as a Vector with one HashMap per device. A first query selects
 * the resources that match the caller's criteria, joined to their component, interface and IPv4
 * address rows. For each of those resources, a second query keyed on its RESOURCEID fetches device
 * details, vendor, backup state, custom columns, end-of-life dates and, when the device type maps
 * to a hardware table, that table's row. Each map holds fixed string keys plus a hardware value
 * map and an ordered sequence list. getIpAddress reads from the first query's DataObject, because
 * only that result carries the interface and address rows.
 */
package com.adventnet.ncm.reporting.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenerateNetworkInventoryReport {

    private Logger logger = Logger.getLogger(GenerateNetworkInventoryReport.class.getName());

    /**
     * The caller's criteria becomes the whole criteria of the first query, so it may test columns
     * of any table joined there. A null criteria is passed through unchanged. If nothing matches,
     * the method returns an empty Vector. Any persistence or lookup exception propagates to the
     * caller, and rows already built are discarded.
     */
    public Vector generateReport(Criteria reportCriteria) throws Exception {
        logger.log(Level.FINE, "generateReport called in GenerateNetworkInventoryReport");
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        ReportUtils.getInstance();
        Vector tableData = new Vector();
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("Resources", "*"));
        sq.addSelectColumn(new Column("NEComponent", "*"));
        sq.addSelectColumn(new Column("NEInterface", "*"));
        sq.addSelectColumn(new Column("IPv4Address", "*"));
        sq.addSelectColumn(new Column("NCMResourceCustomColumn", "*"));
        sq.addSelectColumn(new Column("NCMDeviceEOL", "*"));
        // These inner joins mean a resource is reported only if it has an NCMResourcesInfo row and
        // at least one component whose interface carries an IPv4 address. The left joins further
        // down keep resources that have no custom-column or EOL row.
        Join join = new Join("Resources", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        join = new Join("Resources", "NEComponent", new String[]{"RESOURCEID"}, new String[]{"NETWORKELEMENTID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        join = new Join("NEComponent", "NEInterface", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        join = new Join("NEInterface", "IPv4Address", new String[]{"NEINTERFACEADDRESSID"}, new String[]{"ADDRESSID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        join = new Join("Resources", "NCMResourceCustomColumn", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sq.addJoin(join);
        join = new Join("Resources", "NCMDeviceEOL", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sq.addJoin(join);
        // The query requests ascending order by resource name; the rows are later read back
        // through getRows.
        SortColumn sc = new SortColumn("Resources", "RESOURCENAME", true);
        sq.addSortColumn(sc);
        sq.setCriteria(reportCriteria);
        DataObject assignedResourcesDO = persistence.get(sq);
        logger.log(Level.FINEST, "Devices for which reports to be generated : " + assignedResourcesDO);
        List resourceIDList = new ArrayList();
        Iterator resourceIdItr = assignedResourcesDO.getRows("Resources");
        while (resourceIdItr.hasNext()) {
            resourceIDList.add(((Row) resourceIdItr.next()).get("RESOURCEID"));
        }
        Row resourceRow = null;
        String personality = null;
        Iterator resourceRowItr = assignedResourcesDO.getRows("Resources");
        while (resourceRowItr.hasNext()) {
            resourceRow = (Row) resourceRowItr.next();
            personality = (String) resourceRow.get("DISPLAYTYPE");
            NCMClientUtil ncmClientUtil = NCMClientUtil.getInstance();
            String hardwareTableName = ncmClientUtil.getHardwareTableNameForPersonality(personality);
            // The literal "UnknowTableName" is the value compared here to mean the device type has
            // no hardware table. When it matches, the hardware columns and join below are left out
            // and HARDWARE_MAP stays empty.
            boolean isHardwareInfoAvailable = hardwareTableName.equals("UnknowTableName") ? false : true;
            logger.log(Level.FINEST, "HardwareTableName is : " + hardwareTableName);
            logger.log(Level.FINEST, "Hardware info availability : " + isHardwareInfoAvailable);
            logger.log(Level.FINEST, "Going to retrieve data for the devicetype '" + personality + "', TableName : '" + hardwareTableName + "'.");
            HashMap rowData = new HashMap();
            // A fresh query is built for each device, so a report over N devices runs N+1 queries.
            sq = new SelectQueryImpl(new Table("Resources"));
            sq.addSelectColumn(new Column("NEDetails", "*"));
            sq.addSelectColumn(new Column("NCMResource", "*"));
            if (isHardwareInfoAvailable) {
                sq.addSelectColumn(new Column(hardwareTableName, "*"));
            }
            sq.addSelectColumn(new Column("NCMVendor", "*"));
            sq.addSelectColumn(new Column("NCMOperationStateHolder", "*"));
            sq.addSelectColumn(new Column("NCMResourceCustomColumn", "*"));
            sq.addSelectColumn(new Column("NCMDeviceEOL", "*"));
            join = new Join("Resources", "NEDetails", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            join = new Join("Resources", "NCMResource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            if (isHardwareInfoAvailable) {
                // This is an inner join, so the per-device result holds rows only when the device
                // also has a row in its hardware table.
                join = new Join("Resources", hardwareTableName, new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
                sq.addJoin(join);
            }
            join = new Join("Resources", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            join = new Join("NCMResourcesInfo", "NCMVendorDevice", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            join = new Join("NCMVendorDevice", "NCMVendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            join = new Join("Resources", "NCMOperationStateHolder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            join = new Join("Resources", "NCMResourceCustomColumn", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
            sq.addJoin(join);
            join = new Join("Resources", "NCMDeviceEOL", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
            sq.addJoin(join);
            // Restricting the query to this one RESOURCEID is what lets the getRow and
            // getFirstValue calls below return this device's rows, not another device's.
            Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            DataObject resourceDO = persistence.get(sq);

            Row extendedRow = resourceDO.getRow("NCMResource");
            Row vendorRow = resourceDO.getRow("NCMVendor");
            Row customColumnRow = resourceDO.getRow("NCMResourceCustomColumn");
            Row eolRow = resourceDO.getRow("NCMDeviceEOL");

            // The cast unboxes the stored Long. A value of -1 keeps the "Not Backedup" text; any
            // other value is formatted as a date by NCMClientUtil.
            long backupTime = (Long) resourceDO.getFirstValue("NCMOperationStateHolder", "LASTBACKUPOPERATIONTIME");
            String systemDescription = (String) resourceDO.getFirstValue("NEDetails", "SYSTEMDESCRIPTION");
            String systemLocation = (String) resourceDO.getFirstValue("NEDetails", "SYSTEMLOCATION");
            String lastBackedupTime = "Not Backedup";
            // A missing description or location is shown as "Not Available" rather than stored as
            // null.
            systemDescription = (systemDescription == null) ? "Not Available" : systemDescription;
            systemLocation = (systemLocation == null) ? "Not Available" : systemLocation;
            if (backupTime != -1) {
                lastBackedupTime = NCMClientUtil.getInstance().getFormatedDateString(backupTime);
            }

            // The address comes from the first query's DataObject, since the per-device query does
            // not join the interface or address tables.
            rowData.put("IPADDRESS", getIpAddress(assignedResourcesDO, resourceRow));
            rowData.put("RESOURCEID", (Long) resourceRow.get("RESOURCEID"));
            rowData.put("HOSTNAME", (String) resourceRow.get("RESOURCENAME"));
            rowData.put("DEVICETYPE", personality);
            rowData.put("VENDOR", (String) vendorRow.get("VENDORNAME"));
            rowData.put("SERIES", (String) extendedRow.get("SERIES"));
            rowData.put("MODEL", (String) extendedRow.get("MODEL"));
            rowData.put("OSTYPE", (String) extendedRow.get("OSTYPE"));
            rowData.put("OSVERSION", (String) extendedRow.get("OSVERSION"));
            rowData.put("SYSTEMDESCRIPTION", systemDescription);
            rowData.put("SYSTEMLOCATION", systemLocation);
            rowData.put("LASTBACKUPDATE", lastBackedupTime);
            // "[NA]" is used only when the device has no custom-column row. If the row exists but
            // a column is empty, that column's null value is stored instead.
            String colVal1 = "[NA]";
            String colVal2 = "[NA]";
            String colVal3 = "[NA]";
            if (customColumnRow != null) {
                colVal1 = (String) customColumnRow.get("COLUMNVALUE1");
            }
            if (customColumnRow != null) {
                colVal2 = (String) customColumnRow.get("COLUMNVALUE2");
            }
            if (customColumnRow != null) {
                colVal3 = (String) customColumnRow.get("COLUMNVALUE3");
            }
            rowData.put("COLUMNVALUE1", colVal1);
            rowData.put("COLUMNVALUE2", colVal2);
            rowData.put("COLUMNVALUE3", colVal3);
            
            // The EOL dates follow the same rule as the custom columns: "Not Available" only when
            // no EOL row exists, otherwise the row's values as read, nulls included.
            String end_of_saledate = "Not Available";
            String end_of_supportdate = "Not Available";
            if(eolRow!=null){
                end_of_saledate = (String)eolRow.get("ENDOFSALEDATE");
                end_of_supportdate = (String)eolRow.get("ENDOFSUPPORTDATE");
            }
            rowData.put("ENDOFSALEDATE", end_of_saledate);
            rowData.put("ENDOFSUPPORTDATE", end_of_supportdate);
            

            HashMap hardwareValueMap = new HashMap();
            HashMap newSequenceMap = new HashMap();
            String columnName = null;
            // Adding App side hardware info.
            if (isHardwareInfoAvailable) {
                // For every column in the hardware table definition except RESOURCEID, the value
                // is keyed by its display name, or by the column name when DISPLAYNAME_MAP has no
                // entry. Its sequence id is stored under that same key. For example, a column
                // CPUTYPE shown as "Processor" with sequence 3 gives hardwareValueMap
                // {"Processor": value} and newSequenceMap {"Processor": 3}. If two columns share a
                // display name, the later one in table-definition order overwrites the earlier.
                Row specificRow = resourceDO.getFirstRow(hardwareTableName);
                TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(hardwareTableName);
                List columnNames = tableDefinition.getColumnNames();
                HashMap columnMap = ncmClientUtil.getColumnDetailsForTable(hardwareTableName);
                HashMap displayColumnMap = (HashMap) columnMap.get("DISPLAYNAME_MAP");
                HashMap sequenceMap = (HashMap) columnMap.get("SEQUENCEID_MAP");
                Iterator columnItr = columnNames.iterator();
                while (columnItr.hasNext()) {
                    columnName = (String) columnItr.next();
                    String displayName = (String) displayColumnMap.get(columnName);
                    displayName = (displayName == null) ? columnName : displayName;
                    if (!columnName.equals("RESOURCEID")) {
                        hardwareValueMap.put(displayName, specificRow.get(columnName));
                        newSequenceMap.put(displayName, sequenceMap.get(columnName));
                    }
                }
            }

            rowData.put("MACADDRESS", (String) extendedRow.get("MACADDRESS"));
            rowData.put("IMAGEFILENAME", (String) extendedRow.get("IMAGEFILENAME"));
            rowData.put("SERIALNUMBER", (String) extendedRow.get("SERIALNUMBER"));
            rowData.put("HARDWARE_MAP", hardwareValueMap);
            // The sequence list is derived from newSequenceMap by NCMClientUtil. When no hardware
            // table applies, both maps are empty.
            rowData.put("SEQUENCE_LIST", ncmClientUtil.getOrderedSequenceList(newSequenceMap));
            logger.log(Level.FINEST, "DeviceInfo : " + rowData);
            // Each device's map is added in the order the Resources rows are iterated.
            tableData.addElement(rowData);
        }
        return tableData;
    }

    /**
     * Walks the first query's DataObject from the resource to its address. It first takes the
     * NEComponent row whose NETWORKELEMENTID equals the resource id, then the NEInterface row
     * linked to that component. Next it takes the IPv4Address row whose ADDRESSID equals the
     * interface's NEINTERFACEADDRESSID and returns its ADDRESS. Each getRow call yields a single
     * row, so one address is reported per device even when several interfaces matched.
     */
    private String getIpAddress(DataObject dobj, Row resourceRow) throws Exception {
        Criteria criteria = new Criteria(new Column("NEComponent", "NETWORKELEMENTID"), resourceRow.get("RESOURCEID"), QueryConstants.EQUAL);
        Row neComponentRow = dobj.getRow("NEComponent", criteria);
        Row neInterfaceRow = dobj.getRow("NEInterface", neComponentRow);
        // A template row with only ADDRESSID set is passed to findRow, which looks up the row in
        // the DataObject with that key.
        Row ipv4AddressRow = new Row("IPv4Address");
        ipv4AddressRow.set("ADDRESSID", neInterfaceRow.get("NEINTERFACEADDRESSID"));
        ipv4AddressRow = dobj.findRow(ipv4AddressRow);
        return (String) ipv4AddressRow.get("ADDRESS");
    }
}
