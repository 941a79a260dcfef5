/*
 * Keeps, for each AD domain and filter, which devices or device groups an NCM user scope covers,
 * stored through ADCredentialHandler under module type 4. Incoming parameter maps are flattened by
 * addNCMADDomainProps, parsed by doWithNCMADResources into Long arrays, and routed to an add or to
 * an update that deletes the old entry and restores it if the new store fails. Reads turn the
 * stored streams into Long arrays keyed by category 1 (specific devices) or 2 (device group).
 * getNCMDeviceList then splits them into selected and remaining maps for a chooser.
 * deleteDevicesFromADAuth strips removed IDs from every stored entry of a category.
 */
package com.adventnet.ncm.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.components.devicechooser.DeviceChooserUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.opmanager.server.ADCredentialHandler;
import com.calvodex.opmanager.server.ADScopeHandler;

import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMADCredentialHandler implements ADScopeHandler {
	/**
	 * Volatile so the unlocked null check in getInstance sees a fully built instance published by
	 * another thread.
	 */
	private static volatile NCMADCredentialHandler instance = null;
    private static final Logger LOGGER = Logger.getLogger(NCMADCredentialHandler.class.getName());
    public static final int NCM_SPECIFIC_DEVICES = 1;
	public static final int NCM_DEVICE_GROUP = 2;
    
    public static NCMADCredentialHandler getInstance() {        
        if (instance == null) {
            synchronized (NCMADCredentialHandler.class) {
                // Re-checked under the lock so two threads that both saw null still share one
                // instance.
                instance = instance == null ? new NCMADCredentialHandler() : instance;
            }
        }
        return instance;
    }
    
    /**
     * Any failure from storing is logged and swallowed here, so callers, including the rollback in
     * updateNCMADAuthconfig, never see it.
     */
    public void addNCMADAuthConfig(long domainID, long privilege, long filterID, Long[] deviceGroup, Long[] specificDev) throws Exception{
		try{
			storeNCMADAuthConfig(domainID, filterID, deviceGroup, specificDev);
		}catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMADCredentialHandler -> addNCMADAuthConfig ",e);
        }
    }
    
    @Override
    public void addADAuthConfig(final Map paramsMap, final long domainId, final List filterIds) throws Exception {
    	updateNCMADGroups(paramsMap, domainId, filterIds);
    }
    
    /**
     * With a filter list, the same NCMADResources map is applied once per filter ID. With a null
     * list, it is applied only when loginType is 1, using filter -1. Otherwise nothing is stored.
     * A missing loginType unboxes null, and the resulting exception is logged.
     */
    public void updateNCMADGroups(final Map paramsMap, final long domainId, final List filterIds) throws Exception {
    	long filterId=-1l;
    	try {
    		if(filterIds != null ){
	    		for (final Iterator iter = filterIds.iterator(); iter.hasNext();) {
					// Each element must be a Long; any other type throws, is logged, and skips the
					// remaining filters.
					filterId = (Long) iter.next();
					addNCMADDomainProps((HashMap) paramsMap.get("NCMADResources"),domainId,filterId);
    			}
			}else if(((Integer) paramsMap.get("loginType")) == 1){
    			addNCMADDomainProps((HashMap) paramsMap.get("NCMADResources"),domainId,filterId);
    		}
        }
        catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMADCredentialHandler -> updateNCMADGroups ",e);
        }
    }

    public void updateADAuthConfig(Map paramsMap, long domainId, long filterID) throws Exception{
        addNCMADDomainProps((Map)paramsMap.get("NCMADResources"), domainId, filterID);
    }
    
    /**
     * The operation value picks the path: "modify" sets editField, "add" sets addField, and any
     * other value sets neither, so doWithNCMADResources then stores nothing.
     */
    public void addNCMADDomainProps(final Map adDetails, final long domainId,final long filterID) throws Exception {
    	final HashMap map = new HashMap();
    	// Read outside the try, so a null adDetails map throws straight to the caller instead of
    	// being logged.
    	String operation = (String) adDetails.get("operation");
    	try{
			map.put("filterID", Long.valueOf(filterID));
			map.put("privilege", adDetails.get("privilege"));
			map.put("AD_ID", Long.valueOf(domainId));
			map.put("ncmAllDevices", adDetails.get("ncmAllDevices"));
			map.put("ncmDeviceGroups", adDetails.get("ncmDeviceGroups"));
			map.put("ncmDevices", adDetails.get("ncmDevices"));
			if(operation.equalsIgnoreCase("modify")) {
				map.put("editField", "true");
			}else if(operation.equalsIgnoreCase("add")) {
				map.put("addField", "true");
			}
			doWithNCMADResources(map);
    	}catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMADCredentialHandler -> addNCMADDomainProps ",e);
        }
    }
    
    public void doWithNCMADResources(final HashMap devMap) throws Exception{
    	try{
			// Both lists arrive as comma-separated ID strings such as "5,7", and a missing list
			// becomes a null array.
			final Long[] deviceGroups = getAsLongArray((String) devMap.get("ncmDeviceGroups"));
			final Long[] devices = getAsLongArray((String) devMap.get("ncmDevices"));
			// addField is checked first. Since addNCMADDomainProps sets only one flag, at most one
			// branch runs.
			if("true".equalsIgnoreCase((String) devMap.get("addField"))){
				getInstance().addNCMADAuthConfig(((Long) devMap.get("AD_ID")).longValue(), ((Long) devMap.get("privilege")).longValue(), ((Long) devMap.get("filterID")).longValue(), deviceGroups, devices);
			}else if("true".equalsIgnoreCase((String) devMap.get("editField"))){
				getInstance().updateNCMADAuthconfig(((Long) devMap.get("AD_ID")).longValue(), ((Long) devMap.get("privilege")).longValue(), ((Long) devMap.get("filterID")).longValue(), deviceGroups, devices);
			}
    	}catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMADCredentialHandler -> doWithNCMADResources ",e);
        }
    }
    
    /**
     * Splits on commas and parses each piece, so "5,7" becomes [5, 7]. Spaces are not trimmed, so
     * " 7" throws NumberFormatException, and an empty string also throws because split yields one
     * empty piece.
     */
    private Long[] getAsLongArray(final String values) throws Exception{
		if(values == null){
			return null;
		}
		final String[] stringId = values.split(",");
		final Long[] idArray = new Long[stringId.length];
		for(int i=0;i<stringId.length;i++){
			idArray[i] = Long.valueOf(stringId[i]);
		}
		return idArray;
	}
    
    /**
     * Replaces the stored entry for one domain and filter. If storing the new arrays throws, the
     * old arrays are written back and the exception is rethrown.
     */
    public void updateNCMADAuthconfig(final long domainID, final long privilege, final long filterID, final Long[] deviceGroup, final Long[] specificDev) throws Exception{
		// The old config must be read before the delete below, because the delete removes the only
		// copy the rollback can restore.
		final HashMap oldConfig = getNCMADAuthConfig(ADCredentialHandler.getInstance().getADAuthConfig(domainID, filterID, 4));
		ADCredentialHandler.getInstance().deleteADAuthConfig(domainID, filterID);
		try{
			storeNCMADAuthConfig(domainID, filterID, deviceGroup, specificDev);
		}catch (final Exception e) {
			addNCMADAuthConfig(domainID, privilege, filterID, (Long[]) oldConfig.get("ncmDeviceGroups"), (Long[]) oldConfig.get("ncmDevices"));
			throw e;
		}
    }
    
    /** Specific devices win: deviceGroup is stored only when specificDev is null, and nothing when both are. */
    private void storeNCMADAuthConfig(long domainID, long filterID, Long[] deviceGroup, Long[] specificDev) throws Exception{
		if(specificDev != null) {
			ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 4, NCM_SPECIFIC_DEVICES, specificDev);
		}else if(deviceGroup != null) {
			ADCredentialHandler.getInstance().addADAuthConfig(domainID, filterID, 4, NCM_DEVICE_GROUP, deviceGroup);
		}
    }

    /**
     * The array-returning reader for a domain and filter: the result holds ncmDevices and/or
     * ncmDeviceGroups as Long arrays, and is empty when nothing is stored.
     */
    public Map getNCMADAuthConfig(final Long domainID, final long filterID) throws Exception{
    	final Map deviceCategory = getNCMADAuthConfig(ADCredentialHandler.getInstance().getADAuthConfig(domainID.longValue(), filterID, 4));
    	return deviceCategory;
    }
    
    public Map getDomainGroup(final Long domainID, final long filterID) throws Exception{
    	final Map map = getNCMADAuthConfig(domainID, filterID);
    	return getNCMDeviceList(map);
    }
    
	/**
	 * Each entry maps a category Integer to an ObjectInputStream holding one Long[]. Category 1
	 * fills ncmDevices, 2 fills ncmDeviceGroups, and other categories are read but dropped. A null
	 * input gives an empty map. An exception ends the loop and returns whatever was collected.
	 */
	private HashMap getNCMADAuthConfig(final HashMap map) throws Exception{
		final HashMap returnMap = new HashMap();
		try{
			if(map != null){
				ObjectInputStream stream = null;
				Long devices[] = null;
				final Iterator it = map.entrySet().iterator();
				while(it.hasNext()){
					try{
						final Map.Entry pair = (Map.Entry)it.next();
						final int category = ((Integer) pair.getKey()).intValue();
						stream = (ObjectInputStream) pair.getValue();
						devices = stream != null ? (Long[]) stream.readObject() : null;
						switch(category){
						case NCM_SPECIFIC_DEVICES:
							returnMap.put("ncmDevices", devices);
							break;
						case NCM_DEVICE_GROUP:
							returnMap.put("ncmDeviceGroups", devices);
							break;
						}
					}
					finally{
						if(stream != null){
							stream.close();
						}
					}
				}
			}
		}
		catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMADCredentialHandler -> getNCMADAuthConfig ",e);
        }
		return returnMap;
	}
    
    /**
     * Host lists are loaded for user ID 1, and only public device groups are listed. Specific
     * devices are checked before groups, so an entry holding both is shown as specific devices. If
     * neither is present, everything is reported as remaining.
     */
    public Map getNCMDeviceList(final Map map) {
        final HashMap selectedHostMap = new HashMap();
        HashMap unselectedHostMap = new HashMap();
        final HashMap adminMap = new HashMap();
        final Map toRet = new HashMap();
        final Map selectedGroup = new HashMap();
        boolean isDeviceGroupSelected = false;
        boolean isSpecificDevice = false;
        try {
            adminMap.put("SHOW_ONLY_PUBLIC_DEVICE_GROUP", Boolean.TRUE);
            HashMap dg_map = new HashMap();
            final HashMap allHostMap = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(Long.valueOf("1"));
            dg_map = RESTApiQueryUtil.getInstance().getAllDeviceGroupsForUser(adminMap);
            // Copied before the removal below, because remainingGroup is the same map object as
            // DG_INFO and loses the selected group, while this copy keeps the full list.
            final HashMap all_dg_map = new HashMap((HashMap)dg_map.get("DG_INFO"));
            HashMap remainingGroup = new HashMap();
            remainingGroup = (HashMap)dg_map.get("DG_INFO");
            if (map.get("ncmDevices") != null) {
                final Long[] deviceIds = (Long[])map.get("ncmDevices");
                isSpecificDevice = true;
                // Keys are resource IDs as strings, matching getResNameFromResId.
                selectedHostMap.putAll(getResNameFromResId(deviceIds));
                unselectedHostMap = DeviceChooserUtil.getInstance().getUnSelectedHostInfo(allHostMap, selectedHostMap);
            }
            else if (map.get("ncmDeviceGroups") != null) {
                final Long[] dgIDs = (Long[])map.get("ncmDeviceGroups");
                isDeviceGroupSelected = true;
                // Only the first group ID is used. Group keys are ID strings, so 12 is looked up
                // as "12"; a group absent from the public list maps to null. An empty array
                // throws, and the error is logged with toRet still empty.
                selectedGroup.put(dgIDs[0], (String) remainingGroup.remove(dgIDs[0].toString()));
                // selectedHostMap is empty in this branch, so the unselected hosts are computed
                // against no selection.
                unselectedHostMap = DeviceChooserUtil.getInstance().getUnSelectedHostInfo(allHostMap, selectedHostMap);
            }
            // The two flag keys differ in case ("isSpecificDevice" and "IsDeviceGroupSelected"),
            // and readers must use them exactly.
            toRet.put("isSpecificDevice", Boolean.valueOf(isSpecificDevice));
            toRet.put("IsDeviceGroupSelected", Boolean.valueOf(isDeviceGroupSelected));
            if (isSpecificDevice || isDeviceGroupSelected) {
                toRet.put("Additional", all_dg_map);
                toRet.put("selectedGroup", selectedGroup);
                toRet.put("remainingGroup", remainingGroup);
                toRet.put("selectedDevices", selectedHostMap);
                toRet.put("remainingDevices", unselectedHostMap);
            }
            else {
                toRet.put("selectedGroup", new HashMap());
                toRet.put("remainingGroup", all_dg_map);
                toRet.put("selectedDevices", new HashMap());
                toRet.put("remainingDevices", allHostMap);
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMADCredentialHandler -> getNCMDeviceList : ", e);
        }
        return toRet;
    }
    
	/**
	 * Looks up NCMDevices rows whose RESOURCEID is in resIds and maps each ID, as a string, to its
	 * RESOURCENAME. IDs with no row are simply absent, and a query failure is logged and returns
	 * an empty or partial map.
	 */
	public HashMap getResNameFromResId(final Long [] resIds) throws Exception{
		HashMap map=new HashMap();
		try {
			SelectQuery sq = new SelectQueryImpl(new Table("NCMDevices"));
			sq.addSelectColumn(new Column("NCMDevices","RESOURCEID"));
			sq.addSelectColumn(new Column("NCMDevices","RESOURCENAME"));
			
			Criteria criteria = new Criteria(new Column("NCMDevices","RESOURCEID"), (Object)resIds, QueryConstants.IN);
			sq.setCriteria(criteria);

			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			DataObject dObj = persistence.get(sq);
			
			Row row = null;
			
			if(!dObj.isEmpty()) {
				Iterator itr = dObj.getRows("NCMDevices");
				
				while(itr.hasNext()) {
					row = (Row)itr.next();
					String resId = row.get("RESOURCEID").toString();
					String resName = (String)row.get("RESOURCENAME");
					map.put(resId,resName);
				}
			}
		}
		catch(Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMADCredentialHandler -> getResourceIdfromName ",e);
		}
		return map;
	}
	
	/**
	 * Joins IDs with commas, as the inverse of getAsLongArray: [5, 7, 9] gives "5,7,9", [5] gives
	 * "5", and null or an empty array gives "".
	 */
	public String getDeviceIdsAsString(final Long[] deviceIds) {
		final StringBuilder devices = new StringBuilder();
		try{
			if(deviceIds != null){
				if(deviceIds.length == 1){
					devices.append(deviceIds[0]);
				}else{
					for(int i=0;i<deviceIds.length;i++){
						if(i == deviceIds.length-1){
							devices.append(deviceIds[i]);
						}else{
							devices.append(deviceIds[i]+",");
						}
					}
				}
			}
		}catch(Exception e){
            LOGGER.log(Level.SEVERE, "::: Exception in NCMADCredentialHanlder -> getDeviceIdsAsString : ", e);
        }
		return devices.toString();
	}
    
	/*
	 * Used to remove the deleted devices from all AD configurations.
	 */
	public void deleteDevicesFromADAuth(final List removeList, final int deviceCategory) throws Exception{
		ObjectInputStream stream = null;
		try{
			final ArrayList<HashMap<Long, HashMap>> list = ADCredentialHandler.getInstance().getADAuthConfig(4, deviceCategory);
			for(final HashMap<Long, HashMap> entry : list){
				for(final Map.Entry<Long, HashMap> map : entry.entrySet()){
					final long adId = map.getKey().longValue();
					final HashMap adDetails = map.getValue();
					stream = (ObjectInputStream) adDetails.get("groupIds");
					Long[] devices = stream != null ? (Long[])stream.readObject() : null;
					// Closed and nulled right away so the finally block does not close it a second
					// time, and only a stream left open by an exception gets closed there.
					if(stream != null){
						stream.close();
						stream = null;
					}
					Long filterId = (Long)adDetails.get("filterID");
					// The category written back comes from the stored entry rather than from the
					// deviceCategory argument.
					final int category = ((Integer)adDetails.get("category")).intValue();
					// Entries with no stored array are left untouched.
					if(devices != null){
						final ArrayList<Long> deviceList  = new ArrayList<Long>(Arrays.asList(devices));
						if(!removeList.isEmpty()){
							deviceList.removeAll(removeList);
						}
						devices = deviceList.toArray(new Long[0]);
						if(filterId == null){
							// A missing filter becomes -1, the same value updateNCMADGroups uses
							// when no filter list is given.
							filterId = -1l;
						}
						ADCredentialHandler.getInstance().updateADAuthConfig(adId, filterId, 4, category, devices);
					}
				}
			}
		}catch (final Exception e) {
            LOGGER.log(Level.SEVERE, "::: Exception in NCMADCredentialHandler -> deleteDevicesFromADAuth ",e);
        }finally{
			if(stream != null){
				stream.close();
			}
		}
	}
}
