/*
 * Builds and stores inventory records for network devices identified by IP address, one device at
 * a time or from an import file. `addResource` first finds or creates an SNMP connection spec for
 * the address. It then has `getNetworkId` find or create the /24 network record.
 * `createNetworkElementDO` assembles the device's element and interface rows from personality
 * templates, and `TopoAPI` stores the result. The row-building helpers (`createDOForPersonality`,
 * `cascadeChangePKColumn`, `modifyDO`) depend on the static `persistence` and `clearValue` fields.
 * The constructor fills those fields, so an instance must exist (through `getInstance` or `main`)
 * before any other method runs. Bulk imports go through `validateImportDevicesFile` and then
 * `addResources`, which can be run later on a scheduled executor with `addResourcesAsync`.
 */
package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.deviceconfig.util.DiscoveryUtil;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.nms.topo.TopoAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.protocol.config.RAConfigurationAPI;
import com.adventnet.protocol.snmp.connector.cci.IPParameters;
import com.adventnet.protocol.snmp.connector.cci.SnmpConnectionSpec;
import com.adventnet.protocol.snmp.connector.cci.SnmpUSMParams;
import com.adventnet.protocol.snmp.connector.cci.SnmpV3ConnectionSpec;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.TransactionManager;

/**
 * Holds no per-instance state; all shared state lives in static fields set by the private
 * constructor and reused by every call afterwards.
 */
public class AddResource {
    
    /**
     * Severity value for "Clear", looked up once in the constructor and written into every
     * AlarmStateHolder row so new resources start with no alarm.
     */
    private static Object clearValue = null;

    private static Logger logger = Logger.getLogger(AddResource.class.getName());
    
    /**
     * Persistence handle used by every query and insert here; it stays null until the constructor
     * has run.
     */
    private static Persistence persistence = null;
    
    /**
     * Lazily created single instance returned by getInstance.
     */
    private static AddResource addResourceInst = null;

    /**
     * Prefix of the SNMP v1 connection spec name; getSnmpCSpecNames appends "_SNMP_" and the IP
     * address to it.
     */
    public static final String SNMP_V1_CSPEC_NAME = new String("$nediscovery_v1");

    public static final String SNMP_V2C_CSPEC_NAME = new String("$nediscovery");

    /**
     * Fills the static persistence and clearValue fields, which later calls need, so construction
     * must come before any other use.
     */
    private AddResource() throws Exception {
        persistence = NCMLookupUtil.getInstance().getPersistence();
        clearValue = getSeverityNodeValue("Clear");
    }
    /**
     * Test entry point that expects args in the order device behaviour, resource name, IP address,
     * and writes the built DO straight through persistence. No "connectionspecname" is put in the
     * map, so modifyDO stores whatever the map returns for that key (null) as CONNECTIONSPECID.
     */
    public static void main(String[] args) throws Exception
	{
		//for test-unit
		AddResource addresource = new AddResource();

        String deviceBehaviour = args[0];
        String resourcename = args[1];
        String ipaddress = args[2];
        
        // Finds the network row for the address's /24 network, or creates and stores one, before
        // the element DO refers to it.
        Object nwid = addresource.getNetworkId(ipaddress);
 
		HashMap map = new HashMap();
		map.put("resourcename",resourcename);
		map.put("devicebehaviour",deviceBehaviour);
		map.put("nwid",nwid);
        map.put("ipaddress",ipaddress);
        
		DataObject dobj = addresource.createNetworkElementDO(map);
		logger.log(Level.FINEST, "Before adding whole manually constructed DO in the DB : "+dobj);
		dobj = persistence.add(dobj);
		logger.log(Level.FINEST, "After adding whole manually constructed DO in the DB : "+dobj);
	}

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static AddResource getInstance() throws Exception {
        if (addResourceInst == null) {
            addResourceInst = new AddResource();
        }

        return addResourceInst;
    }

    /**
     * Map keys read along the way are "devicebehaviour", "resourcename", "nwid", "ipaddress" and
     * "connectionspecname"; this method also adds "neid" to the caller's map. The element DO is
     * built and filled first, because its RESOURCEID becomes the interface's owning element id.
     */
    public DataObject createNetworkElementDO(HashMap map) throws Exception {
	
        String deviceBehaviour = (String)map.get("devicebehaviour");
        // The behaviour string selects the personality whose constituent tables make up the
        // element DO.
        String personalityName = getPersonalityNameForBehaviour(deviceBehaviour);
        
		//NetworkElement DO
		DataObject ne_dataobj = createDOForPersonality(personalityName);
        modifyDO(ne_dataobj,"NETWORKELEMENT",map);

        // NEDetails is not filled by modifyDO, so its RESOURCEID is copied from the Resources row
        // here and a placeholder description is stored.
        Row nedetailsrow = ne_dataobj.getRow("NEDetails");
        nedetailsrow.set("RESOURCEID",ne_dataobj.getFirstValue("Resources","RESOURCEID"));
        nedetailsrow.set("SYSTEMDESCRIPTION","Not Available");
        ne_dataobj.updateRow(nedetailsrow);
	
		//NetworkComponents DO
        Object neid = ne_dataobj.getFirstValue("Resources","RESOURCEID");
        // The interface DO gets two extra IPv4Address rows, one for the device address and one for
        // the fixed mask; getAddressIds later tells them apart by comparing ADDRESS with the
        // device IP.
        DataObject nc_dataobj = createDOForPersonality("IPInterface");
 		
		String subnetmask = "255.255.255.0";

		//Add address to IPInterface		
        DataObject nc_dataobj_1 = createDOForPersonality("IPv4Address");
		Row row = nc_dataobj_1.getFirstRow("IPv4Address");
		row.set("ADDRESS",map.get("ipaddress"));
		nc_dataobj_1.updateRow(row);
		
		//Add subnetmask to IPInterface
        DataObject nc_dataobj_2 = createDOForPersonality("IPv4Address");
		row = nc_dataobj_2.getFirstRow("IPv4Address");
		row.set("ADDRESS",subnetmask);
		nc_dataobj_2.updateRow(row);
		
        nc_dataobj.merge(nc_dataobj_1);
        nc_dataobj.merge(nc_dataobj_2);    
        // modifyDO reads "neid" in its NETWORKCOMPONENT branch, so this put must come before that
        // call.
        map.put("neid",neid);
		modifyDO(nc_dataobj,"NETWORKCOMPONENT",map); 
        
        // Merging makes one DO that holds the element rows and the interface rows, so a single add
        // stores both.
        ne_dataobj.merge(nc_dataobj);
		
        return ne_dataobj;
	}

