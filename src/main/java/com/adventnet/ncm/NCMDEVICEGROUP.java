/*
 * Holds the NCMDeviceGroup table name and the names of its ten columns, each paired with an int
 * index numbered from 1 to 10 in declaration order, so a column can be named by string or by
 * position.
 */
package com.adventnet.ncm;

//---INCLUDE (NCMDeviceGroup.java) -- PUT YOUR CUSTOM CODE AFTER THIS LINE ---
//--EOC CUSTOM CODE--





public final class NCMDEVICEGROUP
{

	/**
	 * The private constructor keeps the class from being instantiated; all members are static.
	 */
	private NCMDEVICEGROUP(){}

	/**
	 * The table name string differs from the column constants below, each of which has its own
	 * name as its value.
	 */
	public static final String TABLE                      =  "NCMDeviceGroup";

	public static final String DEVICE_GROUP_ID            =  "DEVICE_GROUP_ID";
	public static final int DEVICE_GROUP_ID_IDX           =  1;

	public static final String DEVICE_GROUP_NAME          =  "DEVICE_GROUP_NAME";
	public static final int DEVICE_GROUP_NAME_IDX         =  2;

	public static final String DEVICE_GROUP_TYPE          =  "DEVICE_GROUP_TYPE";
	public static final int DEVICE_GROUP_TYPE_IDX         =  3;

	public static final String DESCRIPTION                =  "DESCRIPTION";
	public static final int DESCRIPTION_IDX               =  4;

	public static final String SELECTQUERYID              =  "SELECTQUERYID";
	public static final int SELECTQUERYID_IDX             =  5;

	public static final String LOGIN_ID                   =  "LOGIN_ID";
	public static final int LOGIN_ID_IDX                  =  6;

	public static final String GLOBAL_GROUP               =  "GLOBAL_GROUP";
	public static final int GLOBAL_GROUP_IDX              =  7;

	public static final String DRAW_TYPE                  =  "DRAW_TYPE";
	public static final int DRAW_TYPE_IDX                 =  8;

	public static final String IS_DIST                    =  "IS_DIST";
	public static final int IS_DIST_IDX                   =  9;

	/**
	 * IS_DEFAULT has the last index, 10, and no number is skipped, so a column appended here would
	 * take 11.
	 */
	public static final String IS_DEFAULT                 =  "IS_DEFAULT";
	public static final int IS_DEFAULT_IDX                =  10;

}
