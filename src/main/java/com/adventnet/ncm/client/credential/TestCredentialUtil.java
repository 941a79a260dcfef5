/*
 * Both public entry points, testCredentials and checkAndDoBackup, pass only the request on to
 * runBackup, which keeps the device in the shared testingDevices list while the backup call runs.
 * It then inserts or updates the device's validity row and pushes that row to the device state.
 * The other methods are lookups a caller can use first: the management protocol, the backup
 * operation name, and whether another operation is running. getUserInputReplacedCommand fills
 * ${UserInput:NAME} placeholders in a command string.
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
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

/**
 * Tests the credentials of a device (RESOURCEID of the request) by running its backup operation
 * with them: the outcome is kept as the device's credential validity (NCMCredentialValidity) and
 * shown as TEST_RESULT (true or false) and TEST_MESSAGE.
 */
public class TestCredentialUtil {

    /**
     * Group 1 captures NAME, which is everything after the colon up to the first closing brace, so
     * an empty name still matches.
     */
    private static final Pattern USER_INPUT = Pattern.compile("\\$\\{UserInput:([^}]*)\\}");

    /**
     * Concurrent requests add and remove ids through the synchronized wrapper, but iterating over
     * the list still needs a lock on the list itself.
     */
    private static final List testingDevices = Collections.synchronizedList(new ArrayList());

    private static TestCredentialUtil instance;

    /**
     * Lazy singleton. The method is synchronized so two threads cannot each create an instance.
     */
    public static synchronized TestCredentialUtil getInstance() {
        if (instance == null) {
            instance = new TestCredentialUtil();
        }
        return instance;
    }

