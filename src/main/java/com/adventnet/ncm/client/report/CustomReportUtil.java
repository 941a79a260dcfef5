/*
 * Builds custom device reports as database-defined table views, deletes them, and reads back a
 * saved report's settings. createMickeyView saves a SelectQuery row, then storeMCViewDetails adds
 * per-table select, join and column rows, an optional resource criteria and the view rows from
 * createTableView, and saves them all in one add. The static columnDisplayMap is cleared when a
 * build starts, filled as select columns are made and read when column-configuration rows get
 * their display names, so columns must be stored before the view is created. Other methods look up
 * personalities, device groups and report options, and recompute per-device compliance status rows
 * in NCMResourceRuleStatus.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceChecker;
import com.adventnet.ncm.devicemgmt.compliance.ComplianceUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomReportUtil
{
	
    
    /**
     * Shared persistence handle, set once when the class loads. Many methods below reassign it
     * from NCMLookupUtil before querying, while others, such as deleteCustomReports,
     * getAllCustomReports and the save steps of createMickeyView, use whatever it holds at that
     * moment.
     */
    public  static Persistence persistence=getPersistence();
    public static Logger logger = Logger.getLogger(CustomReportUtil.class.getName());
    /**
     * Column alias to display label for the report being built. storeMCViewDetails clears it,
     * storeSelectQueryDetails fills it and addACColumnConfigurationRow reads it; being static, it
     * is one map shared by every build in the JVM.
     */
    public static HashMap columnDisplayMap=new HashMap();
    /**
     * Lazily created single instance that gives access to the instance methods; every field of the
     * class is static, so the instance carries no state of its own.
     */
    private static com.adventnet.ncm.client.report.CustomReportUtil inst = null;
    /**
     * Used to get an instance of this class.
     * @return com.adventnet.ncm.client.report.CustomReportUtil containing the functionalities
     *          related to this class.
     * @throws Exception
     */
    public static com.adventnet.ncm.client.report.CustomReportUtil getInstance() throws Exception {
        // The first call creates the instance and every later call returns that same object.
        if (inst != null) {
            return inst;
        }
        inst  = new com.adventnet.ncm.client.report.CustomReportUtil();
        return inst;
    }
    
     /**
      * Asks NCMLookupUtil for the persistence handle; the static initializer of the persistence
      * field calls this when the class loads.
      */
     public static Persistence getPersistence()
    {
         Persistence persistence=NCMLookupUtil.getInstance().getPersistence(); 
        return persistence;  
     
    }
    /**
     * Returns an empty DataObject from the shared handle; storeMCViewDetails starts each report
     * definition in one of these.
     */
    public static DataObject getNewDO() throws com.adventnet.persistence.DataAccessException
    {
       DataObject newDO=persistence.constructDataObject();
       return newDO;
        
    }
    
    /**
     * Used to convert an array to a list
     * @param strValues the array which have to be converted to list.
     * @return list which contains the elements of the input array.
     */
    public static List getAsList(String[] strValues){
        // Each element is copied into a new String in array order; a null array or a null element
        // throws NullPointerException.
        List list=new ArrayList();
    	for(int i=0;i<strValues.length;i++)
    	{
    	    list.add(new String(strValues[i]));
    	}	
    	return list;
    }
    
    /**
     * Maps PERSONALITYID to DISPLAYNAME for every NCMPersonality row. The query sorts ascending by
     * display name and the LinkedHashMap keeps that order for the caller. Any exception is logged
     * at FINEST and null comes back instead of an empty map.
     */
    public static LinkedHashMap getAvailablePersonalityNames() throws Exception
    {
    	try
    	{
    		
    		LinkedHashMap map = new LinkedHashMap();
    		persistence=NCMLookupUtil.getInstance().getPersistence();
    		SelectQuery sq=new SelectQueryImpl(new Table("NCMPersonality"));
    		sq.addSelectColumn(new Column("NCMPersonality","*"));
    		sq.addSortColumn(new SortColumn("NCMPersonality","DISPLAYNAME",true));
    		DataObject dobj=persistence.get(sq);
    		Row resRow=null;
    		for(Iterator itr=dobj.getRows("NCMPersonality");itr.hasNext();)
    		{
    			resRow=(Row)itr.next();
    			map.put(resRow.get("PERSONALITYID"),resRow.get("DISPLAYNAME"));
    		}
    		return map;

    	}
    	catch(Exception e)
    	{
    		logger.log(Level.FINEST,"Exception in retrieving availablePersonality names"+e);
    	}
    	return null;
    }
    
    /**
     * Returns TABLE_NAME from the first NCMColumnDetails row whose PERSONALITY_ID equals the
     * argument, which is the personality id value compared as given. Exceptions are dropped
     * without logging and give null.
     */
    public static String getTableNameForPersonality(String templateName) throws Exception
    {
    	try
    	{
    		persistence=NCMLookupUtil.getInstance().getPersistence();
                SelectQuery selectquery=new SelectQueryImpl(new Table("NCMColumnDetails"));
                Column column=new Column("NCMColumnDetails","*");
                selectquery.addSelectColumn(column);
                Criteria cri=new Criteria(new Column("NCMColumnDetails","PERSONALITY_ID"),templateName,QueryConstants.EQUAL);
                selectquery.setCriteria(cri);
    	
                DataObject dobj=persistence.get(selectquery);
                String tableName=null;
                // Null when the personality has no table of its own (no NCMColumnDetails row), as
                // after an exception.
                tableName=(String)dobj.getFirstValue("NCMColumnDetails","TABLE_NAME");
                return tableName;
    	
    	}
    	catch(Exception e)
    	{
    		
    	}
    	return null;
         	
    	
    }
    
    /**
     * Chooses the column source by table kind: personality tables are described in
     * NCMColumnDetails, the fixed device tables in ColumnDetails joined to TableDetails. Both
     * helpers map column name to display name and return null after their own logged failure.
     */
    public static HashMap getColumnsFromTable(String tableName, boolean isPersonality) throws Exception
    {
	try 
	{
		HashMap map = null;
		if(isPersonality)
		{
			map = getColumnsFromNCMColumnDetails(tableName);
		}
		else
		{
			map = getColumnsFromColumnDetails(tableName);
		}
        return map;
	}
	catch(Exception e)
	{
		logger.log(Level.FINEST,"Exception in retrieving columns from table"+e);
	}
	return null;
    } 
    /**
     * Reads the column catalog of one table: ColumnDetails rows joined to TableDetails and
     * filtered by TableDetails.TABLE_NAME, mapped COLUMN_NAME to DISPLAY_NAME. A row with a null
     * COLUMN_NAME throws at the equals call, which the catch turns into a logged null result.
     */
    public static HashMap getColumnsFromColumnDetails(String tableName)
    {
    	try
    	{
    		SelectQuery selectquery = null;
    		persistence=NCMLookupUtil.getInstance().getPersistence();
    		HashMap map = new HashMap();
    	    selectquery=new SelectQueryImpl(new Table("ColumnDetails"));
    	    selectquery.addSelectColumn(new Column("TableDetails","TABLE_ID"));
    	    Column column=new Column("ColumnDetails","*");
    	    selectquery.addSelectColumn(column);
    	    Join join = new Join("ColumnDetails","TableDetails",new String[]{"TABLE_ID"},new String[]{"TABLE_ID"},Join.LEFT_JOIN);
    	    selectquery.addJoin(join);
    	    Criteria cri=new Criteria(new Column("TableDetails","TABLE_NAME"),tableName,QueryConstants.EQUAL);
    	 	selectquery.setCriteria(cri);
    	
    	 	DataObject dobj=persistence.get(selectquery);
    	 	Row resRow = null;
    	 	String key=null;
    	 	String value=null;
    	 	if(dobj != null)
    	 	{
                Iterator itr = dobj.getRows("ColumnDetails");
                while(itr.hasNext())
                {
                  resRow = (Row)itr.next();
                  key = (String)resRow.get("COLUMN_NAME");
                  value = (String)resRow.get("DISPLAY_NAME");
                  // The ADDRESS column is labelled IPADDRESS whatever display name is stored; for
                  // example the row (ADDRESS, any label) becomes the entry ADDRESS -> IPADDRESS.
                  if(key.equals("ADDRESS"))
                  {
                	  value = "IPADDRESS";
                  }
                  map.put(key, value);
                }
             }
    	
             return map;
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.FINEST,"Exception in getColumnsFromColumnDetails names"+e);
    	}
    	
    	return null;
    
    }
        /**
         * Reads the columns of a personality table from NCMColumnDetails by TABLE_NAME and maps
         * COLUMN_NAME to DISPLAY_NAME; a later row with the same column name replaces the earlier
         * entry. Failures are logged at FINEST and give null.
         */
        public static HashMap getColumnsFromNCMColumnDetails(String tableName)
    {
    	try
    	{
    		SelectQuery selectquery = null;
    		persistence=NCMLookupUtil.getInstance().getPersistence();
    		HashMap map = new HashMap();
    	    selectquery=new SelectQueryImpl(new Table("NCMColumnDetails"));
    	    Column column=new Column("NCMColumnDetails","*");
    	    selectquery.addSelectColumn(column);
    	 	selectquery.addSortColumn(new SortColumn("NCMColumnDetails","DISPLAY_NAME",true));
    	 	Criteria cri=new Criteria(new Column("NCMColumnDetails","TABLE_NAME"),tableName,QueryConstants.EQUAL);
    	 	selectquery.setCriteria(cri);
    	 	DataObject dobj=persistence.get(selectquery);
    	 	Row resRow = null;
    	 	String key=null;
    	 	String value=null;
    	 	if(dobj != null)
    	 	{
                Iterator itr = dobj.getRows("NCMColumnDetails");
                while(itr.hasNext())
                {
                  resRow = (Row)itr.next();
                  key = (String)resRow.get("COLUMN_NAME");
                  value = (String)resRow.get("DISPLAY_NAME");
                  map.put(key, value);
                }
             }
             return map;
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.FINEST,"Exception in getColumnsFromNCMColumnDetails names"+e);
    	}
    	
    	return null;
    
    }
      /**
       * Returns labels for the three fixed custom columns COLUMNVALUE1, COLUMNVALUE2 and
       * COLUMNVALUE3. Each starts as its localized default and is replaced by COLUMNNAME1, 2 or 3
       * from the first NCMCustomColumnDetails row, unless that stored name is [NA] in any letter
       * case.
       */
      public static HashMap getCustomColumns() throws Exception
    {
    	try
    	{
            SelectQuery selectquery = null;
            persistence=NCMLookupUtil.getInstance().getPersistence();
            HashMap map = new HashMap();
            selectquery=new SelectQueryImpl(new Table("NCMCustomColumnDetails"));
            Column column=new Column("NCMCustomColumnDetails","*");
            selectquery.addSelectColumn(column);
            String column1 = "COLUMNVALUE1";
            String column2 = "COLUMNVALUE2";
            String column3 = "COLUMNVALUE3";
            String column1_display = I18N.getMsg("ncm.CustomColumn1", new Object[0]); 
            String column2_display = I18N.getMsg("ncm.CustomColumn2", new Object[0]); 
            String column3_display = I18N.getMsg("ncm.CustomColumn3", new Object[0]);
            String display1 = null;
            String display2 = null;
            String display3 = null;
            DataObject dobj=persistence.get(selectquery);
    	 	Row resRow = null;
    	 	// With no NCMCustomColumnDetails row all three defaults are kept. A null stored name
    	 	// throws in equalsIgnoreCase, so the whole method logs and returns null.
    	 	if(!dobj.isEmpty())
    	 	{
                resRow = dobj.getFirstRow("NCMCustomColumnDetails");
                display1 = (String)resRow.get("COLUMNNAME1");
                display2 = (String)resRow.get("COLUMNNAME2");
                display3 = (String)resRow.get("COLUMNNAME3");
                // Example: COLUMNNAME1 Rack, COLUMNNAME2 [na] and COLUMNNAME3 Owner give
                // COLUMNVALUE1 -> Rack, COLUMNVALUE2 -> the ncm.CustomColumn2 text, COLUMNVALUE3
                // -> Owner.
                if(!display1.equalsIgnoreCase("[NA]"))
                {
                	column1_display = display1;
                }
                if(!display2.equalsIgnoreCase("[NA]"))
                {
                	column2_display = display2;
                }
                if(!display3.equalsIgnoreCase("[NA]"))
                {
                	column3_display = display3;
                }
             }
    	 	map.put(column1, column1_display);
    	 	map.put(column2, column2_display);
    	 	map.put(column3, column3_display);
            return map;
    	}
    	catch(Exception ex)
    	{
    		logger.log(Level.FINEST,"Exception in getCustomColumns"+ex);
    	}
        return null;
    }
 
    /**
     * Collects the RESOURCEID of every NCMResourcesInfo row whose DEVICETEMPLATEID joins to an
     * NCMDevicePersonality row with the given PERSONALITYID. Although the join is a left join, the
     * criteria on the joined table keeps only devices that have a matching personality row.
     * Returns null after a logged failure.
     */
    public static ArrayList getResourceId(String personality) throws Exception
    {
    	try
    	{
            ArrayList resourceId = new ArrayList();
            persistence=NCMLookupUtil.getInstance().getPersistence();
    	    SelectQuery selectquery=new SelectQueryImpl(new Table("NCMResourcesInfo"));
    	    selectquery.addSelectColumn(new Column("NCMDevicePersonality","*"));
            Column column=new Column("NCMResourcesInfo","*");
            selectquery.addSelectColumn(column);
            Join join = new Join("NCMResourcesInfo","NCMDevicePersonality",new String[]{"DEVICETEMPLATEID"},new String[]{"DEVICETEMPLATEID"},Join.LEFT_JOIN);
            selectquery.addJoin(join);
            Criteria cri=new Criteria(new Column("NCMDevicePersonality","PERSONALITYID"),personality,QueryConstants.EQUAL);
            selectquery.setCriteria(cri);
            DataObject dobj=persistence.get(selectquery);
            Row resRow = null;
            for(Iterator itr=dobj.getRows("NCMResourcesInfo");itr.hasNext();)
            {
                resRow=(Row)itr.next();
                resourceId.add(resRow.get("RESOURCEID"));
            }
            return resourceId;
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.FINEST,"Exception in getResourceId"+e);
    	}
    	return null;
    }
    /**
     * Entry point for building a report view. selectedColumns are the column names to show,
     * personality selects the extra personality table, and resourceArray limits the rows only when
     * isSave is false. Failures are logged at FINEST and not rethrown, so the caller sees no
     * exception.
     */
    public static void createMickeyView(List selectedColumns, String viewName, String personality, String title, long[] resourceArray, boolean isSave) throws Exception
    {
	try
        {
            DataObject queryDO = DataAccess.constructDataObject();
            // The SelectQuery row is saved on its own first; storeMCViewDetails reads it back from
            // queryDO and every row it builds copies that row's QUERYID.
            Row selectQueryRow = addSelectQueryRow();
            queryDO.addRow(selectQueryRow);
            persistence.add(queryDO);
            // NCMResource comes first: storeSelectQueryDetails gives it no join, and
            // addJoinTableRow points every table without its own case at NCMResource, so it is the
            // table the others join to.
            ArrayList allTables = new ArrayList();
            allTables.add("NCMResource");
            allTables.add("NEDetails");
            allTables.add("Resources");
            allTables.add("NCMResourceCustomColumn");
            allTables.add("IPv4Address");
            String personalityTableName = getTableNameForPersonality(personality);
                // Null comes back for a personality without a table of its own, or from an exception.
                if(personalityTableName != null)
		{
			allTables.add(personalityTableName);
		}
            // All tables, including the personality table when one is found, are described into
            // one new DataObject and saved together.
            storeMCViewDetails(queryDO, allTables, selectedColumns, viewName, personality, title, resourceArray, isSave);
        }
        catch(Exception e)
        {
            logger.log(Level.FINEST,"Exception in CreateMickeyView"+e);	
        }
    }
       /**
        * Builds the SelectQuery row with STARTINDEX and NUMOFOBJECTS only; QUERYID is not set here
        * and is read from this row after createMickeyView has added it.
        */
       public static Row addSelectQueryRow() throws Exception
    {
        try
        {
    	 
    	Row selectQueryRow = new Row("SelectQuery");
    	selectQueryRow.set("STARTINDEX",1); 
    	selectQueryRow.set("NUMOFOBJECTS",25);
    	return selectQueryRow;
        }
        catch(Exception e)
        {
        	logger.log(Level.FINEST,"Exception in addSelectQuery"+e);
        }
        return null;
    }


    /**
     * Writes the full report definition: per-table select, join and column rows, then the optional
     * resource criteria, the CustomViewConfiguration row and the table-view rows, all saved in one
     * persistence.add at the end.
     */
    public static void storeMCViewDetails(DataObject queryDO, List tablesList, List selectedColumns, String viewName, String personality, String title, long[] resArray, boolean isSave)
    {
	try
    	{
            Row selectQueryRow = null;
            if(queryDO != null)
            {
                selectQueryRow = queryDO.getRow("SelectQuery");
            }
            boolean isPersonality = true;
        	DataObject dobj = getNewDO();
                // Labels from the previous build are dropped so that only this report's columns
                // are found by addACColumnConfigurationRow.
                columnDisplayMap.clear();
            for(int i=0; i<tablesList.size(); i++)
            {
            	String tableName = (String)tablesList.get(i);
    			// The five fixed device tables read their columns from ColumnDetails; any other
    			// table, that is the personality table, reads them from NCMColumnDetails.
    			if((tableName.compareTo("NCMResource")==0) || (tableName.compareTo("NEDetails")==0) || (tableName.compareTo("Resources")==0) || (tableName.compareTo("NCMResourceCustomColumn")==0)  || (tableName.compareTo("IPv4Address")==0) )
    			{
    				isPersonality = false;
    			}
    			else
    			{
    				isPersonality = true;
    			}
            	// dobj is replaced by the returned object; if a step fails and returns null, a
            	// later use of dobj throws, the outer catch logs it and nothing is saved.
            	dobj = storeSelectQueryDetails(dobj, selectQueryRow, tablesList.get(i).toString(), isPersonality, selectedColumns);
            }
            if(!isSave) //i.e. view is not going to save in database.
            {
                // An unsaved report is limited to the chosen devices through a Criteria row plus
                // one RelationalCriteria row on Resources.RESOURCEID holding the ids of resArray.
                Row criteriaRow = addCriteriaRow(selectQueryRow);
                dobj.addRow(criteriaRow);
                Row relationalCriteriaRow = addRelationalCriteria( selectQueryRow, criteriaRow, resArray);
                dobj.addRow(relationalCriteriaRow);
            }
            // The custom view ties the report name to the query through QUERYID; createTableView
            // later links the table view to this row's CVID.
            Row customViewConfigurationRow = addCustomViewConfigurationRow(dobj, selectQueryRow, viewName);
            dobj.addRow(customViewConfigurationRow);
            dobj = createTableView(dobj,viewName, selectedColumns, customViewConfigurationRow, title);
            persistence.add(dobj);
        }
    
        catch(Exception e)
        {
        	logger.log(Level.FINEST,"Exception in storeMCViewDetails"+e);
        }
    }
   
    /**
     * Creates the SelectTable row for one table, with the table name as its alias; join, column
     * and sort rows find the table again through that alias and share the query's QUERYID.
     */
    public static Row addSelectTableRow(Row selectQueryRow, String tableName, boolean isPersonality, List selectedColumns) throws com.adventnet.persistence.DataAccessException,Exception
    {
        try
        {
            Row selectTableRow = new Row("SelectTable");
            selectTableRow.set("QUERYID",selectQueryRow.get("QUERYID"));
            selectTableRow.set("TABLENAME",tableName);
            selectTableRow.set("TABLEALIAS",tableName);
            
            return selectTableRow;      
        }
        catch(Exception e)
        {
        logger.log(Level.FINEST,"Exception in addSelectTableRow"+e);
        }   
        return null;
    }
   
    /**
     * Creates one SelectColumn row for the query that owns selectTableRow, at the position the
     * caller chose. The alias is the bare column name, matching the alias createTableView gives
     * the same column in the view's column list.
     */
    public static Row addSelectColumnRow(Row selectTableRow, String tableName, String columnName, int columnIndex, boolean isPersonality) throws com.adventnet.persistence.DataAccessException,Exception
    {
    	try
    	{
        	Row selectColumnRow = new Row("SelectColumn");    	 
        	Long queryId = (Long)selectTableRow.get("QUERYID");
        	selectColumnRow.set("QUERYID", queryId);
        	selectColumnRow.set("COLUMNINDEX",Integer.valueOf(columnIndex++));
        	selectColumnRow.set("COLUMNNAME",columnName);
        	selectColumnRow.set("COLUMNALIAS",columnName);
    	 	selectColumnRow.set("TABLEALIAS",tableName);
    	 	return selectColumnRow;
    	}
        catch(Exception e)
        {
           logger.log(Level.FINEST,"Exception in addSelectColumnRow"+e);
        }   
    	 
        return null;    		
    } 
   
   /**
    * Chooses the table each joined table points to: IPv4Address joins NEInterface, NEInterface
    * joins NEComponent, NEComponent joins Resources, and every other table joins NCMResource
    * directly. Failures are logged and give null, which addJoin passes back as null.
    */
   public static Row addJoinTableRow(Row selectTableRow)
    {
        try 
        {
            String selectTableAlias = (String)selectTableRow.get("TABLEALIAS");
            Row joinTableRow = new Row("JoinTable");
            joinTableRow.set("QUERYID",selectTableRow.get("QUERYID"));
            joinTableRow.set("TABLEALIAS",selectTableAlias);
            // Example: IPv4Address reaches NCMResource through IPv4Address, NEInterface,
            // NEComponent and Resources, since Resources itself takes the last branch.
            if(selectTableAlias.equals("IPv4Address"))
            {
                joinTableRow.set("REFERENCEDTABLE","NEInterface");
            }
            else if(selectTableAlias.equals("NEInterface"))
            {
                joinTableRow.set("REFERENCEDTABLE","NEComponent");
            }
            else if(selectTableAlias.equals("NEComponent"))
            {
                joinTableRow.set("REFERENCEDTABLE","Resources");
            }
            else
            {
                joinTableRow.set("REFERENCEDTABLE","NCMResource");
            }
            // Resources and the personality table get join type 2; the tables a device may have no
            // row in get 1, so the device stays in the report.
            if((selectTableRow.get("TABLEALIAS").toString()).equalsIgnoreCase("NCMResourceCustomColumn") || selectTableAlias.equals("NEDetails")
                || selectTableAlias.equals("IPv4Address") || selectTableAlias.equals("NEInterface") || selectTableAlias.equals("NEComponent"))
            {
            	joinTableRow.set("JOINTYPE",new Integer("1"));
            }
            else
            {
            	joinTableRow.set("JOINTYPE",new Integer("2"));
                
            }
            return joinTableRow;
        }
        catch(Exception ex) {
        	logger.log(Level.FINEST,"Exception in addJoinTableRow"+ex);
        }
        
        return null;
    }
   
   /**
    * Sets the column pair for the join made by addJoinTableRow, chosen by the same alias, so both
    * methods must keep the same table cases. IPv4Address pairs NEINTERFACEADDRESSID with
    * ADDRESSID, NEInterface pairs RESOURCEID with RESOURCEID, NEComponent pairs RESOURCEID with
    * NETWORKELEMENTID, and every other table joins on RESOURCEID.
    */
   public static Row addJoinColumnsRow(Row joinTableRow)
   {
	   try 
       {
	    	String joinTableAlias = (String)joinTableRow.get("TABLEALIAS");
	   	  	Row joinColumnRow = new Row("JoinColumns");
	   	  	joinColumnRow.set("QUERYID",joinTableRow.get("QUERYID"));
	   	  	joinColumnRow.set("TABLEALIAS",joinTableAlias);
	   	  	if(joinTableAlias.equals("IPv4Address"))
	   	  	{
	   	  		joinColumnRow.set("BASETABLECOLUMN","NEINTERFACEADDRESSID");
	   	  		joinColumnRow.set("REFERENCEDTABLECOLUMN","ADDRESSID");
	   	  	}
	   	  	else if(joinTableAlias.equals("NEInterface"))
	   	  	{
	   	  		joinColumnRow.set("BASETABLECOLUMN","RESOURCEID");
	   	  		joinColumnRow.set("REFERENCEDTABLECOLUMN","RESOURCEID");
	   	  	}
	   	  	else if(joinTableAlias.equals("NEComponent"))
	   	  	{
	   	  		joinColumnRow.set("BASETABLECOLUMN","RESOURCEID");
	   	  		joinColumnRow.set("REFERENCEDTABLECOLUMN","NETWORKELEMENTID");
	   	  	}
	   	  	else
	   	  	{
	   	  		joinColumnRow.set("BASETABLECOLUMN","RESOURCEID");
	   	  		joinColumnRow.set("REFERENCEDTABLECOLUMN","RESOURCEID");
	   	  	} 
	   	  	return joinColumnRow;
       }
	   catch(Exception ex) 
	   {
		   logger.log(Level.FINEST,"Exception in addJoinColumnsRow"+ex);
	   }
	   	return null;
   }
   
 /**
  * Returns TABLE_ID as a string for the TableDetails row with the given name; with several matches
  * the last one read wins, and with none, or after a logged failure, the result is null.
  */
 public static String getTableId(String tableName) throws com.adventnet.persistence.DataAccessException
   {
       try
       {
    	   String tableId=null;
    	   persistence = NCMLookupUtil.getInstance().getPersistence();
    	   SelectQuery selectquery=new SelectQueryImpl(new Table("TableDetails"));
           Column column=new Column("TableDetails","*");
           selectquery.addSelectColumn(column);
    	   Criteria cri=new Criteria(new Column("TableDetails","TABLE_NAME"),tableName,QueryConstants.EQUAL);
    	   selectquery.setCriteria(cri);
           DataObject dobj=persistence.get(selectquery);
           Row resRow=null;
           for(Iterator itr=dobj.getRows("TableDetails");itr.hasNext();)
           {
               resRow=(Row)itr.next();
               tableId=resRow.get("TABLE_ID").toString();
            }
    	   
    	   return tableId;
       }
       catch(Exception e)
       {
    	   logger.log(Level.FINEST,"Exception in getTableId"+e);
       }
       
       return null;
   }

   /**
    * Adds the JoinTable row and then its JoinColumns row, which is built from the join-table row.
    * A null return means the join could not be built; storeSelectQueryDetails then keeps using its
    * own dobj.
    */
   public static DataObject addJoin(DataObject dobj,Row selectTableRow)
   {
    	try
        {
        	Row joinTableRow = addJoinTableRow(selectTableRow);
        	dobj.addRow(joinTableRow);
        	if(joinTableRow == null)
        	{
        		return null;
        	}
        	Row joinColumnRow = addJoinColumnsRow(joinTableRow);
        	dobj.addRow(joinColumnRow);
        	return dobj;
        }
    	 
        catch(Exception ex)
        {
            logger.log(Level.FINEST,"Exception in addJoin"+ex);
        }
        return null;
    	 
   }
    

  /**
   * Creates the CustomViewConfiguration row naming the report;
   * getQueryIdsFromCustomViewConfiguration and getPersonalityFromSelectQuery find the query again
   * through CVNAME.
   */
  public static Row addCustomViewConfigurationRow(DataObject dobj, Row selectQueryRow,String cvname)
    {
	try
    	{
            Row customViewConfigurationRow = new Row("CustomViewConfiguration");
            customViewConfigurationRow.set("QUERYID",selectQueryRow.get("QUERYID"));
    	    customViewConfigurationRow.set("CVNAME",cvname);
            return customViewConfigurationRow;
    	}
	catch(Exception e)
    	{
            logger.log(Level.FINEST,"Exception in addCustomViewconfigurationRow"+e);
    	}
        return null;
    }
  
   /**
    * Adds the column list, one column row per shown column, the view row with its web and PDF
    * rows, and the ACTableViewConfig row that ties view, custom view and column list together.
    * Every displayed column needs an entry in columnDisplayMap by now. A DataAccessException is
    * logged and gives null.
    */
   public static DataObject createTableView(DataObject dobj, String viewName,List selectedColumns, Row customViewConfigurationRow, String title)
    {
	try
    	{
            Row acColumnConfigurationListRow = addACColumnConfigurationListRow(viewName);
            dobj.addRow(acColumnConfigurationListRow);
            // RESOURCENAME is always the first column at index 0, labelled from the entry
            // storeSelectQueryDetails made for Resources; selected columns follow from 1. Example:
            // selectedColumns [A, B] give RESOURCENAME 0, A 1, B 2.
            Row acColumnConfigurationRow = addACColumnConfigurationRow(acColumnConfigurationListRow,"RESOURCENAME",new Integer("0"));
            dobj.addRow(acColumnConfigurationRow);
            for(int i=0;i<selectedColumns.size();i++)
            {
                acColumnConfigurationRow = addACColumnConfigurationRow(acColumnConfigurationListRow,selectedColumns.get(i).toString(),i+1);
                dobj.addRow(acColumnConfigurationRow);
            }
            // The view row is built before its web, PDF and table-view rows because each of them
            // copies its VIEWNAME_NO.
            Row viewConfigurationRow =  addViewConfigurationRow(viewName,title);
            dobj.addRow(viewConfigurationRow);
            Row webViewConfigRow = addWebViewConfigRow(viewConfigurationRow);
            dobj.addRow(webViewConfigRow);
            Row pdfViewConfigRow = addPdfViewConfigRow(viewConfigurationRow);
            dobj.addRow(pdfViewConfigRow);
            Row acTableViewConfigRow = addACTableViewConfigRow(viewConfigurationRow,customViewConfigurationRow,acColumnConfigurationListRow,viewName);
            dobj.addRow(acTableViewConfigRow);
            return dobj;
     }
    
        catch(com.adventnet.persistence.DataAccessException ex)
        {
            logger.log(Level.FINEST,"Exception in createTableView"+ex);
        }
        	return null;
    } 
    

   /**
    * Registers CustomReportsTRA, given by class name, as the web controller of the view, linked
    * through the view's VIEWNAME_NO.
    */
   public static Row addWebViewConfigRow(Row viewConfigurationRow)
   {
	   Row webViewConfigRow =  new Row("WebViewConfig");
	   webViewConfigRow.set("VIEWNAME",viewConfigurationRow.get("VIEWNAME_NO"));
	   webViewConfigRow.set("VIEWCONTROLLER","com.adventnet.ncm.client.report.CustomReportsTRA");
	   return webViewConfigRow;
   }
   
   /**
    * Registers CustomReportsPdfViewer, given by class name, as the PDF view class of the same
    * view.
    */
   public static Row addPdfViewConfigRow(Row viewConfigurationRow)
   {
	   Row pdfViewConfigRow = new Row("PdfViewConfig");
	   pdfViewConfigRow.set("VIEWNAME",viewConfigurationRow.get("VIEWNAME_NO"));
	   pdfViewConfigRow.set("VIEWCLASS","com.adventnet.ncm.client.report.CustomReportsPdfViewer");
	   return pdfViewConfigRow;
	   
   }

