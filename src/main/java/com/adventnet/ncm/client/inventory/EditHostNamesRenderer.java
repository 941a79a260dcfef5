/*
 * Builds the rows of a host-name editing table from data an earlier step put into the request: a
 * DataObject of matched resources, a map of file contents keyed by IP address, and a
 * matched-device count. For each resource row, the code follows NEComponent to an interface and
 * then to its IPv4 address. It then uses that address to look up the display name taken from the
 * file. Each table row holds the address, the resource name, that display name and the resource
 * id.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.components.table.web.CustomTableModel;
import com.adventnet.client.components.table.web.CustomTableModelRenderer;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class EditHostNamesRenderer implements CustomTableModelRenderer {

    public CustomTableModel renderModel(HashMap tableParams, ViewContext viewCtx) throws Exception {

        HttpServletRequest req = viewCtx.getRequest();
        DataObject dobj = (DataObject) req.getAttribute("RESOURCE_DO");
        HashMap hashmapContents = (HashMap) req.getAttribute("HASHMAP_CONTENTS");
        HashMap fileContentMap = (HashMap) hashmapContents.get("FILE_CONTENT");
        String[] header = null;
        String[][] rowData = (String[][])null;
        int count = 0;
        // The row array is sized from MATCHED_DEVICE_COUNT, so that count must be at least the
        // number of Resources rows; if it is larger, the extra entries stay null.
        int size = ((Integer) req.getAttribute("MATCHED_DEVICE_COUNT")).intValue();
        rowData = new String[size][4];
        String resourceName = null;
        String ipAddress = null;
        Long resourceId = null;
        Row resRow = null;
        header = new String[] { "IP_ADDRESS", "HOST_NAME", "DISPLAY_NAME", "RESOURCEID" };
        for (Iterator itr2 = dobj.getRows("Resources"); itr2.hasNext(); count++) {
            resRow = (Row) itr2.next();
            resourceId = (Long) resRow.get("RESOURCEID");
            resourceName = (String) resRow.get("RESOURCENAME");
            // The NEComponent row used is the one whose NETWORKELEMENTID equals this resource id;
            // its own RESOURCEID identifies the interface that the next lookup needs.
            Join join = new Join("NEComponent", "Resources", new String[] { "NETWORKELEMENTID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN);
            Criteria criteria = new Criteria(new Column("NEComponent", "NETWORKELEMENTID"), resourceId, QueryConstants.EQUAL);
            Row neCompRow = dobj.getRow("NEComponent", criteria, join);
            Object ifResId = neCompRow.get("RESOURCEID");
            // The address is reached by joining NEInterface.NEINTERFACEADDRESSID to
            // IPv4Address.ADDRESSID, filtered on the interface resource id found above.
            join = new Join("IPv4Address", "NEInterface", new String[] { "ADDRESSID" }, new String[] { "NEINTERFACEADDRESSID" }, Join.INNER_JOIN);
            criteria = new Criteria(new Column("NEInterface", "RESOURCEID"), ifResId, QueryConstants.EQUAL);
            Row ipv4Row = dobj.getRow("IPv4Address", criteria, join);
            ipAddress = (String) ipv4Row.get("ADDRESS");
            // Values follow the header's column order; the display name is null when the file map
            // has no key equal to this IP address.
            rowData[count] = new String[] { ipAddress, resourceName, (String) fileContentMap.get(ipAddress), resourceId.toString() };
        }
        CustomTableModel model = new CustomTableModel(rowData, header, viewCtx);
        // The total is the number of rows actually filled by the loop, not the array length.
        model.setTotalRecords(count);
        return model;
    }

    /**
     * Counts a map's keys by walking its key-set iterator, so an empty map gives zero.
     */
    private int getMapListCount(Map map) throws Exception {
        int count = 0;
        for (Iterator itr = map.keySet().iterator(); itr.hasNext(); count++) {
            itr.next();
        }
        return count;
    }
}
