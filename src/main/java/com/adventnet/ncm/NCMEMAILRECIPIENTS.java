/*
 * Names the NCMEmailRecipients table and its five columns as static constants with 1-based indexes
 * in declaration order. INSTANCE_ID and INPUT_ID take the same first two positions as in
 * NCMEMAILRECIPIENTSDR, after which this class has three NOTIFY and EXCLUDE columns where that one
 * has TYPE.
 */
package com.adventnet.ncm;

public final class NCMEMAILRECIPIENTS 
{
	private NCMEMAILRECIPIENTS(){}
	public static final String TABLE = "NCMEmailRecipients" ;  
	public static final String INSTANCE_ID = "INSTANCE_ID" ;  
	public static final int INSTANCE_ID_IDX = 1 ;  
	public static final String INPUT_ID = "INPUT_ID" ;  
	public static final int INPUT_ID_IDX = 2 ;  
	public static final String NOTIFY_ON_ERROR = "NOTIFY_ON_ERROR" ;  
	public static final int NOTIFY_ON_ERROR_IDX = 3 ;  
	public static final String NOTIFY_ON_CONFIG_CHANGE = "NOTIFY_ON_CONFIG_CHANGE" ;  
	public static final int NOTIFY_ON_CONFIG_CHANGE_IDX = 4 ;  
	public static final String EXCLUDE_CONFIG_CHANGE_INMAIL = "EXCLUDE_CONFIG_CHANGE_INMAIL" ;  
	public static final int EXCLUDE_CONFIG_CHANGE_INMAIL_IDX = 5 ;  
} // End of Class
