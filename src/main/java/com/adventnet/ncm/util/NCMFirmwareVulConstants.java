/*
 * Shared names for firmware-vulnerability syncing. They cover sync status strings, the JSON array
 * names and row keys read from the remote feeds, the Full, cum and diff file types, and the file
 * locations for data imports.
 */
package com.adventnet.ncm.util;

import java.io.File;

public class NCMFirmwareVulConstants {
    
    /**
     * Array name and row keys of the data-file feed read by NCMFvCreatorSyncUtil, where Schema and
     * Version are parsed as doubles.
     */
    public static final String NCMFVCREATORTABLEKEY="Firmware_Vulnerability_Report";
    public static final String SUCCESS="SUCCESS";
    public static final String FAILURE="FAILURE";
    public static final String INPROGRESS="INPROGRESS";
    public static final String UPTODATE="UPTODATE";
    public static final String NOINTERNET="NOINTERNET";
    public static final String CREATOR_SCHEMA="Schema";
    public static final String CREATOR_VERSION="Version";
    public static final String CREATOR_FILE_TYPE="File_Type";
    public static final String CREATOR_SQL_FILE="SQL_File";
    public static final String CREATOR_MODIFIED_TIME="Modified_Time";
    public static final String CREATOR_ID="ID";
    
    /**
     * File_Type values, compared ignoring case when NCMFvCreatorSyncUtil picks files to download.
     */
    public static final String CREATOR_FILE_TYPE_FULL="Full";
    public static final String CREATOR_FILE_TYPE_CUM="cum";
    public static final String CREATOR_FILE_TYPE_DIFF="diff";
    
    /**
     * Built from the server.home system property when the class loads, so if that property is
     * unset the path starts with "null". The paths below use NCMServerUtil.SERVER_HOME instead.
     */
    public static final String SQLTEMPFOLDERPATH = System.getProperty("server.home")+File.separator+"temp"+File.separator+"dataFol";
    
    public static final String FULLSQLFILELOC = NCMServerUtil.SERVER_HOME+ File.separator +"conf"+File.separator+"ncm"+File.separator+"FVDATA.dat";
    
    /**
     * NCMFirmVulnUpdateLocalDump checks for this file and moves it into the temp folder, so each
     * copy placed here is imported at most once.
     */
    public static final String VULDATAFILELOC = NCMServerUtil.SERVER_HOME+ File.separator +"conf"+File.separator+"ncm"+File.separator+"vulnerability_dump.dat";
    
    /** The folder that a vulnerability data file is moved to for its import, and the file's name there. */
    public static final String SQLDATAFOLDERPATH = NCMServerUtil.SERVER_HOME + File.separator + "temp" + File.separator + "FVData";
    public static final String FVDATAFILENAME = "FVDATA.dat";
    
    public static final String NCMFVVENDORCREATORTABLEKEY="VMS_Supported_Vendors_Report";
    public static final String VENDORCREATOR_VENODOR="Vendor";
    public static final String VENDORCREATOR_COMMAND="Command";
    public static final String VENDORCREATOR_PARSERCOMMAND="Command_Parser";
    
    /**
     * Row keys of each rule in the All_Firmware_Cve_Fixes array read by NCMFVResourceProcess.
     * CHANGED_IN is a comma-separated list of VENDOR, PRODUCT and VERSION, and REGEX is read as
     * the string true or false.
     */
    public static final String NCMFVISSUECREATORTABLEKEY="All_Firmware_Cve_Fixes";
    public static final String CREATOR_VENDOR_KEY="VENDOR_KEY";
    public static final String CREATOR_PRODUCT_KEY="PRODUCT_KEY";
    public static final String CREATOR_VERSION_KEY="VERSION_KEY";
    public static final String CREATOR_VENDOR_VALUE="VENDOR_VALUE";
    public static final String CREATOR_PRODUCT_VALUE="PRODUCT_VALUE";
    public static final String CREATOR_VERSION_VALUE="VERSION_VALUE";
    public static final String CREATOR_STATUS="STATUS";
    public static final String CREATOR_CHANGED_OBJECT="CHANGED_OBJECT";
    public static final String CREATOR_CHANGED_IN="CHANGED_IN";
    public static final String CREATOR_REGEX="REGEX";
    
    public static final String STATE_FILTER="NCM_FIRM_VULN_STATE";
    
}
