/*
 * Names the NCMCommandMapping table and its two columns, TASK_TEMPLATE_ID at index 1 and
 * COMMANDMAPID at 2, as static constants.
 */
package com.adventnet.ncm;

public final class NCMCOMMANDMAPPING 
{
	private NCMCOMMANDMAPPING(){}
	public static final String TABLE = "NCMCommandMapping" ;  
	public static final String TASK_TEMPLATE_ID = "TASK_TEMPLATE_ID" ;  
	public static final int TASK_TEMPLATE_ID_IDX = 1 ;  
	public static final String COMMANDMAPID = "COMMANDMAPID" ;  
	public static final int COMMANDMAPID_IDX = 2 ;  
} // End of Class
