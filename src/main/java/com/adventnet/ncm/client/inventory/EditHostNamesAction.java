/*
 * Handles four Struts form submissions, chosen by the mapping name, that rename or re-address
 * inventory devices in the persistence store. An upload step parses lines of "IP name" pairs,
 * looks up the resources whose IPv4 address is in the file, and puts the matches and parsed map in
 * request attributes for the next view. A later submit writes edited display names back to
 * Resources rows from indexed request parameters. Two more paths either reverse-resolve a device
 * IP into its resource name (getDNSName) or forward-resolve the resource name into a new IP
 * (getIpAddress). The IP path swaps the SNMP connection spec and rewrites the interface, network
 * element, IPv4 and CLI host values.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.devicemgmt.utils.AddResource;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;

/**
 * Holds no request state in fields. Every branch works from request parameters and locals, and
 * each helper fetches persistence afresh.
 */
public class EditHostNamesAction extends Action {

    /**
     * Shared by all requests and by the static helpers, which log failures here instead of
     * rethrowing them.
     */
    private static Logger logger = Logger.getLogger(EditHostNamesAction.class.getName());

    /**
     * Chooses the branch by mapping.getName(). The DNS and IP branches, and any unmatched mapping
     * name, all end at the final sendResponse with success true and an empty message; their
     * outcome is carried only by the messages added with addMsg.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        new Boolean(
                request.getParameter("IS_FILE_UPLOAD"))
                .booleanValue();
        // forwardurl1 is the forward target passed to sendResponse when upload validation
        // succeeds.
        String forwardurl1 = null, forwardurl2 = null;
        boolean containsMatchedDevices = false;
        // Upload path: parse the file, match its IP addresses against inventory, and report
        // whether any device matched.
        if (mapping.getName().equals("EditHostNamesFileUploadForm")) {
            forwardurl1 = request.getParameter("fwdurl1");
            forwardurl2 = request.getParameter("fwdurl2");
            // isSuccessMsg ends false on any exception or when no Resources row matched.
            // isInvalidFile separates a parse failure from an empty match so the right message is
            // chosen below.
            boolean isSuccessMsg = true;
            boolean isInvalidFile = false;
            // Demo users are refused before the uploaded file is read.
            if (NCMClientUtil.isDemo(request.getUserPrincipal().getName())) {
                NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
                return WebViewAPI.sendResponse(request, response, false, "This Operation is disabled for online demo", null, null);
            }

            try {
                DynaActionForm imageForm = (DynaActionForm) form;
                Map params = imageForm.getMap();
                // The file is taken out of the form map under this key and read as a stream by
                // validateImportEditHostNamesFile.
                FormFile formFile = (FormFile) params.remove("IMPORT_EDITHOSTNAMES_FILE_CONTENT");
                InputStream fileContents = formFile.getInputStream();
                HashMap map = null;
                try {
                    map = validateImportEditHostNamesFile(fileContents);   //It returns the validated hostnames.
                } catch (Exception ex) {
                    // Flags the failure as a file-format problem, then rethrows so the outer catch
                    // also clears isSuccessMsg.
                    isInvalidFile = true;
                    throw ex;
                }

                int devCount = ((Integer) map.get("DEVICE_COUNT")).intValue();

                // Starts from the resource query supplied by NCMUserMgmtUtil and adds every column
                // of NEComponent, NEInterface and IPv4Address. The returned DataObject then
                // carries each matched resource's interface address as well.
                SelectQuery queryImpl = NCMUserMgmtUtil.getInstance().getResourceSelectQuery(false);
                queryImpl.addSelectColumn(new Column("NEComponent", "*"));
                queryImpl.addSelectColumn(new Column("NEInterface", "*"));
                queryImpl.addSelectColumn(new Column("IPv4Address", "*"));


                HashMap fileContentMap = (HashMap) map.get("FILE_CONTENT");
                ArrayList ipAddressList = new ArrayList();

                for (Iterator itr = fileContentMap.keySet().iterator(); itr.hasNext(); ) {
                    ipAddressList.add(itr.next());
                }


                // IN criteria over all file addresses. Addresses with no device in inventory just
                // yield no rows rather than an error.
                Criteria criteria = new Criteria(new Column("IPv4Address", "ADDRESS"), ipAddressList.toArray(new String[ipAddressList.size()]), QueryConstants.IN);
                queryImpl.setCriteria(criteria);
                DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
                // Both attributes stay on the request for the view reached through forwardurl1:
                // the matched rows and the parsed file map with its count.
                request.setAttribute("RESOURCE_DO", dobj);
                request.setAttribute("HASHMAP_CONTENTS", map);
                // containsTable is false when no resource matched any address in the file, which
                // sends the flow to the "No matching device found." message.
                isSuccessMsg = dobj.containsTable("Resources");
                if (isSuccessMsg) {
                    int deviceCount = 0;
                    // The counter advances in the loop's update clause, so each Resources row
                    // counts once; three matched devices give MATCHED_DEVICE_COUNT 3.
                    for (Iterator itr1 = dobj.getRows("Resources"); itr1.hasNext();deviceCount++) {
                        Row resRow = (Row) itr1.next();
                    }
                    request.setAttribute("MATCHED_DEVICE_COUNT", new Integer(deviceCount));
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in BulkEditHostNames ", e);
                isSuccessMsg = false;
            }
            String msg = null;

            // Success responds true and forwards to fwdurl1. Failure adds a generic message and
            // then a specific one, and responds false with no forward.
            if (isSuccessMsg) {
                msg = "The entries are in the correct format";
                logger.log(Level.FINEST, "EditHostName file entries are proper.");
                NCMClientUtil.addMsg(msg, true, request);
                return WebViewAPI.sendResponse(request, response, true, msg, null, forwardurl1);
            } else {
                msg = "The entries are not entered in the correct format";
                NCMClientUtil.addMsg(msg, false, request);
                if (isInvalidFile)
                    msg = "The file entries are not in proper format.";
                else
                    msg = "No matching device found.";
                NCMClientUtil.addMsg(msg, false, request);
                logger.log(Level.FINE, "HOST NAMES TO BE EDITED ARE NOT PROVIDED IN THE CORRECT FORMAT:: ");
                return WebViewAPI.sendResponse(request, response, false, msg, null, null);
            }

        } else if (mapping.getName().equals("EditHostNamesActionForm")) {

            // Name-edit path: applies the submitted display names to Resources.RESOURCENAME for
            // each listed resource id.
            String displayname = null;
            String noOfdevices = null;
            boolean isSuccess = true;
            String msgKey = "ncm.ImportEditHostNamesSuccess";
            DataObject dobj = null;
            Row res_row = null;
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            ArrayList resourceIdList = new ArrayList();
            Map resourcesMap = new HashMap();
            // DEVICE_COUNT_JSP gives n, and the RESOURCEID_i and DISPLAYNAME_i parameters are read
            // for i from 0 to n-1. A missing or non-numeric count or id throws here, outside the
            // try, and leaves execute.
            noOfdevices = request.getParameter("DEVICE_COUNT_JSP");
            request.getParameter("RESOURCEID_0");
            for (int i = 0; i < Integer.parseInt(noOfdevices); i++) {
                resourceIdList.add(new Long(request.getParameter("RESOURCEID_" + i)));
                // Keyed by resource id, so if an id is repeated its last DISPLAYNAME wins, while
                // resourceIdList keeps both copies for the IN query.
                resourcesMap.put(new Long(request.getParameter("RESOURCEID_" + i)), request.getParameter("DISPLAYNAME_" + i));

            }
            Long[] resourceIdArray = (Long[]) resourceIdList.toArray(new Long[resourceIdList.size()]);

            // Loads the Resources rows for all submitted ids in one query, so each row can be
            // found and changed in memory.
            Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceIdArray, QueryConstants.IN);
            SelectQuery queryImpl = NCMUserMgmtUtil.getInstance().getResourceSelectQuery(false);
            queryImpl.addSelectColumn(new Column("Resources", "*"));
            queryImpl.setCriteria(criteria);
            DataObject dobj1 = NCMLookupUtil.getInstance().getPersistence().get(queryImpl);


            try {
                Iterator it = resourcesMap.keySet().iterator();

                // Each id is located through a key-only template row, renamed and marked updated.
                // The single persistence.update after the loop writes all of them.
                while (it.hasNext()) {
                    Object key = it.next();
                    res_row = new Row("Resources");
                    res_row.set("RESOURCEID", key);
                    res_row = dobj1.findRow(res_row);
                    res_row.set("RESOURCENAME", resourcesMap.get(key));

                    dobj1.updateRow(res_row);


                }


                persistence.update(dobj1);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception thrown while updating the database", e);
                isSuccess = false;
                msgKey = NCMClientUtil.getInstance().removeSuccessWithFailure(msgKey);

            }


            NCMClientUtil.addMsg(msgKey, isSuccess, request);
            // Unlike the other branches, this one returns a forward to the root view URL instead
            // of a sendResponse reply.
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        } else if (mapping.getName().equals("UpdateDNSActionForm")) {
            logger.log(Level.SEVERE, "Update Dns is here");
            String msgKey = "ncm.UpdateDNSSuccess";
            Long[] resourceIds = null;
            boolean isSuccessMsg = true;
            try {
                // With no RESOURCEID_JSP values nothing is resolved, and the success message is
                // still added.
                if (request.getParameterValues("RESOURCEID_JSP") != null) {
                    resourceIds = getAsArray(request.getParameterValues("RESOURCEID_JSP"));
                    for (int i = 0; i < resourceIds.length; i++) {
                        getDNSName(resourceIds[i].toString());
                    }
                }
            } catch (Exception exp) {
                msgKey = "ncm.UpdateDNSFailure";
                isSuccessMsg = false;

                logger.log(Level.SEVERE, "Exception in resolving dns if condition" + exp.getCause());
            }
            NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        } else if (mapping.getName().equals("UpdateIpAddressActionForm")) {
            String userName1 = request.getUserPrincipal().getName();
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            String msgKey = "ncm.UpdateIpAddressSuccess";
            Long[] resourceIds = null;
            boolean isSuccessMsg = true;
            try {
                if (request.getParameterValues("RESOURCEID_JSP") != null) {
                    resourceIds = getAsArray(request.getParameterValues("RESOURCEID_JSP"));
                    for (int i = 0; i < resourceIds.length; i++) {
                        getIpAddress(resourceIds[i].toString(), userName1);
                    }
                } else {
                    SelectQuery sq1 = new SelectQueryImpl(new Table("NCMResource"));
                    sq1.addSelectColumn(new Column("NCMResource", "*"));
                    DataObject dobj1 = persistence.get(sq1);
                    for (Iterator itr = dobj1.getRows("NCMResource"); itr.hasNext(); ) {
                        Row ddRow = (Row) itr.next();
                        String resourceId = ddRow.get("RESOURCEID").toString();
                        getIpAddress(resourceId, userName1);
                    }
                }
            } catch (Exception exp) {
                msgKey = "ncm.UpdateIpAddressFailure";
                isSuccessMsg = false;
                NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);

                logger.log(Level.FINER, "Exception in resolving ipaddress if condition" + exp.getCause());
            }
            // Added on every pass through this branch, with isSuccessMsg as its flag.
            NCMClientUtil.addMsg("IpAddress update scheduled successfully ..", isSuccessMsg, request);
        }
        return WebViewAPI.sendResponse(request, response, true, "", null);
    }

    /**
     * Converts the string ids to Long in order; a non-numeric value throws NumberFormatException,
     * and an empty input gives an empty array.
     */
    public static Long[] getAsArray(String[] res_ids) {
        Long[] arr = new Long[res_ids.length];
        for (int i = 0; i < res_ids.length; i++) {
            arr[i] = new Long(res_ids[i]);
        }
        return arr;
    }

