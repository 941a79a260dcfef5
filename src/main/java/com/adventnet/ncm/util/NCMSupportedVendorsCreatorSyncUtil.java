/*
 * Replaces the stored vendor list (table NCMFirmVulVendorDet: vendor, command, parser command)
 * with the list fetched as JSON from a remote report. updateDBVendorListFromCreator first calls
 * getJsonFromCreator, which fills the shared static creatorCache with one map per report row. It
 * then deletes, updates and adds table rows to match that cache, and finally empties the cache.
 * The cache is meaningful only between those two steps, so getJsonFromCreator must run on an empty
 * cache and be followed by something that resets it.
 */
package com.adventnet.ncm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.me.opmanager.server.util.LicenseUtil;
import com.adventnet.ncm.client.admin.proxy.HttpUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCMSupportedVendorsCreatorSyncUtil {

    private static final Logger LOGGER = Logger.getLogger(NCMSupportedVendorsCreatorSyncUtil.class.getName());
    /**
     * One map per report row, keyed by the JSON field names such as "Vendor", "Command" and
     * "Command_Parser"; emptied after each sync and after a failed fetch.
     */
    private static ArrayList<HashMap> creatorCache = new ArrayList<HashMap>();
    private static NCMSupportedVendorsCreatorSyncUtil obj = null;

    public static NCMSupportedVendorsCreatorSyncUtil getInstance() {
        if (obj == null) {
            obj = new NCMSupportedVendorsCreatorSyncUtil();
        }
        return obj;
    }

    public void updateDBVendorListFromCreator() {
        String skipCreatorSync = SystemProperties.getInstance().get("ncm.creator.skipFirmwareSync");
        LOGGER.info("###Skip Creator Sync : " + skipCreatorSync);
        // The sync runs only while the "AMS" module license is valid and the property
        // ncm.creator.skipFirmwareSync is not exactly "true"; any other value, or no value, lets
        // it run.
        if (LicenseUtil.getInstance().isModuleExpired("AMS") || (skipCreatorSync != null && skipCreatorSync.equals("true"))) {
            LOGGER.log(Level.INFO, "### Skipping Firmware sync with creator. Either License check failed or creator sync is disabled ###");
            return;
        }
		
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        DataObject dObj = null;
        getJsonFromCreator();
        // An empty cache means the fetch failed, returned nothing or had no rows; returning here
        // leaves the table untouched instead of deleting every vendor.
        if (creatorCache.isEmpty()) {
            LOGGER.log(Level.SEVERE, "### No vendor details received from creator. Keeping existing vendor list ###");
            return;
        }
        try {
            // Keys are lower-cased vendor names, so report rows that differ only in case collapse
            // into one, and the later row wins.
            HashMap<String, HashMap> vendorBasedVal = new HashMap<String, HashMap>();
            for (HashMap map : creatorCache) {
                String vendor = (String) map.get("Vendor");
                vendor = vendor.toLowerCase();
                vendorBasedVal.put(vendor, map);
            }
            // 9 = NOT_IN, 8 = IN
            DataAccess.delete("NCMFirmVulVendorDet", new Criteria(new Column("NCMFirmVulVendorDet", "VENDOR"), vendorBasedVal.keySet().toArray(), QueryConstants.NOT_IN, false));
            dObj = persistence.get("NCMFirmVulVendorDet", new Criteria(new Column("NCMFirmVulVendorDet", "VENDOR"), vendorBasedVal.keySet().toArray(), QueryConstants.IN, false));
            Row row;
            Iterator iterator = dObj.getRows("NCMFirmVulVendorDet");
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                String vendor = (String) row.get("VENDOR");
                vendor = vendor.toLowerCase();
                HashMap detMap = vendorBasedVal.get(vendor);
                // Writes the vendor name back lower-cased, so the stored names match the map keys.
                row.set("VENDOR", vendor);
                String command = (String) detMap.get("Command");
                String parserCmd = (String) detMap.get("Command_Parser");
                // An empty command is stored as "[NA]": a report row "Cisco" with Command ""
                // becomes VENDOR "cisco", COMMAND "[NA]".
                row.set("COMMAND", command.equals("") ? "[NA]" : command);
                row.set("PARSERCOMMAND", parserCmd.equals("") ? "[NA]" : parserCmd);
                dObj.updateRow(row);
                // Removing the matched vendor leaves in the map only vendors with no stored row,
                // which the next loop adds as new rows.
                vendorBasedVal.remove(vendor);
            }

            for (String vendor : vendorBasedVal.keySet()) {
                HashMap detMap = vendorBasedVal.get(vendor);
                row = new Row("NCMFirmVulVendorDet");
                row.set("VENDOR", vendor);
                String command = (String) detMap.get("Command");
                String parserCmd = (String) detMap.get("Command_Parser");
                row.set("COMMAND", command.equals("") ? "[NA]" : command);
                row.set("PARSERCOMMAND", parserCmd.equals("") ? "[NA]" : parserCmd);
                dObj.addRow(row);
            }

            // The updates and additions collected in dObj are written in one update call; the
            // delete has already been applied by then.
            persistence.update(dObj);
            LOGGER.log(Level.SEVERE, "SUCCESSFULLY UPDATED VENDOR LIST FROM CREATOR");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot add vendor creator details to DB==>", ex);
			ex.printStackTrace();
        }finally{
            // Resets the cache whether the sync succeeded or failed, so the next
            // getJsonFromCreator call starts from an empty list.
            creatorCache = new ArrayList<HashMap>();
        }
    }

    public void getJsonFromCreator() {
        try {
            // The report URL is kept encrypted and is decrypted at run time by
            // NCMClientUtil.decrypt.
            String creatorUrl = NCMClientUtil.decrypt("ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKvHRZUfLblerUBRfoxLkMTCLZ1lTeEFexjq7KMqtLdVQWt/lqTbqI9IgoaxDT6psJrrD512yFtTvDlw1hzR5fMaFn4PY5NP52wAqgjbeeL9TIbzBEMYRdiwl5G5NTQ2Jvo2qqNEaU/TX+f9e4ajOPxlqT4OVV7bsGDNTetfZ45PfCvX3X+vJM15cccKnB6iK9PVw/hxA9Z4tq7OnWspKj0u2Y0vzw3YeZlr51hWhNKPfQ=");
            String jsonStringFromUrl = HttpUtil.connectAndGetValueFromURL(creatorUrl);
            // A null response adds nothing and leaves the cache empty.
            if (jsonStringFromUrl != null) {
                JSONObject jsonObject = new JSONObject(jsonStringFromUrl);
                // The rows sit under the top-level key "VMS_Supported_Vendors_Report"; if that key
                // is missing, the call throws and control lands in the catch.
                JSONArray jsonArray = jsonObject.getJSONArray("VMS_Supported_Vendors_Report");
                int jsonArrSize = jsonArray.length();
                for (int index = 0; index < jsonArrSize; index++) {
                    JSONObject currRowJsonObj = jsonArray.getJSONObject(index);
                    Iterator keysIter = currRowJsonObj.keys();
                    // Copies every field of the row as JSONObject.get returns it.
                    HashMap currRowMap = new HashMap();
                    while (keysIter.hasNext()) {
                        String key = (String) keysIter.next();
                        currRowMap.put(key, currRowJsonObj.get(key));
                    }
                    creatorCache.add(currRowMap);
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error in getting val from creator url ==>", ex);
            // Any failure, even midway through the rows, drops the rows already added, so a
            // partial list never reaches the database sync.
            creatorCache = new ArrayList<HashMap>();
			ex.printStackTrace();
        }
    }

}
