/*
 * Names the APIKey table and its five columns as static constants, each with a 1-based index in
 * declaration order.
 */
package com.adventnet.ncm;

public final class APIKEY 
{
	private APIKEY(){}
	public static final String TABLE = "APIKey" ;  
	public static final String APIKEYID = "APIKEYID" ;  
	public static final int APIKEYID_IDX = 1 ;  
	/**
	 * This column constant shares its name with the class, so it is referenced as APIKEY.APIKEY.
	 */
	public static final String APIKEY = "APIKEY" ;  
	public static final int APIKEY_IDX = 2 ;  
	public static final String STATUS = "STATUS" ;  
	public static final int STATUS_IDX = 3 ;  
	public static final String EXPIRESON = "EXPIRESON" ;  
	public static final int EXPIRESON_IDX = 4 ;  
	public static final String CREATIONTIME = "CREATIONTIME" ;  
	public static final int CREATIONTIME_IDX = 5 ;  
} // End of Class
