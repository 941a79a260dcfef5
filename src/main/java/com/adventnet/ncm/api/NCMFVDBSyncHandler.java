/*
 * Keeps a local firmware-vulnerability database in step with a remote source by downloading signed
 * SQL files, checking them and replaying their statements through JDBC batches.
 * initiateSyncProcess is the entry point: it loads the stored file and schema versions, compares
 * them with the server version, and chooses among no work, an incremental run (executeSyncProcess)
 * and a full re-import (initializeFullSync). Both paths call downAndValidateFileFromServer to get
 * a verified, extracted .sql file, then updateDbTask to execute it. The static fields carry
 * version and URL state between these calls and are reset by deleteCreatorDetails at the end of
 * every run. A single shared instance and its in-progress flag keep two imports from replaying
 * files at once.
 */
package com.adventnet.ncm.api;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.util.NCMFileSecurityUtil;
import com.adventnet.ncm.util.NCMFirmVulnDataUpdateException;
import com.adventnet.ncm.util.NCMFirmVulnImportDataUtil;
import com.adventnet.ncm.util.NCMFirmwareVulConstants;
import com.adventnet.ncm.util.NCMFirmwareVulnerabilityUtil;
import com.adventnet.ncm.util.NCMFvCreatorSyncUtil;
import com.adventnet.ncm.util.NCMServerUtil;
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

/**
 * Singleton whose public static fields are written by the sync methods below and read across them
 * during one run.
 */
public class NCMFVDBSyncHandler { 
    
    private static final Logger LOGGER = Logger.getLogger(NCMFVDBSyncHandler.class.getName());
    /**
     * Created lazily by getInstance on first use.
     */
    private static NCMFVDBSyncHandler obj = null;
    
    /**
     * Download URL of the full SQL dump, set by initializeFullSync from the "Full" cache entry and
     * cleared by deleteCreatorDetails. initiateSyncProcess treats a non-null value with matching
     * versions as already up to date.
     */
    public static String fullSqlUrl = null;
    /**
     * Epoch value converted from the Full entry's Modified_Time. It is passed to
     * downAndValidateFileFromServer, which uses it to name the download folder.
     */
    public static Long updatedTime = null;
    /**
     * lastUpdatedVersionDb is -2 when the previous run failed, because initiateSyncProcess stores
     * -2 on FAILURE; -1 is the reset value. This class only ever assigns lastUpdatedVersionServer
     * -1, in deleteCreatorDetails, yet compares against it.
     */
    public static double lastUpdatedVersionServer, lastUpdatedVersionDb, schemaVersionDB;
    
    /**
     * True while updateDbTask is replaying a file. A second call made during that time returns
     * FAILURE instead of running.
     */
    Boolean isFvDbUpdateInProgress = false;
    
    private NCMFVDBSyncHandler () {}
    
    public static NCMFVDBSyncHandler getInstance() {
        if(obj == null) {
            obj = new NCMFVDBSyncHandler();
        }
        return obj;
    }
    
    /**
     * Lets callers see whether a SQL file is being applied right now.
     */
    public boolean isFvDBQueryUpdateInProgress() {
        return isFvDbUpdateInProgress;
    }

    /** Records the status of the last import (see NCMFirmwareVulnerabilityUtil.updateOperationStatus). */
    public void updateLastOperationDet(double updatedVer, String status) {
        NCMFirmwareVulnerabilityUtil.getInstance().updateOperationStatus(updatedVer, status);
    }
    
