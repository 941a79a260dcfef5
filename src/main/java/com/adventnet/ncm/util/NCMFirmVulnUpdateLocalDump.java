/*
 * Imports vulnerability data from a file placed in the server's conf/ncm folder. When
 * vulnerability_dump.dat exists, it empties and recreates the temp SQL folder, moves the file
 * there as FVDATA.dat, and calls RESTApiQueryUtil to update the vulnerability database from that
 * folder. Without the file the run does nothing, and any exception is logged and ends the run.
 */
package com.adventnet.ncm.util;

import com.adventnet.ncm.api.FileUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

class NCMFirmVulnUpdateLocalDump implements Runnable {
    
    private static final Logger LOGGER = Logger.getLogger(NCMFirmVulnUpdateLocalDump.class.getName());

    @Override
    public void run()
    {
        try{
            
            String encryptedFileLocWithName = NCMFirmwareVulConstants.VULDATAFILELOC;
            File datFile = new File(encryptedFileLocWithName);
            if(datFile.exists())
            {
                LOGGER.log(Level.SEVERE,"######################## UPDATING DB WITH VULNERABILITY DATA {CLOSED NW}");
                String toSaveDir = NCMFirmwareVulConstants.SQLTEMPFOLDERPATH;
                File toSaveFileDir = new File(toSaveDir);
                // An existing folder is deleted and recreated, so leftovers from earlier runs are
                // removed before the file is moved in.
                if(!toSaveFileDir.exists())
                {
                    toSaveFileDir.mkdirs();
                }else
                {
                    FileUtil.getInstance().deleteDir(toSaveDir);
                    toSaveFileDir.mkdirs();
                }
                // The moved file always gets the name FVDATA.dat inside the temp folder.
                encryptedFileLocWithName = NCMFirmwareVulConstants.SQLTEMPFOLDERPATH+File.separator+"FVDATA.dat";
                // If the move fails, the source file is kept in place and nothing is imported.
                if(!datFile.renameTo(new File(encryptedFileLocWithName)))
                {
                    LOGGER.log(Level.SEVERE,"cannot move VULNERABILITY data file to temp folder {CLOSED NW}");
                    return;
                }
                datFile.delete();
                RESTApiQueryUtil.getInstance().updateVulDbFromTemp();
                LOGGER.log(Level.SEVERE,"######################## SUCCESSFULLY UPDATED DB WITH VULNERABILITY DATA {CLOSED NW}");
            }
        }catch(Exception e)
        {
           LOGGER.log(Level.SEVERE,"cannot update db with VULNERABILITY data {CLOSED NW}"+e);
           e.printStackTrace();
        }
        
        
    }
    
}
