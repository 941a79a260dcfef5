/*
 * Loads rewrite rules from a remote JSON feed and applies them to vendor, product and version
 * triples. syncCveFixData decides from the edition flags, server role and licence whether to fetch
 * at all. getJsonFromCreator then replaces tableData with one map per row, keyed by ID.
 * updateProductResourceData passes each triple through every rule whose STATUS is UPDATED, and
 * updateData rewrites the fields named in a rule's CHANGED_IN only when all of them match.
 * tableData belongs to a lazily created singleton; deleteCache empties it, after which
 * updateProductResourceData returns its input unchanged.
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

public class NCMFVResourceProcess 
{
    /**
     * The logger is named after NCMFvCreatorSyncUtil, so this class's messages appear under that
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger(NCMFvCreatorSyncUtil.class.getName());
    private static NCMFVResourceProcess obj = null;
    /**
     * Rule rows keyed by ID, each map holding one JSON row with trimmed keys; every fetch and
     * deleteCache swap in a new table rather than clearing this one.
     */
    private Hashtable<Long,HashMap> tableData = new Hashtable<Long,HashMap>();
    /**
     * Positions of vendor, product and version in each String[] triple that updateData reads and
     * rewrites.
     */
    private static final int  VENDOR_KEY_INDEX=0;
    private static final int  PRODUCT_KEY_INDEX=1;
    private static final int  VERSION_KEY_INDEX=2;

    public Hashtable<Long,HashMap> getTableData()
    {
        return tableData;
    }
    public static NCMFVResourceProcess getInstance()
    {
        if(obj == null)
        {
            obj = new NCMFVResourceProcess();
        }
        return obj;
    }
    
    /**
     * For each id, applies all UPDATED rules in tableData's iteration order, each rule seeing the
     * output of those before it. With an empty tableData it returns detailsMap itself, not a copy;
     * otherwise it returns a new map. isDumpData picks which rules apply: true selects rules whose
     * CHANGED_OBJECT is dump, and false selects the rest.
     */
    public HashMap<Long,String[]> updateProductResourceData(HashMap<Long,String[]> detailsMap,boolean isDumpData)
    {
        HashMap<Long,String[]> toRepMap = new HashMap<Long,String[]>();
        HashMap <Long,Integer> checkMap = new HashMap<Long,Integer>();
        if(tableData.size() == 0)
        {
           return detailsMap;
        }
        for(Long id : detailsMap.keySet())
        {
            String[] productArr = detailsMap.get(id);
            String[] arrToCheck;
            // len ends as the CHANGED_IN count of the last rule read, including rules skipped for
            // their status.
            int len = -1;
            for(Long entryId : tableData.keySet())
            {
                try
                {
                    HashMap creatorData = tableData.get(entryId);
                    String creatorChangedIn = String.valueOf(creatorData.get(NCMFirmwareVulConstants.CREATOR_CHANGED_IN));
                    arrToCheck = creatorChangedIn.split(",");
                    len = arrToCheck.length;
                    // A rule without STATUS throws on equalsIgnoreCase here, and the outer catch
                    // skips it.
                    String creatorStatus = (String)creatorData.get(NCMFirmwareVulConstants.CREATOR_STATUS);
                    if(!creatorStatus.equalsIgnoreCase("UPDATED"))
                    {
                        continue;
                    }
                    try {
                        productArr =  updateData(productArr, creatorData,isDumpData);
                        continue;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch(Exception e)
                {
                    continue;
                }
            }
            // checkMap is new for each call and each id is visited once, so getOrDefault yields -1
            // and len, at least 1 after any rule is read, always passes. Every id in detailsMap
            // therefore reaches toRepMap.
            if(len == -1 || len > checkMap.getOrDefault(id, -1))
            {
                toRepMap.put(id, productArr);
                checkMap.put(id, len);
            }
        }
        return toRepMap;
    }
    /**
     * Applies one rule to one triple. Each field listed in CHANGED_IN is compared with the rule's
     * KEY, by regex when REGEX is true and ignoring case otherwise, and replaced by its VALUE on a
     * match. The rewritten copy is returned only if every listed field matched. Example: with
     * CHANGED_IN "VENDOR,VERSION", a matching vendor and a non-matching version give count 1
     * against length 2, so the original triple comes back.
     */
    private String[] updateData(String[] productArr,HashMap creatorData,boolean isDumpData) throws Exception
    {
        String dumpOrDB = (String)creatorData.get(NCMFirmwareVulConstants.CREATOR_CHANGED_OBJECT);
        String[] arrToCheck = String.valueOf(creatorData.get(NCMFirmwareVulConstants.CREATOR_CHANGED_IN)).split(",");
        // Rewrites go to a copy, so a partial match leaves the caller's array as it was.
        String[] modifiedArr = productArr.clone();
        boolean isReg = Boolean.valueOf(String.valueOf(creatorData.get(NCMFirmwareVulConstants.CREATOR_REGEX)));
        // A null CHANGED_OBJECT throws here, and the caller skips this rule.
        if(isDumpData != dumpOrDB.equalsIgnoreCase("dump"))
        {            
            return productArr;
        }
        int count = 0;
        if(isContains(arrToCheck,"VENDOR"))
        {
            if(matchCheck(modifiedArr[VENDOR_KEY_INDEX],(String)creatorData.get(NCMFirmwareVulConstants.CREATOR_VENDOR_KEY),isReg) == 1)
            {
                count++;
                modifiedArr[VENDOR_KEY_INDEX] = (String)creatorData.get(NCMFirmwareVulConstants.CREATOR_VENDOR_VALUE);
            }
        }        
        if(isContains(arrToCheck,"PRODUCT"))
        {
            if(matchCheck(modifiedArr[PRODUCT_KEY_INDEX],(String)creatorData.get(NCMFirmwareVulConstants.CREATOR_PRODUCT_KEY),isReg) == 1)
            {
               count++;
               modifiedArr[PRODUCT_KEY_INDEX] = (String)creatorData.get(NCMFirmwareVulConstants.CREATOR_PRODUCT_VALUE);
            }    
        }
        if(isContains(arrToCheck,"VERSION"))
        {
            if(matchCheck(modifiedArr[VERSION_KEY_INDEX],(String)creatorData.get(NCMFirmwareVulConstants.CREATOR_VERSION_KEY),isReg) == 1)
            {
               count++;
               modifiedArr[VERSION_KEY_INDEX] = (String)creatorData.get(NCMFirmwareVulConstants.CREATOR_VERSION_VALUE);
            }    
        }
        // Arrays compare by reference, and modifiedArr is a separate clone, so count alone
        // decides. An entry that names no field, or a repeated entry such as "VENDOR,VENDOR", can
        // never be counted, so such a rule never applies.
        if(count == arrToCheck.length && !modifiedArr.equals(productArr))
        {
           productArr =  modifiedArr; 
        }
        return productArr;
    }
    /**
     * Returns 1 on a match and 0 otherwise. In regex mode String.matches needs the whole field to
     * match the pattern, and case counts. A null field throws in either mode, and a null key
     * throws only in regex mode; updateProductResourceData's inner catch prints the error and
     * moves on to the next rule with the triple as it was.
     */
    private int matchCheck(String productKey,String creatorKey,boolean  isReg)
    {
        if(isReg)
        {
            if(productKey.matches(creatorKey))
            {
                return 1;
            }
        }else
        {
            if(productKey.equalsIgnoreCase(creatorKey))
            {
                return 1;
            }
        }
        return 0;
    }
    /**
     * Entries are trimmed and compared ignoring case, so " version" from "VENDOR, version" counts
     * as VERSION.
     */
    private boolean isContains(String[] matchers,String val)
    {
        int len = matchers.length;
        for(int index = 0;index < len;index++)
        {
            try{
                String matchVal = String.valueOf(matchers[index]).trim();
                if(!matchVal.equalsIgnoreCase(val))
                {
                    continue;
                }
                return true;
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
        return false;
    }
    public void deleteCache()
    {
       tableData = new Hashtable<Long,HashMap>();
    }
    /**
     * Outside the OPM and OPM Plus editions the fetch runs when NCM is set and the server role is
     * not 1, or otherwise only when isNetFlow is set. In those two editions it needs both a role
     * other than 1 and module id 4 among the super admin's enabled modules. A failed module lookup
     * leaves isNCMEnabled false.
     */
    public void syncCveFixData(){
        boolean isNCMEnabled = false; 
        try{
            isNCMEnabled = OpManagerServerUtil.getEnabledModuleIds(ITOMAAAUtil.getSuperAdminUserId()).contains(4);
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "### Exception while fetching NCM Module property in syncCveFixData : " + e);
        }
        LOGGER.log(Level.INFO, "### syncCveFixData > isNCMEnabled : "+isNCMEnabled);
        boolean executeTask = false;
        if(!NmsUtil.isOPM && !NmsUtil.isOPMPLUS){
            if(!NmsUtil.isNCM){
                executeTask = NmsUtil.isNetFlow;
            }else{
               executeTask = (NmsUtil.getServerRole() != 1);
            }
        }else{
            executeTask = (NmsUtil.getServerRole() != 1 && isNCMEnabled);
        }
        LOGGER.log(Level.SEVERE,"##### syncCveFixData PreCheck : "+NmsUtil.getServerRole());
        if(!executeTask){
            LOGGER.log(Level.SEVERE,"### Skipping syncCveFixData ###");
            return;
        }
        
        String skipCreatorSync = SystemProperties.getInstance().get("ncm.creator.skipFirmwareSync");
        
        LOGGER.info("###Skip Creator Sync : "+skipCreatorSync);
        
        // Parsed as expired licence OR (property present AND equal to "true"), so only the exact
        // string true disables the sync.
        if(LicenseUtil.getInstance().isModuleExpired("AMS")||skipCreatorSync != null&&skipCreatorSync.equals("true"))
        {
            LOGGER.log(Level.INFO, "### Skipping Firmware sync with creator. Either License check failed or creator sync is disabled ###");
            return;
        }
        getJsonFromCreator();     
    }
    /**
     * tableData is replaced before the fetch, so after a failure or a null response only the rows
     * read before that point remain. A row without an ID key, matched ignoring case, is dropped,
     * and a later row with the same ID replaces an earlier one.
     */
    private void getJsonFromCreator() {
        tableData = new Hashtable<Long,HashMap>();
        try {
            String creatorkey = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKvHRZUfLblerUBRfoxLkMTCKObq8qSqAyRkLGgLcYlD+7QQB3SzDMw+g7oJe/dOu/z1huOiYI/9OWMWvOg9TArMU/iMWfHhmEaSpKK69FKcpTqRmWSHFoaQjoZAhKWY0840yQSOf+jRApfauLw4CtZx+RDKA9eEuNfLomkVRzF9XizJguOEHW+Ja4ogu8aCDu1CVwRQTJdvkfq8ORBMTiFJA==";
            // The stored string is decrypted into the URL that is requested.
            String creatorUrl = NCMClientUtil.decrypt(creatorkey);
            String jsonStringFromUrl = HttpUtil.connectAndGetValueFromURL(creatorUrl);
            if (jsonStringFromUrl != null) {
                JSONObject jsonObject = new JSONObject(jsonStringFromUrl);
                JSONArray jsonArray = jsonObject.getJSONArray(NCMFirmwareVulConstants.NCMFVISSUECREATORTABLEKEY);
                int jsonArrSize = jsonArray.length();
                for (int index = 0; index < jsonArrSize; index++) {
                    JSONObject currRowJsonObj = jsonArray.getJSONObject(index);
                    Iterator keysIter = currRowJsonObj.keys();
                    HashMap currRowMap = new HashMap();
                    Long entryId = null;
                    while (keysIter.hasNext()) {
                        String key = (String) keysIter.next();
                        if(key.equalsIgnoreCase(NCMFirmwareVulConstants.CREATOR_ID)){
                            // The ID is parsed from its string form, so numeric and numeric-string
                            // values both work. Any other value throws and ends the loop for the
                            // remaining rows.
                            entryId = Long.valueOf(String.valueOf(currRowJsonObj.get(key)));
                        }
                        currRowMap.put(key.trim(), currRowJsonObj.get(key));
                    }
                    if(entryId!=null){
                        tableData.put(entryId, currRowMap);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in getting val from creator url ==>" + e);
            e.printStackTrace();
        } finally {
            LOGGER.log(Level.SEVERE, "tableData == " + tableData.size());
        }

    }
    
}