    /**
     * Returns a map with "jsonString" (status plus the formatted time of this call), "syncStatus",
     * and a "toCheckFV" flag that is true on SUCCESS and false on FAILURE.
     */
    public HashMap initiateSyncProcess() {
        HashMap toRetDetails = new HashMap();
        HashMap jsonString = new HashMap();
        String syncStatus="";
        double versionToUpdateInDB=-1;
        try{
            // Without connectivity nothing is downloaded, and the run is recorded as a failure.
            if(!HttpUtil.testInternetConnectivity()) {
                syncStatus = "FAILURE";
            }
            else {
                // Marks the sync as in progress before contacting the creator or touching the
                // database.
                NCMFirmwareVulnerabilityUtil.getInstance().updateSyncProgressState("INPROGRESS");
                // Must run before the version checks below; it fills lastUpdatedVersionDb and
                // schemaVersionDB. If the details row is missing it throws, and the catch turns
                // that into FAILURE.
                updateSyncDetailsFromCreator();
                // A stored version of -2 means the last run failed, so the data is rebuilt from
                // the full dump rather than patched.
                if(lastUpdatedVersionDb == -2) {
                    syncStatus = initializeFullSync();
                }
                else if(fullSqlUrl != null && lastUpdatedVersionDb == lastUpdatedVersionServer) {
                    syncStatus = "SUCCESS";
                }
                else {
                    // Incremental files are tried first; any failure in them falls back to a full
                    // re-import.
                    syncStatus = executeSyncProcess();
                    if(syncStatus.equals("FAILURE")) {
                        syncStatus = initializeFullSync();
                    }
                }
            }  
        }
        catch(Exception e) {
            syncStatus = "FAILURE";
            e.printStackTrace();
        }
        finally{
            // Downloaded and extracted files are cleaned up even when the sync threw.
            NCMFirmwareVulnerabilityUtil.getInstance().cleanupDataFolder();
        }
        // On success the server version becomes the stored version. On failure -2 is stored so the
        // next run starts with a full sync.
        if(syncStatus.equals("SUCCESS")) {
            versionToUpdateInDB = lastUpdatedVersionServer;
            toRetDetails.put("toCheckFV", true);
        }
        else if(syncStatus.equals("FAILURE")) {
            versionToUpdateInDB = -2;
            toRetDetails.put("toCheckFV", false);
        }
        jsonString.put("status", syncStatus);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        jsonString.put("lastUpdatedTime", sdf.format(date));
        toRetDetails.put("jsonString", jsonString);
        toRetDetails.put("syncStatus", syncStatus);
        // Static versions, the URL and the creator cache are reset so the next run reads
        // everything afresh.
        deleteCreatorDetails();
        NCMFirmwareVulnerabilityUtil.getInstance().updateOperationStatus(versionToUpdateInDB,syncStatus);
        return toRetDetails;
    }
    
    /**
     * Every listed file is downloaded and validated before any of them is applied, so a bad
     * download aborts with the database untouched. Files are then applied in list order; if one
     * fails, the files before it remain applied and the caller falls back to full sync.
     */
    public String executeSyncProcess(){
        HashMap details = NCMFvCreatorSyncUtil.getInstance().getUrlListFromCreator();
        // An empty map from the creator means no URL list could be obtained.
        if(details.isEmpty()){
            return "FAILURE";
        }
        LinkedList<HashMap> urlList = (LinkedList<HashMap>) details.get("urlList");

        // Without a Full row from the creator the server version is unknown.
        if (urlList == null || fullSqlUrl == null) {
            return "FAILURE";
        }
        ArrayList<String> listOfFilesDownLocName = new ArrayList<>();
        for (HashMap urlDet : urlList) {
                String url = String.valueOf(urlDet.get("SQL_File"));
                String checkSum = String.valueOf(urlDet.get("CheckSum"));
                String digitalSignEnc = String.valueOf(urlDet.get("Signature"));
                // The file's modified time is looked up in the same map, keyed by the file URL.
                Long fileUpdatedTime = (Long) details.get(url);
                // A failing checksum, signature, decrypt or extract step on any file ends the
                // whole incremental run.
                String fileLocWithName = downAndValidateFileFromServer(url, fileUpdatedTime,checkSum,digitalSignEnc);
                if(fileLocWithName.equals("FAILURE")){
                    return fileLocWithName;
                }
                else{
                    listOfFilesDownLocName.add(fileLocWithName);
                }
        }
        for(String fileLocNames : listOfFilesDownLocName) {
            String result = updateDbTask(fileLocNames);
            if(result.equals("FAILURE")){
                return result;
            }
        }

        return "SUCCESS";
    }
    
    /**
     * Copies the stored versions into the static fields. If the table has no row, the details map
     * is empty, and the missing schema version raises the exception. getUpdatedTableCache is
     * called only for its effect on the creator cache; its result is ignored.
     */
    public void updateSyncDetailsFromCreator() throws Exception {
        HashMap<String, Double> details = getFirmwareVulDBdetails();
        if (details.containsKey("lastUpdatedVersionDb")) {
            lastUpdatedVersionDb = details.get("lastUpdatedVersionDb").doubleValue();
        }
        if (details.containsKey("schemaVersionDB")) {
            schemaVersionDB = details.get("schemaVersionDB").doubleValue();
            NCMFvCreatorSyncUtil.getInstance().getUpdatedTableCache(schemaVersionDB);
        }
        else{
            throw new Exception("########### NCM Firm Vuln not able to get schemaVersionDB");
        }
    }
    
