/*
 * Names the NCMApprovalRequestAudit table and its ten columns as static string constants, each
 * paired with a 1-based index that follows declaration order. The private constructor blocks
 * instantiation, so every member is read statically.
 */
package com.adventnet.ncm;

public final class NCMAPPROVALREQUESTAUDIT 
{
	private NCMAPPROVALREQUESTAUDIT(){}
	public static final String TABLE = "NCMApprovalRequestAudit" ;  
	public static final String AUDIT_ID = "AUDIT_ID" ;  
	public static final int AUDIT_ID_IDX = 1 ;  
	/**
	 * The audit has separate requested-user and approved-user columns and separate request and
	 * approval annotation columns, where NCMAPPROVALREQUEST has one LOGIN_ID and one ANNOTATION.
	 */
	public static final String REQUESTED_USER = "REQUESTED_USER" ;  
	public static final int REQUESTED_USER_IDX = 2 ;  
	public static final String REQUEST_ANNOTATION = "REQUEST_ANNOTATION" ;  
	public static final int REQUEST_ANNOTATION_IDX = 3 ;  
	public static final String APPROVAL_ANNOTATION = "APPROVAL_ANNOTATION" ;  
	public static final int APPROVAL_ANNOTATION_IDX = 4 ;  
	public static final String CREATED_TIME = "CREATED_TIME" ;  
	public static final int CREATED_TIME_IDX = 5 ;  
	public static final String APPROVED_TIME = "APPROVED_TIME" ;  
	public static final int APPROVED_TIME_IDX = 6 ;  
	public static final String STATUS = "STATUS" ;  
	public static final int STATUS_IDX = 7 ;  
	public static final String APPROVED_USER = "APPROVED_USER" ;  
	public static final int APPROVED_USER_IDX = 8 ;  
	public static final String REQUEST_TYPE = "REQUEST_TYPE" ;  
	public static final int REQUEST_TYPE_IDX = 9 ;  
	/**
	 * REQUEST_ID comes last here, at 10, though it is first in NCMAPPROVALREQUEST.
	 */
	public static final String REQUEST_ID = "REQUEST_ID" ;  
	public static final int REQUEST_ID_IDX = 10 ;  
} // End of Class
