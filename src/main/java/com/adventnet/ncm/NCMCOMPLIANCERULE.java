/*
 * Holds the NCMComplianceRule table name and the names of its sixteen columns, each paired with an
 * int index numbered from 1 in declaration order. Code can refer to a column either by its name
 * string or by its position, and the two constants of each pair must stay in step.
 */
package com.adventnet.ncm;

//---INCLUDE (NCMcompliancerule.java) -- PUT YOUR CUSTOM CODE AFTER THIS LINE ---
//--EOC CUSTOM CODE--





public final class NCMCOMPLIANCERULE
{

	/**
	 * The private constructor keeps this constant holder from being instantiated; all members are
	 * static.
	 */
	private NCMCOMPLIANCERULE(){}

	/**
	 * The table name differs from every column constant, while each column constant's value equals
	 * its own name.
	 */
	public static final String TABLE                      =  "NCMComplianceRule";

	public static final String COMPRULE_ID                =  "COMPRULE_ID";
	public static final int COMPRULE_ID_IDX               =  1;

	public static final String COMPRULE_NAME              =  "COMPRULE_NAME";
	public static final int COMPRULE_NAME_IDX             =  2;

	public static final String DESCRIPTION                =  "DESCRIPTION";
	public static final int DESCRIPTION_IDX               =  3;

	public static final String CRITERIA_TYPE              =  "CRITERIA_TYPE";
	public static final int CRITERIA_TYPE_IDX             =  4;

	public static final String VIOLATION_SEVERITY         =  "VIOLATION_SEVERITY";
	public static final int VIOLATION_SEVERITY_IDX        =  5;

	public static final String REMEDIATION_TEMPLATE_ID    =  "REMEDIATION_TEMPLATE_ID";
	public static final int REMEDIATION_TEMPLATE_ID_IDX   =  6;

	public static final String REMEDIATION_DESCR          =  "REMEDIATION_DESCR";
	public static final int REMEDIATION_DESCR_IDX         =  7;

	public static final String CREATED_BY                 =  "CREATED_BY";
	public static final int CREATED_BY_IDX                =  8;

	public static final String LAST_MODIFIED_BY           =  "LAST_MODIFIED_BY";
	public static final int LAST_MODIFIED_BY_IDX          =  9;

	public static final String MARKED_FOR_DELETE          =  "MARKED_FOR_DELETE";
	public static final int MARKED_FOR_DELETE_IDX         =  10;

	/**
	 * The four BLOCK_ columns take indexes 11 to 14 in a row, so inserting a column among them
	 * would mean renumbering every index after it.
	 */
	public static final String BLOCK_START                =  "BLOCK_START";
	public static final int BLOCK_START_IDX               =  11;

	public static final String BLOCK_END                  =  "BLOCK_END";
	public static final int BLOCK_END_IDX                 =  12;

	public static final String BLOCK_CONDITION            =  "BLOCK_CONDITION";
	public static final int BLOCK_CONDITION_IDX           =  13;

	public static final String BLOCK_COND_VALUE           =  "BLOCK_COND_VALUE";
	public static final int BLOCK_COND_VALUE_IDX          =  14;

	public static final String IS_SINGLE_LINE			  =  "IS_SINGLE_LINE";
	public static final int IS_SINGLE_LINE_IDX			  =  15;

	/**
	 * IS_STANDARD has the last index, 16, and the indexes run 1 to 16 with no gaps, so a new
	 * column added at the end would take 17.
	 */
	public static final String IS_STANDARD				  =  "IS_STANDARD";
	public static final int IS_STANDARD_IDX				  =  16;

}
