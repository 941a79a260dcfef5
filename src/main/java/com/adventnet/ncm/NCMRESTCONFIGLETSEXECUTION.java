/*
 * Names the REST configlet execution table and its eight columns, pairing each column name with an
 * int index from 1 to 8; NCMRESTConfigletUtil writes rows to this same table using these column
 * names as literal strings.
 */
package com.adventnet.ncm;

public final class NCMRESTCONFIGLETSEXECUTION {

  private NCMRESTCONFIGLETSEXECUTION() {}

  /**
   * Table name string, matching the row type built in
   * NCMRESTConfigletUtil.getRESTConfigletsBulkExecutionDO.
   */
  public static final String TABLE = "NCMRESTConfigletsExecution";

  public static final String EXECUTION_ID = "EXECUTION_ID";
  public static final int EXECUTION_ID_IDX = 1;

  public static final String OPERATION_NAME = "OPERATION_NAME";
  public static final int OPERATION_NAME_IDX = 2;

  public static final String ACTION = "ACTION";
  public static final int ACTION_IDX = 3;

  public static final String REQUEST_TYPE = "REQUEST_TYPE";
  public static final int REQUEST_TYPE_IDX = 4;

  public static final String API_URL = "API_URL";
  public static final int API_URL_IDX = 5;

  public static final String POST_DATA = "POST_DATA";
  public static final int POST_DATA_IDX = 6;

  public static final String POST_JSON_DATA = "POST_JSON_DATA";
  public static final int POST_JSON_DATA_IDX = 7;

  public static final String BACKUP_ENABLED = "BACKUP_ENABLED";
  public static final int BACKUP_ENABLED_IDX = 8;
}