	/**
	 * Builds a DO with one empty row for each constituent table of the personality. It then copies
	 * the dominant row's primary key values into the matching columns of the other rows, so all
	 * rows describe the same resource.
	 */
	public DataObject createDOForPersonality(String personalityName) throws Exception
	{
        DataObject dobj = persistence.constructDataObject();
        List tableList = PersonalityConfigurationUtil.getConstituentTables(personalityName);
        String dominantTable = PersonalityConfigurationUtil.getDominantTableForPersonality(personalityName);
        // The dominant row is created and added before the loop; the loop then skips that table so
        // the DO holds exactly one row for it.
        Row dominantTable_row = new Row(dominantTable);
        dobj.addRow(dominantTable_row);
        
        String tempTableName = null;
        for(int i=0;i<tableList.size();i++)
		{
            tempTableName = (String)tableList.get(i);
            // the dominant table row is constructed only once, above
            if(!tempTableName.equals(dominantTable))
            {
                Row row = new Row(tempTableName);
                dobj.addRow(row);
            }
		}
        
        // set the dominant table's primary key values on all the related rows
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(dominantTable);
        // For each primary key column, whatever value the new dominant row currently holds is
        // cascaded through the joins to the dependent tables.
        List pkColList = tableDef.getPrimaryKey().getColumnList();
        String colName = null;
        Object pkColValue = null;
        ColumnDefinition colDef = null;
        for(int i=0; i< pkColList.size(); i++){
            colName = (String)pkColList.get(i);
            colDef = tableDef.getColumnDefinitionByName(colName);
            pkColValue = dominantTable_row.get(colName);
            cascadeChangePKColumn(dobj, dominantTable, colName, pkColValue);
        }
        
		return dobj;
	}

    /**
     * in a DO, a given primary key column of a table is updated with 
     * the given value. Accordingly, the corresponding columns in other 
     * tables are changed with the same value.
     * Make sure that, when this method is called, a row will be existing in the table
     * whose primary key is being sent as a parameter, and the rows in the 
     * DO's table's themselves are related one-one.
     *
     */
    public void cascadeChangePKColumn(DataObject dao, String rootTableName, String rootPKColName, Object newPKValue)
            throws DataAccessException{
        // Tables are sorted so the joins returned by QueryConstructor run from parent to child.
        // updateColMapping then turns them into a map from each table to the column that carries
        // the root key.
        List tables = dao.getTableNames();
        tables = PersistenceUtil.sortTables(tables);
        List jList = QueryConstructor.getJoins(tables);
        HashMap tableNameToCol = new HashMap();
        tableNameToCol.put(rootTableName, rootPKColName);
        // After this call, tableNameToCol holds the root table's own key column plus each
        // referencing column reachable through the joins.
        updateColMapping(tableNameToCol, jList, rootTableName);
        int j = tables.size();
        // Every row of every table in the DO gets the value, which is correct only when the tables
        // hold one related row each, as the method comment requires.
        for(int i=0; i<j; i++){
            String tableName = (String)tables.get(i);
            String colName = (String)tableNameToCol.get(tableName);
            Iterator ite = dao.getRows(tableName);
            while(ite.hasNext()){
                Row rowToBeUpdated = (Row)ite.next();
                rowToBeUpdated.set(colName, newPKValue);
                dao.updateRow(rowToBeUpdated);
            }
        }
    }

    /**
     * Walks the join list depth-first from curTableName. For each join based on that table, it
     * records which referenced column corresponds to the current table's mapped column, then
     * recurses into the referenced table. Example: if the map holds A→ID and a join A.ID→B.A_ID
     * exists, B→A_ID is added and B's own joins are followed next.
     */
    public void updateColMapping(HashMap tableNameToCol, List joinsList, String curTableName){
        String colName = (String)tableNameToCol.get(curTableName);
        int j = joinsList.size();
        for(int i=0; i< j; i++){
            Join jn = (Join)joinsList.get(i);
            // Join slots are set to null as they are used, which mutates the caller's list; this
            // keeps each join from being followed twice when tables are reachable by several
            // paths.
            if(jn != null && jn.getBaseTableName().equals(curTableName)){
                //this jn will start being processed. mark this as null so that this jn 
                //will not be processed further
                joinsList.set(i, null);
                int l = jn.getNumberOfColumns();
                for(int k=0; k < l; k++){
                    // Only join columns matching the current mapped column are followed; other
                    // columns of a multi-column join are ignored.
                    if(jn.getBaseTableColumn(k).equals(colName)){
                        tableNameToCol.put(jn.getReferencedTableName(), jn.getReferencedTableColumn(k));
                    }
                }
                updateColMapping(tableNameToCol, joinsList, jn.getReferencedTableName());
            }
        }
    }

