package com.adventnet.ncm.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The REST templates, REST operations and REST credentials of the devices, as the REST configlet
 * API and the device REST connectors read them. A device's REST template is the one its device
 * template names (NCMDeviceTemplate.RESTTEMPLATEID). An operation (DeviceRESTOperation) belongs
 * to a REST template and holds its URL and request type, for a CLI operation (OPERATION_TYPE
 * CLI) the template text, and its actions as a JSON array in ACTIONS: each action an object with
 * name, URL, REQUEST_TYPE, RESPONSE_TYPE, RESPONSE_PATH and optionally mKeyName, mKeyData and
 * subActions. A device's REST credentials (RemoteHost, protocol, username, password, authtype,
 * access_token) are its credential values of the protocol REST.
 */
public class NCMConfigletDBUtil {

    private static final Logger LOGGER = Logger.getLogger(NCMConfigletDBUtil.class.getName());
    private static NCMConfigletDBUtil instance = null;

    public static synchronized NCMConfigletDBUtil getInstance() {
        if (instance == null) {
            instance = new NCMConfigletDBUtil();
        }
        return instance;
    }

    private Persistence persistence() {
        return NCMLookupUtil.getInstance().getPersistence();
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /** The id of the REST template of the name, or null. */
    public Long getRESTTemplateId(String name) throws Exception {
        DataObject dobj = persistence().get("DeviceRESTTemplate", eq("DeviceRESTTemplate", "NAME", name));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("DeviceRESTTemplate", "TEMPLATEID");
    }

    /** The actions of an operation's ACTIONS text, each a map of the action object's values. */
    private List<Map> actionsOf(Object actionsText) {
        List<Map> actions = new ArrayList<Map>();
        if (actionsText == null || actionsText.toString().trim().length() == 0) {
            return actions;
        }
        JSONArray array = new JSONArray(actionsText.toString());
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            Map action = new HashMap();
            for (String key : obj.keySet()) {
                action.put(key, obj.get(key));
            }
            actions.add(action);
        }
        return actions;
    }

    /** The actions of each operation, by operation id. */
    public Map<Long, List> getOperationActionsMap() throws Exception {
        Map<Long, List> map = new HashMap<Long, List>();
        DataObject dobj = persistence().get("DeviceRESTOperation", (Criteria) null);
        for (Iterator it = dobj.getRows("DeviceRESTOperation"); it.hasNext(); ) {
            Row row = (Row) it.next();
            map.put((Long) row.get("OPERATIONID"), actionsOf(row.get("ACTIONS")));
        }
        return map;
    }

    /**
     * The operation: its columns, apiURL and requestType (its URL and request type),
     * clicontents (TEMPLATE_CONTENTS) for a CLI operation, and actionDetails, the action of the
     * name when one is given.
     */
    public Map getOperationDetails(Long operationId, String action) throws Exception {
        DataObject dobj = persistence().get("DeviceRESTOperation", eq("DeviceRESTOperation", "OPERATIONID", operationId));
        Map details = new HashMap();
        if (dobj.isEmpty()) {
            return details;
        }
        Row row = dobj.getFirstRow("DeviceRESTOperation");
        for (Object column : row.getColumns()) {
            details.put(column, row.get((String) column));
        }
        details.put("apiURL", row.get("API_URL"));
        details.put("requestType", row.get("REQUEST_TYPE") == null ? null : row.get("REQUEST_TYPE").toString());
        if ("CLI".equalsIgnoreCase((String) row.get("OPERATION_TYPE"))) {
            Map cliContents = new HashMap();
            cliContents.put("TEMPLATE_CONTENTS", row.get("TEMPLATE_CONTENTS"));
            details.put("clicontents", cliContents);
        }
        if (action != null && action.length() > 0) {
            for (Map actionMap : actionsOf(row.get("ACTIONS"))) {
                if (action.equals(actionMap.get("name"))) {
                    details.put("actionDetails", actionMap);
                }
            }
        }
        return details;
    }

    /** The execution form of the operation: its details with the parameters its URL needs (URL_PARAMS). */
    public Map getAPIExecutionDetails(Long operationId, String action, Long resourceId) throws Exception {
        Map details = getOperationDetails(operationId, action);
        Map actionMap = (Map) details.get("actionDetails");
        String url = (String) (actionMap != null ? actionMap.get("URL") : details.get("apiURL"));
        details.put("URL_PARAMS", url == null ? new ArrayList() : CLIConfigletUtil.getInstance().getParameter(url));
        details.put("RESOURCEID", resourceId);
        details.remove("ACTIONS");
        details.put("isSuccess", true);
        return details;
    }

