/*
 * Runs one collection pass for a switch in a fixed order: switch data, interface data, removal of
 * this resource's old FDB and VLAN rows, then port-MAC and VLAN rows. Each step goes through the
 * shared SNMPDCContext, and the working DataObject is reread from context.getSPMData() after each
 * retriever instead of being taken from the passed argument. After the deletes and generated
 * values are filled in, a clone with its operations cleared becomes the object fillPortMacData
 * writes into, while the pre-clone object is kept as base data. Any exception is logged, printed
 * and rethrown.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultSNMPDataCollector implements DataCollector {

    Logger logger = Logger.getLogger(DefaultSNMPDataCollector.class.getName());

    /**
     * The outputDO argument is replaced by context.getSPMData() before it is read, so the caller's
     * object is not used.
     */
    public void fillSPMData(SNMPDCContext context, DataObject outputDO) throws Exception {
        try {
            
            SwitchRetreiver sRetreiver = context.getSwitchRetreiver();
            PortMacRetreiver portMacRetreiver = context.getPortMacRetreiver();
            InterfaceRetreiver interfaceRetreiver = context.getInterfaceRetreiver();
            VLANRetreiver vlanRetreiver = context.getVlanRetreiver();
            
            Long resourceID = context.getResourceId();
            String personality = NCMServerUtil.getPersonality(resourceID);
            // For this one personality value, replacement PortMac and VLAN retrievers are used;
            // the setters below put them into the context, which matters because fillPortMacData
            // reads the VLAN retriever from the context.
            if (personality.equals("CiscoSwitch")) {
                portMacRetreiver = new CiscoPortMacRetreiver();
                vlanRetreiver = new CiscoVLANRetreiver();
            }

            context.setSwitchRetreiver(sRetreiver);
            context.setVlanRetreiver(vlanRetreiver);
            context.setPortMacRetreiver(portMacRetreiver);
            context.setInterfaceRetreiver(interfaceRetreiver);

            sRetreiver.fillSwitchData(context);
            outputDO = context.getSPMData();
            logger.log(Level.FINE, SPMUtil.getSwitchName()+":-data after setting switch Data : {0} ", outputDO);

        // setting if index and port index maps.
            logger.log(Level.ALL, SPMUtil.getSwitchName()+":-portMacRetriver ({0})'s getIndexPortMap() called at {1}", new Object[]{portMacRetreiver,System.currentTimeMillis()});
            // With the default retriever this caches both index maps in the context, so
            // fillPortMacData later reuses them without another SNMP walk.
            Map indexPortMap = portMacRetreiver.getIndexPortMap(context);
            logger.log(Level.FINE, SPMUtil.getSwitchName()+":-after calling getIndexPortMap() indexPortMap : {0} ", indexPortMap);
            logger.log(Level.ALL, SPMUtil.getSwitchName()+":-portMacRetriver ({0})'s getIndexPortMap() finished at {1}", new Object[]{portMacRetreiver,System.currentTimeMillis()});

            logger.log(Level.ALL, SPMUtil.getSwitchName()+":-interfaceRetreiver ({0})'s fillSwitchInterfacePortData() called at {1}", new Object[]{interfaceRetreiver,System.currentTimeMillis()});
            interfaceRetreiver.fillSwitchInterfacePortData(context, outputDO, indexPortMap);
            outputDO = context.getSPMData();
            logger.log(Level.FINE, SPMUtil.getSwitchName()+":-after calling fillSwitchInterfadePortData() SPMDATA is : {0} ", outputDO);
            logger.log(Level.ALL, SPMUtil.getSwitchName()+":-interfaceRetriever ({0})'s fillSwitchInterfacePortData() finished at{1}", new Object[]{interfaceRetreiver,System.currentTimeMillis()});

           logger.log(Level.ALL, SPMUtil.getSwitchName()+":-Going to Delete OLD MACADDR from NCMFDBTABLE");
           // The deletes come after the interface data and before fillPortMacData, so the new FDB
           // and VLAN rows for this resource replace the old ones instead of adding to them;
           // failures are rethrown to the outer handler.
           Criteria cri1 = new Criteria(new Column("NCMFDBTable", "RESOURCEID"),resourceID,QueryConstants.EQUAL);
           try{
            outputDO.deleteRows("NCMFDBTable",cri1);
           }catch(Exception e){
           logger.log(Level.ALL, SPMUtil.getSwitchName()+":-...............EXCEPTION IN DELETEING OLD MACADDRESS................");
           throw e;
           }
            logger.log(Level.ALL, SPMUtil.getSwitchName()+":-OLD MACADDRESSS Deleted");
            logger.log(Level.FINE, SPMUtil.getSwitchName()+":-After Deleting OLD MACADDR"+outputDO);

          logger.log(Level.ALL, SPMUtil.getSwitchName()+":-Going to delete OLD VLAN DATA from NCMSWITCHORTVLAN");
           try{
           Criteria cri2 = new Criteria(new Column("NCMSwitchPortVlan", "RESOURCEID"),resourceID,QueryConstants.EQUAL);
           outputDO.deleteRows("NCMSwitchPortVlan",cri2);
           }catch(Exception e){
           logger.log(Level.ALL, SPMUtil.getSwitchName()+":-....................EXCEPTION IN DELETEING OLD VLAN DATA.............");
           throw e;
           }
            logger.log(Level.ALL, SPMUtil.getSwitchName()+":-OLD VLAN Deleted");
            logger.log(Level.FINE, SPMUtil.getSwitchName()+":-After Deleting OLD VLAN:"+outputDO);
            // The clone is taken after generated values are filled, so portDO carries them.
            outputDO = DataAccess.fillGeneratedValues(outputDO);
            WritableDataObject portDO = (WritableDataObject)outputDO.clone();
            // portDO starts from the post-delete state with its recorded operations cleared, while
            // the uncleared object is kept as base data in the context.
            portDO.clearOperations();
            context.setSPMData(portDO );
            context.setSPMBaseData(outputDO);
            logger.log(Level.ALL, SPMUtil.getSwitchName()+":-portMacRetriver ({0})'s fillPortMacData() called at {1}", new Object[] {portMacRetreiver,System.currentTimeMillis()});
            portMacRetreiver.fillPortMacData(context, portDO);
            context.setSPMData(portDO);
            logger.log(Level.FINE, SPMUtil.getSwitchName()+":-after calling fillPortMacData() SPMDATA is : {0} ", outputDO);
            logger.log(Level.ALL, SPMUtil.getSwitchName()+":-portMacRetriever ({0})'s fillPortMacData() finished at{1}", new Object[]{interfaceRetreiver,System.currentTimeMillis()});
        }catch(Exception ex){
           logger.log(Level.SEVERE, SPMUtil.getSwitchName()+":-.............................EXCEPTION IN FILLSPMDATA.................................", ex);
           ex.printStackTrace();
           throw ex;
        }
    }

    public boolean checkValidity(SNMPDCContext context) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

         public SNMPDCContext generateDCContext() {
        return new SNMPDCContext();
    }
}