	/**
	 * Fills a personality DO for one of two element types, matched case-insensitively; any other
	 * type gets only the shared steps. Rows are read with getFirstRow, so each table is assumed to
	 * hold one row here.
	 */
	public void modifyDO(DataObject dataobj,String elementType,HashMap map) throws Exception
	{
		//Resources DO
		
        Object resourceid = dataobj.getFirstValue("Resources","RESOURCEID");
        
        //ResourceConnection DO
        Row resourceconnection = dataobj.getFirstRow("ResourceConnection");
        // The connection spec name comes from the map and ties the resource to the SNMP spec that
        // addResource found or created.
        resourceconnection.set("CONNECTIONSPECID",map.get("connectionspecname"));
        dataobj.updateRow(resourceconnection);
 
         //AlarmStateHolder DO
         Row ash = dataobj.getFirstRow("AlarmStateHolder"); 
         ash.set("ALARMSTATUS",clearValue);
         dataobj.updateRow(ash);
 
		// The network element is named after "resourcename", typed with the personality name for
		// its behaviour, and linked to the network given by "nwid".
		if(elementType.equalsIgnoreCase("NETWORKELEMENT"))
		{

            String deviceBehaviour = (String)map.get("devicebehaviour");
            String personalityName = getPersonalityNameForBehaviour(deviceBehaviour);
			//Resources DO
			Row resource = dataobj.getFirstRow("Resources");
			resource.set("RESOURCENAME",map.get("resourcename"));
            resource.set("DISPLAYTYPE",personalityName);
			resource.set("CREATIONTIME",new Long(System.currentTimeMillis()));
			dataobj.updateRow(resource);

			//NetworkElement DO
			Row ne = dataobj.getFirstRow("NetworkElement");
			ne.set("NETWORKELEMENTNAME",map.get("resourcename"));
			dataobj.updateRow(ne);
            
			//NENetwork DO
            Object networkid = map.get("nwid");
			Row nenetwork = dataobj.getFirstRow("NENetwork");
			nenetwork.set("NETWORKID",networkid);
			dataobj.updateRow(nenetwork);
			
			//NEContext DO
			Row neContext = new Row("NEContext");
			neContext.set("NETWORKELEMENTID",resourceid);
			neContext.set("NETWORKID",networkid);
			dataobj.addRow(neContext);
            
			// The containee row gets this resource as parent and takes its container name from the
			// resource's own container row.
			Row resource_container = dataobj.getRow("ResourceContainer",resource);
			Row resource_containee = dataobj.getRow("ResourceContainee",resource);
			resource_containee.set("PARENTID",resourceid);
			resource_containee.set("CONTAINERNAME",resource_container.get("CONTAINERNAME"));
            dataobj.updateRow(resource_containee);
		}

		else if(elementType.equalsIgnoreCase("NETWORKCOMPONENT"))
		{
            //Resources DO
			Row resource = dataobj.getFirstRow("Resources");
			resource.set("RESOURCENAME","IF_"+(String)map.get("ipaddress"));
            resource.set("DISPLAYTYPE","IPInterface");
			resource.set("CREATIONTIME",new Long(System.currentTimeMillis()));
			dataobj.updateRow(resource);
            
            //NEInterfaceDetails DO
            Row neinterface_details = new Row("NEInterfaceDetails");
            neinterface_details.set("RESOURCEID",resourceid);
            dataobj.deleteRow(neinterface_details);
         
            //NEComponent DO
			Row necomponent = dataobj.getFirstRow("NEComponent");
			// Links the interface to its owning element through the "neid" value placed in the map
			// by createNetworkElementDO.
			necomponent.set("NETWORKELEMENTID",map.get("neid"));
			dataobj.updateRow(necomponent);
            
            // Index 0 is the ADDRESSID of the row whose ADDRESS equals the device IP, and index 1
            // is that of the other (mask) row.
            Object[] addressIds  = getAddressIds(dataobj,(String)map.get("ipaddress"));
            Object ipAddressId = addressIds[0];
            Object subnetMaskId = addressIds[1];
            
			//NEInterface DO
			Row neinterface = dataobj.getFirstRow("NEInterface");
            neinterface.set("INTERFACENAME",map.get("ipaddress"));
			neinterface.set("NEINTERFACEADDRESSID",ipAddressId);
			dataobj.updateRow(neinterface);

			//IPInterfaceDO
			Row ipinterface = dataobj.getFirstRow("IPInterface");
            ipinterface.set("SUBNETMASKID",subnetMaskId);
            ipinterface.set("DNSNAME",map.get("resourcename"));
			dataobj.updateRow(ipinterface);

			//IPInterfaceNetwork DO
			Row ipinterfacenetwork = dataobj.getFirstRow("IPInterfaceNetwork");
			ipinterfacenetwork.set("NETWORKID",map.get("nwid"));
			dataobj.updateRow(ipinterfacenetwork);

			//ResourceContainer DO
			Row resource_container = new Row("ResourceContainer");
			resource_container.set("RESOURCEID",resourceid);
			dataobj.deleteRow(resource_container);
			
			//ResourceContainee DO
			Row resource_containee = new Row("ResourceContainee");
			resource_containee.set("RESOURCEID",resourceid);
            dataobj.deleteRow(resource_containee);
		}

	}

