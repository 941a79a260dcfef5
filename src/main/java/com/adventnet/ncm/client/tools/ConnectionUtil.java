/*
 * Opens and caches one JDBC connection to the product database, reading driver, URL, user name and
 * password from conf/database_params.conf under the server.dir system property. The settings, the
 * connection and the chosen DBAdapter are held in static fields, so every caller shares them.
 * getConnection must run first: it parses the file, picks the adapter, and if the first connect
 * fails it asks the adapter to start the database and retries. It records that start so shutDownDB
 * stops only a server it started. The other methods read the cached fields or pass the cached
 * connection to the adapter.
 */
package com.adventnet.ncm.client.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.tools.prevalent.ConsoleOut;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for database connection handling.
 */

public class ConnectionUtil{

	/**
	 * Filled by parseDSFile from the drivername, url, username and password lines. Each stays null
	 * until that runs, and a line absent from the file leaves the earlier value in place.
	 */
	public static String driver;
    public static String connectionURL;
    public static String username;
    public static String password;
    public static String characterEncoding;

    public static String seperator = File.separator;
    /**
     * Cached across calls; getConnection reuses it while it is open and replaces it once it is
     * closed.
     */
    public static Connection conn;
    public static boolean stopDBServer = false;
    /**
     * Set by getConnection through getDBAdapter; getDBName, getDataBase, getTableList and
     * shutDownDB need it set first.
     */
    public static  DBAdapter dbAdapter;
    public static String fileSeprator = File.separator;

    /**
     * Return Connection object
     * @return Connection
     * @exception java.lang.InstantiationException
     * @exception java.lang.ClassNotFoundException
     * @exception java.lang.IllegalAccessException
     */
    public static Connection getConnection(String dbserver) throws Exception{
        if ((conn!=null)&&(!conn.isClosed())) return conn;
        parseDSFile(dbserver);
        dbAdapter = getDBAdapter(dbserver);
        // The first attempt assumes the database is already running. Any exception, not only a
        // refused connection, sends control to the catch, which starts the server and tries once
        // more.
        try{
            Class.forName(driver);
            conn = DriverManager.getConnection(connectionURL,username,password);
            // The flag is left as it is here, so shutDownDB stops the server only if this
            // class started it.
        } catch(Exception e){
                ConsoleOut.println("Database not started. Starting .........");
                dbAdapter.setUpDB(connectionURL,username,password);
                // Gives the newly started server a second before the retry. If it is still not
                // ready, the second getConnection throws to the caller and stopDBServer stays
                // false.
                Thread.sleep(1000);
                Class.forName(driver);
                conn = DriverManager.getConnection(connectionURL,username,password);
                stopDBServer = true;
            }
            if (conn != null) 
                ConsoleOut.println("Connected to Database...");
        return conn;
    }