    /**
     * Reads only the first row of NCMFirmwareVulnerabilitiesDetails. It returns an empty map when
     * there is no row or the query or number parsing fails.
     */
    public HashMap<String,Double> getFirmwareVulDBdetails() {
        HashMap<String, Double> details = new HashMap<>();
        Connection conn = null;
        DataSet ds = null;
        SelectQuery sq = new SelectQueryImpl(new Table("NCMFirmwareVulnerabilitiesDetails"));
        sq.addSelectColumn(new Column("NCMFirmwareVulnerabilitiesDetails", "*"));
        RelationalAPI relapi = RelationalAPI.getInstance();
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            if (ds.next()) {
                // A null or non-numeric column makes new Float throw; the catch then logs it and
                // the map stays empty.
                float lastUpdateVer = new Float(ds.getAsString("FILE_VERSION"));
                float schemaVer = new Float(ds.getAsString("SCHEMA_VERSION"));
                // Passing through Float.toString keeps the short decimal form. For example, 1.1f
                // becomes the double 1.1, where a direct widening would give 1.100000023841858,
                // which would then not equal a server version of 1.1.
                details.put("lastUpdatedVersionDb", Double.parseDouble(new Float(lastUpdateVer).toString()));
                details.put("schemaVersionDB", Double.parseDouble(new Float(schemaVer).toString()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in getting last updated time and schema version from DB ==> " + e);
            e.printStackTrace();
        }
        finally {
            // Both are closed in finally so a failed query does not leak the connection.
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return details;
    }
    
    /**
     * -1 is the "unknown" marker; the failure value -2 lives in the database, not here.
     */
    public void deleteCreatorDetails() {
        lastUpdatedVersionDb = -1;
        lastUpdatedVersionServer = -1;
        fullSqlUrl = null;
        NCMFvCreatorSyncUtil.getInstance().deleteCreatorCache();
    }
    
    /**
     * Returns SUCCESS only when the Full entry's version equals lastUpdatedVersionServer, the file
     * downloads and validates, and updateDbTask succeeds. Existing data is removed with
     * deleteVulDumpFromDb only after the file has been validated.
     */
    public String initializeFullSync() {
        LOGGER.log(Level.SEVERE, "Initialised full sync");
        String resMsg = "FAILURE";
        HashMap tableMap = NCMFvCreatorSyncUtil.getInstance().getUpdatedTableCache(schemaVersionDB);
        String checkSumEnc="",digitalSignEnc="";
        if (tableMap.containsKey("Full")) {
            HashMap detailsMap = (HashMap) tableMap.get("Full");
            String fileType = (String) detailsMap.get("File_Type");
            if (fileType.equalsIgnoreCase("Full")) {
                // If the cache's Full version differs from the server version (for example 3.0
                // against 3.5), the method fails without downloading anything.
                if (Double.parseDouble(String.valueOf(detailsMap.get("Version"))) != lastUpdatedVersionServer) {
                    return "FAILURE";
                }
                fullSqlUrl = (String) detailsMap.get("SQL_File");
                // The modified time becomes the epoch value that names the download folder.
                updatedTime = RESTApiQueryUtil.getInstance().getEpochValFromDate((String) detailsMap.get("Modified_Time"));
                checkSumEnc = String.valueOf(detailsMap.get("CheckSum"));
                digitalSignEnc = String.valueOf(detailsMap.get("Signature"));
            }
        }
        // If the cache had no Full entry, fullSqlUrl keeps whatever value it already held, and the
        // checksum and signature stay empty strings.
        if (fullSqlUrl != null) {
            String fileLocWithName = downAndValidateFileFromServer(fullSqlUrl, updatedTime,checkSumEnc,digitalSignEnc);
            if (!fileLocWithName.equals("FAILURE")) {
                try {
                    // Runs before the import, so the new dump is loaded into an emptied set of
                    // vulnerability data.
                    NCMFirmwareVulnerabilityUtil.getInstance().deleteVulDumpFromDb();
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
     * Returns the path of the extracted .sql file, or "FAILURE". Each step (download, checksum,
     * signature, decrypt, unzip) throws an NCMFirmVulnDataUpdateException when it fails, and the
     * catch turns that into the FAILURE string.
     */
    public String downAndValidateFileFromServer(String url, Long fileUpdatedTime,String checkSum,String digitalSignEnc) {
        // Non-word characters become underscores so the formatted time can serve as a folder name;
        // for example, "12:30" becomes "12_30".
        String updatedTimeAsName = RESTApiQueryUtil.getInstance().getDateFromEpoch(fileUpdatedTime).replaceAll("[\\W]", "_");
        String toSaveDir = NCMFirmwareVulConstants.SQLDATAFOLDERPATH + File.separator + updatedTimeAsName;
        String sqlFileLocWithName;
        try {
            File toSaveFileDir = new File(toSaveDir);
            // An existing folder is deleted and recreated so files from an earlier run cannot mix
            // with this download.
            if (!toSaveFileDir.exists()) {
                toSaveFileDir.mkdirs();
            } else {
                deleteDir(toSaveDir);
                toSaveFileDir.mkdirs();
            }
            String encryptedFileLocWithName = HttpUtil.getInstance().downloadFile(url, toSaveDir);
            // A null path from downloadFile means the download did not produce a file.
            if (encryptedFileLocWithName == null) {
                throw new NCMFirmVulnDataUpdateException(12, url);
            }
            
            // The expected checksum arrives encrypted. It is decrypted and compared with the
            // checksum computed from the downloaded file, before any decryption of the file
            // itself.
            String toBeCompared = NCMClientUtil.decrypt(checkSum);
            File file = new File(encryptedFileLocWithName);
            String checkSumFromFile = NCMFileSecurityUtil.getInstance().getFileChecksum(file);
            if (!toBeCompared.equals(checkSumFromFile)) {
                throw new NCMFirmVulnDataUpdateException(10);
            }
            // The signature is also decrypted first, then checked against the still-encrypted
            // downloaded file.
            String digitalSign = NCMClientUtil.decrypt(digitalSignEnc);
            if(!NCMFirmVulnImportDataUtil.getInstance().isSignValid(new File(encryptedFileLocWithName), digitalSign)) {
               throw new NCMFirmVulnDataUpdateException(8);
            }
            // A trailing "dat" in the name becomes "zip", and at line 264 a trailing "zip" becomes "sql". For
            // example, fv.dat becomes fv.zip, and fv.sql is expected to be inside the zip.
            String zipFilePath = toSaveDir + File.separator + new File(encryptedFileLocWithName).getName().replaceAll("dat$", "zip");
            // Writes the converted content to the .zip path; a false result aborts the run.
            boolean isSuccessfullyDecrytpted = NCMClientUtil.crypto(2, new File(encryptedFileLocWithName), new File(zipFilePath));
            if (!isSuccessfullyDecrytpted) {
                throw new NCMFirmVulnDataUpdateException(2);
            }

            // Extracts into the same folder, where the .sql file is expected to appear.
            if (unZipSqlFiles(zipFilePath, toSaveDir).equals("FAILURE")) {
                throw new NCMFirmVulnDataUpdateException(3);
            }
            // The path is built from the zip name and is not checked for existence here. If it is
            // missing, updateDbTask fails when it opens the file.
            sqlFileLocWithName = toSaveDir + File.separator + new File(zipFilePath).getName().replaceAll("zip$", "sql");
        } catch (Exception e) {
            sqlFileLocWithName = "FAILURE";
            LOGGER.log(Level.SEVERE, "Error in getting file from server ==> " + e);
            e.printStackTrace();
        }
        return sqlFileLocWithName;
    }
    
    /**
     * Catches any exception from JarExtractor, so callers get "SUCCESS" or "FAILURE" rather than a
     * thrown error.
     */
    public String unZipSqlFiles(String fileLocName, String dest) throws Exception {
        String status = "SUCCESS";
        try {
            JarExtractor.extract(new File(fileLocName), new File(dest));
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "Error in FVD unZipSqlFiles ==> " + e);
            status = "FAILURE";
        }
        return status;
    }
    /**
     * Deletes recursively: plain files and empty folders are removed directly, and a non-empty
     * folder has its children removed before itself. Results of delete are not checked.
     */
    private void deleteDir(String path) {
        File currDirOrFile = new File(path);
        if (currDirOrFile.exists()) {
            if (!currDirOrFile.isDirectory() || currDirOrFile.listFiles().length == 0) {
                currDirOrFile.delete();
                return;
            } else {
                File[] listOfFiles = currDirOrFile.listFiles();
                for (int index = 0; index < listOfFiles.length; index++) {
                    deleteDir(listOfFiles[index].toString());
                }
                currDirOrFile.delete();
            }
        }
    }
    
    /**
     * Replays a SQL dump line by line and returns "SUCCESS" or "FAILURE". Comment lines and schema
     * or session statements are skipped. Other statements are joined across lines until a ';', and
     * multi-row INSERTs are split into one statement per row. Batches are executed every 500
     * statements and at the other flush points below.
     */
    public String updateDbTask(String fileLocationWithName) {
        // The flag is checked and set inside one block so two callers cannot both pass the check.
        synchronized(isFvDbUpdateInProgress) {
            if (isFvDbUpdateInProgress) {
                LOGGER.log(Level.SEVERE, "########### Firmware Vulnerability Update Thread is running already");
                return "FAILURE";
            } else {
                isFvDbUpdateInProgress = true;
            }
        }
        Connection conn = null;
        Statement stmt = null;
        String resultMsg = "SUCCESS";
        long sizeBytes = 0;
        long bufferSize = 1024;
        int queryCount = 0;
        BufferedReader bufferedReader = null;
        String line = null;
        // The configured database name decides whether doubled backslashes are collapsed.
        String dbServer = PersistenceInitializer.getConfigurationValue("DBName");
        try {
            RelationalAPI   relationalAPI       = RelationalAPI.getInstance();
            bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(fileLocationWithName), "UTF-8"));
            line = bufferedReader.readLine();
            conn = relationalAPI.getConnection();
            stmt = conn.createStatement();
            while (line != null) {
                line = line.trim();
                sizeBytes = line.length();
                if (line.startsWith("#") || line.startsWith("/*")) {
                    line = bufferedReader.readLine();
                } 
                else {
                    String tempLine = line.toUpperCase();
                    if (tempLine.startsWith("CREATE") || tempLine.startsWith("DROP") || tempLine.startsWith("SET")
                            || tempLine.startsWith("LOCK") || tempLine.startsWith("OTHER_LINUX") || tempLine.startsWith("UNLOCK")
                            || tempLine.startsWith("COMMIT") || tempLine.startsWith("INSERT INTO MSCOMMENT VALUES")) {
                        // These statements are skipped up to the line that ends with ';'. If the
                        // file ends first, readLine returns null, the next endsWith throws, and
                        // the import reports FAILURE.
                        while (!line.endsWith(";")) {
                            line = bufferedReader.readLine();
                        }
                        line = bufferedReader.readLine();
                    } 
                    else {
                        // Lines of five characters or fewer are dropped without being executed.
                        if (line.length() > 5) {
                            String nextLine;
                            while (line != null) {
                                nextLine = "";
                                if (line.endsWith(";")) {
                                    line = line.replaceAll("\"", "\\\"");
                                    line=line.replaceAll("'NULL'", "NULL");
                                    line = line.replaceAll("\\n", "");
                                    // For mssql and postgres, every pair of backslashes becomes
                                    // one, so C:\\dir becomes C:\dir.
                                    if (dbServer.equalsIgnoreCase("mssql") || dbServer.equalsIgnoreCase("postgres")) {
                                        line = line.replaceAll("\\\\\\\\","\\\\");
                                    }
                                    String currTempLine = line.toLowerCase();
                                    // Assumes the first '(' opens the first row. For INSERT INTO t
                                    // VALUES (1,'a'),(2,'b'); the prefix is "INSERT INTO t VALUES
                                    // ". The first split at "),(" yields "(1,'a')" plus ";". The
                                    // rest, "(2,'b');", is the last row.
                                    if (currTempLine.startsWith("insert into")) {
                                        // Split a multi-row INSERT into one statement per row
                                        String valuesString, insertStr, rowValues;
                                        int valuesIndex, remainingLength, rowIndex, totalLength;
                                        totalLength = line.length();
                                        valuesIndex = line.indexOf("(");
                                        insertStr = line.substring(0, valuesIndex);
                                        String remainingStr = line.substring(valuesIndex, totalLength);
                                        remainingLength = remainingStr.length();
                                        valuesString = "";
                                        while (remainingLength > 0) {
                                            rowIndex = remainingStr.indexOf("),(");
                                            if (rowIndex != -1) {
                                                valuesString = remainingStr.substring(0, rowIndex + 1);
                                                remainingStr = remainingStr.substring(rowIndex + 2, remainingLength);
                                                rowValues = insertStr + valuesString + ";";
                                                remainingLength = remainingStr.length();
                                            }
                                            else {
                                                // The final row is added only if it ends with ");";
                                                // otherwise it is dropped.
                                                if (remainingStr.endsWith(");")) {
                                                    rowValues = insertStr + remainingStr;
                                                    rowValues = rowValues.replaceAll("\"", "\\\"");
                                                    stmt.addBatch(rowValues);
                                                    queryCount++;
                                                }
                                                break;
                                            }
                                            rowValues = rowValues.replaceAll("\"", "\\\"");
                                            stmt.addBatch(rowValues);
                                            queryCount++;
                                            // Long multi-row INSERTs are flushed every 500 rows so
                                            // a single statement cannot grow the batch without
                                            // limit.
                                            if (queryCount == 500) {
                                                stmt.executeBatch();
                                                queryCount = 0;
                                            }
                                        }
                                    } 
                                    else if (currTempLine.startsWith("update")) {
                                        stmt.addBatch(line);
                                        queryCount++;
                                    } 
                                    else {
                                        // Statements other than INSERT and UPDATE have double
                                        // quotes turned into single quotes before batching.
                                        line = line.replaceAll("\"", "'");
                                        stmt.addBatch(line);
                                        queryCount++;
                                    }
                                    // Both branches leave the joining loop after one complete
                                    // statement; this one also flushes a full batch.
                                    if (queryCount >= 500) {
                                        stmt.executeBatch();
                                        queryCount = 0;
                                        sizeBytes = 0;
                                        break;
                                    }
                                    break;
                                } 
                                else {
                                    // The statement continues on the next line, which is trimmed
                                    // and appended with no separator, so "VALUES" followed by
                                    // "(1);" becomes "VALUES(1);". If the file ends first, the
                                    // partial statement is discarded.
                                    nextLine = bufferedReader.readLine();
                                    if (nextLine != null) {
                                        nextLine = nextLine.trim();
                                        line = line + nextLine;
                                    } 
                                    else {
                                        break;
                                    }
                                }
                            }
                        }
                        // sizeBytes still holds the trimmed length of the statement's first line.
                        // A first line over 1024 characters flushes the batch at once, and a flush
                        // taking more than a second is logged.
                        if (sizeBytes > bufferSize) {
                            long dumpStartTime = System.currentTimeMillis();
                            stmt.executeBatch();
                            queryCount = 0;
                            long dumpEndTime = System.currentTimeMillis();
                            long timeDiff = dumpEndTime - dumpStartTime;
                            if (timeDiff > 1000) {
                                LOGGER.log(Level.SEVERE, "Time Of Query Execution is " + (timeDiff / 1000) + " sec");
                            }
                            sizeBytes = 0;
                        }
                        // sizeBytes now holds the next line's length. Any non-empty next line
                        // flushes the pending batch, and so does the end of the file while
                        // sizeBytes is still positive.
                        line = bufferedReader.readLine();
                        if(line!=null){
                            sizeBytes = line.length();
                        }
                        if (sizeBytes > 0) {
                            stmt.executeBatch();
                            queryCount = 0;
                        }
                    }
                }
            }
            // Executes whatever is still batched once the file is exhausted.
            if (queryCount > 0) {
                stmt.executeBatch();
            }
            LOGGER.log(Level.SEVERE, "completed updating DB at==>" + RESTApiQueryUtil.getInstance().getDateFromEpoch(System.currentTimeMillis()));
        } catch (Exception e) {
            e.printStackTrace();
            // Any IO or SQL error makes the whole file count as failed, and the caller decides
            // whether to fall back.
            resultMsg = "FAILURE";
            LOGGER.log(Level.SEVERE, "#####NCM_FIRMWARE_VULNERABILITY_EXCEPTION IN EXECUTE QUERY " + e);
        } finally {
            try {
                // The flag is cleared first so a later import can run even if closing the reader
                // or connection throws.
                synchronized (isFvDbUpdateInProgress) {
                    isFvDbUpdateInProgress = false;
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (conn != null) {
                    conn.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultMsg;
    }
}
