/*
 * Copies the tables listed in TableDetails in both databases from a MySQL database to a PostgreSQL
 * database with the same build number, re-encrypting SCHAR and SBLOB columns along the way. main
 * reads MySQL settings from database_params.conf and prompts for PostgreSQL settings. It then
 * checks both servers, starting MySQL through a script if needed, and calls
 * startMigrationFromMySQLTopgsql. That method decrypts the marked MySQL columns in place, copies
 * the data row by row and encrypts the columns again, using the static is_DEcrypted flag to
 * decide. Every method shares the static settings and log writer, so getConnection needs
 * setMYSQLVariables and pgsqlUserInput to have run first, and many failures end the JVM through
 * stopMigration or System.exit.
 */
package com.adventnet.ncm.migration;

import com.adventnet.ncm.util.NCMPortChecker;
import com.adventnet.tools.prevalent.ConsoleOut;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

//This class is used to migrate data from mysql DB to pgsql DB
public class MigrateFromMySqlToPGSQL

{

	/**
	 * Set by decryptMySQLColumns once its loop has finished and cleared by encryptMySQLColumns;
	 * callers read it to decide whether the MySQL columns must be encrypted again.
	 */
	public static boolean is_DEcrypted = false;

	/**
	 * The PostgreSQL settings are filled only by pgsqlUserInput from the console and read by
	 * getConnection to build the JDBC URL and log in.
	 */
	static String pgsql_server = null;
	static String pgsql_password = null;
	static String pgsql_username = null;
	static String pgsql_port = null;
	static String pgsql_dbname = null;

	/**
	 * Read from the server.dir system property; the log, conf and bin paths are all built under
	 * it.
	 */
	static String serverDir = null;

	static String fs = File.separator;

	/**
	 * The MySQL settings are filled by setMYSQLVariables from database_params.conf. mysql_port is
	 * also passed to the start and stop scripts and parsed as an int by isServerRunning and
	 * isMySqlStarted, so it must be numeric.
	 */
	static String mysql_server = null;
	static String mysql_password = null;
	static String mysql_username = null;
	static String mysql_port = null;
	static String mysql_dbname = null;

	/**
	 * Chooses between the cmd /c, command /c and sh launchers in startMYSQL and stopMYSQL.
	 */
	private static String osname = "";

	/**
	 * Created by pgsqlUserInput around the password prompt.
	 */
	static HidePasswordFromCommandLine1 hideThread = null;

	public static BufferedWriter logout = null;

	/**
	 * Holds each column whose AES_DECRYPT update has already run, keyed "Table.COLUMN" with the
	 * table name as value, so a failure partway through encrypts only those columns again. It
	 * accumulates across both decrypt calls.
	 */
	private static Hashtable decryptedColumns = new Hashtable();

	static{
		// Runs once at class load, before main, so the log writer exists before any other method
		// writes to it.
		osname = System.getProperty("os.name");
		serverDir = System.getProperty("server.dir");

		File file = null;
		try
		{

			file = new File(serverDir + fs + "logs" + fs + "mysql_pgsql_restore.log");
			file.createNewFile();

			// FileOutputStream without append truncates any earlier log. If anything here fails,
			// the exception is only printed and logout stays null.
			logout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"UTF8"));