    /**
     * Parser for database_params.conf file.
     */     
    public static void parseDSFile(String dbserver)throws Exception{
        FileInputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br = null;
        try{
            // If server.dir is unset, toString throws. The catch below logs it and rethrows it,
            // so no connection is attempted.
            String serverHome = System.getProperty("server.dir").toString();
            fstream = new FileInputStream(serverHome+fileSeprator+"conf"+fileSeprator+"database_params.conf");
            in = new DataInputStream(fstream);
            br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            // Lines are matched by prefix, in any order. A later line with the same prefix
            // overwrites the earlier value, and lines starting with # are skipped.
            while ((strLine = br.readLine()) != null)   {

                if (strLine.startsWith("#")){continue;}
				if (strLine.startsWith("drivername")){  

                	// Only the text between the first and second = is kept, so
                	// drivername=com.mysql.jdbc.Driver gives com.mysql.jdbc.Driver.
                	String[] splittedDriverName =strLine.split("=");
					driver= splittedDriverName[1];
				    }

                if (strLine.startsWith("username")) 
                {
                    String[] splittedUserName =strLine.split("=");
                    username = splittedUserName[1];
                    }
                if (strLine.startsWith("url")){
                    // Removes the url= prefix and keeps the rest, query parameters included.
                    String url = strLine.replace("url=","");
                    connectionURL=url;
                    } 
                   if (strLine.startsWith("url")){
                       int startIndex = strLine.indexOf("characterEncoding");
                         if( startIndex > 0 ) { 
                              int stringLength = strLine.length();
                              String encoding = strLine.substring(startIndex,stringLength);
                              String[] splittedEncoding =encoding.split("=");
                              characterEncoding = splittedEncoding[1];
                          }
                          else
                          characterEncoding = "UTF-8";
                  }
                 if (strLine.startsWith("password")){

                        // String.split drops trailing empty strings, so password= yields a
                        // one-element array; that case becomes an empty password instead of
                        // indexing past the end.
                        String[] splittedPass =strLine.split("=");
                        if(splittedPass.length > 1)
                        	password = splittedPass[1];
                        else
                        	password = ""; 
                    
                    }
                }

            }catch(Exception e){
                ConsoleOut.println("Form the file ConnectionUtil.java: "+e.getMessage());
                e.printStackTrace();
                throw e;
            }
        finally{
            if (fstream != null)
                fstream.close();
            if (in != null)
                in.close();
            if (br!= null)
                br.close();
        }

        Map properties = new HashMap();
        properties.put("UserName",username);
        properties.put("Password",password); 
        properties.put("characterEncoding",characterEncoding);
        properties.put("DriverClass",driver); 
        properties.put("ConnectionURL",connectionURL);

    }

    public static String getCharacterEncoding(){
        return characterEncoding;
    }
    
    public static String getUserName(){
        return username;
    }

    public static String getPassword(){
        return password;
    }

    public static String getConnectionURL(){
        return connectionURL;
    }

    /**
     * Reads from the given map, not from the static field of the same name, and returns null when
     * the map has no ConnectionURL key.
     */
    public static String getConnectionURL(Map connectionProps) throws Exception {
        String connectionURL = null;
        connectionURL = (String) connectionProps.get("ConnectionURL");
        return connectionURL;
    }

    /**
     * Needs getConnection to have run, since it uses the cached adapter and connection. Everything
     * from the first ? on is cut, so ncmdb?useUnicode=true becomes ncmdb.
     */
    public static String getDBName() throws Exception {
        String dbName = dbAdapter.getDefaultDB(conn);

        int containsConnProps = dbName.indexOf("?");

        if(containsConnProps > -1) {
            dbName = dbName.substring(0, containsConnProps);
        }

        return dbName;
    }

    public static String getDataBase()throws Exception{
        return dbAdapter.getDBName(conn);
    }


   /**
    * Any value other than mssql, null included, falls back to the MySQL adapter. The class is
    * loaded through the thread's context class loader and built with its no-argument constructor,
    * and the static dbAdapter is updated as a side effect.
    */
   public static DBAdapter getDBAdapter(String dbserver) throws Exception{
       String dbAdapterClassName = "com.adventnet.db.adapter.mysql.MysqlDBAdapter";
               if("mysql".equals(dbserver)) {
                   dbAdapterClassName = "com.adventnet.db.adapter.mysql.MysqlDBAdapter";
               } else if("mssql".equals(dbserver)) {
                   dbAdapterClassName = "com.adventnet.db.adapter.mssql.MssqlDBAdapter";
               }
               dbAdapter = (DBAdapter)Thread.currentThread().getContextClassLoader().loadClass(dbAdapterClassName).newInstance();
               return dbAdapter;
        }

    public static void shutDownDB() throws Exception{
        // This is true only after getConnection has started the server.
        if(stopDBServer){
            dbAdapter.shutDownDB(connectionURL,username,password);
            ConsoleOut.println("");
        }
    }

    // get list of tables
    public static List getTableList()throws Exception{
        List tableList = dbAdapter.getTables(conn,getDBName());
        return tableList;
    }

    // get list of tables
    public static List getTableList(Connection con)throws Exception{
        List tableList = dbAdapter.getTables(con,getDBName());
        return tableList;
    }
}
