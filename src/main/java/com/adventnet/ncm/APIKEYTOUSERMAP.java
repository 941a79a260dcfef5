/*
 * Names the APIKeytoUserMap table and its three columns with 1-based indexes; APIKEYID has the
 * same name and first position as in APIKEY.
 */
package com.adventnet.ncm;

public final class APIKEYTOUSERMAP 
{
	private APIKEYTOUSERMAP(){}
	public static final String TABLE = "APIKeytoUserMap" ;  
	public static final String APIKEYID = "APIKEYID" ;  
	public static final int APIKEYID_IDX = 1 ;  
	public static final String USERNAME = "USERNAME" ;  
	public static final int USERNAME_IDX = 2 ;  
	public static final String USER_ID = "USER_ID" ;  
	public static final int USER_ID_IDX = 3 ;  
} // End of Class
