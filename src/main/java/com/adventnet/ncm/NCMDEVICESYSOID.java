/*
 * Names the NCMDeviceSysOID table and its four columns with 1-based indexes; CUSTDEVICESYSOID
 * declares the same columns at the same positions under a different TABLE value.
 */
package com.adventnet.ncm;

public final class NCMDEVICESYSOID 
{
	private NCMDEVICESYSOID(){}
	public static final String TABLE = "NCMDeviceSysOID" ;  
	public static final String SYSOID = "SYSOID" ;  
	public static final int SYSOID_IDX = 1 ;  
	public static final String MODEL = "MODEL" ;  
	public static final int MODEL_IDX = 2 ;  
	public static final String SERIES = "SERIES" ;  
	public static final int SERIES_IDX = 3 ;  
	public static final String DEVICETEMPLATEID = "DEVICETEMPLATEID" ;  
	public static final int DEVICETEMPLATEID_IDX = 4 ;  
} // End of Class
