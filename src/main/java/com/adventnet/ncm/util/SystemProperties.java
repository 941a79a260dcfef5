/*
 * Caches client and server property values held by NCMClientPropsUtil, shared across the process
 * through one lazily created instance. Reads check the in-memory map first and fetch values that
 * are not cached. Writes go to the store first and reach the cache only if the store reports
 * success. The class also holds custom column labels for devices and for tags, each loaded from
 * the database on first request unless set earlier. In addition it keeps cipher suite, key
 * exchange and HMAC arrays only in memory, and reads an operator flag from JVM system properties.
 */
package com.adventnet.ncm.util;

import com.adventnet.i18n.I18N;
import com.adventnet.ncm.api.NCMAPIDBUtil;
import com.adventnet.ncm.api.NCMClientPropsUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Singleton cache for system properties.
 * 
 * <p>
 * <b>Usage:</b>
 * 
 * <pre>
 * // Set a new property or modify an existing property.
 * SystemProperties.getInstance().put(&quot;SysLogPort&quot;, &quot;162&quot;);
 * 
 * // Get the value of the property.
 * SystemProperties.getInstance().get(&quot;SysLogPort&quot;);
 * </pre>
 * 
 */
public class SystemProperties{

    public static final String ADD_DEVICE_AFTER_DISCOVERY_STRING    = "ncm.discovery.autoAdd";
    public static final String SCP_PASSWORD_CHANGED="ncm.scp.password.changed";

    public static final String PROXY_HOST    = "PROXY_HOST";
    public static final String PROXY_PORT                  = "PROXY_PORT";
    public static final String PROXY_USERNAME              = "PROXY_USERNAME";
    public static final String PROXY_PASSWORD              = "PROXY_PASSWORD";
    public static final String DIRECT_CONNECTION_TO_INTERNET = "DIRECT_CONNECTION_TO_INTERNET";
    
    /**
     * Single get never caches null values, but get(String[]) can store a null value for a name.
     * Later single gets then return that null without querying again.
     */
    private HashMap<String, String> configs = null;
    private HashMap<String, String> customColumns = null;
    private HashMap<String, String> tagcustomColumns = null;
    /**
     * These flags become true only after a load or a setter call succeeds. After a failed load the
     * next getter tries again.
     */
    private boolean customColumnInitialized = false;
    private boolean tagcustomColumnInitialized = false;
    private static final Logger LOGGER = Logger.getLogger(SystemProperties.class.getName());

    private String[] supportedCipherSuits = null;
    private String[] supportedKeyExchanges = null;
    private String[] supportedHMacs = null;

    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static SystemProperties instance = null;

    private SystemProperties(){
        configs = new HashMap<String, String>();
    }

    /**
     * Gets the proper Instance of SystemProperties.
     * 
     * @return The SystemProperties instance of SystemProperties
     */
    public static SystemProperties getInstance(){

        if( instance == null ){
            instance = new SystemProperties();
        }

        return instance;
    }

    /**
     * To get a property or system configuration value.
     * 
     * @param propertyName The property name
     * @return Property value
     */
    public String get( String propertyName ){

        String propertyValue = null;

        // A cached key is served directly, even when its value is null.
        if( configs.containsKey( propertyName ) ){
            return configs.get( propertyName );
        }

        try{

            propertyValue = NCMClientPropsUtil.getInstance().getClientPropertyValue( propertyName );

            // Null results are not cached, so an absent property is queried again on every call.
            if( propertyValue == null )
                return null;

            else{
                configs.put( propertyName, propertyValue );
            }
        }
        catch( Exception exc ){
            LOGGER.log(Level.SEVERE, "Exception occured while fetching property value: ", exc);
            // A failed lookup returns null, just like an absent property, so callers cannot tell
            // the two apart.
            return null;
        }
        return configs.get( propertyName );
    }

