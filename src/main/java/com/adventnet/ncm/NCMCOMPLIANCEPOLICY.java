/*
 * Holds the NCMCompliancePolicy table name and the names of its nine columns, each paired with an
 * int index numbered from 1 to 9 in declaration order.
 */
package com.adventnet.ncm;

//---INCLUDE (NCMCompliancePolicy.java) -- PUT YOUR CUSTOM CODE AFTER THIS LINE ---
//--EOC CUSTOM CODE--





public final class NCMCOMPLIANCEPOLICY
{

	/**
	 * The private constructor stops instances from being made, so the class is used only through
	 * its static constants.
	 */
	private NCMCOMPLIANCEPOLICY(){}

	/**
	 * Each column constant below has its own name as its value, so the name and the string always
	 * match; the matching _IDX constant gives that column's position.
	 */
	public static final String TABLE                      =  "NCMCompliancePolicy";

	public static final String COMPPOLICY_ID              =  "COMPPOLICY_ID";
	public static final int COMPPOLICY_ID_IDX             =  1;

	public static final String COMPPOLICY_NAME            =  "COMPPOLICY_NAME";
	public static final int COMPPOLICY_NAME_IDX           =  2;

	public static final String DESCRIPTION                =  "DESCRIPTION";
	public static final int DESCRIPTION_IDX               =  3;

	public static final String CONFIG_TYPE                =  "CONFIG_TYPE";
	public static final int CONFIG_TYPE_IDX               =  4;

	public static final String COMPLIANCE_CRITERIA        =  "COMPLIANCE_CRITERIA";
	public static final int COMPLIANCE_CRITERIA_IDX       =  5;

	public static final String CREATED_BY                 =  "CREATED_BY";
	public static final int CREATED_BY_IDX                =  6;

	public static final String LAST_MODIFIED_BY           =  "LAST_MODIFIED_BY";
	public static final int LAST_MODIFIED_BY_IDX          =  7;

	public static final String MARKED_FOR_DELETE          =  "MARKED_FOR_DELETE";
	public static final int MARKED_FOR_DELETE_IDX         =  8;

	public static final String IS_STANDARD				  =  "IS_STANDARD";
	public static final int IS_STANDARD_IDX				  =  9;

}
