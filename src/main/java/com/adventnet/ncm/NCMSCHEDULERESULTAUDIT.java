/*
 * Names the NCMScheduleResultAudit table and its three columns with 1-based indexes; its AUDIT_ID
 * shares name and position with NCMAPPROVALREQUESTAUDIT.
 */
package com.adventnet.ncm;

public final class NCMSCHEDULERESULTAUDIT 
{
	private NCMSCHEDULERESULTAUDIT(){}
	public static final String TABLE = "NCMScheduleResultAudit" ;  
	public static final String AUDIT_ID = "AUDIT_ID" ;  
	public static final int AUDIT_ID_IDX = 1 ;  
	public static final String LOGIN_NAME = "LOGIN_NAME" ;  
	public static final int LOGIN_NAME_IDX = 2 ;  
	public static final String FILEPATH = "FILEPATH" ;  
	public static final int FILEPATH_IDX = 3 ;  
} // End of Class