			if(file.exists()){
				ConsoleOut.println("Restore log file has been created under logs folder ");

				logout.write("Rsestore log file has been created under logs folder ");

			}


		}
		catch(Exception tt){
			tt.printStackTrace();
		}

	}

	public MigrateFromMySqlToPGSQL() {
	}


	/**
	 * The order of steps matters: both sets of connection settings must be in place before any
	 * connection check, because getConnection builds its URLs from those static fields.
	 */
	public static void main(String args[]){


		try{

			try{
				setMYSQLVariables(); // to read mysql db parameter from database_params.conf
			}catch(Exception ee){
				logout.write("\nException while reading database_params.conf file-"+ ee+ " \n"+Arrays.toString(ee.getStackTrace()));
				ConsoleOut.println("Exception while reading database_params.conf file");
				ee.printStackTrace();
				logout.close();
				System.exit(0);
			}

			try{
				pgsqlUserInput();//accept pgsql user input
			}catch(Exception ee){
				logout.write("\nException while accepting user input-"+ ee+ " \n"+Arrays.toString(ee.getStackTrace()));
				ConsoleOut.println("Exception while accepting user input-");
				ee.printStackTrace();
				logout.close();
				System.exit(0);

			}

			// PostgreSQL must already be running; unlike MySQL, no attempt is made to start it.
			if(ispgsqlGivingConnection()){

				ConsoleOut.println("pgsql is running...");
				logout.write("\npgsql is running...");

			}else{

				ConsoleOut.println("The pgsql is not running, Please start the pgsql...");
				logout.write("\nThe pgsql is not running, Please start the pgsql...");
				logout.close();
				System.exit(0);
			}

			/*
			 * Check If mysql is giving connection already
			 */

			if(isMYSQLGivingConnection()){
				ConsoleOut.println("Yes, the MySql is Already running...");
				logout.write("\nYes, the MySql is Already running...");

			}else{
				ConsoleOut.println("Mysql is not running or Problem while getting mysql DB connection ....Plz wait, Going to start mysql....");
				logout.write("\nMysql is not running or Problem while getting mysql DB connection....Plz wait, Going to start mysql....");
				// startMYSQL only launches the script and returns without waiting; isMySqlStarted
				// below polls the port until the database answers.
				startMYSQL();//starting the mysql
			}

			// Also runs when MySQL was already reachable, in which case the first socket attempt
			// succeeds at once.
			if(isMySqlStarted()){
				if(isMYSQLGivingConnection()){
					ConsoleOut.println("Yes, the MySql is running now... Going to do migration now..");
					logout.write("\nYes, the MySql is running now....Going to do migration now..");


					startMigrationFromMySQLTopgsql();
				}else{

					ConsoleOut.println("Problem while getting mysql DB connection");
					logout.write("\nProblem while getting mysql DB connection");

					// MySQL is stopped only when isServerRunning returns false: no .lock file in
					// the working directory, or NCMPortChecker.isShutDownPortFree reports the
					// MySQL port free.
					if(!isServerRunning()){
						ConsoleOut.println("Going to stop MySQL Server");
						logout.write("\n\nGoing to stop MySQL Server");
						stopMYSQL();//stopping the mysql
						ConsoleOut.println("MySQL Server stopped successfully");
						logout.write("\nMySQL Server stopped successfully");

					}
					logout.close();
					System.exit(0);
				}

			}else{
				ConsoleOut.println("Tried starting mysql, but could not start... Plz start mysql manually and then perform Migeration");
				logout.write("\nTried starting mysql, but could not start... Plz start mysql manually and then perform Migeration");
				logout.close();
				System.exit(0);

			}


		}catch(Exception ee){
			// Catches exceptions escaping the migration itself; the log is still closed in the
			// finally block.
			ConsoleOut.println("Exception while Migration--"+ ee);

			ee.printStackTrace();

			try{	logout.write("\nException while Migration--"+ ee +"\n"+Arrays.toString(ee.getStackTrace()));

			}catch(Exception eee){}

		}finally{
			try{

				if(logout !=null)
					logout.close();

			}catch(Exception eee){}

		}

	}



	// this method will decrypt all encrypted columns in MySQL DB
	private static void decryptMySQLColumns(Hashtable tableDetails ) throws Exception{

		Connection conn = null;

		Statement stmt = null;
		String tableName = null;
		String columnName = null;
		String query  = null;


		try{

			conn = getConnection("mysql");

			stmt = conn.createStatement();

			// Each key is a "Table.COLUMN" string and its value is the table. For example, the key
			// "Device.PWD" with value "Device" gives UPDATE Device SET
			// Device.PWD=AES_DECRYPT(Device.PWD,...).
			Enumeration en = tableDetails.keys();
			while(en.hasMoreElements()){

				columnName =(String) en.nextElement();
				tableName =  (String)tableDetails.get(columnName);

				// Rewrites every row of the column in place in the MySQL source, which stays in
				// decrypted form until encryptMySQLColumns runs.
				query = "UPDATE "+tableName+" SET "+columnName+"=AES_DECRYPT("+columnName+",'<DB_ENCRYPTION_KEY>')";
				stmt.execute(query);
				// Recorded only after the UPDATE succeeded, so the failure path encrypts again
				// only columns that really were decrypted.
				decryptedColumns.put(columnName, tableName);
			}

			ConsoleOut.println("Decrypted All MySQL Columns which are SBLOB or SCHAR...");
			logout.write("\nDecrypted All MySQL Columns which are SBLOB or SCHAR...");

		}catch (Exception e) {
			e.printStackTrace();
			ConsoleOut.println("Error while decrypting mysql columns.");
			logout.write("\nError while decrypting mysql columns."+Arrays.toString(e.getStackTrace()));
			// Restores the columns decrypted so far, including SCHAR columns from an earlier call,
			// then stopMigration exits the JVM, so the finally block does not run on this path.
			encryptMySQLColumns(decryptedColumns);
			stopMigration();
		}finally{
			// Reached normally only when the loop completed, because the catch path exits the JVM.
			// It marks that the MySQL data must be encrypted again later.
			is_DEcrypted = true;
			if(stmt != null){
				stmt.close();
			}
			if(conn != null){
				conn.close();
			}
		}

	}


	// this method will encrypt all encrypted columns in MySQL DB
	private static void encryptMySQLColumns(Hashtable tableDetails ) throws Exception{


		Connection conn = null;

		Statement stmt = null;
		String tableName = null;
		String columnName = null;
		String query  = null;


		try{

			conn = getConnection("mysql");

			stmt = conn.createStatement();

			Enumeration en = tableDetails.keys();
			while(en.hasMoreElements()){

				columnName =(String) en.nextElement();
				tableName =  (String)tableDetails.get(columnName);

				// Mirrors the decrypt step with AES_ENCRYPT and the same key, returning each
				// listed column to its encrypted form.
				query = "UPDATE "+tableName+" SET "+columnName+"=AES_ENCRYPT("+columnName+",'<DB_ENCRYPTION_KEY>')";
				stmt.execute(query);
			}

			ConsoleOut.println("Encrypted All MySQL Columns which are SCHAR or SBLOB...");
			logout.write("\nEncrypted All MySQL Columns which are SCHAR or SBLOB...");


		}catch (Exception e) {
			e.printStackTrace();
			ConsoleOut.println("Error while decrypting mysql columns.");
			logout.write("\nError while decrypting mysql columns. "+Arrays.toString(e.getStackTrace()));
			// Ends the JVM, so a failure here leaves the remaining columns decrypted in MySQL.
			stopMigration();
		}finally{
			// Clears the flag so later is_DEcrypted checks skip another encryption pass.
			is_DEcrypted = false;
			if(stmt != null){
				stmt.close();
			}
			if(conn != null){
				conn.close();
			}
		}

	}


	// will return name of all SCHAR Encrypted columns available in MySQL Database
	private static Hashtable getSCHAREncryptedColumns() throws Exception {

		Connection conn = null;

		Statement stmt = null;
		ResultSet rs = null;
		String columnName = null;
		String tableName = null;
		Hashtable tableDetails = new Hashtable();

		// Reads the column metadata kept inside the source database itself; columns declared as
		// SCHAR are the ones stored encrypted.
		String query = "select TableDetails.TABLE_NAME as TABLE_NAME,ColumnDetails.COLUMN_NAME AS COLUMN_NAME from ColumnDetails inner join TableDetails on ColumnDetails.TABLE_ID=TableDetails.TABLE_ID where (ColumnDetails.DATA_TYPE='SCHAR')";

		try{

			conn = getConnection("mysql");

			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);

			while(rs.next()){
				tableName = rs.getString("TABLE_NAME");
				columnName = rs.getString("COLUMN_NAME");
				// The key joins the table name as stored with the upper-cased column name; for
				// example, table "Device" and column "pwd" give "Device.PWD".
				// startActualMigrationFromMySQLTopgsql builds the same key from result-set
				// metadata for its lookups.
				tableDetails.put(tableName+"."+columnName.toUpperCase(), tableName);
			}
		}catch (Exception e) {
			e.printStackTrace();
			ConsoleOut.println("ERROR OCCURRED: Error while fetching encrypted columns.");
			logout.write("\nERROR OCCURRED: Error while fetching encrypted columns."+Arrays.toString(e.getStackTrace()));

			// Exits the JVM on failure; if the query finds no SCHAR columns, an empty Hashtable is
			// returned.
			stopMigration();
		}finally{
			if(rs != null){
				rs.close();
			}
			if(stmt != null){
				stmt.close();
			}
			if(conn != null){
				conn.close();
			}

		}
		return tableDetails;
	}


	// will return name of all SBLOB Encrypted columns available in MySQL Database
	private static Hashtable getSBLOBEncryptedColumns() throws Exception {


		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String columnName = null;
		String tableName = null;
		Hashtable tableDetails = new Hashtable();

		// Same query as getSCHAREncryptedColumns but for columns declared SBLOB.
		String query = "select TableDetails.TABLE_NAME as TABLE_NAME,ColumnDetails.COLUMN_NAME AS COLUMN_NAME from ColumnDetails inner join TableDetails on ColumnDetails.TABLE_ID=TableDetails.TABLE_ID where (ColumnDetails.DATA_TYPE='SBLOB')";

		try
		{
			conn = getConnection("mysql");
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);


			while(rs.next()){

				tableName = rs.getString("TABLE_NAME");
				columnName = rs.getString("COLUMN_NAME");
				// Uses the same "Table.COLUMN" key form, with only the column part upper-cased.
				tableDetails.put(tableName+"."+columnName.toUpperCase(), tableName);
			}
		}catch (Exception e) {
			e.printStackTrace();
			ConsoleOut.println("ERROR OCCURRED: Error while fetching encrypted columns.");
			logout.write("\nERROR OCCURRED: Error while fetching encrypted columns."+Arrays.toString(e.getStackTrace()));
			stopMigration();

		}finally{
			if(rs != null){
				rs.close();
			}
			if(stmt != null){
				stmt.close();
			}
			if(conn != null){
				conn.close();
			}

		}

		return tableDetails;
	}


	//This method checks both MySQL and pgsql build number and calls appropriate method to start the Actual Migration
	public static void startMigrationFromMySQLTopgsql() throws Exception
	{



		Hashtable scharColumns=null;
		Hashtable sblobColumns=null;


		try{
			// Each number is read from the buildnumber row of ACColumnConfiguration. If the
			// numbers differ, nothing is decrypted or copied, but the finally block below still
			// runs.
			int mysql_build = getBuildNumber( "mysql" );
			int pgsql_build = getBuildNumber("pgsql");

			ConsoleOut.println("mysql_build-"+mysql_build);
			ConsoleOut.println("pgsql_build-"+pgsql_build);

			if(mysql_build==pgsql_build)
			{
				ConsoleOut.println("Migration is possible because, both build are same");
				logout.write("\nMigration is possible because, both build are same");

				// Both lists are fetched before any decryption because the same Hashtables are
				// later passed to encryptMySQLColumns.
				scharColumns = getSCHAREncryptedColumns();
				sblobColumns = getSBLOBEncryptedColumns();

				// SCHAR columns are decrypted first. If the SBLOB step then fails, its catch
				// encrypts decryptedColumns, which also holds the SCHAR columns.
				decryptMySQLColumns(scharColumns);
				decryptMySQLColumns(sblobColumns);

				startActualMigrationFromMySQLTopgsql();

				ConsoleOut.println("Data migrated from MySQL to pgsql server successfully.");
				logout.write("\nData migrated from MySQL to pgsql server successfully.");

//				migrating after the version 5810, Will delete Logging Module from Database.
				if(pgsql_build > 5810){
					deleteLoggingModule();
				}

			}

			else
			{
				ConsoleOut.println("The Migration is not possible since both builds are different");
				logout.write("\nThe Migration is not possible since both builds are different");
			}


		}catch(Exception e){
			// The exception is logged and swallowed, so the finally block still encrypts the
			// columns again and main sees no error.
			ConsoleOut.println("Error occurred while migrating database from MySQL to pgsql.");
			logout.write("\n\nError occurred while migrating database from MySQL to pgsql."+Arrays.toString(e.getStackTrace()));

		}finally{

			// is_DEcrypted is true only after a completed decrypt, so a build mismatch leaves the
			// MySQL data untouched.
			if(is_DEcrypted){
				encryptMySQLColumns(scharColumns);
				encryptMySQLColumns(sblobColumns);
			}

			// As in main, MySQL is left running while isServerRunning reports true.
			if(!isServerRunning()){
				ConsoleOut.println("Going to stop MySQL Server");
				logout.write("\n\nGoing to stop MySQL Server");
				stopMYSQL();//stopping the mysql
				ConsoleOut.println("MySQL Server stopped successfully");
				logout.write("\nMySQL Server stopped successfully");
			}

			ConsoleOut.println("Please, start pgsql installation and connect to client..");
			logout.write("\nPlease, start pgsql installation and connect to client..");

		}
	}
	
	/**
	 * Runs on the PostgreSQL target after the copy. LIKE with no wildcard characters matches only
	 * the exact name 'Logging'.
	 */
	public static void deleteLoggingModule() throws Exception{
		Connection con  = getConnection("pgsql");	
		Statement stmt=   null;
		ResultSet rs    =  null;
		String loggingDeleteQuery = "delete from Module where MODULENAME like 'Logging'";
		try 
		{
			stmt = con.createStatement();
			// executeUpdate returns the number of deleted rows; 0 means no such module row
			// existed.
			int value = stmt.executeUpdate(loggingDeleteQuery);
			if(value>0){
				logout.write("\nLogging Module deleted" );
			}
			
			else{
				ConsoleOut.println("Logging Module does not exist");
				logout.write("\nLogging Module does not exist" );
			}
		}
		catch(Exception createException) 
		{
			// Failures of the delete are printed only and never reach the caller.
			createException.printStackTrace();
		}
		finally
		{
			logout.write("The version is higher than 5810 so, deleted the " + "Logging Module");
			try
			{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
				if (con != null)
				{
					con.close();
				}
			}
			catch (Exception ee)
			{
				ConsoleOut.println("Unable to delete Logging from Module"+ ee.getCause());
				logout.write("\nUnable to delete Logging from Module"+Arrays.toString(ee.getStackTrace()));
			}
		}
	}

	/**
	 * Copies each shared table through two connections at once, reading MySQL and writing
	 * PostgreSQL. Triggers are disabled and the target tables emptied before any row is inserted.
	 */
	private static void startActualMigrationFromMySQLTopgsql() throws Exception {

		Connection conn 	= null;
		Statement stmt 		= null;
		String query = null;
		String pgsqlQuery = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		String user = null;
		Connection sqlconn = null;
		Statement sqlstmt = null;
		PreparedStatement sqlprestmt = null;


		// Fetched again here rather than passed in. The keys match those used by the decrypt step
		// as long as the metadata is unchanged.
		Hashtable scharColumns = getSCHAREncryptedColumns();
		Hashtable sblobColumns = getSBLOBEncryptedColumns();
		ResultSet mysql_rs1 = null;
		ResultSet mysql_rs2 = null;
		ArrayList migrationTable = null;

		try
		{
			conn = getConnection("mysql");
			stmt = conn.createStatement();

			sqlconn =  getConnection("pgsql");
			sqlstmt = sqlconn.createStatement();


			// Both lists come from each database's own TableDetails, in whatever order the query
			// returns them.
			migrationTable = getAllMigrationTables("mysql");
			ArrayList pgsql_table_list = getAllMigrationTables("pgsql");

			logout.write("total no of table in mysql -"+migrationTable.size() + "\n");
			logout.write("total no of table in pgsql-"+pgsql_table_list.size() + "\n");
			ConsoleOut.println("total no of table in mysql -"+migrationTable.size() + "\n");
			ConsoleOut.println("total no of table in pgsql -"+pgsql_table_list.size() + "\n");

			// Drops MySQL tables that are absent in PostgreSQL. i-- keeps the loop on the element
			// shifted into slot i: with [A,B,C] and B missing, B is removed, C moves to index 1, i
			// goes back to 0 and then returns to 1 to check C.
			for(int i=0;i<migrationTable.size();i++)
			{
				String table_name_toremove=(String)migrationTable.get(i);
				if(!pgsql_table_list.contains(table_name_toremove))
				{
					migrationTable.remove(i);
					i--;
					logout.write("The table -- "+table_name_toremove + " does not exist in pgsql, so deleted from Migration List\n");
					ConsoleOut.println("The table -- "+table_name_toremove + " does not exist in pgsql, so deleted from Migration List\n");
				}
			}
			
			// Same value the caller already compared; it is read again here.
			int mysql_setup_build_number = getBuildNumber("mysql");
			
			if(mysql_setup_build_number > 5810){
	/*
	 * Removing the Logging module tables from the migration list
	 */
				
				
				
				migrationTable.remove("CustomHandler");
				// remove(Object) drops the first equal entry and does nothing when the name is
				// absent; the message below is printed whether or not all four were present.
				migrationTable.remove("FileHandler");
				migrationTable.remove("Handler");
				migrationTable.remove("Logger");
				
				ConsoleOut.println("Removed 4 tables from List, named CustomHandler FileHandler Handler Logger ");
				logout.write("\nRemoved 4 tables from List, named CustomHandler FileHandler Handler Logger\n");
			}
			
			

			/*
			 *  Disabling all triggers on all migrating tables in pgsql
			 */			
			for(int i=0;i<migrationTable.size();i++)
			{

				// Triggers are disabled before the delete and insert passes so they do not fire
				// for every copied row. They are enabled again after all tables have been copied,
				// or when the migration fails.
				pgsqlQuery="alter table " + migrationTable.get(i) + " disable trigger all;";			
				// Any table whose ALTER fails sends the whole migration to the catch block.
				sqlstmt.executeUpdate(pgsqlQuery);		
			}
		
		
			
			/*
			 * Drop the length constraint of the value column in pgsql if MySQL holds longer values
			 */
			String mysql_Query1 = "select max(length(value)) from RelationalCriteria";
			// The query returns a single row. On an empty table its value is null and max_length
			// stays 0.
			mysql_rs1 = stmt.executeQuery(mysql_Query1);
			int max_length = 0;
			while(mysql_rs1.next())
			{
				// MySQL returns the length as text, so it is parsed into an int.
				if(mysql_rs1.getString(1) != null)
					max_length = Integer.parseInt(mysql_rs1.getString(1));
			}
			// The constraint is dropped only when the longest stored value exceeds 500. A maximum
			// of 650 drops it; a maximum of exactly 500 keeps it.
			if(max_length > 500){
				
				// The constraint name must match the one in the PostgreSQL schema, otherwise
				// execute throws and the whole migration falls into the catch block.
				String pgsql_Alter_Query1 = "alter table RelationalCriteria drop constraint relationalcriteria_value_c" ;
				sqlstmt.execute(pgsql_Alter_Query1);
				logout.write("Increased the size of value column of RelationalCriteria in pgsql...\n");
					
			}
			if (mysql_rs1 != null)
			{
				mysql_rs1.close();
			}
			/*
			 * Drop the length constraint of the pattern column in pgsql if MySQL holds longer values
			 */
			max_length = 0;
			// Same check as above, for the pattern column of NCMCompRuleCriteria.
			String mysql_Query2 = "select max(length(pattern)) from NCMCompRuleCriteria";
			mysql_rs2 = stmt.executeQuery(mysql_Query2);
			while(mysql_rs2.next())
			{
				if(mysql_rs2.getString(1) != null)
					max_length = Integer.parseInt(mysql_rs2.getString(1));
			}
			if(max_length > 500){
				
				String pgsql_Alter_Query2 = "alter table NCMCompRuleCriteria drop constraint ncmcomprulecriteria_pattern_c;" ;
				sqlstmt.execute(pgsql_Alter_Query2);
				logout.write("Increased the size of pattern column of NCMCompRuleCriteria in pgsql...");
					
			}
			
			
			
			
			ConsoleOut.println("Going to delete data from pgsql, It might take some time, Please wait...........");
						
			// Empties every target table before copying. Because PostgreSQL's DISABLE TRIGGER ALL
			// also turns off foreign-key constraint triggers, tables can be emptied and filled in
			// list order regardless of references between them.
			for(int i=0;i<migrationTable.size();i++)
			{
				
				pgsqlQuery="DELETE FROM " + migrationTable.get(i);
				sqlstmt.execute(pgsqlQuery);			
			}
			if (mysql_rs2 != null)
			{
				mysql_rs2.close();
			}
						
			ConsoleOut.println("Deleted all the data from pgsql installation");
			
			// The same key string is written into every pgp_sym_encrypt call, with s2k-mode=1 and
			// aes256 options.
			String dbEncryptionKey = "<DB_ENCRYPTION_KEY>";
			//Now inserting one by one all tables to pgsql
			for(int i=0;i<migrationTable.size();i++){

				
				ConsoleOut.println("Going to migrate Table "+migrationTable.get(i));
				logout.write("\nGoing to migrate Table "+migrationTable.get(i));
				String tableName=  migrationTable.get(i).toString();

				// SELECT * fixes the column order, so placeholder j and column j of the metadata
				// line up. The PostgreSQL table must have columns of the same names.
				query = "SELECT * FROM "+migrationTable.get(i);
				rs = stmt.executeQuery(query);
				rsmd = rs.getMetaData();

				int columnCount = rsmd.getColumnCount();

				String insertColumnNames = "";
				String insertColumnValues = "";

				// Builds the column list and placeholder list once per table. For columns ID (INT)
				// and PWD (BLOB listed as SCHAR), this gives "ID,PWD" and
				// "?,pgp_sym_encrypt(?::text,...)".
				for(int j=1;j<=columnCount;j++){
					String dataType = rsmd.getColumnTypeName(j);

					if(insertColumnNames.equals("")){

						insertColumnNames = rsmd.getColumnName(j);

						// SCHAR values held as MySQL BLOB are cast to text and encrypted with
						// pgp_sym_encrypt; SBLOB values in LONGBLOB use pgp_sym_encrypt_bytea. Any
						// other column gets a plain placeholder.
						if(dataType != null && dataType.equals("BLOB") && scharColumns.containsKey(migrationTable.get(i)+"."+rsmd.getColumnName(j).toUpperCase())){
							insertColumnValues +="pgp_sym_encrypt(?::text,'"+dbEncryptionKey+"','s2k-mode=1,cipher-algo=aes256')";
						}else if(dataType != null && dataType.equals("LONGBLOB") && sblobColumns.containsKey(migrationTable.get(i)+"."+rsmd.getColumnName(j).toUpperCase())){
							insertColumnValues +="pgp_sym_encrypt_bytea(?,'"+dbEncryptionKey+"','s2k-mode=1,cipher-algo=aes256')";
						}else {
							insertColumnValues +="?";
						}

					}else{

						insertColumnNames = insertColumnNames+ ","+rsmd.getColumnName(j);

						if(dataType != null && dataType.equals("BLOB") && scharColumns.containsKey(migrationTable.get(i)+"."+rsmd.getColumnName(j).toUpperCase())){
							insertColumnValues +=",pgp_sym_encrypt(?::text,'"+dbEncryptionKey+"','s2k-mode=1,cipher-algo=aes256')";
						}else if(dataType != null && dataType.equals("LONGBLOB") && sblobColumns.containsKey(migrationTable.get(i)+"."+rsmd.getColumnName(j).toUpperCase())){
							insertColumnValues +=",pgp_sym_encrypt_bytea(?,'"+dbEncryptionKey+"','s2k-mode=1,cipher-algo=aes256')";
						}else {
							insertColumnValues +=",?";
						}
					}
				}


				while(rs.next()){

					// The SQL text is the same for every row of a table; it is prepared again for
					// each row.
					pgsqlQuery = "INSERT INTO "+migrationTable.get(i) +" ("+insertColumnNames+")"+" VALUES ("+insertColumnValues+")";	
					sqlprestmt = sqlconn.prepareStatement(pgsqlQuery);
					String columnValue = null;

					for(int j=1;j<=columnCount;j++)
					{

						String dataType = rsmd.getColumnTypeName(j);
						String colName = rsmd.getColumnName(j);
						int sqlType = rsmd.getColumnType(j);

						// SBLOB bytes, already decrypted in MySQL, are streamed as binary.
						// available() on a ByteArrayInputStream equals the array length.
						if(dataType != null && dataType.equals("LONGBLOB") && sblobColumns.containsKey(migrationTable.get(i)+"."+rsmd.getColumnName(j).toUpperCase())){
							byte[] bytes=rs.getBytes(j);
							if(bytes!= null){ 
								InputStream is = new ByteArrayInputStream(bytes);
								sqlprestmt.setBinaryStream(j, is, is.available());
							}else{
								sqlprestmt.setNull(j,sqlType);
							}
						}else if(dataType != null && dataType.equals("BLOB") && scharColumns.containsKey(migrationTable.get(i)+"."+rsmd.getColumnName(j).toUpperCase())){
							if(rs.getObject(j) !=null ){
								if(rs.getObject(j)  instanceof  byte[]){
									byte[] bytes=rs.getBytes(j);
									if(bytes!= null){
										String str = new String(bytes,"UTF-8");

										if(str != null){
											sqlprestmt.setString(j,str);
										}else{
											sqlprestmt.setNull(j,sqlType);
										}

									}else{
										sqlprestmt.setObject(j,rs.getObject(j));
									}

								}else{
									sqlprestmt.setObject(j,rs.getObject(j));
								}
							}else{
								sqlprestmt.setNull(j,sqlType);
							}

						}else if(dataType != null && dataType.equalsIgnoreCase("TINYINT")){

							colName = rsmd.getColumnName(j);

							if(rs.getObject(j)  !=null  && rs.getObject(j) instanceof Boolean){

								byte[] bytes=rs.getBytes(j);

								if(bytes != null){
									columnValue = new String(bytes,"UTF-8");

									if(columnValue.equals("1")){
										sqlprestmt.setObject(j,true);	
									}else if (columnValue.equals("0")){
										sqlprestmt.setObject(j,false);
									}else{
										sqlprestmt.setNull(j,sqlType);
									}


								}else{
									sqlprestmt.setNull(j,sqlType);
								}

							}else if(rs.getObject(j) != null ){
								sqlprestmt.setObject(j,rs.getObject(j));
							}else{
								sqlprestmt.setNull(j,sqlType);
							}

						}else if(rs.getObject(j) !=null && rs.getObject(j) instanceof String){
							byte[] bytes=rs.getBytes(j);
							columnValue = new String(bytes,"UTF-8");

							if(columnValue != null){
								sqlprestmt.setObject(j,columnValue);
							}else{
								sqlprestmt.setNull(j,sqlType);
							}

						}else if(rs.getObject(j) != null){
							sqlprestmt.setObject(j,rs.getObject(j));
						}else{
							sqlprestmt.setNull(j,sqlType);
						}
					}
					// One INSERT runs per row with no batching; under JDBC's default auto-commit,
					// each row commits on its own.
					sqlprestmt.executeUpdate();
				}// end of while of all rs data
				ConsoleOut.println("\t\t Table "+migrationTable.get(i)+" has been migrated successfully.");
				logout.write("\n\t\t Table "+migrationTable.get(i)+" has been migrated successfully.");
			}
			/*
			 *  Enabling all triggers on all migrating tables in pgsql again
			 */			
			for(int k=0;k<migrationTable.size();k++)
			{
				// Triggers are enabled again only after every table has been copied.
				pgsqlQuery="ALTER TABLE " + migrationTable.get(k) + "  enable trigger all";			
				sqlstmt.executeUpdate(pgsqlQuery);		
			}
			
			

		}catch (Exception e) {
			e.printStackTrace();
			ConsoleOut.println("ERROR OCCURRED: while migrating data from MySQL to pgsql..");
			logout.write("\nERROR OCCURRED: while migrating data from MySQL to pgsql."+Arrays.toString(e.getStackTrace()));

			// Each table is re-enabled in its own try, so one failure does not stop the others.
			if(migrationTable != null && sqlstmt != null){
				for(int k=0;k<migrationTable.size();k++)
				{
					try{
						sqlstmt.executeUpdate("ALTER TABLE " + migrationTable.get(k) + "  enable trigger all");
					}catch(Exception te){}
				}
			}

			// The columns are encrypted again here because stopMigration exits the JVM and the
			// caller's finally block never runs.
			if(is_DEcrypted){
				encryptMySQLColumns(scharColumns);
				encryptMySQLColumns(sblobColumns);
			}
			stopMigration();
		}finally{

			// Only the last result set and the last prepared statement are still referenced, so
			// those are the ones closed.
			if(rs != null){
				rs.close();
			}
			if(sqlprestmt != null){
				sqlprestmt.close();
			}
			if(stmt != null){
				stmt.close();
			}
			if(conn != null){
				conn.close();
			}
			if(sqlstmt != null){
				sqlstmt.close();
			}
			if(sqlconn != null){
				sqlconn.close();
			}
			if(mysql_rs2 != null)
			{
				mysql_rs2.close();
			}
			if(mysql_rs1 != null)
			{
				mysql_rs1.close();
			}
		}

	}


	/**
	 * Stops MySQL when isServerRunning reports false, closes the log and exits with status 0.
	 */
	private static void stopMigration() throws Exception{

		if(!isServerRunning()){
			stopMYSQL();
		}
		logout.close();
		System.exit(0);
	}




	/**
	 * Builds the command per OS. Windows other than 95/98 uses cmd /c with the port and username;
	 * 95/98 uses command /c with a quoted path; Linux and SunOS use sh with no extra arguments.
	 */
	public static Process stopMYSQL() throws IOException
	{
		Process p=null;
		try
		{
			List l = new ArrayList();
			if(osname.toLowerCase(Locale.ENGLISH).indexOf("windows")>=0)
			{
				if(osname.indexOf("95")<0 && osname.indexOf("98")<0)
				{
					l.add("cmd");
					l.add("/c");
					l.add(new File(serverDir+fs+"bin"+fs+"stopDB.bat").getCanonicalPath());
					l.add(mysql_port);
					l.add(mysql_username);
				}
				else
				{
					l.add("command");
					l.add("/c");
					l.add("\""+new File (serverDir+fs+"bin"+fs+"stopDB.bat").getCanonicalPath()+"\"");
					l.add(mysql_port);
					l.add(mysql_username);
				}
			}
			else if (osname.toLowerCase(Locale.ENGLISH).indexOf("linux")>=0 || osname.toLowerCase(Locale.ENGLISH).indexOf("sunos")>=0)
			{
				l.add("sh");
				l.add(new File(serverDir+fs+"bin"+fs+"stopDB.sh").getCanonicalPath());
			}

			// On any other OS the list is empty, so exec throws, the exception is logged, and null
			// is returned.
			int size = l.size();
			String[] commandToExecute = (String[]) l.toArray(new String[size]);

			String command =new String();
			for(int k=0;k<commandToExecute.length;k++)
			{
				command =command + " "+commandToExecute[k];
			}

			logout.write("\nCommand to stop the mysql is--"+command);
			// Returns without waiting for the script to finish.
			p = Runtime.getRuntime().exec(commandToExecute);
		}
		catch(Exception ee)
		{
			ConsoleOut.println("Exception while stopping the mysql--"+ ee);
			logout.write("\nException while stopping the mysql--"+Arrays.toString(ee.getStackTrace()));

		}
		return p;
	}

	/**
	 * @return all the table names as ArrayList which needs to be migrated from MySQL DB to pgsql DB.
	 */
	private static ArrayList getAllMigrationTables(String database) throws Exception {

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String tableName = null;
		ArrayList tableDetails = new ArrayList();
		// Lists every table name in the given database's TableDetails, with no ordering.
		String query = "select TableDetails.TABLE_NAME from TableDetails";

		try{

			conn = getConnection(database);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);

			while(rs.next()){
				tableName = rs.getString("TABLE_NAME");
				tableDetails.add(tableName);
			}
		}catch (Exception e) {
			e.printStackTrace();
			ConsoleOut.println("Error while fetching miiration tables.");
			logout.write("\nError while fetching migration tables."+Arrays.toString(e.getStackTrace()));
			// Exits the JVM, so callers never receive a partial list.
			stopMigration();
		}finally{
			if(rs != null){
				rs.close();
			}
			if(stmt != null){
				stmt.close();
			}
			if(conn != null){
				conn.close();
			}

		}
		return tableDetails;
	}
	
	

	
	
	/**
	 * Returns null for an unknown server name or when the connection fails. The exception is
	 * logged, not thrown, so the connection checks rely on that null.
	 */
	public static Connection getConnection(String dbserver) throws Exception
	{
		Connection conn = null;

		try
		{
			String dbUrl = null;
			if("pgsql".equals(dbserver))
			{
				dbUrl = "jdbc:postgresql://"+pgsql_server+":"+pgsql_port+"/"+pgsql_dbname+"?charSet=UTF-8";
				// Loads the driver class by name before DriverManager is asked for a connection.
				Class.forName("org.postgresql.Driver");
				conn = java.sql.DriverManager.getConnection(dbUrl,pgsql_username,pgsql_password);
			}
			else if("mysql".equals(dbserver))
			{
				dbUrl="jdbc:mysql://"+mysql_server+":"+mysql_port+"/"+mysql_dbname+"?useUnicode=true&characterEncoding=UTF-8";
				Class.forName("org.gjt.mm.mysql.Driver");
				conn = DriverManager.getConnection(dbUrl,mysql_username,mysql_password);

			}


		}catch(Exception e){
			ConsoleOut.println("Exception while getting connection from db-"+dbserver+e.getCause());
			logout.write("\nException while getting connection from db-"+dbserver+"----"+Arrays.toString(e.getStackTrace()));
		}
		return conn;
	}

	/**
	 * @param database either pgsql or mysql
	 * @return Build Number
	 */
	public static int getBuildNumber(String database) throws Exception {


		Connection conn = null;
		if("mysql".equalsIgnoreCase(database)){

			conn=MigrateFromMySqlToPGSQL.getConnection("mysql");

		}else if("pgsql".equalsIgnoreCase(database)){

			conn =MigrateFromMySqlToPGSQL.getConnection("pgsql");
		}

		String buildNumber = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt=conn.createStatement();
			rs=stmt.executeQuery("select STATIC_TEXT from ACColumnConfiguration where ACColumnConfiguration.COLUMNALIAS ='buildnumber';");
			// If several rows match, the last one wins.
			while(rs.next())
			{
				buildNumber=rs.getString(1);
			}

		}
		catch(Exception e){
			ConsoleOut.println("Exception while getting the build number" +  e.getCause());
			logout.write("\nException while getting the build number" + Arrays.toString(e.getStackTrace()) );
		}
		finally{
			try{
				if (rs != null)
				{
					rs.close();
				}
				if (stmt != null)
				{
					stmt.close();
				}
				if (conn != null)
				{
					conn.close();
				}
			}catch (Exception ee){}
		}
		// With no matching row or a failed query, buildNumber stays null and Integer.parseInt
		// throws NumberFormatException to the caller.
		int build_no = Integer.parseInt(buildNumber);
		return build_no;
	}



	/** 
	 * Checks whether the server is running or not
	 *  @return <code>true</code> if the server is running, 
	 *  <code>false</code> if the server is not running
	 */
	private static boolean isServerRunning()
	{
		BufferedReader buff = null;
		try
		{
			// The .lock file is looked up in the current working directory, not under serverDir.
			File f = new File(".lock");
			if(!f.exists())
			{
				return false;
			}
			buff = new BufferedReader(new FileReader(".lock")); 
			String status = buff.readLine();
			buff.close();
			// A non-numeric mysql_port throws here and is reported as not running.
			int portNum = Integer.parseInt(mysql_port);
			return ! NCMPortChecker.isShutDownPortFree(portNum);

		}
		catch(Exception e)
		{
			ConsoleOut.println("Exception while checking weather server is running or not "+e.getMessage());
			return false;
		}
		finally
		{
			if(buff!=null)
			{
				try{
					buff.close();
				}catch(Exception ee){ee.printStackTrace();}
			}
		}

	}


	/**
	 * this method will check whether given pgsql is giving connection or not
	 */
	public static boolean ispgsqlGivingConnection() throws Exception{

		boolean isRunning = true;
		Connection conn = null;
		try{

			conn = getConnection("pgsql");

			// getConnection swallows its exceptions, so a null connection is what signals that the
			// server cannot be reached.
			if(conn != null){
				isRunning = true;
			}else{
				isRunning = false;
			}
		}catch(Exception ee){
			isRunning=false;
		}finally{
			if(conn != null){
				conn.close();
			}
		}

		return isRunning;

	}


	/**
	 * this method will check whether given mysql is giving connection or not
	 */
	public static boolean isMYSQLGivingConnection() throws Exception{

		boolean isRunning = true;
		Connection conn = null;
		try{

			conn = MigrateFromMySqlToPGSQL.getConnection("mysql");

			// Same check as ispgsqlGivingConnection, against the MySQL settings.
			if(conn != null){
				isRunning = true;
			}else{
				isRunning = false;
			}
		}catch(Exception ee){
			isRunning=false;
		}finally{
			if(conn != null){
				conn.close();
			}
		}

		return isRunning;

	}

	/**
	 * This function starts the mysql db
	 */
	public static Process startMYSQL() throws Exception
	{
		Process p=null;
		try
		{
			List l = new ArrayList();
			if(osname.toLowerCase(Locale.ENGLISH).indexOf("windows")>=0)
			{
				if(osname.indexOf("95")<0 && osname.indexOf("98")<0)
				{
					l.add("cmd");
					l.add("/c");
					l.add(new File(serverDir+fs+"bin"+fs+"startDB.bat").getCanonicalPath());
				}
				else
				{
					l.add("command");
					l.add("/c");
					l.add("\""+new File (serverDir+fs+"bin"+fs+"startDB.bat").getCanonicalPath()+"\"");
				}
			}
			else if (osname.toLowerCase(Locale.ENGLISH).indexOf("linux")>=0 || osname.toLowerCase(Locale.ENGLISH).indexOf("sunos")>=0)
			{
				l.add("sh");
				l.add(new File(serverDir+fs+"bin"+fs+"startDB.sh").getCanonicalPath());
			}
			// The port is appended as the last argument on every OS branch.
			l.add(mysql_port);

			int size = l.size();

			String[] commandToExecute = (String[]) l.toArray(new String[size]);

			String command =new String();
			for(int k=0;k<commandToExecute.length;k++)
			{
				command =command + " "+commandToExecute[k];
			}

			logout.write("\nCommand to start the mysql is--"+command);
			ConsoleOut.println("\nCommand to start the mysql is--"+command);

			// Does not wait for the script, so a non-null Process means only that it was launched.
			p = Runtime.getRuntime().exec(commandToExecute);
			if(p!=null)
			{
				ConsoleOut.println("Started the mysql");
				logout.write("\nStarted the mysql--"+commandToExecute);
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
			ConsoleOut.println("Exception while starting the mysql--"+ ee);

			logout.write("\nException while starting the mysql--"+Arrays.toString(ee.getStackTrace()));
		}
		return p;
	}

	private static boolean isMySqlStarted() {

		int port = Integer.parseInt(mysql_port);
		String host = mysql_server;
		boolean serverStarted = false;
		Socket socket = null;

		// Up to 20 attempts, sleeping 10 seconds after each failure, so about 200 seconds pass
		// before giving up.
		int retryCt = 20;
		for(int count=0; count < retryCt; count++){

			try{
				socket = new Socket( host, port );
				serverStarted = true;
			}catch(Exception es ){
				try{
					//connection failed ! server not initialized yet.
					Thread.sleep(10000);
				}catch(InterruptedException iex){}
			}

			// socket is non-null only after a successful connect, which is closed at once since
			// only reachability matters.
			if(socket != null){
				try{
					socket.close();
				}catch(IOException iex){
					ConsoleOut.println("Exception while closing socket "+ iex.getCause()); 
				}
			}

			if(serverStarted){
				break;
			}
		}

		return serverStarted;
	}

	/**
	 * This method is used to accept user input from console window
	 * @throws Exception
	 */
	public static void pgsqlUserInput()throws Exception{

		// Reads five lines in a fixed order: server, port, username, password and database name.
		// At end of input readLine returns null and trim throws, which main catches before
		// exiting.
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));	


		ConsoleOut.print("Enter pgsql Server ipaddress:-");
		pgsql_server=br.readLine().trim();

		ConsoleOut.print("pgsql Port number:-");
		pgsql_port=br.readLine().trim();

		ConsoleOut.print("Enter the pgsql Username:-");
		pgsql_username=br.readLine().trim();

		ConsoleOut.print("Enter pgsql Password:-");

		// Start the hide thread
		hideThread  = new HidePasswordFromCommandLine1();  
		hideThread.start();

		try{
			hideThread.hideInput = true;
			ConsoleOut.print(" ");
			pgsql_password= br.readLine();
			hideThread.stopThread = true;
		}catch(Exception e){}

		ConsoleOut.print("\b");

		ConsoleOut.print("Enter pgsql DB Name:-");
		pgsql_dbname=br.readLine().trim();
		ConsoleOut.println("Please wait........");
		logout.write("Please wait........");
	}

	public static void setMYSQLVariables() throws Exception
	{

		// The settings come from conf/database_params.conf under serverDir; without it the JVM
		// exits.
		File file = new File(serverDir+fs+"conf"+fs+"database_params.conf");
		String url = null;
		if(!file.exists()){

			ConsoleOut.println("database_params.conf does not exist");
			logout.write("\ndatabase_params.conf does not exist");
			logout.close();
			System.exit(0);

		}else{
			ConsoleOut.println("The database_params.conf exists");
			logout.write("\nThe database_params.conf exists\n");
		}

		String line = null;
		BufferedReader din = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
		try{

		while((line=din.readLine())!=null){

			// Blank lines and lines starting with # are skipped.
			if(line.trim().equals("") ||  line.startsWith("#"))
			{
				continue;
			}


			// The drivername line must contain org.gjt.mm.mysql.Driver after its first character;
			// any other driver name exits, since only a MySQL installation can be the source.
			if(line.startsWith("drivername") && line.indexOf("org.gjt.mm.mysql.Driver")>0)
			{
				continue;
			}


			else if(line.startsWith("drivername") && line.indexOf("org.gjt.mm.mysql.Driver")<=0)
			{
				ConsoleOut.println("This is not mysql installation, Plz use mysql installation for migration...");
				logout.write("\nThis is not mysql installation, Plz use mysql installation for migration...");
				logout.close();
				System.exit(0);
			}


			else if(line.startsWith("username")){

				// substring(9) skips the 8-letter key plus one separator, so "username=admin"
				// gives "admin". The password line works the same way.
				mysql_username = line.substring(9).trim();
			}

			else if(line.startsWith("password")){

				mysql_password = line.substring(9).trim();

			}

			else if(line.startsWith("url")){
				url = line;
				String tmp[] = line.split(":");

				String host_name[] = tmp[2].split("//");

				mysql_server = host_name[1];

				try{

					tmp = tmp[3].split("/");

					mysql_port = tmp[0];

					tmp = tmp[1].split("\\?");

					mysql_dbname = tmp[0];

				}catch(ArrayIndexOutOfBoundsException e){
					tmp = tmp[3].split("/");

					mysql_port = tmp[0];

					tmp = tmp[1].split("\\?");
					mysql_dbname = tmp[0];
				}

			}
		}
		}finally{
			din.close();
		}

		// Logs the URL and username only, not the password.
		logout.write("\nmysql parameter is-"+url+"--"+mysql_username);

	}


}// end of class