    /**
     * Finds the device's address through IPv4Address, NEInterface and NEComponent, where
     * NEComponent.NETWORKELEMENTID equals the resource id. It reverse-resolves that address and
     * stores the result as RESOURCENAME. Any failure is wrapped in a RuntimeException so the DNS
     * branch's catch reports failure.
     */
    private void getDNSName(String resourceId) {
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            String ipAddress = null;
            SelectQuery sq = new SelectQueryImpl(new Table("IPv4Address"));
            sq.addSelectColumn(new Column("IPv4Address", "*"));
            Join join = new Join("IPv4Address", "NEInterface", new String[]{"ADDRESSID"}, new String[]{"NEINTERFACEADDRESSID"}, Join.INNER_JOIN);
            sq.addJoin(join);
            Join join1 = new Join("NEInterface", "NEComponent", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
            sq.addJoin(join1);
            Criteria criteria = new Criteria(new Column("NEComponent", "NETWORKELEMENTID"), resourceId, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            DataObject ncmDO = persistence.get(sq);
            // With several interfaces only the first returned address is used for the lookup.
            ipAddress = (String) ncmDO.getFirstValue("IPv4Address", "ADDRESS");
            String dnsName = NCMServerUtil.reverseDns(ipAddress);

            // The Resources row is fetched separately from the address query, so only that row is
            // in the DataObject passed to update.
            SelectQuery sq1 = new SelectQueryImpl(new Table("Resources"));
            Criteria cri1 = new Criteria(new Column("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
            sq1.setCriteria(cri1);
            sq1.addSelectColumn(new Column("Resources", "*"));

            DataObject dobj1 = persistence.get(sq1);
            Row oneRow = null;
            oneRow = dobj1.getFirstRow("Resources");
            oneRow.set("RESOURCENAME", dnsName);
            dobj1.updateRow(oneRow);
            persistence.update(dobj1);
            logger.log(Level.SEVERE, "Data base Updated with latest DNS Name");

        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in resolving dns getdns" + exp.getCause());
            throw new RuntimeException(exp);
        }

    }


    /**
     * Forward-resolves the resource's RESOURCENAME and acts only when the resolved IP differs from
     * the RemoteHost of the current SNMP spec. Every exception is logged and recorded as a
     * failed-operation audit entry for userName rather than thrown, so callers continue with the
     * next resource.
     */
    public static void getIpAddress(String resourceId, String userName) {
        String dnsName = null;
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            DataObject deviceDO = getDeviceDO(Long.parseLong(resourceId));
            NCMCredentialUtil credentialUtil = NCMCredentialUtil.getInstance();
            DataObject snmpCSpecDO = credentialUtil.getSnmpConnectionSpec(Long.valueOf(Long.parseLong(resourceId)));
            // The current spec is identified by ConnectionID, and its IPParameters row is found by
            // matching TransportParamsID to that same name.
            Row snmpCSpecRow = snmpCSpecDO.getFirstRow("SnmpConnectionSpec");
            String oldSnmpCSpecName = (String) snmpCSpecRow.get("ConnectionID");

            logger.log(Level.FINEST, "Current SNMPConnectionSpec name = " + oldSnmpCSpecName);

            Row ipparamsRow = new Row("IPParameters");
            ipparamsRow.set("TransportParamsID", oldSnmpCSpecName);
            ipparamsRow = snmpCSpecDO.findRow(ipparamsRow);

            // Version, communities, port and mask are kept so the replacement spec gets the same
            // credentials for the new host.
            String writeCommunity = (String) snmpCSpecRow.get("WriteCommunity");
            String readCommunity = (String) snmpCSpecRow.get("Community");
            Integer snmpVersion = (Integer) snmpCSpecRow.get("SnmpVersion");
            String oldIpAddress = (String) ipparamsRow.get("RemoteHost");
            Integer remotePort = (Integer) ipparamsRow.get("RemotePort");
            String subnetMask = (String) ipparamsRow.get("SubNetMask");
            dnsName = (String) deviceDO.getFirstValue("Resources", "RESOURCENAME");
            // An unresolvable name throws here, which leads to the "Unknown Host" audit record in
            // the catch below.
            InetAddress addr = InetAddress.getByName(dnsName);
            String ipaddress = addr.getHostAddress();
            // When the resolved address equals the stored RemoteHost, nothing in the database
            // changes.
            if (!(ipaddress.equals(oldIpAddress))) {
                //Check for an existing SnmpConnectionSpec with the specified parameters.
                //If it is exist then use that for further operation
                //If it is not exist, create a new SnmpConnectionSpec  

                AddResource addResourceUtil = AddResource.getInstance();
                // Candidate name for a new spec at this address, taken from the first entry
                // returned by getSnmpCSpecNames and used only when no spec exists yet.
                String snmpCSpecName = (String) addResourceUtil.getSnmpCSpecNames(ipaddress).get(0);
                HashMap snmpCSpecMap = AddResource.getInstance().getSnmpConnectionSpecAvailability(ipaddress);
                // Three outcomes: a spec exists and another device uses it, so return without
                // changes; a spec exists unused, so reuse it with this device's credentials; or no
                // spec exists, so create one.
                if (((Boolean) snmpCSpecMap.get("IS_AVAILABLE"))) {
                    logger.log(Level.INFO, "SnmpConnectionSpec is already available in the inventory.");
                    if (((Boolean) snmpCSpecMap.get("IS_USED"))) {
                        logger.log(Level.INFO, "SnmpConnectionSpec is available and used by some other device. So returning as such...");
                        return;
                    }

                    snmpCSpecName = (String) snmpCSpecMap.get("CONNECTION_SPEC_NAME");
                    logger.log(Level.INFO, "Reusing the existing unused SnmpConnectionSpec=" + snmpCSpecName);
                    DataObject newSpecDO = getSnmpConnectionSpecDO(snmpCSpecName);
                    snmpCSpecRow = newSpecDO.getFirstRow("SnmpConnectionSpec");
                    ipparamsRow = newSpecDO.getFirstRow("IPParameters");
                    // Copies the old spec's SNMP version and communities onto the reused spec
                    // before saving it.
                    snmpCSpecRow.set("SnmpVersion", snmpVersion);
                    snmpCSpecRow.set("Community", readCommunity);
                    snmpCSpecRow.set("WriteCommunity", writeCommunity);
                    newSpecDO.updateRow(snmpCSpecRow);
                    ipparamsRow.set("RemoteHost", ipaddress);

                    persistence.update(newSpecDO);
                } else {
                    logger.log(Level.INFO, "Creating a new SnmpConnectionSpec=" + snmpCSpecName);
                    HashMap map = new HashMap();
                    map.put("CONNECITON_SPEC_NAME", snmpCSpecName);
                    map.put("REMOTEHOST", ipaddress);
                    map.put("REMOTEPORT", remotePort);
                    map.put("SNMP_VERSION", snmpVersion);
                    map.put("READ_COMMUNITY", readCommunity);
                    map.put("WRITE_COMMUNITY", writeCommunity);
                    map.put("SUBNET_MASK", subnetMask);
                    addResourceUtil.createSnmpConnectionSpec(map);
                }
                // Every SnmpConnectionSpec row in the old DataObject is deleted and saved. A new
                // ResourceConnection row then links the resource to snmpCSpecName.
                Iterator itr = snmpCSpecDO.getRows("SnmpConnectionSpec");
                //getting old snmp specification deleting it.
                while (itr.hasNext()) {
                    Row oRow = (Row) itr.next();
                    snmpCSpecDO.deleteRow(oRow);
                } //setting the created snmp spec to the resource
                persistence.update(snmpCSpecDO);
                DataObject newSnmpCSpecDO = new WritableDataObject();
                Row resourceConRow = new Row("ResourceConnection");
                resourceConRow.set("RESOURCEID", resourceId);
                resourceConRow.set("CONNECTIONSPECID", snmpCSpecName);
                newSnmpCSpecDO.addRow(resourceConRow);
                persistence.add(newSnmpCSpecDO);

                // Interface and network element names are set to the new IP in deviceDO, which is
                // saved only at the end of the method.
                Row neInterfaceRow = deviceDO.getFirstRow("NEInterface");
                neInterfaceRow.set("INTERFACENAME", ipaddress);
                deviceDO.updateRow(neInterfaceRow);

                Row neRow = deviceDO.getFirstRow("NetworkElement");
                neRow.set("NETWORKELEMENTNAME", ipaddress);
                deviceDO.updateRow(neRow);

                Row interfaceRow = new Row("Resources");
                interfaceRow.set("RESOURCEID", neInterfaceRow.get("RESOURCEID"));
                DataObject interfaceDO = persistence.get("Resources", interfaceRow);
                interfaceRow = interfaceDO.findRow(interfaceRow);
                interfaceRow.set("RESOURCENAME", "IF_" + ipaddress);
                interfaceDO.updateRow(interfaceRow);
                persistence.update(interfaceDO);

                Row ipv4addressRow = deviceDO.getFirstRow("IPv4Address");
                ipv4addressRow.set("ADDRESS", ipaddress);
                deviceDO.updateRow(ipv4addressRow);

                // Only the first CLITransportParameters row named RemoteHost gets the new address;
                // the loop stops after saving it.
                DataObject cliCSpecDO = credentialUtil.getCLIConnectionSpec(Long.parseLong(resourceId));
                Iterator iter = cliCSpecDO.getRows("CLITransportParameters");
                while (iter.hasNext()) {
                    Row currentRow = (Row) iter.next();
                    String propName = (String) currentRow.get("PropertyName");
                    if (propName.equals("RemoteHost")) {
                        currentRow.set("PropertyValue", ipaddress);
                        cliCSpecDO.updateRow(currentRow);
                        persistence.update(cliCSpecDO);
                        break;
                    }
                }
                logger.log(Level.SEVERE, "Data base Updated with latest IPaddress" + ipaddress);

                // Saves the interface, network element and IPv4 address changes made above, after
                // the SNMP and CLI changes are already stored.
                persistence.update(deviceDO);

            } else {
                logger.log(Level.INFO, "Both new and old ipaddress are same :: " + ipaddress);
            }
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception in getting ipAddress for Host  : " + dnsName + " " + exp.getMessage());
            try {
                NCMAudit.getInstance().addOperationAuditRecord(Long.valueOf(Long.parseLong(resourceId)), "Ipaddress Update Failed", "FAILURE", userName, "Update IpAddress Failed - Unknown Host : " + dnsName);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to add audit record for Host : " + dnsName);
            }
        }

    }


    public HashMap validateImportEditHostNamesFile(InputStream fileContents)
            throws Exception {
        BufferedReader br = null;
        HashMap map = new HashMap();
        int count = 0;
        List autoIdentities = new LinkedList();
        HashMap fileContentMap = new HashMap();
        boolean containsEmptyLine = false;
        try {
            br = new BufferedReader(new InputStreamReader(
                    fileContents));
            String entries = br.readLine();
            while (entries != null) {
                entries = entries.trim();
                // Blank lines are skipped and are not counted.
                if (entries.length() == 0) {
                    containsEmptyLine = true;
                    entries = br.readLine();
                    continue;
                }
                String[] components = entries.split(" ");
                if (components.length != 2) {
                    logger.log(Level.SEVERE,
                            "Wrong EditHostName file entry : " + entries);
                    throw new NCMException("Hostnames are not provided in the correct format");
                }
                // A repeated IP overwrites the earlier name but still raises count, so
                // DEVICE_COUNT can exceed the map size.
                fileContentMap.put(components[0], components[1]);
                count++;
                entries = br.readLine();
            }

            // A file with no valid lines, whether empty or all blank, is rejected.
            if ((count == 0) || (count == 0 && containsEmptyLine)) {
                logger.log(Level.SEVERE,
                        "INVALID EditHostName file");
                throw new NCMException(
                        "Either the file is empty or the " +
                                "Edit HOST Names information are not proper");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,
                    "Exception while accessing the EditHostNames input file stream.", e);
            // Rethrown after logging so the upload branch can mark the file invalid.
            throw e;
        } finally {

            // The reader, and with it the uploaded stream, is closed on both success and failure.
            try {
                br.close();
            } catch (Exception e1) {
                logger.log(Level.SEVERE,
                        "Exception while closing the file stream", e1);
            }
            br = null;
        }
        map.put("DEVICE_COUNT", new Integer(count));
        map.put("FILE_CONTENT", fileContentMap);
        return map;
    }


    /**
     * Loads a device's Resources row with its interface, IPv4 address, NEContext and
     * NetworkElement. The inner joins need an NEComponent, interface and address for the device.
     * NEContext and NetworkElement are left-joined, so missing rows there do not drop the device.
     */
    private static DataObject getDeviceDO(Long resourceId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
        sq.addSelectColumn(new Column("Resources", "*"));
        sq.addSelectColumn(new Column("IPv4Address", "*"));
        sq.addSelectColumn(new Column("NEContext", "*"));
        sq.addSelectColumn(new Column("NetworkElement", "*"));
        sq.addSelectColumn(new Column("NEInterface", "*"));
        Join join = new Join("Resources", "NEComponent", new String[]{"RESOURCEID"}, new String[]{"NETWORKELEMENTID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        join = new Join("NEComponent", "NEInterface", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        join = new Join("NEInterface", "IPv4Address", new String[]{"NEINTERFACEADDRESSID"}, new String[]{"ADDRESSID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        join = new Join("Resources", "NEContext", new String[]{"RESOURCEID"}, new String[]{"NETWORKELEMENTID"}, Join.LEFT_JOIN);
        sq.addJoin(join);
        join = new Join("Resources", "NetworkElement", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
        sq.addJoin(join);
        Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        sq.setCriteria(criteria);

        return getPersistence().get(sq);
    }

    /**
     * Looks the persistence up on each call instead of caching it in a field.
     */
    private static Persistence getPersistence() throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        return persistence;
    }

    /**
     * Loads a spec by ConnectionID together with its IPParameters row, so getIpAddress can read
     * and update both through one DataObject.
     */
    private static DataObject getSnmpConnectionSpecDO(String cspecName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("SnmpConnectionSpec"));
        sq.addSelectColumn(new Column("SnmpConnectionSpec", "*"));
        sq.addSelectColumn(new Column("IPParameters", "*"));
        Join join = new Join("SnmpConnectionSpec", "IPParameters", new String[]{"ConnectionID"}, new String[]{"TransportParamsID"}, Join.INNER_JOIN);
        sq.addJoin(join);
        Criteria cri = new Criteria(new Column("SnmpConnectionSpec", "ConnectionID"), cspecName, QueryConstants.EQUAL);
        sq.setCriteria(cri);
        return getPersistence().get(sq);
    }
}
