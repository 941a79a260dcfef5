package com.adventnet.ncm;

/**
 * Integer error codes, and no two constants here share a value. The 10001–10020 block skips 10009,
 * 10014–10016 and 10018, and a second block starts at 20020. Unlike the table classes, this class
 * is not final and has a default constructor.
 */
public class NCMErrorCode {

  /**
    * Constant for a credential not given.
    */
    public static final int CREDENTIAL_NOT_GIVEN       = 10001;
  
  /**
    * Constant for a disabled resource.
    */
    public static final int RESOURCE_DISABLED          = 10002;
    
  /**
    * Constant for the case when a configuration operation is in progress.
    */
    public static final int CONFIGURATION_IN_PROGRESS_TRY_LATER  = 10003;
      
  /**
    * Constant for licence restriction.
    */
    public static final int LICENSE_RESTRICTION = 10004;
    
  /**
    * Constant for the case when a operation cannot be executed because of 
    * the lack of a proper backup.
    */
    public static final int NOT_BACKEDUP = 10005;
    
   /**
    * Constant for Invalid Import Device File.
    */
    public static final int INVALID_IMPORT_DEVICE_FILE = 10006;
   
   /** 
    * Constant for Restriction due to demo.
    */
    public static final int DEMO_RESTRICTION        = 10007;
   
    /**
    * Constant when a valid operation is not defined.
    */
    public static final int NO_OPERATION_DEFINED = 10008;

    /**
    * Constant for CLI login failure.
    */
    public static final int CLI_LOGIN_FAILURE = 10010;
    
    /**
    * Constant for user name prompt failure in enable mode.
    */
    public static final int CLI_ENABLE_USER_NAME_PROMPT_FAILURE = 10011;

    /**
    * Constant for password prompt failure in enable mode.
    */
    public static final int CLI_ENABLE_PASSWORD_PROMPT_FAILURE = 10012;

    /**
    * Constant when an exception occurs while entering enable mode in CLI login.
    */
    public static final int CLI_ENABLE_PROMPT_FAILURE = 10013;

    /**
    * Constant when a host file is not valid.
    */
    public static final int INVALID_DISCOVERY_HOST_FILE = 10017;

    /**
    * Constant when a discovery host file cannot be read.
    */
    public static final int DISCOVERY_HOSTFILE_READ_ERROR = 10019;

    /**
    * Constant when a schedule is scheduled at past.
    */
    public static final int INVALID_SCHEDULE_TIME = 10020;

    /**
    * Constant for interrupted operation.
    */
    public static final int OPERATION_INTERRUPTED =  20020;


    /**
     * From 20020 onward the codes step by 10.
     */
    public static final int DEVICE_ALREADY_ADDED =  20050;

    public static final int SNMP_CONNECIONSPEC_USED =  20060;

    public static final int PARTIAL_CONFIGURATION =  20070;
}
