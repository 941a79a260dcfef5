/*
 * Names the NCMUserDeviceGroupInfo table and its two columns; DEVICE_GROUP_ID is at 2 here but at
 * 1 in NCMDEVICEGROUP.
 */
package com.adventnet.ncm;

public final class NCMUSERDEVICEGROUPINFO 
{
	private NCMUSERDEVICEGROUPINFO(){}
	public static final String TABLE = "NCMUserDeviceGroupInfo" ;  
	public static final String LOGIN_ID = "LOGIN_ID" ;  
	public static final int LOGIN_ID_IDX = 1 ;  
	public static final String DEVICE_GROUP_ID = "DEVICE_GROUP_ID" ;  
	public static final int DEVICE_GROUP_ID_IDX = 2 ;  
} // End of Class
