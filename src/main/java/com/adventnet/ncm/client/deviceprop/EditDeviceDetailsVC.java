/*
 * Edits a managed device in two web steps. processPreRendering loads the device's topology and NCM
 * data, the device templates of its personality and three custom column values into request
 * attributes for the edit form. processEventInTxn then applies the submitted form in stages: host
 * name, IP address, model and OS fields, device template, system description and location, and
 * custom columns, each saved through the Persistence from getPersistence. msgKey is moved forward
 * before each risky stage, so a caught exception reports the stage that failed and the transaction
 * is marked for rollback. getDeviceDO and getSnmpConnectionSpecDO build the joined queries that
 * the IP-change path reads from.
 */
package com.adventnet.ncm.client.deviceprop;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.utils.AddResource;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

/**
* This class is responsible for updating Device Details, modifying DeviceModel.
*/
public class EditDeviceDetailsVC extends TxnViewController {

    /** Logger variable to write the log information. */
    private static Logger logger = Logger.getLogger( EditDeviceDetailsVC.class.getName() );

    /**
    * This method returns the Persistence.
    * @throws Exception
    * @return Persistence
    */
    private Persistence getPersistence() throws Exception {
        // Each caller fetches the Persistence from the lookup utility on demand; no instance is
        // kept in a field.
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        return persistence;
    }

    /**
     *This method provides Device details data object.
     * @param viewCtx - ViewContext Object.
     * @param request - HttpServletRequest Object.
     * @param response - HttpServletResponse Object.
     * @param viewUrl - String Object.
     * @throws Exception
     * @return String - Success action name
     */
    public String processPreRendering(ViewContext viewCtx,HttpServletRequest request,HttpServletResponse response,String viewUrl) throws Exception {

        Persistence persistence = getPersistence();
        String resid = request.getParameter("RESOURCEID");
        // A missing or non-numeric RESOURCEID parameter makes this constructor throw
        // NumberFormatException, so nothing is loaded or rendered.
        Long resourceId = new Long(resid);

        Row resourceRow = new Row("Resources");
        resourceRow.set("RESOURCEID", resourceId);
        // The personality name selects which topology tables getForPersonality reads for this
        // resource, and it is also passed to the page as DEVICETYPE.
        String persName = NCMServerUtil.getPersonality(resourceId);

        DataObject topoDO = persistence.getForPersonality(persName, resourceRow);

        DataObject ncmDO = NCMClientUtil.getInstance().getNCMData(resourceId);
        // Merging adds the NCM-side rows to the topology DataObject, so the form reads both from
        // the single DATA attribute, including the NCMPersonality row used next.
        topoDO.merge(ncmDO); 

        Long personalityID = (Long) topoDO.getFirstValue("NCMPersonality", "PERSONALITYID");

        // Collects every device template linked to the device's personality through
        // NCMDevicePersonality. The inner joins leave out templates with no personality mapping,
        // and the result becomes TEMPLATE_DO for the template choice.
        SelectQuery sq = new SelectQueryImpl(new Table("NCMDeviceTemplate"));
        sq.addSelectColumn(new Column("NCMDeviceTemplate","*"));
        sq.addJoin(new Join("NCMDeviceTemplate","NCMDevicePersonality",new String[] {"DEVICETEMPLATEID"},new String[] {"DEVICETEMPLATEID"},Join.INNER_JOIN));
        sq.addJoin(new Join("NCMDevicePersonality","NCMPersonality",new String[] {"PERSONALITYID"},new String[] {"PERSONALITYID"},Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("NCMPersonality","PERSONALITYID"),personalityID,QueryConstants.EQUAL));
        DataObject templateDO = persistence.get(sq);

        request.setAttribute("DATA", topoDO);
        request.setAttribute("DEVICETYPE", persName);
        request.setAttribute("TEMPLATE_DO", templateDO);

        //Device Tab Customization Entering the value for device custom columns into request 
        Criteria cri  = new Criteria(new Column("NCMResourceCustomColumn","RESOURCEID"),resourceId,QueryConstants.EQUAL);
        // The custom column values come back as one DataObject, and getRow then picks this
        // resource's row by the RESOURCEID criterion built above.
        DataObject cusDobj = NCMServerUtil.getResourceCustomColumnValues();
        Row res_row = cusDobj.getRow("NCMResourceCustomColumn", cri);

        // "[NA]" is the same placeholder processEventInTxn stores for blank custom values, so a
        // resource that never had a custom row displays like one whose values were cleared.
        String value1 = "[NA]";
        String value2 = "[NA]";
        String value3 = "[NA]";
        if(res_row!=null){
            value1 = (String) res_row.get("COLUMNVALUE1");
            value2 = (String) res_row.get("COLUMNVALUE2");
            value3 = (String) res_row.get("COLUMNVALUE3");
        }

        request.setAttribute("COLUMNVALUE1",value1);
        request.setAttribute("COLUMNVALUE2",value2);
        request.setAttribute("COLUMNVALUE3",value3);

        // All attributes are set before the base processPreRendering runs, and its return value is
        // passed through unchanged.
        return super.processPreRendering(viewCtx,request,response,viewUrl);
    }

