/*
 * Retrieves an SNMP table from one switch through the SnmpTable bean and returns it as rows of
 * strings. Callers first set the target, the credentials and either a table OID or an OID list,
 * then call startTableListener. That call configures the bean, registers this object as its
 * listener and blocks on a WaitThread, which polls the eof flag for up to about twenty seconds.
 * tableChanged, the listener callback, sets eof when the bean reports end of table.
 * collectTableAsVectorData then reads the bean's cells and detaches the listener, so it must run
 * after startTableListener.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.snmp.beans.SnmpTable;
import com.adventnet.snmp.beans.SnmpTableEvent;
import com.adventnet.snmp.beans.SnmpTableListener;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMSnmpTable implements SnmpTableListener
{

    /**
     * Created once by createSnmpTableObject and reused on later calls; every method that reads it
     * needs that call to have run first.
     */
    SnmpTable snmpTable = null;

    /**
     * Holds the source of the last event seen by tableChanged; nothing in this class reads it
     * back.
     */
    SnmpTable resultTableObj = null;

    // Used for the SnmpTable.setTableOID method
    private String tableOID = null;

    // Used for the SnmpTable.setObjectIDList method
    private String[] oids = null;
    private String targetHost;

    /**
     * Comma-joined copy of oids built by setOids, used only in log and error text.
     */
    String oidString = null;

    private int targetPort;

    private int version;

    private String community;

    private String username;

    private String authProtocol;

    private String privProtocol = null;

    private String authPassword = null;

    private String privPassword = null;

    private String contextName = null;

    private String contextID = null;

    /**
     * Passed unchanged to setSecurityLevel for v3 and stays 0 unless setSecurityLevel is called.
     */
    private byte securityLevel;

    private int timeOut;

    private int retries;

    /**
     * Row cap handed to setMaxNumRows; it is 10000 unless setMaxRows changes it.
     */
    private int maxRows = 10000;

    /**
     * Volatile because tableChanged writes it while the WaitThread's own thread polls it.
     */
    private volatile boolean eof = false;

    private boolean debug = false;

    /**
     * Reset to "NO ERROR" at each start and replaced by a message naming the host and OIDs when
     * the bean reports a nonzero error code.
     */
    private String snmpError = "No error";
    private Logger logger = Logger.getLogger(NCMSnmpTable.class.getName());

    /**
     * Starts with a timeout of 5 and 3 retries, and targets whatever switch name SPMUtil holds at
     * construction until setTargetHost overrides it.
     */
    public NCMSnmpTable()
    {
        timeOut = 5;
        retries = 3;
        targetHost = SPMUtil.getSwitchName();
    }

    /**
     * Blocks the caller until the wait thread ends, either when eof turns true or after twenty
     * one-second sleeps. eof is cleared first so a flag left over from an earlier run cannot end
     * the wait early. Only a nonzero bean error code changes snmpError. An interrupt while joining
     * is logged, and the error check is then skipped.
     */
    public void startTableListener()
    {
        try
        {
            eof = false;
            snmpError = "NO ERROR";
            createSnmpTableObject(); //Initialize the SnmpTable Listener
            logger.log(Level.INFO, "snmpTable Object created for host {0}", targetHost);
            targetLog("NCMSnmpTable :: startTableListener() :: error code for Snmp {0} & error string for Snmp {1}", new Object [] {snmpTable.getErrorCode(), snmpTable.getErrorString()});
            WaitThread wt = new WaitThread(this);
            // The thread was already started inside the WaitThread constructor, so join only waits
            // for the poll loop to finish.
            wt.t.join();
            if(snmpTable.getErrorCode() != 0)
            {                   
                snmpError = "No Response to snmp queries on HOST:"+snmpTable.getTargetHost()+"on oids---->"+oidString;   
                getLogger().log(Level.WARNING, SPMUtil.getSwitchName()+":-.................................... error string for Snmp {0}....................", snmpError);            
                getLogger().log(Level.WARNING, snmpTable.getErrorString());
            }
            targetLog("NCMSnmpTable :: startTableListener() :: method ending here with snmpTable for host: {0}", new Object[]{snmpTable.getTargetHost()});
        }
        catch (InterruptedException ex)
        {
            getLogger().log(Level.WARNING, SPMUtil.getSwitchName()+":-..................... INTERRUPT EXCEPTION IN NCMSNMPTABLE.................{0}", ex);            
        }
       
    }

    /**
     * Turns every cell into a string. A varbind whose variable type is STRING is rendered by
     * MibOperations using its object ID, other varbinds and bare SnmpVars use their value object,
     * and anything else uses string concatenation. A null cell becomes "null" through
     * concatenation and is then stored as "", as is any value whose text is "null" in any case.
     * Each row gets exactly colCount entries, so the columns line up across rows.
     */
    public Vector collectTableAsVectorData()
    {
        Vector tableVector = new Vector();
        Vector row = null;
        getLogger().log(Level.ALL, SPMUtil.getSwitchName()+":-SNMPTABLE TIMEOUT---->"+snmpTable.getTimeout()+",RETRIES---->"+snmpTable.getRetries());
        getLogger().log(Level.ALL, "NCMSnmptable :: collectTableAsVectorData() :: Collecting table values: Table OID: {0} or OIDs: {1} No of Rows: {2} No of Cols: {3}", new Object[]{snmpTable.getTableOID(), Arrays.deepToString(snmpTable.getObjectIDList()), snmpTable.getRowCount(), snmpTable.getColumnCount()});        
        MibOperations mo = new MibOperations();
        // The counts are read once; when no rows were fetched, the result is an empty Vector.
        int rowCount = snmpTable.getRowCount();
        int colCount = snmpTable.getColumnCount();
        for(int i = 0 ; i < rowCount ; i++ )
        {
            row = new Vector();
            for(int j = 0; j < colCount ; j++)
            {
                Object object = snmpTable.getValueAt(i,j);
                String varObject = null;
                if(object != null && (object instanceof SnmpVarBind || object instanceof SnmpVar) ){
                    SnmpVar snmpVarObj = null;
                    if(object instanceof SnmpVarBind)
                    {
                        SnmpVarBind snmpBind = (SnmpVarBind) snmpTable.getValueAt(i , j);
                        snmpVarObj = snmpBind.getVariable();
                        varObject = snmpVarObj.getVarObject()+"";
                        String typeString = snmpVarObj.getTypeString();
                        if(typeString.equals("STRING"))
                        {
                            SnmpOID objID = snmpBind.getObjectID();
                            String moValue = mo.toString(snmpVarObj, objID);
                            varObject=moValue;
                        }
                    }
                    else if(object instanceof SnmpVar)
                    {
                        snmpVarObj = (SnmpVar) snmpTable.getValueAt(i , j);
                        varObject = snmpVarObj.getVarObject()+"";
                    }
                }
                else{
                    varObject = (snmpTable.getValueAt(i, j))+"";
                }
                if(varObject !=null && !varObject.equalsIgnoreCase("null")){
                    row.add(varObject);
                }
                else{
                    row.add("");
                }
            }
            tableVector.add(row);
        }
        // After this, a new fetch on this object needs startTableListener again, because that is
        // where the listener is added back.
        snmpTable.removeSnmpTableListener(this); //Remove the SnmpTableListener
        return tableVector ;
    }

    /**
     * Records the event source, then copies isEndOfTable into eof when the event is end of table
     * or has type 2. A type 2 event that is not end of table therefore sets eof back to false. Any
     * exception is logged and swallowed.
     */
    public void tableChanged(SnmpTableEvent ste)
    {
        try
        {
            this.resultTableObj = (SnmpTable) ste.getSource();
            if (ste.isEndOfTable() || ste.getType() == 2)
            {
                this.eof = ste.isEndOfTable();                
            }
        }
        catch (Exception e)
        {            
            getLogger().log(Level.WARNING, SPMUtil.getSwitchName()+":-OpUtilsSnmpTable :: createTableObject() :: Exception {0}", e);
        }

    }
    
    /**
     * Applies the stored settings to the bean in this order: target, version, timeout, retries and
     * row cap, then the v3 security or the community, then the listener, then the OIDs. Exceptions
     * are logged rather than thrown, so the bean can be left partly configured.
     */
    public void createSnmpTableObject()
    {
        try
        {
            logger.log(Level.ALL, "Going to create snmptable for targetHost"+targetHost+",timeout="+timeOut+",retries="+retries);
            // Reusing the existing bean means repeated starts on one object share a single
            // SnmpTable.
            if (snmpTable == null)
            {
                snmpTable = new SnmpTable();
            }
            snmpTable.setTargetHost(targetHost);
            snmpTable.setTargetPort(targetPort);
            snmpTable.setSnmpVersion(version);
            snmpTable.setTimeout(timeOut);
            snmpTable.setRetries(retries);
            snmpTable.setMaxNumRows(maxRows);
            snmpTable.setRetrievalMode(false);
            // Any log level other than INFO turns on debug output for both the bean and its PDUs.
            if(!NCMServerUtil.getLogLevel().equals("INFO")){
            snmpTable.setDebug(true);
            snmpTable.enableDebugForPDU(true);
            }
            if(version == 3){
                set_v3_values();
                // Return codes 1 and -3 are logged as success, -1 as a discovery failure, -2 as a
                // time synchronization failure and 0 as a non-v3 version; in every case
                // configuration goes on.
                int ret = snmpTable.create_v3_tables();  // Create User Table
                if (ret == 1 || ret == -3) 
                {
                    targetLog("NCMSnmpTable :: createTableObject() :: snmpping userTable is created Successfully. for Host--{0} port--{1}", new Object[]{snmpTable.getTargetHost(), snmpTable.getTargetPort()});
                } 
                else if (ret == -1)
                {
                    targetLog("NCMSnmpTable :: createTableObject() :: snmpping using the V3 protocol. Discovery failed for Host--{0} port-->{1} errorString--{2}", new Object[]{snmpTable.getTargetHost(), snmpTable.getTargetPort(), snmpTable.getErrorString()});
                } 
                else if (ret == -2)
                {
                    targetLog("NCMSnmpTable :: createTableObject() :: snmpping using the V3 protocol. TimeSynchronization failed for Host--{0} errorString-->{1}", new Object[]{snmpTable.getTargetHost(), snmpTable.getErrorString()});
                } 
                else if (ret == 0) 
                {
                    targetLog("NCMSnmpTable :: createTableObject() :: snmpping using the V3 protocol. Snmp version other than v3 Host--{0} errorString-->{1}", new Object[]{snmpTable.getTargetHost(), snmpTable.getErrorString()});
                } 
                else 
                {
                    targetLog("NCMSnmpTable :: createTableObject() :: SnmpPing create_v3_tables() does not return anything Host--{0} errorString-->{1}", new Object[]{snmpTable.getTargetHost(), snmpTable.getErrorString()});
                }
            }
            else{
            snmpTable.setCommunity(community);
            }
            logger.log(Level.FINE,SPMUtil.getSwitchName()+":-Going to set SNMPTABLELISTENER");
            snmpTable.setDataType(3);
            snmpTable.addSnmpTableListener(this);
            // tableOID is checked first, so it wins when both it and oids are set; with neither
            // set, no OIDs are assigned.
            if(tableOID!=null)
            {
                logger.log(Level.FINE,SPMUtil.getSwitchName()+":-Going to set tableOID--->"+tableOID);
                snmpTable.setTableOID(tableOID);
                logger.log(Level.FINE,SPMUtil.getSwitchName()+":-oid set successfully to snnmptable");
            }
            else if(oids!=null)
            {
                logger.log(Level.FINE,SPMUtil.getSwitchName()+":-Going to set oidList---->"+oidString);
                snmpTable.setObjectIDList(oids);
                logger.log(Level.FINE,SPMUtil.getSwitchName()+":-oids set successfullly");
            }
        }
        
        catch (Exception e)
        {
            getLogger().log(Level.WARNING, "...............................Excecption in creating snmptable.....................{0}", e);
            
        }
    }

    /**
     * Maps the stored strings to the bean's numeric codes, and needs snmpTable to exist.
     * authProtocol is read only when authPassword is non-null: SHA gives 22, MD5 gives 21, and any
     * other name or a missing password gives 20. The match is case-sensitive, so "sha" also gives
     * 20. privProtocol is read only when privPassword is non-null: AES-128 gives 49, DES gives 50,
     * and any other name is logged with no privacy protocol set. Context name and ID are set only
     * when non-null.
     */
    public void set_v3_values() throws Exception
    {
        snmpTable.setPrincipal(username);
        if (authPassword != null)
        {
            if (authProtocol.equals("SHA"))
            {
                snmpTable.setAuthProtocol(22);
            }
            else if (authProtocol.equals("MD5"))
            {
                snmpTable.setAuthProtocol(21);
            }
            else
            {
                snmpTable.setAuthProtocol(20);
            }
        }
        else
        {
            snmpTable.setAuthProtocol(20);
        }
        snmpTable.setAuthPassword(authPassword);
        if (privPassword != null)
        {
            snmpTable.setPrivPassword(privPassword);
            if (privProtocol != null)
            {
                if (privProtocol.equals("AES-128"))
                {
                    snmpTable.setPrivProtocol(49);
                }
                else if (privProtocol.equals("DES"))
                {
                    snmpTable.setPrivProtocol(50);
                }
                else 
                {
                    getLogger().log(Level.WARNING, SPMUtil.getSwitchName()+":-NCMSNMPTable :: set_v3_values() :: Invalid PrivProtocol {0}", privProtocol);
                }
            }
        }
        if (contextName != null)
        {
            snmpTable.setContextName(contextName);
        }
        if (contextID != null)
        {
            snmpTable.setContextID(contextID);
        }
        snmpTable.setSecurityLevel(securityLevel);
    }

    /**
     * Copies the shared MibOperations from SwitchPortMapper into the bean; snmpTable must already
     * exist, so this call belongs after createSnmpTableObject.
     */
    public void setMibOperations()
    {
        MibOperations mibOps = SwitchPortMapper.mibOperations;
        snmpTable.setMibOperations(mibOps);
    }

    public void setAuthPassword(String authPassword)
    {
        this.authPassword = authPassword;
    }

    public void setAuthProtocol(String authProtocol)
    {
        this.authProtocol = authProtocol;
    }

    public void setCommunity(String community)
    {
        this.community = community;
    }

    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }

    /**
     * Builds oidString with a leading space and a comma before each OID; for example {"a","b"}
     * gives " ,a,b". An empty array gives " ", and a null array throws NullPointerException.
     */
    public void setOids(String[] oids)
    {
        this.oids = oids;
        String s = " ";
        for(int i=0;i<oids.length;i++)
        {
            s+= ","+oids[i];
        }
        oidString=s;
    }

    public void setContextID(String contextID)
    {
        this.contextID = contextID;
    }

    /**
     * Setting this to true makes the WaitThread loop stop at its next check.
     */
    public void setEof(boolean eof)
    {
        this.eof = eof;
    }

    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }

    public void setPrivProtocol(String privProtocol)
    {
        this.privProtocol = privProtocol;
    }

    public void setResultTableObj(SnmpTable resultTableObj)
    {
        this.resultTableObj = resultTableObj;
    }

    public void setSecurityLevel(byte securityLevel)
    {
        this.securityLevel = securityLevel;
    }

    public void setPrivPassword(String privPassword)
    {
        this.privPassword = privPassword;
    }

    public void setTableOID(String tableOID)
    {
        this.tableOID = tableOID;
    }

    public void setTargetHost(String targetHost)
    {
        this.targetHost = targetHost;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * The match ignores case: "v3" gives 3, "v1" gives 0, and any other text, such as "v2c", gives
     * 1. A null argument throws NullPointerException.
     */
    public final void setVersion(String version)
    {
        if(version.equalsIgnoreCase("v3"))
        {
            this.version = 3;
        }
        else if(version.equalsIgnoreCase("v1"))
        {
            this.version = 0;
        }
        else
        {
            this.version = 1;
        }        
    }

    public final void setRetries(int retries)
    {
        this.retries = retries;
    }

    public void setTargetPort(int targetPort)
    {
        this.targetPort = targetPort;
    }

    public final void setTimeOut(int timeOut)
    {
        this.timeOut = timeOut;
    }

    /**
     * A poll thread that starts itself from its constructor. It reads the enclosing instance's eof
     * and oidString, and uses changeSnmpTable only for the host shown in log lines.
     */
    class WaitThread implements Runnable
    {

        Thread t;
        NCMSnmpTable changeSnmpTable;

        public WaitThread(NCMSnmpTable ncmSnmpTable)
        {
            t = new Thread(this);
            this.changeSnmpTable = ncmSnmpTable;
            t.start();
        }

        /**
         * eof is checked before each sleep. If end of table never arrives, i is 20 in the final
         * log line; otherwise it is the number of sleeps done before eof turned true.
         */
        public void run()
        {
            try{
                int i = 0;

                // Waits at most 20 seconds for the end of the table
                for (; i < 20; i++)
                {
                    if (eof)
                    {
                        targetLog("NCMSnmpTable :: WaitThread :: run() :: End of table reached.");
                        break;
                    }
                    targetLog("NCMSnmpTable :: WaitThread :: run() :: Waiting for {0} second for {1}..... ", new Object[]{i, changeSnmpTable.targetHost});

                    logger.log(Level.FINEST,"NCMSnmpTable Waiting for {0} sec {1}, oid:- {2}",new Object[]{i,changeSnmpTable.targetHost, oidString});
                    Thread.sleep(1000);
                }
                logger.log(Level.FINEST, "NCMSnmpTable :: WaitThread :: run() :: Ending after {0} second for {1}..... ", new Object[]{i, changeSnmpTable.targetHost});
            }
            catch (InterruptedException e)
            {
                getLogger().log(Level.WARNING, "ncmSnmpTable :: WaitThread :: run() :: InterruptedException in Wait Thread() with host: {0} Exception: {1}", new Object[]{changeSnmpTable.targetHost, e});
            }
            catch (Exception e)
            {
                getLogger().log(Level.WARNING, "ncmSnmpTable :: WaitThread :: run() :: Exception in Wait Thread() with host: {0} Exception: {1}", new Object[]{changeSnmpTable.targetHost, e});
            }
        }
    }

    /**
     * Creates the logger again if the field is null.
     */
    private Logger getLogger()
    {
        if (logger == null)
        {
            logger = Logger.getLogger(NCMSnmpTable.class.getName());
        }
        return logger;
    }

    /**
     * Both overloads pass straight through to NetUtilsSnmpTargetFactory.log.
     */
    public static void targetLog(String msg, Object[] arg){
        NetUtilsSnmpTargetFactory.log(msg,arg);
    }

    public static void targetLog(String msg){
        NetUtilsSnmpTargetFactory.log(msg);
    }
}
