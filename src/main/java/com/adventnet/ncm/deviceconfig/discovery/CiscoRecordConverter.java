/*
 * Classifies a newly discovered device from its SNMP values. convertData reads the sysObjectID
 * from the property map and looks it up first in NCMDeviceSysOID, then in CustDeviceSysOID.
 * getPersonalityName turns the matched device template into a personality name. That name becomes
 * the resource's DISPLAYTYPE, decides which empty personality rows are added, and selects the
 * regex rows that findOSTypeAndVersion matches against sysDescr. The persistence, message board
 * and IP address fields are set at the start of every call, then read by the helpers and the catch
 * block, so the helpers depend on convertData having run first.
 */
package com.adventnet.ncm.deviceconfig.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.nms.topo.mapper.DataTypeConverter;
import com.adventnet.nms.topo.mapper.MapperException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets the display type, model, series, OS type and OS version of a newly
 * discovered device, based on its sysObjectID and sysDescr.
 */

public class CiscoRecordConverter implements DataTypeConverter {
  private static Logger logger = Logger.getLogger(CiscoRecordConverter.class.getName());

  /**
   * Assigned on each convertData call. getSysOIDDO, getSysOIDDOFromCust and findOSTypeAndVersion
   * read it, so calling them before convertData meets a null.
   */
  private Persistence persistence = null;

  MessageBoard messageBoardObj = null;

  /**
   * Key under which every MessageBoard update in convertData is filed, including the failure
   * report in the catch block.
   */
  String ipAddress = null;

  /**
   * Looks up the sysObjectID in the known and custom SYSOID tables, sets the
   * personality as DISPLAYTYPE, adds the personality's missing tables and fills
   * model, series, OS type and OS version. Unsupported devices are reported on
   * the message board.
   * 
   * @param resourceDO
   *          the Data Object of the newly found resource
   * @param prop
   *          map with the OiD name/resulting field as key and the value
   * @param relRow
   *          the relation row in which relationship between the OiD name and
   *          the resulting DB field identified by converterID is specified
   * @param converterRow
   *          the converter row in the table where converter ID is specified
   * @return boolean true if the device is supported and the DataObject is
   *         constructed, otherwise false
   * @exception com.adventnet.nms.topo.mapper.MapperException
   *              if any internal error occurs
   */

