/*
 * Adds select columns and joins to a query the caller owns, so device reports can fetch a
 * resource's primary IPv4 address, device template, personality and vendor. Each method changes
 * the given SelectQueryImpl in place and returns nothing; the caller then runs the query.
 * getResourceIpAddress and joinResourcesWithDeviceTemplate join from Resources, so that table must
 * already be in the query. getDevicePersonality and getDeviceVendor join from NCMDeviceTemplate,
 * so they need joinResourcesWithDeviceTemplate to have been applied first. Every join is an inner
 * join, so each added step can only narrow the result set.
 */
package com.adventnet.ncm.reporting.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;

public class ReportUtils {

    private static ReportUtils reportUtils = null;
    
    private ReportUtils()
    {
    }

    /**
     * Get Columns - Resource ID , primary interface IPv4 address
     */
    public void getResourceIpAddress( SelectQueryImpl queryImpl ){
    	// One Column variable is reused for each select column, since the query keeps each column
    	// when addSelectColumn is called.
    	Column column = null;
    	 
    	column = new Column( "NEComponent" , "RESOURCEID" );
        queryImpl.addSelectColumn(column);
    	column = new Column( "NEComponent" , "NETWORKELEMENTID" );
        queryImpl.addSelectColumn(column);
        
    	column = new Column( "NEInterface" , "RESOURCEID" );
        queryImpl.addSelectColumn(column);
        column = new Column( "NEInterface" , "ISPRIMARY" );
        queryImpl.addSelectColumn(column);
        column = new Column( "NEInterface" , "NEINTERFACEADDRESSID" );
        queryImpl.addSelectColumn(column);
    	
        column = new Column( "IPv4Address" , "ADDRESSID" );
        queryImpl.addSelectColumn(column);
        column = new Column( "IPv4Address" , "ADDRESS" );
        queryImpl.addSelectColumn(column);
        
        // Components are matched to the network element through NETWORKELEMENTID. Their interfaces
        // are then keyed by the component's own RESOURCEID.
        Join join = new Join("Resources","NEComponent",new String[] {"RESOURCEID"},new String[] {"NETWORKELEMENTID"},Join.INNER_JOIN);
        // Inner joins mean a resource with no component, interface or IPv4 row drops out of the
        // results entirely rather than showing an empty address.
        queryImpl.addJoin(join);
        join = new Join("NEComponent","NEInterface",new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);
        join = new Join("NEInterface","IPv4Address",new String[] {"NEINTERFACEADDRESSID"},new String[] {"ADDRESSID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);
        // The primary-interface filter is ANDed onto any criteria the caller already set, so
        // existing filters are kept.
        Criteria criteria = queryImpl.getCriteria();
        // Only interfaces flagged primary survive, so a device whose interfaces are all
        // non-primary yields no row at all. A device with several primary interfaces yields one
        // row for each of them.
        Criteria neInterfaceCriteria = new Criteria(new Column("NEInterface","ISPRIMARY"), new Boolean(true), QueryConstants.EQUAL);
        if( criteria == null ){ 
        	criteria = neInterfaceCriteria;
        }else{
        	criteria = criteria.and(neInterfaceCriteria);
        }
        queryImpl.setCriteria(criteria);
    }

    /**
     * Get Column - Resource ID , Device TemplateId
     */
    public void joinResourcesWithDeviceTemplate( SelectQueryImpl queryImpl ){
    	// Both the resource id and the template id are selected here so later joins and the caller
    	// can read the template link from each row.
    	Column column = new Column( "NCMResourcesInfo" , "RESOURCEID");
        queryImpl.addSelectColumn(column);
    	column = new Column( "NCMResourcesInfo" , "DEVICETEMPLATEID");
        queryImpl.addSelectColumn(column);
        
        // Resources without an NCMResourcesInfo row, or whose template id has no NCMDeviceTemplate
        // row, are filtered out by these inner joins.
        Join join = new Join("Resources", "NCMResourcesInfo",new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);
        
    	column = new Column( "NCMDeviceTemplate" , "DEVICETEMPLATEID");
        queryImpl.addSelectColumn(column);
        
        join = new Join("NCMResourcesInfo","NCMDeviceTemplate",new String[] {"DEVICETEMPLATEID"},new String[] {"DEVICETEMPLATEID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);
    }

    /**
     * Get Column -- DeviceTemplateId , PersonalityId , Personality Name
     */
    public void getDevicePersonality( SelectQueryImpl queryImpl ){
    	Column column = new Column( "NCMDevicePersonality" , "DEVICETEMPLATEID");
        queryImpl.addSelectColumn(column);
    	column = new Column( "NCMDevicePersonality" , "PERSONALITYID");
        queryImpl.addSelectColumn(column);
        
    	column = new Column( "NCMPersonality" , "PERSONALITYID");
        queryImpl.addSelectColumn(column);
    	column = new Column( "NCMPersonality" , "PERSONALITYNAME");
        queryImpl.addSelectColumn(column);

        // A template mapped to several personalities produces one result row per personality,
        // repeating the resource and template columns on each.
        Join join = new Join("NCMDeviceTemplate","NCMDevicePersonality",new String[] {"DEVICETEMPLATEID"},new String[] {"DEVICETEMPLATEID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);
        join = new Join("NCMDevicePersonality","NCMPersonality",new String[] {"PERSONALITYID"},new String[] {"PERSONALITYID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);
        
    }
    
    /**
     * Get Columns- DeviceTemplate ID , Vendor ID , Vendor Name
     */
    public void getDeviceVendor( SelectQueryImpl queryImpl ){
    	Column column = new Column( "NCMVendorDevice" , "DEVICETEMPLATEID");
        queryImpl.addSelectColumn(column);
    	column = new Column( "NCMVendorDevice" , "VENDORID");
        queryImpl.addSelectColumn(column);
        
        column = new Column( "NCMVendor" , "VENDORID");
        queryImpl.addSelectColumn(column);
        column = new Column( "NCMVendor" , "VENDORNAME");
        queryImpl.addSelectColumn(column);

        // As with personalities, each vendor mapping for a template adds a row, and templates with
        // no vendor mapping remove the resource from the results.
        Join join = new Join("NCMDeviceTemplate","NCMVendorDevice",new String[] {"DEVICETEMPLATEID"},new String[] {"DEVICETEMPLATEID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);
        join = new Join("NCMVendorDevice","NCMVendor",new String[] {"VENDORID"},new String[] {"VENDORID"},Join.INNER_JOIN);
        queryImpl.addJoin(join);

    }
    
    /**
     * Lazily creates one shared instance; the private constructor leaves this as the only way to
     * get one.
     */
    public static ReportUtils getInstance()
    {
        if( reportUtils == null ){
            reportUtils = new ReportUtils();
        }
        return reportUtils;
    }
}
