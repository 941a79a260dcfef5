/*
 * Deletes the file at NCMFirmwareVulConstants.FULLSQLFILELOC if it exists, then calls
 * syncCveFixData on the object returned by NCMFVResourceProcess.getInstance(), so the sync runs
 * after the delete attempt.
 */
package com.adventnet.ncm.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMFirmVulnServerStartup implements Runnable {


    private static final Logger LOGGER  = Logger.getLogger(NCMFirmVulnServerStartup.class.getName());

    @Override
    public void run() {

        // Failing to delete the file is only logged, and the creator sync still runs.
        try {
            String filePath= NCMFirmwareVulConstants.FULLSQLFILELOC;
            File datFile = new File(filePath);
            // When no file is present, the delete is skipped and run goes straight to the sync.
            if(datFile.exists()) {
                datFile.delete();
            }
        }
        catch(Exception e) {
            LOGGER.log(Level.SEVERE,"######## Exception while deleting FVDATA file folder",e);
            e.printStackTrace();
        }
        NCMFVResourceProcess.getInstance().syncCveFixData();

    }

}
