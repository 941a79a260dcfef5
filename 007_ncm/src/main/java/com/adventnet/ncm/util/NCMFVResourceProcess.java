/*
 * Keeps an in-memory cache of correction rows fetched as JSON from a remote endpoint, and uses it
 * to rewrite vendor, product and version triples. syncCveFixData checks the product flags, the
 * licence and a system property, then calls getJsonFromCreator, which replaces tableData with the
 * fetched rows keyed by their ID. updateProductResourceData then passes each caller entry through
 * every cached row whose STATUS is UPDATED; updateData applies a row only when all of its listed
 * fields match, using isContains and matchCheck. Because the instance is a shared singleton, the
 * sync must run before rewrites take effect; until then inputs come back unchanged.
 */
package com.adventnet.ncm.util;

import com.adventnet.me.itom.framework.usermgmnt.ITOMAAAUtil;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.nms.util.NmsUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NCMFVResourceProcess {

    private static final Logger LOGGER     = Logger.getLogger(NCMFvCreatorSyncUtil.class.getName());

    private static NCMFVResourceProcess obj = null;
    /**
     * Rows keyed by their numeric ID; each map holds one JSON row's trimmed keys and raw values.
     * deleteCache and getJsonFromCreator swap in a new table rather than clearing this one, so a
     * map obtained earlier from getTableData keeps its old contents.
     */
    private Hashtable<Long , HashMap> tableData = new Hashtable<>();

    public Hashtable<Long, HashMap> getTableData() {
        return this.tableData;
    }

    public static NCMFVResourceProcess getInstance() {
        if(obj == null) {
            obj = new NCMFVResourceProcess();
        }
        return obj;
    }

    /**
     * Returns a map from each id to its triple after every applicable cached row has been applied
     * in turn; isDumpData selects whether rows marked "dump" or the other rows are used.
     */
    public HashMap<Long, String[]> updateProductResourceData(HashMap<Long, String[]> detailsMap, boolean isDumpData) {

        HashMap<Long, String[]> toRepMap = new HashMap<> ();
        HashMap<Long, Integer> checkMap = new HashMap<> ();
        String creatorStatus;

        int len = -1;
        if((tableData.size() == 0)) {
            // With an empty cache the caller's own map instance is returned, not a new map.
            return detailsMap;
        }
        for(Long id : detailsMap.keySet()) {
            String[] productArr = detailsMap.get(id);
            len = -1;
            // Rows are applied one after another, so a later row matches against values already
            // rewritten by an earlier one; the order follows the Hashtable's key iteration, not ID
            // order.
            for(Long entryId : tableData.keySet()) {
                try {
                    HashMap creatorData = tableData.get(entryId);
                    // A row without CHANGED_IN yields the text "null", which splits into a single
                    // token.
                    String creatorChangedIn = String.valueOf(creatorData.get("CHANGED_IN"));
                    String[] arrToCheck = creatorChangedIn.split(",");
                    len = arrToCheck.length;

                    creatorStatus = (String) creatorData.get("STATUS");
                    // A row with no STATUS throws on this call; the outer catch logs it and moves
                    // on to the next row.
                    if (!creatorStatus.equalsIgnoreCase("UPDATED")) {
                        continue;
                    }
                    try {
                        productArr = updateData(productArr, creatorData, isDumpData);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                    continue;
                }
            }
            // Each id is visited only once per call and checkMap starts empty, so the stored value
            // is always -1 here and every id of detailsMap lands in the result.
            if ((len == -1) || (len > checkMap.getOrDefault(id, -1))) {
                toRepMap.put(id, productArr);
                checkMap.put(id,len);
            }
        }

        return toRepMap;

    }

    /**
     * Rewrites a copy of the triple only when every token in CHANGED_IN matched. Example:
     * CHANGED_IN "VENDOR,PRODUCT", REGEX false, input ["Cisco","IOS","15.1"], VENDOR_KEY "cisco",
     * PRODUCT_KEY "ios" gives count 2, which equals 2 tokens, so the vendor and product values are
     * replaced. If only the vendor matched, count 1 would not equal 2 and the input array is
     * returned.
     */
    private String[] updateData(String[] productArr, HashMap creatorData, boolean isDumpData) throws Exception {

        String dumpOrDB =(String)creatorData.get("CHANGED_OBJECT");
        String[] arrToCheck =  String.valueOf(creatorData.get("CHANGED_IN")).split(",");
        String[] modifiedArr =productArr.clone();

        boolean isReg = Boolean.valueOf(String.valueOf(creatorData.get("REGEX")));

        // Rows whose CHANGED_OBJECT is "dump" (any case) apply only to dump data, and all other
        // rows apply only to non-dump data. A row without CHANGED_OBJECT throws here and is
        // skipped by the caller.
        if (isDumpData != dumpOrDB.equalsIgnoreCase("dump")) {
            return productArr;
        }

        int count = 0;

        if (isContains(arrToCheck, "VENDOR") && (matchCheck(modifiedArr[VENDOR_KEY_INDEX], (String) creatorData.get("VENDOR_KEY"), isReg) == 1)) {
            count++;
            modifiedArr[VENDOR_KEY_INDEX] = (String) creatorData.get("VENDOR_VALUE");
        }
        if (isContains(arrToCheck,"PRODUCT") && (matchCheck(modifiedArr[PRODUCT_KEY_INDEX], (String) creatorData.get("PRODUCT_KEY"), isReg) == 1)) {
            count++;
            modifiedArr[PRODUCT_KEY_INDEX] = (String) creatorData.get("PRODUCT_VALUE");
        }
        if (isContains(arrToCheck, "VERSION") && (matchCheck(modifiedArr[VERSION_KEY_INDEX], (String) creatorData.get("VERSION_KEY"), isReg) == 1)) {
            count++;
            modifiedArr[VERSION_KEY_INDEX] = (String) creatorData.get("VERSION_VALUE");
        }

        // Only the three known tokens can add to count, so a CHANGED_IN list holding any other
        // token never equals the count and the row is never applied.
        if ((count == arrToCheck.length)&&(!modifiedArr.equals(productArr))){
            productArr = modifiedArr;
        }
        return productArr;

    }
    private static final int VENDOR_KEY_INDEX = 0;
    private static final int PRODUCT_KEY_INDEX = 1;
    private static final int VERSION_KEY_INDEX = 2;

    /**
     * Returns 1 on a match and 0 otherwise. In regex mode String.matches needs the whole value to
     * match and is case-sensitive. Otherwise the comparison is plain case-insensitive equality. A
     * null product value throws, which the caller catches.
     */
    private int matchCheck(String productKey, String creatorKey, boolean isReg) {

        if(isReg) {
            if (productKey.matches(creatorKey)) {
                return 1;
            }
        }
        else {
            if (productKey.equalsIgnoreCase(creatorKey)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Tokens are trimmed and compared ignoring case, so "vendor, Product" contains both VENDOR and
     * PRODUCT.
     */
    private boolean isContains(String[] matchers, String val) {
        int len = matchers.length;
        for (int index = 0; index < len; index++) {
            try {
                String matchVal = String.valueOf(matchers[index]).trim();
                if (!matchVal.equalsIgnoreCase(val)) {
                    continue;
                }
                return Boolean.TRUE;
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Boolean.FALSE;

    }
    /**
     * Empties the cache, which makes updateProductResourceData return its input unchanged until
     * the next sync.
     */
    public void deleteCache() {
        tableData = new Hashtable<>();
    }

    /**
     * Refreshes the cache only when the feature applies to this installation, the AMS licence is
     * not expired and the skip property is not "true".
     */
    public void syncCveFixData() {

        boolean isNCMEnabled = false;
        try {
            // If reading the module list fails, isNCMEnabled stays false and the sync is skipped
            // on OPM-type builds.
            isNCMEnabled = OpManagerServerUtil.getEnabledModuleIds(ITOMAAAUtil.getSuperAdminUserId()).contains(4);
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "### Exception while fetching NCM Module property in syncCveFixData : " + e);
        }

        LOGGER.log(Level.INFO, "### syncCveFixData > isNCMEnabled : " + isNCMEnabled);

        // On OPM, OPM Plus or NetFlow builds the module check decides; on any other build the NCM
        // build flag decides.
        boolean executeTask = (NmsUtil.isOPM || NmsUtil.isOPMPLUS || NmsUtil.isNetFlow) ? isNCMEnabled : NmsUtil.isNCM;

        LOGGER.log(Level.SEVERE, "##### syncCveFixData PreCheck : " + NmsUtil.getServerRole());

        if (!executeTask) {
            LOGGER.log(Level.SEVERE, "### Skipping syncCveFixData ###");
            return;
        }

        String skipCreatorSync = SystemProperties.getInstance().get("ncm.creator.skipFirmwareSync");
        LOGGER.info("###Skip Creator Sync : " + skipCreatorSync);
        // Only the exact lowercase text "true" disables the sync; any other value or a missing
        // property lets it run.
        if (LicenseUtil.getInstance().isModuleExpired("AMS") || (skipCreatorSync != null && skipCreatorSync.equals("true"))) {
            LOGGER.log(Level.INFO, "### Skipping Firmware sync with creator. Either License check failed or creator sync is disabled ###");
            return;
        }
        getJsonFromCreator();
    }

    private void getJsonFromCreator () {

        // The cache is emptied before the fetch, so a failed or null response leaves it empty
        // rather than stale.
        tableData = new Hashtable<>();
        try {
            String creatorUrl = NCMClientUtil.decrypt("ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKvHRZUfLblerUBRfoxLkMTCKObq8qSqAyRkLGgLcYlD+7QQB3SzDMw+g7oJe/dOu/z1huOiYI/9OWMWvOg9TArMU/iMWfHhmEaSpKK69FKcpTqRmWSHFoaQjoZAhKWY0840yQSOf+jRApfauLw4CtZx+RDKA9eEuNfLomkVRzF9XizJguOEHW+Ja4ogu8aCDu1CVwRQTJdvkfq8ORBMTiFJA==");
            String jsonStringFromUrl =  HttpUtil.connectAndGetValueFromURL(creatorUrl);
            if (jsonStringFromUrl != null) {
                JSONObject jsonObject = new JSONObject(jsonStringFromUrl);
                JSONArray jsonArray = jsonObject.getJSONArray("All_Firmware_Cve_Fixes");
                int jsonArrSize = jsonArray.length();
                for (int index = 0; index < jsonArrSize; index++) {

                    JSONObject currRowJsonObj = jsonArray.getJSONObject(index);
                    Iterator keysIter = currRowJsonObj.keys();
                    HashMap currRowMap = new HashMap();
                    Long entryId = null;
                    while (keysIter.hasNext()) {
                        String key = (String) keysIter.next();
                        // The ID key is matched ignoring case, but every key is stored under its
                        // trimmed original spelling.
                        if(key.equalsIgnoreCase("ID")){
                            // A non-numeric ID throws, and the outer catch ends the whole load;
                            // rows already stored stay in the table.
                            entryId = Long.valueOf(String.valueOf(currRowJsonObj.get(key)));
                        }
                        currRowMap.put(key.trim(), currRowJsonObj.get(key));
                    }
                    // Rows without an ID are dropped, and a repeated ID replaces the earlier row.
                    if(entryId !=null) {
                        tableData.put(entryId, currRowMap);
                    }
                }
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in getting val from creator url ==>" + e);
            e.printStackTrace();
        }
        LOGGER.log(Level.SEVERE, "tableData == " + tableData.size());

    }
}
