/*
 * Prepares and handles the device credential screen. Before rendering, processPreRendering turns
 * the request's RESOURCEID values, or its DEVICE_GROUP_ID values expanded into their devices for
 * the logged-in user, into a list of Long resource ids. setAttributesInContext then puts
 * per-protocol table models, validity, the selected protocol, masked profile properties and
 * resource names into request attributes. One device gets its own protocol combinations, while
 * several devices get the combinations they have in common. processEventInTxn marks the devices in
 * progress, hands the request parameters to the credential utility, turns failures into a failure
 * message plus rollback, and writes audit entries only on success.
 */
package com.adventnet.ncm.client.credential;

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
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.WorkFlowExecutionException;
import com.adventnet.workengine.task.TaskExecutionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMCredentialViewController extends TxnViewController {

    private static final String PARAMETER_RESOURCEID = "RESOURCEID";
    private static final String PARAMETER_DG_ID = "DEVICE_GROUP_ID";
    private static Logger logger = Logger
            .getLogger(NCMCredentialViewController.class.getName());
    /**
     * Neither field is set in the constructor; both are reassigned on each request, and
     * fillCVTableModel reads credentialUtil, so it depends on setAttributesInContext having
     * assigned it first.
     */
    private Persistence persistence = null;
    private NCMCredentialUtil credentialUtil = null;

    public NCMCredentialViewController() { 
        super();
    }

    public String processPreRendering(ViewContext viewCtx,
            HttpServletRequest request, HttpServletResponse response,
                    String viewUrl) throws Exception { 
        // RESOURCEID takes precedence, and DEVICE_GROUP_ID is read only when it is absent; with
        // neither present, values is null and getAsList throws a NullPointerException.
        String paramname = PARAMETER_RESOURCEID;
        if (request.getParameter(PARAMETER_RESOURCEID) == null) {
            paramname = PARAMETER_DG_ID;
        }
        // The login id matters only when device groups are expanded, where it is passed to
        // getResourcesForDeviceGroup with each group id.
        Long loginId = NCMUserMgmtUtil.getInstance().getLoginID(request);
        String[] values = request.getParameterValues(paramname);
        List resourceIds = getResourceIds(paramname, values, loginId);
        logger.finest("Value of Parameter:"+PARAMETER_RESOURCEID+" is:"
                +resourceIds);
        this.setAttributesInContext(request, resourceIds);
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    public void setAttributesInContext(HttpServletRequest request, 
            List resourceIds)
        throws Exception {
        // Maps each protocol name to its CredentialScreenInfo, and also holds the combination
        // display names under the key "ProtocolList".
        HashMap contentMap = new HashMap();
        ArrayList protoCombinationList = new ArrayList();
        credentialUtil = NCMCredentialUtil.getInstance();
        persistence =  NCMLookupUtil.getInstance().getPersistence();
        // Only an exact count of one takes the single-device branch; an empty list goes to the
        // multi-device branch like two or more ids do.
        if (resourceIds.size() == 1) { 
            //Filter the credential screen protocol blocks based on the selected
            //resource protocol combination.
            Long resourceId =(Long) resourceIds.get(0);
            DataObject protoCombinationDO = credentialUtil.
                            getProtocolCombinationDO(resourceId);
            // Both the management and the transfer protocol of each combination are added; because
            // fillCVTableModel keys by protocol name, a protocol shared by two combinations gets
            // one entry and its table model is fetched once.
            for (Iterator it=protoCombinationDO.getRows(
                            "NCMProtocolCombination");
                            it.hasNext();) {

                Row protoCombinationRow = (Row) it.next();
                String displayName = (String) protoCombinationRow.
                    get("DISPLAYNAME");
                protoCombinationList.add(displayName);
                Long managementProtoId = (Long) protoCombinationRow.
                    get("MANAGEMENTPROTOCOLID");
                Long transferProtocolId = (Long) protoCombinationRow.
                    get("TRANSFERPROTOCOLID");
                this.fillCVTableModel(contentMap, resourceId,managementProtoId);
                this.fillCVTableModel(contentMap, resourceId,transferProtocolId);
            }
            // The row carries only RESOURCEID and serves as the lookup condition, so the page
            // receives the VALIDITY of the first matching NCMCredentialValidity row.
            Row credentialValidityRow = new Row ("NCMCredentialValidity");
            credentialValidityRow.set("RESOURCEID",
                    resourceId);
            DataObject credentialValidityDO = persistence.get(
                    "NCMCredentialValidity",
                    credentialValidityRow);
            request.setAttribute ("CREDENTIALVALIDITY",credentialValidityDO.
                    getFirstValue("NCMCredentialValidity",
                            "VALIDITY"));
            String selectedProtocolList = getSelectedResourcesProtocol
                    (resourceId);
            request.setAttribute("SelectedProtocolList", selectedProtocolList);
            // SERVERNATIP is set only when a NAT address exists, so the page sees the attribute as
            // absent otherwise.
            String serverNATIP = NCMServerUtil.getServerNATIP(resourceId);
            if (serverNATIP != null) {
                request.setAttribute("SERVERNATIP",serverNATIP);
            }
            // Find dominant personality
            String dominantPersonality = NCMServerUtil.
            getPersonality(resourceId);
            request.setAttribute("DOMINANT_PERS",dominantPersonality);
            // For 3Com switches, look up the device template name
            if ("3ComSwitch".equals(dominantPersonality)) {
                // Selects the template joined to this resource through DEVICETEMPLATEID; the inner
                // join means a device with no template yields no rows.
                SelectQuery sq = new SelectQueryImpl(new Table(
                		"NCMResourcesInfo"));
                sq.addSelectColumn(new Column(
                		"NCMDeviceTemplate", 
                		"DEVICETEMPLATEID"));
                sq.addSelectColumn(new Column(
                		"NCMDeviceTemplate",
                		"TEMPLATENAME"));

                Join join = new Join(
                		"NCMResourcesInfo", 
                		"NCMDeviceTemplate", 
                		new String[] { 
                				"DEVICETEMPLATEID" },
                				new String[] { 
                				"DEVICETEMPLATEID" },
                				Join.INNER_JOIN);
                sq.addJoin(join);
                Criteria criteria = new Criteria(
                		new Column("NCMResourcesInfo",
                		                "RESOURCEID"),
                		                resourceId, QueryConstants.EQUAL);
                sq.setCriteria(criteria);
                DataObject dObj = persistence.get(sq);
                String tempName = (String) dObj.getFirstValue(
                		"NCMDeviceTemplate",
                		"TEMPLATENAME");
                request.setAttribute("TEMPLATE_NAME", tempName);
            }
        }  else { 
            //Multiselect devices ...
            protoCombinationList = credentialUtil.getCommonProtocolCombinationList
            (resourceIds);
            request.setAttribute ("CREDENTIALVALIDITY",new Boolean(false));
            request.setAttribute("SelectedProtocolList", new String(""));
        }
        contentMap.put("ProtocolList",protoCombinationList);
        request.setAttribute("ProtocolList",protoCombinationList);
        request.setAttribute("ContentMap", contentMap);
        request.setAttribute("RESOURCEID_LIST", resourceIds);
        // Profile properties are masked before they reach the request, so masked fields carry a
        // placeholder instead of their stored value.
        request.setAttribute("ProfileMap", maskValues(
                credentialUtil.getProfileProperties()));
        List resourceName_list = credentialUtil.getResourceNames(resourceIds);
        request.setAttribute("RESOURCENAME_LIST", resourceName_list);
    }

    /**
     * Joins the device's NCMResourcesProtocol row to NCMProtocolCombination on DEVICEPROTOCOLID
     * and returns the first DISPLAYNAME, or "" when the device has no matching combination.
     */
    public String getSelectedResourcesProtocol(Long resourceId) 
    throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table ("NCMResourcesProtocol"));
        persistence =  NCMLookupUtil.getInstance().getPersistence();
        sq.addSelectColumn(new Column("NCMResourcesProtocol","RESOURCEID"));
        sq.addSelectColumn(new Column("NCMProtocolCombination","*"));
        Join join1 = new Join("NCMResourcesProtocol",
                "NCMProtocolCombination",
                new String[]{"DEVICEPROTOCOLID"},
                new String[]{"DEVICEPROTOCOLID"},
                Join.INNER_JOIN);
        sq.addJoin(join1);
        Criteria cri = new Criteria (new Column(
                "NCMResourcesProtocol",
                "RESOURCEID"),resourceId,
                QueryConstants.EQUAL);
        sq.setCriteria(cri);
        DataObject dataObject = persistence.get(sq);
        if (dataObject.isEmpty()) {
            return "";
        } 
        return (String) dataObject.getFirstValue(
                "NCMProtocolCombination",
                "DISPLAYNAME");
    }

    /**
     * Finds or creates the CredentialScreenInfo for the protocol's name and fetches its table
     * model only when none is set yet, so the resourceId of the first call for a protocol decides
     * the model.
     */
    private void fillCVTableModel(HashMap contentMap, Long resourceId, 
            Long protocolId) throws Exception {
        String protocolName = NCMServerUtil.getProtocolName(protocolId);
        CredentialScreenInfo info = null;
        if (!contentMap.containsKey(protocolName)) {
            info = new CredentialScreenInfo(protocolName);
            contentMap.put(protocolName, info);
        } else {
            info = (CredentialScreenInfo) contentMap.get(protocolName);
        }
        if (info.cvTableModel == null) {
            info.cvTableModel = credentialUtil.getCVTableModel(resourceId, 
                    protocolId);
        }
    }

    private void fillCredentialValueDO(HashMap contentMap, Long resourceId, 
            Long protocolId) throws Exception {
        String protocolName = NCMServerUtil.getProtocolName(protocolId);
        CredentialScreenInfo info = null;
        if (!contentMap.containsKey(protocolName)) {
            info = new CredentialScreenInfo(protocolName);
            contentMap.put(protocolName, info);
        } else {
            info = (CredentialScreenInfo) contentMap.get(protocolName);
        }
        if (info.credentialDefDO == null) {
            info.credentialValueDO = credentialUtil.
            getCredentialValueDO(resourceId, protocolId);
        }
    }

    private void fillCredentialDefDO(HashMap contentMap, Long templateId, 
            Long protocolId) throws Exception {
        String protocolName = NCMServerUtil.getProtocolName(protocolId);
        CredentialScreenInfo info = null;
        if (!contentMap.containsKey(protocolName)) {
            info = new CredentialScreenInfo(protocolName);
            contentMap.put(protocolName, info);
        } else {
            info = (CredentialScreenInfo) contentMap.get(protocolName);
        }
        if (info.credentialDefDO == null) {
            info.credentialDefDO = credentialUtil.
            getCredentialDefDO(templateId, protocolId);
        }
    }

    /**
     * Changes the map in place and returns it. For example, {"p1": {"password":"abc","login":"x"}}
     * with password masked becomes password "not_to_display" while login is unchanged; a null or
     * empty masked value becomes "". Putting a value for an existing key is not a structural
     * change, so the keySet iterators stay valid.
     */
    private HashMap maskValues(HashMap profileMap) throws Exception {
        Iterator outer = profileMap.keySet().iterator();
        while (outer.hasNext()) {
            String profileName = (String) outer.next();
            HashMap propHashMap = (HashMap) profileMap.get(profileName);
            Iterator it1 = propHashMap.keySet().iterator();
            while (it1.hasNext()) {
                String propName = (String) it1.next();
                String propValue = (String) propHashMap.get(propName);
                if (NCMClientUtil.getMaskedFields().contains( propName ) ) {
                    if (propValue != null) {
                        if (propValue.length() == 0) {
                            propValue = "";
                        } else {
                            propValue = "not_to_display";
                        }
                    } else propValue = "";
                    propHashMap.put(propName, propValue);
                } 
            }
            profileMap.put(profileName, propHashMap);
        }
        return profileMap;
    }

    public ActionForward processEventInTxn(ViewContext viewCtx,
            HttpServletRequest request, HttpServletResponse response,
                    String eventType) throws Exception {
        String msgKey = "ncm.CredentialUpdateSuccess";

        // Flag is to check if the msg to be Displayed is success msg. or
        // failure msg.
        boolean isSuccessMsg = true;

        request.getParameter("UPDATE_TYPE");
        String[] resourceIds = request.getParameterValues("RESOURCEID_LIST");

        String userName = null;
        String ipAddress = null;

        try {
            credentialUtil = NCMCredentialUtil.getInstance();
            // Devices are marked in progress before the update starts; the finally block marks
            // them updated whether the update succeeds or fails.
            credentialUtil.setCredentialUpdateStatus(resourceIds,
                    "CREDENTIALS_INPROGRESS");
            // The request must be authenticated, or getUserPrincipal returns null and the
            // resulting exception takes the generic failure path.
            userName = request.getUserPrincipal().getName();
            ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
            Map m = request.getParameterMap();
            NCMCredentialRequest requestObject = new NCMCredentialRequest(m);
            requestObject.setLoginName(userName);
            credentialUtil.handleUpdateAction(requestObject);

        } catch (WorkFlowExecutionException wfee) {
            logger.log(Level.SEVERE, "Exception in Credential Update ", wfee);
            // If the cause is a TaskExecutionException, its cause chain is unwrapped through at
            // most 10 more TaskExecutionException levels. For example, wfee → TEE → TEE →
            // NCMException: exp is the first TEE, e starts as the second, and one loop pass
            // reaches the NCMException with count at 9.
            Exception exp = (Exception)wfee.getCause();
            if(exp instanceof TaskExecutionException){		
                Exception e = (Exception)exp.getCause();
                int count=10;
                // Unwrap nested task exceptions, at most 10 levels deep.
                while(e !=null && e instanceof TaskExecutionException && count>0){
                    e = (Exception)e.getCause();
                    count--;
                }

                if(e instanceof NCMException){
                    NCMException ncme = (NCMException)e;
                    // Only error code 10008, logged as no operation found, gets a key from
                    // getErrorKeyForConfigOperationFailure; every other outcome turns the success
                    // key into its failure form.
                    if(ncme.getErrorCode() == 10008){
                        logger.log(Level.SEVERE,"No operation found");
                        msgKey = NCMClientUtil.getErrorKeyForConfigOperationFailure(ncme);	
                    }else{
                        msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
                    }
                }else{
                    msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
                }
            }else {
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            }
            // Both catch blocks mark the surrounding transaction for rollback and switch to the
            // failure message, and neither one rethrows.
            isSuccessMsg = false;
            NCMClientUtil.markTransactionForRollback();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception ", e);
            isSuccessMsg = false;
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            NCMClientUtil.markTransactionForRollback();
        } finally {
            credentialUtil.setCredentialUpdateStatus(resourceIds, 
                    "CREDENTIALS_UPDATED");
        }

        // Ids are parsed again here for the audit loop, and a non-numeric id throws
        // NumberFormatException; the loop condition means no audit entries are written after a
        // failure.
        Long[] resourceIdArr = getLongArray(resourceIds);
        for (int i=0; isSuccessMsg && i<resourceIds.length; i++) {
            String resName = NCMClientUtil.getInstance()
            .getResourceName(resourceIdArr[i]);
            ImportUsersUtil.userAudit(userName, "N/A", ipAddress, "", 
                    I18N.getMsg("ncm.useraudit.credentialupdated",
                            new Object[]{resName}));
        }

        // The message is queued on the request before the response is sent, so it is shown with
        // that response.
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        return WebViewAPI.sendResponse(request, response, true, null, null);
    }

    /**
     * Parses each string to a Long in order and keeps duplicates; a non-numeric value throws
     * NumberFormatException.
     */
    private List getAsList(String[] values) throws Exception {
        List list = new ArrayList();
        for (int i = 0; i < values.length; i++) {
            list.add( new Long(values[i]) );
        }
        return list;
    }

    private List getAsList(long[] values) throws Exception {
        List list = new ArrayList();
        for (int i = 0; i < values.length; i++) {
            list.add(Long.valueOf( values[i] ));
        }
        return list;
    }

    private Long[] getLongArray(String[] rid) {
        Long[] longArr = new Long[rid.length];
        for (int i=0; i<rid.length; i++) {
            longArr[i] = new Long(rid[i]);
        }
        return longArr;
    }

    /**
     * Device ids are used as given. Group ids are expanded one group at a time and merged through
     * addToList, so a device in two groups appears once, at its first-seen position.
     */
    private List getResourceIds(String paramname, String[] values, Long loginId) 
        throws Exception {
        List toReturn = new ArrayList();
        if (paramname.equals(PARAMETER_RESOURCEID)) {
            //Multiselect or Single select of devices.
            toReturn = this.getAsList(values);
        } else {
            List dgIdsList = this.getAsList(values);
            //Get DGIds and extract the devices in these device groups as well.
            for (int i=0; i<dgIdsList.size(); i++) {
                Long dgId = (Long) dgIdsList.get(i);
                long[] resourceIds = ComplianceUtil.getInstance().
                    getResourcesForDeviceGroup(dgId, loginId);
                toReturn = addToList(toReturn, resourceIds);
            }
        }
        return toReturn;
    }

    /**
     * The long passed to contains is boxed to Long, so the duplicate check compares Long values;
     * for example, [5] with {5, 7} becomes [5, 7]. The list passed in is changed and returned.
     */
    private List addToList(List toReturn, long[] resourceIds) {
        for ( int i = 0; i < resourceIds.length; i++ ) {
            if (!toReturn.contains(resourceIds[i])) {
                toReturn.add(Long.valueOf(resourceIds[i]));
            }
        }
        return toReturn;
    }
}
