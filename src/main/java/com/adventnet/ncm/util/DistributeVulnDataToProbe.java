/*
 * Copies every row of each vulnerability data table into text batches and queues them, as
 * scheduler resources, for probes to load. Run it on its own thread: run() first queues an
 * INPROGRESS audit, then, table by table, queues a deleteTable action followed by dataUpdate
 * batches of serialized rows, and ends with a SUCCESS or FAILURE audit that carries the DB file
 * version. The caller's details map supplies userName and ipAddress, and it is merged into every
 * batch.
 */
package com.adventnet.ncm.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.ncm.api.NCMFVDBSyncHandler;
import com.adventnet.ncm.api.NCMPrioritizedScheduler;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

class DistributeVulnDataToProbe implements Runnable {
    /**
     * Caller-supplied values; all of them are copied into each dataUpdate batch, and userName and
     * ipAddress feed the final audit.
     */
    HashMap details = null;
    private static final Logger LOGGER = Logger.getLogger(DistributeVulnDataToProbe.class.getName());

    public DistributeVulnDataToProbe(HashMap details) {
        this.details = details;
    }

    @Override
    public void run() {
        try {
            Properties props = new Properties();
            props.put("action", "audit");
            props.put("status", "INPROGRESS");
            NCMPrioritizedScheduler.getScheduler(3).addResource("VULNERABLEDEVICES", props);

        } catch (Exception e) {
            e.printStackTrace();
        }
            // Becomes false on the first table whose read fails; that decides the final audit
            // status.
            boolean isSuccess = true;
            for (String tableName : NCMFirmVulnImportDataUtil.vulnDataTables) {
                Properties props = new Properties();
                // The deleteTable action is queued before any rows of this table, so the rows that
                // follow replace the table's contents.
                props.put("action", "deleteTable");
                NCMPrioritizedScheduler.getScheduler(3).addResource(tableName, props);

                SelectQuery selectQuery = new SelectQueryImpl(new Table(tableName));
                selectQuery.addSelectColumn(new Column(tableName, "*"));

                StringBuilder sb = new StringBuilder();

                RelationalAPI relapi = RelationalAPI.getInstance();
                Connection conn = null;
                DataSet ds = null;
                try {
                    int currRowCount = 0;
                    conn=relapi.getConnection();
                    ds = relapi.executeQuery(selectQuery, conn);
                    int len = ds.getColumnCount();

                    while (ds.next()) {
                        // Columns 1 to len-1 are each followed by a separator, and the last column
                        // is written below without one. For three columns a, null, c the row
                        // becomes a, sep, \N, sep, c, then the end-of-row marker.
                        for (int index = 1; index < len; index++) {
                            Object val = ds.getValue(index);
                            // Null and empty-string values are both written as \N, so the two are
                            // indistinguishable in the output.
                            if (val == null || val.equals("")) {
                                sb.append("\\N");

                            } else {
                                sb.append(val);
                            }
                            sb.append("\0\0\t\0\0");

                        }
                        // The len > 0 guard skips the last-column write when the result has no
                        // columns.
                        if (len > 0) {
                            Object val = ds.getValue(len);
                            if (val == null || val.equals("")) {
                                sb.append("\\N");
                            } else {
                                sb.append(val);
                            }
                        }
                        sb.append("\r\n</EOR>\r\n");

                        currRowCount += 1;
                        // A full batch is flushed once dataTransferSize rows have been read. With
                        // a size of 100 and 250 rows, two batches go here and the remaining 50 go
                        // after the loop.
                        if (currRowCount == NCMFirmVulnImportDataUtil.dataTransferSize) {

                            props = new Properties();
                            props.put("action", "dataUpdate");
                            props.put("rowData", sb.toString());
                            // The details entries are merged after action and rowData, so a
                            // details key with either name would replace it.
                            props.putAll(this.details);

                            NCMPrioritizedScheduler.getScheduler(3).addResource(tableName, props);

                            // Each flush starts a new buffer, so a row is never sent twice.
                            sb = new StringBuilder();


                            currRowCount = 0;
                        }


                    }




                } catch (Exception e) {
                    isSuccess = false;
                    LOGGER.severe("################################# Exception in getTableDataAsString " + e);
                    e.printStackTrace();
                    // Leaving the loop stops all remaining tables, and the leftover-row flush for
                    // this table is skipped. Its deleteTable action has already been queued.
                    break;
                } finally {
                    NCMServerUtil.closeDataSet(ds);
                    NCMServerUtil.closeConnection(conn);
                }
                // Sends the final partial batch; an empty buffer means the row count was an exact
                // multiple of the batch size, or the table had no rows.
                if(isSuccess && sb.length()>0){
                    props = new Properties();
                    props.putAll(this.details);
                    props.put("action", "dataUpdate");
                    props.put("rowData", sb.toString());
                    NCMPrioritizedScheduler.getScheduler(3).addResource(tableName, props);
                }


            }
        try {
            Properties props = new Properties();
            // This local map shadows the field; the field is read below through this.details.
            HashMap<String, Double> details = NCMFVDBSyncHandler.getInstance().getFirmwareVulDBdetails();
            props.put("action", "audit");
            props.put("File_version", details.get("lastUpdatedVersionDb"));
            String userName = String.valueOf(this.details.getOrDefault("userName", ""));
            String ipAddress = String.valueOf(this.details.getOrDefault("ipAddress", ""));
            // The user name is prefixed with "Central ", and the super-admin name is used when no
            // user name was supplied.
            props.put("userName", "Central " + (userName.equals("") ? ITOMAAAUtil.getSuperAdminUserName() : userName));
            props.put("ipAddress", ipAddress.equals("") ? "localhost" : ipAddress);
            props.put("status", isSuccess ? "SUCCESS" : "FAILURE");

            NCMPrioritizedScheduler.getScheduler(3).addResource("VULNERABLEDEVICES", props);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