    /**
    * This method returns Action Forward.
    * @param viewCtx - ViewContext
    * @param request - HttpServletRequest
    * @param response - HttpServletResponse
    * @param eventType - String
    * @return ActionForward
    * @throws Exception
    */
    public ActionForward processEventInTxn( ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType ) throws Exception {

        // Demo users are sent back to the root view with a restriction message before any
        // parameter is read or anything is changed.
        if(NCMClientUtil.isDemo(request.getUserPrincipal().getName())){
            NCMClientUtil.addMsg("ncm.DemoRestriction",false,request);
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        }
        
        Persistence persistence = getPersistence();

        Long resourceId = new Long(request.getParameter("RESOURCEID"));
        String hostName = request.getParameter("HOSTNAME");
        String ipaddress = request.getParameter("IPADDRESS");
        request.getParameter("DEVICE_TYPE");
        String osVersion = request.getParameter("OSVERSION");
        String modelNo = request.getParameter("MODEL").trim();
        String seriesNo = request.getParameter("SERIES").trim();    
        String systemDescription = request.getParameter("SYSTEMDESCRIPTION");
        String systemLocation = request.getParameter("SYSTEMLOCATION");
        // msgKey tracks the current stage and is reassigned before each one, so the catch block
        // reports the step that threw. For example, an exception while swapping the SNMP spec
        // leaves "ncm.ChangeIPAddressFailure".
        String msgKey = "ncm.deviceDetailsUpdateSuccess";
        String column1Value = request.getParameter("COLUMNNAME1").trim() ;
        String column2Value = request.getParameter("COLUMNNAME2").trim() ;
        String column3Value = request.getParameter("COLUMNNAME3").trim() ;
        
        String userName = request.getUserPrincipal().getName();
        String remoteipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());

