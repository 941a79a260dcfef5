/*
 * Turns the devices matched by the upload step into table rows. For each Resources row it walks
 * from the device's NEComponent through NEInterface to its IPv4 address, looks that address up in
 * the parsed file content, and emits the address, the three column values and the resource id. The
 * private counting helper is not called by renderModel.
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
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the table of matched devices from the RESOURCE_DO and HASHMAP_CONTENTS attributes left by
 * EditCustomColumnAction in the same request. If those attributes are absent, this throws.
 */
public class EditCustomColumnRenderer implements CustomTableModelRenderer {

    private static Logger logger = Logger.getLogger(EditHostNamesRenderer.class.getName());

    public CustomTableModel renderModel(HashMap tableParams, ViewContext viewCtx) throws Exception {

        HttpServletRequest req = viewCtx.getRequest();
        DataObject dobj = (DataObject) req.getAttribute("RESOURCE_DO");
        HashMap hashmapContents = (HashMap) req.getAttribute("HASHMAP_CONTENTS");
        HashMap fileContentMap = (HashMap) hashmapContents.get("FILE_CONTENT");
        String[] header = null;
        String[][] rowData = null;
        int count = 0;

        // Unboxing a missing MATCHED_DEVICE_COUNT throws, so the action must have set it before
        // the list view is rendered.
        int size = (Integer) req.getAttribute("MATCHED_DEVICE_COUNT");
        rowData = new String[size][4];

        String ipAddress = null;
        Long resourceId = null;

        Row resRow = null;

        // RESOURCEID goes with each row so the saved values can be tied back to the right device.
        header = new String[]{"IP_ADDRESS", "COLUMN1", "COLUMN2", "COLUMN3", "RESOURCEID"};

        Iterator itr2 = dobj.getRows("Resources");
        while (itr2.hasNext()) {

            resRow = (Row) itr2.next();
            resourceId = (Long) resRow.get("RESOURCEID");
            // join type 2, criteria comparator 0 = EQUAL
            Join join = new Join("NEComponent", "Resources", new String[]{"NETWORKELEMENTID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
            Criteria c = new Criteria(new Column("NEComponent", "NETWORKELEMENTID"), resourceId, QueryConstants.EQUAL);
            // The component is found by NETWORKELEMENTID equal to the device's RESOURCEID. Its own
            // RESOURCEID identifies the interface used in the next lookup.
            Row neCompRow = dobj.getRow("NEComponent", c, join);
            Object ifResId = neCompRow.get("RESOURCEID");
            join = new Join("IPv4Address", "NEInterface", new String[]{"ADDRESSID"}, new String[]{"NEINTERFACEADDRESSID"}, Join.INNER_JOIN);
            c = new Criteria(new Column("NEInterface", "RESOURCEID"), ifResId, QueryConstants.EQUAL);
            // The interface row is joined to its address through NEINTERFACEADDRESSID = ADDRESSID,
            // giving the IPv4 address that was matched against the file.
            Row ipv4Row = dobj.getRow("IPv4Address", c, join);
            ipAddress = (String) ipv4Row.get("ADDRESS");

            String valHolder[] = (String[])fileContentMap.get(ipAddress);

            String value1, value2, value3;

            value1 = valHolder[0];
            value2 = valHolder[1];
            value3 = valHolder[2];

            // "[NA]" markers are passed through unchanged. When they are posted back, the save
            // step leaves those columns as they are.
            rowData[count] = new String[]{ipAddress , value1, value2, value3, resourceId.toString()};
            count++;
        }

        CustomTableModel model = new CustomTableModel(rowData, header, viewCtx);
        // The total is the number of rows actually filled, one per Resources row.
        model.setTotalRecords(count);

        return model;
    }

    /**
     * Counts the keys of the map, which gives the same result as map.size().
     */
    private int getMapListCount(Map map) throws Exception{

        int count = 0;
        Iterator itr = map.keySet().iterator();
        while (itr.hasNext()){
            itr.next();
            count ++;
        }

        return count;
    }
    
    
}
