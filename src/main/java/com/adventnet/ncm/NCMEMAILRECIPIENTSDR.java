/*
 * Names the NCMEmailRecipientsDR table and its three columns with 1-based indexes; it shares the
 * first two column names and positions with NCMEMAILRECIPIENTS.
 */
package com.adventnet.ncm;

public final class NCMEMAILRECIPIENTSDR 
{
	private NCMEMAILRECIPIENTSDR(){}
	public static final String TABLE = "NCMEmailRecipientsDR" ;  
	public static final String INSTANCE_ID = "INSTANCE_ID" ;  
	public static final int INSTANCE_ID_IDX = 1 ;  
	public static final String INPUT_ID = "INPUT_ID" ;  
	public static final int INPUT_ID_IDX = 2 ;  
	public static final String TYPE = "TYPE" ;  
	public static final int TYPE_IDX = 3 ;  
} // End of Class
