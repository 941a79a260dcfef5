package com.adventnet.ncm.client.components.devicechooser;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeviceChooserUtil
{
	private static Logger logger = Logger.getLogger(DeviceChooserUtil.class.getName());
	private static DeviceChooserUtil inst = null;

	private Persistence persistence = null;
	private NCMUserMgmtUtil ncmUserMgmtUtil = null;

	public static final String CRITERIA_GROUP = "Criteria_Group";	// NO I18N
	public static final String STATIC_GROUP = "Static_Group";		// NO I18N
	public static final String SELECTQUERYID = "SELECTQUERYID_STR";

	/**
	 * Private constructor.
	 */
	private DeviceChooserUtil()
	{
	}

	/**
	 * Returns the singleton object.
	 */
	public synchronized static DeviceChooserUtil getInstance() throws Exception
	{
		if ( inst != null )
		{
			return inst;
		}

		DeviceChooserUtil util = new DeviceChooserUtil();
		util.initAPIs();
		inst = util;
		return inst;
	}

	/**
	 * Initialize all other APIs used by this API.
	 */
	private void initAPIs() throws Exception
	{
		persistence = NCMLookupUtil.getInstance().getPersistence();
		ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
	}

	//=================================================================================================================================
	//=================================================================================================================================

	/**
	 * Method to update the select-query in the DB.
	 *
	 * @param HttpServletRequest request
	 *
	 * @throws Exception
	 */
	public void updateSelectQueryInDB( HttpServletRequest request ) throws Exception
	{
		long queryId = Long.parseLong( request.getParameter( "QUERYID" ) );
		DataObject selectQueryDO = QueryUtil.getSelectQueryDO( queryId );
		SelectQuery modifiedSelectQuery = getSelectQuery( request );
		QueryUtil.updateDOWithSelectQuery( selectQueryDO, modifiedSelectQuery, queryId );
		logger.finest( "SelectQueryDO to be updated in DB is " + selectQueryDO );
		persistence.update( selectQueryDO );
	}

	/**
	 * Method to fetch a selectQuery from information provided by the request.
	 *
	 * @param HttpServletRequest request
	 *
	 * @return SelectQuery
	 *
	 * @throws Exception
	 */
	public SelectQuery getSelectQuery( HttpServletRequest request ) throws Exception
	{
		String criteriaSelection = request.getParameter( "ComponentSelection" );
		request.getParameterValues("SELECTEDDEVICES");
		SelectQuery sq = NCMUserMgmtUtil.getInstance().getResourceSelectQuery();
		Criteria neInterfaceCriteria = new Criteria(new Column("NEInterface", "ISPRIMARY"), new Boolean(true), QueryConstants.EQUAL);	// NO I18N
		sq.setCriteria( neInterfaceCriteria );
		if(criteriaSelection.equals("SpecificDeviceCriteria") || criteriaSelection.equals("SpecificDevice")){
			addCriteriaForSpecificDevice(request, sq);
		} 
		else {
			addCriteriaForDeviceByCriteria( request, sq );
		}
		logger.finest( "Constructed SelectQuery object is:" + sq );
		return sq;
	}
	
	private void addCriteriaForSpecificDevice(HttpServletRequest request, SelectQuery sq) throws Exception {
		String[] addressArr = request.getParameterValues("SELECTEDDEVICES");
		Column column = new Column("Resources", "RESOURCEID");
		Criteria cri = new Criteria(column, addressArr, QueryConstants.IN);
		Criteria sqCriteria = sq.getCriteria();
		sqCriteria = sqCriteria.and(cri);
		sq.setCriteria(sqCriteria);
	}
	
	private long[] getAsLongArray(String[] arr){
		long[] result = new long[arr.length];
		for(int i=0; i < arr.length; i++){
			result[i] = new Long(arr[i]);
		}
		return result;
	}

	/**
	 * Method to add criterias for the device-by criteria selection information provide by the request.
	 */
	public void addCriteriaForDeviceByCriteria( HttpServletRequest request, SelectQuery sq ) throws Exception
	{
		String[] rowIds = request.getParameterValues( "ROWIDX" );	// NO I18N
		int count = rowIds.length;
		Row compRuleCriteria = null;

		String parameter = null;
		String operator = null;
		String condition = null;
		String value = null;
		getDeviceCriteriaParameters();
		String currentRowId = null;
		for ( int i = 0; i < count; i++ )
		{
			currentRowId = rowIds[ i ];
			if ( currentRowId.equals( "0" ) )
			{
				continue;
			}
			operator = currentRowId.equals("1") ? "and" : request.getParameter( "COMPARATOR_" + currentRowId );
			parameter = request.getParameter( "PARAMETER_" + currentRowId );
			condition = request.getParameter( "CONDITION_" + currentRowId );
			value = request.getParameter( "PATTERN_" + currentRowId );

			if ( parameter.equals( "ADDRESS" ) ) // No I18N
			{
				addCriteria( new Column( "IPv4Address", "ADDRESS" ), value, condition, operator, sq );
			} // No I18N
			else if ( parameter.equals( "RESOURCENAME" ) )
			{
				addCriteria( new Column( "Resources", "RESOURCENAME" ), value, condition, operator, sq );
			} // No I18N
			else if ( parameter.equals( "VENDORNAME" ) )
			{
				addCriteria( new Column( "NCMVendor", "VENDORNAME" ), value, condition, operator, sq );
			} // No I18N
			else if ( parameter.equals( "SERIES" ) )
			{
				addCriteria( new Column( "NCMResource", "SERIES" ), value, condition, operator, sq );
			} // No I18N
			else if ( parameter.equals( "MODEL" ) )
			{
				addCriteria( new Column( "NCMResource", "MODEL" ), value, condition, operator, sq );
			} // No I18N
			else if ( parameter.equals( "DISPLAYTYPE" ) )
			{
				addCriteria( new Column( "Resources", "DISPLAYTYPE" ), value, condition, operator, sq );
			} // No I18N
			else if ( parameter.equals( "OSVERSION" ) )
			{
				addCriteria( new Column( "NCMResource", "OSVERSION" ), value, condition, operator, sq );
			} // No I18N
			else if ( parameter.equals( "COLUMNVALUE1" ) )
			{
				addCriteria( new Column( "NCMResourceCustomColumn", "COLUMNVALUE1" ), value, condition, operator, sq );
			}// No I18N
			else if ( parameter.equals( "COLUMNVALUE2" ) )
			{
				addCriteria( new Column( "NCMResourceCustomColumn", "COLUMNVALUE2" ), value, condition, operator, sq );
			}// No I18N
			else if ( parameter.equals( "COLUMNVALUE3" ) )
			{
				addCriteria( new Column( "NCMResourceCustomColumn", "COLUMNVALUE3" ), value, condition, operator, sq );
			}// No I18N
			else if ( parameter.equals( "MANAGED" ) )
			{
				addCriteria( new Column( "ManagedStateHolder", "MANAGED" ), value, condition, operator, sq );
			}
		}
	}

	/**
	 * Method to add a criteria to an existing select-query.
	 */
	private void addCriteria( Column column, String value, String condition, String comparator, SelectQuery sq ) throws Exception
	{
		
		value = value.trim(); 
		
		if( value.length() <= 0)
		{
			logger.finest("Value for the column:"+column+" is empty. So Criteria will not be formed.");
			return;
		}
		logger.finest( "Going to add criteria with the following information " + "Column:" + column + " Value:" + value
				+ " condition:" + condition + " comparator:" + comparator + " existing selectQuery:" + sq );	// NO I18N

		int opConst = getOperatorConst( condition );
		value = getUpdatedValue( value, condition, true );
		Criteria cri = new Criteria( column, value, opConst );

		Criteria sqCriteria = sq.getCriteria();
		if ( comparator.equals( "and" ) )
		{
			sqCriteria = sqCriteria.and( cri );
		}
		else
		{
			sqCriteria = sqCriteria.or( cri );
		}
		sq.setCriteria( sqCriteria );
	}

	/**
	 * Returns an equivalent OperatorConst for the String operator.
	 */
	private int getOperatorConst( String operator ) throws Exception
	{
		if ( operator.equals( "EQUAL" ) )
		{
			return 0;
		}
		else if ( operator.equals( "NOT_EQUAL" ) )
		{
			return 1;
		}
		else if ( operator.equals( "LIKE" ) || operator.equals( "STARTS_WITH" ) || operator.equals( "ENDS_WITH" ) )
		{
			return 2;
		}
		else if ( operator.equals( "NOT_LIKE" ) )
		{
			return 3;
		}
		else
		{
			throw new Exception( "Unknown operator " + operator );
		}
	}

	/**
	 * Modifies the value based on the condition specified.
	 * For like-type conditions a leading and a trailing wildcard are stripped from the value;
	 * if isDBUpdate flag is true, the wildcards for the condition are then prefixed/suffixed.
	 */
	private String getUpdatedValue( String value, String condition, boolean isDBUpdate ) throws Exception
	{
		String startStr = ( condition.equals( "LIKE" ) || condition.equals( "NOT_LIKE" ) || condition.equals( "ENDS_WITH" ) ) ? "*" : "";	// NO I18N
		String endStr = ( condition.equals( "LIKE" ) || condition.equals( "NOT_LIKE" ) || condition.equals( "STARTS_WITH" ) ) ? "*" : "";		// NO I18N

		if ( !startStr.equals( "*" ) && !endStr.equals( "*" ) )
		{
			return value;
		}

		boolean isFirstChar = value.substring( 0, 1 ).equals( "*" );	// NO I18N
		value = ( isFirstChar ) ? value.substring( 1, value.length() ) : value;

		boolean isLastChar = false;
		if ( value.length() >= 2 )
		{
			isLastChar = value.substring( value.length() - 1, value.length() ).equals( "*" );	// NO I18N
		}
		value = ( isLastChar ) ? value.substring( 0, value.length() - 1 ) : value;
		if ( isDBUpdate )
		{
			value = startStr + value + endStr;
		}
		return value;
	}

	/**
	 * Currently returns false.
	 */
	private boolean usesLikeOperator( int opConst )
	{
		return false;
	}

	//=================================================================================================================================
	//=================================================================================================================================

	/**
	 * Fetches the device-groups of the user together with the global device-groups.
	 * Returns a HashMap with "DG_INFO" key and a "DG_DESCRIPTION" key from which the values can be fetched.
	 *
	 * @return HashMap
	 *
	 * @throws Exception
	 */
	public HashMap getAllDeviceGroupsForUser( HttpServletRequest request ) throws Exception
	{
		LinkedHashMap alldgmap = new LinkedHashMap();
		HashMap descmap = new HashMap();

		SelectQuery sq = new SelectQueryImpl( new Table( "NCMDeviceGroup" ) );	// NO I18N
		sq.addSelectColumn( new Column( "NCMDeviceGroup", "*" ) );	// NO I18N
		sq.addSortColumn( new SortColumn("NCMDeviceGroup", "DEVICE_GROUP_NAME", true));

		Long loginID = ncmUserMgmtUtil.getAnalyzedLoginID(request);
		Boolean showOnlyGlobalDG = (Boolean)request.getAttribute("SHOW_ONLY_PUBLIC_DEVICE_GROUP");	// NO I18N
		Criteria criteria = null;
		if(showOnlyGlobalDG != null && showOnlyGlobalDG) {
			criteria = new Criteria( new Column( "NCMDeviceGroup", "GLOBAL_GROUP" ), new Boolean(true), QueryConstants.EQUAL );
		} else {
			criteria = new Criteria( new Column( "NCMDeviceGroup", "LOGIN_ID" ), loginID, QueryConstants.EQUAL );
			criteria = criteria.or(new Criteria( new Column( "NCMDeviceGroup", "GLOBAL_GROUP" ), new Boolean(true), QueryConstants.EQUAL ));
		}
		sq.setCriteria( criteria );

		DataObject dobj = persistence.get( sq );

		Row row = null;
		String dg_id = null;
		Iterator itr = dobj.getRows( "NCMDeviceGroup" );	// NO I18N
		while ( itr.hasNext() )
		{
			row = (Row)itr.next();
			dg_id = ( ( Long )row.get( "DEVICE_GROUP_ID" ) ).toString();
			alldgmap.put( dg_id, row.get( "DEVICE_GROUP_NAME" ) ); // NO I18N
			descmap.put( dg_id, row.get( "DESCRIPTION" ) ); // NO I18N
		}
		HashMap map = new HashMap();
		map.put( "DG_INFO", alldgmap );	// NO I18N
		map.put( "DG_DESCRIPTION", descmap );	// NO I18N

		return map;
	}

	/**
	 * Fetches the device-group id from the request.
	 *
	 * @return Long
	 *
	 * @throws Exception
	 */
	public Long getDeviceGroupId( HttpServletRequest request ) throws Exception
	{
		return new Long( request.getParameter("DEVICEGROUPSELECTION") );	// NO I18N
	}

	/**
	 * This method checks whether the device-group was selected.
	 */
	public boolean isDeviceGroupSelected( HttpServletRequest request ) throws Exception
	{
		String selection = request.getParameter("ComponentSelection");	// NO I18N
		return selection.equals( "DeviceGroup" );	// NO I18N
	}
	
	/**
	 * This method checks whether the file upload component was selected.
	 */
	public boolean isFileUploadSelected( HttpServletRequest request ) throws Exception
	{	
		if( request.getParameter( "valuesSelectionType" ) !=null )
		{
			String selection = request.getParameter( "valuesSelectionType" );		// NO I18N
			return selection.equals("fromFile");
		}
		else
			return false;
	}

	/**
	 * This method checks whether the criteria component was selected.
	 */
	public boolean isCriteriaComponentSelected( HttpServletRequest request ) throws Exception
	{
		String selection = request.getParameter("ComponentSelection");	// NO I18N
		return selection.equals( "DeviceByCriteria" );	// NO I18N
	}

	/**
	 * This method fills up the device-group chooser information based on the information provided in the map.
	 */
	public void fillDeviceGroupChooserInfo( HttpServletRequest request, HashMap map ) throws Exception
	{
		boolean isCustomReports = false;
		boolean isDeviceGroupSelected = ((Boolean)map.get("IsDeviceGroupSelected")).booleanValue();
		request.setAttribute("IsDeviceGroupSelected", new Boolean(isDeviceGroupSelected));	// NO I18N

		if(map.containsKey("IsCustomReports")) {
			isCustomReports = ((Boolean)map.get("IsCustomReports")).booleanValue();
			request.setAttribute("IsCustomReports", new Boolean(isCustomReports));	// NO I18N
			request.setAttribute("DeviceGroupMap", map.get("DG_INFO"));	// NO I18N
			request.setAttribute("DeviceGroupDescriptionMap", map.get("DG_DESCRIPTION"));	// NO I18N
			request.setAttribute("DeviceGroupPersonalityMap", map.get("DG_PERSONALITY"));	// NO I18N
		}
		else{

			HashMap all_dg_map = new HashMap();
			all_dg_map = getAllDeviceGroupsForUser( request );
			request.setAttribute( "DeviceGroupMap", all_dg_map.get( "DG_INFO" ) );	// NO I18N
			request.setAttribute( "DeviceGroupDescriptionMap", all_dg_map.get( "DG_DESCRIPTION" ) ); // NO I18N
			if(isDeviceGroupSelected){
				Object devicegroup_id = map.get("SelectedDeviceGroup");
				request.setAttribute("SelectedDeviceGroup", devicegroup_id);	// NO I18N
			}
		}
				
		Long queryId = (Long)map.get("QueryId");
		SelectQuery sq = null;
		if(queryId != null){
			sq = QueryUtil.getSelectQuery(queryId);
			request.setAttribute("QUERYID", queryId);	// NO I18N
		}
		
		if(map.get("TEMPLATE_FILE") != null) {
			String file = (String)map.get("TEMPLATE_FILE");
			request.setAttribute("TEMPLATE_FILE", file);	// NO I18N
		}
		
		Long createdLoginID = ncmUserMgmtUtil.getCreatedLoginID(request);
		Long loginID = ncmUserMgmtUtil.getLoginID(request);
		boolean showAddDeviceGroup = false;
		if(createdLoginID == null || loginID.equals(createdLoginID))
		{
			showAddDeviceGroup = true;
		}
		request.setAttribute("SHOW_ADD_DEVICEGROUP_LINK", new Boolean(showAddDeviceGroup));	// NO I18N
		
		specificDeviceInfo(request, sq);
	}

	public void specificDeviceInfo(HttpServletRequest request, SelectQuery sq) throws Exception {
		HashMap queryContents = new HashMap();
		fillupQueryInformation(sq, queryContents);

		
		Long loginID = ncmUserMgmtUtil.getAnalyzedLoginID( request );
		HashMap allHostMap = ncmUserMgmtUtil.getAvailableResourcesInfoForUser( loginID );
		HashMap selectedHostMap = new HashMap();
		boolean isSelected = isSpecificDeviceComponentSelected( queryContents );
		LinkedHashMap criteriaMap = (LinkedHashMap)queryContents.get( "CRITERIA_MAP" );	// NO I18N
		if(isSelected) {
			selectedHostMap = getSelectedHostMap( allHostMap, (long[])((Criteria)criteriaMap.get( "RESOURCEID" )).getValue() );	// NO I18N
		}
		HashMap unselectedHostMap = getUnSelectedHostInfo(allHostMap, selectedHostMap);
		request.setAttribute("UnselectedHostMap", unselectedHostMap);
		request.setAttribute("SelectedHostMap", selectedHostMap);	// NO I18N
	}
	
	/**
	 * This method fills the criteria-choosers information based on the query provided in the parameter
	 */
	public void fillCriteriaChooserSQInfo( HttpServletRequest request, Long queryId ) throws Exception
	{
		SelectQuery sq = null;
		if ( queryId != null )
		{
			sq = QueryUtil.getSelectQuery( queryId );
			request.setAttribute( "QUERYID", queryId );	// NO I18N
		}
		HashMap queryContents = new HashMap();
		fillupQueryInformation( sq, queryContents );
		request.setAttribute( "SelectQueryContents", queryContents );	// NO I18N

		request.setAttribute( "StatusList", Arrays.asList( new String[] { "READY", "NOTREADY", "DISABLED" } ) );	// NO I18N
		specificDeviceInfo(request, sq);

		boolean isSelected = isSpecificDeviceComponentSelected( queryContents );
		isSelected = (queryId == null) ? true : isSelected;
		
		request.setAttribute( "DeviceByCriteria", new Boolean( !isSelected ) );	// NO I18N
	}
	
	/**
	 * Get the unSelected host info (allHostMap - selectedHostMap)
	 */
	
	public HashMap getUnSelectedHostInfo(HashMap allHostMap, HashMap selectedHostMap) throws Exception
	{
		HashMap map = new HashMap();
		Long key = null;
		String key_string = null;
		for ( Iterator itr = allHostMap.keySet().iterator(); itr.hasNext(); )
		{
			key = (Long)itr.next();
			key_string = key.toString();
			if ( !selectedHostMap.containsKey( key_string ) )
			{
				map.put( key_string, allHostMap.get( key ) );
			}
		}
		return map;
	}

	/**
	 * Method to construct the selected host-map. 
	 */
	private HashMap getSelectedHostMap( HashMap allResourcesInfo, long[] arr )
	{
		HashMap map = new HashMap();
		if ( arr == null )
		{
			return map;
		}
		Long res_id = null;
		String resName = null;
		for ( int i = 0; i < arr.length; i++ )
		{
			res_id = new Long( arr[ i ] );
			resName = (String)allResourcesInfo.get( res_id );
			if ( resName != null )
			{
				map.put( res_id.toString(), resName );
			}
		}
		return map;
	}

	/**
	 * Returns whether the specific-device criteria component was selected.
	 */
	private boolean isSpecificDeviceComponentSelected( HashMap queryContents )
	{
		LinkedHashMap criteriaMap = (LinkedHashMap)queryContents.get( "CRITERIA_MAP" );
		criteriaMap = ( criteriaMap == null ) ? new LinkedHashMap() : criteriaMap;
		Criteria cri = (Criteria)criteriaMap.get( "RESOURCEID" );
		if ( ( cri != null ) && ( cri.getComparator() == QueryConstants.IN ) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Fill the queryContents HashMap with all the information contained in the select-query.
	 */
	public void fillupQueryInformation( SelectQuery sq, HashMap queryContents ) throws Exception
	{
		if ( sq == null )
		{
			logger.finest( "Select Query is null. returning from view controller." );	// NO I18N
			return;
		}
		Criteria cri = sq.getCriteria();
		fillCriteriaInformation( cri, queryContents );

		LinkedHashMap criteriaMap = (LinkedHashMap)queryContents.get( "CRITERIA_MAP" );
		if ( ( criteriaMap != null ) && !criteriaMap.isEmpty() )
		{
			if ( criteriaMap.containsKey( "ISPRIMARY" ) )
			{
				criteriaMap.remove( "ISPRIMARY" );
			}
			LinkedList list = new LinkedList();
			for ( Iterator itr = criteriaMap.keySet().iterator(); itr.hasNext(); )
			{
				list.add( itr.next() );
			}
			LinkedHashMap tempMap = new LinkedHashMap();
			Object key = null;
			for ( int i = list.size() - 1; i >= 0; i-- )
			{
				key = list.get( i );
				tempMap.put( key, criteriaMap.get( key ) );
			}
			queryContents.put( "CRITERIA_MAP", tempMap );
		}
		logger.finest( "HashMap containing Criteria information is " + queryContents );	// NO I18N
	}

	/**
	 * Recursively adds the criteria information to the queryContents HashMap.
	 */
	private void fillCriteriaInformation( Criteria cri, HashMap map )
	{
		LinkedHashMap criteriaMap = (LinkedHashMap)map.get( "CRITERIA_MAP" );	// NO I18N
		LinkedHashMap logicalOperatorMap = (LinkedHashMap)map.get( "LOGICAL_OPERATOR_MAP" );	// NO I18N

		if ( criteriaMap == null )
		{
			criteriaMap = new LinkedHashMap();
		}
		if ( logicalOperatorMap == null )
		{
			logicalOperatorMap = new LinkedHashMap();
		}
		Criteria leftCriteria = cri.getLeftCriteria();
		Criteria rightCriteria = cri.getRightCriteria();
		String logicalOperator = cri.getOperator();
		if ( ( leftCriteria == null ) && ( rightCriteria == null ) )
		{
			String columnName = cri.getColumn().getColumnName();
			columnName = ( columnName.equals( "ISPRIMARY" ) || columnName.equals( "RESOURCEID" ) ) ? columnName : ( columnName + criteriaMap.size() );
			criteriaMap.put( columnName, cri );
			map.put( "CRITERIA_MAP", criteriaMap );
			map.put( "LOGICAL_OPERATOR_MAP", logicalOperatorMap );
			return;
		}
		if ( rightCriteria != null )
		{
			String columnName = rightCriteria.getColumn().getColumnName();
			columnName = columnName.equals( "ISPRIMARY" ) ? columnName : ( columnName + criteriaMap.size() );
			logicalOperatorMap.put( columnName, logicalOperator.toLowerCase().trim() );
			map.put( "LOGICAL_OPERATOR_MAP", logicalOperatorMap );
			fillCriteriaInformation( rightCriteria, map );
		}
		if ( leftCriteria != null )
		{
			fillCriteriaInformation( leftCriteria, map );
		}
	}

	//=================================================================================================================================
	//=================================================================================================================================

	/**
	 * This method returns the list of resource-id's contained in the device-group provided in the parameter.
	 */
	public List getAssociatedResourceIdsForUser( Long device_group_id, HttpServletRequest request ) throws Exception
	{
		Criteria criteria = new Criteria( new Column( "NCMDeviceGroup", "DEVICE_GROUP_ID" ), device_group_id, QueryConstants.EQUAL );
		DataObject dobj = persistence.get( "NCMDeviceGroup", criteria );	// NO I18N
		Long queryId = (Long)dobj.getFirstValue( "NCMDeviceGroup", "SELECTQUERYID" );

		Long loginID = ncmUserMgmtUtil.getAnalyzedLoginID( request );

		return getAssociatedResourceIdsUsingSQForUser( queryId, loginID );
	}

	/**
	 * The same for a caller that already knows the login id (the REST API).
	 */
	public List getAssociatedResourceIdsForUser( Long device_group_id, HttpServletRequest request, long loginID ) throws Exception
	{
		return getAssociatedResourceIdsUsingSQForUser( Long.valueOf( getDeviceGroupSelectQueryID( device_group_id ) ), Long.valueOf( loginID ) );
	}

	/**
	 * This method returns the select-query id of the device-group provided in the parameter.
	 */
	public long getDeviceGroupSelectQueryID( Long deviceGroupId ) throws Exception
	{
		Criteria criteria = new Criteria( new Column( "NCMDeviceGroup", "DEVICE_GROUP_ID" ), deviceGroupId, QueryConstants.EQUAL );
		DataObject dobj = persistence.get( "NCMDeviceGroup", criteria );	// NO I18N
		long queryId = ((Long)dobj.getFirstValue( "NCMDeviceGroup", "SELECTQUERYID" )).longValue();
		return queryId;
	}

	/**
	 * This method returns the number of devices in a specified device-group.
	 */
	public long getDeviceGroupDevicesCount( Long dgID, Long loginID ) throws Exception
	{
		Row dgRow = new Row( "NCMDeviceGroup" );
		dgRow.set( "DEVICE_GROUP_ID", dgID );
		DataObject dobj = persistence.get( "NCMDeviceGroup", dgRow );
		long queryId = ((Long)dobj.getFirstValue( "NCMDeviceGroup", "SELECTQUERYID" )).longValue();
		// get the SQ with SQID=queryId
		SelectQuery sq = QueryUtil.getSelectQuery( queryId );
		// get the devices criteria for given loginID
		Criteria criteria = ncmUserMgmtUtil.getDeviceCriteriaForUser( loginID );
		// AND the existing criteria in the above SQ
		Criteria existCri = sq.getCriteria();
		existCri = (existCri!=null)?existCri.and( criteria ):criteria;
		// now edit the sq with the above criteria
		sq.setCriteria( existCri );
		dobj = persistence.get( sq );
		// get the number of devices selected
		long deviceCount = 0;
		for ( Iterator itr = dobj.getRows( "Resources" ); itr.hasNext(); )
		{
			itr.next();
			deviceCount++;
		}
		return deviceCount;
	}

	/**
	 * This method returns a list of resource-id's from the given SQ Id.
	 */
	public List getAssociatedResourceIdsUsingSQForUser( Long sqId, Long loginID ) throws Exception
	{
		SelectQuery sq = QueryUtil.getSelectQuery( sqId );
		Criteria criteria = ncmUserMgmtUtil.getDeviceCriteriaForUser( loginID );
		criteria = sq.getCriteria().and( criteria );
		sq.setCriteria( criteria );
		DataObject dobj = persistence.get( sq );

		List list = new ArrayList();
		for ( Iterator itr = dobj.getRows( "Resources" ); itr.hasNext(); )
		{
			list.add( ( (Row)itr.next() ).get( "RESOURCEID" ) );
		}
		return list;
	}

	/**
	 * This is a public method to generate a User Friendly Criteria Value.
	 */
	public String getCriteriaValue( HashMap map, String columnName, String condition ) throws Exception
	{
		Criteria cri = (Criteria)map.get( columnName );
		if ( ( cri == null ) || condition.equals( "IN" ) )
		{
			return "";
		}
		String value = String.valueOf( cri.getValue() );
		boolean isDBUpdate = false;
		value = getUpdatedValue( value, condition, isDBUpdate );
		return value;
	}

	/**
	 * This is a public method to generate a User Friendly Criteria Condition.
	 */
	public String getCriteriaCondition( HashMap map, String columnName ) throws Exception
	{
		Criteria cri = (Criteria)map.get( columnName );
		if ( cri == null )
		{
			return "";
		}
		String value = String.valueOf( cri.getValue() );

		int comparator = cri.getComparator();
		switch ( comparator )
		{
			case 0:
				return "EQUAL"; // NO I18N
			case 1:
				return "NOT_EQUAL"; // NO I18N
			case 2:
			{
				String condition = "LIKE";
				if (value != null && value.length()>0)
				{
					boolean isFirstChar = value.substring( 0, 1 ).equals( "*" );
					boolean isLastChar = false;
					if ( value.length() >= 2 )
					{
						isLastChar = value.substring( value.length() - 1, value.length() ).equals( "*" );
					}
					if ( isFirstChar && !isLastChar )
					{
						condition = "ENDS_WITH"; // NO I18N
					}
					else if ( !isFirstChar && isLastChar )
					{
						condition = "STARTS_WITH"; // NO I18N
					}
				}
				return condition;
			}
			case 3:
				return "NOT_LIKE"; // NO I18N
			case 8:
				return "IN"; // NO I18N
		}
		throw new Exception( "Unknown comparator" + comparator );
	}

	/**
	 * This method returns the parameters for the device-criteria component.
	 */
	public LinkedHashMap getDeviceCriteriaParameters() throws Exception
	{
		LinkedHashMap map = new LinkedHashMap();
		map.put( "RESOURCENAME", "Host Name" );
		map.put( "ADDRESS", "IP Address" );
		map.put( "VENDORNAME", "Vendor" );
		map.put( "DISPLAYTYPE", "Device Type" );
		map.put( "SERIES", "Series" );
		map.put( "MODEL", "Model" );
		map.put( "OSVERSION", "OS Version" );
		map.put("MANAGED", "Managed"); // NO I18N
		
		String columnName1 = "[NA]";
		String columnName2 = "[NA]";
		String columnName3 = "[NA]";
		
		DataObject dObj = NCMServerUtil.getCustomColumnDetails();
		if(!dObj.isEmpty()) {
			columnName1 = (String) dObj.getFirstValue("NCMCustomColumnDetails", "COLUMNNAME1");
			columnName2 = (String) dObj.getFirstValue("NCMCustomColumnDetails", "COLUMNNAME2");
			columnName3 = (String) dObj.getFirstValue("NCMCustomColumnDetails", "COLUMNNAME3");
		}
		if ("[NA]".equalsIgnoreCase(columnName1)){
			columnName1 = I18N.getMsg("ncm.CustomColumn1", new Object[0]);
		} else {
			columnName1 = I18N.getMsg("ncm.CustomColumn1", new Object[0]) + " - " + columnName1;	// NO I18N
		}
		if ("[NA]".equalsIgnoreCase(columnName2)){
			columnName2 = I18N.getMsg("ncm.CustomColumn2", new Object[0]);
		} else {
			columnName2 = I18N.getMsg("ncm.CustomColumn2", new Object[0]) + " - " + columnName2;	// NO I18N
		}
		if ("[NA]".equalsIgnoreCase(columnName3)){
			columnName3 = I18N.getMsg("ncm.CustomColumn3", new Object[0]);
		} else {
			columnName3 = I18N.getMsg("ncm.CustomColumn3", new Object[0]) + " - " + columnName3;	// NO I18N
		}

		map.put("COLUMNVALUE1", columnName1);
		map.put("COLUMNVALUE2", columnName2);
		map.put("COLUMNVALUE3", columnName3);
		
		return map;
	}

	/**
	 * This method returns the possible conditions for the device-criteria component.
	 */
	public LinkedHashMap getDeviceCriteriaConditions() throws Exception
	{
		LinkedHashMap map = new LinkedHashMap();
		map.put( "EQUAL", "equals" );
		map.put( "NOT_EQUAL", "not equals" );
		map.put( "LIKE", "contains" );
		map.put( "NOT_LIKE", "not contains" );
		map.put( "STARTS_WITH", "starts with" );
		map.put( "ENDS_WITH", "ends with" );
		return map;
	}
}
