/*
 * Holds string constants naming the NCMDeviceGroup table and its seven columns, each paired with a
 * 1-based index that follows declaration order. The private constructor blocks instantiation, so
 * every member is read statically.
 */
package com.adventnet.ncm;

public final class NCMDEVICEGROUP 
{
	private NCMDEVICEGROUP(){}
	public static final String TABLE = "NCMDeviceGroup" ;  
	public static final String DEVICE_GROUP_ID = "DEVICE_GROUP_ID" ;  
	public static final int DEVICE_GROUP_ID_IDX = 1 ;  
	public static final String DEVICE_GROUP_NAME = "DEVICE_GROUP_NAME" ;  
	public static final int DEVICE_GROUP_NAME_IDX = 2 ;  
	public static final String DEVICE_GROUP_TYPE = "DEVICE_GROUP_TYPE" ;  
	public static final int DEVICE_GROUP_TYPE_IDX = 3 ;  
	public static final String DESCRIPTION = "DESCRIPTION" ;  
	public static final int DESCRIPTION_IDX = 4 ;  
	public static final String SELECTQUERYID = "SELECTQUERYID" ;  
	public static final int SELECTQUERYID_IDX = 5 ;  
	public static final String LOGIN_ID = "LOGIN_ID" ;  
	/**
	 * LOGIN_ID is at 6 here but at other positions in other column holders, so always take the
	 * index from the same class as the name.
	 */
	public static final int LOGIN_ID_IDX = 6 ;  
	public static final String GLOBAL_GROUP = "GLOBAL_GROUP" ;  
	public static final int GLOBAL_GROUP_IDX = 7 ;  
} // End of Class
