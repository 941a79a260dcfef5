/*
 * Runs a scheduled task whose "action" property decides the work: drop a table, bulk-insert rows
 * into the table named by the task's resource, or record the outcome of a sync operation. For
 * dataUpdate, the encrypted "rowData" property is decrypted and split into rows on
 * "\r\n</EOR>\r\n" and into columns on a NUL-tab-NUL separator. Each value is bound to a generated
 * INSERT and the rows are flushed in batches. Errors in dataUpdate or in the outer block set the
 * sync progress state to FAILURE. Whatever the path, post-processing runs afterward when the
 * scheduler for this task's type allows it.
 */
package com.adventnet.ncm.schedulers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.NCMPrioritizedScheduler;
import com.adventnet.ncm.api.NCMPrioritizedTask;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMFirmVulnDataUpdateException;
import com.adventnet.ncm.util.NCMFirmwareVulnerabilityUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;

public class NCMFirmVulnDataUpdateTask extends NCMPrioritizedTask
{
    private static final Logger LOGGER = Logger.getLogger(NCMFirmVulnDataUpdateTask.class.getName());
    public NCMFirmVulnDataUpdateTask(final Properties taskProperties) {
        super(4, taskProperties);
    }

    @Override
    public void run() {

        try
        {
            // A missing action reads as the empty string and the task returns at once, though the
            // outer finally still runs post-processing.
            String action = String.valueOf(this.taskProperties.getOrDefault("action",""));
            if(action.equals(""))
            {
                return;
            }

            // The resource value is used as the table name and is concatenated directly into the
            // INSERT text built below.
            String tableName = String.valueOf(this.resource);
            PreparedStatement stmt = null;
            RelationalAPI relapi = RelationalAPI.getInstance();
            Connection conn = null;

            switch (action)
            {
                case "deleteTable":
                    NCMFirmwareVulnerabilityUtil.getInstance().deleteTable(tableName);
                    break;

                case "dataUpdate":
                    try {
                        conn = relapi.getConnection();
                        Row rowObj = new Row(tableName);
                        List<String> colTypeArr = rowObj.getColumnTypes();
                        // One placeholder is generated per column type, so three columns give
                        // "INSERT INTO T VALUES(?,?,?)". Each incoming row must therefore list its
                        // values in the table's column order.
                        StringBuilder insertSql = new StringBuilder("INSERT INTO ").append(tableName).append(" VALUES(");
                        for (int index = 1; index <= colTypeArr.size(); index++) {
                            insertSql.append("?");
                            if (index != colTypeArr.size()) {
                                insertSql.append(",");
                            }
                        }
                        insertSql.append(")");
                        stmt = conn.prepareStatement(insertSql.toString());
                        // The payload is decrypted before splitting, so the row and column markers
                        // are looked for in the decrypted text.
                        String tableVal = NCMClientUtil.decrypt(String.valueOf(this.taskProperties.get("rowData"))) ;
                        String[] rowArr = tableVal.split("\r\n</EOR>\r\n");
                        int numberOfRows = rowArr.length;
                        LOGGER.severe("################################# RECIEVED IN PROBE ROWDATA "+tableName+" size="+(String.valueOf(this.taskProperties.get("rowData")).getBytes().length/1024) +"Kb noOfRows="+numberOfRows);  //No I18N
                        int queryCount = 0;
                        // An empty payload splits into one empty element and is skipped
                        // entirely, so nothing is inserted for it.
                        if (!tableVal.isEmpty()) {
                            for (int rowInd = 0; rowInd < numberOfRows; rowInd++) {
                                String colVal = rowArr[rowInd];
                                // A limit of -1 keeps trailing empty fields, so a row ending in an
                                // empty column still yields that element. A row with fewer fields
                                // than columns makes the index below throw, which reaches the
                                // catch and marks FAILURE.
                                String[] colArr = colVal.split("\000\000\t\000\000", -1);
                                int numberOfCol = colTypeArr.size();
                                for (int index = 1; index <= numberOfCol; index++) {
                                    String val = colArr[index - 1];
                                    String colType = colTypeArr.get(index - 1);

                                    if (colType.equalsIgnoreCase("CHAR") || colType.equalsIgnoreCase("VARCHAR") || colType.equalsIgnoreCase("LONGVARCHAR")) {
                                        // "\N" marks a null text value in the transferred data
                                        if (val.equals("\\N")) {
                                            val = "";
                                        }
                                        stmt.setString(index, val);
                                    }
                                    else {
                                        // Non-text columns take their JDBC code from sqlTypeOf. A
                                        // literal "NULL" in any letter case binds SQL null, and an
                                        // unrecognised type name binds the raw string without a
                                        // type hint.
                                        int sqlType = sqlTypeOf(colType);
                                        if (val.equalsIgnoreCase("NULL")) {
                                            stmt.setNull(index, sqlType);
                                        }
                                        else if (sqlType == Types.OTHER) {
                                            stmt.setObject(index, val);
                                        }
                                        else {
                                            stmt.setObject(index, val, sqlType);
                                        }
                                    }
                                }
                                stmt.addBatch();
                                // Flushes every 1000 rows and again after the last row. For
                                // example, 2500 rows execute as batches of 1000, 1000 and 500,
                                // with the counter reset to zero after each flush.
                                if(++queryCount == 1000 || (rowInd == numberOfRows-1 && queryCount>0)){
                                    try {
                                        stmt.executeBatch();
                                        // A one-second pause follows every executed batch, so a
                                        // large payload takes at least one second per thousand
                                        // rows.
                                        Thread.sleep(1000);
                                        queryCount = 0;
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                        // Rethrowing sends the failure to the enclosing catch,
                                        // which marks the sync state FAILURE. Batches already
                                        // executed are not undone here.
                                        throw ex;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.severe("################################# Exception in updateProbeVulnData "+e);  //No I18N
                        e.printStackTrace();
                        NCMFirmwareVulnerabilityUtil.getInstance().updateSyncProgressState("FAILURE");
                    }
                    finally {
                        // The statement is closed before the connection is handed back, and a
                        // failure while closing is only printed.
                        try {
                            if (stmt != null) {
                                stmt.close();
                            }
                            if (conn != null) {
                                NCMServerUtil.closeConnection(conn);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case "audit":
                    // A missing File_version parses as -1.
                    double version = Double.parseDouble(String.valueOf(this.taskProperties.getOrDefault("File_version","-1")));
                    // A missing status is treated as FAILURE.
                    String operationStaus = (String) this.taskProperties.getOrDefault("status", "FAILURE");
                    // A final status is accepted only while the last recorded operation is still
                    // INPROGRESS. It then stores the version and status, writes a user audit entry
                    // and starts the firmware vulnerability check.
                    if(!operationStaus.equals("INPROGRESS")) {
                        if(NCMFirmwareVulnerabilityUtil.getInstance().getLastOperationStatus().equals("INPROGRESS")) {
                            NCMFirmwareVulnerabilityUtil.getInstance().updateOperationStatus(version, operationStaus);
                            try {
                                ImportUsersUtil.userAudit(String.valueOf(this.taskProperties.get("userName")), "N/A",
                                        String.valueOf(this.taskProperties.get("ipAddress")), "", I18N.getMsg("ncm.firmvuln.vuln.import.audit.central",new Object[]{}));
                                NCMFirmwareVulnerabilityUtil.getInstance().checkVulnerabilityWithFirmware(null,true,50L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            // A final status that arrives when no operation is in progress throws
                            // code 1. The outer catch turns this into a FAILURE sync state.
                            throw new NCMFirmVulnDataUpdateException(1);
                        }
                    }
                    else
                    {
                        // An INPROGRESS status only refreshes the sync progress state and leaves
                        // the operation status alone.
                        NCMFirmwareVulnerabilityUtil.getInstance().updateSyncProgressState(operationStaus);
                    }
                    break;

                default:
                    // An unrecognised action is logged and nothing else happens.
                    LOGGER.severe("################################# NCMFirmVulnDataUpdateTask NO ACTION FOUND IN PROBE RECEIVER"); //No I18N
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            NCMFirmwareVulnerabilityUtil.getInstance().updateSyncProgressState("FAILURE");
        }

        finally {
            // This runs on every path, including the early return for an empty action and any
            // caught failure.
            if (NCMPrioritizedScheduler.getScheduler(this.type).allowsPostProcessing()){
                this.postProcessing();
            }
        }
    }

    /**
     * Maps a column type name to its java.sql.Types code through JDBCType, matching
     * case-insensitively under the root locale. For example, "integer" gives Types.INTEGER. A name
     * that JDBCType does not define falls back to Types.OTHER, which run binds with setObject and
     * no type.
     */
    private static int sqlTypeOf(String colType) {
        try {
            return JDBCType.valueOf(colType.toUpperCase(Locale.ROOT)).getVendorTypeNumber();
        } catch (IllegalArgumentException e) {
            return Types.OTHER;
        }
    }
}
