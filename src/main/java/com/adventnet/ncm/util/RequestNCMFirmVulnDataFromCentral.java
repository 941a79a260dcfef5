/*
 * Runnable that has the NCMEE data collector singleton notify central of a data request.
 */
package com.adventnet.ncm.util;

import com.adventnet.ncm.ncmee.NCMEEDataCollector;

class RequestNCMFirmVulnDataFromCentral implements Runnable {

    @Override
    public void run() {
        try {
            NCMEEDataCollector.getInstance().notifyDataRequestToCentral();
        }
        catch(Exception e){
            // Failures are only printed, so no exception escapes run().
            e.printStackTrace();
        }
    }

}
