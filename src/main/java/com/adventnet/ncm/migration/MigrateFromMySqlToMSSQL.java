/*
 * Copies the application's tables from a MySQL database into an MSSQL database. The MySQL settings
 * come from conf/database_params.conf under the server directory, and the MSSQL settings are typed
 * at the console. main runs the stages in order: read the MySQL settings, read the MSSQL input,
 * test both connections, launch MySQL through a script if needed and poll its port, then call
 * startMigrationFromMySQLToMSSQL. That method checks that both build numbers match, decrypts the
 * MySQL SCHAR and SBLOB columns in place, copies each table present in both databases, and
 * encrypts the MySQL columns again afterwards. All state is held in static fields (connection
 * settings, the is_DEcrypted flag and the shared log writer opened at class load), and many
 * failure paths close the log and end the JVM with System.exit(0).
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

public class MigrateFromMySqlToMSSQL {
	/**
	 * Set true by decryptMySQLColumns and cleared in the finally of encryptMySQLColumns; the
	 * migration methods read it to decide whether the MySQL data must be encrypted again before
	 * the process ends.
	 */
	public static boolean is_DEcrypted = false;
	/**
	 * MSSQL connection settings, filled only by MSSQLUserInput and read by getConnection("mssql"),
	 * so they must be set before any MSSQL connection is attempted.
	 */
	static String 			  mssql_server		=	null;
	static String           mssql_password  = null;
    static String            mssql_username  = null;
    static String			  mssql_port		=	null;
    static String 			  mssql_dbname    =   null;
    
	
	/**
	 * Installation root taken from the server.dir system property; the log file, the conf file and
	 * the start and stop scripts are all resolved under it, and a missing property makes those
	 * paths begin with the text "null".
	 */
	static String serverDir =	null;
	static String fs	=	File.separator;
    
    /**
     * MySQL settings parsed by setMYSQLVariables; mysql_port is also parsed as an int by
     * isServerRunning and isMySqlStarted, so a non-numeric value fails there.
     */
    static String 		mysql_server		=	null;
    static String           mysql_password  = null;
    static String            mysql_username  = null;
    static String			  mysql_port		=	null;
    static String 			  mysql_dbname    =   null;
    
    /**
     * Filled from os.name in the static block; startMYSQL and stopMYSQL choose the shell and
     * script extension from it.
     */
    private static String osname       = "";
    
    /**
     * Helper thread that is only active while the MSSQL password is being read.
     */
    static HidePasswordFromCommandLine hideThread = null;
    /**
     * Shared UTF-8 log writer used by every method; several paths close it right before
     * System.exit, so nothing may write to it after those points.
     */
    public static BufferedWriter logout 		=	null;

	/**
	 * Runs once when the class loads, before main, and opens logs/mysql_mssql_restore.log under
	 * serverDir. If opening fails, the trace is printed and logout remains null.
	 */
	static 
    {
		osname       =  System.getProperty( "os.name" );
		serverDir = System.getProperty("server.dir");
		
		File file 				=	null;

		try {
			
			file	= new File(serverDir + fs+"logs"+fs+"mysql_mssql_restore.log");
			// createNewFile only returns false when the file already exists; the FileOutputStream
			// below truncates it in either case, so each run starts an empty log.
			file.createNewFile();
			
			logout	=	new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),"UTF8"));
		    if(file.exists()){
		    	ConsoleOut.println("Restore log file has been created under logs folder ");	
		    	logout.write("Rsestore log file has been created under logs folder ");
		    	
		    }
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
    }
	
	/**
	 * Each stage that cannot continue logs, closes the log and calls System.exit(0), so the exit
	 * status is zero on failure as well. The outer catch takes exceptions from the connection
	 * checks and the migration, and the finally closes the writer, which does nothing if it is
	 * already closed.
	 */
	public static void main(String[] args) {
		try 
		{
			try
			{
				// Must come first: it fills the mysql_* fields that getConnection, startMYSQL and
				// the port checks all depend on.
				setMYSQLVariables();
				
			} catch (Exception ee)
			{
				logout.write("\nException while reading database_params.conf file-"+ee+" \n"+Arrays.toString(ee.getStackTrace()));					
				ConsoleOut.println("Exception while reading database_params.conf file");
				ee.printStackTrace();
				logout.close();
				System.exit(0);
			}

			
			try	{
				// Fills the mssql_* fields before the MSSQL connection is tested.
				MSSQLUserInput();
				
			} catch (Exception ee){
				logout.write("\nException while accepting user input-"+ee+" \n"+Arrays.toString(ee.getStackTrace()));
				ConsoleOut.println("Exception while accepting user input-");
				ee.printStackTrace();
				logout.close();
				System.exit(0);
			}

			// getConnection swallows driver and login errors and returns null, and a null
			// connection is reported here as MSSQL not running.
			if (isMSSQLGivingConnection()) {
			    ConsoleOut.println("MSSQL is running...");
				logout.write("\nMSSQL is running...");
			} else {
			    ConsoleOut.println("The MSSQL is not running, Please start the MSSQL...");
				logout.write("\nThe MSSQL is not running, Please start the MSSQL...");
				logout.close();
				System.exit(0);				
			}
			
			// When MySQL does not answer, startMYSQL only launches the start script and returns;
			// the waiting happens in isMySqlStarted below.
			if (isMYSQLGivingConnection()) {
			    ConsoleOut.println("Yes, the MySql is Already running...");
			    logout.write("\nYes, the MySql is Already running...");
			} else {
			   ConsoleOut.println("Mysql is not running or Problem while getting mysql DB connection ....Plz wait, Going to start mysql....");
				logout.write("\nMysql is not running or Problem while getting mysql DB connection....Plz wait, Going to start mysql....");
				startMYSQL();
			}
			
			// Polls the MySQL port up to 20 times with 10-second pauses, so this can block for
			// about 200 seconds. It also runs when MySQL was already reachable, and in that case
			// the first attempt succeeds.
			if(isMySqlStarted())
			{
				// An open port does not show that the database accepts logins, so a full JDBC
				// connection is tried again before migrating.
				if (isMYSQLGivingConnection()) 
				{
					ConsoleOut.println("Yes, the MySql is running now... Going to do migration now..");
					logout.write("\nYes, the MySql is running now....Going to do migration now..");
				   startMigrationFromMySQLToMSSQL();
				}
				else 
				{
					ConsoleOut.println("Problem while getting mysql DB connection");
					logout.write("\nProblem while getting mysql DB connection");
					
					// MySQL is stopped only when isServerRunning returns false, meaning no lock
					// file exists or the shutdown port is free.
					if(!isServerRunning())
					{
						ConsoleOut.println("Going to stop MySQL Server");
	                    logout.write("\n\nGoing to stop MySQL Server");
	                    stopMYSQL();
	                    ConsoleOut.println("MySQL Server stopped successfully");
	                    logout.write("\nMySQL Server stopped successfully");
						
					}
					logout.close();
					System.exit(0);				
				}
			}
			else
			{
				ConsoleOut.println("Tried starting mysql, but could not start... Plz start mysql manually and then perform Migeration");
				logout.write("\nTried starting mysql, but could not start... Plz start mysql manually and then perform Migeration");				
				logout.close();
				System.exit(0);				
			}
		} catch (Exception ee) {
			ConsoleOut.println("Exception while Migration--"+ee);
			ee.printStackTrace();
			try{
				logout.write("\nException while Migration--"+ee+"\n"+Arrays.toString(ee.getStackTrace()));
			}catch(Exception eee){
				
			}
		}finally{
			try{
				if(logout!=null)
					logout.close();
			}catch(Exception eee){
				
			}
		}
	}
	
	/**
	 * Runs one UPDATE per map entry, replacing each column in place with AES_DECRYPT of itself
	 * under a fixed key, so the MySQL data stays decrypted until encryptMySQLColumns reverses it.
	 * The keys are "TABLE.COLUMN" strings and the values are table names. For an entry T.C mapped
	 * to T, the statement is UPDATE T SET T.C=AES_DECRYPT(T.C,key). Any failure is logged and
	 * rethrown without setting the flag, and an empty map runs no updates but still sets the flag.
	 */
	private static void decryptMySQLColumns(Hashtable tableDetails) throws Exception
	{
		Connection conn 	=	null;
		Statement stmt		=	null;
		String tableName	=	null;	
		String columnName	=	null;	
		String query		=	null;
		try
		{
			conn	=	getConnection("mysql");
			
			stmt	=	conn.createStatement();
			// Hashtable keys are enumerated in no defined order, so the columns are updated in an
			// arbitrary sequence.
			Enumeration en		=	tableDetails.keys();
			while (en.hasMoreElements()) 
			{
				columnName		=	(String)en.nextElement();
				tableName		=	(String)tableDetails.get(columnName);
				
				query		=	"UPDATE "+tableName+" SET "+columnName+"="+
																"AES_DECRYPT("+
																				columnName+",'"+"<AES_KEY>"+"')";
				stmt.execute(query);
			}
			
			// Set only once every column is decrypted, so the migration's finally and catch blocks
			// know the MySQL columns now hold plain data and must be encrypted again.
			is_DEcrypted	=	true;
			ConsoleOut.println("Decrypted All MySQL Columns which are SBLOB or SCHAR...");
			logout.write("\nDecrypted All MySQL Columns which are SBLOB or SCHAR...");
			
		}catch (Exception e) {
			e.printStackTrace();
			ConsoleOut.println("Error while decrypting mysql columns.");
			logout.write("\nError while decrypting mysql columns."
	                + Arrays.toString(e.getStackTrace()));
			throw e;
		}finally{
			if(stmt!=null)
				stmt.close();
			if(conn!=null)
				conn.close();
		}
	}
	
	/**
	 * Inverse of decryptMySQLColumns: wraps each listed column in AES_ENCRYPT with the same fixed
	 * key. A failure is logged and passed to stopMigration, which may stop MySQL and then ends the
	 * JVM. The finally clears is_DEcrypted whether or not the updates succeeded.
	 */
	private static void encryptMySQLColumns(Hashtable tableDetails) throws Exception
	{
		Connection conn 	=	null;
		Statement stmt		=	null;
		String tableName	=	null;	
		String columnName	=	null;	
		String query		=	null;
		try
		{
			conn	=	getConnection("mysql");
			
			stmt	=	conn.createStatement();
			Enumeration en		=	tableDetails.keys();
			while (en.hasMoreElements()) 
			{
				columnName		=	(String)en.nextElement();
				tableName		=	(String)tableDetails.get(columnName);
				
				query		=	"UPDATE "+tableName+" SET "+columnName+"="+
																"AES_ENCRYPT("+
																				columnName+",'"+"<AES_KEY>"+"')";
				stmt.execute(query);
			}
			ConsoleOut.println("Encrypted All MySQL Columns which are SCHAR or SBLOB...");
			logout.write("\nEncrypted All MySQL Columns which are SCHAR or SBLOB...");
			
		}catch (Exception e) {
			e.printStackTrace();
			ConsoleOut.println("Error while decrypting mysql columns.");
			logout.write("\nError while decrypting mysql columns. "
	                + Arrays.toString(e.getStackTrace()));
			stopMigration();
		}finally{
			is_DEcrypted	=	false;
			if(stmt!=null)
				stmt.close();
			if(conn!=null)
				conn.close();
		}
	}
	
	/**
	 * Joins the metadata tables ColumnDetails and TableDetails to find each column declared with
	 * data type SCHAR. It returns a map keyed "TABLE.COLUMN", with the column upper-cased and the
	 * table as stored, and the table name as value. Example: table Foo, column bar gives key
	 * "Foo.BAR" with value "Foo". The UPDATEs and the insert builder look columns up in exactly
	 * this form. A query error is logged and ends the process through stopMigration.
	 */
	private static Hashtable getSCHAREncryptedColumns() throws Exception
	{
		Connection conn     =   null;
        Statement stmt       = null;
        ResultSet rs        =   null;
        String columnName   =   null;
        String tableName    =   null;
        Hashtable tableDetails = new Hashtable();
        String query        =   "select TableDetails.TABLE_NAME as TABLE_NAME,ColumnDetails.COLUMN_NAME AS COLUMN_NAME "
							             +"from ColumnDetails inner join TableDetails "
							                +"on ColumnDetails.TABLE_ID=TableDetails.TABLE_ID where"
							          +" (ColumnDetails.DATA_TYPE='SCHAR')";

        try
        {
            conn =  getConnection("mysql");
            stmt=   conn.createStatement();
            rs  =   stmt.executeQuery(query);
            while(rs.next())
            {
                tableName   =   rs.getString("TABLE_NAME");
                columnName  =   rs.getString("COLUMN_NAME");
                // Two rows with the same table and upper-cased column produce one key, and
                // Hashtable keeps the value of the last put.
                tableDetails.put(tableName+"."+columnName.toUpperCase(), tableName);
            }
        }catch (Exception e) {
        	e.printStackTrace();
            ConsoleOut.println("ERROR OCCURRED: Error while fetching encrypted columns.");
            logout.write("\nERROR OCCURRED: Error while fetching encrypted columns."
                    + Arrays.toString(e.getStackTrace()));
            stopMigration();
        }finally{
            if(rs!=null)
                rs.close();
            if(stmt!=null)
                stmt.close();
            if(conn!=null)
                conn.close();
        }
        return tableDetails;
	}
		
	/**
	 * Same lookup as getSCHAREncryptedColumns but for data type SBLOB. The copy sends these
	 * columns as binary streams rather than as text.
	 */
	private static Hashtable getSBLOBEncryptedColumns() throws Exception
	{
		Connection conn     =   null;
        Statement stmt		=   null;
        ResultSet rs        =   null;
        String columnName   =   null;
        String tableName    =   null;
        Hashtable tableDetails = new Hashtable();
        String query        =   "select TableDetails.TABLE_NAME as TABLE_NAME,ColumnDetails.COLUMN_NAME AS COLUMN_NAME "
							             +"from ColumnDetails inner join TableDetails "
							                +"on ColumnDetails.TABLE_ID=TableDetails.TABLE_ID where"
							          +" (ColumnDetails.DATA_TYPE='SBLOB')";

        try
        {
            conn =  getConnection("mysql");
            stmt=   conn.createStatement();
            rs  =   stmt.executeQuery(query);
            while(rs.next())
            {
                tableName   =   rs.getString("TABLE_NAME");
                columnName  =   rs.getString("COLUMN_NAME");
                tableDetails.put(tableName+"."+columnName.toUpperCase(), tableName);
            }
        }catch (Exception e) {
        	e.printStackTrace();
            ConsoleOut.println("ERROR OCCURRED: Error while fetching encrypted columns.");
            logout.write("\nERROR OCCURRED: Error while fetching encrypted columns."
                            + Arrays.toString(e.getStackTrace()));
            stopMigration();
        }finally{
            if(rs!=null)
                rs.close();
            if(stmt!=null)
                stmt.close();
            if(conn!=null)
                conn.close();
        }
        return tableDetails;		
	}
	
	/**
	 * Proceeds only when getBuildNumber returns the same value for both databases. It then
	 * decrypts the MySQL columns, copies the data, disables the weekly backup schedule in MSSQL
	 * and, for builds above 5810, removes the Logging module row. The catch logs any failure
	 * without rethrowing, and the finally re-encrypts and may stop MySQL.
	 */
	static public void startMigrationFromMySQLToMSSQL()	throws Exception
	{
		Hashtable scharColumns	=	null;
        Hashtable sblobColumns	=	null;
		try {
			
			// A missing or non-numeric build-number row makes getBuildNumber throw
			// NumberFormatException, which reaches the catch below before anything is decrypted.
			int mysql_build = getBuildNumber("mysql");
			int mssql_build = getBuildNumber("mssql");
			ConsoleOut.println("mysql_build-"+mysql_build);
			ConsoleOut.println("mssql_build-"+mssql_build);
			
			if(mysql_build == mssql_build)
			{
				ConsoleOut.println("Migration is possible because, both build are same");
				logout.write("\nMigration is possible because, both build are same");
				// The SCHAR columns are decrypted first. If that throws, sblobColumns stays null
				// and the flag stays false, so the finally encrypts nothing.
				scharColumns = getSCHAREncryptedColumns();
				decryptMySQLColumns(scharColumns);
				Hashtable sblobList	=	getSBLOBEncryptedColumns();
				decryptMySQLColumns(sblobList);
				sblobColumns	=	sblobList;
				
				startActualMigrationFromMySQLToMSSQL();
				ConsoleOut.println("Data migrated from MySQL to MSSQL server successfully.");
				logout.write("\nData migrated from MySQL to MSSQL server successfully.");
				
				disableBackupSchedule();
				logout.write("\nDisabled the database backup schedule in MSSQL");
				// The Logging module row is removed only for builds above 5810, the same threshold
				// at which startActualMigrationFromMySQLToMSSQL leaves out the CustomHandler,
				// FileHandler, Handler and Logger tables.
				if(mssql_build > 5810)
				{
					deleteLoggingModule();
				}
			}
			else
			{
				ConsoleOut.println("The Migration is not possible since both builds are different");
				logout.write("\nThe Migration is not possible since both builds are different");
			}
		} catch (Exception e) {
			ConsoleOut.println("Error occurred while migrating database from MySQL to MSSQL.");
			logout.write("\n\nError occurred while migrating database from MySQL to MSSQL."
                            + Arrays.toString(e.getStackTrace()));
			
		}finally{
			// Runs on both success and failure. The flag is true only after decryptMySQLColumns
			// has succeeded for the SCHAR list; the SBLOB list is set only once its columns are
			// decrypted.
			if(is_DEcrypted)
            {
            	encryptMySQLColumns(scharColumns);
				if(sblobColumns!=null)
					encryptMySQLColumns(sblobColumns);
                
            }
			// MySQL is stopped after success or failure alike, unless isServerRunning returns
			// true.
			if(!isServerRunning())
            {
				ConsoleOut.println("Going to stop MySQL Server");
				logout.write("\n\nGoing to stop MySQL Server");
                stopMYSQL();
                ConsoleOut.println("MySQL Server stopped successfully");
				logout.write("\nMySQL Server stopped successfully");
                
            }
			ConsoleOut.println("Please, start MSSQL installation and connect to client..");
			logout.write("\nPlease, start MSSQL installation and connect to client..");
		}		
	}
	
	
	/**
	 * Reads ADMIN_STATUS of the task tied to the schedule named DatabaseBackup_Week in the MSSQL
	 * copy and changes it to 4 only when it is 3. Any other value, or no row at all (status stays
	 * -1), leaves it unchanged. Query errors are rethrown, and errors while closing resources are
	 * only logged.
	 */
	public static void disableBackupSchedule() throws Exception
	{

		Connection con=getConnection("mssql");		
		Statement stmt=null;
		ResultSet rs = null;
	    try{
	    	stmt = con.createStatement();
	    	rs=stmt.executeQuery("select ADMIN_STATUS from Task_Input where " +
	    			"SCHEDULE_ID= (select SCHEDULE_ID from Schedule where " +
	    			"SCHEDULE_NAME='DatabaseBackup_Week');");
	    	int back_schedule_status=-1;
	    	while(rs.next()){
	    		// With several matching rows, the value read last decides the status.
	    		back_schedule_status = Integer.parseInt(rs.getString(1));
	    	}
	    	if(back_schedule_status==3){
		    	String query="update Task_Input set ADMIN_STATUS = 4 where " +
		      			"SCHEDULE_ID=(select SCHEDULE_ID " +
		      			"from Schedule where SCHEDULE_NAME" +
		      			" = 'DatabaseBackup_Week')";
		    	stmt.executeUpdate(query);
		    	  
	    	}
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    	throw e;
			
		}finally
		{
			try{
			if(rs!=null){
				rs.close();	
			}
			if(stmt!=null){
				stmt.close();
			}
			if(con!=null){
				con.close();
			}
			}catch(Exception ee){
				ConsoleOut.println("Unable to disable the back up schedule"+ee.getCause());
				logout.write("\nUnable to disable the back up schedule"+Arrays.toString(ee.getStackTrace()));
			}
		
		}
	}

	/**
	 * Deletes the Module rows whose MODULENAME matches 'Logging'; the pattern has no wildcards, so
	 * LIKE compares the whole text under the server's collation. Exceptions from the delete are
	 * printed and not rethrown, so the caller continues.
	 */
	public static void deleteLoggingModule() throws Exception
	{

		Connection con=getConnection("mssql");		
		Statement stmt=null;
		ResultSet rs = null;
	    try{
	    	stmt = con.createStatement();
	    	int value = stmt.executeUpdate("delete from Module where MODULENAME like 'Logging'");
	    	if(value>0){
	    		logout.write("\nLogging Module deleted");
	    	}
	    	else{
	    		ConsoleOut.println("Logging Module does not exist");
	    		logout.write("\nLogging Module does not exist");
	    	}
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
			
		}finally
		{
	    	logout.write("The version is higher than 5810 so, deleted the Logging Module");
			try{
			if(rs!=null){
				rs.close();	
			}
			if(stmt!=null){
				stmt.close();
			}
			if(con!=null){
				con.close();
			}
			}catch(Exception ee){
				ConsoleOut.println("Unable to delete Logging from Module"+ee.getCause());
				logout.write("\nUnable to delete Logging from Module"+Arrays.toString(ee.getStackTrace()));
			
			}
		
		}
	}

	
	/**
	 * Copies each table named in MySQL's TableDetails that is also named in MSSQL's TableDetails.
	 * On the MSSQL side it disables constraints on every target table, opens the symmetric key,
	 * widens two columns when needed, empties the targets, inserts the rows one at a time, and
	 * then re-enables constraints. Disabling constraints first lets tables be emptied and filled
	 * in list order without foreign key errors. Any exception re-enables constraints, re-encrypts
	 * MySQL if needed and exits through stopMigration.
	 */
	private static void startActualMigrationFromMySQLToMSSQL()	throws Exception
	{
		Connection conn 	=	null;
		Statement stmt		=	null;
		String query		=	null;
		String mssqlQuery	=	null;
		ResultSet rs		=	null;
		ResultSetMetaData rsmd = null;
		String user			=	null;
		Connection sqlconn	=	null;
		Statement sqlstmt	=	null;
		PreparedStatement sqlprestmt	=	null;
		// Both maps are fetched again here and use the same "TABLE.COLUMN" form with the column
		// upper-cased, matching the lookups in the column loop below.
		Hashtable scharColumns	=	getSCHAREncryptedColumns();
		Hashtable sblobColumns	=	getSBLOBEncryptedColumns();
		ArrayList migrationTable	=	null;
		
		try
		{
			conn		=	getConnection("mysql");
			stmt		=	conn.createStatement();
			
			sqlconn		=	getConnection("mssql");
			sqlstmt		=	sqlconn.createStatement();
			
			migrationTable = getAllMigrationTables("mysql");
			ArrayList mssql_table_list = getAllMigrationTables("mssql");
			logout.write("total no of table in mysql -"+migrationTable.size()+"\n");
			logout.write("total no of table in mssql-"+mssql_table_list.size()+"\n");
			// After removing at index i, stepping i back keeps the loop from skipping the element
			// that shifts into that position. Example: for [A,B,C] with B absent in MSSQL, B is
			// removed at i=1, i drops to 0 and then returns to 1, where C is checked.
			for(int i=0; i<migrationTable.size(); i++)
			{
				String table_name_toremove = (String)migrationTable.get(i);
				if(!mssql_table_list.contains(table_name_toremove))
				{
					migrationTable.remove(i);
					i--;
					logout.write("The table -- "+table_name_toremove+" does not exist in mssql, so deleted from Migration List\n");
					ConsoleOut.println("The table -- "+table_name_toremove+" does not exist in mssql, so deleted from Migration List\n");
				}
			}
			
			
			int mysql_setup_build_number = getBuildNumber("mysql");
			// remove(Object) drops the first equal name and does nothing when the name is not in
			// the list.
			if(mysql_setup_build_number > 5810)
			{
				migrationTable.remove("CustomHandler");
				migrationTable.remove("FileHandler");
				migrationTable.remove("Handler");
				migrationTable.remove("Logger");
				
				ConsoleOut.println("Removed 4 talbes from List, named CustomHandler FileHandler Handler "+
						"Logger ");
				logout.write("\nRemoved 4 talbes from List, named CustomHandler FileHandler Handler "+
							"Logger\n");
			}

			  for (int i = 0; i < migrationTable.size(); i++) 
			  {
				  // NOCHECK CONSTRAINT ALL stops enforcement of foreign key and check constraints
				  // on the table, so the deletes and inserts below can run in any table order.
				  mssqlQuery = "ALTER TABLE " + migrationTable.get(i) + "  NOCHECK CONSTRAINT ALL";
				  sqlstmt.executeUpdate(mssqlQuery);
			  }

			// The key has to be open on sqlconn, the same connection that runs the inserts,
			// because the encryptbykey calls in those INSERT statements use it.
			mssqlQuery = "OPEN SYMMETRIC KEY ZOHO_SYMM_KEY DECRYPTION BY CERTIFICATE ZOHO_CERT";
			sqlstmt.execute(mssqlQuery);
			// MAX returns NULL for an empty table, which leaves max_length at 0. When the longest
			// MySQL value is over 500, the MSSQL value column is changed to type text before any
			// rows are copied.
			String mysql_Query1 = "select max(length(value)) from RelationalCriteria";
			ResultSet mysql_rs1  = stmt.executeQuery(mysql_Query1);
			int max_length=0;
			while(mysql_rs1.next())
            {
				if(mysql_rs1.getString(1) != null)
					max_length = Integer.parseInt(mysql_rs1.getString(1));             
            }
			
			if(max_length > 500)
			{
				String mssql_Alter_Query1 = "alter table RelationalCriteria alter column "
												+ "value text" ;
				sqlstmt.execute(mssql_Alter_Query1);
				logout.write("Increased the size of value column of RelationalCriteria in MSSQL...\n");
			}
			if(mysql_rs1!=null)
				mysql_rs1.close();
			// Reset so that the check below depends only on the NCMCompRuleCriteria result.
			max_length=0;
			String mysql_Query2 = "select max(length(pattern)) from NCMCompRuleCriteria";
			ResultSet mysql_rs2  = stmt.executeQuery(mysql_Query2);
			while(mysql_rs2.next())
            {
				if(mysql_rs2.getString(1) != null)
					max_length = Integer.parseInt(mysql_rs2.getString(1));             
            }
			if(max_length > 500)
			{
				String mssql_Alter_Query2 = "alter table NCMCompRuleCriteria alter column "
												+ "pattern text" ;
				sqlstmt.execute(mssql_Alter_Query2);
				logout.write("Increased the size of pattern column of NCMCompRuleCriteria in MSSQL...");
			}

			ConsoleOut.println("Going to delete data from MSSQL, It might take some time, Please wait...........");
			// Each target table is emptied so the copy replaces the MSSQL data rather than adding
			// to it; with constraints off, the order of the deletes does not matter.
			for (int i = 0; i < migrationTable.size(); i++) 
			{
				mssqlQuery = "DELETE FROM " + migrationTable.get(i) ;
				sqlstmt.execute(mssqlQuery);
			}
			if(mysql_rs2!=null)
				mysql_rs2.close();
			ConsoleOut.println("Deleted all the data from MSSQL installation");
			
			String sym_key = "ZOHO_SYMM_KEY";
			for(int i=0;i<migrationTable.size();i++)
			{
				ConsoleOut.println("Going to migrate Table "+migrationTable.get(i));
				logout.write("\nGoing to migrate Table "+migrationTable.get(i));
				String tablename = migrationTable.get(i).toString();
				
				// Reads every row of the MySQL table; the result metadata drives both the column
				// list and the parameter binding.
				query		=	"SELECT * FROM "+migrationTable.get(i);
				rs 			= 	stmt.executeQuery(query);
				rsmd 		= 	rs.getMetaData();
				int columnCount 	= rsmd.getColumnCount();

				/*
				 * Preparing SQL Query Here
				*/
				String insertColumnNames	=	"";
				String insertColumnValues=	"";

				// Builds the column list and the placeholder list once per table, keeping the
				// column order so parameter j matches column j. A VARCHAR, DATETIME, VARBINARY,
				// BLOB or bytea column found in scharColumns gets encryptbykey over the key named
				// by sym_key, and every other column gets a plain placeholder. Example: ID INT and
				// NAME VARCHAR, with T.NAME being SCHAR, give the names "ID", "NAME" and the
				// values ?, encryptbykey(key_guid(key),?).
				for(int j=1,size=columnCount;j<=size;j++)
				{
					String dataType = rsmd.getColumnTypeName(j);
					// An empty list marks the first column, which gets no leading comma.
					if( insertColumnNames.equals(""))
					{
						insertColumnNames+= "\"" + rsmd.getColumnName(j) + "\"";
						if(dataType != null && ( dataType.equals("VARCHAR") || dataType.equals("DATETIME") ||  dataType.equals("VARBINARY") ||  dataType.equals("BLOB") ||  dataType.equals("bytea") ))
						{
							if(scharColumns.containsKey(migrationTable.get(i)+"."+rsmd.getColumnName(j).toUpperCase()))
							{
								insertColumnValues = "encryptbykey(key_guid('" + sym_key + "'),?)";
							}
							else
							{
								insertColumnValues = "?";
							}

						}
						else
						{
							insertColumnValues = "?";
						}
					}
					else
					{
						insertColumnNames += ", " + "\"" + rsmd.getColumnName(j) +"\""  ;
						if(dataType != null && ( dataType.equals("VARCHAR") || dataType.equals("DATETIME") ||  dataType.equals("VARBINARY")  ||  dataType.equals("BLOB") ||  dataType.equals("bytea")))
						{
							if(scharColumns.containsKey(migrationTable.get(i)+"."+rsmd.getColumnName(j).toUpperCase()))
							{
								insertColumnValues = insertColumnValues + ", encryptbykey(key_guid('" + sym_key + "'),?)";
							}
							else
							{
								insertColumnValues = insertColumnValues + ",?";
							}
						}
						else
						{
							insertColumnValues = insertColumnValues + ",?";
						}
					}
				}

				while(rs.next()) 
				{
					// The statement text is the same for every row of the table; it is prepared
					// again for each row, and the previous statement is closed first.
					mssqlQuery = "INSERT INTO " + migrationTable.get(i)+ " ("+ insertColumnNames+")"+ " VALUES " + "(" + insertColumnValues + ")";
					if(sqlprestmt!=null)
						sqlprestmt.close();
					sqlprestmt	=	sqlconn.prepareStatement(mssqlQuery);
					// Binds column j of the current MySQL row to parameter j, with one branch for
					// LONGBLOB or bytea, one for bool and one for all other types.
					for(int j=1,size=columnCount;j<=size;j++)
					{

						String dataType = rsmd.getColumnTypeName(j);
						int sqlType		=	rsmd.getColumnType(j);
						/* For Blob type */

						if(dataType != null && ( dataType.equals("LONGBLOB") || dataType.equals("bytea"))  )
						{
							// LONGBLOB columns registered as SBLOB are sent as raw bytes through a
							// stream, and available() on a ByteArrayInputStream gives the full
							// array length. Other LONGBLOB columns are decoded as UTF-8 text.
							if(sblobColumns.containsKey(migrationTable.get(i)+"."+rsmd.getColumnName(j).toUpperCase()))
							{
								byte[] columnValue=	rs.getBytes(j);
								if(columnValue!=null)
								{
									/**
									 * Passing inputstream corresponding to longblob value.
									 */
									InputStream is = new ByteArrayInputStream(columnValue);
									sqlprestmt.setBinaryStream(j,is, is.available());
								}
								else
								{
									sqlprestmt.setNull(j, sqlType);
								}
							}
							else
							{
								// SQL NULL shows up as getBytes returning null, and is passed on
								// with the column's JDBC type.
								byte[] b =  rs.getBytes(j);
								if(b!=null){
									String columnValue  = new String(b,"UTF-8");
									if(columnValue != null)
									{
										sqlprestmt.setObject(j, columnValue);
									}
									else
									{
										sqlprestmt.setNull(j, sqlType);
									}
								}
								else
								{
									sqlprestmt.setNull(j, sqlType);
								}
							}
						}
						/* For bool type */
						else if(dataType != null && ( dataType.equals("bool") ) )
						{
							// Text "f" becomes "0" and "t" becomes "1", so a value of t is stored
							// as 1 in MSSQL; any other text is passed on unchanged.
							byte[] b =  rs.getBytes(j);
							if(b!=null){
								String columnValue = new String(b,"UTF-8");
								if(columnValue.equals("f"))
								{
									columnValue = "0";
								}
								else if(columnValue.equals("t"))
								{
									columnValue = "1";
								}
								if(columnValue != null)
								{
									sqlprestmt.setObject(j, columnValue);
								}
								else
								{
									sqlprestmt.setNull(j, sqlType);
								}
							}
							else
							{
								sqlprestmt.setNull(j, sqlType);
							}
						}
						/* For all the other types */
						else
						{
							// All remaining types are read as raw bytes, decoded as UTF-8 and
							// bound as a String through setObject, so the driver and the server
							// must convert them to the target column type.
							byte[] b =  rs.getBytes(j);
							if(b!=null){
								String columnValue  = new String(b,"UTF-8");
								if(columnValue != null)
								{
									sqlprestmt.setObject(j, columnValue);
								}
								else
								{
									sqlprestmt.setNull(j, sqlType);
								}
							}
							else
							{
								sqlprestmt.setNull(j, sqlType);
							}
						}
					}
					// Runs one INSERT per row with no batching.
					sqlprestmt.executeUpdate();
				}
				ConsoleOut.println("\t\t Table "+migrationTable.get(i)+" has been migrated successfully.");
				logout.write("\n\t\t Table "+migrationTable.get(i)+" has been migrated successfully.");
			}
			for (int k = 0; k < migrationTable.size(); k++) 
            {
                // Reached only after every table has been copied. An exception earlier goes to the
                // catch, which checks the constraints again and exits the process.
                mssqlQuery = "ALTER TABLE " + migrationTable.get(k) + "  CHECK CONSTRAINT ALL";
                sqlstmt.executeUpdate(mssqlQuery);
            }
		}	catch (Exception e) 
		{
			e.printStackTrace();
			ConsoleOut.println("ERROR OCCURRED: while migrating data from MySQL to MSSQL.");
			logout.write("\nERROR OCCURRED: while migrating data from MySQL to MSSQL."
                            + Arrays.toString(e.getStackTrace()));
			// Constraints are re-enabled table by table, and errors are ignored so that one
			// failing table does not stop the rest.
			if(migrationTable != null && sqlstmt != null)
			{
				for(int k=0;k<migrationTable.size();k++)
				{
					try{
						sqlstmt.executeUpdate("ALTER TABLE " + migrationTable.get(k) + "  CHECK CONSTRAINT ALL");
					}catch(Exception ce){}
				}
			}
			// stopMigration ends the JVM, so the finally in startMigrationFromMySQLToMSSQL never
			// runs on this path; the MySQL columns therefore have to be encrypted again here.
			if(is_DEcrypted)
			{
				encryptMySQLColumns(scharColumns);
				encryptMySQLColumns(sblobColumns);
			}
			stopMigration();
		}finally
		{
			if(rs!=null)
				rs.close();
			if(sqlprestmt!=null)
				sqlprestmt.close();
			if(stmt!=null)
				stmt.close();
			if(conn!=null)
				conn.close();
			if(sqlstmt!=null)
				sqlstmt.close();
			if(sqlconn!=null)
				sqlconn.close();
		}
	}
	
	/**
	 * Closes the log and ends the JVM with status 0; no code after the call runs, including
	 * finally blocks of the callers.
	 */
	private static void stopMigration() throws Exception{
		//Stop MySQL only when the server is not running on it
				if(!isServerRunning()) {
					stopMYSQL();
				}	
				logout.close();
				System.exit(0);
			}

	  /**
	   * Builds the stop-script command for the current OS and launches it without waiting; the
	   * returned Process, or null after a failure, is ignored by every caller here. On Windows the
	   * script receives mysql_port and mysql_username, and on Linux or SunOS no arguments. On any
	   * other OS the list is empty, and exec throws, which is caught and logged.
	   */
	  public static Process stopMYSQL() throws IOException
	    {
	        Process p = null;
	            try{    
	                List commandList = new ArrayList();

		            if(osname.toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0 )
		            {
		            	// Windows 95 and 98 use command instead of cmd, and the script path is
		            	// quoted by hand.
		            	if( (osname.indexOf("95") < 0)  && (osname.indexOf("98") < 0) )
		            	{
			                commandList.add("cmd");
			                commandList.add("/c");
			                commandList.add(new File(serverDir +fs+ "bin" + fs + "stopDB.bat").getCanonicalPath());
		            	}
		            	else
		            	{
			                commandList.add("command");
			                commandList.add("/c");
			                commandList.add("\"" + new File(serverDir +fs+ "bin" + fs + "stopDB.bat").getCanonicalPath() + "\"");
		            	}                                
		                commandList.add(mysql_port);
		                commandList.add(mysql_username);
		            }   
		            else if(osname.toLowerCase(Locale.ENGLISH).indexOf("linux") >= 0 || osname.toLowerCase(Locale.ENGLISH).indexOf("sunos") >= 0 )
		            {
		                commandList.add("sh");
		                commandList.add(new File(serverDir +fs+ "bin" + fs + "stopDB.sh").getCanonicalPath() );
		            }
		           
		            
		            
		            int size = commandList.size();
		            String[] commandToExecute = (String[])commandList.toArray(new String[ size ] );
		            String command = new String();
	                // The command is joined into one string only for the log line.
	                for( int k = 0 ; k < commandToExecute.length ; k++ )
	                {
	                    command += " " + commandToExecute[  k ];
	                }
	                logout.write("\nCommand to stop the mysql is--"+command);
	            	p = Runtime.getRuntime().exec(commandToExecute);
	            }
	            catch (Exception ee)
	            {
	            	ConsoleOut.println("Exception while stopping the mysql--"+ee);
	            	logout.write("\nException while stopping the mysql--"+Arrays.toString(ee.getStackTrace()));
	            }
	        
	        return p;
	    }
	  
	  /**
	   * Returns every TABLE_NAME from TableDetails of the given database in query result order. A
	   * query error is logged and ends the process through stopMigration.
	   */
	  private static ArrayList getAllMigrationTables(String database) throws Exception {
          Connection conn     =   null;
          Statement stmt     =   null;
          ResultSet rs        =   null;
          String tableName   =   null;
          ArrayList tableDetails = new ArrayList();
          String query        =   "select TableDetails.TABLE_NAME from TableDetails";

          try {
              conn =  getConnection(database);
              stmt=   conn.createStatement();
              rs  =   stmt.executeQuery(query);
              while(rs.next()) {
                  tableName  =   rs.getString("TABLE_NAME");
                  tableDetails.add(tableName);
              }
          } catch (Exception e) {
        	  e.printStackTrace();
              ConsoleOut.println("Error while fetching miiration tables.");
              logout.write("\nError while fetching migration tables."
                              + Arrays.toString(e.getStackTrace()));
              stopMigration();
              
          } finally {
              if(rs!=null)
                  rs.close();
              if(stmt!=null)
                  stmt.close();
              if(conn!=null)
                  conn.close();
          }
          return tableDetails;
	  }
	  	  
	public static Connection getConnection(String dbserver) throws Exception {
		 Connection conn	=	null;
		try{
	        String dbUrl	=	null;
	        
	        if("mssql".equals(dbserver))
	        {
	        				                
	               dbUrl = "jdbc:jtds:sqlserver://" + mssql_server+":"+mssql_port +";DatabaseName=" + mssql_dbname + ";Tds=8.0;PrepareSql=3;" +"XaEmulation=false;";
	               Class.forName("net.sourceforge.jtds.jdbc.Driver");
	               conn = DriverManager.getConnection(dbUrl, mssql_username, mssql_password);
	        }
	        else if("mysql".equals(dbserver))
	        {
	                // The URL asks for Unicode with UTF-8, matching the UTF-8 decoding of column
	                // bytes during the copy.
	                dbUrl = "jdbc:mysql://" + mysql_server+":"+mysql_port +"/" + mysql_dbname + "?useUnicode=true&characterEncoding=UTF-8";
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
     * Reads STATIC_TEXT from the ACColumnConfiguration row whose COLUMNALIAS is buildnumber and
     * parses it as an int; with several rows the last one wins. Query errors are logged and
     * swallowed, which leaves buildNumber null, so Integer.parseInt throws NumberFormatException
     * to the caller. An unknown database name leaves conn null, which fails at createStatement and
     * takes the same path.
     */
    public static int getBuildNumber(String database) throws Exception {
    	
    	Connection conn	=	null;
    		   	
        if ("mysql".equalsIgnoreCase(database)) 
        {
            conn = getConnection("mysql");
        } 
        else if ("mssql".equalsIgnoreCase(database)) 
        {
        	conn = getConnection("mssql");
        }
           
        String buildNumber=null;
        Statement stmt=null;
        ResultSet rs=null;
        int build_no=0;
        try
        {
        	
        	stmt = conn.createStatement();
        	rs=stmt.executeQuery("select STATIC_TEXT from ACColumnConfiguration where ACColumnConfiguration.COLUMNALIAS ='buildnumber';");
        	while(rs.next())
        	{
        		buildNumber = rs.getString(1);
        	}
        }
        catch(Exception e)
        {
        	ConsoleOut.println("Exception while getting the build number" + e.getCause());
			logout.write("\nException while getting the build number" + Arrays.toString(e.getStackTrace()));
 			
        }finally{
        	try{
        	if(rs!=null)
        		rs.close();
        	if(stmt!=null)
        		stmt.close();
        	if(conn!=null)
        		conn.close();
        	}catch(Exception ee)
        	{
        		
        	}
        }
        build_no = Integer.parseInt(buildNumber);
        return build_no;
    }
    
    
    /**
     * Reports the application server as running when a .lock file exists and the port checker says
     * the port in mysql_port is not free. It returns false when there is no lock file or when any
     * exception occurs, such as a non-numeric port.
     */
    private static boolean isServerRunning() 
	{
		BufferedReader buff =null;
		try
		{
			// The relative name is resolved against the JVM's working directory, not against
			// serverDir.
			File f	=	new File(".lock");
			if(!f.exists())
			{
				return false;
			}
			
			buff = new BufferedReader(new FileReader(".lock"));
			buff.readLine();
			buff.close();

			int portNum = Integer.parseInt(mysql_port);
			return !NCMPortChecker.isShutDownPortFree(portNum);

		} catch (Exception e) {
			ConsoleOut.println("Exception while checking weather server is running or not " + e.getMessage());
		} finally {
			if (buff != null) {
				try {
					buff.close();
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}
		return false;
	}
	
    /**
     * Returns true only when getConnection yields a connection, which is closed at once; because
     * getConnection swallows errors, a wrong password and a stopped server both give false.
     */
    public static boolean isMSSQLGivingConnection() throws Exception {
        boolean isRunning = true;
        Connection conn  = getConnection("mssql");

        if (conn != null) {
            conn.close();
            return isRunning;
        }
        return !isRunning;
    }
    /**
     * Same probe as isMSSQLGivingConnection, against the MySQL settings.
     */
    public static boolean isMYSQLGivingConnection() throws Exception {
        Connection conn  = getConnection("mysql");

        if (conn != null) {
            conn.close();
            return true;
        }
        return false;
    }

    /**
     * Launches the start script and returns at once; isMySqlStarted does the waiting. mysql_port
     * is appended on every OS, so on an OS that is neither Windows, Linux nor SunOS the port alone
     * is passed to exec as the program name, and that failure is caught and logged.
     */
    public static Process startMYSQL() throws Exception
    {
        Process p = null;
            try{
            	List commandList = new ArrayList();
	                if(osname.toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0 )
	                {
	                	if( (osname.indexOf("95") < 0)  && (osname.indexOf("98") < 0) )
	                	{
		                    commandList.add("cmd");
		                    commandList.add("/c");
		                    commandList.add(new File(serverDir +fs+ "bin" + fs + "startDB.bat").getCanonicalPath());
	                	}
	                	else
	                	{
		                    commandList.add("command");
		                    commandList.add("/c");
		                    commandList.add("\"" + new File(serverDir +fs+ "bin" + fs + "startDB.bat").getCanonicalPath() + "\"");
	                	}                                
	                }
	                else if(osname.toLowerCase(Locale.ENGLISH).indexOf("linux") >= 0 || osname.toLowerCase(Locale.ENGLISH).indexOf("sunos") >= 0 )
	                {			
	                    commandList.add("sh");
	                    commandList.add(new File(serverDir +fs+ "bin" + fs + "startDB.sh").getCanonicalPath() );
	                }
	                commandList.add(mysql_port); 

	                int size = commandList.size();
		            String[] commandToExecute = (String[])commandList.toArray(new String[ size ] );
		            String command = new String();
	                for( int k = 0 ; k < commandToExecute.length ; k++ )
	                {
	                    command += " " + commandToExecute[  k ];
	                }
	                
	                logout.write("\nCommand to start the mysql is--"+command);
	                ConsoleOut.println("\nCommand to start the mysql is--"+command);
	                
	                p = Runtime.getRuntime().exec(commandToExecute);
	                if(p!=null){
	                	ConsoleOut.println("Started the mysql");
	                	logout.write("\nStarted the mysql--"+commandToExecute);
	                }
            }catch (Exception ee){
            	ee.printStackTrace();
            	ConsoleOut.println("Exception while starting the mysql--"+ee);
            	logout.write("\nException while starting the mysql--"+Arrays.toString(ee.getStackTrace()));
            }
        return p;
    }
    
    /**
     * Tries a TCP connection to mysql_server at mysql_port up to 20 times, sleeping 10 seconds
     * after each refused attempt. The first successful socket is closed and ends the loop, and the
     * method returns false after 20 failures, about 200 seconds. A non-numeric port throws
     * NumberFormatException before the loop.
     */
    private static boolean isMySqlStarted()
	{
			      int port = Integer.parseInt(mysql_port);
			      String host = mysql_server;
			      boolean serverStarted = false;
			      Socket socket = null;
			      int retryCt = 20;
			      for(int count=0; count<retryCt; count++) 
			      {
			          try 
			          {
			              socket = new Socket(host, port);
			              serverStarted = true;
			          }
			          catch (Exception es) 
			          {
			              try 
			              {
			                  Thread.sleep(10000);
			              }catch(InterruptedException iex){}
			          }    	
			          if(socket != null)
			          {
			              try
			              {
			                  socket.close();
			              }
			              catch(IOException iex)
			              {
			                  ConsoleOut.println("Exception while closing socket "+iex.getCause());
			              }
			          }
			          if(serverStarted) 
			          {
			              break;
			          }    	
			      }
			      return serverStarted;
			
	}
	
    /**
     * Reads the server, port, username, password and database name from standard input in that
     * order, trimming every value except the password. If the input stream is closed, readLine
     * returns null and trim throws. The password read is bracketed by starting hideThread with
     * hideInput set and then setting stopThread.
     */
    public static void MSSQLUserInput() throws Exception
	{
		BufferedReader br   = new BufferedReader(new InputStreamReader(System.in));
			    ConsoleOut.print("Enter MSSQL Server ipaddress:-");            
			    mssql_server       = br.readLine().trim();
			    ConsoleOut.print("MSSQL Port number:-");            
			    mssql_port       = br.readLine().trim();
	            ConsoleOut.print("Enter the MSSQL Username:-");            
	            mssql_username       = br.readLine().trim();
	            ConsoleOut.print("Enter MSSQL Password:-");
	            hideThread = new HidePasswordFromCommandLine();
	            hideThread.start();
	            try {
	                hideThread.hideInput=true; 
	                ConsoleOut.print(" "); //Keeps the typed password from showing on the console
	                mssql_password = br.readLine();
	                hideThread.stopThread=true;
	            } catch(Exception e){
	                
	            }
	            ConsoleOut.print("\b");
	            ConsoleOut.print("Enter MSSQL DB Name:-");
	            mssql_dbname= br.readLine().trim();
	            ConsoleOut.println("Please wait........");
	            logout.write("Please wait........");
	}	
	/**
	 * Parses conf/database_params.conf line by line, skipping blank lines and lines that start
	 * with #. Keys are matched by prefix, and the value is whatever follows the key and one
	 * separator character. A missing file or a non-MySQL driver ends the process.
	 */
	public static void setMYSQLVariables() throws Exception
	{
	        File file = new File(serverDir +fs+"conf"+fs+ "database_params.conf");
		    String url			=	null;
			if( !file.exists()) 
		    {
				ConsoleOut.println("database_params.conf does not exist");
		        logout.write("\ndatabase_params.conf does not exist");				
		        logout.close();
		        System.exit(0);
		    } 
		    else 
		    {
		    	ConsoleOut.println("The database_params.conf exists");
		        logout.write("\nThe database_params.conf exists\n");				
		    }

		    
		    String line = null;
			BufferedReader din = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			while ((line = din.readLine()) != null)
			{
						if (!line.trim().equals(""))
						{
							if (line.startsWith("#"))
							{
								continue;
							} 
							else if (line.startsWith("drivername"))
							{
								// The process exits unless the drivername line names
								// org.gjt.mm.mysql.Driver somewhere after its first character.
								if(line.indexOf("org.gjt.mm.mysql.Driver")<=0){
									ConsoleOut.println("This is not mysql installation, Plz use mysql installation for migration...");
									logout.write("\nThis is not mysql installation, Plz use mysql installation for migration...");									
									logout.close();
									System.exit(0);

								}
							}
							else if (line.startsWith("username"))
							{
							  // substring(9) drops the eight-letter key and one separator, so
							  // "username=dbuser" gives "dbuser"; password is parsed the same way.
							  mysql_username	= line.substring(9).trim();
							} 
							else if (line.startsWith("password"))
							{
							  mysql_password	= line.substring(9).trim();
							} 
							else if (line.startsWith("url"))
							{
							  url	=	line;
							  String tmp[]	=	line.split(":");
							  String host_name[]	=	tmp[2].split("//");
							  mysql_server	=	host_name[1];
							  try
							  {
								  tmp			=	tmp[3].split("/");
								  mysql_port	=	tmp[0];
								  tmp			=	tmp[1].split("\\?");
								  mysql_dbname	=	tmp[0];
							  }catch(ArrayIndexOutOfBoundsException e1){
								  tmp			=	tmp[3].split("/");
								  mysql_port	=	tmp[0];
								  
								  tmp			=	tmp[1].split("\\?");
								  mysql_dbname	=	tmp[0];
								  
							  }
							}
						}
					}
			din.close();
			// Only the URL line and the username are logged.
			logout.write("\nmysql parameter is-"+url+"--"+mysql_username);			
	}

}