/**
 * Adds everything one table contributes: its SelectTable row, its join (none for NCMResource), two
 * intermediate tables for IPv4Address, the host name column and sort for Resources, and a
 * SelectColumn row for each selected column the table owns. Returns the updated DataObject, or
 * null after a logged failure.
 */
public static DataObject storeSelectQueryDetails(DataObject dobj, Row selectQueryRow, String tableName, boolean isPersonality, List selectedColumns)
   {
	   try
   	   {
			Row selectColumnRow = null;
			Row selectTableRow = addSelectTableRow(selectQueryRow,tableName, isPersonality,selectedColumns);
			dobj.addRow(selectTableRow);
			if(tableName.compareTo("NCMResource")!=0)
			{
				DataObject tempDobj = addJoin(dobj,selectTableRow);
				if(tempDobj!=null)
				{
				    dobj = tempDobj;
				}
				// IPv4Address reaches Resources only through NEInterface and NEComponent, so both
				// are added with their own joins, and ADDRESSID of IPv4Address is selected at
				// index 1.
				if(tableName.equals("IPv4Address"))
				{
					Row neInterfaceTableRow = addSelectTableRow(selectQueryRow, "NEInterface",false,selectedColumns);
					dobj.addRow(neInterfaceTableRow);
					tempDobj = addJoin(dobj,neInterfaceTableRow);
					if(tempDobj!=null)
					{
					    dobj = tempDobj;
					}
					Row neComponentTableRow = addSelectTableRow(selectQueryRow, "NEComponent",false,selectedColumns);
					dobj.addRow(neComponentTableRow);
					tempDobj = addJoin(dobj,neComponentTableRow);
					if(tempDobj!=null)
					{
					    dobj = tempDobj;
					}
					selectColumnRow = addSelectColumnRow(selectTableRow,"IPv4Address","ADDRESSID",new Integer("1"),false);
					dobj.addRow(selectColumnRow);
				}
			}
			// Resources always contributes RESOURCENAME at index 0 with the localized host name
			// label and an ascending sort on it; createTableView shows this column first.
			if(tableName.equals("Resources"))
			{
				selectColumnRow = addSelectColumnRow(selectTableRow,tableName, "RESOURCENAME",new Integer("0"), false);
				dobj.addRow(selectColumnRow);
				columnDisplayMap.put("RESOURCENAME", I18N.getMsg("jsp.commonstr.HostName", new Object[0]));
				Row sortColumnRow =  addSortColumnRow(selectTableRow);
			        dobj.addRow(sortColumnRow);
			}
			
		    // Custom columns take their labels from getCustomColumns, so they follow the names set
		    // for COLUMNVALUE1 to COLUMNVALUE3; other tables use their column catalog.
		    HashMap m = new HashMap();
		    if(tableName.equals("NCMResourceCustomColumn"))
		    {
		    	m = getCustomColumns();
		    }
		    else
		    {
		    	m = getColumnsFromTable(tableName,isPersonality);
		    }
		    
    
		    // A null map means the lookup failed; the table then stays in the query without any
		    // selected columns.
		    if(m != null)
		    {
		    	// Positions restart at 2 for every table, after RESOURCENAME at 0 and ADDRESSID at
		    	// 1, and follow the order of selectedColumns.
		    	int columnIndex = 2;
		    	for(int i = 0;i<selectedColumns.size();i++)
		    	{
		    		String columnName = (String)selectedColumns.get(i);
		    		// Only selected names found in this table's map are added. Example:
		    		// selectedColumns [X, COLUMNVALUE1] with NCMResourceCustomColumn, where X is
		    		// not a custom column, adds only COLUMNVALUE1, at index 2, with its label from
		    		// getCustomColumns.
		    		if(m.containsKey(columnName))
		    		{
                                  // The label is kept for createTableView; a name present in two
                                  // tables keeps the label of the later table in tablesList.
                                  columnDisplayMap.put(columnName, m.get(columnName).toString()); 
		    			selectColumnRow = addSelectColumnRow(selectTableRow,tableName, columnName,columnIndex++, isPersonality);
		    		
		    			dobj.addRow(selectColumnRow);
		    		}
		    	}
		    }
	    
				
			 return dobj;
		}
		catch(com.adventnet.persistence.DataAccessException ex)
		{
			 logger.log(Level.FINEST,"Exception in storeSelectqueryDetails"+ex);
		}
		catch(Exception ex)
	   	{
	        logger.log(Level.FINEST,"Exception in storeSelectQueryDetails"+ex);
	   	}
		
		return null;	   
   }

   /**
    * Creates the ViewConfiguration row carrying the report's view name and title;
    * deleteCustomReports and getViewName find it by VIEWNAME.
    */
   public static Row addViewConfigurationRow(String viewName,String title)
   {
	   	try
	   	{
	   		Row viewConfigurationRow = new Row("ViewConfiguration");
	   		viewConfigurationRow.set("VIEWNAME", viewName);
	   		viewConfigurationRow.set("COMPONENTNAME",new Long("7"));
	   		viewConfigurationRow.set("TITLE",title);
	   		return viewConfigurationRow;
	   	}
	   	catch(Exception e)
	    {
	    	logger.log(Level.FINEST,"Exception in addViewconfigurationRow"+e);
	    }
	    return null;
   }
   

   /**
    * Ties the table view to its view by VIEWNAME_NO, its custom view by CVID and its column list
    * by NAME_NO, so all three rows must be built first. The empty-table text is the localized
    * ncm.etm.No_device_available message.
    */
   public static Row addACTableViewConfigRow(Row viewConfigurationRow, Row customViewConfigurationRow, Row acColumnConfigurationListRow,String viewName)
   {
	   	try
	   	{
	   		Row acTableViewConfigRow = new Row("ACTableViewConfig");
	   		acTableViewConfigRow.set("NAME", viewConfigurationRow.get("VIEWNAME_NO"));
	   		acTableViewConfigRow.set("CVNAME", customViewConfigurationRow.get("CVID"));
	   		acTableViewConfigRow.set("COLUMNCONFIGLIST",acColumnConfigurationListRow.get("NAME_NO"));
	   		acTableViewConfigRow.set("ENABLEROWSELECTION","NONE");
	   		acTableViewConfigRow.set("NAVIGATIONCONFIG",new Long("39"));
	   		acTableViewConfigRow.set("EMPTY_TABLE_MESSAGE",I18N.getMsg("ncm.etm.No_device_available", new Object[0]));
	   		return acTableViewConfigRow;
	   	}
	   	catch(Exception e)
	    {
	    	logger.log(Level.FINEST,"Exception in addACTableViewconfigRow"+e);
	    }
	    return null;
   }
   
   /**
    * Creates the column list row named after the view; deleteAcColumnConfigurationListRows,
    * getColumnsFromACColumnConfiguration and updateCustomColumnNames look it up by this NAME.
    */
   public static Row addACColumnConfigurationListRow(String viewName)
   {
	   	try
	   	{
	   		Row acColumnConfigurationListRow = new Row("ACColumnConfigurationList");
	   		acColumnConfigurationListRow.set("NAME", viewName);
	   		return acColumnConfigurationListRow;
	   	}
	   	catch(Exception e)
	    {
	    	logger.log(Level.FINEST,"Exception in addACColumnConfigurationListRow"+e);
	    }
	    return null;
   }
   
   /**
    * Creates one column row of the list, linked through the list's NAME_NO. The label is the
    * columnDisplayMap entry in upper case, so Host Name becomes HOST NAME; a column absent from
    * the map throws at toString, which is logged, and the row comes back null.
    */
   public static Row addACColumnConfigurationRow(Row acColumnConfigurationListRow, String columnName, int columnIndex)
   {
	  
	   	try
	   	{
	   		Row acColumnConfigurationRow = new Row("ACColumnConfiguration");
	   		acColumnConfigurationRow.set("CONFIGNAME", acColumnConfigurationListRow.get("NAME_NO"));
	   	        acColumnConfigurationRow.set("COLUMNINDEX", Integer.valueOf(columnIndex));
	   	        acColumnConfigurationRow.set("COLUMNALIAS",columnName);
                        acColumnConfigurationRow.set("DISPLAYNAME",columnDisplayMap.get(columnName).toString().toUpperCase());
                        acColumnConfigurationRow.set("SEARCHENABLED",Boolean.valueOf(true));
	   		return acColumnConfigurationRow;
	   	}
	   	catch(Exception e)
	    {
	    	logger.log(Level.FINEST,"Exception in addACColumnConfigurationRow"+e);
	    }
	    return null;
   }

	/**
	 * Sorts the query ascending on the table's RESOURCENAME at sort position 0; only the Resources
	 * table is given this row.
	 */
	public static Row addSortColumnRow(Row selectTableRow)
	{
		try
		{
			Row sortColumnRow = new Row("SortColumn");
			sortColumnRow.set("SORTINDEX",Integer.valueOf(0));
	    	sortColumnRow.set("QUERYID", selectTableRow.get("QUERYID"));
	    	sortColumnRow.set("TABLEALIAS", selectTableRow.get("TABLEALIAS"));
	    	sortColumnRow.set("COLUMNNAME","RESOURCENAME");
	    	sortColumnRow.set("COLUMNALIAS","RESOURCENAME");
	    	sortColumnRow.set("ASCENDING_ORDER",Boolean.valueOf(true));
	    	return sortColumnRow;
		}
    	catch(Exception e)
    	{
    		logger.log(Level.FINEST,"Exception in addSortColumnRow"+e);
    	}
    	return null;
	}
	
   /**
    * Deletes a report's ViewConfiguration rows, then its SelectQuery rows found through
    * CustomViewConfiguration, then its column lists, and clears the cache repository last. A saved
    * report is matched by exact name; otherwise every name containing viewName matches, so rep
    * also removes rep_2 and myrep.
    */
   public static void deleteCustomReports(String viewName, boolean isSavedReport)
	{
		try
		{
			Column col = new Column("ViewConfiguration","VIEWNAME");
			Criteria crit = null;
			if(isSavedReport)
			{
				crit = new Criteria(col, viewName, QueryConstants.EQUAL);
			}
			else
			{
				crit = new Criteria(col, viewName, QueryConstants.CONTAINS);
			}
			DataObject dataObj = persistence.get("ViewConfiguration", crit);
			// With null criteria deleteRows marks every fetched row, and update writes those
			// deletions back.
			dataObj.deleteRows("ViewConfiguration",(Criteria)null);
			dataObj=persistence.update(dataObj);
			deleteSelectQueryRows(viewName,isSavedReport);
			deleteAcColumnConfigurationListRows(viewName,isSavedReport);
            CacheManager.getCacheRepository().clearCachedData();
		}
		catch(Exception e)
		{
			logger.log(Level.FINEST,"Exception in deleteCustomReports"+e);
		}
	}
   /**
    * Removes ACColumnConfigurationList rows by exact or contains match on NAME, matching names the
    * same way deleteCustomReports matches views.
    */
   public static void deleteAcColumnConfigurationListRows(String viewName,boolean isSavedReport)
 	{
 		try
 		{
 			Column col = new Column("ACColumnConfigurationList","NAME");
 			Criteria crit = null;
 			if(isSavedReport)
 			{
 				crit = new Criteria(col, viewName, QueryConstants.EQUAL);
 			}
 			else
 			{
 				crit = new Criteria(col, viewName, QueryConstants.CONTAINS);
 			}
 			DataObject dataObj = persistence.get("ACColumnConfigurationList", crit);
 			dataObj.deleteRows("ACColumnConfigurationList",(Criteria)null);
 			dataObj=persistence.update(dataObj);
 		}
 		catch(Exception e)
 		{
 			logger.log(Level.FINEST,"Exception in deleteAccolumnConfigurationListRows"+e);
 		}		
 	}

   /**
    * Deletes the SelectQuery rows whose ids belong to the report's CustomViewConfiguration rows;
    * nothing is deleted when the id lookup fails and returns null.
    */
   public static void deleteSelectQueryRows(String viewName,boolean isSavedReport )
	{
		try
		{
			Long queryId[]=getQueryIdsFromCustomViewConfiguration(viewName,isSavedReport);
			if(queryId != null)
			{
				Column col = new Column("SelectQuery","QUERYID");
				Criteria cri = new Criteria(col,queryId,QueryConstants.IN);
                                DataObject dataObj = persistence.get("SelectQuery", cri);
                                dataObj.deleteRows("SelectQuery", (Criteria)null);
                                dataObj=persistence.update(dataObj);
			}
		}
		catch(com.adventnet.persistence.DataAccessException ex)
		{
			logger.log(Level.FINEST,"Exception in deleteSelectQueryRows"+ex);
		}
	}
   
   /**
    * Collects QUERYID from every matching CustomViewConfiguration row into an array, with the same
    * exact or contains match as the other delete steps. Returns null after a logged failure.
    */
   public static Long [] getQueryIdsFromCustomViewConfiguration(String viewName,boolean isSavedReport )
	{
		try
		{
			
			List queryIdsList = new ArrayList();
			Column col = new Column("CustomViewConfiguration","CVNAME");
			Criteria crit = null;
			if(isSavedReport)
			{
				crit = new Criteria(col, viewName, QueryConstants.EQUAL);
			}
			else
			{
				crit = new Criteria(col, viewName, QueryConstants.CONTAINS);
			}
                        DataObject dataObj = persistence.get("CustomViewConfiguration", crit);
			Object id;
			for(Iterator it=dataObj.get("CustomViewConfiguration", "QUERYID");it.hasNext();)
			{
				id=it.next();
				queryIdsList.add(id);
			}
			int len=queryIdsList.size();
			Long[] queryIds = new Long[len];
			for(int i=0;i< queryIdsList.size();i++)
			{
				queryIds[i]=(Long)queryIdsList.get(i);
			}
			return queryIds;		
		}
		catch(Exception e)
		{
			logger.log(Level.FINEST,"Exception in getQueryIdsFromViewConfiguration"+e);
		}
		return null;
	}
   


   /**
    * Lists saved reports with their view rows. The inner join drops reports without a
    * ViewConfiguration row, while the left join to NCMComplianceCustomReports keeps reports
    * without compliance settings.
    */
   public static DataObject  getAllCustomReports() throws Exception
   {
	SelectQuery sq = new SelectQueryImpl(new Table("NCMCustomReports"));
        sq.addSelectColumn(new Column("NCMCustomReports", "*"));
        sq.addSelectColumn(new Column("ViewConfiguration", "*"));
        sq.addJoin(new Join("NCMCustomReports", "ViewConfiguration", new String[]{"VIEWNAME_NO"}, new String[]{"VIEWNAME_NO"},Join.INNER_JOIN));
        sq.addJoin(new Join("NCMCustomReports", "NCMComplianceCustomReports", new String[]{"CUSTOMREPORTID"}, new String[]{"COMP_CUSTOMREPORTID"},Join.LEFT_JOIN));
        DataObject dobj = persistence.get(sq);
        return dobj;
   }
   
    /**
     * Creates the query's Criteria row; its LOGICALREPRESENTATION is the string 1, and the single
     * RelationalCriteria row from addRelationalCriteria carries RELATIONALCRITERIAID 1.
     */
    public static Row addCriteriaRow(Row selectQueryRow)
    {
    	Row criteriaRow = new Row("Criteria");
        criteriaRow.set("QUERYID", selectQueryRow.get("QUERYID"));
        criteriaRow.set("LOGICALREPRESENTATION","1");
        return criteriaRow;
    }
    
    /**
     * Builds the filter on Resources.RESOURCEID from the chosen device ids, joined by :: in array
     * order and typed BIGINT. Example: [101, 205, 7] gives VALUE 101::205::7, and a single id
     * gives just that id.
     */
    private static Row addRelationalCriteria( Row selectQueryRow, Row criteriaRow, long[] resArray)
    {
		String value = new String();
		for(int i=0;i<resArray.length ;i++)
		{
			String val = String.valueOf(resArray[i]);
			if(i==0)
			{
				value = val;
			}
			else
			{
				value = value + "::" + val;
				
			}
		}    	
    	Row relationalCriteriaRow = new Row("RelationalCriteria");
    	relationalCriteriaRow.set("QUERYID", selectQueryRow.get("QUERYID"));
        relationalCriteriaRow.set("CRITERIAID", criteriaRow.get("CRITERIAID"));
        relationalCriteriaRow.set("TABLEALIAS", "Resources");
        relationalCriteriaRow.set("COLUMNNAME", "RESOURCEID");
        relationalCriteriaRow.set("COMPARATOR",Integer.valueOf(8));
        relationalCriteriaRow.set("VALUE", value);
        relationalCriteriaRow.set("RELATIONALCRITERIAID", new Long("1"));
        relationalCriteriaRow.set("VALUE_DATATYPE", "BIGINT");
        
        return relationalCriteriaRow;
    }
    
    /**
     * Returns PERSONALITYID of the NCMPersonality row with the given PERSONALITYNAME; any
     * exception is logged and gives null.
     */
    public Long getPersonalityId(String personalityName){
    	try
    	{	
            persistence=NCMLookupUtil.getInstance().getPersistence();
            SelectQuery sq = new SelectQueryImpl(new Table("NCMPersonality"));
            sq.addSelectColumn(new Column("NCMPersonality", "*"));
            Criteria cri=new Criteria(new Column("NCMPersonality","PERSONALITYNAME"),personalityName,QueryConstants.EQUAL);
            sq.setCriteria(cri);
            DataObject dobj = persistence.get(sq);
            	Long personalityId = (Long)dobj.getValue("NCMPersonality", "PERSONALITYID", cri);
    		return personalityId;
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.FINEST,"Exception in retrieving availablePersonality names"+e);
    	}
    	return null;
    }
    
    /**
     * Collects a saved report's settings: REPORTNAME and DESCRIPTION from NCMCustomReports,
     * VIEWNAME from the report's VIEWNAME_NO, COLUMNS as a comma list of column aliases, and
     * PERSONALITY as the id of the personality table the view's query uses. Any exception is
     * swallowed and null is returned.
     */
    public Map getValueFromNCMCustomReports(Long reportId) throws com.adventnet.persistence.DataAccessException
    {
    	try
    	{
    		HashMap map = new HashMap();
    		persistence=NCMLookupUtil.getInstance().getPersistence();
    		SelectQuery sq = new SelectQueryImpl(new Table("NCMCustomReports"));
            sq.addSelectColumn(new Column("NCMCustomReports", "*"));
            Criteria cri=new Criteria(new Column("NCMCustomReports","CUSTOMREPORTID"),reportId,QueryConstants.EQUAL);
            sq.setCriteria(cri);
            DataObject dobj = persistence.get(sq);
            	map.put("REPORTNAME",dobj.getValue("NCMCustomReports", "CUSTOMREPORTNAME", cri));
            	map.put("DESCRIPTION",dobj.getValue("NCMCustomReports", "DESCRIPTION", cri));
    		Long viewname_no = (Long)dobj.getValue("NCMCustomReports", "VIEWNAME_NO", cri);
    		sq.addSelectColumn(new Column("ViewConfiguration", "VIEWNAME_NO"));
    		sq.addSelectColumn(new Column("ViewConfiguration","VIEWNAME"));
    		sq.addSelectColumn(new Column("ACColumnConfiguration", "*"));
    		// Each lookup feeds the next: the view name finds the column list and the custom view,
    		// whose select tables give the personality table, whose name gives the personality id.
    		String viewname = getViewName(viewname_no);
    		map.put("VIEWNAME",viewname);
    		String columns = getColumnsFromACColumnConfiguration(viewname);
    		map.put("COLUMNS",columns);
    		String personality = getPersonalityFromSelectQuery(viewname);
    		Long personalityId = getPersonalityIdOfTable(personality);
    		map.put("PERSONALITY",personalityId);
    		return map;
    	}
    	catch(Exception e)
    	{
    		
    	}
    	return null;
    }
   
    /**
     * Reads name, description and REPORT_OPTION from the first NCMCustomReports row for the id,
     * using the shared persistence field as it stands; failures propagate to the caller.
     */
    public Map getValuesForComplianceReport(Long reportId) throws com.adventnet.persistence.DataAccessException{
    		SelectQuery sq = new SelectQueryImpl(new Table("NCMCustomReports"));
     	    sq.addSelectColumn(new Column("NCMCustomReports","*"));
     	    sq.addSelectColumn(new Column("NCMComplianceCustomReports", "*"));
     	    Join join = new Join("NCMCustomReports","NCMComplianceCustomReports",new String[]{"CUSTOMREPORTID"}, new String[]{"COMP_CUSTOMREPORTID"},Join.LEFT_JOIN);
     	    sq.addJoin(join);
     	    Criteria reportIdCri = new Criteria(new Column("NCMCustomReports", "CUSTOMREPORTID"), reportId, QueryConstants.EQUAL);
     	    sq.setCriteria(reportIdCri);
     	    DataObject dobj = persistence.get(sq);
     	    String reportName = (String)dobj.getFirstValue("NCMCustomReports", "CUSTOMREPORTNAME");
     	    String reportDescr = (String)dobj.getFirstValue("NCMCustomReports", "DESCRIPTION");
     	    String reportOption = (String)dobj.getFirstValue("NCMCustomReports", "REPORT_OPTION");
		    Map returnMap = new HashMap();
	    	returnMap.put("REPORTNAME",reportName);
	    	returnMap.put("DESCRIPTION",reportDescr);
	    	returnMap.put("REPORT_OPTION",reportOption);
	    	return returnMap;
    }
   
    /**
     * Returns VIEWNAME for the ViewConfiguration row with the given VIEWNAME_NO, through a local
     * handle that leaves the shared field alone; exceptions give null without logging.
     */
    public String getViewName(Long viewname_no) throws com.adventnet.persistence.DataAccessException
    {
    	try
    	{
    		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    		SelectQuery sq = new SelectQueryImpl(new Table("ViewConfiguration"));
    		sq.addSelectColumn(new Column("ViewConfiguration","VIEWNAME"));
    		sq.addSelectColumn(new Column("ViewConfiguration","VIEWNAME_NO"));
    		Criteria cri = new Criteria(new Column("ViewConfiguration","VIEWNAME_NO"),viewname_no,QueryConstants.EQUAL);
    		sq.setCriteria(cri);
    		DataObject dobj = persistence.get(sq);
    		String viewname = (String)dobj.getValue("ViewConfiguration", "VIEWNAME",cri);
    		return viewname;
    	}
    	catch(Exception e)
    	{
    	}
    	return null;
    }
    
    /**
     * Joins the view's column list to its column rows and returns the COLUMNALIAS values comma
     * separated, in the order the DataObject yields them. Example: aliases RESOURCENAME, A and B
     * give RESOURCENAME,A,B; RESOURCENAME is there because createTableView always adds it.
     */
    public String getColumnsFromACColumnConfiguration(String viewname) throws com.adventnet.persistence.DataAccessException
    {
    	try
    	{
    		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    		SelectQuery sq = new SelectQueryImpl(new Table("ACColumnConfigurationList"));
    		Join join = new Join("ACColumnConfigurationList","ACColumnConfiguration",new String[]{"NAME_NO"},new String[]{"CONFIGNAME"},Join.LEFT_JOIN);
    		sq.addSelectColumn(new Column("ACColumnConfigurationList","*"));
    		sq.addSelectColumn(new Column("ACColumnConfiguration", "*"));
    		sq.addJoin(join);
    		Criteria cri = new Criteria(new Column("ACColumnConfigurationList","NAME"),viewname,QueryConstants.EQUAL);
    		sq.setCriteria(cri);
    		DataObject dobj = persistence.get(sq);
    		dobj = persistence.get(sq);
    		List list = new ArrayList();
    		int columnIndex=0;
    		StringBuffer sb = new StringBuffer("");
    			for(Iterator it=dobj.get("ACColumnConfiguration", "COLUMNALIAS");it.hasNext();)
    			{
    				String columnName = (String)it.next();
    				if(columnIndex==0)
    				{
    					sb.append(columnName);
    				}
    				else
    				{
    					sb.append(',').append(columnName);
    				}
    				columnIndex++;
    			}
    			String columnsString = sb.toString();
    			return  columnsString;
    	}
    	catch(Exception e)
    	{
    	}
    	return null;
    }
    
    /**
     * Finds a report's personality table: among the tables of the report's query, the first whose
     * name is not one of the seven fixed device tables. If every table is fixed, the loop ends
     * without a break and the last table name read is returned.
     */
    public String getPersonalityFromSelectQuery(String viewname) throws com.adventnet.persistence.DataAccessException
    {
    	try
    	{
            List tableNamesList = new ArrayList();
            tableNamesList.add("NCMResource");
            tableNamesList.add("NCMResourceCustomColumn");
            tableNamesList.add("NEDetails");	
            tableNamesList.add("Resources");	
            tableNamesList.add("NEComponent");	
            tableNamesList.add("NEInterface");	
            tableNamesList.add("IPv4Address");
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            SelectQuery sq = new SelectQueryImpl(new Table("CustomViewConfiguration"));
            sq.addSelectColumn(new Column("CustomViewConfiguration","*"));
            sq.addSelectColumn(new Column("SelectTable","*"));
            Join join = new Join("CustomViewConfiguration","SelectTable",new String[]{"QUERYID"},new String[]{"QUERYID"},Join.INNER_JOIN);
            sq.addJoin(join);
            Criteria cri = new Criteria(new Column("CustomViewConfiguration","CVNAME"),viewname,QueryConstants.EQUAL);
            sq.setCriteria(cri);
            DataObject dobj = persistence.get(sq);
            Iterator it = dobj.get("SelectTable", "TABLENAME"); 
            String tableName="";
            while(it.hasNext())
            {	
                tableName=(String)it.next();
		if(!tableNamesList.contains(tableName)) 
		{
                    break;
                }
            }
            return tableName;
    	}
    	catch(Exception e)
    	{
    	}
    	return null;
    	
    }
  
    /**
     * Reverse of getTableNameForPersonality: returns PERSONALITY_ID of the first NCMColumnDetails
     * row for the table name, or null on any exception.
     */
    public Long getPersonalityIdOfTable(String tableName)
    {
    	try
    	{
        	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    		SelectQuery sq = new SelectQueryImpl(new Table("NCMColumnDetails"));
    		sq.addSelectColumn(new Column("NCMColumnDetails","*"));
    		Criteria cri = new Criteria(new Column("NCMColumnDetails","TABLE_NAME"),tableName,QueryConstants.EQUAL);
    		sq.setCriteria(cri);
    		DataObject dobj = persistence.get(sq);
    		Long personalityId = (Long)dobj.getFirstValue("NCMColumnDetails", "PERSONALITY_ID");
    		return personalityId;
    	}
    	catch(Exception ex)
    	{
    	}
    	return null;
    }
    
    /**
     * Finds a device's personality by matching its Resources.DISPLAYTYPE to
     * NCMPersonality.PERSONALITYNAME; only a DataAccessException is caught, giving null.
     */
    public Long getPersonalityIdOfResId(Long resourceId)
    {
    	try
    	{
            persistence=NCMLookupUtil.getInstance().getPersistence();
    		SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
    		sq.addSelectColumn(new Column("Resources","*"));
    		sq.addSelectColumn(new Column("NCMPersonality","*"));
    		Join join = new Join("Resources","NCMPersonality",new String[]{"DISPLAYTYPE"},new String[]{"PERSONALITYNAME"},Join.INNER_JOIN);
    		sq.addJoin(join);
    		Criteria cri = new Criteria(new Column("Resources","RESOURCEID"),resourceId,QueryConstants.EQUAL);
    		sq.setCriteria(cri);
    		DataObject dobj = persistence.get(sq);
    		Long personalityId = (Long)dobj.getValue("NCMPersonality", "PERSONALITYID",cri);
    		return personalityId;
    	}
    	catch(com.adventnet.persistence.DataAccessException ex)
    	{
    		
    	}
    	return null;
    }
    
    /**
     * Maps each device id of the personality to its name from NCMClientUtil. The id is passed to
     * getResourceId as a string; if that lookup fails it returns null and the loop throws
     * NullPointerException to the caller.
     */
    public HashMap getDevicesOfPersonality(Long personality) throws Exception
    {
    	String personalityValue=String.valueOf(personality);
    	HashMap hashMap = new HashMap();
    	ArrayList resIdList = getResourceId(personalityValue);
    	for(int i = 0;i < resIdList.size();i++)
    	{
    		Long resourceId = (Long)resIdList.get(i);
    		String resourceName = NCMClientUtil.getInstance().getResourceName(resourceId);
    		hashMap.put(resourceId,resourceName);
    	}
    	return hashMap;
    }
    
    //Returns all DeviceGroup Id which has all devices of same personality  
    public HashMap getDGOfSamePersonality()
    {
    	// Runs each device group's stored select query and keeps the group only when all its
    	// devices share one DISPLAYTYPE, ignoring case; the personality id comes from
    	// getPersonalityId applied to the first device's type. Returns null on a
    	// DataAccessException.
    	try
    	{
            HashMap dg_PersonalityMap = new HashMap();
    	    DataObject dobj = persistence.get("NCMDeviceGroup", (Criteria)null);
    	    for(Iterator it = dobj.getRows("NCMDeviceGroup");it.hasNext();)
    	    {
                Row r = (Row)it.next();
                Long selectQueryId = (Long)r.get("SELECTQUERYID");
                Long dgId = (Long)r.get("DEVICE_GROUP_ID");
                SelectQuery sq = QueryUtil.getSelectQuery(selectQueryId);
                DataObject tempDataObject = persistence.get(sq);
                int rowCount = tempDataObject.size("Resources");
                if(rowCount!=-1)
                {	
            	    Iterator displayTypeIT = tempDataObject.get("Resources","DISPLAYTYPE");
                    // Example: types ios, IOS, ios pass and the group is kept; ios, nxos fail and
                    // the group is left out.
                    if(hasSimilarValue(displayTypeIT))
                    {
                	String displayType = (String)tempDataObject.getFirstValue("Resources", "DISPLAYTYPE");
                        Long personalityId = getPersonalityId(displayType);
               		dg_PersonalityMap.put(dgId,personalityId);
                    }
    	        }
    	    }	
    	    return dg_PersonalityMap;
    	}
    	catch(com.adventnet.persistence.DataAccessException ex)
    	{
    		
    	}
    	return null;
    }
    
    /**
     * Compares every remaining value with the first, ignoring case, and stops at the first
     * difference. Example: [ios, IOS, nxos] is false at the third value, and a single value is
     * true. The iterator must yield at least one value, since next is called before any hasNext.
     */
    public boolean hasSimilarValue(Iterator it)
    {
    	boolean result = true;
    	String firstValue = (String)it.next();
    	while(it.hasNext())
    	{
    		String value = (String)it.next();
    		if(value.compareToIgnoreCase(firstValue)!=0)
    		{	
    			result = false;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * RESOURCEIDS of a saved report holds a select query id; that query is rerun and the
     * RESOURCEID of each Resources row it returns goes into a long array, in row order. A
     * DataAccessException is logged at SEVERE and gives null.
     */
    public long [] getResourceIdsOfSavedCR(Long crId)
    {
        try{
        	Criteria cri = new Criteria(new Column("NCMCustomReports","CUSTOMREPORTID"),crId,QueryConstants.EQUAL);
        	DataObject crDO = persistence.get("NCMCustomReports",cri);
        	Long queryId = (Long)crDO.getFirstValue("NCMCustomReports","RESOURCEIDS");
        	SelectQuery sq = QueryUtil.getSelectQuery(queryId);
        	DataObject resourcesDO = persistence.get(sq);
            Iterator resItr = resourcesDO.getRows("Resources");
            List resourceList = new ArrayList();
            Row r = null;
            while(resItr.hasNext()){
            	r = (Row)resItr.next();
            	resourceList.add(r.get("RESOURCEID"));
            }
            
            int size = resourceList.size();
            long[] resArray = new long[size];
            for(int i=0;i<size;i++){
            	resArray[i] = (Long)resourceList.get(i);
            }
            return resArray;
        } catch(com.adventnet.persistence.DataAccessException ex){
        	logger.log(java.util.logging.Level.SEVERE,"Exceptionj in getting ResourceIds of Saved Reports for CRID-->"+crId+", Exception is "+ex);
        }
        return null;
    }
    
    /**
     * Returns the device group of a report whose REPORT_OPTION is DEVICE_GROUP, found by matching
     * the report's RESOURCEIDS query id to NCMDeviceGroup.SELECTQUERYID; any other option gives
     * null.
     */
    public Long getDGIdOfCustomReport(Long reportId) throws com.adventnet.persistence.DataAccessException{
    	Criteria cri = new Criteria(new Column("NCMCustomReports","CUSTOMREPORTID"),reportId,QueryConstants.EQUAL);
    	DataObject customReportsDO = persistence.get("NCMCustomReports",cri);
    	String reportOption = (String)customReportsDO.getValue("NCMCustomReports", "REPORT_OPTION", cri);
    	if(reportOption.equals("DEVICE_GROUP")){
    		Long selectQueryId = (Long)customReportsDO.getValue("NCMCustomReports", "RESOURCEIDS", cri);
    		Criteria dgCri = new Criteria(new Column("NCMDeviceGroup","SELECTQUERYID"),selectQueryId,QueryConstants.EQUAL);
    		DataObject dgDO = persistence.get("NCMDeviceGroup", dgCri);
    		Long dgId = (Long)dgDO.getValue("NCMDeviceGroup", "DEVICE_GROUP_ID", dgCri);
    		return dgId;
    	}
    	return null;
    }
    
    /**
     * Returns DISPLAYNAME of the personality with the given id; failures propagate.
     */
    public String getDisplayNameOfPersonality(Long personalityId) throws com.adventnet.persistence.DataAccessException{
    	persistence = NCMLookupUtil.getInstance().getPersistence();
    	Criteria cri = new Criteria(new Column("NCMPersonality","PERSONALITYID"),personalityId,QueryConstants.EQUAL);
    	DataObject dobj = persistence.get("NCMPersonality",cri);
    	String displayName = (String)dobj.getValue("NCMPersonality", "DISPLAYNAME", cri);
    	return displayName;
    }
    
    /**
     * Returns REPORT_OPTION of the report, the value getDGIdOfCustomReport compares with
     * DEVICE_GROUP.
     */
    public String getReportOption(Long reportId) throws com.adventnet.persistence.DataAccessException{
    	persistence = NCMLookupUtil.getInstance().getPersistence();
    	Criteria cri = new Criteria(new Column("NCMCustomReports","CUSTOMREPORTID"),reportId,QueryConstants.EQUAL);
    	DataObject dobj = persistence.get("NCMCustomReports",cri);
    	String reportOption = (String)dobj.getValue("NCMCustomReports", "REPORT_OPTION", cri);
    	return reportOption;
    }
    
    /**
     * Used to update custom column's display name when changed
     * @param viewname name of the custom report name
     * @throws com.adventnet.persistence.DataAccessException if any error occured
     */
    public void updateCustomColumnNames(String viewname) throws com.adventnet.persistence.DataAccessException
    {
    	// Each COLUMNVALUE1 to COLUMNVALUE3 row of the view gets the current COLUMNNAME1 to
    	// COLUMNNAME3, or the localized default when that name is [NA]; other columns are
    	// untouched and all changes are saved in one update at the end.
    	try
    	{
                String column1_display = I18N.getMsg("ncm.CustomColumn1", new Object[0]);
                String column2_display = I18N.getMsg("ncm.CustomColumn2", new Object[0]);
                String column3_display = I18N.getMsg("ncm.CustomColumn3", new Object[0]);
    		SelectQuery sq = new SelectQueryImpl(new Table("ACColumnConfigurationList"));
    		Join join = new Join("ACColumnConfigurationList","ACColumnConfiguration",new String[]{"NAME_NO"},new String[]{"CONFIGNAME"},Join.LEFT_JOIN);
    		sq.addSelectColumn(new Column("ACColumnConfigurationList","*"));
    		sq.addSelectColumn(new Column("ACColumnConfiguration", "*"));
    		sq.addJoin(join);
    		Criteria cri = new Criteria(new Column("ACColumnConfigurationList","NAME"),viewname,QueryConstants.EQUAL);
    		sq.setCriteria(cri);
    		DataObject dobj = persistence.get(sq);
    		for(Iterator it1=dobj.getRows("ACColumnConfiguration");it1.hasNext();)
    		{
                    Row row = (Row)it1.next();
                    String columnName = (String)row.get("COLUMNALIAS");
                    if(columnName.equals("COLUMNVALUE1"))
    		    {
    		    	// Example: COLUMNNAME1 set to Rack gives the COLUMNVALUE1 row the DISPLAYNAME
    		    	// Rack; set to [NA] it gets the ncm.CustomColumn1 text.
    		    	String displayName = getDisplayNameOfCustomColumn("COLUMNNAME1");
    		    	if(!"[NA]".equalsIgnoreCase(displayName))
    		    	{
    		    		column1_display = displayName;
    		    	}
                        row.set("DISPLAYNAME",column1_display);
                        dobj.updateRow(row);
    		    }
    		    else if(columnName.equals("COLUMNVALUE2"))
    		    {
    		        String displayName = getDisplayNameOfCustomColumn("COLUMNNAME2");
    		    	if(!"[NA]".equalsIgnoreCase(displayName))
    		        {
    		    		column2_display = displayName;
    		    	}
                        row.set("DISPLAYNAME",column2_display);
                        dobj.updateRow(row);
    		    }
    		    else if(columnName.equals("COLUMNVALUE3"))
    		    {
    		    	String displayName = getDisplayNameOfCustomColumn("COLUMNNAME3");
    		    	if(!"[NA]".equalsIgnoreCase(displayName))
    		        {
    		    		column3_display = displayName;
    		    	}
    		    	row.set("DISPLAYNAME",column3_display);
    		    	dobj.updateRow(row);
    		    }   			
    		}
    		persistence.update(dobj);
    	}
    	catch(Exception e)
    	{
        	logger.log(Level.FINE,"Exception in Updating custom column displayname in customreports",e.getMessage());
    	}
    }
    /**
     * Returns the display name of a custom column
     * @param columnName name of the custom column.
     * @return the display name of the custom column.
     * @throws DataAccessException if an error occures.
     */
    private String getDisplayNameOfCustomColumn(String columnName) throws com.adventnet.persistence.DataAccessException
    {
    	// Reads the named column, COLUMNNAME1, 2 or 3, from the first NCMCustomColumnDetails row;
    	// the table is read again on each call.
    	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		SelectQuery sq = new SelectQueryImpl(new Table("NCMCustomColumnDetails"));
		sq.addSelectColumn(new Column("NCMCustomColumnDetails","*"));
		DataObject dobj = persistence.get(sq);
		String displayName = (String)dobj.getFirstValue("NCMCustomColumnDetails", columnName);
		return displayName;
    }

    /**
     * Checks one device against one compliance rule using its stored running and startup
     * configuration. bkUpMap is an out parameter: ISBACKEDUP becomes false, and the method returns
     * false, when no running configuration content is found; otherwise it becomes true. Simple
     * rules test only the first criteria row, Advanced and AdvancedBlockCriteria rules test all
     * rows, and any other type returns false.
     */
    public boolean checkComplianceForResource(Long resourceId, Long ruleId,HashMap bkUpMap) throws Exception
    {
    	boolean isSuccess=false;
        DataObject ruleDO = ComplianceUtil.getInstance().getCompRuleData(ruleId);
        String runningConfig = null;
        String startupConfig = null;
        String criteriaType = "Simple";
        String ruleSeverity = "Critical";
        boolean ruleStatus=true;
        DataObject configContentDO = ComplianceChecker.getInstance().getConfigContentsForResources(new long[]{resourceId},"Running",false);
        if(configContentDO.isEmpty())
        {
        	bkUpMap.put("ISBACKEDUP", false);
                return false;
         }
         bkUpMap.put("ISBACKEDUP", true);
         byte [] running = ComplianceChecker.getInstance().getFileContentFromDO(configContentDO,"Running");
         if(running != null)
         {
             runningConfig = new String(running);
         }
        byte [] startup = ComplianceChecker.getInstance().getFileContentFromDO(configContentDO,"Startup");
         if(startup != null)
         {
             startupConfig = new String(startup);
         }
         // With neither file content present the method returns true, the same value a passing
         // rule gives.
         if(runningConfig==null && startupConfig==null)
         {
        	 return true;
         }
        boolean isResourceCompliant = true;
        Criteria ruleCri = new Criteria(new Column("NCMComplianceRule","COMPRULE_ID"), ruleId, QueryConstants.EQUAL);
        Row compRuleRow = ruleDO.getRow("NCMComplianceRule", ruleCri);
        Iterator criteriaRows = ruleDO.getRows("NCMCompRuleCriteria", compRuleRow);
        // The initial Simple and Critical values are replaced by the rule's own CRITERIA_TYPE and
        // VIOLATION_SEVERITY.
        criteriaType =(String) compRuleRow.get("CRITERIA_TYPE");
       	ruleSeverity = (String) compRuleRow.get("VIOLATION_SEVERITY");
       	logger.finest("Severity : "+ruleSeverity);
       	if(criteriaType.equals("Simple")){
       		isSuccess = ComplianceChecker.getInstance().validateSimpleCriteria((Row)criteriaRows.next(), "Running", runningConfig, startupConfig);
       	}
       	else if(criteriaType.equals("Advanced") || criteriaType.equals("AdvancedBlockCriteria")){
       		isSuccess = ComplianceChecker.getInstance().validateAdvancedCriteria(compRuleRow, criteriaRows, "Running", runningConfig, startupConfig);
       	}
    	return isSuccess;
    }
    
    /**
     * Rebuilds a saved compliance report's choices from its stored criteria query, COMP_CRITERIA.
     * The map holds SHOW, one of ALL_RULES, VIOLATED_RULES_ONLY or COMPLIANT_RULES_ONLY;
     * COMP_OPTION, one of POLICYIDS, RGIDS or RULEIDS; and VALUE, the selected ids as a long
     * array.
     */
    public HashMap complianceDetailsOfSavedCR(Long crId) throws com.adventnet.persistence.DataAccessException
    {
        String compOption = " ";
    	HashMap map = new HashMap();
    	Criteria cri = new Criteria(new Column("NCMComplianceCustomReports","COMP_CUSTOMREPORTID"),crId,QueryConstants.EQUAL);
    	DataObject crDO = persistence.get("NCMComplianceCustomReports",cri);
    	Long queryId = (Long)crDO.getFirstValue("NCMComplianceCustomReports","COMP_CRITERIA");
    	SelectQuery sq = QueryUtil.getSelectQuery(queryId);
    	Criteria cri1 = sq.getCriteria();
    	Criteria compDtlsCri = cri1;
    	String policyName=" ";
    	String tableName =" ";
    	String columnName =" "; 
    	String value = "ALL_RULES"; 
    	Column statusColumn = new Column("NCMResourceRuleStatus","STATUS");
    	// When the query selects NCMResourceRuleStatus.STATUS, the criteria is read as two parts:
    	// the left one selects the ids and the right one holds the status. Example: status
    	// Violation gives VIOLATED_RULES_ONLY, Compliant gives COMPLIANT_RULES_ONLY, and any other
    	// value keeps ALL_RULES.
    	if(sq.getSelectColumns().contains(statusColumn))
    	{
    		Criteria leftCriteria = cri1.getLeftCriteria();
    		columnName = leftCriteria.getColumn().getColumnAlias();
    		Criteria rightCriteria = cri1.getRightCriteria();
    		String compValue = (String)rightCriteria.getValue();
    		compDtlsCri = leftCriteria;
    		if(compValue.equals("Violation"))
    		{	
    			value = "VIOLATED_RULES_ONLY";
    		}
    		else if(compValue.equals("Compliant"))
    		{
    			value = "COMPLIANT_RULES_ONLY";
    		}
    	}
    	else
    	{
    		columnName = cri1.getColumn().getColumnAlias();
    	}
    	// The id column's alias picks option and table. Example: COMPRULEGROUP_ID gives RGIDS with
    	// ids read from NCMCompRuleGroup. COMPPOLICY_NAME also gives POLICYIDS but holds a name,
    	// so the id is looked up below; any other alias leaves COMP_OPTION at its single-space
    	// start value.
    	if(columnName.equals("COMPPOLICY_ID"))
    	{
    		compOption = "POLICYIDS";
    		tableName = "NCMCompliancePolicy";
    	}
    	else if(columnName.equals("COMPRULEGROUP_ID"))
    	{
    		compOption = "RGIDS";
    		tableName = "NCMCompRuleGroup";
    	}
    	else if(columnName.equals("COMPRULE_ID"))
    	{
    		compOption = "RULEIDS";
    		tableName = "NCMComplianceRule";
    	}
    	else if(columnName.equals("COMPPOLICY_NAME"))
    	{
    		compOption = "POLICYIDS";
    		tableName = "NCMCompliancePolicy";
    		policyName = (String)compDtlsCri.getValue();
    	}
    	List idsList = new ArrayList();
    	// For id criteria the stored query is rerun with only the id part, so the status filter
    	// does not narrow which ids come back.
    	if(!columnName.equals("COMPPOLICY_NAME"))
    	{
    		sq.setCriteria(compDtlsCri);
    		DataObject complianceDO = persistence.get(sq);
    		for(Iterator it=complianceDO.get(tableName, columnName);it.hasNext();)
    		{
                    Long id = (Long)it.next();
                    idsList.add(id);
    		}
    	}
    	else
    	{
    		// A policy stored by name is turned into its COMPPOLICY_ID; only the first matching
    		// policy is used.
    		persistence = NCMLookupUtil.getInstance().getPersistence();
    		SelectQuery complianceSq = new SelectQueryImpl(new Table("NCMCompliancePolicy"));
                complianceSq.addSelectColumn(new Column("NCMCompliancePolicy", "*"));
                Criteria policyNameCri=new Criteria(new Column("NCMCompliancePolicy","COMPPOLICY_NAME"),policyName,QueryConstants.EQUAL);
                complianceSq.setCriteria(policyNameCri);
                DataObject dobj = persistence.get(complianceSq);
                Long policyId = (Long)dobj.getFirstValue("NCMCompliancePolicy", "COMPPOLICY_ID");
                idsList.add(policyId);
        }
    	long[] idArray = new long[idsList.size()];
    	for(int i=0;i<idsList.size();i++)
    	{
    		idArray[i] = (Long)idsList.get(i);
    	}
    	map.put("SHOW",value);
    	map.put("COMP_OPTION", compOption);
        map.put("VALUE", idArray);
    	return map;
    }
    
    /**
     * Joins the values with commas in array order, so [3, 14, 15] gives 3,14,15; a null array
     * returns the starting value unchanged.
     */
    public String getLongArrayAsString(long[] array)
    {
    	String returnValue ="";
            if(array != null)
            {
            for(int i=0;i<array.length ;i++)
            {
                String str = String.valueOf(array[i]);
                if(i==0)
                {
                    returnValue = str;
                }
    			else
    			{
                    returnValue = returnValue+","+str;
                }
            }
    	}
    	return returnValue;
     }
    
    /**
     * Recomputes the status of every device and rule pair and stores Compliant or Violation in
     * NCMResourceRuleStatus. Example: 2 devices and 3 rules make 6 checks. A pair whose device has
     * no backed-up configuration writes nothing. A null resIdArr returns at once; ruleIdArr must
     * not be null.
     */
    public void fillResRuleStatusTable(long[] resIdArr, long[] ruleIdArr) throws DataAccessException
    {
    	if(resIdArr == null){
    		return;
    	}
    	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    	DataObject resRuleDO = new WritableDataObject();
    	// Existing status rows are read once before the loops; a pair found among them is updated,
    	// otherwise a new row is added.
    	DataObject tempDO = persistence.get("NCMResourceRuleStatus", (Criteria)null);
    	Row tempRow = null;
    	Row resRuleStatusRow = null;
    	HashMap bkUpMap=new HashMap();
    	// Starts true so a value is present before the first check; checkComplianceForResource
    	// sets it again for each pair.
    	bkUpMap.put("ISBACKEDUP", true);
    	for(int i=0;i<resIdArr.length;i++)
    	{
    		long resourceId = resIdArr[i];
    		for(int j=0;j<ruleIdArr.length;j++){
    		    // Each pair has its own try, so a failing check is logged at SEVERE and the
    		    // remaining pairs still run.
    		    try{
    			    long ruleId = ruleIdArr[j];
        		    Criteria resCri = new Criteria(new Column("NCMResourceRuleStatus", "RESOURCEID"),Long.valueOf(resourceId),QueryConstants.EQUAL);
        			Criteria resRuleCri = resCri.and(new Column("NCMResourceRuleStatus", "COMPRULE_ID"),Long.valueOf(ruleId),QueryConstants.EQUAL);
        			boolean status = checkComplianceForResource(resourceId, ruleId,bkUpMap);
        			boolean isBkUp=((Boolean)bkUpMap.get("ISBACKEDUP")).booleanValue();
        			if(isBkUp)
        			{
                                    String statusValue;
        			    if(status)
        			    {
        			        statusValue = "Compliant";
        			    }
        			    else
        			    {
        			        statusValue = "Violation";
        			    }
        			    tempRow = tempDO.getRow("NCMResourceRuleStatus", resRuleCri);
        			    if(tempRow != null)
        			    {
        			    	tempRow.set("STATUS", statusValue);
        			    	tempDO.updateRow(tempRow);
        			    	// Each change is saved as soon as it is made rather than once after
        			    	// the loops.
        			    	persistence.update(tempDO);
        			    }
        			    else
        			    {
        			    	resRuleStatusRow = new Row("NCMResourceRuleStatus");
        			    	resRuleStatusRow.set("RESOURCEID",Long.valueOf(resourceId));
        			        resRuleStatusRow.set("COMPRULE_ID",Long.valueOf(ruleId));
        			        resRuleStatusRow.set("STATUS",statusValue);
        			        resRuleDO.addRow(resRuleStatusRow);
        			        persistence.update(resRuleDO);
        			    }
        			}
        		}
    			catch(Exception ex)
    			{
    				java.util.logging.Logger.getLogger(ComplianceCustomReportsVC.class.getName()).log(java.util.logging.Level.SEVERE, "EXCEPTION IN UPDATING NCMRESOURCERULESTATUS.TABLE", ex);
    			}
    		}
    	}
    }
    
    /**
     * Expands each rule group into its rule ids, parsed by NCMClientUtil from the string
     * ComplianceUtil returns, and fills status for every device against those rules. One try wraps
     * the loop, so an exception stops the remaining groups and is logged at FINE.
     */
    public void fillResRuleStatusTable_RG(long[] resIdArr, long[] rgIdArr)
    {
    	try
    	{
        	for(int i=0;i<rgIdArr.length;i++)
        	{
        		Long rgId = rgIdArr[i]; 
        		String ruleString = ComplianceUtil.getInstance().getRulesForRuleGroup(rgId);
        		long[] ruleIdArr = NCMClientUtil.getInstance().getStringAsLongArray(ruleString);
        		fillResRuleStatusTable(resIdArr, ruleIdArr);
        	}
    	}
    	catch(Exception ex)
    	{
            logger.log(Level.FINE,"Exception in  populating data in ncmresourcerulestatus table",ex);
    	}
    }
}
