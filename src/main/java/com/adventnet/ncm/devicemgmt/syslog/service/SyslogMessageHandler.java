/*
 * Receives each parsed syslog record and resolves the sending host to a resource id, first
 * directly and then through its parent. It then reads that resource's operation status. When no
 * operation is INPROGRESS, it requests a configuration backup through pullConfig, skipping logout
 * messages that follow an operation audited in the last two minutes when they have no IP or come
 * from this server's own or NAT address. When an operation is in progress, it records the
 * CHANGEDBY user in the static CHANGEDBYHASH. Every path returns the input table unchanged, and
 * exceptions are logged at INFO.
 */
package com.adventnet.ncm.devicemgmt.syslog.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.pe.ParserEngineContext;
import com.adventnet.la.util.pe.ParserEngineHandler;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMTopoUtil;
import com.adventnet.persistence.DataObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyslogMessageHandler implements ParserEngineHandler {

  /**
   * Maps a resource id to a HashMap of Timestamp to a list of changed-by names; entries are added
   * here and never removed in this class.
   */
  public static final Hashtable CHANGEDBYHASH = new Hashtable();
  private Logger logger = Logger.getLogger(SyslogMessageHandler.class.getName());

  /*
   * Handles the data Hashtable produced by the parser for a syslog message.
   */
  public Hashtable recordParsed(ParserEngineContext context, String host, Hashtable data)
  {
    Long resourceId = null;
    String natIpAddress;
    String ipAddress;
    logger.log(Level.FINEST,"Inside recordParsed of SyslogMessageHandler");
    logger.log(Level.FINEST,"Host in SyslogMessageHandler : "+host);
    logger.log(Level.FINEST,"Data in SyslogMessageHandler : "+data);
    try
    {
      natIpAddress = null;
      ipAddress = null;
      String deserverIpAddress = NCMServerUtil.getServerIPAddress();
      resourceId = NCMTopoUtil.getInstance().getResourceId(host);
      logger.log(Level.FINEST,"Resource Id is : "+resourceId);
      if (resourceId == null)
      {
        // not able to find the resource id, look it up through the interface table
        logger.log(Level.FINEST,"Resource Id Not Available Proceeding with Interface table: " + host);
        try
        {
          // Fallback for hosts not known directly; an exception here ends handling for this record
          // at once.
          resourceId = NCMTopoUtil.getInstance().getParentResourceId(host);
          logger.log(Level.FINEST,"Resource Id is : "+resourceId);
        }
        catch (Exception exp)
        {
          // Handle this invalid data
          logger.log(Level.FINEST,"Invalid data hence returning data for : " + host);
          return data;
        }

      }
      // Also catches the case where the parent lookup returned null instead of throwing.
      if (resourceId == null)
      {
        logger.log(Level.FINEST,"ResourceId is not available hence returning data : " + resourceId);
        return data;
      }
      natIpAddress = NCMServerUtil.getServerNATIP(resourceId);  

      SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMOperationStateHolder"));
      Column column = new Column("NCMOperationStateHolder",
          "RESOURCEID");
      queryImpl.addSelectColumn(column);
      column = new Column("NCMOperationStateHolder",
          "OPERATIONSTATUS");
      queryImpl.addSelectColumn(column);
      Criteria criteria = new Criteria(new Column(
          "NCMOperationStateHolder", "RESOURCEID"),
          resourceId, QueryConstants.EQUAL);
      queryImpl.setCriteria(criteria);
      DataObject dObj = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
      String opStatus     = (String)dObj.getFirstValue("NCMOperationStateHolder",
          "OPERATIONSTATUS"); 
      
      logger.log(Level.FINEST,"Operation Status : "+opStatus);
      // A null status, as when no state row exists, is treated as not in progress and leads to a
      // backup.
      if (!"INPROGRESS".equals(opStatus))
      {
        if (data.get("LOGOUT") != null)
        {
          logger.finest("Logout Message");
          // 120000 ms is two minutes; a message at 10:05:00 matches audits executed strictly after
          // 10:03:00.
          Timestamp timestamp = new Timestamp(new Date().getTime()
              - 120000L);
          logger.finest("Time 2 min back : "+timestamp);
          queryImpl = new SelectQueryImpl(new Table("NCMOperationAudit"));
          queryImpl.addSelectColumn(new Column("NCMOperationAudit",
              "OPERATION_AUDIT_ID"));
          queryImpl.addSelectColumn(new Column("NCMOperationAudit",
              "OPERATIONNAME"));
          queryImpl.addSelectColumn(new Column("NCMOperationAudit",
              "EXECUTEDON"));
          criteria = new Criteria(new Column("NCMOperationAudit",
              "RESOURCEID"), resourceId, QueryConstants.EQUAL);
          Criteria cr1 = new Criteria(new Column("NCMOperationAudit",
              "EXECUTEDON"), timestamp, QueryConstants.GREATER_THAN);
          queryImpl.setCriteria(criteria.and(cr1));
          DataObject opAuditDO = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
          logger.finest("Operation Audit DO : "+opAuditDO);
          ipAddress = (String) data.get("IP_ADDRESS");
          if (!opAuditDO.isEmpty())
          {

            logger.finest("Operation : "
                + opAuditDO.getFirstValue("NCMOperationAudit",
                    "OPERATIONNAME") + " executed in the last 2 minutes");
            // After a recent operation, a logout with no IP, or one from this server's IP or the
            // device's NAT IP, is skipped with no backup.
            if (ipAddress == null)
            {
              return data;
            }
            else if (ipAddress.equals(deserverIpAddress) || ipAddress.equals(natIpAddress))
            {
              // do not execute operation on the device
              return data;
            }

          }
        }
        
        // May be null; it is passed to pullConfig as is.
        String changedBy = (String) data.get("CHANGEDBY");
        String annotation = "Configuration stored as a result of receiving configuration change event through Syslog";
        // A non-String IP_ADDRESS value throws ClassCastException, which is caught here so the
        // annotation keeps its default text.
        try
        {
          ipAddress = (String) data.get("IP_ADDRESS");
          if (ipAddress != null)
          {
            annotation = annotation + ". Configured from "+ipAddress;
          }
        }
        catch(Exception nue)
        {
          logger.log(Level.FINEST,"No data for IP_Address "+ipAddress);
        }
        // Starts the backup with the fixed "system" and "SYSTEM" arguments, the changed-by user
        // and the annotation; its log line only says the backup is in progress.
        DeviceMgmtUtils.getInstance().pullConfig(
            resourceId,
            "system",
            changedBy,
            annotation, "SYSTEM", false);
        logger.log(Level.FINEST,
            "Backup of configurations for resource "+resourceId+" in progress");
      }
      else
      {
        String changedBy = null;
        if (data.get("CHANGEDBY") != null)
        {
          changedBy = data.get("CHANGEDBY").toString();
          // First sighting for a resource creates a map with one timestamped list holding just
          // this user.
          HashMap changedByMap = (HashMap)(CHANGEDBYHASH.get(resourceId));
          logger.log(Level.FINEST,"Changed By List "+changedByMap);
          
          if (changedByMap == null)
          {
            changedByMap = new HashMap();
            Timestamp currentTime = new Timestamp(new Date().getTime());
            ArrayList chlist = new ArrayList();
            chlist.add(changedBy);
            changedByMap.put(currentTime, chlist);
            CHANGEDBYHASH.put(resourceId, changedByMap);
          }
          else
          {
            // iterate over a copy of the lists, the map is modified inside the loop
            Iterator itt = new ArrayList(changedByMap.values()).iterator();
            // Each list lacking the user gets the user added and is put again under a new
            // timestamp, so one list object ends up under two keys. For example, {t1:[alice]} plus
            // bob becomes {t1:[alice,bob], t2:[alice,bob]}, and a later bob adds nothing.
            while(itt.hasNext()) {
              ArrayList chlist = (ArrayList)itt.next();
              if(!chlist.contains(changedBy)){
                Timestamp currentTime = new Timestamp(new Date().getTime());  
                chlist.add(changedBy);
                changedByMap.put(currentTime, chlist);
                CHANGEDBYHASH.put(resourceId, changedByMap);
              } 
           }
           
          }
          logger.log(Level.FINEST,"Changed By Hash in SyslogHandler "+CHANGEDBYHASH);
        }
      }

    }
    catch (Exception e)
    {
        logger.log(Level.INFO,"Exception in SyslogMessageHandler while handling Syslog Message",e);
    }

    // The table is returned as received; this handler only acts on it and never changes its
    // entries.
    return data;
  }

  /**
   * No per-host memory is kept here, so there is nothing to flush.
   */
  public void flushMemory(String host)
  {

  }

}