    /**
     * To get a property or system configuration value.
     * 
     * @param propertyName The property name
     * @param defaultValue Default value of the property 
     * @return Property value
     */
    public String get( String propertyName, String defaultValue ){

        String propertyValue = null;
        propertyValue = get( propertyName );
        // The default is also returned when the lookup threw, because the single get returns null
        // in that case.
        if( propertyValue == null ){
            propertyValue = defaultValue;
        }
        return propertyValue;
    }

    /**
     * To set a property or system configuration value.
     * 
     * @param propertyName The property name
     * @param propertyValue The property value
     * @return Whether the property was updated
     */
    public boolean put( String propertyName, String propertyValue ){
        try{
            // The store is updated first, so the cache never holds a value the store refused.
            boolean status = NCMClientPropsUtil.getInstance().updateClientProperty( propertyName, propertyValue );
            if( status == false ){
                return status;
            }
            configs.put( propertyName, propertyValue );
            return true;
        } catch (Exception exc) {
            LOGGER.log(Level.SEVERE, "Exception occured while updating property value: ", exc);
            return false;
        }
    }

    /**
     * Returns a new map, so changes to it do not affect the cache.
     */
    public HashMap<String, String> get( String[] properties ){

        HashMap<String, String> returnMap = new HashMap<String, String>();

        // When the cache is empty, the whole cache is replaced by the store's batch result for
        // these names. Names missing from that result are then also missing from the returned map.
        if( configs.size() == 0 ){
            configs = NCMClientPropsUtil.getInstance().getClientServerProperties( properties );
            for( String propertyName : configs.keySet() ){
                returnMap.put( propertyName, configs.get( propertyName ) );
            }
        }
        else{
            String propertyValue = null;

            for( String propertyName : properties ){
                if( !configs.containsKey( propertyName ) ){
                    // Each missing name is fetched on its own. A null result is still stored and
                    // returned under that name.
                    propertyValue = NCMClientPropsUtil.getInstance().getClientPropertyValue( propertyName );
                    configs.put( propertyName, propertyValue );
                }
                returnMap.put( propertyName, configs.get( propertyName ) );
            }
        }

        return returnMap;
    }

    public boolean put( HashMap<String, String> configurations ){

        try{

            // If the store reports failure or throws, no entry of the cache is changed.
            boolean status = NCMClientPropsUtil.getInstance().updateClientServerProperties( configurations );

            if( status == false ){
                return status;
            }
            for( String propertyName : configurations.keySet() ){
                configs.put( propertyName, configurations.get( propertyName ) );
            }
            return true;
        }
        catch( Exception exc ){
            LOGGER.log(Level.SEVERE, "Exception occured while updating system configuration: ", exc);
            return false;
        }
    }

    public String[] getSupportedCipherSuits(){
        // The array is returned as is, not copied, and the setters store the caller's array the
        // same way, so all callers share it.
        return supportedCipherSuits;
    }

    public void setSupportedCipherSuits(String[] supportedCipherSuits){
        this.supportedCipherSuits = supportedCipherSuits;
    }

    public String[] getSupportedKeyExchanges(){
        return supportedKeyExchanges;
    }

    public void setSupportedKeyExchanges(String[] supportedKeyExchanges){
        this.supportedKeyExchanges = supportedKeyExchanges;
    }

    public String[] getSupportedHMacs(){
        return supportedHMacs;
    }

    public void setSupportedHMacs(String[] supportedHMacs){
        this.supportedHMacs = supportedHMacs;
    }

    public HashMap<String, String> getCustomColumnNames(){
        if(!customColumnInitialized){
            initializeCustomColumns();
        }
        return customColumns;
    }

    public HashMap<String, String> getTagCustomColumnNames(){
        if(!tagcustomColumnInitialized){
            initializeTagCustomColumns();
        }
        return tagcustomColumns;
    }