        try {
                // deviceDO holds the Resources, NEInterface, NetworkElement and IPv4Address rows.
                // Edits to it stay in memory until the persistence.update after the IP branch.
                DataObject deviceDO = getDeviceDO(resourceId);
                msgKey = "ncm.ChangeHostNameFailure";
                
                Row resourceRow = deviceDO.getFirstRow("Resources");
                resourceRow.set("RESOURCENAME", hostName);
                deviceDO.updateRow(resourceRow);

                msgKey = "ncm.ChangeIPAddressFailure";
                
                NCMCredentialUtil credentialUtil = NCMCredentialUtil.getInstance();
                
                DataObject snmpCSpecDO = credentialUtil.getSnmpConnectionSpec(resourceId);
                Row snmpCSpecRow = snmpCSpecDO.getFirstRow("SnmpConnectionSpec");
                // The spec's ConnectionID doubles as the TransportParamsID of its IPParameters
                // row, which findRow below uses to locate the row holding the current address,
                // port and subnet mask.
                String oldSnmpCSpecName = (String) snmpCSpecRow.get("ConnectionID");
                logger.log(Level.FINEST, "Current SNMPConnectionSpec name = "+oldSnmpCSpecName);
                Row ipparamsRow = new Row("IPParameters");
                ipparamsRow.set("TransportParamsID",oldSnmpCSpecName);
                ipparamsRow = snmpCSpecDO.findRow(ipparamsRow);
                // The old community strings, SNMP version, port and subnet mask are captured so
                // that a spec for the new address keeps the same SNMP settings.
                String writeCommunity = (String) snmpCSpecRow.get("WriteCommunity");
                String readCommunity = (String) snmpCSpecRow.get("Community");
                Integer snmpVersion = (Integer) snmpCSpecRow.get("SnmpVersion");
                String oldIpAddress = (String) ipparamsRow.get("RemoteHost");
                Integer remotePort = (Integer) ipparamsRow.get("RemotePort");
                String subnetMask = (String) ipparamsRow.get("SubNetMask");

                // Only a changed address triggers the spec swap and renaming below. An unchanged
                // address leaves the SNMP and CLI settings untouched, and only the other edits are
                // persisted.
                if (!ipaddress.equals(oldIpAddress)) {
                    
                    AddResource addResourceUtil = AddResource.getInstance();
                    
                    // The first generated spec name for the new address is used when no spec
                    // exists yet; it is replaced if an unused spec is found.
                    String snmpCSpecName = (String) addResourceUtil.getSnmpCSpecNames(ipaddress).get(0);
                    
                    HashMap snmpCSpecMap = AddResource.getInstance().getSnmpConnectionSpecAvailability(ipaddress);
                    
                    // There are three outcomes. A spec for the address that another device already
                    // uses aborts with a duplicate message. An existing unused spec is reused and
                    // overwritten with the old settings. Otherwise a new spec is created from the
                    // captured values.
                    if((Boolean)snmpCSpecMap.get("IS_AVAILABLE")){
                        logger.log(Level.INFO, "SnmpConnectionSpec is already available in the inventory.");
                        if ((Boolean) snmpCSpecMap.get("IS_USED")){
                        	logger.log(Level.INFO, "SnmpConnectionSpec is available and used by some other device. So returning as such..." );
                        	msgKey = "ncm.ChangeIPAddress_DuplicateDeviceFailure";
	                    	NCMClientUtil.addMsg(msgKey, false, request);
	                    	// Returning here leaves deviceDO unsaved, so the host name set above
	                    	// is not written either.
	                    	return new ActionForward(WebViewAPI.getRootViewURL(request));	                    		
                    	}
                        snmpCSpecName = (String) snmpCSpecMap.get("CONNECTION_SPEC_NAME");
                        logger.log(Level.INFO, "Reusing the existing unused SnmpConnectionSpec="+snmpCSpecName);
                        
                        // getSnmpConnectionSpecDO returns the spec joined with its IPParameters
                        // row, so both rows are changed and saved in one persistence.update.
                        DataObject newSpecDO = getSnmpConnectionSpecDO(snmpCSpecName);
                        snmpCSpecRow = newSpecDO.getFirstRow("SnmpConnectionSpec");
                        ipparamsRow = newSpecDO.getFirstRow("IPParameters");
                        snmpCSpecRow.set("SnmpVersion", snmpVersion);
                        snmpCSpecRow.set("Community", readCommunity);
                        snmpCSpecRow.set("WriteCommunity", writeCommunity);
                        newSpecDO.updateRow(snmpCSpecRow);
                        ipparamsRow.set("RemoteHost", ipaddress);
                        ipparamsRow.set("RemotePort", remotePort);
                        ipparamsRow.set("SubNetMask", subnetMask);
                        newSpecDO.updateRow(ipparamsRow);
                        
                        persistence.update(newSpecDO);
                    }
                    else{
                        logger.log(Level.INFO, "Creating a new SnmpConnectionSpec="+snmpCSpecName);
                        HashMap map = new HashMap();
                        map.put("CONNECITON_SPEC_NAME", snmpCSpecName);
                        map.put("REMOTEHOST", ipaddress);
                        map.put("REMOTEPORT", remotePort);
                        map.put("SNMP_VERSION",snmpVersion);
                        map.put("READ_COMMUNITY", readCommunity);
                        map.put("WRITE_COMMUNITY", writeCommunity);
                        map.put("SUBNET_MASK", subnetMask);
                        
                        // The map carries the spec name, new address and captured settings from
                        // which createSnmpConnectionSpec builds the spec.
                        addResourceUtil.createSnmpConnectionSpec(map);
                    }

                    logger.log(Level.INFO, "Deleting old ResourceConnection info");
                    
                    // Every SnmpConnectionSpec row of the old spec DataObject is deleted and
                    // persisted, removing the old spec before the resource is linked to the chosen
                    // one.
                    Iterator itr = snmpCSpecDO.getRows("SnmpConnectionSpec");
                    while(itr.hasNext()) snmpCSpecDO.deleteRow((Row)itr.next());
                    persistence.update(snmpCSpecDO);
                    
                    logger.log(Level.INFO,"Populating new ResourceConnection info");
                    DataObject newSnmpCSpecDO = new WritableDataObject();
                    // The new ResourceConnection row links the resource to the chosen spec name,
                    // whether that spec was reused or newly created.
                    Row resourceConRow = new Row("ResourceConnection");
                    resourceConRow.set("RESOURCEID",resourceId);
                    resourceConRow.set("CONNECTIONSPECID",snmpCSpecName);
                    newSnmpCSpecDO.addRow(resourceConRow);
                    persistence.add(newSnmpCSpecDO);


                    logger.log(Level.INFO,"Updating the NEInterface table info");
                    // The interface and network element names follow the address, so both are set
                    // to the new address string.
                    Row neInterfaceRow = deviceDO.getFirstRow("NEInterface");
                    neInterfaceRow.set("INTERFACENAME", ipaddress);
                    deviceDO.updateRow(neInterfaceRow);
                    
                    Row neRow = deviceDO.getFirstRow("NetworkElement");
                    neRow.set("NETWORKELEMENTNAME", ipaddress);
                    deviceDO.updateRow(neRow);

                    logger.log(Level.INFO,"Modifying the Interface name");
                    // The interface has its own Resources row, keyed by the NEInterface
                    // RESOURCEID. That row is loaded, renamed to "IF_" followed by the new
                    // address, and saved at once, unlike the deviceDO rows.
                    Row interfaceRow = new Row("Resources");
                    interfaceRow.set("RESOURCEID", neInterfaceRow.get("RESOURCEID"));
                    DataObject interfaceDO = persistence.get("Resources", interfaceRow);
                    interfaceRow = interfaceDO.findRow(interfaceRow);
                    interfaceRow.set("RESOURCENAME", "IF_"+ipaddress);
                    interfaceDO.updateRow(interfaceRow);
                    persistence.update(interfaceDO);

                    logger.log(Level.INFO,"Modifying the IPv4Address info");
                    Row ipv4addressRow = deviceDO.getFirstRow("IPv4Address");
                    ipv4addressRow.set("ADDRESS", ipaddress);
                    deviceDO.updateRow(ipv4addressRow);

                    logger.log(Level.INFO,"Modifying the CLITransportParameters info");
                    DataObject cliCSpecDO = credentialUtil.getCLIConnectionSpec(resourceId);
                    Iterator iter = cliCSpecDO.getRows("CLITransportParameters");
                    Row currentRow;
                    String propName;
                    // Only the first CLITransportParameters row whose PropertyName is "RemoteHost"
                    // is changed and saved, after which the loop stops. If no such row exists, the
                    // CLI spec is left as it is.
                    while (iter.hasNext()){
                        currentRow = (Row) iter.next();
                        propName = (String) currentRow.get("PropertyName");
                        if (propName.equals("RemoteHost")) {
                            currentRow.set("PropertyValue", ipaddress);
                            cliCSpecDO.updateRow(currentRow);
                            persistence.update(cliCSpecDO);
                            break;
                        }
                    }
                }
                else{
                    logger.log(Level.FINEST, "IPAddress is not changed. So returning as such....");
                }
                
                logger.finest("DeviceDO before updating : "+deviceDO);
                // Saves the host name and, after an address change, the NEInterface,
                // NetworkElement and IPv4Address edits in one call.
                persistence.update(deviceDO);

                // From here on, failures report the general details key, which the catch block
                // turns into its failure form.
                msgKey = "ncm.deviceDetailsUpdateSuccess";
                
                Row ncmResource = new Row("NCMResource");
                ncmResource.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                DataObject resourceDO = persistence.get("NCMResource", ncmResource);
                // Series, model and OS version are applied in memory here but saved only by the
                // later update of resourceDO, after the template stage.
                resourceDO.set("NCMResource", "SERIES", seriesNo);
                resourceDO.set("NCMResource", "MODEL", modelNo);
                resourceDO.set("NCMResource", "OSVERSION", osVersion);


                String oldDeviceTempName = request.getParameter("OLD_TEMPLATE_NAME");
                String newDeviceTempName = request.getParameter("NEW_TEMPLATE_NAME");

                // A different template name re-points the resource to that template's ID, sets its
                // state holder STATUS to NOTREADY and its credential validity to false, and
                // switches the message to the model-update one.
                if(!oldDeviceTempName.equals(newDeviceTempName)){
                    
                    msgKey = "ncm.deviceModelUpdateSuccess";

                    // The template is looked up by name, and the inner joins require it to be
                    // mapped to a personality. The first DEVICETEMPLATEID found is taken.
                    SelectQuery sq = new SelectQueryImpl(new Table("NCMDeviceTemplate"));
                    sq.addSelectColumn(new Column("NCMDeviceTemplate","*"));
                    sq.addJoin(new Join("NCMDeviceTemplate","NCMDevicePersonality",new String[] {"DEVICETEMPLATEID"},new String[] {"DEVICETEMPLATEID"},Join.INNER_JOIN));
                    sq.addJoin(new Join("NCMDevicePersonality","NCMPersonality",new String[] {"PERSONALITYID"},new String[] {"PERSONALITYID"},Join.INNER_JOIN));
                    sq.setCriteria(new Criteria(new Column("NCMDeviceTemplate","TEMPLATENAME"), newDeviceTempName,QueryConstants.EQUAL));

                    DataObject templateDO = persistence.get(sq);

                    Long deviceTemplateId = (Long)templateDO.getFirstValue("NCMDeviceTemplate","DEVICETEMPLATEID");

                    sq = new SelectQueryImpl(new Table("NCMResourcesInfo"));
                    sq.addSelectColumn(new Column("NCMResourcesInfo","*"));
                    sq.addSelectColumn(new Column("NCMResourceStateHolder", "*"));
                    sq.addSelectColumn(new Column("NCMCredentialValidity", "*"));

                    // Inner joins on RESOURCEID load the resource's info, state and credential
                    // validity rows together, so all three are saved in one update.
                    sq.addJoin(new Join("NCMResourcesInfo", "NCMResourceStateHolder", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
                    sq.addJoin(new Join("NCMResourceStateHolder", "NCMCredentialValidity", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));

                    Criteria criteria = new Criteria(new Column("NCMResourcesInfo","RESOURCEID"),resourceId, QueryConstants.EQUAL);
                    sq.setCriteria(criteria);
                    DataObject dataObject = persistence.get(sq);
                    Row row1 = dataObject.getFirstRow("NCMResourcesInfo");
                    row1.set("DEVICETEMPLATEID", deviceTemplateId);
                    Row row2 = dataObject.getFirstRow("NCMResourceStateHolder");
                    row2.set("STATUS", "NOTREADY");
                    Row row3 = dataObject.getFirstRow("NCMCredentialValidity");
                    row3.set("VALIDITY", new Boolean(false) );
                    dataObject.updateRow(row1);
                    dataObject.updateRow(row2);
                    dataObject.updateRow(row3);
                    persistence.update(dataObject);
                }

                logger.finest("Resource DO before updating : "+resourceDO);
                persistence.update(resourceDO);

                ncmResource = new Row("NEDetails");
                ncmResource.set("RESOURCEID", resourceRow.get("RESOURCEID"));
                // resourceDO is reused for the NEDetails row because the NCMResource changes were
                // already saved just above.
                resourceDO = persistence.get("NEDetails", ncmResource);
                resourceDO.set("NEDetails", "SYSTEMDESCRIPTION", systemDescription);
                resourceDO.set("NEDetails", "SYSTEMLOCATION", systemLocation);

                persistence.update(resourceDO);

                //Device Tab Customization - Adding new colummn name and its value to database.
                Criteria cri  = new Criteria(new Column("NCMResourceCustomColumn","RESOURCEID"),resourceId,QueryConstants.EQUAL);
                DataObject cusDobj = NCMServerUtil.getResourceCustomColumnValues(); 
                // As in processPreRendering, getRow picks this resource's custom row. When none
                // exists, a new row is built and added rather than updated.
                Row res_row = cusDobj.getRow("NCMResourceCustomColumn", cri);
                boolean res_row_null_check = false;
                if(res_row == null){
                    res_row = new Row("NCMResourceCustomColumn");
                    res_row.set("RESOURCEID", resourceId);
                    res_row_null_check=true;
                }
                
                // The values were trimmed when read, so empty or whitespace-only input is stored
                // as the "[NA]" placeholder that processPreRendering also shows.
                if("".equalsIgnoreCase(column1Value))
                    column1Value= "[NA]" ;
                
                if("".equalsIgnoreCase(column2Value))
                    column2Value= "[NA]" ;
                
                if("".equalsIgnoreCase(column3Value))
                    column3Value= "[NA]" ;

                res_row.set("COLUMNVALUE1",column1Value);
                res_row.set("COLUMNVALUE2",column2Value);
                res_row.set("COLUMNVALUE3",column3Value);

             
                if(res_row_null_check){
                    cusDobj.addRow(res_row);
                }
                else{
                    cusDobj.updateRow(res_row);
                }
                persistence.update(cusDobj);


                NCMClientUtil.addMsg( msgKey, true, request );
                // The audit entry is written only after every stage succeeds, and it carries the
                // submitted host name in its message.
                ImportUsersUtil.userAudit(userName, "N/A", remoteipAddress, "", I18N.getMsg("ncm.deviceprop.editdevice.details", new Object[] { hostName }));
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while editing device details ", e);
        	// Stage keys such as "ncm.ChangeHostNameFailure" are used as they stand; a key ending
        	// in "Success" is converted to its failure form first.
        	if (msgKey.endsWith("Success")) msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            NCMClientUtil.addMsg( msgKey, false, request );
            // Earlier stages may already have called persistence.update before the failing one, so
            // the enclosing transaction is marked for rollback.
            NCMClientUtil.markTransactionForRollback();
        }
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
    
    /**
    * This method returns SNMPConnectionSpec data object.
    * @param cspecName
    * @throws Exception
    * @return DataObject
    */
	private DataObject getSnmpConnectionSpecDO(String cspecName) throws Exception{
        SelectQuery sq = new SelectQueryImpl(new Table("SnmpConnectionSpec"));
        sq.addSelectColumn(new Column("SnmpConnectionSpec", "*"));
        sq.addSelectColumn(new Column("IPParameters", "*"));

        // The join matches ConnectionID to TransportParamsID, the same pairing findRow relies on
        // in processEventInTxn, so the result holds the spec row and its IPParameters row.
        Join join = new Join("SnmpConnectionSpec","IPParameters", new String[] {"ConnectionID"}, new String[] {"TransportParamsID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        Criteria cri  = new Criteria(new Column("SnmpConnectionSpec","ConnectionID"),cspecName,QueryConstants.EQUAL);
        sq.setCriteria(cri);
        return getPersistence().get(sq);
	}

    /**
    *This method returns Device Data Object.
     * @param resourceId
     * @throws Exception
     * @return DataObject
     */
    private DataObject getDeviceDO(Long resourceId) throws Exception {

        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("Resources","*"));
        sq.addSelectColumn(new Column("IPv4Address","*"));
        sq.addSelectColumn(new Column("NEContext","*"));
        sq.addSelectColumn(new Column("NetworkElement","*"));
        sq.addSelectColumn(new Column("NEInterface","*"));
        

        // Inner joins through NEComponent (resource ID as NETWORKELEMENTID) to NEInterface and
        // IPv4Address mean a device without an interface carrying an IPv4 address yields no rows.
        // NEComponent is joined but not selected. The left-joined NEContext and NetworkElement may
        // be absent without dropping the device row.
        Join join = new Join("Resources","NEComponent", new String[] {"RESOURCEID"}, new String[] {"NETWORKELEMENTID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        join = new Join("NEComponent","NEInterface", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join);


        join = new Join("NEInterface","IPv4Address", new String[] {"NEINTERFACEADDRESSID"}, new String[] {"ADDRESSID"}, Join.INNER_JOIN);
        sq.addJoin(join);

        // Created an out join for NEContext.
        join = new Join("Resources","NEContext", new String[] {"RESOURCEID"}, new String[] {"NETWORKELEMENTID"}, Join.LEFT_JOIN);
        sq.addJoin(join);
        
	// Created an out join for NetworkElement.
                join = new Join("Resources","NetworkElement", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN);
                sq.addJoin(join);


        Criteria criteria = new Criteria(new Column("Resources","RESOURCEID"),resourceId, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        return getPersistence().get(sq);
    }
}
