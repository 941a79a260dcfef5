/*
 * Keeps the firmware vulnerability tables in the database in step with files published by a remote
 * creator service. initiateSyncProcess drives a run. It marks the details row INPROGRESS and loads
 * the DB and server versions into static fields through updateSyncDetailsFromCreator. If those
 * versions differ, it applies incremental files with executeSyncProcess and falls back to
 * initializeFullSync, which empties six tables and loads one full file. Each file passes through
 * downFileFromServer (download, crypto, unzip) and then updateDbTask, which parses the SQL text
 * and runs it in JDBC batches. The static fields are shared across calls and cleared by
 * deleteFullSyncDetails at the end of every run, and results pass between methods as the strings
 * SUCCESS and FAILURE.
 */
package com.adventnet.ncm.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMFirmwareVulConstants;
import com.adventnet.ncm.util.NCMFvCreatorSyncUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.update.installer.JarExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMFVDBSyncHandler {

  private static final Logger LOGGER = Logger.getLogger(NCMFVDBSyncHandler.class.getName());

  /**
   * Created lazily by getInstance. The synchronized methods lock on this instance, while the
   * version and URL fields below are static and so shared.
   */
  private static NCMFVDBSyncHandler obj = null;

  /**
   * URL of the full SQL file, set only when the creator's Full entry has File_Type Full. Null
   * skips the up-to-date check in initiateSyncProcess and makes initializeFullSync ask the creator
   * again.
   */
  public static String fullSqlUrl = null;

  /**
   * Modified time of the full file in epoch form; downFileFromServer turns it into the download
   * folder name.
   */
  public static Long updatedTime = null;

  /**
   * Version of the full file on the server, compared with lastUpdatedVersionDb to decide whether a
   * sync is needed. It is reset to -1 after each run.
   */
  public static double lastUpdatedVersionServer;

  public static double lastUpdatedVersionDb;

  /**
   * Schema version read from the DB and passed to the creator to pick its table cache.
   * deleteFullSyncDetails does not reset it.
   */
  public static double schemaVersionDB;

  public static NCMFVDBSyncHandler getInstance() {
    if (obj == null) {
      obj = new NCMFVDBSyncHandler();
    }
    return obj;
  }

  /**
   * Returns a map holding jsonString (status and formatted time) and, only on SUCCESS, toCheckFV
   * set to true. Exceptions are caught and reported as FAILURE.
   */
  public synchronized HashMap initiateSyncProcess() {
    HashMap toRetDetails = new HashMap();
    HashMap jsonString = new HashMap();
    double versionToUpdateInDB = -1;
    String statusMsg = "FAILURE";
    try {
      if (!HttpUtil.testInternetConnectivity()) {
        statusMsg = "FAILURE";
      } else {
        // The update has no criteria, so every row of the details table shows INPROGRESS while the
        // run lasts, until updateLastOperationDet overwrites it.
        UpdateQuery uq = new UpdateQueryImpl("NCMFirmwareVulnerabilitiesDetails");
        uq.setUpdateColumn("STATUS", "INPROGRESS");
        DataAccess.update(uq);
        updateSyncDetailsFromCreator();
        // Example: DB at 3.0 and server full file at 3.0 gives SUCCESS with no download. When
        // fullSqlUrl is null the versions are not compared and the incremental path runs.
        if (fullSqlUrl != null && lastUpdatedVersionDb == lastUpdatedVersionServer) {
          statusMsg = "SUCCESS";
        } else {
          statusMsg = executeSyncProcess();
          if (statusMsg.equals("FAILURE")) {
            // Any incremental failure, including one after some files were already applied, falls
            // back to replacing the tables from the full file.
            statusMsg = initializeFullSync();
          }
        }
      }
    } catch (Exception e) {
      statusMsg = "FAILURE";
      e.printStackTrace();
    }
    if (statusMsg.equals("SUCCESS")) {
      // Must be read before deleteFullSyncDetails resets it to -1. On failure the -1 sentinel
      // stays, so FILE_VERSION is left unchanged.
      versionToUpdateInDB = lastUpdatedVersionServer;
      toRetDetails.put("toCheckFV", true);
    }
    jsonString.put("status", statusMsg);
    SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
    Date date = new Date(System.currentTimeMillis());
    jsonString.put("lastUpdatedTime", sdf.format(date));
    toRetDetails.put("jsonString", jsonString);
    deleteFullSyncDetails();
    updateLastOperationDet(versionToUpdateInDB, statusMsg);
    return toRetDetails;
  }

  /**
   * Downloads every listed file before applying any, so a failed download leaves the tables
   * untouched. Files are then applied in list order, and the first failed apply stops the rest
   * while earlier ones stay applied. An empty creator reply or a missing urlList also gives
   * FAILURE.
   */
  public synchronized String executeSyncProcess() {
    HashMap details = NCMFvCreatorSyncUtil.getInstance().getUrlListFromCreator();
    if (details.isEmpty()) {
      return "FAILURE";
    }

    LinkedList<String> urlList = (LinkedList<String>) details.get("urlList");
    ArrayList<String> listOfFilesDownLocName = new ArrayList();
    if (urlList == null) {
      return "FAILURE";
    }
    for (String url : urlList) {
      // Each URL is also a key in the same map, mapped to that file's modified time, which names
      // its download folder.
      Long fileUpdatedTime = (Long) details.get(url);
      String fileLocWithName = downFileFromServer(url, fileUpdatedTime);
      if (fileLocWithName.equals("FAILURE")) {
        return fileLocWithName;
      } else {
        listOfFilesDownLocName.add(fileLocWithName);
      }
    }

    for (String fileLocNames : listOfFilesDownLocName) {
      String result = updateDbTask(fileLocNames);
      if (result.equals("FAILURE")) {
        return result;
      }
    }
    return "SUCCESS";
  }

  public synchronized void updateSyncDetailsFromCreator() {
    try {
      HashMap<String, Double> details = getFirmwareVulDBdetails();
      // Runs only when the DB row supplied both versions. Otherwise, or on an exception such as a
      // missing Full entry, the static fields keep their earlier values.
      if (details.size() == 2) {
        lastUpdatedVersionDb = details.get("lastUpdatedVersionDb");
        schemaVersionDB = details.get("schemaVersionDB");
        HashMap tableMap = NCMFvCreatorSyncUtil.getInstance().getUpdatedTableCache(schemaVersionDB);
        HashMap detailsMap = (HashMap) tableMap.get("Full");
        String fileType = (String) detailsMap.get("File_Type");
        if (fileType.equalsIgnoreCase("Full")) {
          lastUpdatedVersionServer = (Double) detailsMap.get("Version");
          fullSqlUrl = (String) detailsMap.get("SQL_File");
          updatedTime = RESTApiQueryUtil.getInstance().getEpochValFromDate((String) detailsMap.get("Modified_Time"));
        }
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error in updating full sql details to static variables ==>  " + e);
      e.printStackTrace();
    }
  }

  /**
   * Writes the outcome to every row of the details table. The version goes through its string form
   * into a float, so 2.5 becomes 2.5f, and -1 skips FILE_VERSION. NOINTERNET is stored as FAILURE,
   * and only SUCCESS stamps LastUpdatedTime.
   */
  public void updateLastOperationDet(double updatedVer, String status) {
    try {
      UpdateQuery uq = new UpdateQueryImpl("NCMFirmwareVulnerabilitiesDetails");
      float val = Float.parseFloat(new Double(updatedVer).toString());
      if (val != -1) {
        uq.setUpdateColumn("FILE_VERSION", val);
      }
      if (status.equalsIgnoreCase("NOINTERNET")) {
        status = "FAILURE";
      } else if (status.equalsIgnoreCase("SUCCESS")) {
        uq.setUpdateColumn("LastUpdatedTime", System.currentTimeMillis());
      }
      uq.setUpdateColumn("STATUS", status);
      DataAccess.update(uq);
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error in updating FILE_VERSION in DB after updating sql to db==>  " + e);
      e.printStackTrace();
    }
  }

  /**
   * Reads only the first row of the details table. Floats are widened through their string form,
   * so 1.1f becomes 1.1 rather than the 1.100000023841858 a direct cast gives. With no row or on
   * error the map is empty, which callers detect by its size.
   */
  public HashMap<String, Double> getFirmwareVulDBdetails() {
    HashMap<String, Double> details = new HashMap();
    Connection conn = null;
    DataSet ds = null;
    SelectQuery sq = new SelectQueryImpl(new Table("NCMFirmwareVulnerabilitiesDetails"));
    sq.addSelectColumn(new Column("NCMFirmwareVulnerabilitiesDetails", "*"));
    RelationalAPI relapi = RelationalAPI.getInstance();
    try {
      conn = relapi.getConnection();
      ds = relapi.executeQuery(sq, conn);
      if (ds.next()) {
        float lastUpdateVer = (float) ds.getValue("FILE_VERSION");
        float schemaVer = (float) ds.getValue("SCHEMA_VERSION");
        details.put("lastUpdatedVersionDb", Double.parseDouble(new Float(lastUpdateVer).toString()));
        details.put("schemaVersionDB", Double.parseDouble(new Float(schemaVer).toString()));
      }
    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error in getting last updated time and schema version from DB ==> " + e);
      e.printStackTrace();
    } finally {
      NCMServerUtil.closeDataSet(ds);
      NCMServerUtil.closeConnection(conn);
    }

    return details;
  }

  /**
   * Clears the cached full-file data and the creator cache so the next run fetches fresh details.
   * updatedTime and schemaVersionDB keep their values.
   */
  public synchronized void deleteFullSyncDetails() {
    lastUpdatedVersionDb = -1;
    lastUpdatedVersionServer = -1;
    fullSqlUrl = null;
    NCMFvCreatorSyncUtil.getInstance().deleteCreatorCache();
  }

  public synchronized String initializeFullSync() {
    String fileLocWithName = null;
    LOGGER.log(Level.SEVERE, "Initialised full sync");
    String resMsg = "FAILURE";
    // fullSqlUrl is null when it was never set or was already cleared, so the creator is asked
    // again here.
    if (fullSqlUrl == null) {
      updateSyncDetailsFromCreator();
    }
    if (fullSqlUrl != null) {
      fileLocWithName = downFileFromServer(fullSqlUrl, updatedTime);
      // The download happens before any deletion, so a failed download keeps the existing data.
      if (!fileLocWithName.equals("FAILURE")) {
        try {
          // The six tables are emptied without criteria before the full file is loaded. If a
          // delete throws, resMsg stays FAILURE and the file is not applied.
          DataAccess.delete("NCMFVSeverityDetails", (Criteria) null);
          DataAccess.delete("NCMFVCVETOREFLINKS", (Criteria) null);
          DataAccess.delete("NCMFVREFERENCELINKS", (Criteria) null);
          DataAccess.delete("NCMFVVULNERABILITYDETAILS", (Criteria) null);
          DataAccess.delete("NCMFVAffectedCVE", (Criteria) null);
          DataAccess.delete("NCMFVPRODUCTDetails", (Criteria) null);
          resMsg = updateDbTask(fileLocWithName);
        } catch (Exception e) {
          LOGGER.log(Level.SEVERE, "Error in updating db with full sync file==> " + e);
          e.printStackTrace();
        }
      }
    }
    return resMsg;
  }

  /**
   * Returns the path of the extracted SQL file, or FAILURE if the download, crypto step or unzip
   * fails or throws.
   */
  public synchronized String downFileFromServer(String url, Long fileUpdatedTime) {
    String sqlFileLocWithName = "";
    String updatedTimeAsName = RESTApiQueryUtil.getInstance().getDateFromEpoch(fileUpdatedTime);
    // Every non-word character becomes an underscore so the date text works as a folder name, e.g.
    // "a b:c" becomes "a_b_c".
    updatedTimeAsName = updatedTimeAsName.replaceAll("[\\W]", "_");
    String toSaveDir = NCMFirmwareVulConstants.SQLTEMPFOLDERPATH + File.separator + updatedTimeAsName;
    String encryptedFileLocWithName = "";
    try {
      File toSaveFileDir = new File(toSaveDir);
      if (!toSaveFileDir.exists()) {
        toSaveFileDir.mkdirs();
      } else {
        // An existing folder is removed and recreated, so leftovers from an earlier download of
        // the same file cannot be picked up.
        FileUtil.getInstance().deleteDir(toSaveDir);
        toSaveFileDir.mkdirs();
      }
      encryptedFileLocWithName = HttpUtil.getInstance().downloadFile(url, toSaveDir);
      if (encryptedFileLocWithName == null) {
        LOGGER.log(Level.SEVERE, "Error in downloading file from url ==> ");
        return "FAILURE";
      }
      // Only a trailing dat is replaced, e.g. fv.dat gives fv.zip in the same folder.
      String zipFilePath = toSaveDir + File.separator + new File(encryptedFileLocWithName).getName().replaceAll("dat$", "zip");
      // crypto is called with mode 2, reading the .dat file and writing the .zip file; a false
      // result stops the chain.
      boolean isSuccessfullyDecrytpet = NCMClientUtil.crypto(2, new File(encryptedFileLocWithName), new File(zipFilePath));
      if (!isSuccessfullyDecrytpet) {
        LOGGER.log(Level.SEVERE, "Error in decrypt .dat file ==> ");
        return "FAILURE";
      }
      String resMsg = unZipSqlFiles(zipFilePath, toSaveDir);
      if (resMsg.equals("FAILURE")) {
        LOGGER.log(Level.SEVERE, "Error in unzip file ==> ");
        return "FAILURE";
      }
      // The SQL file is expected in the folder under the zip name with zip changed to sql, e.g.
      // fv.zip gives fv.sql; this method does not check that it exists.
      sqlFileLocWithName = toSaveDir + File.separator + new File(zipFilePath).getName().replaceAll("zip$", "sql");
    } catch (Exception e) {
      sqlFileLocWithName = "FAILURE";
      LOGGER.log(Level.SEVERE, "Error in getting file from server ==> " + e);
      e.printStackTrace();
    }
    return sqlFileLocWithName;
  }

  /**
   * Extracts the archive into dest and reports any exception as FAILURE instead of throwing it.
   */
  public String unZipSqlFiles(String fileLocName, String dest) {
    String resMsg = "SUCCESS";
    try {
      JarExtractor.extract(new File(fileLocName), new File(dest));
    } catch (Exception e) {
      resMsg = "FAILURE";
      e.printStackTrace();
    }
    return resMsg;
  }

  /**
   * Reads the SQL file as UTF-8 line by line, joins each statement up to its terminating
   * semicolon, rewrites it and adds it to one JDBC batch. Any exception yields FAILURE, and
   * statements already executed are not undone here.
   */
  public synchronized String updateDbTask(String fileLocationWithName) {
    Connection conn = null;
    Statement stmt = null;
    String resultMsg = "SUCCESS";
    long bufferSize = 1024;
    int queryCount = 0;
    StringBuilder sBuilder = new StringBuilder();
    BufferedReader bufferedReader = null;
    String line = null;
    String dbServer = PersistenceInitializer.getConfigurationValue("DBName");
    try {
      RelationalAPI relationalAPI = RelationalAPI.getInstance();
      bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileLocationWithName), "UTF-8"));
      line = bufferedReader.readLine();
      conn = relationalAPI.getConnection();
      stmt = conn.createStatement();
      long sizeBytes = 0;
      String nextLine = "";
      while (line != null) {
        line = line.trim();
        sizeBytes = line.length();
        // Comment lines restart the loop before the batch-flush code below.
        if (line.startsWith("#")) {
          line = bufferedReader.readLine();
          continue;
        }
        String tempLine = line.toUpperCase();
        // Statements starting with these keywords are read up to the line ending in a semicolon
        // and discarded.
        if (tempLine.startsWith("CREATE") || tempLine.startsWith("SET") || tempLine.startsWith("LOCK") || tempLine.startsWith("OTHER_LINUX") || tempLine.startsWith("UNLOCK") || tempLine.startsWith("COMMIT") || tempLine.startsWith("INSERT INTO MSCOMMENT VALUES")) {
          // skip the whole statement up to its terminating semicolon
          while (!line.endsWith(";")) {
            line = bufferedReader.readLine();
          }
          line = bufferedReader.readLine();
        } else {
          // Lines of five characters or fewer, including blank ones, are not executed.
          if (line.length() > 5) {
            // join continuation lines until the statement ends with a semicolon
            while (line != null) {
              nextLine = "";
              if (line.endsWith(";")) {
                line = line.replaceAll("\"", "\\\"");
                // A quoted 'NULL' becomes a real SQL NULL.
                line = line.replaceAll("'NULL'", "NULL");
                line = line.replaceAll("\\n", "");
                if (dbServer.equalsIgnoreCase("mssql") || dbServer.equalsIgnoreCase("postgres")) {
                  // For mssql and postgres, each pair of backslashes becomes a single backslash.
                  line = line.replaceAll("\\\\\\\\", "\\\\");
                }
                String currTempLine = line.toLowerCase();
                if (currTempLine.startsWith("insert into")) {
                  // split a multi-row insert into one insert per row
                  int totalLength = line.length();
                  // Example: "INSERT INTO T VALUES (1,'a'),(2,'b');" gives insertStr "INSERT INTO
                  // T VALUES ", then "INSERT INTO T VALUES (1,'a');" from the split, and finally
                  // "INSERT INTO T VALUES (2,'b');" from the ");" branch.
                  int valuesIndex = line.indexOf("(");
                  String insertStr = line.substring(0, valuesIndex);
                  String remainingStr = line.substring(valuesIndex, totalLength);
                  int remainingLength = remainingStr.length();
                  String valuesString = "";
                  while (remainingLength > 0) {
                    int rowIndex = remainingStr.indexOf("),(");

                    if (rowIndex != -1) {
                      valuesString = remainingStr.substring(0, rowIndex + 1);
                      remainingStr = remainingStr.substring(rowIndex + 2, remainingLength);
                      String rowValues = insertStr + valuesString + ";";
                      remainingLength = remainingStr.length();
                      rowValues = rowValues.replaceAll("\"", "\\\"");
                      stmt.addBatch(rowValues);
                      queryCount++;
                      sBuilder.append(rowValues);
                      // The 500 cap also applies inside one long multi-row insert, so its rows are
                      // sent in chunks.
                      if (queryCount == 500) {
                        stmt.executeBatch();
                        queryCount = 0;
                      }
                    } else if (remainingStr.endsWith(");")) {
                      String rowValues = insertStr + remainingStr;
                      rowValues = rowValues.replaceAll("\"", "\\\"");
                      stmt.addBatch(rowValues);
                      queryCount++;
                      sBuilder.append(rowValues);
                      break;
                    } else {
                      // A remainder that does not end in ");" is not added.
                      break;
                    }
                  }
                } else if(currTempLine.startsWith("update")) {
                  stmt.addBatch(line);
                  sBuilder.append(line);
                  queryCount++;
                } else {
                  // Statements other than inserts and updates have double quotes turned into
                  // single quotes.
                  line = line.replaceAll("\"", "'");
                  stmt.addBatch(line);
                  sBuilder.append(line);
                  queryCount++;
                }

                if (queryCount == 500) {
                  stmt.executeBatch();
                  queryCount = 0;
                }
                break;
              } else {
                nextLine = bufferedReader.readLine();
                if (nextLine == null) {
                  break;
                }
                nextLine = nextLine.trim();
                line += nextLine;
                continue;
              }
            }
          }

          // sizeBytes still holds the length of the statement's first line, so a first line over
          // 1024 characters forces a flush.
          if (sizeBytes > bufferSize) {
            long dumpStartTime = System.currentTimeMillis();
            stmt.executeBatch();
            queryCount = 0;
            long dumpEndTime = System.currentTimeMillis();
            long timeDiff = dumpEndTime - dumpStartTime;
            if (timeDiff > 1000) {
              LOGGER.log(Level.SEVERE, "Time Of Query Execution is " + timeDiff / 1000 + " sec");
            }
            sizeBytes = 0;
          }
          line = bufferedReader.readLine();
          if (line != null) {
            sizeBytes = line.length();
          }
          // The batch is also flushed whenever the next line is non-empty, so most statements run
          // soon after they are read. At end of file sizeBytes keeps its earlier value.
          if (sizeBytes > 0) {
            stmt.executeBatch();
            queryCount = 0;
          }
        }
      }
      // Sends whatever is still queued when the file ends.
      if (queryCount > 0) {
        stmt.executeBatch();
      }
    } catch (Exception e) {
      e.printStackTrace();
      resultMsg = "FAILURE";
      // sBuilder holds the text of every statement added so far, not only the failing one.
      LOGGER.log(Level.SEVERE, "cannot execute query==> " + sBuilder.toString() + "\n" + e);
    } finally {
      try {
        bufferedReader.close();
        if (conn != null) {
          conn.close();
        }
        if (stmt != null) {
          stmt.close();
        }
        LOGGER.log(Level.SEVERE, "completed updating DB at==>" + RESTApiQueryUtil.getInstance().
                getDateFromEpoch(System.currentTimeMillis()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return resultMsg;
  }
}
