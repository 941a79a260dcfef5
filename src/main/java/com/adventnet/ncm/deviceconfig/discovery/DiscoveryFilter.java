/*
 * Workflow task step that checks whether the discovered resource's display type is a known NCM
 * personality. It reads the discovered DataObject from the task's object store under "Object". For
 * the first supported Resources row, it reports personalities whose discovery is not supported and
 * adds default credential-validity and state-holder rows when the resource id is not yet a Long.
 * When Resources rows exist but none has a known personality, it reports the device as not a
 * network device and stores an empty DataObject under "Object" in place of the discovered one.
 */
package com.adventnet.ncm.deviceconfig.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.ObjectStore;
import com.adventnet.workengine.task.Task;
import com.adventnet.workengine.task.TaskExecutionException;
import com.adventnet.workengine.task.internal.TaskContext;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscoveryFilter implements Task {
  private static Logger logger = Logger.getLogger(DiscoveryFilter.class.getName());
  /**
   * Looked up once in the constructor and shared by every executeTask call on this instance.
   */
  private Persistence persistence = null;
  
  /**
   * If the lookup fails, persistence stays null and every executeTask call fails at its first
   * query, which is logged and thrown as a TaskExecutionException.
   */
  public DiscoveryFilter() {
    try {
      persistence = (Persistence) BeanUtil.lookup("Persistence");
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while looking up Persistence in DiscoveryFilter", e);
    }
  }

  /**
   * This is the executeTask method which filters all unsupported NE and IP devices.
   */
  public void executeTask(TaskContext taskContext) throws TaskExecutionException {

    try {
      ObjectStore store = taskContext.getObjectStore();

      DataObject dao = (DataObject) store.getObject("Object");
      MessageBoard messageBoardObj = MessageBoard.getInstance();
      boolean personalitySupported = false;
      boolean rowsAvailable = false;

      // Visits Resources rows in order. The loop ends at the first row with a known personality,
      // or ends the task at once on a "Network" type other than NetworkElement.
      Iterator it = dao.getRows("Resources");
      while (it.hasNext()) {

        rowsAvailable = true;
        Row resRow = (Row) it.next();

        String type = (String) resRow.get("DISPLAYTYPE");
        logger.log(Level.INFO, "Display Type is : " + type);
        // "NetworkInterface" returns here with the store unchanged and no status reported, while
        // "NetworkElement" goes on to the lookup. A null display type throws, and the throw is
        // reported as a TaskExecutionException.
        if (!type.equals("NetworkElement") && type.indexOf("Network") != -1) {
          // Other network types are left unchanged
          return;
        }

        Criteria persCri = new Criteria(new Column("NCMPersonality", "PERSONALITYNAME"), type, QueryConstants.EQUAL);
        DataObject dObj = persistence.get("NCMPersonality", persCri);

        // An unknown personality moves on to the next row and leaves personalitySupported false.
        if (dObj.isEmpty()) {
          continue;
        } else {
          personalitySupported = true;
          Object resourceid = resRow.get("RESOURCEID");

          // The not-supported report does not stop processing. The rows below are still added, and
          // the object stays in the store.
          if (messageBoardObj.isDiscoveryNotSupportedPersonality(dao)) {
            String ipAddress = (String) dao.getFirstValue("IPv4Address", "ADDRESS");
            Properties prop = new Properties();
            prop.setProperty("DESCRIPTION", "DISCOVERY_NOT_SUPPORT");
            prop.setProperty("DISCOVERYSTATUS", "FAILURE");
            messageBoardObj.updateInprogressValues(ipAddress, prop);
            messageBoardObj.setTaskStatus();
            logger.log(Level.FINEST, "Discovery not supported personality " + dao);

          }

          // Resources without a Long id get the default state rows
          if (!(resourceid instanceof Long)) {

            // Each table is added only when it is absent, so rows the DataObject already carries
            // are kept. All three rows share this row's resource id.
            if (!dao.containsTable("NCMCredentialValidity")) {
              Row cvRow = new Row("NCMCredentialValidity");
              cvRow.set("RESOURCEID", resourceid);

              dao.addRow(cvRow);
            }

            if (!dao.containsTable("NCMResourceStateHolder")) {
              Row rshRow = new Row("NCMResourceStateHolder");
              rshRow.set("RESOURCEID", resourceid);

              dao.addRow(rshRow);
            }

            if (!dao.containsTable("NCMOperationStateHolder")) {
              Row bshRow = new Row("NCMOperationStateHolder");
              bshRow.set("RESOURCEID", resourceid);

              dao.addRow(bshRow);
            }
          }
          // Only the first row with a known personality is handled.
          break;
        }

      }
      // When there are no Resources rows at all, rowsAvailable stays false, so nothing is reported
      // and the store is left as it was.
      if (rowsAvailable && !personalitySupported) {
        logger.log(Level.INFO, "Personality not supported");
        String ipAddress = null;
        // Takes the IP for the report from the first NEInterface name when that table exists.
        // Otherwise it derives the IP from the resource name.
        if (dao.containsTable("NEInterface")) {
          ipAddress = (String) dao.getFirstValue("NEInterface", "INTERFACENAME");
        } else {
          ipAddress = DiscoveryUtil.getIpAddress((String) dao.getFirstValue("Resources", "RESOURCENAME"));
        }
        Properties prop = new Properties();
        prop.setProperty("DESCRIPTION", "NOT_NETWORK_DEVICE");
        prop.setProperty("DISCOVERYSTATUS", "FAILURE");
        messageBoardObj.updateInprogressValues(ipAddress, prop);
        messageBoardObj.setTaskStatus();
        
        // An empty DataObject takes the discovered object's place under the same "Object" key.
        DataObject newDO = persistence.constructDataObject();
        store.addObject("Object", newDO);

      }
    } catch (DataAccessException dae) {
      // Errors are logged and thrown as a TaskExecutionException.
      logger.log(Level.INFO, "Exception in executeTask in DiscoveryFilter",dae);
      throw new TaskExecutionException("Exception in executeTask in DiscoveryFilter: " + dae);
    } catch (Exception e) {
      logger.log(Level.INFO, "Exception in executeTask in DiscoveryFilter",e);
      throw new TaskExecutionException("Exception in executeTask in DiscoveryFilter: " + e);
    }
  }

  public void stopTask() throws TaskExecutionException {
  }
}
