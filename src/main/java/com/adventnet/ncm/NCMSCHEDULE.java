/*
 * Names the NCMSchedule table and its six columns as static string constants, each paired with a
 * 1-based index in declaration order.
 */
package com.adventnet.ncm;

public final class NCMSCHEDULE 
{
	private NCMSCHEDULE(){}
	public static final String TABLE = "NCMSchedule" ;  
	public static final String SCHEDULE_ID = "SCHEDULE_ID" ;  
	public static final int SCHEDULE_ID_IDX = 1 ;  
	/**
	 * LOGIN_ID is at 2 here, at 6 in NCMDEVICEGROUP and at 1 in NCMUSERDEVICEGROUPINFO, so pair
	 * each name with its own class's index.
	 */
	public static final String LOGIN_ID = "LOGIN_ID" ;  
	public static final int LOGIN_ID_IDX = 2 ;  
	public static final String TASK_TYPE = "TASK_TYPE" ;  
	public static final int TASK_TYPE_IDX = 3 ;  
	public static final String RECURRENCE_TYPE = "RECURRENCE_TYPE" ;  
	public static final int RECURRENCE_TYPE_IDX = 4 ;  
	public static final String RECURRENCE_DETAILS = "RECURRENCE_DETAILS" ;  
	public static final int RECURRENCE_DETAILS_IDX = 5 ;  
	public static final String LAST_MODIFIED_BY = "LAST_MODIFIED_BY" ;  
	public static final int LAST_MODIFIED_BY_IDX = 6 ;  
} // End of Class