    /**
     * Fills an IPNetwork personality DO that already holds two IPv4Address rows. The network takes
     * its name and address from "networkaddress", and its display type comes from "personality".
     */
    public void modifyNetworkDO(DataObject dataobj,HashMap map) throws Exception
	{
        Object resourceid = dataobj.getFirstValue("Resources","RESOURCEID");

        // The network record does not keep container, containee or connection rows, so each is
        // removed from the DO by its RESOURCEID.
        Row resource_container = new Row("ResourceContainer");
        resource_container.set("RESOURCEID",resourceid);
        dataobj.deleteRow(resource_container);

        Row resource_containee = new Row("ResourceContainee");
        resource_containee.set("RESOURCEID",resourceid);
        dataobj.deleteRow(resource_containee);

        Row resource_connection = new Row("ResourceConnection");
        resource_connection.set("RESOURCEID",resourceid);
        dataobj.deleteRow(resource_connection);

		String networkAddress = (String)map.get("networkaddress");	
        Object[] addressIds  = getAddressIds(dataobj,networkAddress);
		Object networkAddressId = addressIds[0];
        Object subnetMaskId = addressIds[1];

		Row resource = dataobj.getFirstRow("Resources");
        resource.set("RESOURCENAME",networkAddress);
        resource.set("DISPLAYTYPE",map.get("personality"));  
		resource.set("CREATIONTIME",new Long(System.currentTimeMillis()));
		dataobj.updateRow(resource);

		Row network = dataobj.getFirstRow("Network");
		network.set("NETWORKNAME",networkAddress);
		network.set("NETWORKADDRESSID",networkAddressId);
		network.set("DISCOVERYSTATE",new Integer(4));
		dataobj.updateRow(network);
	
		Row ipnetwork = dataobj.getFirstRow("IPNetwork");
		ipnetwork.set("SUBNETMASKID",subnetMaskId);
		dataobj.updateRow(ipnetwork);
	
		Row ash = dataobj.getFirstRow("AlarmStateHolder");	
		ash.set("ALARMSTATUS",clearValue);
		dataobj.updateRow(ash);
	}
    
    /**
     * Looks up or creates the /24 network that holds the address and returns its RESOURCEID.
     */
    public Object getNetworkId(String ipaddress) throws Exception{

        String networkName = ipaddress.substring(0,ipaddress.lastIndexOf("."))+".0";

        Criteria criteria = new Criteria( new Column("Network","NETWORKNAME"),networkName,QueryConstants.EQUAL); 	
        DataObject dobj = persistence.get("Network",criteria);
        // An existing network is reused when its NETWORKNAME matches; only when none exists is a
        // new network DO built and added.
        if(dobj.containsTable("Network")){
            return dobj.getFirstValue("Network","RESOURCEID");
        }
        else {

            String personalityName = "IPNetwork";

            // The new network DO gets two IPv4Address rows, the network address and the fixed
            // mask, which modifyNetworkDO resolves through getAddressIds.
            dobj = createDOForPersonality(personalityName);      
            String subnetmask = "255.255.255.0";

            DataObject nw_dataobj_1 = createDOForPersonality("IPv4Address");
            Row row = nw_dataobj_1.getFirstRow("IPv4Address");
            row.set("ADDRESS",networkName);
            nw_dataobj_1.updateRow(row);

            DataObject nw_dataobj_2 = createDOForPersonality("IPv4Address");
            row = nw_dataobj_2.getFirstRow("IPv4Address");
            row.set("ADDRESS",subnetmask);
            nw_dataobj_2.updateRow(row);
            
            dobj.merge(nw_dataobj_1);
            dobj.merge(nw_dataobj_2);
            
            HashMap map = new HashMap();
            map.put("personality",personalityName);
            map.put("networkaddress",networkName);
            modifyNetworkDO(dobj,map);
            // RESOURCEID is read from the DO returned by add, not from the one that was passed in.
            dobj = persistence.add(dobj);
            return dobj.getFirstValue("Network","RESOURCEID");
        }
    }
    
    /**
     * Scans every IPv4Address row: a row whose ADDRESS equals the given address fills index 0, and
     * any other row fills index 1. When several rows fall in one group, the last one visited wins.
     * A slot stays null if no row falls into it.
     */
    public Object[] getAddressIds(DataObject dataobj,String ipaddress) throws Exception{
             
        Object[] result = new Object[2];
       
        Object ipAddressId = null;
        Object subnetMaskId = null;

        Iterator itr = dataobj.getRows("IPv4Address");
        Row temp_row = null;
        String temp_value = null;
        while(itr.hasNext()) {
            temp_row = (Row)itr.next();
            temp_value = (String)temp_row.get("ADDRESS");
            Object addressid = temp_row.get("ADDRESSID");           
            if(ipaddress.equals(temp_value)) {
                ipAddressId = addressid;
            }
            else {
                subnetMaskId = addressid;
            }
        }

        result[0] = ipAddressId;
        result[1] = subnetMaskId;
        return result;
    }

	/**
	 * Looks up SEVERITYVALUE for the given SEVERITYID. Any failure, including a missing row, is
	 * logged and gives Long 1000 instead of an exception.
	 */
	public Object getSeverityNodeValue(String severityValue)
	{
		try {
        	Row row = new Row("SeverityNode");	
        	row.set("SEVERITYID",severityValue);
        	DataObject dobj = persistence.get("SeverityNode",row);
        	return dobj.getFirstValue("SeverityNode","SEVERITYVALUE");
		}
		catch(Exception ex) {
        	logger.log(Level.SEVERE,"Problem while getting value from the SeverityNode table."+
				"So giving value as \"1000\" for the SeverityID = "+severityValue,ex);
			return new Long(1000);
		}
	}

