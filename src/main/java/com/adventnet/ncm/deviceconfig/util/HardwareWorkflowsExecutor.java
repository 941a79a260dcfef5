/*
 * Fills a resource's hardware properties and then its interface information, working from its
 * personality and access protocol. The one-argument executeWF reads the protocol name and
 * personality from stored data and hands them to the three-argument form. That form sends CLI or
 * SSH to the mapper-driven command path and SNMP to per-personality SNMP populators, then runs
 * interface population for a fixed set of personalities, locking the resource before each step.
 * The CLI path runs each hardware record of the mapper operation, wrapped in enable-mode enter and
 * exit steps when they are defined. It maps the tabular response into the resource's personality
 * data and finally records the OS type from the device template. Both private population paths
 * catch and log their exceptions instead of passing them on.
 */
package com.adventnet.ncm.deviceconfig.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.config.ExecutableRecordResult;
import com.adventnet.ncm.config.ExecutableTargetResult;
import com.adventnet.ncm.devicemgmt.utils.CLIInterfacesInfoPopulator;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.devicemgmt.utils.NCMConfigurationUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.nms.topo.mapper.MapperAPI;
import com.adventnet.nms.topo.mapper.util.MapperUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.protocol.connector.cci.ProtocolResponseRecord;
import com.adventnet.protocol.connector.cci.ProtocolTableRecord;
import com.adventnet.taskengine.TaskExecutionException;
import com.adventnet.workengine.WorkEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HardwareWorkflowsExecutor {
	
	private static Logger logger = Logger.getLogger(HardwareWorkflowsExecutor.class.getName());
	private static HardwareWorkflowsExecutor instance = null;
	private DeviceMgmtUtils deviceMgmtUtils = null;
	private Persistence persistence = null;
	private WorkEngine workEngine = null;
	private NCMWorkFlowUtil workFlowUtil = null;
	/**
	 * Mapper operation names (this one and the two enable-mode ones) are resolved per personality
	 * and protocol through MapperAPI; the command operation name is what executeCommand receives
	 * for the run.
	 */
	private static final String HARDWARE_PROP_MAPPER_OP_NAME = "GET_HARDWARE";
	private static final String COMMAND_HARDWARE_OPERATION_NAME = "GET_DEVICE_HARDWARE_PROPERTIES"; 
	private static final String ENTER_ENABLE_MODE_MAPPER_OP_NAME = "ENTER_ENABLE_MODE"; 
	private static final String EXIT_ENABLE_MODE_MAPPER_OP_NAME = "EXIT_ENABLE_MODE";
	
	/**
	 * Fills the handles used by the CLI path. A failing lookup is only logged, and getInstance
	 * still creates and returns the object, with any field not yet set left null.
	 */
	private HardwareWorkflowsExecutor() {
		try {
			deviceMgmtUtils = DeviceMgmtUtils.getInstance();
			persistence = NCMLookupUtil.getInstance().getPersistence();
			
			workFlowUtil = NCMWorkFlowUtil.getInstance();
			workEngine = workFlowUtil.getWorkEngine();
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in creating HardwareWorkflowsExecutor instance",e);
		}
	}
		
	
	public static synchronized HardwareWorkflowsExecutor getInstance(){
		if (instance == null) {
			instance = new HardwareWorkflowsExecutor();
		}
		return instance;
	}
	
	public void executeWF(Long resourceId) throws Exception {

		// Wrapped as a one-element array because the protocol lookup takes an array of resource
		// IDs; only the first protocol name returned is used.
		long[] resIdlongArr = new long[] {resourceId.longValue()}; 
		
		//Get the protocol name
		DataObject protocolDO = NCMServerUtil.getProtocolDetailsForResource(resIdlongArr);
		String protocol = (String)protocolDO.getFirstValue("NCMProtocol", "PROTOCOLNAME");
		// TELNET is renamed CLI so that it takes the CLI/SSH branch below; any name other than
		// CLI, SSH or SNMP matches no branch there, so nothing is populated.
		if ( protocol.equals("TELNET"))
			protocol = "CLI";	
		//get the personality
		String personality = NCMServerUtil.getPersonality(resourceId);
		executeWF(resourceId, personality, protocol);
		

	}	

	public void executeWF(Long resourceId, String personality, String protocol) throws Exception {
		
		logger.log(Level.FINEST,"executeWF called in HardwareWorkflowsExecutor Personality : "+personality+" Protocol : "+protocol);
		
		// In demo mode the call only waits 30000 ms (30 seconds) and returns without touching the
		// device or the database; an interrupted sleep is only logged.
		if (NCMServerUtil.IS_DEMO){
			try {
				Thread.sleep(30000);
			} catch (Exception e) {
				logger.finest("Exception while trying to sleep in HardwareWorkflowsExecutor "+e);
			}
			return;
		}
		
        // Hardware population goes first; because both private methods catch and log their
        // exceptions, the interface steps below run even when it fails.
        if(protocol.equals("CLI") || protocol.equals("SSH")) {
			populateHardwarePropertiesThroughCLI(resourceId, personality, protocol);
		} else if (protocol.equals("SNMP")){
			populateHardwarePropertiesThroughSNMP(resourceId, personality, protocol);
		}
		
		// Six personality names get interface population: through the CLI populator for CLI or
		// SSH, or through ResourceInterfacesInfoPopulator for SNMP.
		ArrayList ifPopulationCiscoList = new ArrayList();
		ifPopulationCiscoList.add("CiscoRouter");
		ifPopulationCiscoList.add("CiscoSwitch");
		ifPopulationCiscoList.add("CiscoIAD");
		ifPopulationCiscoList.add("CiscoAccessPoint");
		ifPopulationCiscoList.add("CiscoAccessServer");
		ifPopulationCiscoList.add("AdtranNetvantaRouter");
		
		DeviceMgmtUtils mgmtUtils = DeviceMgmtUtils.getInstance();
		CLIInterfacesInfoPopulator cliInterfacePopulator = CLIInterfacesInfoPopulator.getInstance();
		if(ifPopulationCiscoList.contains(personality)){
			if(protocol.equals("CLI") || protocol.equals("SSH")) {
				// The lock is taken again before each interface step, even though the hardware
				// step already took it.
				mgmtUtils.lockResources(resourceId);
				cliInterfacePopulator.populateCiscoInterfacesInfo(resourceId);
			}else if (protocol.equals("SNMP")){
				mgmtUtils.lockResources(resourceId);
				ResourceInterfacesInfoPopulator.populate(resourceId, personality, protocol);
			}
		}
		// These two personalities get interface population only over CLI or SSH; over SNMP they
		// get none.
		if(personality.equals("AlaxalaSwitch") && (protocol.equals("CLI") || protocol.equals("SSH"))){
			mgmtUtils.lockResources(resourceId);
			cliInterfacePopulator.populateAlaxalaInterfacesInfo(resourceId);
		}
		if(personality.equals("FoundrySwitch") && (protocol.equals("CLI") || protocol.equals("SSH"))){
			mgmtUtils.lockResources(resourceId);
			cliInterfacePopulator.populateFoundryInterfacesInfo(resourceId, personality, protocol);
		}
	}

	
	private void populateHardwarePropertiesThroughCLI(Long resourceId, String personality, String protocol) throws Exception{
		try{	
			DeviceMgmtUtils.getInstance().lockResources(resourceId);
			
			MapperAPI mapperAPI = NCMLookupUtil.getInstance().getMapperAPI();
			// An empty mapper result means no hardware operation exists for this personality and
			// protocol; the method returns with nothing changed, not even the OS type.
			DataObject mapperDO = mapperAPI.getProtocol(personality, HARDWARE_PROP_MAPPER_OP_NAME, protocol);
			
			logger.log(Level.FINEST, "Mapper DO is : "+mapperDO);
			
			if (mapperDO.isEmpty()) {
				logger.log(Level.WARNING, "Unable to populate Hardware Details for resource : "+resourceId+ "No Such Mapper Operation defined for : "+ personality + " "+ protocol );
				return;
			}
			
			//get the conversion table for the above personality
			DataObject convDO = NCMServerUtil.getConversionDOFromCache(personality);
			if (convDO.isEmpty()) {
				logger.log(Level.SEVERE, "No Hardware Property Conversions available for this Personality : {0}", personality);
				throw new TaskExecutionException("Unable to populate Hardware Details for resource : "+resourceId+ ". No Hardware Property Conversions available for this Personality : "+personality);
			}
			
			// The interaction ID of the hardware operation is shared by every record in the loop.
			String interactionId = (String)mapperDO.getFirstValue("ProtocolInformation", "INTERACTIONID");
			
			// Fetched once; when it is empty, records run without enable-mode wrapping.
			DataObject enterEnableModeMapperDO = mapperAPI.getProtocol(personality, ENTER_ENABLE_MODE_MAPPER_OP_NAME, protocol);
			
			Iterator recordRows = mapperDO.getRows("RecordInformation");
			boolean anyOneRecordSucceeded = false;
			
			// The resource's device template supplies the name checked against skipTemplates and,
			// after the loop, the OS type.
			SelectQuery sq = new SelectQueryImpl(new Table("NCMDeviceTemplate"));
			sq.addSelectColumn(new Column("NCMDeviceTemplate", "*"));
			sq.addJoin(new Join("NCMDeviceTemplate", "NCMResourcesInfo", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN));
			sq.setCriteria(new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
			DataObject templateDO = persistence.get(sq);
			String deviceTemplateName = (String) templateDO.getFirstValue("NCMDeviceTemplate", "TEMPLATENAME");
			// Templates listed here never get the enable-mode steps, even when the personality
			// defines them.
			List skipTemplates = new ArrayList();
			skipTemplates.add("Nortel_BayStack_Switch_Direct_CommandLine_Mode");
			
			while (recordRows.hasNext()) {
				Row recordRow = (Row)recordRows.next();
				String recordId = (String)recordRow.get("RECORDID");
				
				List ispecList = new ArrayList();
				ispecList.add(interactionId);
				List recordList = new ArrayList();
				recordList.add(recordId);
				
				// When wrapping applies, entry steps go in at index 0 and exit steps are appended.
				// For hardware record R, both ispecList and recordList become [enter, R, exit],
				// which keeps the two aligned by position.
				if (!enterEnableModeMapperDO.isEmpty() && (!skipTemplates.contains(deviceTemplateName))) {
					String enterEnableModeISpecId = (String)enterEnableModeMapperDO.getFirstValue("ProtocolInformation", "INTERACTIONID");
					ispecList.add(0, enterEnableModeISpecId);
					
					String enterEnableModeRecId = (String)enterEnableModeMapperDO.getFirstValue("RecordInformation", "RECORDID");
					recordList.add(0, enterEnableModeRecId);
					
					DataObject exitEnableModeMapperDO = mapperAPI.getProtocol(personality, EXIT_ENABLE_MODE_MAPPER_OP_NAME, protocol);
					String exitEnableModeISpecId = (String)exitEnableModeMapperDO.getFirstValue("ProtocolInformation", "INTERACTIONID");
					ispecList.add(exitEnableModeISpecId);
					
					String exitEnableModeRecId = (String)exitEnableModeMapperDO.getFirstValue("RecordInformation", "RECORDID");
					recordList.add(exitEnableModeRecId);
				}
				
				logger.log(Level.FINEST, "Ispec List is : "+ispecList+" Record List is : "+recordList);
				
				// One zero delay and one false close flag per record, so all four lists passed to
				// executeCommand have the same length, for example three each with wrapping.
				List delayList = new ArrayList();
				List closeConnectionList = new ArrayList();
				for(int i=0; i<recordList.size(); i++) {
					delayList.add(new Long(0));
					closeConnectionList.add(new Boolean(false));
				}
				
				HashMap userInputProperties = null;
				HashMap configResult = NCMConfigurationUtil.getInstance().executeCommand(COMMAND_HARDWARE_OPERATION_NAME, resourceId, ispecList, recordList, delayList, closeConnectionList, userInputProperties);
				ExecutableTargetResult targetResult = (ExecutableTargetResult)configResult.get("EXECUTION_RESULT");
				
				String execution_status = targetResult.getExecutionStatus();
				// Once any record succeeds, the flag stays true for the rest of the loop.
				if(!anyOneRecordSucceeded) {
					anyOneRecordSucceeded = execution_status.equals("SUCCESS");
				}
				// A failed record is skipped unless it is the last one and none before it
				// succeeded. With records A and B: A fails and is skipped, then a failure of B
				// throws; had A succeeded, the failure of B would only be logged. Statuses other
				// than SUCCESS and FAILURE go on to response processing.
				if(execution_status.equals("FAILURE")) {
					if(!recordRows.hasNext() && !anyOneRecordSucceeded) {
						throw new NCMException("Failure in populating Hardware Properties. Operation "+COMMAND_HARDWARE_OPERATION_NAME+" on Resource with id "+resourceId+ " failed. Returned ExecutableTargetResult is "+targetResult);
					}
					else {
						logger.log(Level.SEVERE, "The hardware population record=({0}) got failed. Anyhow proceeding with the next record.", recordId);
						continue;
					}
				}
					
				// The result is looked up by the hardware record ID, so the results of the
				// enable-mode records are not read.
				ExecutableRecordResult exeRecordResult = targetResult.getExecutableRecordResult(recordId);
				if (exeRecordResult == null) {
					throw new NCMException("ExecutableRecordResult is null. Unable to populate Hardware Details for resource : "+resourceId+
					" with personality : "+personality+ " for protocol "+protocol);
				}
				
				ProtocolResponseRecord prr = exeRecordResult.getNEResult().getResponseRecord();
				if ( prr == null )	{
					throw new NCMException("ProtocolResponseRecord is null. Unable to populate Hardware Details for resource : "+resourceId+
					" with personality : "+personality+ " for protocol "+protocol);
				}
				ProtocolTableRecord ptr = prr.getTabularData();
				ptr.next();//initialize
			
				Row resourcesRow = new Row("Resources");
			    resourcesRow.set("RESOURCEID", resourceId);
		    		
		    		// processResponse maps the table rows into the resource's personality data
		    		// using the conversion table; the data is written back only when it returns a
		    		// non-null map.
		    		DataObject inputDO = persistence.getForPersonality(personality, resourcesRow);
		    		HashMap retProp = MapperUtil.processResponse(personality, ptr, inputDO, convDO, null, resourcesRow);
		    		if( retProp != null) 
		    			persistence.update(inputDO);
			}//end of while statement.
		
			// The OS type is always set on the in-memory row, but it is written to the database
			// only when it is neither "[NA]" nor empty.
			String osType = (String) templateDO.getFirstValue("NCMDeviceTemplate", "OSTYPE");
			
			//add Ostype to NCMResource DO
			Criteria  c1 = new Criteria(new Column("NCMResource", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
		    DataObject ncmResDo = persistence.get("NCMResource", c1);
		    Row ncmResRow	 = ncmResDo.getFirstRow("NCMResource");
		    ncmResRow.set("OSTYPE", osType );
		    ncmResDo.updateRow(ncmResRow);
		    if (!osType.equals("[NA]") && !osType.equals(""))
		    	persistence.update(ncmResDo);
		    
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while executing PopulateHardwareProp Task. No action taken ...", e);
		}
	}
	
	private void populateHardwarePropertiesThroughSNMP(Long resourceId, String personality, String protocol) throws Exception{
		
		try{	
			DeviceMgmtUtils.getInstance().lockResources(resourceId);
			
			Row resourcesRow = new Row("Resources");
			resourcesRow.set("RESOURCEID", resourceId);
			// Loads the resource's Resources data once and passes it to the populator chosen by
			// personality.
			DataObject resourcesDO = persistence.get("Resources", resourcesRow);
			// Only five personalities have an SNMP populator here; any other personality leaves
			// hardware properties untouched. The populator's boolean result is only logged.
			if ( personality.equals("CiscoRouter")){
				logger.finest("Calling SNMPCiscoHardwarePropPopulator to populate Hardware Properties for Resource with Id : "+resourceId);
				boolean result = SNMPCiscoHardwarePropPopulator.populate(resourcesDO, personality, "SNMP");
				logger.finest("Result of calling SNMPCiscoHardwarePropPopulator : "+result);
			}else if ( personality.equals("CiscoSwitch")){
				logger.finest("Calling SNMPCiscoHardwarePropPopulator to populate Hardware Properties for Resource with Id : "+resourceId);
				boolean result = SNMPCiscoSwitchHardwarePropPopulator.populate(resourcesDO,  personality, "SNMP");
				logger.finest("Result of calling SNMPCiscoHardwarePropPopulator : "+result);
			}else if ( personality.equals("CiscoIAD")){
				logger.finest("Calling SNMPCiscoIADHardwarePropPopulator to populate Hardware Properties for Resource with Id : "+resourceId);
				boolean result = SNMPCiscoIADHardwarePropPopulator.populate(resourcesDO, personality, "SNMP");
				logger.finest("Result of calling SNMPCiscoIADHardwarePropPopulator : "+result);
			}else if ( personality.equals("CiscoAccessPoint")){
				logger.finest("Calling SNMPCiscoAPHardwarePropPopulator to populate Hardware Properties for Resource with Id : "+resourceId);
				boolean result = SNMPCiscoAPHardwarePropPopulator.populate(resourcesDO, personality, "SNMP");
				logger.finest("Result of calling SNMPCiscoAPHardwarePropPopulator : "+result);
			}else if ( personality.equals("CiscoAccessServer")){
				logger.finest("Calling SNMPCiscoASHardwarePropPopulator to populate Hardware Properties for Resource with Id : "+resourceId);
				boolean result = SNMPCiscoASHardwarePropPopulator.populate(resourcesDO, personality, "SNMP");
				logger.finest("Result of calling SNMPCiscoASHardwarePropPopulator : "+result);
			}
		
		}catch (Exception e){
			logger.log(Level.SEVERE, "Exception in populating Hardware properties thru SNMP. No action taken...",e);
		}
	}
}
