/*
 * Holds the NCMCompRuleGroup table name and the names of its seven columns, each paired with an
 * int index numbered from 1 to 7 in declaration order.
 */
package com.adventnet.ncm;

//---INCLUDE (NCMCompRuleGroup.java) -- PUT YOUR CUSTOM CODE AFTER THIS LINE ---
//--EOC CUSTOM CODE--





public final class NCMCOMPRULEGROUP
{

	/**
	 * The private constructor prevents instantiation, so only the static constants are used.
	 */
	private NCMCOMPRULEGROUP(){}

	/**
	 * Each column constant's value is its own name; the _IDX constant next to it gives that
	 * column's position.
	 */
	public static final String TABLE                      =  "NCMCompRuleGroup";

	public static final String COMPRULEGROUP_ID           =  "COMPRULEGROUP_ID";
	public static final int COMPRULEGROUP_ID_IDX          =  1;

	public static final String COMPRULEGROUP_NAME         =  "COMPRULEGROUP_NAME";
	public static final int COMPRULEGROUP_NAME_IDX        =  2;

	public static final String DESCRIPTION                =  "DESCRIPTION";
	public static final int DESCRIPTION_IDX               =  3;

	public static final String CREATED_BY                 =  "CREATED_BY";
	public static final int CREATED_BY_IDX                =  4;

	public static final String LAST_MODIFIED_BY           =  "LAST_MODIFIED_BY";
	public static final int LAST_MODIFIED_BY_IDX          =  5;

	public static final String MARKED_FOR_DELETE          =  "MARKED_FOR_DELETE";
	public static final int MARKED_FOR_DELETE_IDX         =  6;

	public static final String IS_STANDARD				  =  "IS_STANDARD";
	public static final int IS_STANDARD_IDX				  =  7;

}