  public boolean convertData(DataObject resourceDO, HashMap prop, Row relRow, Row converterRow) throws MapperException {

    try {

      // Fetched before anything else so that the lookups below and the failure reporting in the
      // catch block have these objects.
      persistence = NCMLookupUtil.getInstance().getPersistence();
      messageBoardObj = MessageBoard.getInstance();

      Row resourceConRow = resourceDO.getFirstRow("ResourceConnection");
      String conSpecId = (String) resourceConRow.get("CONNECTIONSPECID");
      ipAddress = conSpecId.substring(conSpecId.indexOf("SNMP_") + 5, conSpecId.length());

      String sysDescr = (String) prop.get("SYSTEMDESCRIPTION");
      String sysObjId = (String) prop.get("SYSTEMOBJECTID");

      // With no sysObjectID the device is filed as an SNMP timeout. Resource info, hardware and
      // discovery are all marked failed, and false is returned before the DataObject is touched.
      if (sysObjId == null) {
        logger.log(Level.FINEST, "SysObjId is null. Discovery cannot be processed for the device " + ipAddress);
        Properties property = new Properties();
        property.setProperty("RESOURCEINFOPOPULATION", "FAILURE");
        property.setProperty("HARDWAREPOPULATION", "FAILURE");
        property.setProperty("DESCRIPTION", "SNMP_TIME_OUT");
        property.setProperty("DISCOVERYSTATUS", "FAILURE");
        messageBoardObj.updateInprogressValues(ipAddress, property);
        messageBoardObj.setTaskStatus();
        return false;
      }
      logger.log(Level.FINEST, "DEBUG INPUT DO : {0}", resourceDO);

      logger.log(Level.INFO, "SysDescr : {0}", sysDescr);
      logger.log(Level.INFO, "SysObjectId : {0}", sysObjId);

      String modelNo = null;
      String series = null;

      String personalityName = null;

      // The built-in table is checked first and the custom table only when it has no row, so a
      // built-in entry wins when both define the same SYSOID.
      DataObject sysoidDO = getSysOIDDO(sysObjId);
      Long deviceTemplateID;
      if (sysoidDO.isEmpty()) {
        sysoidDO = getSysOIDDOFromCust(sysObjId);
        if (sysoidDO.isEmpty()) {
          // An id unknown to both tables is reported as not a network device, and the DataObject
          // is left unchanged.
          logger.log(Level.INFO, "Device(" + ipAddress + ") not supported with SYSOID=" + sysObjId);

          Properties proper = new Properties();
          proper.setProperty("DESCRIPTION", "NOT_NETWORK_DEVICE");
          proper.setProperty("DISCOVERYSTATUS", "FAILURE");
          messageBoardObj.updateInprogressValues(ipAddress, proper);
          messageBoardObj.setTaskStatus();
          logger.log(Level.INFO, "Hence return .......");
          return false;
        }

        else {
          Row sysoidRow = sysoidDO.getFirstRow("CustDeviceSysOID");
          modelNo = (String) sysoidRow.get("MODEL");
          series = (String) sysoidRow.get("SERIES");
          // Kept in a variable because the NCMResourcesInfo row added at the end records it.
          deviceTemplateID = (Long) sysoidRow.get("DEVICETEMPLATEID");

          personalityName = getPersonalityName(deviceTemplateID);
        }
      }

      else {
        Row sysoidRow = sysoidDO.getFirstRow("NCMDeviceSysOID");
        modelNo = (String) sysoidRow.get("MODEL");
        series = (String) sysoidRow.get("SERIES");
        deviceTemplateID = (Long) sysoidRow.get("DEVICETEMPLATEID");
        personalityName = getPersonalityName(deviceTemplateID);
      }

      logger.log(Level.INFO, "The device(" + ipAddress + ") is supported. SYSOID=" + sysObjId);

      // DISPLAYTYPE is overwritten with the personality name. That name is null if the template
      // has no personality row.
      Row resourceRow = resourceDO.getRow("Resources");
      resourceRow.set("DISPLAYTYPE", personalityName);
      resourceDO.updateRow(resourceRow);

      logger.log(Level.INFO, "Display Type : {0}", personalityName);

      // Adds one empty row for each constituent table of the personality that the DataObject does
      // not hold yet. For example, if the personality lists NCMResource and the DataObject lacks
      // it, an empty NCMResource row is added here, and the set calls below then fill it.
      List tableListForPersonality = PersonalityConfigurationUtil.getConstituentTables(personalityName);
      List resourceDOTableList = resourceDO.getTableNames();

      for (int listNo = 0; listNo < tableListForPersonality.size(); listNo++) {
        if (!resourceDOTableList.contains(tableListForPersonality.get(listNo))) {
          Row toBeAdded = new Row((String) tableListForPersonality.get(listNo));
          PersistenceUtil.addChildRowIntoDO(resourceDO, toBeAdded);
        }
      }

      String osType = null;
      String osVersion = null;

      // values[0] is the OS type and values[1] the OS version. Either one is null when none of its
      // regexes matched.
      String values[] = findOSTypeAndVersion(personalityName, sysDescr);
      logger.log(Level.INFO, "OS Type : {0}", values[0]);
      logger.log(Level.INFO, "OS Version : {0}", values[1]);

      osType = values[0];
      osVersion = values[1];

      // Trims surrounding whitespace from the table values. Series and model are written below
      // even when null, while the OS type and version are written only when found.
      if (series != null)
        series = series.trim();
      if (modelNo != null)
        modelNo = modelNo.trim();

      resourceDO.set("NCMResource", "SERIES", series);
      resourceDO.set("NCMResource", "MODEL", modelNo);
      if (osType != null) {
        resourceDO.set("NCMResource", "OSTYPE", osType);
      }
      if (osVersion != null) {
        resourceDO.set("NCMResource", "OSVERSION", osVersion);
      }

      // Records which device template the resource matched, so the resource keeps its link to that
      // template.
      Row infoRow = new Row("NCMResourcesInfo");
      infoRow.set("RESOURCEID", resourceDO.getFirstValue("Resources", "RESOURCEID"));
      infoRow.set("DEVICETEMPLATEID", deviceTemplateID);
      resourceDO.addRow(infoRow);

      logger.log(Level.FINEST, "DO to be returned from CiscoRecordConverter is " + resourceDO);
      return true;
    } catch (Exception e) {
      // Any failure, such as a missing ResourceConnection row or a wrong value type, is reported
      // as DEVICE_ADDITION_FAILED and rethrown as a MapperException. The inner try keeps an error
      // in the reporting from replacing the original exception.
      logger.log(Level.SEVERE, "Exception in the Cisco CiscoRecordConverter ", e);
      try{
        Properties property = new Properties();
        property.setProperty("RESOURCEINFOPOPULATION", "FAILURE");
        property.setProperty("HARDWAREPOPULATION", "FAILURE");
        property.setProperty("DESCRIPTION", "DEVICE_ADDITION_FAILED");
        property.setProperty("DISCOVERYSTATUS", "FAILURE");
        messageBoardObj.updateInprogressValues(ipAddress, property);
        messageBoardObj.setTaskStatus();
      }
      catch(Exception ex){
        logger.info("Exception while update the discovery properties.");
      }
      throw new MapperException("Exception in the Cisco CiscoRecordConverter", e);
    }
  }

  /**
   * Fetches the NCMDeviceSysOID rows whose SYSOID equals the given id. convertData treats an empty
   * result as "not listed".
   */
  private DataObject getSysOIDDO(String sysObjectId) throws DataAccessException {
    Row row = new Row("NCMDeviceSysOID");
    row.set("SYSOID", sysObjectId);
    DataObject dObj = persistence.get("NCMDeviceSysOID", row);

    return dObj;
  }

