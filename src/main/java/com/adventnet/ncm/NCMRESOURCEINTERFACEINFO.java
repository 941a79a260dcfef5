/*
 * Names the NCMResourceInterfaceInfo table and its five columns as static string constants, each
 * with a 1-based index in declaration order; the private constructor blocks instantiation.
 */
package com.adventnet.ncm;

public final class NCMRESOURCEINTERFACEINFO 
{
	private NCMRESOURCEINTERFACEINFO(){}
	public static final String TABLE = "NCMResourceInterfaceInfo" ;  
	/**
	 * Each index is one more than the one before, so inserting a column here means renumbering
	 * every later index.
	 */
	public static final String RESOURCEINTERFACEID = "RESOURCEINTERFACEID" ;  
	public static final int RESOURCEINTERFACEID_IDX = 1 ;  
	public static final String RESOURCEID = "RESOURCEID" ;  
	public static final int RESOURCEID_IDX = 2 ;  
	public static final String INTERFACENAME = "INTERFACENAME" ;  
	public static final int INTERFACENAME_IDX = 3 ;  
	public static final String DESCRIPTION = "DESCRIPTION" ;  
	public static final int DESCRIPTION_IDX = 4 ;  
	public static final String IPADDRESS = "IPADDRESS" ;  
	public static final int IPADDRESS_IDX = 5 ;  
} // End of Class