    /**
     * Fills the three fixed keys ncm.CustomColumn1 to ncm.CustomColumn3. An empty table gives
     * localized default labels; otherwise the values come from the NCMTagCustomColumnDetails row.
     */
    private void initializeTagCustomColumns() {
        tagcustomColumns = new HashMap();
        try{
            DataObject dobj = NCMAPIDBUtil.getInstance().getTagCustomColumnDObj();
            if(dobj.isEmpty()){
                tagcustomColumns.put("ncm.CustomColumn1", I18N.getMsg("jsp.customcolumn.CustomColumn1"));
                tagcustomColumns.put("ncm.CustomColumn2", I18N.getMsg("jsp.customcolumn.CustomColumn2"));
                tagcustomColumns.put("ncm.CustomColumn3", I18N.getMsg("jsp.customcolumn.CustomColumn3"));
            }
            else {
                Row customColumnRow = dobj.getRow("NCMTagCustomColumnDetails");
                tagcustomColumns.put("ncm.CustomColumn1", (String) customColumnRow.get("COLUMNNAME1"));
                tagcustomColumns.put("ncm.CustomColumn2", (String) customColumnRow.get("COLUMNNAME2"));
                tagcustomColumns.put("ncm.CustomColumn3", (String) customColumnRow.get("COLUMNNAME3"));
            }
            tagcustomColumnInitialized = true;
        } catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Error while getting tag custom column names, ", ex);
            // On failure the map may be empty or partly filled and the flag stays false, so the
            // next call reloads.
            return;
        }
    }
    
    /**
     * When the table is empty, the map stays empty, with no default labels, and is still marked as
     * initialized.
     */
    private void initializeCustomColumns()
    {
        customColumns = new HashMap();
        try
        {
            DataObject dObj = NCMServerUtil.getCustomColumnDetails();
            if(!dObj.isEmpty())
            {
                String columName1 = (String)dObj.getFirstValue("NCMCustomColumnDetails","COLUMNNAME1");
                String columName2 = (String)dObj.getFirstValue("NCMCustomColumnDetails","COLUMNNAME2");
                String columName3 = (String)dObj.getFirstValue("NCMCustomColumnDetails","COLUMNNAME3");

                customColumns.put("ncm.CustomColumn1",columName1);
                customColumns.put("ncm.CustomColumn2",columName2);
                customColumns.put("ncm.CustomColumn3",columName3);
            }
            customColumnInitialized = true;
        }catch (Exception ex)
        {
            // The flag stays false here, so the next getCustomColumnNames call tries the load
            // again.
            ex.printStackTrace();
        }
    }

    public void setCustomColumnNames(String columnName1, String columnName2, String columnName3)
    {
        // Marking the map as initialized stops a later getter from overwriting these names with
        // values from the database. The names are kept only in memory.
        if(!customColumnInitialized)
        {
            customColumns = new HashMap<String, String>();
            customColumnInitialized = true;
        }
        customColumns.put("ncm.CustomColumn1",columnName1);
        customColumns.put("ncm.CustomColumn2",columnName2);
        customColumns.put("ncm.CustomColumn3",columnName3);
    }

    public void setTagCustomColumnNames(String columnName1, String columnName2, String columnName3) {
        if(!tagcustomColumnInitialized) {
            tagcustomColumns = new HashMap<String, String>();
            tagcustomColumnInitialized = true;
        }
        tagcustomColumns.put("ncm.CustomColumn1",columnName1);
        tagcustomColumns.put("ncm.CustomColumn2",columnName2);
        tagcustomColumns.put("ncm.CustomColumn3",columnName3);
    }

    
   public boolean isRestrictAddConfiglet(){
        // Boolean.valueOf gives true only for the text "true" in any case, and the default is
        // false when the JVM property is not set.
        boolean restrictAddConfiglet=Boolean.valueOf(System.getProperty("NCM_OPERATOR_RESTRICT_ADD_CONFIGLET", "false"));
        return restrictAddConfiglet;
    }
}
