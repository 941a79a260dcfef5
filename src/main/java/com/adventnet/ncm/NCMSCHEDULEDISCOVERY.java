/*
 * Names the NCMScheduleDiscovery table and its three columns, INSTANCE_ID, STARTINGADDRESS and
 * ENDINGADDRESS, at indexes 1 to 3, as constants of a class that cannot be instantiated.
 */
package com.adventnet.ncm;

public final class NCMSCHEDULEDISCOVERY 
{
	private NCMSCHEDULEDISCOVERY(){}
	public static final String TABLE = "NCMScheduleDiscovery" ;  
	public static final String INSTANCE_ID = "INSTANCE_ID" ;  
	public static final int INSTANCE_ID_IDX = 1 ;  
	public static final String STARTINGADDRESS = "STARTINGADDRESS" ;  
	public static final int STARTINGADDRESS_IDX = 2 ;  
	public static final String ENDINGADDRESS = "ENDINGADDRESS" ;  
	public static final int ENDINGADDRESS_IDX = 3 ;  
} // End of Class
