/*
 * Runs as a work-engine task that reads a device's SNMP system location and system description and
 * writes them into that device's NEDetails row. executeTask takes the resource id, database
 * connection details and user name from the RESOURCE_INFO map in the task's object store. It then
 * looks up the device IP and asks DiscoveryUtil for an SNMP profile the device answers to. With a
 * profile it builds a NetUtilsSnmpTarget, set up either with SNMPv3 USM credentials or with a
 * community string, issues two gets, and updates the database row. Failures inside the main try
 * block become FAILURE operation audit records whose content comes from getResponseBytes applied
 * to a marker-wrapped message.
 */
package com.adventnet.ncm.client.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.tools.switchportmapper.NetUtilsSnmpTarget;
import com.adventnet.ncm.client.tools.switchportmapper.NetUtilsSnmpTargetFactory;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMTopoUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps no per-run state beyond the logger, so everything a run needs arrives through the
 * TaskContext.
 */
public class UpdateSyslocationAndDescriptionTask implements Task {

    private Logger logger = Logger.getLogger(UpdateSyslocationAndDescriptionTask.class.getName());
    /**
     * Markers that bracket each message placed in audit content; executeTask writes the same text
     * as string literals rather than using these constants.
     */
    public static final String COMMAND_START = "[COMMAND_START]";
    public static final String COMMAND_END = "[COMMAND_END]";

