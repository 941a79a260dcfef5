/*
 * Reads and writes device credentials through the Persistence bean and copies some of them into
 * the device's connection specs. handleUpdateAction is the write path: for each device it checks
 * the chosen protocol combination against the device template's, then, per protocol, either links
 * credentials to a shared profile (updateConnectionSpecProperties) or stores the device's own
 * values (setStaticValue), copying SNMP values to the SNMP spec afterwards. Both write paths
 * obtain the credential row through credentialId, which creates it on first use, and each one
 * deletes the other kind of value, so a credential ends with one source. Reads resolve values in
 * getCVTableModel, where a profile value replaces a static one. The only mutable state is
 * updateStatus, a per-device progress map whose monitor links setCredentialUpdateStatus to
 * waitForCredentialUpdate.
 */
package com.adventnet.ncm.client.credential;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.ncm.deviceconfig.util.DeviceConfigUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The credentials of the devices and the shared credential profiles.
 *
 * A device has, per protocol (NCMProtocol), one NCMCredentialValue per credential definition
 * (NCMCredentialValueDef, named such as LoginName, ReadCommunity, SnmpVersion, SnmpPort); its
 * value is either its own (NCMCredentialStaticValue) or a property of a shared profile
 * (NCMCredentialProfileValue, the profile in NCMSharedProfile, its properties in NCMProfileProps).
 * The device's SNMP settings live in its SNMP connection spec (ResourceConnection to
 * SnmpConnectionSpec and IPParameters).
 */
public class NCMCredentialUtil {

    /**
     * Only this status makes waitForCredentialUpdate wait; any other status, or none, ends the
     * wait.
     */
    public static final String CREDENTIALS_INPROGRESS = "CREDENTIALS_INPROGRESS";
    public static final String CREDENTIALS_UPDATED = "CREDENTIALS_UPDATED";

    private static NCMCredentialUtil instance;

    /**
     * Device id to status. This class never removes entries, so the last status set stays; the map
     * is also the monitor for wait and notifyAll.
     */
    private final Map<Long, String> updateStatus = new HashMap<Long, String>();

    /**
     * Synchronized so that concurrent first calls create one instance.
     */
    public static synchronized NCMCredentialUtil getInstance() {
        if (instance == null) {
            instance = new NCMCredentialUtil();
        }
        return instance;
    }

