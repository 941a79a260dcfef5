/*
 * Holds the settings of a UI data grid: two parallel sets of column names and column models (main
 * and list), groups, URLs and display flags. Column-model getters pass through
 * updateColumnChooserDetails, which reads the user's GRID_COLUMNCHOOSER preference (a JSON object
 * keyed by grid ID) and returns copies of the models whose hidden flag follows the saved column
 * list. getVisibleColumns and getGridPageSize read preferences in the same per-grid way. Name
 * getters translate each name through I18N unless the grid is v2 with translation turned off.
 */
package com.adventnet.ncm.api;

import com.adventnet.i18n.I18N;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClientGrid {
	
	private String gridId="";
	private String apiURL="";
	private boolean remote= true;
	private String dataURL ="";
	private String timefilterParam="";
	private Boolean grouping =false;
	private Map groupingView=null;
    /**
     * Each model entry is a Map read by its keys "name", "index", "hidden" and "hidedlg".
     */
    private List colNamesList = new ArrayList();
    private List colModelList = new ArrayList();
    
    private List listColNamesList = new ArrayList();
    private List listColModelList = new ArrayList();
    private List groupList = new ArrayList();
    private List notifTable = new ArrayList();
    
    /**
     * Together with v2translateColNames, decides whether column names are returned raw or
     * translated.
     */
    private boolean v2Grid = false;
    private boolean v2translateColNames =  false;

	public List getNotifTable() {
		return notifTable;
	}
	public void setNotifTable(List notifTable) {
		this.notifTable = notifTable;
	}
	public String getTimefilterParam() {
		return timefilterParam;
	}
	public void setTimefilterParam(String timefilterParam) {
		this.timefilterParam = timefilterParam;
	}
	public String getGridId() {
		return gridId;
	}
	public void setGridId(String gridId) {
		this.gridId = gridId;
	}
	public String getApiURL() {
		return apiURL;
	}
	public void setApiURL(String apiURL) {
		this.apiURL = apiURL;
	}
	public boolean isRemote() {
		return remote;
	}
	public void setRemote(boolean remote) {
		this.remote = remote;
	}
	public String getDataURL() {
		return dataURL;
	}
	public void setDataURL(String dataURL) {
		this.dataURL = dataURL;
	}
	
	public void addListColumnName(String columnName){
		listColNamesList.add(columnName);
		
	}
	public void addListColumnModel(Map columnDetails){
		listColModelList.add(columnDetails);
	}
	
	public void addGroup(Map groupDetails) {
		groupList.add(groupDetails);
	}
	
	public List getGroupList() {
		return groupList;
	}
	public void setGroupList(List groupList) {
		this.groupList = groupList;
	}
	/**
	 * Builds a new list on each call; a name whose I18N lookup throws is left out rather than
	 * stopping the loop.
	 */
	public List getListColNamesLists() {
		List nameList = new ArrayList();
		for(Object name: listColNamesList){
		try{
			
			if(this.v2Grid && !this.v2translateColNames){
				nameList.add(String.valueOf(name));
			}else{
			nameList.add(I18N.getMsg(String.valueOf(name), new Object[0]));			
			}
		}catch(Exception e){}
		}
		return nameList;
	}
	public void setListColNamesLists(List colNamesLists) {
		listColNamesList = colNamesLists;
	}
	public List getListColModelList() {
		return updateColumnChooserDetails(listColModelList, null);
	}	
	
	public List getListColModelList(Long userId) {
		return updateColumnChooserDetails(listColModelList, userId);
	}
	
	
	
	public void setListColModelList(List colModelList) {
		this.listColModelList = colModelList;
	}

	
	
	// for another set of grid columns and names
	public void addColumnName(String columnName){
		colNamesList.add(columnName);
		
	}
	
	public void addColumnModel(Map columnDetails){
		colModelList.add(columnDetails);
	}
	
	public List getColNamesLists() {
		List nameList = new ArrayList();
		for(Object name: colNamesList){
		try{
			if(this.v2Grid && !this.v2translateColNames){
				nameList.add(String.valueOf(name));
			}else{
			nameList.add(I18N.getMsg(String.valueOf(name), new Object[0]));			
			}
		}catch(Exception e){}
		}
		return nameList;
	}
	public void setColNamesLists(List colNamesLists) {
		colNamesList = colNamesLists;
	}
	
	
	/**
	 * Maps each column's index to its name, skipping null or empty indexes; a later duplicate
	 * index overwrites an earlier one. Example: {name:"Device", index:"RESOURCENAME"} gives
	 * "RESOURCENAME" -> "Device".
	 */
	public Map getIndexNameMap(){
		 Map indexNameMap= new HashMap();
	    	for(int i=0; i < colModelList.size(); i++){
				Map columnDetails = (Map)colModelList.get(i);
				String columnName = (String)columnDetails.get("name");
				String index = (String)columnDetails.get("index");
				if(index!=null && index.length() >0)
				indexNameMap.put(index, columnName);
				
			}
	    	return indexNameMap;
	}
	
	/**
	 * When the preference has an entry for this grid, that saved array is returned in saved order,
	 * even if it is empty. Otherwise the result is the names of models whose hidden flag is null
	 * or false. Example: {"deviceGrid":["Name","IP"]} gives [Name, IP] for grid "deviceGrid".
	 */
	public List<String> getVisibleColumns(Long userId){
		
		
		String gridColDetails = NCMClientPropsUtil.getInstance().getUserPreferenceValue(userId, "GRID_COLUMNCHOOSER");
		List<String> columnList = new ArrayList<String>();
		try {
			JSONObject jsonObject = new JSONObject();
			boolean colsAdded = false;
			if (gridColDetails != null && !"".equals(gridColDetails)) {
				jsonObject = new JSONObject(gridColDetails);
				if (jsonObject != null && jsonObject.has(gridId)) {
					JSONArray json = (JSONArray) jsonObject.get(gridId);
					colsAdded = true;
					for (int i = 0; i < json.length(); i++) {
						columnList.add((String)json.get(i));
						
					}
				}
			}
			if (!colsAdded) {
				for(int i=0; i < colModelList.size(); i++){
					Map columnDetails = (Map)colModelList.get(i);
					String columnName = (String)columnDetails.get("name");
					Boolean hidden = (Boolean)columnDetails.get("hidden");
					if(hidden==null || !hidden)
					columnList.add(columnName);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return columnList;
		
	}
	
	
	/**
	 * With a non-empty saved list, returns new shallow copies of every model with hidden set by
	 * membership in that list. Example: saved ["Name"] with models Name and IP gives Name hidden
	 * false and IP hidden true. If there is no preference or the saved array is empty, the
	 * argument list itself is returned unchanged.
	 */
	private  List updateColumnChooserDetails(List colModelListArg, Long userId) {
		String gridColDetails = NCMClientPropsUtil.getInstance().getUserPreferenceValue(userId, "GRID_COLUMNCHOOSER");
		List tempList = colModelListArg;
		try {
			JSONObject jsonObject = new JSONObject();
			List columns = new ArrayList();
			if (gridColDetails != null && !"".equals(gridColDetails)) {
				jsonObject = new JSONObject(gridColDetails);
				if (jsonObject != null && jsonObject.has(gridId)) {
					JSONArray json = (JSONArray) jsonObject.get(gridId);
					for (int i = 0; i < json.length(); i++) {
						columns.add(json.get(i));
					}
				}
			}
			if (columns.size() > 0) {
				tempList = new ArrayList();
				for(int i=0; i < colModelListArg.size(); i++){
					Map columnDetails = new HashMap();
					columnDetails.putAll((Map)colModelListArg.get(i));
					String columnName = (String)columnDetails.get("name");
					// This check governs the whole if/else below, so a column with hidedlg true
					// keeps its own hidden value.
					if(columnDetails.get("hidedlg") ==null || !(Boolean)columnDetails.get("hidedlg"))
					if (columns.contains(columnName)) {
						
						columnDetails.put("hidden", false);
					} else {
						columnDetails.put("hidden", true);
					}
					tempList.add(columnDetails);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
		
	}
	
	
	/**
	 * Reads GRID_PAGE_SIZE as JSON keyed by grid ID, for example {"deviceGrid":100} gives 100;
	 * otherwise it stays at 50. If getInt fails on a non-integer value, the JSONException is
	 * caught and 50 is returned.
	 */
	public int getGridPageSize(Long userId){
		
		String gridColDetails = NCMClientPropsUtil.getInstance().getUserPreferenceValue(userId, "GRID_PAGE_SIZE");
		int pageSize = 50;
		try {
			JSONObject jsonObject = new JSONObject();
			List columns = new ArrayList();
			if (gridColDetails != null && !"".equals(gridColDetails)) {
				jsonObject = new JSONObject(gridColDetails);
				if (jsonObject != null && jsonObject.has(gridId)) {
					pageSize = jsonObject.getInt(gridId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return pageSize;
		
	}
	
	
	
	public List getColModelList(Long userId) {
		return updateColumnChooserDetails(colModelList, userId);
	}
	
	public List getColModelList() {
		return updateColumnChooserDetails(colModelList, null);
	}
	/**
	 * Setters replace the stored list reference; later changes to the caller's list show up in
	 * this grid.
	 */
	public void setColModelList(List colModelList) {
		this.colModelList = colModelList;
	}
	public boolean isV2Grid() {
		return v2Grid;
	}
	public void setV2Grid(boolean v2Grid) {
		this.v2Grid = v2Grid;
	}
	public boolean isV2translateColNames() {
		return v2translateColNames;
	}
	public void setV2translateColNames(boolean v2translateColNames) {
		this.v2translateColNames = v2translateColNames;
	}
	public Boolean getGrouping() {
		return grouping;
	}
	public void setGrouping(Boolean grouping) {
		this.grouping = grouping;
	}
	public Map getGroupingView() {
		return groupingView;
	}
	public void setGroupingView(Map groupingView) {
		this.groupingView = groupingView;
	}
	
	
	
	
	
}
