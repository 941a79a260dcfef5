/*
 * Names the NCMCMEmailActionInfo table and its five columns with 1-based indexes in declaration
 * order; the class only carries constants and cannot be instantiated.
 */
package com.adventnet.ncm;

public final class NCMCMEMAILACTIONINFO 
{
	private NCMCMEMAILACTIONINFO(){}
	public static final String TABLE = "NCMCMEmailActionInfo" ;  
	public static final String RULE_ID = "RULE_ID" ;  
	public static final int RULE_ID_IDX = 1 ;  
	public static final String ACTION_ID = "ACTION_ID" ;  
	public static final int ACTION_ID_IDX = 2 ;  
	/**
	 * INPUT_ID is at 3 here but at 2 in NCMEMAILRECIPIENTS and NCMEMAILRECIPIENTSDR.
	 */
	public static final String INPUT_ID = "INPUT_ID" ;  
	public static final int INPUT_ID_IDX = 3 ;  
	public static final String APPEND_DIFF = "APPEND_DIFF" ;  
	public static final int APPEND_DIFF_IDX = 4 ;  
	public static final String EMAIL_FORMAT = "EMAIL_FORMAT" ;  
	public static final int EMAIL_FORMAT_IDX = 5 ;  
} // End of Class