    /**
     * Looked up afresh on every call instead of being kept in a field.
     */
    private Persistence persistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    /**
     * Shorthand for an equality criteria on one column.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /** Every shared profile by name, with its properties by name. */
    public HashMap getProfileProperties() throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMSharedProfile"));
        query.addSelectColumn(new Column("NCMSharedProfile", "*"));
        query.addSelectColumn(new Column("NCMProfileProps", "*"));
        // Left join keeps profiles that have no properties; they map to an empty property map.
        query.addJoin(new Join("NCMSharedProfile", "NCMProfileProps", new String[]{"PROFILEID"}, new String[]{"PROFILEID"}, Join.LEFT_JOIN));
        DataObject dobj = persistence().get(query);
        HashMap profiles = new HashMap();
        if (!dobj.containsTable("NCMSharedProfile")) {
            return profiles;
        }
        for (Iterator it = dobj.getRows("NCMSharedProfile"); it.hasNext(); ) {
            Row profile = (Row) it.next();
            HashMap props = new HashMap();
            if (dobj.containsTable("NCMProfileProps")) {
                // Picks this profile's rows out of the joined property rows.
                for (Iterator p = dobj.getRows("NCMProfileProps", eq("NCMProfileProps", "PROFILEID", profile.get("PROFILEID"))); p.hasNext(); ) {
                    Row prop = (Row) p.next();
                    props.put(prop.get("PROPERTYNAME"), prop.get("PROPERTYVALUE"));
                }
            }
            // Keyed by PROFILENAME; a later profile with the same name replaces an earlier one in
            // the map.
            profiles.put(profile.get("PROFILENAME"), props);
        }
        return profiles;
    }

    /** The names of the devices, in the order of the ids. */
    public List getResourceNames(List resourceIds) throws Exception {
        List names = new ArrayList();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return names;
        }
        Long[] ids = new Long[resourceIds.size()];
        for (int i = 0; i < ids.length; i++) {
            // Ids may arrive as Long, String or another type; each is converted through its string
            // form, so a non-numeric id throws.
            ids[i] = Long.valueOf(resourceIds.get(i).toString());
        }
        DataObject dobj = persistence().get("Resources", new Criteria(new Column("Resources", "RESOURCEID"), ids, QueryConstants.IN));
        // Walks the requested ids rather than the result rows to keep the caller's order; ids with
        // no device are skipped, so the list can be shorter than the input, and a repeated id
        // yields its name twice.
        for (Long id : ids) {
            Row row = dobj.getRow("Resources", eq("Resources", "RESOURCEID", id));
            if (row != null) {
                names.add(row.get("RESOURCENAME"));
            }
        }
        return names;
    }

    /**
     * The ids of the devices managed at the given IP addresses (the remote host of their
     * connection specs); addresses of no device are left out.
     */
    public List getResourceIdsForIpAddresses(String[] ipAddresses) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("ResourceConnection"));
        query.addSelectColumn(new Column("ResourceConnection", "*"));
        query.addSelectColumn(new Column("IPParameters", "*"));
        // The connection's CONNECTIONSPECID matches the IP parameters' TransportParamsID.
        query.addJoin(new Join("ResourceConnection", "IPParameters", new String[]{"CONNECTIONSPECID"}, new String[]{"TransportParamsID"}, Join.INNER_JOIN));
        // a device (not an interface, whose connection names the same spec)
        query.addJoin(new Join("ResourceConnection", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("IPParameters", "RemoteHost"), ipAddresses, QueryConstants.IN));
        DataObject dobj = persistence().get(query);
        List ids = new ArrayList();
        if (dobj.containsTable("ResourceConnection")) {
            for (Iterator it = dobj.getRows("ResourceConnection"); it.hasNext(); ) {
                Object id = ((Row) it.next()).get("RESOURCEID");
                // A device reachable through several matching connections is listed once, in
                // first-seen order.
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /** The SNMP connection spec of the given name, with its IP parameters. */
    public DataObject getSnmpConnectionSpec(String connectionId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("SnmpConnectionSpec"));
        query.addSelectColumn(new Column("SnmpConnectionSpec", "*"));
        query.addSelectColumn(new Column("IPParameters", "*"));
        query.addSelectColumn(new Column("SnmpV3ConnectionSpec", "*"));
        // Left joins, so a spec without IP parameters or an SNMPv3 part is still returned.
        query.addJoin(new Join("SnmpConnectionSpec", "IPParameters", new String[]{"ConnectionID"}, new String[]{"TransportParamsID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SnmpConnectionSpec", "SnmpV3ConnectionSpec", new String[]{"ConnectionID"}, new String[]{"ConnectionID"}, Join.LEFT_JOIN));
        query.setCriteria(eq("SnmpConnectionSpec", "ConnectionID", connectionId));
        return persistence().get(query);
    }

    /** The SNMP connection spec of the device, with its IP parameters. */
    public DataObject getSnmpConnectionSpec(Long resourceId) throws Exception {
        DataObject connections = persistence().get("ResourceConnection", eq("ResourceConnection", "RESOURCEID", resourceId));
        if (connections.containsTable("ResourceConnection")) {
            for (Iterator it = connections.getRows("ResourceConnection"); it.hasNext(); ) {
                // Tries each of the device's connection specs in turn; the first that is an SNMP
                // spec is returned.
                DataObject spec = getSnmpConnectionSpec((String) ((Row) it.next()).get("CONNECTIONSPECID"));
                if (spec.containsTable("SnmpConnectionSpec")) {
                    return spec;
                }
            }
        }
        // With no SNMP spec the result is an empty DataObject rather than null, so callers test
        // containsTable.
        return persistence().constructDataObject();
    }

    /** The CLI transport parameters of the device's connection specs. */
    public DataObject getCLIConnectionSpec(Long resourceId) throws Exception {
        DataObject connections = persistence().get("ResourceConnection", eq("ResourceConnection", "RESOURCEID", resourceId));
        List ids = new ArrayList();
        if (connections.containsTable("ResourceConnection")) {
            for (Iterator it = connections.getRows("ResourceConnection"); it.hasNext(); ) {
                ids.add(((Row) it.next()).get("CONNECTIONSPECID"));
            }
        }
        // A device with no connections gets an empty DataObject without a second query.
        if (ids.isEmpty()) {
            return persistence().constructDataObject();
        }
        // Returns every CLI transport parameter row of any of the device's specs, one row per
        // property.
        return persistence().get("CLITransportParameters", new Criteria(new Column("CLITransportParameters", "TransportParamsID"), ids.toArray(new String[0]), QueryConstants.IN));
    }

    public DataObject getCLIConnectionSpec(long resourceId) throws Exception {
        // Primitive overload that boxes the id and delegates.
        return getCLIConnectionSpec(Long.valueOf(resourceId));
    }

    /** The protocol combinations of the device's template. */
    public DataObject getProtocolCombinationDO(Long resourceId) throws Exception {
        // Combinations are defined per device template, so the template is taken from the device's
        // NCMResourcesInfo row first.
        Object templateId = persistence().get("NCMResourcesInfo", eq("NCMResourcesInfo", "RESOURCEID", resourceId)).getFirstValue("NCMResourcesInfo", "DEVICETEMPLATEID");
        return persistence().get("NCMProtocolCombination", eq("NCMProtocolCombination", "DEVICETEMPLATEID", templateId));
    }

    /** The display names of the protocol combinations that all the devices have. */
    public ArrayList getCommonProtocolCombinationList(List resourceIds) throws Exception {
        // Stays null until the first device is read; that device's list becomes the starting set,
        // and each later device narrows it. An empty id list returns an empty list.
        ArrayList common = null;
        for (Object id : resourceIds) {
            ArrayList names = new ArrayList();
            DataObject dobj = getProtocolCombinationDO(Long.valueOf(id.toString()));
            if (dobj.containsTable("NCMProtocolCombination")) {
                for (Iterator it = dobj.getRows("NCMProtocolCombination"); it.hasNext(); ) {
                    names.add(((Row) it.next()).get("DISPLAYNAME"));
                }
            }
            if (common == null) {
                common = names;
            } else {
                // retainAll keeps the first device's order: lists [A, B] and [B] leave [B].
                common.retainAll(names);
            }
        }
        return common == null ? new ArrayList() : common;
    }

    /** The device's credential values of the protocol, with their static or profile values. */
    public DataObject getCredentialValueDO(Long resourceId, Long protocolId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMCredentialValue"));
        query.addSelectColumn(new Column("NCMCredentialValue", "*"));
        query.addSelectColumn(new Column("NCMCredentialValueDef", "*"));
        query.addSelectColumn(new Column("NCMCredentialStaticValue", "*"));
        query.addSelectColumn(new Column("NCMCredentialProfileValue", "*"));
        // Inner join so each credential carries its definition and name; the two left joins allow
        // a static value, a profile value or neither.
        query.addJoin(new Join("NCMCredentialValue", "NCMCredentialValueDef", new String[]{"DEFINITIONID"}, new String[]{"DEFINITIONID"}, Join.INNER_JOIN));
        query.addJoin(new Join("NCMCredentialValue", "NCMCredentialStaticValue", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMCredentialValue", "NCMCredentialProfileValue", new String[]{"CREDENTIALID"}, new String[]{"CREDENTIALID"}, Join.LEFT_JOIN));
        query.setCriteria(eq("NCMCredentialValue", "RESOURCEID", resourceId).and(eq("NCMCredentialValue", "PROTOCOLID", protocolId)));
        return persistence().get(query);
    }

    /** The credential definitions of the protocol, when a protocol combination of the template uses it; else none. */
    public DataObject getCredentialDefDO(Long templateId, Long protocolId) throws Exception {
        // A protocol counts as used when it is the management or the transfer protocol of any of
        // the template's combinations.
        Criteria usedBy = eq("NCMProtocolCombination", "MANAGEMENTPROTOCOLID", protocolId).or(eq("NCMProtocolCombination", "TRANSFERPROTOCOLID", protocolId));
        // A protocol the template never uses yields an empty DataObject, so no definitions are
        // shown.
        if (persistence().get("NCMProtocolCombination", eq("NCMProtocolCombination", "DEVICETEMPLATEID", templateId).and(usedBy)).isEmpty()) {
            return persistence().constructDataObject();
        }
        return getCredentialDefDO(protocolId);
    }

    private DataObject getCredentialDefDO(Long protocolId) throws Exception {
        return persistence().get("NCMCredentialValueDef", eq("NCMCredentialValueDef", "PROTOCOLID", protocolId));
    }

    /**
     * The device's credentials of the protocol, one row each: credential id, definition id,
     * credential name, profile id (or null), profile property (or null), value.
     */
    public CVTableModel getCVTableModel(Long resourceId, Long protocolId) throws Exception {
        DataObject dobj = getCredentialValueDO(resourceId, protocolId);
        // Filled only when some credential refers to a profile, and then read at most once for the
        // whole call.
        HashMap profiles = null;
        List rows = new ArrayList();
        if (dobj.containsTable("NCMCredentialValue")) {
            for (Iterator it = dobj.getRows("NCMCredentialValue"); it.hasNext(); ) {
                Row cred = (Row) it.next();
                Object credentialId = cred.get("CREDENTIALID");
                Row def = dobj.getRow("NCMCredentialValueDef", eq("NCMCredentialValueDef", "DEFINITIONID", cred.get("DEFINITIONID")));
                Row staticValue = dobj.containsTable("NCMCredentialStaticValue") ? dobj.getRow("NCMCredentialStaticValue", eq("NCMCredentialStaticValue", "CREDENTIALID", credentialId)) : null;
                Row profileValue = dobj.containsTable("NCMCredentialProfileValue") ? dobj.getRow("NCMCredentialProfileValue", eq("NCMCredentialProfileValue", "CREDENTIALID", credentialId)) : null;
                // The static value is the default; a profile link below replaces it.
                Object value = staticValue == null ? null : staticValue.get("CREDENTIALVALUE");
                Object profileId = null;
                Object property = null;
                if (profileValue != null) {
                    profileId = profileValue.get("PROFILEID");
                    property = profileValue.get("PROPERTYNAME");
                    if (profiles == null) {
                        profiles = profilePropertiesById();
                    }
                    Map props = (Map) profiles.get(profileId);
                    // The value is looked up in the profile's current properties, so the row
                    // reflects the profile as it is now; a missing profile or property gives null.
                    value = props == null ? null : props.get(property);
                }
                // The column order matches the header below; getNewCredentialValues and
                // updateCLIConnectionSpecProperties read column 2 (name) and column 5 (value) by
                // index.
                rows.add(new Object[]{credentialId, cred.get("DEFINITIONID"), def == null ? null : def.get("CREDENTIALNAME"), profileId, property, value});
            }
        }
        return new CVTableModel(new String[]{"CREDENTIALID", "DEFINITIONID", "CREDENTIALNAME", "PROFILEID", "PROPERTYNAME", "CREDENTIALVALUE"}, rows);
    }

    public CVTableModel getCVTableModel(Long resourceId, long protocolId) throws Exception {
        return getCVTableModel(resourceId, Long.valueOf(protocolId));
    }

    private HashMap profilePropertiesById() throws Exception {
        // Reads the property rows without criteria, then groups them by PROFILEID into one map per
        // profile.
        DataObject dobj = persistence().get("NCMProfileProps", (Criteria) null);
        HashMap byId = new HashMap();
        if (dobj.containsTable("NCMProfileProps")) {
            for (Iterator it = dobj.getRows("NCMProfileProps"); it.hasNext(); ) {
                Row row = (Row) it.next();
                Map props = (Map) byId.get(row.get("PROFILEID"));
                if (props == null) {
                    props = new HashMap();
                    byId.put(row.get("PROFILEID"), props);
                }
                props.put(row.get("PROPERTYNAME"), row.get("PROPERTYVALUE"));
            }
        }
        return byId;
    }

    /** The device's values of the named credentials of the protocol ("" for those it lacks). */
    public HashMap getNewCredentialValues(Long resourceId, Long protocolId, String[] credentialNames) throws Exception {
        CVTableModel model = getCVTableModel(resourceId, protocolId);
        HashMap values = new HashMap();
        for (String name : credentialNames) {
            // Every requested name is preset to "", so the result holds each name even when the
            // device lacks that credential.
            values.put(name, "");
        }
        for (int i = 0; i < model.getRowCount(); i++) {
            Object name = model.getValueAt(i, 2);
            if (values.containsKey(name)) {
                Object value = model.getValueAt(i, 5);
                // A null value in the model also becomes "", and credentials that were not
                // requested are ignored.
                values.put(name, value == null ? "" : value);
            }
        }
        return values;
    }

    /** Stores the device's own value of each named credential of the protocol. */
    public void updateUserInputDO(Long resourceId, Long protocolId, String[] credentialNames, String[] values) throws Exception {
        for (int i = 0; i < credentialNames.length; i++) {
            // Names and values are paired by index, so values must be at least as long as
            // credentialNames.
            setStaticValue(resourceId, protocolId, credentialNames[i], values[i]);
        }
    }

    private void setStaticValue(Long resourceId, Long protocolId, String credentialName, String value) throws Exception {
        Persistence persistence = persistence();
        DataObject defs = persistence.get("NCMCredentialValueDef", eq("NCMCredentialValueDef", "CREDENTIALNAME", credentialName));
        // With no definition of that name nothing is stored and no credential row is created.
        if (!defs.containsTable("NCMCredentialValueDef")) {
            return;
        }
        Object credentialId = credentialId(resourceId, protocolId, defs.getFirstValue("NCMCredentialValueDef", "DEFINITIONID"));
        // Deleting any profile link first means the stored value is the one getCVTableModel
        // reports, since a profile link would otherwise replace it.
        persistence.delete(eq("NCMCredentialProfileValue", "CREDENTIALID", credentialId));
        DataObject staticDO = persistence.get("NCMCredentialStaticValue", eq("NCMCredentialStaticValue", "CREDENTIALID", credentialId));
        Row staticRow = staticDO.containsTable("NCMCredentialStaticValue") ? staticDO.getFirstRow("NCMCredentialStaticValue") : null;
        // The first value of a credential inserts a static row; later values update that row.
        if (staticRow == null) {
            staticRow = new Row("NCMCredentialStaticValue");
            staticRow.set("CREDENTIALID", credentialId);
            staticRow.set("CREDENTIALVALUE", value);
            staticDO.addRow(staticRow);
            persistence.add(staticDO);
        } else {
            staticRow.set("CREDENTIALVALUE", value);
            staticDO.updateRow(staticRow);
            persistence.update(staticDO);
        }
    }

    /** The id of the device's credential of the definition for the protocol, added when it has none. */
    private Object credentialId(Long resourceId, Long protocolId, Object definitionId) throws Exception {
        Persistence persistence = persistence();
        // A credential is identified by device, protocol and definition together.
        DataObject dobj = persistence.get("NCMCredentialValue", eq("NCMCredentialValue", "RESOURCEID", resourceId)
                .and(eq("NCMCredentialValue", "PROTOCOLID", protocolId)).and(eq("NCMCredentialValue", "DEFINITIONID", definitionId)));
        Row cred = dobj.containsTable("NCMCredentialValue") ? dobj.getFirstRow("NCMCredentialValue") : null;
        if (cred == null) {
            cred = new Row("NCMCredentialValue");
            cred.set("RESOURCEID", resourceId);
            cred.set("PROTOCOLID", protocolId);
            cred.set("DEFINITIONID", definitionId);
            dobj.addRow(cred);
            dobj = persistence.add(dobj);
            // Read back from the DataObject that add returns, which holds the row as stored,
            // CREDENTIALID included.
            cred = dobj.getFirstRow("NCMCredentialValue");
        }
        return cred.get("CREDENTIALID");
    }

    /**
     * The request's name of the credential's value: the protocol, "_" and the name without its
     * protocol, upper case (TELNET_LoginName: TELNET_LOGINNAME, TELNET_RemotePort: TELNET_PORT,
     * SnmpVersion: SNMP_VERSION, ReadCommunity: SNMP_READCOMMUNITY).
     */
    private static String parameterName(String protocol, String credentialName) {
        String name = credentialName.toUpperCase();
        // The protocol must already be upper case, as handleUpdateAction passes it. For SNMP and
        // SnmpPort: SNMPPORT has the prefix SNMP without an underscore, leaving PORT, so the
        // result is SNMP_PORT.
        name = name.startsWith(protocol + "_") ? name.substring(protocol.length() + 1) : name.startsWith(protocol) ? name.substring(protocol.length()) : name;
        return protocol + "_" + ("REMOTEPORT".equals(name) ? "PORT" : name);
    }

    /**
     * Stores the credentials of the request for each of its devices: the chosen protocol
     * combination becomes the device's, with the operations it offers; for each of its protocols, a protocol whose PROTOCOL_PROFILELIST names a shared profile takes its values
     * from that profile; otherwise every value given under the credential's request name (such as
     * TELNET_LOGINNAME) becomes the device's own value of that credential of the protocol's
     * definitions. The SNMP values also go to the device's SNMP connection spec.
     */
    public void handleUpdateAction(NCMCredentialRequest request) throws Exception {
        // One combination name applies to every listed device; a device that lacks it throws and
        // stops the loop, and devices handled before it keep their changes.
        String combination = request.getValue("protocolCombinationList");
        for (String id : request.getValues("RESOURCEID_LIST")) {
            // Ids are trimmed, so form values with surrounding spaces still parse.
            Long resourceId = Long.valueOf(id.trim());
            DataObject combinations = getProtocolCombinationDO(resourceId);
            Row combinationRow = combinations.containsTable("NCMProtocolCombination") ? combinations.getRow("NCMProtocolCombination", eq("NCMProtocolCombination", "DISPLAYNAME", combination)) : null;
            if (combinationRow == null) {
                throw new Exception("The protocol combination " + combination + " is not supported by the device " + resourceId);
            }
            // The device's operations are set from the combination before any credential is
            // stored.
            DeviceConfigUtil.getInstance().populateResourceOperations(resourceId, (Long) combinationRow.get("MANAGEMENTPROTOCOLID"), (Long) combinationRow.get("TRANSFERPROTOCOLID"));
            for (String column : new String[]{"MANAGEMENTPROTOCOLID", "TRANSFERPROTOCOLID"}) {
                Long protocolId = (Long) combinationRow.get(column);
                // A combination may lack one of its two protocols; a null id is skipped.
                if (protocolId == null) {
                    continue;
                }
                // Upper-cased so that it matches the request's parameter prefixes, such as
                // SNMP_PROFILELIST.
                String protocolName = ((String) persistence().get("NCMProtocol", eq("NCMProtocol", "PROTOCOLID", protocolId)).getFirstValue("NCMProtocol", "PROTOCOLNAME")).toUpperCase();
                String profile = request.getValue(protocolName + "_PROFILELIST");
                // A blank profile name means the device's own values; a non-blank name that
                // matches no profile throws.
                if (profile != null && profile.trim().length() > 0) {
                    DataObject profileDO = persistence().get("NCMSharedProfile", eq("NCMSharedProfile", "PROFILENAME", profile.trim()));
                    if (profileDO.isEmpty()) {
                        throw new Exception("No shared profile " + profile);
                    }
                    updateConnectionSpecProperties(resourceId, (Long) profileDO.getFirstValue("NCMSharedProfile", "PROFILEID"), protocolId);
                    // The profile path skips the own-value loop and the SNMP copy below;
                    // updateConnectionSpecProperties does its own SNMP copy.
                    continue;
                }
                for (Iterator it = getCredentialDefDO(protocolId).getRows("NCMCredentialValueDef"); it.hasNext(); ) {
                    String name = (String) ((Row) it.next()).get("CREDENTIALNAME");
                    String value = request.getValue(parameterName(protocolName, name));
                    // Only credentials present in the request are written; absent ones keep their
                    // current value, and an empty string is stored as given.
                    if (value != null) {
                        setStaticValue(resourceId, protocolId, name, value);
                    }
                }
                if ("SNMP".equalsIgnoreCase(protocolName)) {
                    // Runs after the values are stored, since it reads them back from the
                    // credential tables.
                    updateSnmpConnectionSpecProperties(resourceId, protocolId);
                }
            }
        }
    }

    /** Copies the device's SNMP credentials (ReadCommunity, WriteCommunity, SnmpVersion, SnmpPort) to its SNMP connection spec. */
    public void updateSnmpConnectionSpecProperties(Long resourceId, Long protocolId) throws Exception {
        // Credentials the device lacks come back as "", which applySnmpValues then leaves out of
        // the spec.
        HashMap values = getNewCredentialValues(resourceId, protocolId, new String[]{"ReadCommunity", "WriteCommunity", "SnmpVersion", "SnmpPort"});
        applySnmpValues(resourceId, values);
    }

    private void applySnmpValues(Long resourceId, Map values) throws Exception {
        DataObject spec = getSnmpConnectionSpec(resourceId);
        // A device without an SNMP connection spec is left unchanged.
        if (!spec.containsTable("SnmpConnectionSpec")) {
            return;
        }
        Row specRow = spec.getFirstRow("SnmpConnectionSpec");
        // ReadCommunity is stored as the spec's Community; version and port are parsed as
        // integers, so non-numeric text throws NumberFormatException.
        setIfGiven(specRow, "Community", values.get("ReadCommunity"), false);
        setIfGiven(specRow, "WriteCommunity", values.get("WriteCommunity"), false);
        setIfGiven(specRow, "SnmpVersion", values.get("SnmpVersion"), true);
        spec.updateRow(specRow);
        // The port lives in the IP parameters, not in the SNMP spec row.
        if (spec.containsTable("IPParameters")) {
            Row ipRow = spec.getFirstRow("IPParameters");
            setIfGiven(ipRow, "RemotePort", values.get("SnmpPort"), true);
            spec.updateRow(ipRow);
        }
        // One update writes both the spec row and the IP parameters row.
        persistence().update(spec);
    }

    private static void setIfGiven(Row row, String column, Object value, boolean number) {
        // A null or empty value leaves the column unchanged.
        if (value != null && value.toString().length() > 0) {
            row.set(column, number ? (Object) Integer.valueOf(value.toString().trim()) : value);
        }
    }

    /**
     * Points the device's credentials of the protocol at the shared profile: each of the
     * protocol's credentials that the profile gives a value takes its value from the profile.
     */
    public void updateConnectionSpecProperties(Long resourceId, Long profileId, Long protocolId) throws Exception {
        Persistence persistence = persistence();
        // An unknown profile id or a profile without properties changes nothing.
        Map props = (Map) profilePropertiesById().get(profileId);
        if (props == null) {
            return;
        }
        String protocol = (String) persistence.get("NCMProtocol", eq("NCMProtocol", "PROTOCOLID", protocolId)).getFirstValue("NCMProtocol", "PROTOCOLNAME");
        for (Iterator it = getCredentialDefDO(protocolId).getRows("NCMCredentialValueDef"); it.hasNext(); ) {
            Row def = (Row) it.next();
            String name = (String) def.get("CREDENTIALNAME");
            // Only credentials that the profile defines are linked; the others keep their current
            // value.
            if (props.get(name) == null) {
                continue;
            }
            Object credentialId = credentialId(resourceId, protocolId, def.get("DEFINITIONID"));
            // Both deletes come first, so the credential ends with exactly one profile link and no
            // static value.
            persistence.delete(eq("NCMCredentialStaticValue", "CREDENTIALID", credentialId));
            persistence.delete(eq("NCMCredentialProfileValue", "CREDENTIALID", credentialId));
            DataObject profileDO = persistence.constructDataObject();
            Row row = new Row("NCMCredentialProfileValue");
            row.set("CREDENTIALID", credentialId);
            row.set("PROFILEID", profileId);
            row.set("PROPERTYNAME", name);
            profileDO.addRow(row);
            persistence.add(profileDO);
        }
        if ("SNMP".equalsIgnoreCase(protocol)) {
            // The profile's property map is keyed like the credential names, so ReadCommunity and
            // the rest are read from it directly.
            applySnmpValues(resourceId, props);
        }
    }

    /**
     * Copies the device's CLI credentials of the protocol (ssh or telnet) to the CLI transport
     * parameters of its connection specs, a property each.
     */
    public void updateCLIConnectionSpecProperties(Long resourceId, Long protocolId, String protocol) throws Exception {
        // A device without CLI transport parameters is left unchanged.
        DataObject cli = getCLIConnectionSpec(resourceId);
        if (!cli.containsTable("CLITransportParameters")) {
            return;
        }
        CVTableModel model = getCVTableModel(resourceId, protocolId);
        for (Iterator it = cli.getRows("CLITransportParameters"); it.hasNext(); ) {
            Row row = (Row) it.next();
            for (int i = 0; i < model.getRowCount(); i++) {
                // Credentials and properties are matched by name, ignoring case; properties
                // without a matching credential keep their value.
                if (String.valueOf(model.getValueAt(i, 2)).equalsIgnoreCase((String) row.get("PropertyName"))) {
                    row.set("PropertyValue", model.getValueAt(i, 5));
                    cli.updateRow(row);
                }
            }
        }
        // One update writes every changed row.
        persistence().update(cli);
    }

    /** Marks the devices' credentials as being updated or updated. */
    public void setCredentialUpdateStatus(String[] resourceIds, String status) {
        // Held while writing so that waiters see the whole batch at once.
        synchronized (updateStatus) {
            if (resourceIds != null) {
                for (String id : resourceIds) {
                    updateStatus.put(Long.valueOf(id.trim()), status);
                }
            }
            // Wakes every waiter, each of which rechecks its own device.
            updateStatus.notifyAll();
        }
    }

    /** Waits up to the given seconds while the device's credentials are being updated; true once they are not. */
    public boolean waitForCredentialUpdate(Long resourceId, int seconds) throws InterruptedException {
        // Absolute deadline, so repeated waits together stay within the limit.
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (updateStatus) {
            // The loop covers spurious wakeups and wakeups meant for other devices; the remaining
            // time is recomputed on each pass.
            while (CREDENTIALS_INPROGRESS.equals(updateStatus.get(resourceId))) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    // Still in progress at the deadline.
                    return false;
                }
                // wait releases the monitor, which lets setCredentialUpdateStatus run.
                updateStatus.wait(left);
            }
        }
        // Also returns true at once for a device with no recorded status.
        return true;
    }

    /** Adds an empty SNMPv3 part to the SNMP connection spec, for the spec's ConnectionID. */
    public void addSnmpV3ConnectionSpecInfoInDO(DataObject snmpConnectionSpecDO) throws Exception {
        // The row is only added to the given DataObject; nothing is stored here.
        Row row = new Row("SnmpV3ConnectionSpec");
        // Shares the spec's ConnectionID, the key on which getSnmpConnectionSpec joins
        // SnmpV3ConnectionSpec.
        row.set("ConnectionID", snmpConnectionSpecDO.getFirstValue("SnmpConnectionSpec", "ConnectionID"));
        snmpConnectionSpecDO.addRow(row);
    }
}