    /** The devices whose device template uses the operation's REST template: {id, name} each. */
    public List getResourceList(Long operationId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("DeviceRESTOperation"));
        sq.addSelectColumn(new Column("Resources", "RESOURCEID"));
        sq.addSelectColumn(new Column("Resources", "RESOURCENAME"));
        sq.addJoin(new Join("DeviceRESTOperation", "NCMDeviceTemplate", new String[]{"TEMPLATEID"}, new String[]{"RESTTEMPLATEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMDeviceTemplate", "NCMResourcesInfo", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMResourcesInfo", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("DeviceRESTOperation", "OPERATIONID", operationId));
        sq.addSortColumn(new SortColumn(new Column("Resources", "RESOURCENAME"), true));
        DataObject dobj = persistence().get(sq);
        List list = new ArrayList();
        if (!dobj.isEmpty()) {
            for (Iterator it = dobj.getRows("Resources"); it.hasNext(); ) {
                Row row = (Row) it.next();
                HashMap map = new HashMap();
                map.put("id", row.get("RESOURCEID"));
                map.put("name", row.get("RESOURCENAME"));
                list.add(map);
            }
        }
        return list;
    }

    /** The operations of the device's REST template: {id, NAME, API_URL, REQUEST_TYPE, OPERATION_TYPE, actions} each. */
    public List<HashMap> getRESTActionsList(Long resourceId) throws Exception {
        List<HashMap> list = new ArrayList<HashMap>();
        Map connector = getRestConnectorDetails(resourceId, false);
        if (connector == null) {
            return list;
        }
        SelectQuery sq = new SelectQueryImpl(new Table("DeviceRESTOperation"));
        sq.addSelectColumn(new Column("DeviceRESTOperation", "*"));
        sq.setCriteria(eq("DeviceRESTOperation", "TEMPLATEID", connector.get("TEMPLATEID")));
        sq.addSortColumn(new SortColumn(new Column("DeviceRESTOperation", "NAME"), true));
        DataObject dobj = persistence().get(sq);
        if (!dobj.isEmpty()) {
            for (Iterator it = dobj.getRows("DeviceRESTOperation"); it.hasNext(); ) {
                Row row = (Row) it.next();
                HashMap operation = new HashMap();
                operation.put("id", row.get("OPERATIONID"));
                operation.put("NAME", row.get("NAME"));
                operation.put("API_URL", row.get("API_URL"));
                operation.put("REQUEST_TYPE", row.get("REQUEST_TYPE"));
                operation.put("OPERATION_TYPE", row.get("OPERATION_TYPE"));
                operation.put("actions", actionsOf(row.get("ACTIONS")));
                list.add(operation);
            }
        }
        return list;
    }

    /**
     * The REST template of the device's device template (TEMPLATEID, NAME, DISPLAYNAME, VENDOR,
     * BASE_OS_VERSION, BASE_URL_FORMAT, and with withParams its credential parameters as params),
     * or null when it has none.
     */
    public Map getRestConnectorDetails(Long resourceId, boolean withParams) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMResourcesInfo"));
        sq.addSelectColumn(new Column("DeviceRESTTemplate", "*"));
        sq.addJoin(new Join("NCMResourcesInfo", "NCMDeviceTemplate", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN));
        sq.addJoin(new Join("NCMDeviceTemplate", "DeviceRESTTemplate", new String[]{"RESTTEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.INNER_JOIN));
        sq.setCriteria(eq("NCMResourcesInfo", "RESOURCEID", resourceId));
        DataObject dobj = persistence().get(sq);
        if (dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getFirstRow("DeviceRESTTemplate");
        Map map = new HashMap();
        for (String column : new String[]{"TEMPLATEID", "NAME", "DISPLAYNAME", "VENDOR", "BASE_OS_VERSION", "BASE_URL_FORMAT"}) {
            map.put(column, row.get(column));
        }
        if (withParams && row.get("PARAMS") != null) {
            map.put("params", row.get("PARAMS"));
        }
        return map;
    }

    /** The device's stored REST credentials by name (empty when it has none). */
    public HashMap<String, String> getRestCredentialsForDevice(Long resourceId, boolean storedOnly) {
        HashMap<String, String> values = new HashMap<String, String>();
        try {
            Long protocolId = NCMServerUtil.getProtocolId("REST");
            if (protocolId != null) {
                CVTableModel model = NCMCredentialUtil.getInstance().getCVTableModel(resourceId, protocolId);
                for (int i = 0; i < model.getRowCount(); i++) {
                    Object value = model.getValueAt(i, 5);
                    if (value != null) {
                        values.put(String.valueOf(model.getValueAt(i, 2)), value.toString());
                    }
                }
            }
            if (!storedOnly && !values.isEmpty() && !values.containsKey("RemoteHost")) {
                DataObject ip = persistence().get("IPResources", eq("IPResources", "RESOURCEID", resourceId));
                if (!ip.isEmpty()) {
                    values.put("RemoteHost", (String) ip.getFirstValue("IPResources", "IPADDRESS"));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the REST credentials of " + resourceId, e);
        }
        return values;
    }

    /** The device's REST credentials for a connection: the stored ones, RemoteHost defaulting to the device's address. */
    public HashMap<String, String> getRestCredentialsForDevice(Long resourceId) {
        return getRestCredentialsForDevice(resourceId, false);
    }

    public boolean hasRESTCredentials(Long resourceId) {
        return !getRestCredentialsForDevice(resourceId, true).isEmpty();
    }
}
