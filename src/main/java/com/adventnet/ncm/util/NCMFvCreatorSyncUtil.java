/*
 * Reads a remote JSON list of downloadable firmware-vulnerability data files and works out which
 * ones bring the database up to date. getUpdatedTableCache records the database schema version and
 * fills the static tableCache on first use. getJsonFromCreator keeps rows whose Schema equals that
 * version, indexed by File_Type plus a creatorValList of all of them. getUrlListFromCreator must
 * run after that fill: it compares each row's Version with NCMFVDBSyncHandler's stored versions,
 * writes the Full row back there, and returns URLs in version order.
 */
package com.adventnet.ncm.util;

import com.adventnet.ncm.api.NCMFVDBSyncHandler;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCMFvCreatorSyncUtil {

    private static final Logger LOGGER = Logger.getLogger(NCMFvCreatorSyncUtil.class.getName());
    private static NCMFvCreatorSyncUtil obj = null;
    /**
     * Static and shared by all callers. It holds row maps keyed by File_Type, where a later row of
     * the same type replaces an earlier one, plus the creatorValList entry.
     */
    private static HashMap tableCache = new HashMap();
    /**
     * Schema version last passed to getUpdatedTableCache; getJsonFromCreator keeps only rows whose
     * Schema equals it.
     */
    private static double schemaVersionDB;

    public static NCMFvCreatorSyncUtil getInstance() {
        if (obj == null) {
            obj = new NCMFvCreatorSyncUtil();
        }
        return obj;
    }

    /**
     * The cache is fetched only when empty. getJsonFromCreator always stores creatorValList, so
     * even a failed fetch leaves the cache non-empty, and later calls return it unchanged,
     * whatever version is passed, until deleteCreatorCache runs.
     */
    public HashMap getUpdatedTableCache(double schemaVersionDB) {
        NCMFvCreatorSyncUtil.schemaVersionDB = schemaVersionDB;
        if (tableCache.size() == 0) {
            getJsonFromCreator();
        }
        return tableCache;
    }

    public void getJsonFromCreator() {
        LinkedList<HashMap> creatorValList = new LinkedList<>();
        try {
            String creatorkey = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKvHRZUfLblerUBRfoxLkMTCHuaghGQWFt+FoxC652RBGHErqdMHiuiCF82JYz9fNuJAXpDXYXoUP8OC9c1lIJV1HEzMoPvLpN+mArQozlaClSCjVLosNq04N9ju45yhFBeynuirbrN568I0+WzP7lUWYhngH+zy9Am2AOZhttErHWKL3DCaAlEYVzV8oPCgt+TR+inHiaiUJxdZLUcKykRFeKpnoWIdRPkOg1XGTTYNJI=";
            String creatorUrl = NCMClientUtil.decrypt(creatorkey);
            String jsonStringFromUrl = HttpUtil.connectAndGetValueFromURL(creatorUrl);
            if (jsonStringFromUrl != null) {
                JSONObject jsonObject = new JSONObject(jsonStringFromUrl);
                JSONArray jsonArray = jsonObject.getJSONArray(NCMFirmwareVulConstants.NCMFVCREATORTABLEKEY);
                int jsonArrSize = jsonArray.length();
                for (int index = 0; index < jsonArrSize; index++) {
                    JSONObject currRowJsonObj = jsonArray.getJSONObject(index);
                    Iterator keysIter = currRowJsonObj.keys();
                    HashMap currRowMap = new HashMap();
                    while (keysIter.hasNext()) {
                        String key = (String) keysIter.next();
                        currRowMap.put(key, currRowJsonObj.get(key));
                    }
                    // SQL_File is replaced by the download URL that RESTApiQueryUtil builds from
                    // it and the row ID.
                    String url = RESTApiQueryUtil.getInstance().getAcutalFileDownloadCreatorUrl("FVD", String.valueOf(currRowMap.get(NCMFirmwareVulConstants.CREATOR_SQL_FILE)), String.valueOf(currRowMap.get(NCMFirmwareVulConstants.CREATOR_ID)));
                    currRowMap.put(NCMFirmwareVulConstants.CREATOR_SQL_FILE, url);
                    // Both sides are doubles, so Schema "2" matches 2.0. A Schema that does not
                    // parse throws and ends the loop for the remaining rows.
                    if (Double.parseDouble(String.valueOf(currRowMap.get(NCMFirmwareVulConstants.CREATOR_SCHEMA))) == schemaVersionDB) {
                        tableCache.put(currRowMap.get(NCMFirmwareVulConstants.CREATOR_FILE_TYPE), currRowMap);
                        creatorValList.add(currRowMap);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in getting val from creator url ==>" + e);
            e.printStackTrace();
        }
        // Stored in all cases, so after a failed fetch getUrlListFromCreator finds an empty list.
        tableCache.put("creatorValList", creatorValList);
    }

    /**
     * Besides urlList, details maps each newer file's URL to its modified time in epoch form. Rows
     * are checked again against NCMFVDBSyncHandler.schemaVersionDB, which can differ from the
     * version used when the cache was filled.
     */
    public HashMap getUrlListFromCreator() {
        LinkedList<HashMap> creatorValList = (LinkedList) tableCache.get("creatorValList");
        HashMap details = new HashMap();
        int cumCount = 0;
        int diffCount = 0;
        boolean isCurrDiff = true;
        LinkedList urlList = new LinkedList();
        LinkedList verList = new LinkedList();
        TreeMap<Double, HashMap> cumMap = new TreeMap<>();
        TreeMap<Double, HashMap> diffMap = new TreeMap<>();
        for (HashMap currRowMap : creatorValList) {
            double schemVer = Double.parseDouble(String.valueOf(currRowMap.get(NCMFirmwareVulConstants.CREATOR_SCHEMA)));
            if (schemVer == NCMFVDBSyncHandler.schemaVersionDB) {
                String type = (String) currRowMap.get(NCMFirmwareVulConstants.CREATOR_FILE_TYPE);
                String url = (String) currRowMap.get(NCMFirmwareVulConstants.CREATOR_SQL_FILE);
                Long updatedTime = RESTApiQueryUtil.getInstance().getEpochValFromDate((String) currRowMap.get(NCMFirmwareVulConstants.CREATOR_MODIFIED_TIME));
                double version = Double.parseDouble(String.valueOf(currRowMap.get(NCMFirmwareVulConstants.CREATOR_VERSION)));
                // isCurrDiff stays true unless a cum file carries the database's current version.
                // It decides whether diffs are applied before the first cum.
                if (version == NCMFVDBSyncHandler.lastUpdatedVersionDb && type.equalsIgnoreCase(NCMFirmwareVulConstants.CREATOR_FILE_TYPE_CUM)) {
                    isCurrDiff = false;
                }
                if (type.equalsIgnoreCase(NCMFirmwareVulConstants.CREATOR_FILE_TYPE_FULL)) {
                    NCMFVDBSyncHandler.lastUpdatedVersionServer = version;
                    NCMFVDBSyncHandler.fullSqlUrl = url;
                    NCMFVDBSyncHandler.updatedTime = updatedTime;
                }
                // Only files newer than the database version are candidates, ordered by version in
                // the TreeMaps. Two rows of one type with equal versions keep the later row, but
                // both still raise the counter.
                if (version > NCMFVDBSyncHandler.lastUpdatedVersionDb) {
                    details.put(url, updatedTime);
                    if (type.equalsIgnoreCase(NCMFirmwareVulConstants.CREATOR_FILE_TYPE_CUM)) {
                        cumMap.put(version, currRowMap);
                        cumCount++;
                    } else if (type.equalsIgnoreCase(NCMFirmwareVulConstants.CREATOR_FILE_TYPE_DIFF)) {
                        diffMap.put(version, currRowMap);
                        diffCount++;
                    }
                }
            }
        }
        // With at most one newer cum, only diffs are used, in version order, and that cum is
        // ignored. Example: database at 3 with diffs 4, 5, 6 and cum 6 gives the URLs of diffs 4,
        // 5 and 6.
        if (cumCount <= 1 && diffCount > 0) {
            for (double ver : diffMap.keySet()) {
                appendUrlFromMap(urlList, diffMap, ver);
                verList.add(ver);
            }
        } else if (cumCount > 1) {
            double firstCumVer = cumMap.firstKey();
            double lastCumVer = cumMap.lastKey();
            if(isCurrDiff){
                for (double ver : diffMap.keySet()) {
                    appendUrlFromMap(urlList, diffMap, ver);
                    verList.add(ver);
                    if(ver==firstCumVer)
                    {
                        cumMap.remove(firstCumVer);
                        break;
                    }
                }
            }
            for (double ver : cumMap.keySet()) {
                appendUrlFromMap(urlList, cumMap, ver);
                verList.add(ver);
            }
            for (double ver : diffMap.keySet()) {
                if (ver > lastCumVer) {
                    appendUrlFromMap(urlList, diffMap, ver);
                    verList.add(ver);
                }
            }
        }
        details.put("urlList", urlList);
        return details;
    }

    /**
     * Adds the download URL of the row stored under ver, which must be a key of map.
     */
    private void appendUrlFromMap(LinkedList urlList, TreeMap<Double, HashMap> map, double ver) {
        HashMap currRowMap = map.get(ver);
        urlList.add(currRowMap.get(NCMFirmwareVulConstants.CREATOR_SQL_FILE));
    }

    public void deleteCreatorCache() {
        tableCache = new HashMap();
    }

}
