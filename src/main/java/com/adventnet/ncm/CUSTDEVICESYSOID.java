/*
 * Names the CustDeviceSysOID table and its four columns with 1-based indexes. The column names and
 * positions are identical to NCMDEVICESYSOID; only the TABLE value differs.
 */
package com.adventnet.ncm;

public final class CUSTDEVICESYSOID 
{
	private CUSTDEVICESYSOID(){}
	public static final String TABLE = "CustDeviceSysOID" ;  
	public static final String SYSOID = "SYSOID" ;  
	public static final int SYSOID_IDX = 1 ;  
	public static final String MODEL = "MODEL" ;  
	public static final int MODEL_IDX = 2 ;  
	public static final String SERIES = "SERIES" ;  
	public static final int SERIES_IDX = 3 ;  
	public static final String DEVICETEMPLATEID = "DEVICETEMPLATEID" ;  
	public static final int DEVICETEMPLATEID_IDX = 4 ;  
} // End of Class
