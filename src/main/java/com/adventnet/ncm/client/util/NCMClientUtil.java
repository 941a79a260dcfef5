/*
 * Serves the client web layer with static helpers and one lazily created instance. It posts result
 * messages onto servlet requests and reads and writes the name/value rows of NCMClientProps. It
 * builds persistence queries that fetch device, configuration, draft and audit data for one
 * resource id. It also uploads support files, renders option tags and HTML text, and runs AES over
 * strings and files. License and AMS status is computed by doLVCheck into static fields that the
 * getters only read; the static block runs it once at class load, so the getters see computed
 * values before any caller can reach them.
 */
package com.adventnet.ncm.client.util;

import com.adventnet.client.components.systeminfo.web.SupportZipUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.security.Key;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

import java.util.Base64;

/**
 * This is utility class for NCMClient module.
 */
public class NCMClientUtil {
    /**
     * Boolean.parseBoolean yields false when the property is unset or is anything but "true" (any
     * case), so a plain start-up is never an OEM build.
     */
    public static boolean IS_OEM_BUILD = Boolean.parseBoolean(System.getProperty("check.ncm.IS_OEM_BUILD"));

    /**
     * Set on the first getInstance call and returned by every later call.
     */
    public static NCMClientUtil inst = null;
    /**
     * These equal the literal message property names that addMsg writes, so a change here must be
     * matched there.
     */
    public static final String NCM_SUCCESS_MSG = "ncm.success";
    public static final String NCM_FAILURE_MSG = "ncm.failure";
    public static final String NOT_TO_DISPLAY = "not_to_display";
    public static final String DEMO_MESSAGE = "This Operation is disabled for online demo";

    /**
     * Set to true only by the static block, from os.name.
     */
    public static boolean IS_WINDOWS = false;
    /**
     * Backup status values compared with NCMOperationStateHolder.OPERATIONSTATUS in
     * getBackupOperationalStatus; they are public and not final.
     */
    public static String bKP_NOTSTARTED = "NOTSTARTED";
    public static String bKP_SUCCESS = "SUCCESS";
    public static String bKP_FAILURE = "FAILURE";
    public static String bKP_INPROGRESS = "INPROGRESS";
    public static String bKP_INTERRUPTED = "INTERRUPTED";

    /**
     * A NOTREADY resource whose backup is NOTSTARTED is reported as bKP_CRED_NOT_SUPPLIED by
     * getBackupOperationalStatus.
     */
    public static String rESOURCESTATEHOLDER_NOTREADY = "NOTREADY";
    public static String rESOURCESTATEHOLDER_DISABLED = "DISABLED";
    public static String bKP_CRED_NOT_SUPPLIED = "NOCREDENTIAL";
    
	private static  Logger logger = Logger.getLogger(NCMClientUtil.class.getName());

    /**
     * Captured when the instance is built and used by the instance query methods, while several
     * static and instance methods look persistence up again on each call.
     */
    private Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    /**
     * Switches isDemo between checking the user name and checking only the global demo flag.
     */
    private static boolean isStandAlone = Boolean.parseBoolean(System.getProperty("check.ncm.standalone"));
    /**
     * Read at class load and read again by every doLVCheck run.
     */
    private static boolean showAMSMessage = Boolean.parseBoolean(System.getProperty("check.ncm.showamsmessage"));
    /**
     * One pool with five core threads, created at class load and shared through
     * getScheduledExecutor by every caller.
     */
    private static ScheduledThreadPoolExecutor genericSCheduler = new ScheduledThreadPoolExecutor(5);

    /**
     * License display state written by doLVCheck and read by the static getters;
     * remainingLicenseDays stays -1 only until the first check assigns it.
     */
    private static String msgToDisplay = "";
    private static boolean anythingToDisplay = false;
    private static boolean amsMsgDisplay = false;
    private static boolean isCrackUser = false;
    private static String userType = "";
    private static String amsMsgToDisplay = "";
    private static String remainingAMSDays = "";
    private static long remainingLicenseDays = -1L;

    /**
     * The instance is created on first use, so its persistence field is resolved then and not at
     * class load.
     */
    public static NCMClientUtil getInstance(){
        if (inst == null) {
            inst = new NCMClientUtil();
        }
        return inst;
    }

    /**
     * Returns the static pool, so work scheduled through any instance runs on the same five core
     * threads.
     */
    public ScheduledThreadPoolExecutor getScheduledExecutor() {
        return genericSCheduler;
    }

    static {
        // Any os.name whose lower-cased form contains "indow" counts as Windows, which matches
        // names such as "Windows Server" regardless of letter case.
        String osname = System.getProperty("os.name");
        if(osname.toLowerCase().contains("indow")){
            logger.log(Level.INFO, "Running in windows");
            IS_WINDOWS = true;
            }
        // Running the license check here fills the static license fields before any getter can be
        // called.
        doLVCheck();
    }

    
    /**
     * The message key is translated through I18N and stored as the NCM_MSG_KEY request attribute,
     * with the Boolean outcome in NCM_SUCCESS_MSG. If translation throws, neither attribute is set
     * and the failure is only logged at FINEST with the untranslated key.
     */
    public static void addMsg(String msgKey, boolean isSuccessMsg, HttpServletRequest request) {
        try {
            ActionMessages messages = new ActionMessages();
            messages.add("ncm.message", new ActionMessage(msgKey));
            if (isSuccessMsg) {
                messages.add("ncm.success", new ActionMessage("true"));
            }
            else {
                messages.add("ncm.failure", new ActionMessage("true"));
            }
            // From here msgKey holds the translated text, so NCM_MSG_KEY carries the readable
            // message and not the key.
            msgKey = I18N.getMsg(msgKey, new Object[]{});
            request.setAttribute("NCM_MSG_KEY", msgKey);
                request.setAttribute("NCM_SUCCESS_MSG", isSuccessMsg);
        }
        catch (Exception e) {
            logger.log(Level.FINEST, "Issue in fetching value for key "+msgKey);
        }
    }
    /**
     * Same as the other addMsg, but values fill the placeholders of the message, for example a key
     * text "Backed up {0}" with values {"r1"} gives "Backed up r1".
     */
    public static void addMsg(String msgKey, Object[] values, boolean isSuccessMsg, HttpServletRequest request) {
        try {
            ActionMessages messages = new ActionMessages();
            messages.add("ncm.message", new ActionMessage(msgKey, values));
            if (isSuccessMsg) {
                messages.add("ncm.success", new ActionMessage("true"));
            }
            else {
                messages.add("ncm.failure", new ActionMessage("true"));
            }
            msgKey = I18N.getMsg(msgKey, values);
            request.setAttribute("NCM_MSG_KEY", msgKey);
                request.setAttribute("NCM_SUCCESS_MSG", isSuccessMsg);
        }
        catch (Exception e) {
            logger.log(Level.FINEST, "Issue in fetching value for key "+msgKey);
        }
    }

