/*
 * Names the NCMApprovalRequest table and its five columns as static constants, each with a 1-based
 * index in declaration order; the private constructor blocks instantiation.
 */
package com.adventnet.ncm;

public final class NCMAPPROVALREQUEST 
{
	private NCMAPPROVALREQUEST(){}
	public static final String TABLE = "NCMApprovalRequest" ;  
	/**
	 * REQUEST_ID is first here but tenth in NCMAPPROVALREQUESTAUDIT.
	 */
	public static final String REQUEST_ID = "REQUEST_ID" ;  
	public static final int REQUEST_ID_IDX = 1 ;  
	public static final String LOGIN_ID = "LOGIN_ID" ;  
	public static final int LOGIN_ID_IDX = 2 ;  
	public static final String ANNOTATION = "ANNOTATION" ;  
	public static final int ANNOTATION_IDX = 3 ;  
	public static final String CREATED_TIME = "CREATED_TIME" ;  
	public static final int CREATED_TIME_IDX = 4 ;  
	public static final String REQUEST_TYPE = "REQUEST_TYPE" ;  
	public static final int REQUEST_TYPE_IDX = 5 ;  
} // End of Class
