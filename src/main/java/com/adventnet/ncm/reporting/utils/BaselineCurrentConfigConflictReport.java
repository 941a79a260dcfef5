package com.adventnet.ncm.reporting.utils;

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
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class used to generate report on unapproved config change between baseline and current version
 */
public class BaselineCurrentConfigConflictReport {
  private  Logger logger = Logger.getLogger(BaselineCurrentConfigConflictReport.class.getName() );
  /**
   * @return Vector.
   * @param reportCriteria.
   * This method is used to generate report for Device that have conflict between baseline and max version
   */
  public Vector generateReport( Criteria reportCriteria) throws Exception {
    logger.log(Level.FINEST, "generateReport called in BaselineCurrentConfigConflictReport");
    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    VersionUtils versionUtils = VersionUtils.getInstance();
    //Generate main Query
    logger.log(Level.FINEST, "Creating the Main Query");
    SelectQuery queryImpl = getBaselineCurrentConflictSQ();
    Criteria currentCri = queryImpl.getCriteria();
    // The caller's criteria are ANDed onto the conflict criteria, so they can only narrow the
    // result.
    queryImpl.setCriteria(currentCri.and(reportCriteria));
    logger.log(Level.FINEST, "Executing the Main Query");
    //Execute main Query and get the results
    DataObject dObj = persistence.get(queryImpl);
    //Get tables list
    List list = getTablesList();
    //To store the fetched records (displayed on report)
    Vector tableData = new Vector();
    Row resourceConfigFileRow = null;
    DataObject subDO = null;
    // One report row is built for each resource config file row, so the Vector is empty when
    // nothing matches.
    Iterator iterator = dObj.getRows("NCMResourceConfigFile");
    //Take each row of resource configfile table
    while(iterator.hasNext()){
      HashMap rowData = new HashMap();
      resourceConfigFileRow = (Row)iterator.next();
      //Get DataObject with tables mentioned in table list
      subDO = dObj.getDataObject(list, resourceConfigFileRow);
      Row resourcesRow = subDO.getFirstRow("Resources");
      //Set the devicename of that record
      rowData.put("hostName", (String)resourcesRow.get("RESOURCENAME"));
      //Set the resourceID of that record
      rowData.put("resourceID", (Long)resourcesRow.get("RESOURCEID"));
      //Set the IP Address of that record
      Row addressRow = subDO.getFirstRow("IPv4Address");
      rowData.put("IPAddress", (String)addressRow.get("ADDRESS"));
      Row personalityRow = subDO.getFirstRow("NCMPersonality");
      String personality = (String)personalityRow.get("PERSONALITYNAME");
      //Set the deviceType of that record
      rowData.put("deviceType", personality);
      Row templateRow = subDO.getFirstRow("NCMResource");
      //Set the device model in that recored
      rowData.put("model", (String)templateRow.get("MODEL"));
      Row vendorRow = subDO.getFirstRow("NCMVendor");
      //Set the make of device for the record
      rowData.put("make", (String)vendorRow.get("VENDORNAME"));
      Row configFileRow = subDO.getFirstRow("NCMConfigFile");
      //Set the config file type for the record
      rowData.put("configType", (String)configFileRow.get("FILE_TYPE"));
      //Set the baseline version details for the record(Captured Time)
      Row baselineversionrow = subDO.getRow("baselineversion");
      Timestamp tstamp = (Timestamp)baselineversionrow.get("TIMESTAMP");
      long dateValue = tstamp.getTime();
      rowData.put("baselineVersionCapturedTime", NCMClientUtil.getInstance().getFormatedDateString(dateValue));
      //Set the baseline version details for the record(UserName)
      rowData.put("baselineVersionUserName", (String)baselineversionrow.get("CHANGED_BY"));
      //Get the baseline config contents
      byte[] baselineConfigContents = versionUtils.getByteArrayFromStream((InputStream)baselineversionrow.get("FILE_CONTENTS"));
      //Set the baseline version id of the record(VERSION_ID)
      rowData.put("baselineversionId", ((Long)baselineversionrow.get("VERSION_ID")).toString());
      //Set the baseline version id of the record(VERSION_NO)
      rowData.put("baselineversionNo", ((Integer)baselineversionrow.get("VERSION_NO")).toString());
      //Filter max version of corraponding record
      Criteria maxcri = new Criteria(new Column("maxconfigfileversion", "FILE_ID"), configFileRow.get("FILE_ID"), QueryConstants.EQUAL);
      Row maxcfvrow = dObj.getRow("maxconfigfileversion", maxcri);
      maxcri = new Criteria(new Column("maxversion", "VERSION_ID"), maxcfvrow.get("VERSION_ID"), QueryConstants.EQUAL);
      Row maxversionrow = dObj.getRow("maxversion", maxcri);
      //Set the Max Version details for the corraponding record(Captured time;UserName)
      tstamp = (Timestamp)maxversionrow.get("TIMESTAMP");
      dateValue = tstamp.getTime();
      rowData.put("currentVersionCapturedTime", NCMClientUtil.getInstance().getFormatedDateString(dateValue));
      rowData.put("currentVersionUserName", (String)maxversionrow.get("CHANGED_BY"));
      //Set the Max Version details for the corraponding record(Config Contents)
      byte[] currentConfigContents = versionUtils.getByteArrayFromStream((InputStream)maxversionrow.get("FILE_CONTENTS"));
      rowData.put("currentversionId", ((Long)maxversionrow.get("VERSION_ID")).toString());
      rowData.put("currentversionNo", ((Integer)maxversionrow.get("VERSION_NO")).toString());
      //get diff in both baseline and current configs
      HashMap diff = versionUtils.getDiff(baselineConfigContents, currentConfigContents, personality, personality);
      //Set the Diff details for the corraponding record
      Vector firstFile = (Vector)diff.get("firstFile");
      Vector secondFile = (Vector)diff.get("secondFile");
      Vector firstDiff = (Vector)diff.get("firstDiff");
      Vector secondDiff = (Vector)diff.get("secondDiff");
      rowData.put("originalContents", firstFile);
      rowData.put("modifiedContents", secondFile);
      rowData.put("originalDiff", firstDiff);
      rowData.put("modifiedDiff", secondDiff);
      logger.log(Level.FINE, "RowDate : " + rowData);
      //add each record to vector
      tableData.addElement(rowData);
    }//end of while
    return tableData;
  }