    /**
     * Builds an SNMP connection spec from a parameter map and registers it through
     * RAConfigurationAPI. The key "CONNECITON_SPEC_NAME" is spelled exactly as
     * getSnmpConnectionParametersMap writes it, so the two must stay in step. Version 3 gets a V3
     * spec with USM parameters; every other version gets a plain spec with community strings.
     */
    public void createSnmpConnectionSpec(HashMap map) throws Exception {
        logger.finest("Going to create SnmpConnecionSpec with details "+map);
        String cspecName = (String)map.get("CONNECITON_SPEC_NAME");
        String remoteHost = (String)map.get("REMOTEHOST");
        Integer remotePort = (Integer)map.get("REMOTEPORT");
        Integer snmpVersion = (Integer)map.get("SNMP_VERSION");
        String subnetMask = (String) map.get("SUBNET_MASK");

        SnmpConnectionSpec connectionSpec = null;
        if(snmpVersion.intValue() == 3)
            connectionSpec = new SnmpV3ConnectionSpec();
        else
            connectionSpec = new SnmpConnectionSpec();
        // The spec, its transport parameters and (for v3) its security parameters all share the
        // spec name as their ID.
        connectionSpec.setConnectionID(cspecName);
        connectionSpec.setTransportParamsID(cspecName);
        connectionSpec.setSnmpVersion(snmpVersion);
        
        connectionSpec.setInterPacketDelay(0);
        
        connectionSpec.setDedicatedConnection(false);
        // Transport is UDP to the given remote host and port; a local port of 0 is passed to the
        // library.
        IPParameters ipparameters = new IPParameters();
        ipparameters.setTransportParamsID(cspecName);
        ipparameters.setTransportProtocol("UDP");
        ipparameters.setLocalPort(0);
        ipparameters.setRemoteHost(remoteHost);
        ipparameters.setRemotePort(remotePort);
        ipparameters.setSubNetMask(subnetMask);
        connectionSpec.setTransportParams(ipparameters);

        if (snmpVersion.intValue() == 3) {
          
            String userName            = (String)map.get("USER_NAME");
            String contextName         = (String)map.get("CONTEXT_NAME");
            String  authProtocol        = (String)map.get("AUTH_PROTOCOL");
            String  authPassword        = (String)map.get("AUTH_PASSWORD");
            String  privProtocol        = (String)map.get("PRIV_PROTOCOL");
            String  privPassword        = (String)map.get("PRIV_PASSWORD");
            // 20 means no authentication, 51 means no privacy
            authPassword =( new Integer(authProtocol).intValue()== 20 ) ? null : authPassword;
            privProtocol =( new Integer(authProtocol).intValue()== 20 ) ? "51" : privProtocol;
            privPassword =( new Integer(privProtocol).intValue()== 51 ) ? null : privPassword;
            // Security level is 0 with no authentication, 1 with authentication but no privacy,
            // and 3 with both. For example, auth "20" forces priv to "51" and leaves the level at
            // 0.
            byte securityLevel = 0;
            if( (new Integer(authProtocol).intValue() != 20) && (new Integer(privProtocol).intValue() == 51 ) ){
                securityLevel = 1;
            }
            else if((new Integer(authProtocol).intValue() != 20) && (new Integer(privProtocol).intValue() != 51 )){
                securityLevel = 3;
            }
            SnmpUSMParams snmpUSMParams = new SnmpUSMParams();
            snmpUSMParams.setSnmpSecurityModelParamsID(cspecName);
            snmpUSMParams.setSecurityModel( 3 );
            snmpUSMParams.setUserName(userName);
            snmpUSMParams.setAuthProtocol(new Integer(authProtocol));
            // Passwords are set only when they survived the checks above, so a disabled protocol
            // never carries a password.
            if (authPassword != null) {
                snmpUSMParams.setAuthPassword(authPassword);
            }
            snmpUSMParams.setPrivProtocol(new Integer(privProtocol));
            if (privPassword != null) {
                snmpUSMParams.setPrivPassword(privPassword);
            }
            // The cast is valid because a version 3 request built an SnmpV3ConnectionSpec above.
            if(contextName!=null){
                ((SnmpV3ConnectionSpec)connectionSpec).setContextName(contextName);
            }
            ((SnmpV3ConnectionSpec)connectionSpec).setSnmpSecurityModelParams(snmpUSMParams);
            ((SnmpV3ConnectionSpec)connectionSpec).setSnmpSecurityModelParamsID(cspecName);
            ((SnmpV3ConnectionSpec)connectionSpec).setSecurityLevel(securityLevel);
        } else {
            String readCommunity = (String)map.get("READ_COMMUNITY");
            String writeCommunity = (String)map.get("WRITE_COMMUNITY");
            // Communities are set only when present; the default parameter map supplies an empty
            // write community, which is non-null and so is set.
            if(readCommunity != null) {
                connectionSpec.setCommunity(readCommunity);
            }     
            if(writeCommunity != null) {
                connectionSpec.setWriteCommunity(writeCommunity);
            }
        }
        RAConfigurationAPI raConfigAPI = NCMLookupUtil.getInstance().getRAConfigAPI();
        raConfigAPI.addConnectionSpec(connectionSpec);
    }

