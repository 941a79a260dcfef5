/*
 * Runnable that runs the vendor-list database update from NCMSupportedVendorsCreatorSyncUtil.
 */
package com.adventnet.ncm.util;

class NCMFirmVulnVendorCreatorSync implements Runnable{

    @Override
    public void run() {
        NCMSupportedVendorsCreatorSyncUtil.getInstance().updateDBVendorListFromCreator();
    }

}
