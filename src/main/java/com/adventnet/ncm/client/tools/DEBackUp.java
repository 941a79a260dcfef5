/*
 * Backs up a database as one file of INSERT statements per table, then zips those files with a
 * small XML file of build and server details. process runs initBackup, startBackup and endBackup
 * in that order, and its finally block deletes the temporary files and closes the connection and
 * log whether or not the backup succeeded. initBackup fills the shared fields: the connection, the
 * backup directory, the zip name, dbserver, and three table lists (plain, SCHAR, SBLOB).
 * startBackup passes each list to dumpTable with different flags. endBackup zips the files whose
 * names it derives from the same lists. dumpTable retries through a new connection, limited by the
 * static attempt counter.
 */
package com.adventnet.ncm.client.tools;

import com.adventnet.tools.prevalent.ConsoleOut;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DEBackUp {
	
	/**
	 * Shared by every query method; dumpTable swaps in a new connection from getConnection when a
	 * query fails.
	 */
	private Connection conn = null;
	private String separator = File.separator;
	private String backupDir = null;
	private String backupFileName = null;
	private BufferedWriter logout = null;
	/**
	 * After initBackup this holds only tables with no SCHAR or SBLOB column. endBackup and
	 * deleteAllTempFiles build each file name from it as the lowercased name plus ".sql".
	 */
	private ArrayList tableNames = null;
	/**
	 * Each table that has at least one SCHAR column is listed once. A table that also has an SBLOB
	 * column is moved out by the removeAll in initBackup, so it is dumped only once, by the SBLOB
	 * pass.
	 */
	private ArrayList encryptedTableSCHARList = null;
	private ArrayList encryptedTableSBLOBList = null;
	/**
	 * Set to "mysql", "mssql" or null from database_params.conf. Only the value "mysql" turns on
	 * backslash escaping in format and the paging past the first 1000 rows in dumpTable.
	 */
	private String dbserver = null;
	/**
	 * getBackupFileName runs before createBuildInfoXml replaces this value, so the zip name is
	 * built from this initial value.
	 */
	private String dbname = "mysql"; 
	private String serverDir = null;
	/**
	 * When false, startBackup dumps nothing and endBackup adds nothing to the zip.
	 */
	private boolean dbbackupstatus = true;
	/**
	 * Cleared whenever dumpTable has to retry a table; callers read it through getDBHealthStatus
	 * after process.
	 */
	private boolean dbhealthstatus = true;
	/**
	 * Static retry counter shared by every dumpTable call. Each retry increments it, and a dump
	 * that finishes resets it to 1. Once it reaches 3, the next call throws. For example, two
	 * failed count queries move it 1→2→3, and the third recursive call gives up.
	 */
	private static int attempt = 1;
	/**
	 * Joins the lines read from a CLOB; text columns then have it replaced by newlinechar.
	 */
	private String newline = "__NEW_LINE__";
	private String newlinechar = "__#CRLF10#__";
	/**
	 * Written in place of '\r' by format when the server is not "mysql"; '\n' becomes newlinechar
	 * in that case.
	 */
	private String crglinechar = "__#CRLF13#__";
	private boolean is_windows = false;
	
    public void process() throws Exception {
	    try {
	      initBackup();
	      startBackup();
	      endBackup();
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			// Runs even when initBackup failed part way; the null checks inside deleteAllTempFiles
			// cover lists that were never built.
			deleteAllTempFiles();
			ConsoleOut.println("");
			// The database is shut down through ConnectionUtil before the local connection is
			// closed; the isClosed check stops a second close.
			ConnectionUtil.shutDownDB();
			if(conn != null && !(conn.isClosed())){
				conn.close();
			}
			if(logout != null){
				logout.flush();
				logout.close();
			}
		}

    }
    
    public boolean getDBHealthStatus(){
	    return dbhealthstatus;
    }
    
    /**
     * Returns the last STATIC_TEXT found for the build-number alias. Errors are printed, not
     * thrown, so the result is null when the query fails or matches no row, and that null then
     * appears in the zip name and the XML.
     */
    public String getBuildNumber(){
    	String buildNumber = null;
    	Statement stmt = null;
    	ResultSet rs = null;
    	try{
    		stmt = conn.createStatement();
			rs = stmt.executeQuery("select STATIC_TEXT from ACColumnConfiguration where ACColumnConfiguration.COLUMNALIAS ='buildnumber';");
			while (rs.next()) {
			    buildNumber = rs.getString(1);
			}
    	}
    	catch (Exception exp){
    		exp.printStackTrace();
    	}
    	finally{
    		try{
    			if(rs!=null){
    				rs.close();
    			}
    			if(stmt!=null){
    				stmt.close();
    			}
    		}
    		catch (Exception e){
    		}
    	}
    	return buildNumber;
    }
    
    /**
     * Copies the elements into a new list so that the removals in initBackup do not change the
     * list returned by getTableList; a null result gives an empty list.
     */
    private ArrayList getAllTables()  throws Exception {
    	ArrayList list = new ArrayList();
    	List tmp = ConnectionUtil.getTableList();
    	if(tmp != null) {
			int len = tmp.size();
			for(int i = 0; i < len; i++){
				list.add(tmp.get(i));
			}
		}
		return list;
    	
    }

    protected void initBackup()  throws Exception{
         Statement stmt = null;
         ResultSet rs = null;
         try {
         serverDir = System.getProperty("server.dir");
		 File file = new  File(serverDir+separator+"logs"+separator+"DEbackup.log");
		 // The log must be open before getBackupDir runs, because getBackupDir writes to logout.
		 logout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
		 
         ConsoleOut.println("Starting....");
         // The connection is needed by getBuildNumber, and getAllTables and the SCHAR/SBLOB
         // queries below run after it is opened.
         conn =  getConnection();
         backupDir = getBackupDir();
         if(!new File(backupDir).isDirectory()) {
        	 new File(backupDir).mkdirs();
         }
         String build_number = getBuildNumber();
         // The zip name is fixed here, before createBuildInfoXml sets dbname.
         backupFileName = getBackupFileName(build_number);
         tableNames = getAllTables();
         // createBuildInfoXml also sets dbserver, which format and the paging in dumpTable read.
         // The table count it writes includes the encrypted tables, because they are only removed
         // from tableNames further down.
         createBuildInfoXml(build_number);
         stmt	= conn.createStatement();
		 // One row is returned per SCHAR column, so a table with several such columns shows up
		 // several times; only column 1 (the table name) is used.
		 rs 	= stmt.executeQuery("select TableDetails.TABLE_NAME, TableDetails.TABLE_ID, ColumnDetails.TABLE_ID, ColumnDetails.COLUMN_NAME, ColumnDetails.DATA_TYPE  from TableDetails , ColumnDetails where TableDetails.TABLE_ID=ColumnDetails.TABLE_ID and  ColumnDetails.DATA_TYPE='SCHAR'");
         
         encryptedTableSCHARList = new ArrayList();
         // One row per SCHAR column; each table is kept once.
         while (rs.next()){  
         	 String tableName = rs.getString(1);
         	 if(!encryptedTableSCHARList.contains(tableName)){
         	 	encryptedTableSCHARList.add(tableName);
         	 }
         }
         
         rs 	= stmt.executeQuery("select TableDetails.TABLE_NAME, TableDetails.TABLE_ID, ColumnDetails.TABLE_ID, ColumnDetails.COLUMN_NAME, ColumnDetails.DATA_TYPE  from TableDetails , ColumnDetails where TableDetails.TABLE_ID=ColumnDetails.TABLE_ID and  ColumnDetails.DATA_TYPE='SBLOB'");
         
         encryptedTableSBLOBList = new ArrayList();
         while (rs.next()){
         	 String tableName = rs.getString(1);
         	 if(!encryptedTableSBLOBList.contains(tableName)){
         	 	encryptedTableSBLOBList.add(tableName);
         	 }
         }
         // Tables that have both SCHAR and SBLOB columns stay only in the SBLOB list.
         encryptedTableSCHARList.removeAll(encryptedTableSBLOBList);
         
         ConsoleOut.println("*************************************************************");
         ConsoleOut.println("Number of tables found : " + tableNames.size());
		 ConsoleOut.println("-------------------------------------------------------------");
		 ConsoleOut.println("Build number           : " +build_number);
		 ConsoleOut.println("-------------------------------------------------------------");
		 logout.write("					 Device Expert ["+build_number +"] backup log\n");
		 logout.write("					 ********************************************...\n");
		 String osname = System.getProperty("os.name");
		 // Lowercasing first makes the check match os.name values such as "Windows 10".
		 if(osname.toLowerCase().contains("indow")){
			 is_windows = true;
		 }
		 // Tables with encrypted columns are dumped later through decrypting queries, so they are
		 // taken out of the plain list. The lists hold one entry per table, and remove
		 // drops only the first equal entry. On Windows the name is lowercased first, so it
		 // matches only if getTableList returns lowercase names there.
		 for(int i = 0; i < encryptedTableSCHARList.size(); i++){
	    	    String ss = null;
	    	    if(is_windows){
		    	    ss = (encryptedTableSCHARList.get(i).toString()).toLowerCase();
	    	    }else{
		    	    ss = (encryptedTableSCHARList.get(i).toString());
	    	    }
	    	    tableNames.remove(ss);
	        }
		 for(int i = 0; i < encryptedTableSBLOBList.size(); i++){
	    	    String ss = null;
	    	    if(is_windows){
		    	    ss = (encryptedTableSBLOBList.get(i).toString()).toLowerCase();
	    	    }else{
		    	    ss = (encryptedTableSBLOBList.get(i).toString());
	    	    }
	    	    tableNames.remove(ss);
	        }
		 }
		 catch (Exception e){
		 	e.printStackTrace();
		 	throw e;
		 }finally{
		 	try{
    			// Only the last ResultSet assigned to rs is closed here; the statement is closed
    			// first.
    			if(stmt != null){
    				stmt.close();
    			}
    			if(rs != null){
    				rs.close();
    			}
    		}
    		catch (Exception ee){
    		}
		 }
    }
    
    /**
     * Dumps the plain tables, then the SCHAR tables, then the SBLOB tables, printing '=' marks as
     * progress. The flags passed to dumpTable are (false,false), (true,false) and (true,true) in
     * that order.
     */
    protected void startBackup() throws Exception {

		logout.write(" Backup process started....\n ");
		if(dbbackupstatus){
			ConsoleOut.println("*************************************************************");
			ConsoleOut.println("");
			ConsoleOut.println("\n\nPlease wait ! backup in Progress...................");
			ConsoleOut.println("0---------------------------50----------------------------100(%)");
			int len = tableNames.size();
			// len/50 spaces the marks so the plain pass prints about 50. For 120 tables, divider
			// is 2 and a mark is printed at i = 0, 2, …, 118, which is 60 marks. Below 50 tables,
			// divider is 0 and every table prints a mark.
			int divider = len/50;
			for(int i = 0;i <len;i++){
				if(divider == 0 || i % divider == 0) {
					ConsoleOut.print("=");		
				}
				try{
					dumpTable(tableNames.get(i).toString(),false,false);
				}catch(Exception e){
					 e.printStackTrace();
					 // An error whose message contains the schema-qualified table text checked
					 // here is printed and skipped, and the loop goes on to the next table; any
					 // other error ends the whole backup.
					 if(e.getMessage() != null && e.getMessage().indexOf("deviceexpert.table_") >= 0) {
					 }else {
					 throw e;
					 }
				 }
			}
			
			int len1 = encryptedTableSCHARList.size();
			// This pass spreads about 6 marks, and the SBLOB pass below about 2, using the same
			// rule as the plain pass.
			int divider1 = len1/6;
			for(int i = 0;i <len1;i++){
				if(divider1 == 0 || i % divider1 == 0) {
					ConsoleOut.print("=");		
				}
				try{
					dumpTable(encryptedTableSCHARList.get(i).toString(),true,false);
				}catch(Exception e){
					 e.printStackTrace();
					 if(e.getMessage() != null && e.getMessage().indexOf("deviceexpert.table_") >= 0) {
					 }else {
					 throw e;
					 }
				 }
			}
			len1 = encryptedTableSBLOBList.size();
			divider1 = len1/2;
			for(int i = 0;i <len1;i++){
				if(divider1 == 0 || i % divider1 == 0) {
					ConsoleOut.print("=");		
				}
				try{
					dumpTable(encryptedTableSBLOBList.get(i).toString(),true,true);
				}catch(Exception e){
					 e.printStackTrace();
					 if(e.getMessage() != null && e.getMessage().indexOf("deviceexpert.table_") >= 0) {
					 }else {
					 throw e;
					 }
				 }
			}
		}
			

		ConsoleOut.println("");

    }
    
    protected void endBackup() throws Exception {
    	logout.write("\nBacked up successfully, Compressing backup file\n");
   	    // The zip is opened before any entry is added; on failure the catch closes it and deletes
   	    // the partial zip before rethrowing.
   	    ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(backupDir+separator+backupFileName));
   	    try {
   	    if(dbbackupstatus){
		   	int len = tableNames.size();
		   	ConsoleOut.println("Going to make the zip of backed up files");
		   	
			for(int i = 0; i <len; i++) {
				// Names are lowercased to match the files that dumpTable creates. Entries are
				// added in the order plain, SCHAR, SBLOB, then backup_info.xml.
				addToZip(zipout,backupDir+separator+tableNames.get(i).toString().toLowerCase()+".sql");
			}
			
			len = encryptedTableSCHARList.size();
			for(int i = 0; i <len; i++) {
				addToZip(zipout,backupDir+separator+encryptedTableSCHARList.get(i).toString().toLowerCase()+".sql");
			}
			len = encryptedTableSBLOBList.size();
			for(int i = 0; i <len; i++) {
				addToZip(zipout,backupDir+separator+encryptedTableSBLOBList.get(i).toString().toLowerCase()+".sql");
			}
			addToZip(zipout,backupDir+separator+"backup_info.xml");
		   }
   	    } catch(Exception e) {
   	    	try {
   	    		zipout.close();
   	    	} catch(Exception ce) {
   	    	}
   	    	new File(backupDir+separator+backupFileName).delete();
   	    	throw e;
   	    }
         
         zipout.close();
         ConsoleOut.println("The backup has been stored in " + backupDir + " dicrectory");
    }
    
    /**
     * The server type is read from the config file only on the first call; both branches then ask
     * ConnectionUtil for a connection to that server.
     */
    private Connection getConnection() throws Exception
	{
		if(dbserver == null) 
		{
			dbserver = getActiveDBServer();
			return ConnectionUtil.getConnection(dbserver);
		}
		else
		return ConnectionUtil.getConnection(dbserver);
	}
    
    /**
     * Closes the previous connection only when getConnection returned a different object; close
     * errors are ignored.
     */
    private void closeIfReplaced(Connection oldConn) {
    	if(oldConn != null && oldConn != conn) {
    		try {
    			oldConn.close();
    		} catch(Exception e) {
    		}
    	}
    }
    
    /**
     * File.delete returns false for a file that does not exist, so tables that were never dumped
     * are skipped without error. The SCHAR and SBLOB lists are checked for null because initBackup
     * may have stopped before creating them.
     */
    private void deleteAllTempFiles() throws Exception {
        new File(backupDir+separator+"backup_info.xml").delete();
        if(tableNames != null) {
        	int len = tableNames.size();
			for(int i = 0; i <len; i++) {
				new File(backupDir+separator+tableNames.get(i).toString().toLowerCase()+".sql").delete();
			}
			len = encryptedTableSCHARList == null ? 0 : encryptedTableSCHARList.size();
			for(int i = 0; i <len; i++) {
				new File(backupDir+separator+encryptedTableSCHARList.get(i).toString().toLowerCase()+".sql").delete();
			}
			len = encryptedTableSBLOBList == null ? 0 : encryptedTableSBLOBList.size();
			for(int i = 0; i <len; i++) {
				new File(backupDir+separator+encryptedTableSBLOBList.get(i).toString().toLowerCase()+".sql").delete();
			}
		}
    } 
    
    /**
     * Each file becomes one entry named by its base name only, copied in 1024-byte chunks until
     * read returns -1. Opening the next entry or closing the stream ends the current entry.
     */
    private void addToZip(ZipOutputStream zipout, String file) throws Exception {
    	ZipEntry ent = new ZipEntry(new File(file).getName());
    	zipout.putNextEntry(ent);
        FileInputStream fileReader = new  FileInputStream(new File(file));
        try {
			byte[] data = new byte[1024];
	        int len;
	        int j = 0;

	        while ((len = fileReader.read(data)) >= 0) {
	            zipout.write(data, 0, len);
	            zipout.flush();
	            j++;
	        }
        }
        catch(Exception e) {
			throw e;
        } finally {
			fileReader.close();
		}
    }
    
    /**
     * Maps each column name to its MAX_SIZE text, in ColumnDetails order, using the first TABLE_ID
     * found. The map is empty if the table is not registered or if any SQL error happens, since
     * errors are swallowed. dumpTable uses it to cap text length.
     */
    private HashMap getMetaData(String table_name) {
		HashMap hash = new LinkedHashMap();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			//get all table id from table details table
			stmt = conn.prepareStatement("SELECT TABLE_ID FROM TableDetails where TABLE_NAME = ?");
			stmt.setString(1, table_name);
			rs = stmt.executeQuery();
			if(rs.next()) {
				//get al column name for the table id
				String tableId = rs.getString(1);
				rs.close();
				stmt.close();
				stmt = conn.prepareStatement("SELECT COLUMN_NAME, MAX_SIZE FROM ColumnDetails where TABLE_ID = ?");
				stmt.setString(1, tableId);
				rs = stmt.executeQuery();
				while(rs.next()) {
					hash.put(rs.getString(1),rs.getString(2));
				}
			}
		}
		catch(Exception e){
		}finally{
			try{
				if(stmt != null)stmt.close();
				if(rs != null)rs.close();
			}catch(Exception e){}
		}
		return hash;
	}
    
    /**
     * Maps each column name to its DATA_TYPE. The map is a HashMap, so its key order, and with it
     * the column order of returnDecryptColumn's SELECT, is unspecified. Like getMetaData, it
     * returns an empty map when the table is not found or a query fails.
     */
    private HashMap getAllColumnTypeOfTable(String table_name) {
		HashMap hash = new HashMap();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			//get all table id from table details table
			stmt = conn.prepareStatement("SELECT TABLE_ID FROM TableDetails where TABLE_NAME = ?");
			stmt.setString(1, table_name);
			rs = stmt.executeQuery();
			if(rs.next()) {
				//get al column name for the table id
				String tableId = rs.getString(1);
				rs.close();
				stmt.close();
				stmt = conn.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE FROM ColumnDetails where TABLE_ID = ?");
				stmt.setString(1, tableId);
				rs = stmt.executeQuery();
				while(rs.next()) {
					hash.put(rs.getString(1),rs.getString(2));
				}
			}
		}
		catch(Exception e){
		}finally{
			try{
				if(stmt != null)stmt.close();
				if(rs != null)rs.close();
			}catch(Exception e){}
		}
		return hash;
	}
    
    /**
     * Builds a SELECT that lists every column of the table. SBLOB columns are passed through
     * AES_DECRYPT, and SCHAR columns are decrypted and wrapped by CONCAT into the fixed expression
     * text shown. Each column is aliased to its own name, so dumpTable's metadata labels still
     * match the column names. For columns ID and PWD (SCHAR), the result is like "SELECT
     * ID,CONCAT(...) AS PWD from T".
     */
    private String returnDecryptColumn(String table){
		HashMap hash = getAllColumnTypeOfTable(table);
		Set ss = hash.keySet();
		Iterator itr= ss.iterator();
		StringBuffer encrypted_Query = new StringBuffer();
		encrypted_Query.append("SELECT ");
		ArrayList arr = new ArrayList();
	    while(itr.hasNext()){
	    	Object column_name = itr.next();
	    	String data_type = (String)hash.get(column_name);
	    	String str_column_name = column_name.toString();
	    	if("SCHAR".equalsIgnoreCase(data_type)){
	    		str_column_name = "CONCAT(\"EncryptByKey(key_GUID('ZOHO_SYMM_KEY'),\" , CONCAT(\"CONVERT(NVARCHAR,'123PQRS\" ,  CONCAT( AES_DECRYPT("+str_column_name+",'YOUR_AES_KEY')  , \"'245PQRS))\"  ) )) AS "+str_column_name;
	    	}else if("SBLOB".equalsIgnoreCase(data_type)){
	    		str_column_name = "AES_DECRYPT("+str_column_name+",'YOUR_AES_KEY') AS "+str_column_name;
	    	}
	    	arr.add(str_column_name);
	    }
	    // Every entry except the last gets a trailing comma. When the type map is empty,
	    // arr.get(-1) below throws IndexOutOfBoundsException.
	    for(int i=0;i<arr.size()-1;i++){
	    	encrypted_Query.append(arr.get(i)+",");
	    }
	    encrypted_Query.append(arr.get(arr.size()-1)+" ");
	    encrypted_Query.append("from "+table);
	    return encrypted_Query.toString();
	
	}
    
    /**
     * Writes one table to backupDir/<lowercased table>.sql. It counts the rows first, then reads
     * pages of at most 1000 rows ordered by the first column and writes them in one of three
     * formats chosen by the flags. Failed queries and lost connections lead to a reconnect and a
     * recursive retry, bounded by attempt.
     */
    private void dumpTable(String table,boolean encrypted,boolean isSBLOB) throws Exception  {
    	if(attempt >= 3) {
    		throw new Exception("Unable to get the data from [" +table+"] table");
    	}
        PreparedStatement cstmt = null;
        ResultSet rcount = null;
        int count = 0;
        try {
			// If the count fails, the server is marked unhealthy, the counter is raised and the
			// connection replaced before the table is retried. The finally block still closes this
			// attempt's statement and result.
			cstmt= conn.prepareStatement("SELECT count(*) FROM " + table);
			rcount = cstmt.executeQuery();
			if (rcount.next()) {
			    count = rcount.getInt(1);
			}
		} catch (Exception e) {
			 dbhealthstatus = false;
			 attempt = attempt +1;
			 ConsoleOut.println("ERROR = *"+e.getMessage()+"*");
			 Connection oldConn = conn;
			 conn = getConnection();
			 closeIfReplaced(oldConn);
			 dumpTable(table,encrypted,isSBLOB);
			 return;
		} finally {
			if(cstmt != null) {
		        cstmt.close();
			}
			if(rcount != null) {
		        rcount.close();
			}
		}
		PreparedStatement stmt = null;
		String decryptQuery = new String();
		// The decrypting SELECT is built only for encrypted tables; the plain pass reads SELECT *
		// instead.
		if(encrypted || isSBLOB){
			decryptQuery = returnDecryptColumn(table);
		}
		String finalQuery = null ;
		if(!encrypted){
			finalQuery = "SELECT * FROM " + table + " order by 1 limit 1000 offset 0";
		}else{
			finalQuery = decryptQuery + " order by 1 limit 1000 offset 0";
		}
		stmt = conn.prepareStatement(finalQuery);
		
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
		}catch(Exception ex){
			attempt = attempt +1;
			 ConsoleOut.println("ERROR = *"+ex.getMessage()+"*");
			 try { stmt.close(); } catch(Exception ce) {}
			 Connection oldConn = conn;
			 conn = getConnection();
			 closeIfReplaced(oldConn);
			 dumpTable(table,encrypted,isSBLOB);
			 dbhealthstatus = false;
			 return;
		}
		
		ResultSetMetaData metaData = rs.getMetaData();
		int colCount = metaData.getColumnCount();
		// Column sizes are looked up once per table and used to truncate text in the SCHAR and
		// plain formats.
		HashMap getAllTableAllcolumnSize = getMetaData(table);
		File backupfile = new File(backupDir+separator+table.toLowerCase() + ".sql");
		backupfile.createNewFile();
		// FileOutputStream truncates any content left in the file, so a retry starts from an empty
		// file.
		FileOutputStream fout = new FileOutputStream(backupfile);
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fout,"UTF8"));
		int max_col_size = 0;
		
		try {
		    StringBuffer buffer = new StringBuffer();
		    // SBLOB format: one INSERT per row, repeating the column list, with every value
		    // quoted, NULL included. Each SBLOB value is wrapped in the marker text together with
		    // its 1-based column number. Rows end with ")\n" and no semicolon.
		    if(encrypted && isSBLOB){
		    	// rows counts the rows covered by the pages fetched so far, starting at one full
		    	// page.
		    	int rows = 1000;
		    	String nullString   = "NULL";
				String bitType="bit";
				String tinyInt="tinyint";
				String falseString="false";
				String booleanTrue="1";
				String booleanFalse="0";
				String emptyString="";
				String singleQuote="'";
				String doubleQuote="''";
				String backSlash="\\";
				String i18nchar="N'";
				String parenthesis="(";
				String commaspace=", ";
		    	while (true) {
		    		while (rs.next()) {
			    		buffer.append("INSERT INTO "+table+" ("+metaData.getColumnLabel(1));
			    		String comma = ",";
			    		for (int  i = 1; i < colCount; i++) {
			    		    buffer.append(comma+metaData.getColumnLabel(i+1));
			    		}
			    		buffer.append(") VALUES");			
			    		buffer.append("(");
			    		for (int  i = 0; i < colCount; i++) {
						    String colData = null;
						    Object value = rs.getObject(i+1);
						    if (value == null) {
							// Here a null becomes the quoted text 'NULL', whereas the other two
							// formats write a bare NULL.
							colData = "'"+nullString+"'";
				
						    } else {
							if (value instanceof Clob) {
							    Clob clob = (Clob) value;
							    // readLine drops line endings, so "\r\n" and "\n" both become a
							    // single newline marker; an empty CLOB gives "".
							    BufferedReader read = (BufferedReader) clob.getCharacterStream();
							    String tmp = read.readLine();
							    while(tmp!=null) {
							    	if(colData == null) {
							    	    colData = tmp;
							    	}
							    	else {
							    		colData = colData+newline+tmp;	
							    	}
							    	tmp = read.readLine();
							    }
							    if(colData == null) {
								colData = emptyString;
							    }
							}
							else {
							    colData = value.toString();
							}
							if(isTextColumn(metaData.getColumnTypeName(i+1))){
				    			colData = format(colData);
				    			colData = colData.replaceAll(newline,newlinechar);
				    			colData = "'"+colData+"'";
				    		}else if(isDateTimeColumn(metaData.getColumnTypeName(i+1).toString())){
				    		    // Each '-' becomes "--D--", so "x-y" is written as 'x--D--y'.
				    		    colData = colData.replaceAll("-","--D--");
				    		    colData = "'"+colData+"'";
				    		}else if(bitType.equalsIgnoreCase(metaData.getColumnTypeName(i+1).toString())|| tinyInt.equalsIgnoreCase(metaData.getColumnTypeName(i+1).toString())) {
				    			if(falseString.equals(colData)){
				    				colData = booleanFalse;
				    		    }else{
				    		    	colData = tinyInt.equalsIgnoreCase(metaData.getColumnTypeName(i+1)) && !"true".equals(colData) ? colData : booleanTrue;
				    		    }
				    			colData = "'"+colData+"'";
				    		}else{
				    			colData = "'"+colData+"'";
				    		}
						}
			    		//check data type of the column
			    		HashMap tableColumnType = getAllColumnTypeOfTable(table);
			    		
			    		if ((i+1) < colCount) {
							String column_name = metaData.getColumnLabel(i+1);
							String data_type = (String)tableColumnType.get(column_name);
							if("SBLOB".equalsIgnoreCase(data_type)){
							buffer.append("?STARTSSBLOBCONTENTHERE"+colData+"ENDSSBLOBCONTENTHERE"+(i+1)+"PREPAREDST_COUNTER"+comma);
							}else{
								buffer.append(colData+comma);  
							}
			    		}
			    		else {
			    			String column_name = metaData.getColumnLabel(i+1);
				    		String data_type = (String)tableColumnType.get(column_name);
				    		if("SBLOB".equalsIgnoreCase(data_type)){
								buffer.append("?STARTSSBLOBCONTENTHERE"+(colData)+"ENDSSBLOBCONTENTHERE"+(i+1)+"PREPAREDST_COUNTER"+")\n");
							}else{
								buffer.append(colData+")\n");  
							}
			    		}
			    		}
			    		out.write(buffer.toString());
			    		buffer = new StringBuffer();
			    	}
			    	// Paging runs only for "mysql" with at least 1000 rows. With count 2500: page
			    	// 2 is "limit 1000 offset 1000" (rows 2000), then rows passes 2500 and is
			    	// capped, giving "limit 500 offset 2000". The next pass finds rows == count
			    	// and stops. With any other server, or fewer than 1000 rows, the check at the
			    	// end of the loop stops after the first page.
			    	rs.close();
			    	if(count >= 1000 && "mysql".equals(dbserver)) {
			    		if(rows == count) {
							break;
						}
						int retrive_rows = 1000;
						rows += 1000;
				    	int retrive_offset = rows;
				    	if(rows > count){
				    		rows = count;
				    		retrive_rows = count%1000;
				    	}
				    	stmt = conn.prepareStatement(decryptQuery +" order by 1 limit "+retrive_rows+" offset "+(retrive_offset-1000));
				    	rs = stmt.executeQuery();
			    		
			    	}
						if(!( rows <= count && "mysql".equals(dbserver))){
							break;
						}
			    }
		    }else if (encrypted && !isSBLOB) {
		    	// SCHAR format: one header with the marker word after INSERT, then one "(v, v,
		    	// ...);\n" line per row. The header is written only together with the first row,
		    	// so a table with no rows leaves the file empty.
		    	buffer.append("INSERT THISISSCHARTABLE INTO "+table+" ("+metaData.getColumnLabel(1));
	    		String comma = ",";
	    		for (int  i = 1; i < colCount; i++) {
	    		    buffer.append(comma+metaData.getColumnLabel(i+1));
	    		}
	    		buffer.append(") VALUES\n");
		    
		    	int rows = 1000;
		    	String nullString   = "NULL";
				String bitType="bit";
				String tinyInt="tinyint";
				String falseString="false";
				String booleanTrue="1";
				String booleanFalse="0";
				String emptyString="";
				String singleQuote="'";
				String doubleQuote="''";
				String backSlash="\\";
				// Text and date values in this format are written as N'…' literals.
				String i18nchar="N'";
				String parenthesis="(";
				String commaspace=", ";
		    	while (true) {
			    	while (rs.next()) {
			    		buffer.append(parenthesis);
			    		for (int  i = 0; i < colCount; i++) {
			    		    if(i > 0) {
			    		    	buffer.append(commaspace);
			    		    }
			    		    Object value = rs.getObject(i+1);
			    		    if (value == null) {
					    		buffer.append(nullString);
			    		    } else {
								String colData = null;
								if (value instanceof Clob) {
								    Clob clob = (Clob) value;
								    BufferedReader read = (BufferedReader) clob.getCharacterStream();
								    String tmp = read.readLine();
								    while(tmp!=null) {
								    	if(colData == null) {
								    	    colData = tmp;
								    	}
								    	else {
								    		colData = colData+newline+tmp;	
								    	}
								    	tmp = read.readLine();
								    }
								    if(colData == null) {
								    	colData = emptyString;
								    }
								}
							   else {
								    colData = value.toString();
								}
								if(isTextColumn(metaData.getColumnTypeName(i+1))){
				    		    	int rawLength = colData.length();
				    		    	colData = format(colData);
				    		    	colData = colData.replaceAll(newline,newlinechar);
				    		    	try{
				    		    		// The size limit is MAX_SIZE plus 83 when the escaped
				    		    		// value contains the key-name text after its first
				    		    		// character, and MAX_SIZE alone otherwise. A missing or
				    		    		// non-numeric size sets the limit to 0, which turns
				    		    		// truncation off.
				    		    		if(colData.indexOf("ZOHO_SYMM_KEY") > 0){
				    		    			max_col_size = Integer.parseInt(getAllTableAllcolumnSize.get(metaData.getColumnLabel(i+1)).toString());
				    		    			max_col_size = max_col_size+83;
				    		    		}else{
				    		    			max_col_size = Integer.parseInt(getAllTableAllcolumnSize.get(metaData.getColumnLabel(i+1)).toString());
				    		    		}
				    		    	}catch(Exception e){
				    		    		max_col_size = 0;
				    		    	}
				    		    	// Truncation applies only for limits from 1 to 3999. The raw,
				    		    	// unescaped length is compared with the limit, but the cut is
				    		    	// made on the escaped text at limit-1 characters, then
				    		    	// trailing quotes and backslashes are trimmed. With limit 10,
				    		    	// an 11-character value is cut to 9.
				    		    	if(max_col_size > 0 && max_col_size < 4000){
				    		    		if(rawLength > max_col_size){
				    		    			max_col_size = max_col_size -1;
				    		    			colData = colData.substring(0,max_col_size);
						    		        while(colData.endsWith(backSlash) || colData.endsWith(singleQuote) || colData.endsWith(doubleQuote)){
						        		    	max_col_size = max_col_size -1;
						        		        colData = colData.substring(0,max_col_size);
						        		    }
				    		    		}else{
				    		    			// Even without truncation, trailing quote and
				    		    			// backslash characters are trimmed; for example,
				    		    			// escaped ab'' becomes ab.
				    		    			max_col_size = colData.length();
				    		    			while(colData.endsWith(backSlash) || colData.endsWith(singleQuote) || colData.endsWith(doubleQuote)){
						        		    	max_col_size = max_col_size -1;
						        		        colData = colData.substring(0,max_col_size);
						        		    }
				    		    		}
				    		    	}
				    		    	buffer.append(i18nchar+colData+singleQuote);
				    		    }else if(isDateTimeColumn(metaData.getColumnTypeName(i+1).toString())){
				    		    	colData = colData.replaceAll("-","--D--");
				    		    	buffer.append(i18nchar+colData+singleQuote);
				    		    }else if(bitType.equalsIgnoreCase(metaData.getColumnTypeName(i+1).toString())|| tinyInt.equalsIgnoreCase(metaData.getColumnTypeName(i+1).toString())) {
				    		    if(falseString.equals(colData)){
				    		    	buffer.append(booleanFalse);
				    		    }else{
				    		    	buffer.append(tinyInt.equalsIgnoreCase(metaData.getColumnTypeName(i+1)) && !"true".equals(colData) ? colData : booleanTrue);
				    		    }
			    		    }else{
				    		    	// Numbers and any type name not handled above are written
				    		    	// unquoted, exactly as toString gives them.
				    		    	buffer.append(colData);
				    		    }
			    		    	    
			    		    }
			    		}
			    		buffer.append(");\n");
			    		out.write(buffer.toString());
			    		buffer = new StringBuffer();
			    	}
			    	rs.close();
			    	if(count >= 1000 && "mysql".equals(dbserver)) {
			    		if(rows == count) {
							break;
						}
						int retrive_rows = 1000;
						rows += 1000;
				    	int retrive_offset = rows;
				    	if(rows > count){
				    		rows = count;
				    		retrive_rows = count%1000;
				    	}
				    	stmt = conn.prepareStatement(decryptQuery +" order by 1 limit "+retrive_rows+" offset "+(retrive_offset-1000));
				    	rs = stmt.executeQuery();
			    		
			    	}
						if(!( rows <= count && "mysql".equals(dbserver))){
							break;
						}
			    }
		    }else if (!encrypted && !isSBLOB) {
		    	buffer.append("INSERT INTO "+table+" ("+metaData.getColumnLabel(1));
	    		String comma = ",";
	    		for (int  i = 1; i < colCount; i++) {
	    		    buffer.append(comma+metaData.getColumnLabel(i+1));
	    		}
	    		buffer.append(") VALUES\n");
		    
		    	int rows = 1000;
		    	String nullString   = "NULL";
				String bitType="bit";
				String tinyInt="tinyint";
				String falseString="false";
				String booleanTrue="1";
				String booleanFalse="0";
				String emptyString="";
				String singleQuote="'";
				String doubleQuote="''";
				String backSlash="\\";
				String i18nchar="'";
				String parenthesis="(";
				String commaspace=", ";
				while (true) {
			    	while (rs.next()) {
			    		buffer.append(parenthesis);
			    		for (int  i = 0; i < colCount; i++) {
			    		    if(i > 0) {
			    		    	buffer.append(commaspace);
			    		    }
			    		    Object value = rs.getObject(i+1);
			    		    if (value == null) {
					    		buffer.append(nullString);
			    		    } else {
								String colData = null;
								if (value instanceof Clob) {
								    Clob clob = (Clob) value;
								    BufferedReader read = (BufferedReader) clob.getCharacterStream();
								    String tmp = read.readLine();
								    while(tmp!=null) {
								    	if(colData == null) {
								    	    colData = tmp;
								    	}
								    	else {
								    		colData = colData+newline+tmp;	
								    	}
								    	tmp = read.readLine();
								    }
								    if(colData == null) {
								    	colData = emptyString;
								    }
								}
							   else {
								    colData = value.toString();
								}
								if(isTextColumn(metaData.getColumnTypeName(i+1))){
				    		    	int rawLength = colData.length();
				    		    	colData = format(colData);
				    		    	colData = colData.replaceAll(newline,newlinechar);
				    		    	try{
				    		    		max_col_size = Integer.parseInt(getAllTableAllcolumnSize.get(metaData.getColumnLabel(i+1)).toString());
				    		    	}catch(Exception e){
				    		    		max_col_size = 0;
				    		    	}
				    		    	if(max_col_size > 0 && max_col_size < 4000){
				    		    		if(rawLength > max_col_size){
				    		    			max_col_size = max_col_size -1;
				    		    			colData = colData.substring(0,max_col_size);
						    		        while(colData.endsWith(backSlash) || colData.endsWith(singleQuote) || colData.endsWith(doubleQuote)){
						        		    	max_col_size = max_col_size -1;
						        		        colData = colData.substring(0,max_col_size);
						        		    }
				    		    		}else{
				    		    			max_col_size = colData.length();
				    		    			while(colData.endsWith(backSlash) || colData.endsWith(singleQuote) || colData.endsWith(doubleQuote)){
						        		    	max_col_size = max_col_size -1;
						        		        colData = colData.substring(0,max_col_size);
						        		    }
				    		    		}
				    		    	}
				    		    	buffer.append(singleQuote+colData+singleQuote);
				    		    }else if(isDateTimeColumn(metaData.getColumnTypeName(i+1).toString())){
				    		    	colData = colData.replaceAll("-","--D--");
				    		    	buffer.append(singleQuote+colData+singleQuote);
				    		    }else if(bitType.equalsIgnoreCase(metaData.getColumnTypeName(i+1).toString())|| tinyInt.equalsIgnoreCase(metaData.getColumnTypeName(i+1).toString())) {
				    		    if(falseString.equals(colData)){
				    		    	buffer.append(booleanFalse);
				    		    }else{
				    		    	buffer.append(tinyInt.equalsIgnoreCase(metaData.getColumnTypeName(i+1)) && !"true".equals(colData) ? colData : booleanTrue);
				    		    }
			    		    }else{
				    		    	buffer.append(colData);
				    		    }
			    		    	    
			    		    }
			    		}
			    		buffer.append(");\n");
			    		out.write(buffer.toString());
			    		buffer = new StringBuffer();
			    	}
			    	rs.close();
			    	if(count >= 1000 && "mysql".equals(dbserver)) {
			    		if(rows == count) {
							break;
						}
						int retrive_rows = 1000;
						rows += 1000;
				    	int retrive_offset = rows;
				    	if(rows > count){
				    		rows = count;
				    		retrive_rows = count%1000;
				    	}
				    	// Later pages re-read SELECT * with the window worked out above, as the
				    	// encrypted formats do with the decrypting query.
				    	stmt = conn.prepareStatement("SELECT * FROM " + table + " order by 1 limit "+retrive_rows+" offset "+(retrive_offset-1000));
				    	rs = stmt.executeQuery();
			    		
			    	}
						if(!( rows <= count && "mysql".equals(dbserver))){
							break;
						}
			    }
		    }
		    // Reached only after every page has been written; the log line records the flags and
		    // the row count.
		    logout.write("\nSuccessfully Backed up the Table -> "+table+"  SCHAR is-> "+encrypted +" SBLOB is -> "+ isSBLOB +" and No of Rows in Table is -> "+count);
		    out.flush();
		    
		} 
		catch(SQLException sqle) {
			// Only a closed connection is retried. The resources and the partial .sql file are
			// removed, the method waits 10 seconds, the counter is raised, a new connection is
			// taken and the table is dumped again from scratch. Any other SQLException is logged
			// and rethrown.
			if(sqle.getMessage().contains("Connection object is closed")) {
				logout.write("ERROR = *"+sqle.getMessage()+"* \n");
			 	sqle.printStackTrace();
			 	try{
			 		rs.close();
			 		out.flush();
			 		stmt.close();
			 		fout.close();
			 		out.close();
					 ConsoleOut.println("Backup table in progress is " + table.toLowerCase() +".sql \n");
					 logout.write("Backup table in progress is " + table.toLowerCase() + ".sql \n");
					 new File(backupDir+separator+table.toLowerCase() + ".sql").delete();
					 logout.write("SQL File deleted :: " + table.toLowerCase() + ".sql \n");
			 	}
			 	catch(Exception ex) {
					ex.printStackTrace();
					throw ex;
				 }
			 	ConsoleOut.println("It looks like database connection get lost while taking the backup, and now application will try to establish the db connection and continue with the backup in two attempts with 10 sec intervals. Attempt "+ attempt + ". \n");
			 	logout.write("It looks like database connection get lost while taking the backup, and now application will try to establish the db connection and continue with the backup in two attempts with 10 sec intervals. Attempt "+ attempt + ". \n");
				Thread.sleep(10000);
				attempt = attempt + 1;
				dbhealthstatus = false;
				conn = getConnection();
			 	ConsoleOut.println("Reestablishing the connection again. Attempt :" + attempt + ". \n");
			 	logout.write("Reestablishing the connection again. Attempt:" + attempt + ". \n");
			 	dumpTable(table,encrypted,isSBLOB);
			 	return;
			}
			logout.write("ERROR = *"+sqle.getMessage()+"*\n");
			sqle.printStackTrace();
			throw sqle;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		} finally {
			
			// This also runs after the retry path has already closed these objects, so errors from
			// closing twice are only printed.
			try{
				fout.close();
				out.close();
			    rs.close();
			    stmt.close();
			}
			catch(Exception ex){ ex.printStackTrace();}
			
		}
		// Reached only by a dump that completes; the retry paths return earlier, but the recursive
		// call that succeeds resets the counter itself.
		attempt = 1;
    }
    
    
    /**
     * Compares ResultSetMetaData type names case-insensitively against six text types; any other
     * name, such as longtext, counts as not text and is written unquoted.
     */
    private static boolean isTextColumn(String columnType)
	{
		boolean flag = false;
		if ("varchar".equalsIgnoreCase(columnType) || "nvarchar".equalsIgnoreCase(columnType))
		{
			flag = true;
		}
		else if ("char".equalsIgnoreCase(columnType) || "nchar".equalsIgnoreCase(columnType))
		{
			flag = true;
		}
		else if ("text".equalsIgnoreCase(columnType) || "ntext".equalsIgnoreCase(columnType))
		{
			flag = true;
		}
	
		return flag;

	} // end of isTextColumn
    
    
    /**
     * Only datetime, date and timestamp match; other temporal type names fall through to the
     * unquoted case.
     */
    private static boolean isDateTimeColumn(String columnType)
	{
		boolean flag = false;
		if ("datetime".equalsIgnoreCase(columnType) || "date".equalsIgnoreCase(columnType) || "timestamp".equalsIgnoreCase(columnType))
		{
			flag = true;
		}
		return flag;
	} // end of isDateTimeColumn


	/**
	 * Matches only text and ntext, a subset of isTextColumn.
	 */
	private static boolean isNTextColumn(String columnType)
	{
		boolean flag = false;
		
		if ("text".equalsIgnoreCase(columnType) || "ntext".equalsIgnoreCase(columnType))
		{
			flag = true;
		}

		return flag;

	} // end of isNTextColumn
	
	/**
	 * Replaces each '\n' with a backslash and n and leaves every other character unchanged, quotes
	 * included.
	 */
	private String format1(String colData) { 
		StringBuffer buffer = new StringBuffer();
		StringCharacterIterator iterator = new StringCharacterIterator(colData);
		char character =  iterator.current();
		while (character != CharacterIterator.DONE )  { 
			if (character == '\n') { 
				buffer.append("\\n" );  
			}else { 
				buffer.append(character);
			}
			character = iterator.next();
		}
		return buffer.toString();
	  }
	//Escapes quotes, backslashes and line breaks in text column data
	private String format(String colData) { 
		// Quotes are doubled for every server. For "mysql", backslashes are doubled and CR/LF
		// become \r and \n escapes; for other servers, a backslash is kept and CR/LF become the
		// marker fields. For example, on mysql a'b followed by a newline and c becomes a''b\nc.
		// dbserver must already be set, which createBuildInfoXml does.
		StringBuffer buffer = new StringBuffer();
		StringCharacterIterator iterator = new StringCharacterIterator(colData);
		char character =  iterator.current();
		while (character != CharacterIterator.DONE )  { 
			if (character == '\'') { 
				buffer.append("''");  
			}else if(character =='\\') { 
				if("mysql".equals(dbserver)){
					buffer.append("\\\\");		
				}else{
					buffer.append("\\");  
				}
			} else if(character == '\r'){
				if("mysql".equals(dbserver)){
					buffer.append("\\r");		
				}else{
					buffer.append(crglinechar);
				}
			} else if (character == '\n') { 
				if("mysql".equals(dbserver)){
					buffer.append("\\n" );		
				}else{
					buffer.append(newlinechar);
				}
			}else { 
				buffer.append(character);
			}
			character = iterator.next();
		}
		return buffer.toString();
	  }
	
	/**
	 * Returns the cached name if there is one; otherwise it builds
	 * backup_<dbname>_<build>_database_<MM_dd_yyyy_HH_mm>.zip, with minute resolution, without
	 * storing it. A null build number shows up as "null" in the name.
	 */
	public String getBackupFileName(String build_number) throws Exception {
		if(backupFileName == null) {
			String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm").format(Long.valueOf(new Date().getTime()));
			return "backup_" + dbname + "_" + build_number +"_database_"+ date + ".zip";
		}else{
			return backupFileName;
		}
	}
    
   private String getBackupDir() throws Exception {
        
        // The system property takes priority over the default Backup folder under server.dir.
        String tempDir = System.getProperty("de.backup.dir");
        if (tempDir == null || tempDir.length() == 0) {
        	tempDir = serverDir + separator + "Backup";
        }
        if (!new File(tempDir).exists()) {
            logout.write("backupDir " + tempDir + " does not exists. Going to create directory");
            try {
            	// mkdirs reports failure by returning false, so the catch only handles thrown
            	// exceptions, and the "created" line is logged either way.
            	new File(tempDir).mkdirs();
            	logout.write("backupDir " + tempDir + " created");
            }
            catch (Exception fileNotExist) {
                logout.write("The file specified by you-"+ tempDir + " does not exist");
                fileNotExist.printStackTrace();
            }
        }
        else {
            logout.write("backupDir " + tempDir + " Already Exists");
        }
       return tempDir;
           
    }
   
   /**
    * Scans database_params.conf for lines that are not comments and start with "url". The last
    * such line that contains mysql or sqlserver decides the result, and mysql is checked first.
    * The result is null if no line matches or the file cannot be read, in which case the error is
    * printed.
    */
   private String getActiveDBServer() throws Exception 
		{
			String activeDB = null;
			try 
			{
				FileInputStream fstream = new FileInputStream(serverDir+separator+"conf"+separator+"database_params.conf");
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				try 
				{
					while ((strLine = br.readLine()) != null)  
					{
						if(!strLine.startsWith("#"))
						{
							if(strLine.startsWith("url"))
							{
							 if(strLine.indexOf("mysql")>0)
								activeDB = "mysql";
							else if(strLine.indexOf("sqlserver")>0)
								activeDB = "mssql";
							}
						}
					}
				}
				catch(Exception ee) {
					ee.printStackTrace();
				} finally {
					fstream.close();
					in.close();
					br.close();
				}
			
			}
			catch (Exception e) {
				ConsoleOut.println("Error: "+e.getMessage());
			}
			return activeDB;
	}
	/**
	 * Runs a full backup; exceptions are printed, so the process does not report failure through
	 * an exception.
	 */
	public static void main(String[] args) throws Exception {
		DEBackUp obj = new DEBackUp();
		try {
			obj.process();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Writes backup_info.xml with a backup-info root holding the date, database name, server type,
	 * build number and table count. It also sets the dbname and dbserver fields as a side effect,
	 * and later steps depend on both.
	 */
	private void createBuildInfoXml(String build_number) throws Exception {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		// root elements
		Document document = docBuilder.newDocument();
		Element root = document.createElement("backup-info");
		document.appendChild(root);
		// append backup date
		Element backup_date = document.createElement("backup-date");
		backup_date.appendChild(document.createTextNode(new Date().toString()));
		root.appendChild(backup_date);
		// append database name
		dbname = ConnectionUtil.getDataBase();
		Element db = document.createElement("database");
		db.appendChild(document.createTextNode(dbname));
		root.appendChild(db);
		// append database server
		dbserver = getActiveDBServer();
		Element dbtype = document.createElement("db-server");
		dbtype.appendChild(document.createTextNode(dbserver));
		root.appendChild(dbtype);
		// append build number
		Element build_num = document.createElement("build-number");
		build_num.appendChild(document.createTextNode(build_number));
		root.appendChild(build_num);
		// append total number of table
		Element number_of_table = document.createElement("number-of-table");
		// The count includes the encrypted tables, because initBackup removes them from tableNames
		// only after this call.
		number_of_table.appendChild(document.createTextNode(tableNames.size()+""));
		root.appendChild(number_of_table);
		
		String build_info = backupDir+separator+"backup_info.xml";
		// Prints true when the file is newly created and false when it already existed; the stream
		// below overwrites it either way.
		ConsoleOut.println("backup_info.xml        : " +(new File(build_info)).createNewFile());
		ConsoleOut.println("-------------------------------------------------------------");
		
		Source xmlSource = new DOMSource(document);
		FileOutputStream infoOut = new FileOutputStream(build_info);
		try {
			Result result = new StreamResult(infoOut);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(xmlSource, result);
		} finally {
			infoOut.close();
		}
	}
}