  /**
   * Same lookup against the custom SYSOID table. convertData uses it only as a fallback.
   */
  private DataObject getSysOIDDOFromCust(String sysObjectId) throws DataAccessException {
    Row row = new Row("CustDeviceSysOID");
    row.set("SYSOID", sysObjectId);
    DataObject dObj = persistence.get("CustDeviceSysOID", row);

    return dObj;
  }

  /**
   * Runs two separate passes over this personality's regex rows, each sorted by ascending
   * SEQUENCE_NO and each stopping at the first regex that finds a match anywhere in sysDescr. If
   * SEQUENCE_NO 1 is "NX-OS" and 2 is "IOS", a description containing both gets row 1's type. For
   * the version, the regex "Version ([^,]+)" with GROUP_NO 1 on "... Version 15.2(4)M, ..." gives
   * "15.2(4)M".
   */
  private String[] findOSTypeAndVersion(String displayType, String sysDescr) throws Exception {

    String osType = null;
    String osVersion = null;

    Pattern osTypePattern = null;
    Pattern versionPattern = null;

    Matcher osTypeMatcher = null;
    Matcher versionMatcher = null;

    SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMDeviceOSTypeRegEx"));
    Column column = new Column("NCMDeviceOSTypeRegEx", "*");
    queryImpl.addSelectColumn(column);
    Criteria criteria = new Criteria(new Column("NCMDeviceOSTypeRegEx", "PERSONALITY_NAME"), displayType, QueryConstants.EQUAL);
    queryImpl.setCriteria(criteria);
    SortColumn sortColumn = new SortColumn(new Column("NCMDeviceOSTypeRegEx", "SEQUENCE_NO"), true);
    queryImpl.addSortColumn(sortColumn);
    DataObject dObj = persistence.get(queryImpl);

    // First matching regex, in sequence order, gives the OS type
    for (Iterator iterator = dObj.getRows("NCMDeviceOSTypeRegEx"); iterator.hasNext();) {
      Row osTypeRegExRow = (Row) iterator.next();
      String osTypeRegEx = (String) osTypeRegExRow.get("REGEX");
      osTypePattern = Pattern.compile(osTypeRegEx);
      osTypeMatcher = osTypePattern.matcher(sysDescr);
      // find rather than matches, so a regex only has to match part of the description.
      boolean b = osTypeMatcher.find();
      if (b) {
        osType = (String) osTypeRegExRow.get("OS_TYPE");
        break;
      }
    }
    queryImpl = new SelectQueryImpl(new Table("NCMDeviceOSVerRegEx"));
    column = new Column("NCMDeviceOSVerRegEx", "*");
    queryImpl.addSelectColumn(column);
    criteria = new Criteria(new Column("NCMDeviceOSVerRegEx", "PERSONALITY_NAME"), displayType, QueryConstants.EQUAL);
    queryImpl.setCriteria(criteria);
    sortColumn = new SortColumn(new Column("NCMDeviceOSVerRegEx", "SEQUENCE_NO"), true);
    queryImpl.addSortColumn(sortColumn);
    dObj = persistence.get(queryImpl);
    // First matching regex gives the OS version from its configured group
    for (Iterator iterator = dObj.getRows("NCMDeviceOSVerRegEx"); iterator.hasNext();) {
      Row osVerRegExRow = (Row) iterator.next();
      String osVerRegEx = (String) osVerRegExRow.get("REGEX");
      versionPattern = Pattern.compile(osVerRegEx);
      versionMatcher = versionPattern.matcher(sysDescr);
      boolean b = versionMatcher.find();
      if (b) {
        // Returns the configured capture group. It is null if that group took no part in the
        // match, and an index past the group count throws.
        int grpNo = (Integer) osVerRegExRow.get("GROUP_NO");
        osVersion = versionMatcher.group(grpNo);
        break;
      }
    }

    return new String[] { osType, osVersion };
  }

  /**
   * This API will return the PersonalityName of the given device template.
   * @param templateID
   * @return
   * @throws Exception
   */
  private String getPersonalityName(Long templateID) throws Exception {
    // Joins the personality to the template through NCMDevicePersonality. The first
    // PERSONALITYNAME in the result is returned, or null when the template has no personality.
    SelectQuery sq = new SelectQueryImpl(new Table("NCMPersonality"));
    sq.addSelectColumn(new Column("NCMPersonality", "*"));

    sq.addJoin(new Join("NCMPersonality", "NCMDevicePersonality", new String[] { "PERSONALITYID" },
        new String[] { "PERSONALITYID" }, Join.INNER_JOIN));
    sq.addJoin(new Join("NCMDevicePersonality", "NCMDeviceTemplate", new String[] { "DEVICETEMPLATEID" },
        new String[] { "DEVICETEMPLATEID" }, Join.INNER_JOIN));

    Criteria cri = new Criteria(new Column("NCMDeviceTemplate", "DEVICETEMPLATEID"), templateID, QueryConstants.EQUAL);

    sq.setCriteria(cri);

    // Gets its own persistence from NCMLookupUtil instead of reading the field that convertData
    // sets.
    DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(sq);
    return (String) dobj.getFirstValue("NCMPersonality", "PERSONALITYNAME");
  }
}