    /**
     * Takes one of four outcomes: a database update when both gets succeed, a FAILURE audit when
     * the gets fail, a FAILURE audit when no SNMP profile fits, or a FAILURE audit from the outer
     * catch; a null RESOURCE_INFO only logs and returns.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {

        ObjectStore store = taskContext.getObjectStore();
        Map resource_info = (Map) store.getObject("RESOURCE_INFO");
        String ipAddress = null;
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        // Gets one marker-wrapped message on each failure path, and that list is turned into the
        // audit content stream.
        ArrayList result = new ArrayList();

        if (resource_info != null) {
            // This cast sits before the try block, so a missing RESOURCEID unboxes null and the
            // NullPointerException leaves executeTask instead of producing an audit record.
            long r_id = (Long) resource_info.get("RESOURCEID");
            logger.finest("The rid is-" + r_id);
            String dbDriver = (String) resource_info.get("DBDRIVER");
            String dbURL = (String) resource_info.get("DBURL");
            String dbUserName = (String) resource_info.get("DBUSER");
            String dbPassword = (String) resource_info.get("DBPASS");
            String user = (String) resource_info.get("USERNAME");
            try {
                // The IP address found here is used for SNMP discovery, as the SNMP target host,
                // and to look the NEDetails resource id up again before the update.
                ipAddress = MessageBoard.getInstance().getIpAddress(r_id);      
                HashMap snmpValueMap = new HashMap();            
                String timeout = "2000";
                String retries = "1";            
                snmpValueMap.put("TIMEOUT", timeout);
                snmpValueMap.put("RETRIES", retries);
                // A null result means no SNMP profile was found for this address with the given
                // timeout and retry settings, which sends control to the "Device response not
                // available." audit branch.
                DataObject dobj = DiscoveryUtil.getInstance().getSupportedGlobalSnmpCSpecDO(ipAddress, snmpValueMap);
                if (dobj != null) {
                    logger.log(Level.FINEST, ipAddress + "Device reachable using given SNMP profile");
                    // Community, version and remote port all come from the first rows of the
                    // returned profile, so the target talks to the same port and version the
                    // profile was found with.
                    Row snmpVersion_communityRow = dobj.getFirstRow("SnmpConnectionSpec");
                    String community = (String) snmpVersion_communityRow.get("Community");
                    int snmpVersion = ((Integer) snmpVersion_communityRow.get("SnmpVersion")).intValue();
                    Row remotePortRow = dobj.getFirstRow("IPParameters");
                    int remotePort = ((Integer) remotePortRow.get("RemotePort")).intValue();
                    String inUse = "In Use";
                    String notInUse = "Not in Use";
                    // These timeout and retry values apply to the SNMP target and are separate
                    // from the string values passed to discovery above.
                    int snmpTimeOut = 3;
                    int snmpRetries = 1;                                            
                    NetUtilsSnmpTarget target = new NetUtilsSnmpTarget();
                    target.setTargetPort(remotePort);
                    target.setTargetHost(ipAddress);
                    target.setStatus(inUse);
                    target.setAttemptComplete(true);
                    target.setAttemptPartial(true);
                    target.setMaxNumRows(10000);
                    target.setTimeout(snmpTimeOut);
                    target.setRetries(snmpRetries);
                    target.setAttemptPartial(true);
                    String sysLocation = null;
                    String sysDescription = null;
                    boolean fetched_Value = false;                    
                    // Version 3 takes its credentials from the SnmpV3ConnectionSpec and USMParams
                    // rows; every other version only needs the community string.
                    if (snmpVersion == 3) {                        
                        logger.finest("The snmp version is--" + snmpVersion);
                        if (target != null) {
                            try {
                                Row v3CSpecRow = dobj.getRow("SnmpV3ConnectionSpec");
                                Row usmParamsRow = dobj.getRow("USMParams");
                                dobj.getRow("IPParameters");
                                String contextName = (String) v3CSpecRow.get("ContextName");
                                String userName = (String) usmParamsRow.get("UserName");
                                Integer authProtocol = (Integer) usmParamsRow.get("AuthProtocol");
                                String authPassword = (String) usmParamsRow.get("AuthPassword");
                                Integer privProtocol = (Integer) usmParamsRow.get("PrivProtocol");
                                String privPassword = (String) usmParamsRow.get("PrivPassword");
                                Integer securityModel = (Integer) usmParamsRow.get("SecurityModel");
                                target.setPrincipal(userName);
                                // security level flags: 0 = noAuthNoPriv, 1 = authNoPriv, 3 = authPriv
                                byte securityLevel = 0;
                                // For example, authProtocol 20 leaves the level at 0 whatever
                                // privProtocol is, while any other authProtocol gives 1 when
                                // privProtocol is 51 and 3 otherwise.
                                if (authProtocol.intValue() != 20 && privProtocol.intValue() == 51) {
                                    securityLevel = 1;
                                } else if (authProtocol.intValue() != 20 && privProtocol.intValue() != 51) {
                                    securityLevel = 3;
                                }
                                // A null or empty context name or password is simply not set,
                                // leaving whatever value the target already holds.
                                if (contextName != null && contextName.length() > 0) {
                                    target.setContextName(contextName);
                                }
                                target.setAuthProtocol(authProtocol);
                                if (authPassword != null && authPassword.length() > 0) {
                                    target.setAuthPassword(authPassword);
                                }
                                target.setPrivProtocol(privProtocol);
                                if (privPassword != null && privPassword.length() > 0) {
                                    target.setPrivPassword(privPassword);
                                }
                                target.setSecurityModel(securityModel);
                                target.setSecurityLevel(securityLevel);
                                target.setSecurityModel(securityModel);
                                target.setSnmpVersion(3);
                                target.setV3DatabaseFlag(true);
                                target.setSecurityLevel(securityLevel);
                                // The JDBC parameters from RESOURCE_INFO are set on the target
                                // before create_v3_tables is called.
                                target.initJdbcParams(dbDriver, dbURL, dbUserName, dbPassword);
                                target.create_v3_tables();
                                // This is the standard MIB-II sysLocation instance, fetched by
                                // passing the OID straight to snmpGet.
                                SnmpOID OID = new SnmpOID(".1.3.6.1.2.1.1.6.0");
                                sysLocation = target.snmpGet(OID).toString();
                                NetUtilsSnmpTargetFactory.getInstance().returnSnmpTarget(target);

                                // The second get switches the target's stored OID to the MIB-II
                                // sysDescr instance and calls snmpGet with no argument.
                                target.setSnmpOID(new SnmpOID(".1.3.6.1.2.1.1.1.0"));
                                sysDescription = target.snmpGet();
                                NetUtilsSnmpTargetFactory.getInstance().returnSnmpTarget(target);
                                logger.log(Level.SEVERE, ipAddress + " " + snmpVersion + " The new description is--" + sysDescription + " and new location is --" + sysLocation);
                                fetched_Value = true;
                                //close the target
                                target.setStatus(notInUse);
                                target.releaseResources();

                            } catch (Exception eeee) {
                                // An exception in either get leaves fetched_Value false, so the
                                // failure reaches the fetch-error audit below instead of the outer
                                // catch.
                                eeee.printStackTrace();
                                target.setStatus(notInUse);
                                target.releaseResources();
                            }
                        }

                    } else {                    
                        logger.finest("The snmp version is--" + snmpVersion);
                        if (target != null) {
                            try {
                                // The short OIDs 1.6.0 and 1.1.0 used in this branch end the same
                                // way as the full sysLocation and sysDescr OIDs that the version 3
                                // branch spells out.
                                target.setCommunity(community);
                                target.setSnmpVersion(snmpVersion);
                                target.setSnmpOID(new SnmpOID("1.6.0"));
                                sysLocation = target.snmpGet();
                                NetUtilsSnmpTargetFactory.getInstance().returnSnmpTarget(target);
                                target.setSnmpOID(new SnmpOID("1.1.0"));
                                sysDescription = target.snmpGet();
                                NetUtilsSnmpTargetFactory.getInstance().returnSnmpTarget(target);
                                logger.log(Level.SEVERE, ipAddress + " " + snmpVersion + " The new description is--" + sysDescription + " and new location is --" + sysLocation);                                
                                fetched_Value = true;
                                //close the target
                                target.setStatus(notInUse);
                                target.releaseResources();
                            } catch (Exception pppp) {
                                pppp.printStackTrace();
                                target.setStatus(notInUse);
                                target.releaseResources();
                            }
                        }
                    }    
                    
                    // fetched_Value is set only after both gets return without an exception, so a
                    // partial fetch never reaches the database.
                    if (fetched_Value) {   
                        /*To update the system location and description in the NEDetails table*/
                        Long neResourceId = NCMTopoUtil.getInstance().getResourceId(ipAddress);