    /**
     * Adds one device with the connection spec, element, interface and NCM rows in one DO through
     * TopoAPI. The map needs "ipaddress", "devicebehaviour", "resourcename" and
     * "connectionspecname", and may hold "series" and "model".
     */
    public DataObject addResource(HashMap map) throws Exception {
        
        String connectionSpecName = (String)map.get("connectionspecname");
        String ipaddress = (String)map.get("ipaddress");

        // An address that MessageBoard already reports as a resource is rejected before anything
        // is created.
        if(MessageBoard.getInstance().isAvailableResource(ipaddress)) {
            logger.log(Level.SEVERE,"Device with the ipaddress="+ipaddress+" already added to the inventory");
            throw new NCMException("Device with the ipaddress="+ipaddress+" already added to the inventory",20050);
        }

        logger.finest("Going to add resource with details "+map);
        // An existing spec for the address is reused only when no resource is linked to it; a
        // linked spec makes the call fail. When no spec exists, a default version 1 spec is
        // created under the name given in the map.
        HashMap specMap = getSnmpConnectionSpecAvailability(ipaddress);
        if((Boolean)specMap.get("IS_AVAILABLE")) {
            if((Boolean)specMap.get("IS_USED")) {
                logger.log(Level.SEVERE,"Some other device using the same SnmpConnectionSpec="+specMap.get("CONNECTION_SPEC_NAME"));
                throw new NCMException("Some other device using the same SnmpConnectionSpec",20060);
            }
            connectionSpecName = (String) specMap.get("CONNECTION_SPEC_NAME");
            // Reusing a spec replaces the caller's spec name in the map, so modifyDO stores the
            // found name as CONNECTIONSPECID.
            map.put("connectionspecname", connectionSpecName);
        }
        else {
            createSnmpConnectionSpec(getSnmpConnectionParametersMap(connectionSpecName,ipaddress));
        }

        DataObject dobj = getNetworkElementDO(map);

         // Adding few custom attrbuites to the NCMResource
        String series = (String)map.get("series");
        String model = (String)map.get("model");
        Row ncmRow = dobj.getFirstRow("NCMResource");
        // Series and model are written only when non-empty; otherwise the NCMResource row keeps
        // its existing values.
        if(series != null && series.length() > 0) {
            ncmRow.set("SERIES",series);
        }
        if(model != null && model.length() > 0) {
            ncmRow.set("MODEL",model);
        }
        dobj.updateRow(ncmRow);

        String deviceBehaviour = (String)map.get("devicebehaviour");
        // The device template is found by matching its DISPLAYNAME with the behaviour string, the
        // same key getPersonalityNameForBehaviour uses.
        Criteria criteria = new Criteria(new Column("NCMDeviceTemplate", "DISPLAYNAME"),deviceBehaviour,QueryConstants.EQUAL);
        DataObject templateDO = persistence.get("NCMDeviceTemplate",criteria);
        Long deviceTemplateID = (Long)templateDO.getFirstValue("NCMDeviceTemplate","DEVICETEMPLATEID");

        Row infoRow = new Row("NCMResourcesInfo");
        infoRow.set("RESOURCEID",dobj.getFirstValue("Resources","RESOURCEID") );
        infoRow.set("DEVICETEMPLATEID", deviceTemplateID);

        dobj.addRow(infoRow);
        
        // Each new device starts with a backup state of "NOTSTARTED".
        Row bsh = new Row("NCMBackupStateHolder");
        bsh.set("RESOURCEID", dobj.getFirstValue("Resources", "RESOURCEID"));
        bsh.set("BACKUP_STATUS", "NOTSTARTED");
        dobj.addRow(bsh);

        logger.finest("Resources DO to be added is "+dobj);
        TopoAPI topoAPI = NCMLookupUtil.getInstance().getTopoAPI();
        // TopoAPI stores the DO, and the DO it returns is handed back to the caller.
        dobj = topoAPI.addResource(dobj);
	
       return dobj;
	
    }   
		
	/**
	 * Adds "nwid" to the caller's map, creating the network if needed, and then builds the element
	 * DO from that map.
	 */
	public DataObject getNetworkElementDO(HashMap map) throws Exception{
		    Object nwid = getNetworkId((String)map.get("ipaddress"));
			map.put("nwid",nwid);
			return createNetworkElementDO(map);
	}
	
    /**
     * Returns the VENDORNAME of every NCMVendor row, in the order the DO yields them.
     */
    public List getVendorList() throws Exception{
    
        List list = new ArrayList();
        SelectQuery selectquery = new SelectQueryImpl(new Table("NCMVendor"));
        selectquery.addSelectColumn(new Column("NCMVendor","*"));
        DataObject vendorDO = persistence.get(selectquery);
        Iterator itr = vendorDO.getRows("NCMVendor");
        while(itr.hasNext())
            list.add((((Row)itr.next()).get("VENDORNAME")));
       
        return list;
    }
    /**
     * Returns the DISPLAYNAME of every NCMPersonality row.
     */
    public List getPersonalityNames() throws Exception{
    
        List list = new ArrayList();
        SelectQuery selectquery = new SelectQueryImpl(new Table("NCMPersonality"));
        selectquery.addSelectColumn(new Column("NCMPersonality","*"));
        DataObject persDO = persistence.get(selectquery);
        Iterator itr = persDO.getRows("NCMPersonality");
        while(itr.hasNext())
            list.add((((Row)itr.next()).get("DISPLAYNAME")));
       
        return list;
    }        

    /**
     * Returns template display names for one vendor, sorted ascending, by joining templates
     * through NCMVendorDevice to NCMVendor on the vendor name.
     */
    public ArrayList getDeviceTypesForVendor(String vendorName) throws Exception{
        SelectQuery selectquery = new SelectQueryImpl(new Table("NCMDeviceTemplate"));
        Column column = new Column("NCMDeviceTemplate", "DISPLAYNAME");
        selectquery.addSelectColumn(column);
        selectquery.addSortColumn(new SortColumn(column, true));
        selectquery.addJoin(new Join("NCMDeviceTemplate", "NCMVendorDevice", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN));
        selectquery.addJoin(new Join("NCMVendorDevice", "NCMVendor", new String[]{"VENDORID"}, new String[]{"VENDORID"}, Join.INNER_JOIN));
        Criteria cri = new Criteria(new Column("NCMVendor", "VENDORNAME"), vendorName, QueryConstants.EQUAL);
        selectquery.setCriteria(cri);
        CVTableModel cvTableModel = NCMServerUtil.getCVModelUsingSQ("NCMVendorPersonalityMap", selectquery);

        ArrayList deviceTypeList = new ArrayList();
        for (int j = 0; j < cvTableModel.getRowCount(); j++) {
            // Names containing the literal filter string are left out of the list.
            if(!cvTableModel.getValueAt(j, 0).toString().contains("Ironport"))
                deviceTypeList.add((String)cvTableModel.getValueAt(j, 0));
        } 
        return deviceTypeList;
    }
    
