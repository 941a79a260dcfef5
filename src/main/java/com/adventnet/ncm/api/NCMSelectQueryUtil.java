package com.adventnet.ncm.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;

/**
 * The queries of the REST template and REST operation grids. A device template names its REST
 * template in NCMDeviceTemplate.RESTTEMPLATEID.
 */
public class NCMSelectQueryUtil {

    /** The REST templates with the columns the grid shows (the paging adds the device template count). */
    public static SelectQuery getRESTTemplatesSQ() {
        SelectQuery sq = new SelectQueryImpl(new Table("DeviceRESTTemplate"));
        for (String column : new String[]{"TEMPLATEID", "NAME", "DESCRIPTION", "DISPLAYNAME", "BASE_OS_VERSION", "BASE_URL_FORMAT", "VENDOR"}) {
            sq.addSelectColumn(new Column("DeviceRESTTemplate", column));
        }
        sq.addJoin(new Join("DeviceRESTTemplate", "NCMDeviceTemplate", new String[]{"TEMPLATEID"}, new String[]{"RESTTEMPLATEID"}, Join.LEFT_JOIN));
        return sq;
    }

    /** Orders the page of templates by name when the grid gave no order. */
    public static void updateRESTTemplatesSQ(SelectQuery sq) {
        if (sq.getSortColumns().isEmpty()) {
            sq.addSortColumn(new SortColumn(new Column("DeviceRESTTemplate", "NAME"), true));
        }
    }

    /** The REST operations with their template's name (TEMPLATE_NAME), OS version and vendor. */
    public static SelectQuery getRESTOperationsSQ() {
        SelectQuery sq = new SelectQueryImpl(new Table("DeviceRESTOperation"));
        for (String column : new String[]{"OPERATIONID", "NAME", "API_URL", "REQUEST_TYPE", "FAVOURITE", "CREATEDBY", "LAST_MODIFIED_TIME"}) {
            sq.addSelectColumn(new Column("DeviceRESTOperation", column));
        }
        sq.addJoin(new Join("DeviceRESTOperation", "DeviceRESTTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
        return sq;
    }

    /** Adds the template's columns to the page of operations (kept out of the row count). */
    public static void updateRESTOperationsSQ(SelectQuery sq) {
        sq.addSelectColumn(new Column("DeviceRESTTemplate", "NAME", "TEMPLATE_NAME"));
        sq.addSelectColumn(new Column("DeviceRESTTemplate", "BASE_OS_VERSION"));
        sq.addSelectColumn(new Column("DeviceRESTTemplate", "VENDOR"));
    }
}