                        Criteria NEcriteria = new Criteria(new Column("NEDetails","RESOURCEID"),neResourceId,QueryConstants.EQUAL);
                        SelectQuery NEsq = new SelectQueryImpl(new Table("NEDetails"));
                        NEsq.addSelectColumn(new Column("NEDetails","*"));
                        NEsq.setCriteria(NEcriteria);

                        DataObject nedobj = persistence.get(NEsq);
                        Row neRow = nedobj.getFirstRow("NEDetails");
                        // A null value leaves the stored column unchanged, so only fetched values
                        // overwrite existing data.
                        if(sysLocation != null)
                        {
                            neRow.set("SYSTEMLOCATION",sysLocation);
                        }
                        if(sysDescription != null)
                        {
                            neRow.set("SYSTEMDESCRIPTION",sysDescription);
                        }
                        // The row is marked updated in the DataObject first and then written back
                        // through persistence; an exception here falls into the outer catch and
                        // its audit record.
                        nedobj.updateRow(neRow);
                        persistence.update(nedobj);
                        logger.finest("Successfully updated the Device--"+ipAddress);
                    } else {
                        // The list holds exactly one entry here, so the audit content is just this
                        // message between the start and end markers.
                        result.add("[COMMAND_START]" + new String("Error while fetching syslocation and description, please try again") + "[COMMAND_END]");
                        byte[] deviceResponse = getResponseBytes(result);
                        InputStream contentStream = new ByteArrayInputStream(deviceResponse);
                        // The audit is filed under the original r_id from RESOURCE_INFO, not the
                        // resource id looked up for the NEDetails update.
                        NCMAudit.getInstance().addOperationAuditRecord(Long.valueOf(r_id), "System location & Description Update", "FAILURE", user,
                                "System location & description update failed", contentStream);
                        logger.log(Level.FINEST, "Error while fetching syslocation and description" + ipAddress + " so Added the failure report");
                    }                    
                    fetched_Value = false;
                    return;
                } else {
                    // Reached when discovery returned no profile, so no SNMP target was ever
                    // created on this path.
                    result.add("[COMMAND_START]" + new String("Device response not available.") + "[COMMAND_END]");
                    byte[] deviceResponse = getResponseBytes(result);
                    InputStream contentStream = new ByteArrayInputStream(deviceResponse);
                    NCMAudit.getInstance().addOperationAuditRecord(Long.valueOf(r_id), "System location & Description Update", "FAILURE",
                            user, "System location & description update failed", contentStream);
                    logger.log(Level.FINEST, "Device not reachable using given SNMP profile" + ipAddress + " so Added the failure report");
                    return;
                }

            } catch (Exception ee) {
                // The audit write is wrapped in its own try so that a failure while recording the
                // failure cannot escape executeTask.
                try {
                    result.add("[COMMAND_START]" + new String("Error while updating the device, Please try again.") + "[COMMAND_END]");
                    byte[] deviceResponse = getResponseBytes(result);
                    InputStream contentStream = new ByteArrayInputStream(deviceResponse);
                    NCMAudit.getInstance().addOperationAuditRecord(Long.valueOf(r_id), "System location & Description Update", "FAILURE",
                            user, "System location & description update failed", contentStream);
                    logger.finest("Error while updating the Device--" + ipAddress + "-- so Added the failure report--" + ee.getCause());
                    ee.printStackTrace();
                } catch (Exception eee) {
                    // If the audit write itself fails, its exception is swallowed and only the
                    // original exception's stack trace is printed.
                    ee.printStackTrace();
                }
                return;
            }

        } else {
            // With no RESOURCE_INFO there is no resource id, so nothing is audited and the task
            // simply ends.
            logger.finest("The resource info is  null");
        }

    }

    /**
     * Does nothing, because executeTask holds no long-lived state or loop that a stop request
     * could interrupt.
     */
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Joins the list entries in order into one string and returns its bytes in the platform
     * default charset.
     */
    public byte[] getResponseBytes(ArrayList result) throws Exception {
        String devResponse = "";
        String command = "";
        String outputString = "";
        // Each pass moves i forward twice, once in the body and once in the loop header, so
        // entries are read in pairs.
        for (int i = 0; i < result.size(); i++) {
            devResponse = (i >= result.size()) ? "" : ((String) result.get(i));
            // For example, with three entries the first pass joins entries 0 and 1; on the second
            // pass ++i reaches 3, so command becomes "" and entry 2 is appended alone.
            command = (++i >= result.size()) ? "" : ((String) result.get(i));
            outputString += devResponse + command;
        }

        // An empty list skips the loop and returns an empty byte array.
        return outputString.getBytes();
    }
}