  /**
   * This method is used to Generate SelectQuery required to generate the Report.
   * This Query lists the Deivce list that have conflict between the Baseline and the Max Version
   * @return  SelectQuery
   */
  public SelectQuery getBaselineCurrentConflictSQ() throws Exception {
    ReportUtils reportUtils = ReportUtils.getInstance();
    //To generate main Query
    SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMConfigFile"));
    Column fileIdColumn  = new Column("NCMConfigFile","FILE_ID");
    queryImpl.addSelectColumn(fileIdColumn);
    Column column  = new Column("NCMConfigFile","FILE_TYPE");
    queryImpl.addSelectColumn(column);
    //joining NCMConfigFileMaxVersion based on the File_ID
    Join join = new Join("NCMConfigFile","NCMConfigFileMaxVersion",new String []{"FILE_ID"},new String[]  {"FILE_ID"},Join.INNER_JOIN);
    queryImpl.addJoin(join);
    column  = new Column("maxversion","VERSION_ID");
    queryImpl.addSelectColumn(column);
    Column maxVersionNoColumn  = new Column("maxversion","VERSION_NO");
    queryImpl.addSelectColumn(maxVersionNoColumn);
    column  = new Column("maxversion","TIMESTAMP");
    queryImpl.addSelectColumn(column);
    column  = new Column("maxversion","FILE_CONTENTS");
    queryImpl.addSelectColumn(column);
    column  = new Column("maxversion","CHANGED_BY");
    queryImpl.addSelectColumn(column);
    join = new Join("NCMConfigFileMaxVersion","NCMVersion", new String [] {"MAX_VERSION_ID"},new String[] {"VERSION_ID"},"NCMConfigFileMaxVersion","maxversion",Join.INNER_JOIN);
    queryImpl.addJoin(join);
    //joining version max version table based on the Version ID
    column  = new Column("maxconfigfileversion","*");
    queryImpl.addSelectColumn(column);
    join = new Join("NCMVersion","NCMConfigFileVersion",new String [] {"VERSION_ID"},new String[] {"VERSION_ID"},"maxversion","maxconfigfileversion",Join.INNER_JOIN);
    queryImpl.addJoin(join);
    //joining base line config file version table based on the File ID
    join = new Join("NCMConfigFile","NCMConfigFileVersion",new String [] {"FILE_ID"},new String[] {"FILE_ID"},"NCMConfigFile","baselineconfigfileversion",Join.INNER_JOIN);
    queryImpl.addJoin(join);
    column  = new Column("baselineversion","VERSION_ID");
    queryImpl.addSelectColumn(column);
    Column baselineVersionNoColumn  = new Column("baselineversion","VERSION_NO");
    queryImpl.addSelectColumn(baselineVersionNoColumn);
    column  = new Column("baselineversion","TIMESTAMP");
    queryImpl.addSelectColumn(column);
    column  = new Column("baselineversion","FILE_CONTENTS");
    queryImpl.addSelectColumn(column);
    column  = new Column("baselineversion","CHANGED_BY");
    queryImpl.addSelectColumn(column);
    column  = new Column("baselineconfigfileversion","*");
    queryImpl.addSelectColumn(column);
    join = new Join("NCMConfigFileVersion","NCMVersion",new String [] {"VERSION_ID"},new String[] {"VERSION_ID"},"baselineconfigfileversion","baselineversion",Join.INNER_JOIN);
    queryImpl.addJoin(join);
    // The label joins hang off the baseline alias, so the label filter below applies to the
    // baseline version, not the max version.
    join = new Join("NCMVersion","NCMConfigFileVersionLabel",new String [] {"VERSION_ID"},new String[] {"VERSION_ID"},"baselineversion","NCMConfigFileVersionLabel",Join.INNER_JOIN);
    queryImpl.addJoin(join);
    join = new Join("NCMConfigFileVersionLabel","NCMLabel",new String [] {"LABEL_ID"},new String[] {"LABEL_ID"},Join.INNER_JOIN);
    queryImpl.addJoin(join);
    //joining Resource configfile table based on the FILE ID
    column  = new Column("NCMResourceConfigFile","FILE_ID");
    queryImpl.addSelectColumn(column);
    column  = new Column("NCMResourceConfigFile","RESOURCEID");
    queryImpl.addSelectColumn(column);
    // The resource is reached through the baseline file-version alias, which ties each resource to
    // its baseline chain.
    join = new Join("NCMConfigFileVersion","NCMResourceConfigFile",new String [] {"FILE_ID"},new String[] {"FILE_ID"},"baselineconfigfileversion","NCMResourceConfigFile",Join.INNER_JOIN);
    queryImpl.addJoin(join);
    Column resourceColumn  = new Column("Resources","RESOURCEID");
    queryImpl.addSelectColumn(resourceColumn);
    column  = new Column("Resources","RESOURCENAME");
    queryImpl.addSelectColumn(column);
    join = new Join("NCMResourceConfigFile","Resources",new String [] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.INNER_JOIN);
    queryImpl.addJoin(join);
    // These helpers add the IPv4Address, NCMResource, NCMPersonality and NCMVendor rows that
    // generateReport reads.
    reportUtils.getResourceIpAddress(queryImpl);
    reportUtils.joinResourcesWithDeviceTemplate(queryImpl);
    reportUtils.getDevicePersonality(queryImpl);
    reportUtils.getDeviceVendor(queryImpl);
    // Sort order: resource ascending, file ascending, baseline version number descending.
    SortColumn sortColumn = new SortColumn(resourceColumn,true);
    queryImpl.addSortColumn(sortColumn);
    sortColumn = new SortColumn(fileIdColumn,true);
    queryImpl.addSortColumn(sortColumn);
    sortColumn = new SortColumn(baselineVersionNoColumn,false);
    queryImpl.addSortColumn(sortColumn);
    //Criteria for check max and base based on the version number
    Criteria cri = new Criteria(maxVersionNoColumn,baselineVersionNoColumn,QueryConstants.NOT_EQUAL);
    //Creating Criteria For Labels
    cri = cri.and(new Criteria(new Column("NCMLabel","LABEL_NAME"),"BASELINE",QueryConstants.EQUAL));
    queryImpl.setCriteria(cri);
    return queryImpl;
  }


  /**
   * Used to fill the arrayList with the tablenames.
   * @return List
   */
  private List getTablesList() {
    // Every name must match a table or alias in the query, or getDataObject returns nothing for
    // it.
    List list = new ArrayList();
    list.add("baselineversion");
    list.add("baselineconfigfileversion");
    list.add("NCMConfigFile");
    list.add("NCMResourceConfigFile");
    list.add("Resources");
    list.add("NCMResourcesInfo");
    list.add("NCMResource");
    list.add("NCMDeviceTemplate");
    list.add("NCMVendorDevice");
    list.add("NCMVendor");
    list.add("NCMDevicePersonality");
    list.add("NCMPersonality");
    list.add("NEComponent");
    list.add("NEInterface");
    list.add("IPv4Address");
    return list;
  }
}