    /**
     * Cuts the last seven characters, the length of "Success", and appends "Failure":
     * "ncm.BackupSuccess" becomes "ncm.BackupFailure". The suffix is not checked, so "ncm.Done"
     * becomes "nFailure", and a key shorter than seven characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String removeSuccessWithFailure(String msgKey) {
        int length = msgKey.length();
        int successLength = "Success".length();
        msgKey = msgKey.substring(0, length - successLength) + "Failure";
        return msgKey;
    }

    /**
     * A primary-key lookup on ManagedStateHolder by resource id; a null MANAGED value makes the
     * cast Boolean unboxing throw NullPointerException.
     */
    public static boolean isManaged(Long resourceId) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        Row pkRow = new Row("ManagedStateHolder");
        pkRow.set("RESOURCEID", resourceId);
        DataObject dataObject = persistence.get("ManagedStateHolder", pkRow);
        return (Boolean) dataObject.getFirstValue("ManagedStateHolder", "MANAGED");
    }

    /**
     * Maps an NCMException error code to a message key, for example 10004 to
     * "ncm.LicenseCheckFailure". Other throwables and codes not listed, such as 10006, give null.
     */
    public static String getErrorKeyForConfigOperationFailure(Throwable exe) {
        if (!(exe instanceof NCMException)) {
            return null;
        }

        int errorCode = ((NCMException) exe).getErrorCode();

        switch (errorCode) {

            case 10001:
                return "ncm.CredentialNotGivenFailure";

            case 10002:
                return "ncm.ResourceDisabledFailure";

            case 10003:
                return "ncm.ConfigurationInProgressTryLater";

            case 10004:
                return "ncm.LicenseCheckFailure";

            case 10005:
                return "ncm.DeviceNotBackedUp";

            case 10007:
                return "ncm.DemoRestriction";

            case 10008:
                return "ncm.NoOperationFound";

            case 10020:
                return "ncm.InvalidScheduleTime";
        }

        return null;
    }

    /**
     * Builds a query-string fragment instead of translated attributes, for example key "ncm.x"
     * with success gives "NCM_MSG_KEY=ncm.x&NCM_SUCCESS_MSG=true". The key is passed as given,
     * untranslated.
     */
    public static void addMessagesForPopupWindowScenario(String msgKey,
                                                         boolean isSuccessMsg, HttpServletRequest request) {
        String toBeAppended = "NCM_MSG_KEY=" + msgKey;
        if (isSuccessMsg) {
            toBeAppended = toBeAppended + "&NCM_SUCCESS_MSG=true";
        }
        else {
            toBeAppended = toBeAppended + "&NCM_FAILURE_MSG=true";
        }
        request.setAttribute("ADDITIONAL_PARAMS", toBeAppended);
    }

    /**
     * Returns a new mutable list of the seven credential field names on each call, so callers may
     * change it without affecting others.
     */
    public static List getMaskedFields() throws Exception {
        List maskValuesList = new ArrayList();
        maskValuesList.add("WriteCommunity");
        maskValuesList.add("AuthPassword");
        maskValuesList.add("PrivPassword");
        maskValuesList.add("TELNET_Password");
        maskValuesList.add("TELNET_EnablePassword");
        maskValuesList.add("SSH_Password");
        maskValuesList.add("SSH_EnablePassword");
        return maskValuesList;
    }


    /**
     * Joins NCMDraft to NCMResourceDraft on DRAFT_ID and then to Resources on RESOURCEID, keeping
     * DRAFT_ID and DRAFT_NAME of the drafts linked to one resource; a resource with no drafts
     * gives an empty DataObject.
     */
    public DataObject getDraftNameDetails(Long resourceId) throws Exception {
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMDraft"));

        Column column = new Column("NCMDraft", "DRAFT_ID");
        queryImpl.addSelectColumn(column);

        column = new Column("NCMDraft", "DRAFT_NAME");
        queryImpl.addSelectColumn(column);

        Join join = new Join("NCMDraft", "NCMResourceDraft", new String[]{"DRAFT_ID"}, new String[]{"DRAFT_ID"},
                Join.INNER_JOIN);
        queryImpl.addJoin(join);

        join = new Join("NCMResourceDraft", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.INNER_JOIN);
        queryImpl.addJoin(join);

        Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dobj = persistence.get(queryImpl);
        return dobj;
    }

    /**
     * Loads the whole NCMClientProps table on each call and returns null when no row has that
     * name.
     */
    public String getClientProps(String propertyName) throws Exception {
        return getAllClientProps().getProperty(propertyName);
    }

    /**
     * Copies each NCMClientProps row into a Properties object; because Properties is a Hashtable,
     * a row with a null name or value makes put throw NullPointerException.
     */
    public static Properties getAllClientProps() throws DataAccessException {
        Properties allClientProps = new Properties();
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dataObject = persistence.get("NCMClientProps", (Criteria)null);
        Iterator it = dataObject.getRows("NCMClientProps");

        while (it.hasNext()) {
            Row rr = (Row) it.next();
            allClientProps.put(rr.get("PROPERTYNAME"), rr.get("PROPERTYVALUE"));
        }
        return allClientProps;
    }

    /**
     * Returns the matching rows as a DataObject, empty when the name is not stored.
     */
    public DataObject getClientPropsDO(String propertyName) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        Criteria cri = new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), propertyName, QueryConstants.EQUAL);
        DataObject dataObject = persistence.get("NCMClientProps", cri);
        return dataObject;
    }

    /**
     * Read-modify-write: fetches the rows with this name, sets PROPERTYVALUE in that DataObject,
     * then persists it with update.
     */
    public void updateClientProps(String propertyName, String propertyValue) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        Criteria cri = new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), propertyName, QueryConstants.EQUAL);
        DataObject dataObject = persistence.get("NCMClientProps", cri);
        dataObject.set("NCMClientProps", "PROPERTYVALUE", propertyValue);
        persistence.update(dataObject);
    }

    /**
     * Null when no FROM_MAIL_ADDRESS row exists.
     */
    public String getDefaultFromAddress() throws Exception {
        return getClientProps("FROM_MAIL_ADDRESS");
    }

    /**
     * Used to mark the current transaction to roll back.
     * @throws Exception
     */
    public static void markTransactionForRollback() throws Exception {
        DataAccess.getTransactionManager().setRollbackOnly();
    }

    /**
     * Primary-key lookup using the persistence field captured at construction.
     */
    public String getResourceName(Long resource_id) throws Exception {
        Row row = new Row("Resources");
        row.set("RESOURCEID", resource_id);
        DataObject dobj = persistence.get("Resources", row);
        return (String) dobj.getFirstValue("Resources", "RESOURCENAME");
    }

    /**
     * Primary-key lookup on NCMDeviceGroup by DEVICE_GROUP_ID.
     */
    public String getDeviceGroupName(Long dgId) throws Exception {
        Row row = new Row("NCMDeviceGroup");
        row.set("DEVICE_GROUP_ID", dgId);
        DataObject dobj = persistence.get("NCMDeviceGroup", row);
        return (String) dobj.getFirstValue("NCMDeviceGroup", "DEVICE_GROUP_NAME");
    }

    /**
     * Parses each string in order; {"12","x"} throws NumberFormatException at "x", and an empty
     * array gives an empty result.
     */
    public static long[] getAsArr(String[] values) throws Exception {
        long[] resourceIdArr = new long[values.length];

        for (int i = 0; i < values.length; i++) {
            resourceIdArr[i] = Long.parseLong(values[i]);
        }
        return resourceIdArr;
    }

    /**
     * Joins the strings with ", ": {"a","b","c"} gives "a, b, c", a single element gives itself,
     * and an empty array gives "".
     */
    public static String getAsStringValue(String[] strArray) {
        String strValue = "";
        int len = strArray.length;
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                strValue = strValue + ", " + strArray[i];
            }
            else {
                strValue = strArray[i];
            }
        }
        return strValue;
    }

    /**
     * Uses a 12-hour clock with an AM/PM marker in the default time zone and locale; a new
     * formatter is built per call, so none is shared between threads.
     */
    public String getFormatedDateString(long dateValue) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy hh:mm aaa");

        Date date = new Date(dateValue);
        String lastRun = sdf.format(date);
        return lastRun;
    }

    /**
     * Stand-alone: true only in demo mode for the user "demouser". Otherwise: true for every user
     * whenever demo mode is on.
     */
    public static boolean isDemo(String loggedInUserName) {
        if (isStandAlone) {
            if (NCMServerUtil.IS_DEMO && "demouser".equals(loggedInUserName)) {
                return true;
            }
        }
        else {
            if (NCMServerUtil.IS_DEMO) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: "a<b & \"c\"\nd" becomes "a&lt;b &amp; &quot;c&quot;<br>d". A null input throws
     * NullPointerException.
     */
    public static String encodeToHtml(String input) {
        //replace ampersands first, then the rest of the entities
        input = input.replaceAll("&", "&amp;");
        input = input.replaceAll("\"", "&quot;");
        input = input.replaceAll("<", "&lt;");
        input = input.replaceAll(">", "&gt;");

        // Newlines become <br> only after escaping, so the inserted tag is not itself turned into
        // &lt;br&gt;.
        input = input.replaceAll("\n", "<br>");
        return input;
    }

    /**
     * Fetches the three trap property rows with one IN query; names not stored are simply absent
     * from the result.
     */
    public static DataObject getSNMPTrapSettingsDO() throws Exception {
        String[] propNames = {"TRAP_MGR_HOST", "TRAP_MGR_PORT", "TRAP_COMMUNITY"};
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        Criteria cri = new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), propNames, QueryConstants.IN);
        DataObject dObj = persistence.get("NCMClientProps", cri);
        return dObj;
    }

    /**
     * Copies only the three trap names into the map and ignores any other row; a name not present
     * leaves its key missing, and a row with a null name throws NullPointerException at equals.
     */
    public static HashMap getDefaultTrapSettings(DataObject dObj) throws Exception {
        Iterator itr = dObj.getRows("NCMClientProps");
        Row clientPropRow = null;
        String propName = null;
        String propValue = null;
        HashMap retValues = new HashMap();

        while (itr.hasNext()) {
            clientPropRow = (Row) itr.next();
            propName = (String) clientPropRow.get("PROPERTYNAME");
            propValue = (String) clientPropRow.get("PROPERTYVALUE");

            if (propName.equals("TRAP_MGR_HOST")) {
                retValues.put("TRAP_MGR_HOST", propValue);
            }
            else if (propName.equals("TRAP_MGR_PORT")) {
                retValues.put("TRAP_MGR_PORT", propValue);
            }
            else if (propName.equals("TRAP_COMMUNITY")) {
                retValues.put("TRAP_COMMUNITY", propValue);
            }
        }
        return retValues;
    }

    /**
     * Finds column details through the personality name, joining PERSONALITY_ID to PERSONALITYID,
     * and returns the first TABLE_NAME, or the literal "UnknowTableName" when no row matches.
     */
    public String getHardwareTableNameForPersonality(String personality) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMColumnDetails"));
        sq.addSelectColumn(new Column("NCMColumnDetails", "*"));
        Join join = new Join("NCMColumnDetails", "NCMPersonality", new String[]{"PERSONALITY_ID"}, new String[]{"PERSONALITYID"},
                Join.INNER_JOIN);
        sq.addJoin(join);
        Criteria criteria = new Criteria(new Column("NCMPersonality", "PERSONALITYNAME"), personality, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        DataObject dobj = persistence.get(sq);
        if (dobj.containsTable("NCMColumnDetails")) {
            String tableName = (String) dobj.getFirstValue("NCMColumnDetails", "TABLE_NAME");
            return tableName;
        }
        return new String("UnknowTableName");
    }

    /**
     * Returns the keys ordered by their Integer values, ascending: {"ip":2,"name":1} gives
     * ["name","ip"]. Values must be Integer or toArray throws ArrayStoreException, and a null
     * value makes the sort throw. When two keys share a value, the inverted map keeps only the
     * last key seen, which then appears twice in the result.
     */
    public List getOrderedSequenceList(HashMap sequenceMap) throws Exception {
        HashMap invertMap = new HashMap();
        List sequenceList = new ArrayList();
        Object key = null;
        Iterator itr = sequenceMap.keySet().iterator();
        while (itr.hasNext()) {
            key = itr.next();
            invertMap.put(sequenceMap.get(key), key);
            sequenceList.add(sequenceMap.get(key));
        }
        Integer[] sortedArray = (Integer[]) sequenceList.toArray(new Integer[sequenceList.size()]);
        Arrays.sort(sortedArray);
        List sortedList = new ArrayList();
        for (int i = 0; i < sortedArray.length; i++) {
            sortedList.add(invertMap.get(sortedArray[i]));
        }
        return sortedList;
    }

    /**
     * Returns DISPLAYNAME_MAP and SEQUENCEID_MAP, both keyed by COLUMN_NAME; passing
     * SEQUENCEID_MAP to getOrderedSequenceList gives the columns in display order.
     */
    public HashMap getColumnDetailsForTable(String tableName) throws Exception {
        Criteria criteria = new Criteria(new Column("NCMColumnDetails", "TABLE_NAME"), tableName, QueryConstants.EQUAL);
        DataObject dobj = persistence.get("NCMColumnDetails", criteria);

        Row row = null;
        HashMap displayMap = new HashMap();
        HashMap sequenceMap = new HashMap();

        Iterator itr = dobj.getRows("NCMColumnDetails");
        while (itr.hasNext()) {
            row = (Row) itr.next();
            displayMap.put(row.get("COLUMN_NAME"), row.get("DISPLAY_NAME"));
            sequenceMap.put(row.get("COLUMN_NAME"), row.get("SEQUENCEID"));
        }

        HashMap resultMap = new HashMap();
        resultMap.put("DISPLAYNAME_MAP", displayMap);
        resultMap.put("SEQUENCEID_MAP", sequenceMap);
        return resultMap;

    }

    /**
     * These getters return what the last doLVCheck run stored.
     */
    public static boolean isAnyMsgToDisplay() {
        return anythingToDisplay;
    }

    public static boolean isAMSMsgToDisplay() {
        return amsMsgDisplay;
    }
    
    public static boolean showAMSMessage() {
        return showAMSMessage;
    }

    public static boolean isCrackUser() {
        return isCrackUser;
    }
    public static String getMsgToDisplay() {
        return msgToDisplay;
    }

    public static String getAMSMsgToDisplay() {
        return amsMsgToDisplay;
    }

    public static String getUserType() {
        return userType;
    }

    public static long getRemainingLicenseDays() {
        return remainingLicenseDays;
    }

    public static String getRemainingAMSDays() {
    	return remainingAMSDays;
    }
    /**
     * User type "T" gets the trial message with its days left, switched to the expired text at
     * zero or fewer days unless the license is bare. Type "R" first checks a fixed company name,
     * then perpetual licenses, then licenses within 30 days of expiry. Type "F" gets the
     * free-edition text. Any exception, including a non-numeric AMS day count, is logged at SEVERE
     * and leaves the state already set.
     */
    public static void doLVCheck() {
        msgToDisplay = "";
        anythingToDisplay = false;
        isCrackUser = false;
        userType = "";
        Wield wield = Wield.getInstance();
        // A null user type matches no branch, so no message is set.
        userType = wield.getUserType();
        remainingLicenseDays = wield.getEvaluationDays();
        showAMSMessage = Boolean.parseBoolean(System.getProperty("check.ncm.showamsmessage"));
        try {
            if (userType != null && userType.equals("T")) {
                msgToDisplay = I18N.getMsg("ncm.client.util.trailversion.1", new Object[]{remainingLicenseDays});
                if (remainingLicenseDays <= 0 && !wield.isBare()) {
                    msgToDisplay = I18N.getMsg("ncm.client.util.trailversion.2", new Object[]{});
                }
            } else if (userType != null && userType.equals("R")) {
                String companyName = wield.getCompanyName();
                remainingAMSDays = NCMClientUtil.getAmsRemainingdaysToExpire();
                // 10000 is used when no AMS expiry is known; being above 30, it produces no AMS
                // message.
                long remainingAMSdays = 10000;
                if(!remainingAMSDays.equals("")){
                	remainingAMSdays = Long.parseLong(remainingAMSDays);
                }
                // a license registered to this company name is treated as cracked
                if (companyName.equals("SHOCK TEAM")) {
                    msgToDisplay = I18N.getMsg("ncm.client.util.invalidlicense", new Object[]{});
                    isCrackUser = true;
                } else if (wield.getEvaluationExpiryDate().equals("never")) {
                    // A perpetual license reports 1000 days. AMS days from 1 to 30 give the
                    // countdown message, for example 12 days gives amsexpiry with 12, and 0 or
                    // fewer give amsexpiry1.
                    remainingLicenseDays = 1000;
                    if(remainingAMSdays <= 30 && remainingAMSdays > 0){
                    	amsMsgToDisplay = I18N.getMsg("ncm.client.util.amsexpiry", new Object[]{remainingAMSdays});
                    }
                    if(remainingAMSdays <= 0){ 
                    	amsMsgToDisplay  = I18N.getMsg("ncm.client.util.amsexpiry1", new Object[]{});
                    }
                    logger.finest("The ams msg to display is--"+amsMsgToDisplay+"remaining dayis- "+remainingAMSdays);
                } else if (remainingLicenseDays <= 30) {
                    msgToDisplay = I18N.getMsg("ncm.client.util.registeredlicenseexpiry", new Object[]{remainingLicenseDays});
                    if(remainingAMSdays <= 30 && remainingAMSdays > 0){
                    	amsMsgToDisplay = I18N.getMsg("ncm.client.util.amsexpiry", new Object[]{remainingAMSdays});
                    }
                    if(remainingAMSdays <= 0){ 
                    	amsMsgToDisplay  = I18N.getMsg("ncm.client.util.amsexpiry1", new Object[]{});
                    }
                    logger.finest("The ams msg to display is--"+amsMsgToDisplay+"remaining dayis- "+remainingAMSdays);
                }
            } else if (userType != null && userType.equals("F")) {
                msgToDisplay = I18N.getMsg("ncm.client.util.freeversion", new Object[]{});
            }
            // The display flags are derived from whether any text was produced, so an empty
            // translated message leaves them unset.
            if (msgToDisplay.length() > 0) {
                anythingToDisplay = true;
            }
            if (amsMsgToDisplay.length() > 0) {
				amsMsgDisplay  = true;
			}

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Issue while license check "+e.getMessage());
        }
    }

    /**
     * Returns the "Expiry" property of the AMS module properties, or null when that module has no
     * properties or reading it throws.
     */
    private static String getAMSExpiryString(){
        Wield wield  =  Wield.getInstance();
        if(wield.getModuleProperties("AMS") != null){
            try{
                String amsexpiry = wield.getModuleProperties("AMS").getProperty("Expiry");
                return amsexpiry;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Parses the expiry as yyyy-MM-dd at local midnight and divides the milliseconds left by
     * 86,400,000 with integer division, which truncates toward zero. Returns "" when no expiry is
     * known or it cannot be parsed.
     */
    public static String getAmsRemainingdaysToExpire(){
        String amsExpiry = getAMSExpiryString();
    	String remDays = "";
        if(amsExpiry != null){
        	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try{
                Date dt = dateFormat.parse(amsExpiry);
                // Truncation example: 10.5 days ahead gives 10, and 0.5 days past expiry gives 0,
                // not -1, so the first day after expiry still counts as 0.
                long time = (dt.getTime() - System.currentTimeMillis())/(24*60*60*1000);
                remDays = String.valueOf(time);
                return remDays;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return remDays;
        
    }
    /**
     * The upload URL comes from the ncm.support.upload.url system property, and product version
     * details are appended to the user's message. The file must exist and be a regular file, and
     * the sender must be non-blank; otherwise a plain Exception is thrown and nothing is sent.
     */
    public void uploadFile(String supportFile, String fromAddress, String userMessage) throws Exception {
        String url = System.getProperty("ncm.support.upload.url"); //No I18N
        userMessage = userMessage + "\n" + getAdditionMessages(); //No I18N
        String toAddress = NCMMessageUtil.supportMailID;
        File fi = new File(supportFile);
        if (fi.exists() && (fromAddress != null) && !(fromAddress.trim().equals("")) && (supportFile != null) && !(supportFile.trim().equals("")) && fi.isFile()) {
        	NCMClientUtil clientUtil = NCMClientUtil.getInstance();
            // new Boolean(String) is true only for "true" in any case, so a missing
            // DIRECT_CONNECTION_TO_INTERNET row means the proxy settings are read.
            boolean directCon = new Boolean(clientUtil.getClientProps("DIRECT_CONNECTION_TO_INTERNET")).booleanValue();
            String proxyHost = ""; //No I18N
            String proxyPort = ""; //No I18N
            String proxyUser = ""; //No I18N
            String proxyPass = ""; //No I18N
            if (!directCon) {
                proxyHost = clientUtil.getClientProps("PROXY_HOST"); //No I18N
                proxyPort = clientUtil.getClientProps("PROXY_PORT"); //No I18N
                proxyUser = clientUtil.getClientProps("PROXY_USERNAME"); //No I18N
                proxyPass = clientUtil.getClientProps("PROXY_PASSWORD"); //No I18N
            }
            SupportZipUtil.uploadFile(url, supportFile, fromAddress, userMessage, toAddress, proxyHost, proxyPort, proxyUser, proxyPass);
            // Runs only after the upload returns without throwing, so a failed upload keeps the
            // zip files.
            cleanUpSupportLogsDirectory(supportFile);
        }
        else {
            logger.log(Level.SEVERE, "Upload Failed. The given file or From address is not valid.");	
            throw new Exception("Upload Failed. The given file or From address is not valid."); //No I18N
        }
    }

    /**
     * Makes four single-value lookups and builds lines such as "Build Number : ...", then "Base
     * Version", "Product Version" and "Patch Version". A license line is added when doLVCheck
     * flagged the user.
     */
    private String getAdditionMessages() throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        Criteria criteria = new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), "PATCH_VERSION", QueryConstants.EQUAL); //No l18N
        DataObject dobj = persistence.get("NCMClientProps", criteria);
        String patchVersion = (String) dobj.getFirstValue("NCMClientProps", "PROPERTYVALUE"); //No I18N

        criteria = new Criteria(new Column("NCMClientProps", "PROPERTYNAME"), "BASE_VERSION", QueryConstants.EQUAL); //No l18N
        dobj = persistence.get("NCMClientProps", criteria);
        String baseVersion = (String) dobj.getFirstValue("NCMClientProps", "PROPERTYVALUE"); //No I18N

        criteria = new Criteria(new Column("ACColumnConfiguration", "COLUMNALIAS"), "productversion", QueryConstants.EQUAL); //No l18N
        dobj = persistence.get("ACColumnConfiguration", criteria);
        String productVersion = (String) dobj.getFirstValue("ACColumnConfiguration", "STATIC_TEXT"); //No I18N

        criteria = new Criteria(new Column("ACColumnConfiguration", "COLUMNALIAS"), "buildnumber", QueryConstants.EQUAL); //No l18N
        dobj = persistence.get("ACColumnConfiguration", criteria);
        String buildNumber = (String) dobj.getFirstValue("ACColumnConfiguration", "STATIC_TEXT"); //No I18N

        String message = "Build Number : " + buildNumber + "\nBase Version : " + baseVersion + "\nProduct Version : " + productVersion + "\nPatch Version : " + patchVersion; //No I18N

        if (isCrackUser()) {
            message = message + "\nLicense Type : Crack !!!\n"; //No I18N
        }
        return message;
    }


/**
 * The directory is the text before the last separator of the uploaded path. Every regular file
 * ending in ".zip" in that directory is deleted, including the uploaded one, and subdirectories
 * are left alone. Any error, such as a path with no separator, is only logged at FINEST.
 */
private void cleanUpSupportLogsDirectory(String supportFile) {
    try{
        String dirName = supportFile.substring(0,supportFile.lastIndexOf(File.separatorChar));
        logger.log(Level.FINEST, "SupportLogs Directory Name : {0}" , dirName);	
            
        File dirFile = new File(dirName);
        File[] filesList = dirFile.listFiles();
        File file = null;
        String name = null;
        boolean status = false;
        for(int i=0; i<filesList.length; i++){
            file = filesList[i];
            name = file.getName();
            logger.log(Level.FINEST, "File Name is ({0})" , name);	
            if(file.exists() && file.isFile() && file.getPath().endsWith(".zip")){ //No I18N
                status = file.delete();
                logger.log(Level.FINEST, "File ({0}) deletion status {1}" , new Object[] { name, status });
            }
        }
    }catch (Exception e){
        logger.log(Level.FINEST, "Exception while cleaning up the SupportLogs directory. : {0}" , e);
    }
}


    /**
     * Delegates with no login id, so no per-user device restriction is applied.
     */
    public DataObject getNCMData(Long resourceID) throws Exception {
        return getNCMData(resourceID, null);
    }

    /**
     * Loads one resource with its device, vendor, template, personality, address, credential and
     * state rows in one query. Inner joins mean the result is empty unless the resource has rows
     * in every inner-joined table. The syslog tracking, configuration conflict, compliance status,
     * custom column and managed state tables are left joins, so their rows are optional.
     */
    public DataObject getNCMData(Long resourceID,Long loginId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("Resources")); //No I18N
        sq.addSelectColumn(new Column("Resources", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMResourcesInfo", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMResource", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMVendorDevice", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMVendor", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMResourceStateHolder", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMOperationStateHolder", "*")); //No I18N
        sq.addSelectColumn(new Column("NEComponent", "*")); //No I18N
        sq.addSelectColumn(new Column("NEInterface", "*")); //No I18N
        sq.addSelectColumn(new Column("IPv4Address", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMCredentialValidity", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMClientOperationStatus", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMClientResourceStatus", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMSyslogTrackingState", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMDeviceTemplate", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMPersonality", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMResourcesConfConflict", "*")); //No I18N
        sq.addSelectColumn(new Column("NCMResourceCompStatus", "*")); //No I18N

        Join join = new Join("Resources", "NCMResourceStateHolder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("Resources", "NCMResource", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("Resources", "NCMOperationStateHolder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("Resources", "NEComponent", new String[]{"RESOURCEID"}, new String[]{"NETWORKELEMENTID"},
                Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("NEComponent", "NEInterface", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("NEInterface", "IPv4Address", new String[]{"NEINTERFACEADDRESSID"}, new String[]{"ADDRESSID"},
                Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        // Matches the resource's current operation type and status pair to its client status row,
        // so both columns must agree.
        join = new Join("NCMOperationStateHolder", "NCMClientOperationStatus", new String[]{"OPERATIONTYPE", "OPERATIONSTATUS"},
                new String[]{"OPERATIONTYPE", "OPERATIONSTATUS"}, Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("NCMResourceStateHolder", "NCMClientResourceStatus", new String[]{"STATUS"},
                new String[]{"STATUS"}, Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("Resources", "NCMSyslogTrackingState", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.LEFT_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("Resources", "NCMResourcesInfo", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("NCMResourcesInfo", "NCMVendorDevice", new String[]{"DEVICETEMPLATEID"},
                new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("NCMVendorDevice", "NCMVendor", new String[]{"VENDORID"}, new String[]{"VENDORID"},
                Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("NCMResourcesInfo", "NCMCredentialValidity", new String[]{"RESOURCEID"},
                new String[]{"RESOURCEID"}, Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("NCMResourcesInfo", "NCMDeviceTemplate", new String[]{"DEVICETEMPLATEID"},
                new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("NCMDeviceTemplate", "NCMDevicePersonality", new String[]{"DEVICETEMPLATEID"},
                new String[]{"DEVICETEMPLATEID"}, Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("NCMDevicePersonality", "NCMPersonality", new String[]{"PERSONALITYID"},
                new String[]{"PERSONALITYID"}, Join.INNER_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("NCMResourcesInfo", "NCMResourcesConfConflict", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.LEFT_JOIN); //No I18N
        sq.addJoin(join);

        join = new Join("Resources", "NCMResourceCompStatus", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.LEFT_JOIN); //No I18N
        sq.addJoin(join);
        
        join = new Join("Resources", "NCMResourceCustomColumn", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.LEFT_JOIN);
        sq.addJoin(join);

        
        join = new Join("Resources", "ManagedStateHolder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.LEFT_JOIN);
        sq.addJoin(join);
        
        Criteria criteria = new Criteria(new Column("Resources", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        // With a login id, the user's device criteria is ANDed on, so a resource outside that
        // user's scope gives an empty DataObject.
        if(loginId != null){
            Criteria userCri = NCMUserMgmtUtil.getInstance().getDeviceCriteriaForUser(loginId);
            logger.finest("User Criteria is : "+userCri);
            criteria = criteria.and(userCri);
        }
        sq.setCriteria(criteria);
        DataObject ncmDO = persistence.get(sq);
        return ncmDO;
    }

    /**
     * Walks from the display view through personality and device template to the resource, keeping
     * only views of type "InterfaceProp"; returns the first VIEWNAME or null when none match.
     */
    public String getInterfaceViewName(Long resourceID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMDisplayPersonalityView")); //NO I18N
        sq.addSelectColumn(new Column("NCMDisplayPersonalityView", "*")); //No I18N
        sq.addJoin(new Join("NCMDisplayPersonalityView", "NCMPersonality", new String[]{"PERSONALITY"}, new String[]{"PERSONALITYNAME"},
                Join.INNER_JOIN)); //No I18N
        sq.addJoin(new Join("NCMPersonality", "NCMDevicePersonality", new String[]{"PERSONALITYID"}, new String[]{"PERSONALITYID"},
                Join.INNER_JOIN)); //No I18N
        sq.addJoin(new Join("NCMDevicePersonality", "NCMResourcesInfo", new String[]{"DEVICETEMPLATEID"}, new String[]{"DEVICETEMPLATEID"},
                Join.INNER_JOIN)); //No I18N
        Criteria cri = new Criteria(new Column("NCMResourcesInfo", "RESOURCEID"), resourceID, QueryConstants.EQUAL); //No I18N
        cri = cri.and(new Criteria(new Column("NCMDisplayPersonalityView", "VIEWTYPE"), "InterfaceProp", QueryConstants.EQUAL)); //No I18N
        sq.setCriteria(cri);
        DataObject dobj = persistence.get(sq);
        String interfacceViewName = null;
        if (dobj.containsTable("NCMDisplayPersonalityView")) {
            interfacceViewName = (String) dobj.getFirstValue("NCMDisplayPersonalityView", "VIEWNAME"); //No I18N
        }
        return interfacceViewName;
    }

    /**
     * Runs the same count query twice on one connection, once for "Running" files and once for
     * "Startup" files of the resource, storing RUNNING_COUNT and STARTUP_COUNT. On an exception
     * the map holds whatever was gathered, possibly only the running count; finally closes both
     * data sets and then the connection, also after the early return.
     */
    public HashMap getConfigCount(Long resourceId) throws Exception {
        HashMap configMap = new HashMap();
        SelectQuery sq = new SelectQueryImpl(new Table("NCMConfigFileVersion")); // No I18N
        sq.addSelectColumn(new Column("NCMConfigFileVersion", "VERSION_ID").count()); // No I18N
        sq.addJoin(new Join("NCMConfigFileVersion", "NCMConfigFile", new String[]{"FILE_ID"}, new String[]{"FILE_ID"},
                Join.INNER_JOIN)); //No I18N
        sq.addJoin(new Join("NCMConfigFile", "NCMResourceConfigFile", new String[]{"FILE_ID"}, new String[]{"FILE_ID"},
                Join.INNER_JOIN)); //No I18N
        Criteria cri = new Criteria(new Column("NCMResourceConfigFile", "RESOURCEID"), resourceId, QueryConstants.EQUAL); // No I18N
        Criteria criRunning = cri.and(new Criteria(new Column("NCMConfigFile", "FILE_TYPE"), "Running", QueryConstants.EQUAL)); //No I18N
        Criteria criStartup = cri.and(new Criteria(new Column("NCMConfigFile", "FILE_TYPE"), "Startup", QueryConstants.EQUAL)); //No I18N
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds1 = null;
        DataSet ds2 = null;
        try {
            conn = relapi.getConnection();
            // setCriteria replaces the criteria on the shared query object, which lets the second
            // run reuse the same select and joins.
            sq.setCriteria(criRunning);
            ds1 = relapi.executeQuery(sq, conn);
            while (ds1.next()) {
                configMap.put("RUNNING_COUNT", ds1.getValue(1)); //No I18N
            }

            sq.setCriteria(criStartup);
            ds2 = relapi.executeQuery(sq, conn);
            while (ds2.next()) {
                configMap.put("STARTUP_COUNT", ds2.getValue(1)); //No I18N
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching config count"+ex);
            return configMap;
        } finally {
            NCMServerUtil.closeDataSet(ds2);
            NCMServerUtil.closeDataSet(ds1);
            NCMServerUtil.closeConnection(conn);
        }
        return configMap;
    }

    /**
     * Counts NCMResourceDraft rows for the resource. Any failure, including a count value that is
     * not an Integer, is logged and gives 0.
     */
    public int getDraftCount(Long resourceId) throws Exception {
        HashMap draftMap = new HashMap();
        SelectQuery sq = new SelectQueryImpl(new Table("NCMResourceDraft")); // No I18N
        sq.addSelectColumn(new Column("NCMResourceDraft", "RESOURCEID").count()); // No I18N
        Criteria criteria = new Criteria(new Column("NCMResourceDraft", "RESOURCEID"),resourceId,QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        RelationalAPI relapi = RelationalAPI.getInstance();
        Connection conn = null;
        DataSet ds = null;
        int draftCount = 0;
        try {
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq, conn);
            while(ds.next()) {
            draftCount = (Integer)ds.getValue(1);
            }
        } catch (Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching draft count"+ex);
            return draftCount;
        } finally {
            NCMServerUtil.closeDataSet(ds);
            NCMServerUtil.closeConnection(conn);
        }
        return draftCount;
    }

    

    /**
     * Boxes each primitive id in order into a new array of the same length.
     */
    public Long[] getAsLongArray(long[] resourceIds){
        int len = resourceIds.length;
        Long[] resIdArr = new Long[len];
        for(int i = 0; i < len; i ++){
            resIdArr[i] = new Long(resourceIds[i]);
        }
        return resIdArr;
    }

    /**
     * True when at least one NCMResourceConfigFile row exists for the resource.
     */
    public boolean isResourceBackedup(Long resourceId) throws Exception {
        Criteria cri = new Criteria(new Column("NCMResourceConfigFile", "RESOURCEID"), resourceId, QueryConstants.EQUAL); // No I18N 
        DataObject dObj = NCMLookupUtil.getInstance().getPersistence().get("NCMResourceConfigFile", cri); // No I18N
        if (dObj.isEmpty()) return false;
        return true;
     }
    
    /**
     * Picks the failed audit rows of the resource sorted on EXECUTEDON with the sort flag false
     * and limited by Range(0, 1) to one row; returns its id or null when the resource has no
     * failures.
     */
    public Long getFailureOperationAuditID(Long resourceId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMOperationAudit"));
        sq.addSelectColumn(new Column("NCMOperationAudit", "OPERATION_AUDIT_ID"));
        SortColumn sortColumn = new SortColumn("NCMOperationAudit", "EXECUTEDON", false);
        sq.addSortColumn(sortColumn);
        Criteria cri = new Criteria(new Column("NCMOperationAudit","RESOURCEID"), resourceId , QueryConstants.EQUAL);
        cri = cri.and(new Criteria(new Column("NCMOperationAudit","OPERATIONSTATUS"), "FAILURE", QueryConstants.EQUAL));
        sq.setCriteria(cri);
        sq.setRange(new Range(0, 1));
        DataObject dobj = persistence.get(sq);
        if (!dobj.isEmpty()) {
            return (Long) dobj.getFirstValue("NCMOperationAudit", "OPERATION_AUDIT_ID");
        }
        return (Long) null;
    }

    /**
     * valueList and displayList are parallel, and displayList must have at least as many entries
     * or get throws IndexOutOfBoundsException. Display entries are I18N keys translated and
     * trimmed, and a null selectedValue selects nothing.
     */
    public static void fillOptionTags(JspWriter out, List valueList, List displayList, String selectedValue) throws Exception {
        for (int i = 0; i < valueList.size(); i++) {
            String value = (String) valueList.get(i);
            String display = (String) displayList.get(i);
            display = I18N.getMsg(display, new Object[]{}).trim();
            if (value.equals(selectedValue)) {
                out.print("<option value=\"" + value + "\"" + "selected" + ">" + display + "</option>");
            }
            else {
                out.print("<option value=\"" + value + "\">" + display + "</option>");
            }
        }
    }
	/**
	 * LinkedHashMap iteration keeps insertion order, so options come out as inserted. A key mapped
	 * to "true" becomes an option; any other value starts an optgroup labelled with the raw key.
	 * The display text is looked up and translated for each key before that check, including group
	 * entries.
	 */
	public static void fillOptionTags(JspWriter out, LinkedHashMap keyMap, HashMap displayMap, String selectedValue) throws Exception {
      Iterator it = keyMap.keySet().iterator();
      while(it.hasNext()){
        String viewName = (String)it.next();
        String display = (String) displayMap.get(viewName);
        display = I18N.getMsg(display, new Object[]{}).trim();
        if(keyMap.get(viewName).equals("true"))
        {
           if (viewName.equals(selectedValue))
           {
              out.print("<option value=\""+viewName+"\""+"selected"+">"+display+"</option>");
           }
           else{
              out.print("<option value=\""+viewName+"\""+">"+display+"</option>");
           }
        }
        else
        {
          out.println("<optgroup" + " class=\"listboxdottedline\"" + " label=\""+viewName+"\">");
        }
      }

    }
    
    /**
     * True when any NCMDeviceSysOID row has this SYSOID. An exception while querying is printed
     * and also reported as true.
     */
    public static boolean isOidExists(String oid){
         SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMDeviceSysOID"));
            
        queryImpl.addSelectColumn(new Column("NCMDeviceSysOID","*"));
        
        Criteria c = new Criteria(new Column("NCMDeviceSysOID","SYSOID"),oid,QueryConstants.EQUAL);
            
        queryImpl.setCriteria(c);
        
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
       try{
        DataObject dataObject = persistence.get(queryImpl);
        
        if (!dataObject.isEmpty()){
            return true;
                            
            }
        return false;
        }catch (Exception e){
            e.printStackTrace();
            return true;
        }
    }
     
     /**
      * True only when the query succeeds and returns no rows; a failed query gives false.
      */
     public static boolean isEOLTableEmpty() {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        SelectQuery sq = new SelectQueryImpl(new Table("NCMDeviceEOL"));
        sq.addSelectColumn(new Column("NCMDeviceEOL", "*"));
        DataObject tempDobj = null;
        try {
            tempDobj = persistence.get(sq);
        }
        catch (Exception ee) {
            logger.finest("Exception while reading the EOLTable"+ee);
        }
        return tempDobj != null && tempDobj.isEmpty();
    }
        
        /**
         * Same rule as isEOLTableEmpty, applied to NCMDeviceNotEOL.
         */
        public static boolean isNotEOLTableEmpty() {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        SelectQuery sq = new SelectQueryImpl(new Table("NCMDeviceNotEOL"));
        sq.addSelectColumn(new Column("NCMDeviceNotEOL", "*"));
        DataObject tempDobj = null;
        try {
            tempDobj = persistence.get(sq);
        }catch (Exception ee) {
            logger.finest("Exception while reading the NOTEOLTable"+ee);
        }
        return tempDobj != null && tempDobj.isEmpty();
    }
        
        /**
         * The input is decoded with the MIME Base64 decoder, which accepts line breaks, then
         * decrypted with "AES" under the provider's default mode and padding. The bytes become a
         * String in the platform default charset.
         */
        public static String decrypt(String encryptedData)throws Exception{
        Key key = generateKey();
        String ALGO = "AES";
        Cipher c = Cipher.getInstance(ALGO);
        c.init(Cipher.DECRYPT_MODE, key);
        byte[] decordedValue = Base64.getMimeDecoder().decode(encryptedData);
        byte[] decValue = c.doFinal(decordedValue);
        String decryptedValue = new String(decValue);
        return decryptedValue;
    }

    /**
     * Encrypts or decrypts (the Cipher mode) the input file with the key of decrypt into the
     * output file. False when that fails.
     */
    public static boolean crypto(int cipherMode, File inputFile, File outputFile) {
        // The whole input file is read into memory, and Files.write with no options creates or
        // truncates the output. Pass Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE as the mode.
        try {
            Cipher c = Cipher.getInstance("AES");
            c.init(cipherMode, generateKey());
            java.nio.file.Files.write(outputFile.toPath(), c.doFinal(java.nio.file.Files.readAllBytes(inputFile.toPath())));
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to process the file " + inputFile, e);
            return false;
        }
    }
        
        
    /**
     * Builds the AES key from the bytes of a fixed string in the default charset; AES needs 16, 24
     * or 32 bytes. Both decrypt and crypto use this key, so changing it makes earlier encrypted
     * data unreadable.
     */
    private static Key generateKey() throws Exception{
        String ALGO = "AES";
        byte[] keyValue = "KEY_PLACEHOLDER_".getBytes();
        Key key = new SecretKeySpec(keyValue,ALGO);
        return key;
        }
    
    /**
     * Splits on commas; an empty segment leaves 0 in its slot, so "5,,7" gives [5,0,7]. Trailing
     * empty segments are dropped by split, so "5,7," gives [5,7], while "" gives [0]. A segment
     * with spaces such as " 7" throws NumberFormatException.
     */
    public long[] getStringAsLongArray(String str){
        String[] arr = str.split(",");
        int len = arr.length;
        long[] returnArr= new long[len];
        for(int i = 0; i < len; i++){
        if(arr[i] != null && arr[i].length() != 0){
            Long longVal = new Long(arr[i]).longValue();
            returnArr[i] = longVal;
        }
        }
        return returnArr;
    }
        
    /**
     * Returns the Backup operation status of the resource, or an empty string when it has no
     * Backup row. A NOTSTARTED backup on a resource whose status is NOTREADY is reported as
     * NOCREDENTIAL, while other statuses pass through unchanged.
     */
    public String getBackupOperationalStatus(Long resourceId) throws DataAccessException{
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        String bkpStatusValue = new String();
        SelectQuery queryImpl = new SelectQueryImpl(new Table("NCMOperationStateHolder"));
        queryImpl.addSelectColumn(new Column("NCMOperationStateHolder","RESOURCEID"));
        queryImpl.addSelectColumn(new Column("NCMOperationStateHolder", "OPERATIONTYPE"));
        queryImpl.addSelectColumn(new Column("NCMOperationStateHolder", "OPERATIONSTATUS"));
        Join join = new Join("NCMOperationStateHolder", "NCMResourceStateHolder", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},
                Join.INNER_JOIN); //No I18N
        queryImpl.addJoin(join);
        queryImpl.addSelectColumn(new Column("NCMResourceStateHolder","RESOURCEID"));
        queryImpl.addSelectColumn(new Column("NCMResourceStateHolder","STATUS"));
        Criteria criteria = new Criteria(new Column("NCMOperationStateHolder","RESOURCEID"), resourceId,QueryConstants.EQUAL);
        Criteria bkpCriteria = new Criteria(new Column("NCMOperationStateHolder","OPERATIONTYPE"), "Backup",QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria.and(bkpCriteria));
        DataObject dobj = persistence.get(queryImpl);
        if (!dobj.isEmpty()) {
            bkpStatusValue = (String) dobj.getFirstValue("NCMOperationStateHolder", "OPERATIONSTATUS"); 
            if(bkpStatusValue.equals(bKP_NOTSTARTED)){
                String resStatus = (String)dobj.getFirstValue("NCMResourceStateHolder","STATUS");
                if(resStatus.equals(NCMClientUtil.rESOURCESTATEHOLDER_NOTREADY)) bkpStatusValue = bKP_CRED_NOT_SUPPLIED;
                else bkpStatusValue = bKP_NOTSTARTED;

                }
            
            }
        
        return bkpStatusValue;
    }
    
}