    /**
     * The bean is looked up again on every call rather than cached.
     */
    private Persistence persistence() throws Exception {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    /** The devices whose credentials are being tested now. */
    public static List getTestingDevices() {
        return testingDevices;
    }

    /** The protocols whose login can be tested. */
    public List getTestCredentialsSupportedProtocols() {
        return Arrays.asList("TELNET", "SSH");
    }

    public String getResourceName(Long resourceId) throws Exception {
        List names = NCMCredentialUtil.getInstance().getResourceNames(Collections.singletonList(resourceId));
        // Only the first name is used, and an empty result gives null.
        return names.isEmpty() ? null : (String) names.get(0);
    }

    /** The management protocol of the device's chosen protocol combination, or null. */
    public String getDeviceManagementProtocol(Long resourceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMResourcesProtocol"));
        query.addSelectColumn(new Column("NCMResourcesProtocol", "*"));
        query.addSelectColumn(new Column("NCMProtocolCombination", "*"));
        query.addSelectColumn(new Column("NCMProtocol", "*"));
        query.addJoin(new Join("NCMResourcesProtocol", "NCMProtocolCombination", new String[]{"DEVICEPROTOCOLID"}, new String[]{"DEVICEPROTOCOLID"}, Join.INNER_JOIN));
        query.addJoin(new Join("NCMProtocolCombination", "NCMProtocol", new String[]{"MANAGEMENTPROTOCOLID"}, new String[]{"PROTOCOLID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("NCMResourcesProtocol", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        // If the joins find no row for the device, NCMProtocol is absent and the method returns
        // null instead of throwing.
        DataObject dobj = persistence().get(query);
        return dobj.containsTable("NCMProtocol") ? (String) dobj.getFirstValue("NCMProtocol", "PROTOCOLNAME") : null;
    }

    /** The device's backup operation; fails when it has none. */
    public String getOperationName(Long resourceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMOperation"));
        query.addSelectColumn(new Column("NCMOperation", "*"));
        query.addJoin(new Join("NCMOperation", "NCMResourcesOperation", new String[]{"OPERATIONID"}, new String[]{"OPERATIONID"}, Join.INNER_JOIN));
        // Only operations of type Backup are considered. If there are several, getFirstValue takes
        // the first row.
        query.setCriteria(new Criteria(new Column("NCMResourcesOperation", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("NCMOperation", "OPERATIONTYPE"), "Backup", QueryConstants.EQUAL)));
        DataObject dobj = persistence().get(query);
        if (!dobj.containsTable("NCMOperation")) {
            throw new Exception("No backup operation for the device " + resourceId);
        }
        return (String) dobj.getFirstValue("NCMOperation", "OPERATIONNAME");
    }

    /** Whether another operation runs on the device now (the status check's error 10003). */
    public boolean isOperationInprogress(Long resourceId) throws Exception {
        // A status check that returns normally means the device is free. An NCMException with any
        // code other than 10003 also counts as not in progress, and other exception types
        // propagate.
        try {
            DeviceMgmtUtils.getInstance().performStatusCheck(resourceId);
            return false;
        } catch (NCMException e) {
            return e.getErrorCode() == 10003;
        }
    }

    /** Runs the backup with the device's credentials and records whether they worked. */
    public void testCredentials(String protocol, String operationName, HttpServletRequest request) throws Exception {
        runBackup(request);
    }

    /** For devices managed over other protocols (no login to test), the backup alone tells. */
    public void checkAndDoBackup(String protocol, HttpServletRequest request) throws Exception {
        runBackup(request);
    }

    private void runBackup(HttpServletRequest request) throws Exception {
        // RESOURCEID must be numeric, or Long.valueOf throws NumberFormatException before the
        // device is registered.
        Long resourceId = Long.valueOf(request.getParameter("RESOURCEID"));
        // Without an authenticated principal, the backup is recorded as run by "System".
        String user = request.getUserPrincipal() == null ? "System" : request.getUserPrincipal().getName();
        boolean valid = false;
        String message = "";
        // The id is added before the backup and removed in finally, so it leaves the list even
        // when the backup throws.
        testingDevices.add(resourceId);
        try {
            DeviceMgmtUtils.getInstance().backupConfiguration(resourceId, user, user, "Configuration backup taken while testing the credentials");
            valid = true;
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null".
            message = String.valueOf(e.getMessage());
        } finally {
            testingDevices.remove(resourceId);
        }
        // This is a read, then an add or an update: a device with no row gets one inserted,
        // otherwise VALIDITY is overwritten. The persistence calls sit outside any try, so a
        // failure here propagates and the request attributes are never set.
        DataObject dobj = persistence().get("NCMCredentialValidity", new Criteria(new Column("NCMCredentialValidity", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        Row row = dobj.containsTable("NCMCredentialValidity") ? dobj.getFirstRow("NCMCredentialValidity") : null;
        if (row == null) {
            row = new Row("NCMCredentialValidity");
            row.set("RESOURCEID", resourceId);
            row.set("VALIDITY", Boolean.valueOf(valid));
            dobj.addRow(row);
            persistence().add(dobj);
        } else {
            row.set("VALIDITY", Boolean.valueOf(valid));
            dobj.updateRow(row);
            persistence().update(dobj);
        }
        // A failed state update is only logged, so TEST_RESULT and TEST_MESSAGE still reach the
        // request.
        try {
            DeviceMgmtUtils.getInstance().updateResourceState(row);
        } catch (Exception e) {
            Logger.getLogger(TestCredentialUtil.class.getName()).log(Level.WARNING, "The state of the device " + resourceId + " was not set from its credential validity", e);
        }
        request.setAttribute("TEST_RESULT", Boolean.valueOf(valid));
        request.setAttribute("TEST_MESSAGE", message);
    }

    /** The command with each ${UserInput:NAME} replaced by the value of NAME (left as is when absent). */
    public String getUserInputReplacedCommand(String command, HashMap userInput) {
        Matcher m = USER_INPUT.matcher(command);
        // appendReplacement and appendTail take a StringBuffer, which collects the rebuilt
        // command.
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // A null map is treated like a map with no entries.
            Object value = userInput == null ? null : userInput.get(m.group(1));
            // quoteReplacement keeps any $ or \ in a value literal, and an absent key puts back
            // the whole matched placeholder. For example, "show vlan ${UserInput:id}" with {id=10}
            // gives "show vlan 10", and with an empty map it comes back unchanged.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