	/**
	 * Imports devices from lines shaped "name or IP,behaviour[,series[,model]]". Each device runs
	 * in its own transaction, so one failure rolls back only that device and the loop goes on with
	 * the next line.
	 */
	public void addResources(LinkedList list) throws Exception {
        int count = 0;
		String ipaddress = null;
        String entries = null;
		String connectionSpecName = null;
		logger.log(Level.INFO,"No of devices available in the list = {0}",new Integer(list.size()));
		
		long list_start_time = System.currentTimeMillis();

		for(Iterator itr = list.iterator();itr.hasNext();) {

            entries = (String)itr.next();
            String[] components = entries.split(",");

			String nameOrIP = components[0].trim();
            String deviceBehaviour = components[1].trim();

			ipaddress = null;
			connectionSpecName = null;
			try {
				// When the entry is already an IP address, reverse DNS supplies the resource name.
				// The spec name is the first entry from getSnmpCSpecNames, i.e. the "$nediscovery"
				// form.
				ipaddress = DiscoveryUtil.getIpAddress(nameOrIP);
				if (ipaddress.equals(nameOrIP)) {
					nameOrIP = NCMServerUtil.reverseDns(ipaddress);
				}
				connectionSpecName = (String) getSnmpCSpecNames(ipaddress).get(0);
			}
			catch (Exception uhe) {
				logger.log(Level.SEVERE," Invalid ipAddress/hostName "+nameOrIP);
			}

            HashMap map = new HashMap();
            map.put("resourcename",nameOrIP);
            map.put("ipaddress",ipaddress);
            map.put("devicebehaviour",deviceBehaviour);
            map.put("connectionspecname",connectionSpecName);
			// Three fields give a series; four give a series and a model.
			if(components.length == 3) {
            	map.put("series",components[2].trim());
			}
			if(components.length == 4) {
   				map.put("series",components[2].trim());
   				map.put("model",components[3].trim());
			}

        	TransactionManager txnManager = DataAccess.getTransactionManager();

			try {
                txnManager.begin();	
				long device_start_time = System.currentTimeMillis();
				// For an unresolved address the transaction is still begun and committed with
				// nothing added, and count is not increased.
				if(ipaddress != null) {
            		addResource(map);
					long device_end_time = System.currentTimeMillis();
					logger.log(Level.FINEST,"Time Taken to add device({0}) = {1} ms",new Object[] {entries,new Long(device_end_time-device_start_time)});
					// count holds the devices added so far; it appears in the failure log and the
					// final timing log.
					count++;
				}
                txnManager.commit();
			}
            catch(Exception e){
                txnManager.rollback();
			    logger.log(Level.SEVERE,"Problem while adding the device({0}) with info : {1} : {2}",new Object[] {new Integer(count),entries,e});
            }
		}

		long list_end_time = System.currentTimeMillis();
		logger.log(Level.INFO,"Total Time Taken to import devices({0}) is {1} ms",new Object[] { new Integer(count),new Long(list_end_time - list_start_time)});

	}
    
    /**
     * Schedules a single run of addResources on the shared executor after a 5000 ms delay and
     * returns at once.
     */
    public void addResourcesAsync(LinkedList list) throws Exception {
        
        ScheduledThreadPoolExecutor threadPoolExecutor = NCMClientUtil.getInstance().getScheduledExecutor();
        threadPoolExecutor.schedule(new AddResourcesAsyncTask(list), 5000, TimeUnit.MILLISECONDS);
    }

    /**
     * Inner task that runs addResources on the executor thread; exceptions are logged at FINEST
     * instead of being passed on.
     */
    private class AddResourcesAsyncTask implements Runnable{

        private LinkedList list = null;

        public AddResourcesAsyncTask(LinkedList list){

           this.list = list;        
        }

        public void run(){
            try{
                addResources(list);
            }
            catch(Exception exp){

                logger.log(Level.FINEST,"Exception while accessing the given LinkedList. {0}",exp);
            }
        
        }
    }

    /**
     * Reads the import stream line by line and checks that every non-blank line has 2 to 4
     * comma-separated fields. It returns the count as "DEVICE_COUNT" and the lines as
     * "FILE_CONTENT". Blank lines are skipped. One bad line, or a file with no data lines, throws
     * NCMException.
     */
    public HashMap validateImportDevicesFile(InputStream fileContents) throws Exception {

        BufferedReader br = null;
        HashMap map = new HashMap();
        LinkedList list = new LinkedList();
        int count = 0;
        boolean containsEmptyLine = false;

        try {
            br = new BufferedReader(new InputStreamReader(fileContents));
            String entries = br.readLine();
            while (entries != null) {

                entries = entries.trim();
                if(entries.length() == 0) { // blank line in the given file
                    containsEmptyLine = true;
                    entries = br.readLine();
                    continue;
                }

                String[] components = entries.split(",");
                list.add(entries);
                if (components.length == 2 || components.length == 3 || components.length == 4) {
                } else {
                    logger.log(Level.INFO,"Problematic Device Import entry : {0}",entries);
                    throw new NCMException("Import devices information not proper.",10006);
                }
                count++;
                entries = br.readLine();
            }
            if(count ==0 || (count ==0 && containsEmptyLine) ) {
                throw new NCMException("Import devices information not proper.",10006);
            }
        }
        catch (Exception e) {
            logger.log(Level.FINEST, "Exception while accessing the inputput file stream.");
            throw e;
        }
        finally {
            // The reader is always closed, and errors from close are ignored so they cannot
            // replace the first exception.
            try {
                br.close();
            } catch (Exception e) {
            }
            br = null;
        }
        logger.log(Level.FINEST, "The given import device file is validated successfully and has the device count={0}.",new Integer(count));
        map.put("DEVICE_COUNT", new Integer(count));
        map.put("FILE_CONTENT", list);
        return map;
    }


	/**
	 * Looks for a connection spec whose ConnectionID is one of the two standard names for the
	 * address or matches the custom pattern. Joins to ResourceConnection and NCMResourcesInfo show
	 * whether a resource already uses it. IS_USED is true only when both joined tables return
	 * rows. CONNECTION_SPEC_NAME is null when no spec is found.
	 */
	public HashMap getSnmpConnectionSpecAvailability(String ipaddress) throws Exception{

		HashMap map = new HashMap();

		List cspecNames = getSnmpCSpecNames(ipaddress);

		SelectQuery sq = new SelectQueryImpl(new Table("SnmpConnectionSpec"));
		sq.addSelectColumn(new Column("SnmpConnectionSpec","*"));
		sq.addSelectColumn(new Column("ResourceConnection","*"));
        sq.addSelectColumn(new Column("NCMResourcesInfo","*"));
		Join join = new Join("SnmpConnectionSpec",	    // join from 	
									 "ResourceConnection",           // join to       
									 new String[]{"ConnectionID"},      // join on       
									 new String[]{"CONNECTIONSPECID"}, // join on 
									 1);        // join type     


        sq.addJoin(join);

		join = new Join("ResourceConnection",	// join from	
									 "NCMResourcesInfo",   // join to       
									 new String[]{"RESOURCEID"},      // join on       
									 new String[]{"RESOURCEID"}, // join on 
									 1);        // join type     

		sq.addJoin(join);

		Criteria cri = null;
		// getSnmpCSpecNames always returns two names, so cri is set before the custom pattern is
		// ORed in.
		for(int i=0; i<cspecNames.size(); i++){
			if(cri == null) {
				cri = new Criteria(new Column("SnmpConnectionSpec","ConnectionID"),cspecNames.get(i),QueryConstants.EQUAL);			
			}
			else{
				cri = cri.or(new Criteria(new Column("SnmpConnectionSpec","ConnectionID"),cspecNames.get(i),QueryConstants.EQUAL));
			}
		}
		// Pattern for custom spec names ending in "_SNMP_" plus the address, matched with LIKE.
		String customSpecName = "$nediscovery_custom*"+new String("_SNMP_")+ipaddress;
        // pattern match for custom connection spec names of this address
        cri = cri.or(new Criteria(new Column("SnmpConnectionSpec","ConnectionID"), customSpecName, QueryConstants.LIKE)); 

		sq.setCriteria(cri);

		DataObject dobj = persistence.get(sq);

		boolean cspecAvailable = dobj.containsTable("SnmpConnectionSpec");
		
		boolean isResConAvailable = dobj.containsTable("ResourceConnection");
        boolean isResInfoAvailable = dobj.containsTable("NCMResourcesInfo");
        boolean isUsed = isResConAvailable && isResInfoAvailable;

        logger.log(Level.FINEST, "RESOURCE CONNECTION AVAILABILITY : " +isResConAvailable);
        logger.log(Level.FINEST, "RESOURCESINFO AVAILABILITY : " +isResInfoAvailable);

        String cspecName = null;
		if(cspecAvailable){
			// When several specs match, only the first one the DO yields is reported.
			cspecName = (String)dobj.getFirstValue("SnmpConnectionSpec","ConnectionID");

			logger.log(Level.FINEST, "ConnectionSpec="+cspecName+" is available. IS_USED : "+isUsed);
		}
		else {
			logger.log(Level.FINEST, "ConnectionSpec Availability : "+map);
		}

		map.put("IS_AVAILABLE",new Boolean(cspecAvailable));
		map.put("IS_USED",new Boolean(isUsed));
		map.put("CONNECTION_SPEC_NAME",cspecName);
		return map;
	}

	/**
	 * Returns the v2c name first and the v1 name second, each as prefix plus "_SNMP_" plus the
	 * address; callers that take get(0) get the v2c name.
	 */
	public List getSnmpCSpecNames(String ipaddress) {
			List list = new ArrayList();
			String cspecName_v2c = AddResource.SNMP_V2C_CSPEC_NAME+new String("_SNMP_")+ipaddress;
			String cspecName_v1 = AddResource.SNMP_V1_CSPEC_NAME+new String("_SNMP_")+ipaddress;
			list.add(cspecName_v2c);
			list.add(cspecName_v1);
			return list;
	}

	/**
	 * Default parameters for a new spec: port 161 (the standard SNMP agent port), version 1, read
	 * community "public", an empty write community and mask 255.255.255.0.
	 */
	public HashMap getSnmpConnectionParametersMap(String cspecName,String ipaddress) throws Exception{
	
        HashMap map = new HashMap();
        map.put("CONNECITON_SPEC_NAME",cspecName);
        map.put("REMOTEHOST",ipaddress);
        map.put("REMOTEPORT",new Integer(161));
        map.put("SNMP_VERSION",new Integer(1));
        map.put("READ_COMMUNITY",new String("public"));
        map.put("WRITE_COMMUNITY",new String("")); 
        map.put("SUBNET_MASK", new String("255.255.255.0"));//NO I18N

        return map;
	}

    /**
     * Maps a device behaviour to a personality by joining NCMPersonality through
     * NCMDevicePersonality to the NCMDeviceTemplate whose DISPLAYNAME matches. If several rows
     * match, the first is returned.
     */
    public String getPersonalityNameForBehaviour(String deviceBehaviour) throws Exception{

        SelectQuery sq = new SelectQueryImpl(new Table("NCMPersonality"));
        sq.addSelectColumn(new Column("NCMPersonality","*"));
        sq.addJoin((new Join("NCMPersonality", "NCMDevicePersonality", new String[]{"PERSONALITYID"}, new String[]{"PERSONALITYID"}, Join.INNER_JOIN)));
        sq.addJoin((new Join("NCMDevicePersonality", "NCMDeviceTemplate", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN)));
        Criteria cri = new Criteria(new Column("NCMDeviceTemplate","DISPLAYNAME"),deviceBehaviour,QueryConstants.EQUAL);
        sq.setCriteria(cri);

        DataObject dobj = persistence.get(sq);

        return (String)dobj.getFirstValue("NCMPersonality","PERSONALITYNAME");   
    }

}
