package com.adventnet.ncm.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.admin.usermgmt.UserManagementUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIKeyGenerator {

    /**
     * Lowercase hex digits indexed by nibble value; convertToString writes two of them per byte,
     * high nibble first.
     */
    private final char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    private static Logger logger = Logger.getLogger(APIUtil.class.getName());
    // Source of unpredictable input mixed into every generated key
    private static final SecureRandom random = new SecureRandom();
    /**
     * Charset used to turn the key string into digest input; if the name is not supported,
     * getBytes falls back to the platform default charset.
     */
    public String encoding = "ISO-8859-1";
    APIUtil util = null;
    
    public APIKeyGenerator() {
        try {
            // A failure here is only logged; util then stays null and every method that reads it
            // throws when called.
            util = APIUtil.getInstance();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception in getting instance of APIUtil ", ex);
        }
    }
    
    /**
     * This method to generate and store a new API Key for the user; fails if the user already has one
     * @param userName
     * @param expiresOn
     * @return the generated API Key
     */
    public String generateAPIKey(String userName,Long expiresOn) throws Exception {
        // A user holds at most one key, so a second call for the same user throws an Exception
        // with no message; use regenerateAPIKey to replace an existing key.
        if(isAPIKeyExists(userName)){              
            throw new Exception();            
        }
        long currTime=System.currentTimeMillis();
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        // Digest input is user name, millisecond time and 16 random bytes as 32 hex chars, e.g.
        // user "admin" at time 123 gives "admin_123_" followed by 32 hex chars.
        String key=userName +"_"+ currTime +"_"+ convertToString(salt);
        String apiKey = getEncryptedKey(key);
        addAPIKey(userName,apiKey,expiresOn);        
        return apiKey;
    }
    
    /**
     * Unlike generateAPIKey, there is no existence check here; updateAPIKey works on the user's
     * existing APIKey row.
     */
    public String regenerateAPIKey(String userName, Long expiresOn) throws Exception {
        
        long currTime = System.currentTimeMillis();
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        String key = userName +"_"+ currTime +"_"+ convertToString(salt);
        String apiKey = getEncryptedKey(key);
        updateAPIKey(userName, apiKey, expiresOn);
        return apiKey;
    }
     /**
     * This method to add API Key into DB for the specified user
     * @param userName
     * @param apiKey
     * @param expiresOn
     */
    private void addAPIKey(String userName, String apiKey,Long expiresOn) throws DataAccessException {        
        DataObject dataObj = new WritableDataObject();
        Row apiKeyRow = new Row("APIKey");
        apiKeyRow.set("APIKEY", apiKey);
        apiKeyRow.set("EXPIRESON", expiresOn);
        apiKeyRow.set("CREATIONTIME", System.currentTimeMillis());
        dataObj.addRow(apiKeyRow);
        Long userId = UserManagementUtil.getUserId(userName);
        Row apiKeyMapRow = new Row("APIKeytoUserMap");
        // The map row takes APIKEYID from the key row before either is stored; both rows are
        // written by the single add below.
        apiKeyMapRow.set("APIKEYID",apiKeyRow.get("APIKEYID"));
        apiKeyMapRow.set("USERNAME",userName);
        apiKeyMapRow.set("USER_ID", userId);
        dataObj.addRow(apiKeyMapRow);
        DataAccess.add(dataObj);           
    }    
   
    /**
     * This method to remove Api Key from DB for specified user
     * @param userName
     * @return always true
     */
    public boolean deleteAPIKey(String userName) throws DataAccessException { 
        // Only the APIKey row is deleted from the fetched object, and true is returned whether or
        // not the user had a key.
        DataObject dataObj=util.getAPIKeyDO(userName);
        if(!dataObj.isEmpty()){
            Row apiKeyrow=dataObj.getRow("APIKey");
            dataObj.deleteRow(apiKeyrow);
            DataAccess.update(dataObj);
        }
        return true;        
    }
    /**
     * This method to check whether user is present in DB with API KEY 
     * @param userName
     */
    public boolean isAPIKeyExists(String userName) throws DataAccessException {
        return !util.getAPIKeyDO(userName).isEmpty() ? true : false;
    }
    
    /**
     * This method to check whether user is present in DB for the provided APIKey
     * @param apiKey
     */
    public boolean isAPIKeyValid(String apiKey) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("APIKey"));
        sq.addSelectColumn(new Column("APIKey", "*"));
        sq.addSelectColumn(new Column("APIKeytoUserMap", "*"));
        sq.addJoin(new Join("APIKey", "APIKeytoUserMap",
                new String[]{"APIKEYID"}, new String[]{"APIKEYID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(new Column("APIKey", "APIKEY"), apiKey, QueryConstants.EQUAL));
        return !DataAccess.get(sq).isEmpty();
    }
    
    /**
     * This method to update the existing KEY with new key for the specified User
     * @param userName
     * @param apiKey
     * @param expiresOn
     */
    private void updateAPIKey(String userName, String apiKey,Long expiresOn) throws DataAccessException {
        DataObject dataObj = util.getAPIKeyDO(userName);
        // Only the key and expiry are overwritten; CREATIONTIME keeps the value set by addAPIKey.
        Row apiKeyRow=dataObj.getRow("APIKey");
        apiKeyRow.set("APIKEY",apiKey);
        apiKeyRow.set("EXPIRESON",expiresOn);
        dataObj.updateRow(apiKeyRow);
        DataAccess.update(dataObj);    
    }
    
    /**
     * Returns the MD5 digest of key as 32 lowercase hex chars; the same input and encoding always
     * give the same result.
     */
    public String getEncryptedKey(String key) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update( getBytes(key) );
        return convertToString(md.digest());
    }
    
    /**
     * Reads exactly the first 16 bytes: shorter input throws ArrayIndexOutOfBoundsException and
     * longer input is cut off. Both callers pass 16 bytes, the salt or an MD5 digest. Example:
     * byte 0xA5 becomes "a5".
     */
    private String convertToString( byte[] digest ) {
        char[] toReturn = new char[32];
	for ( int i = 0; i < 16; i++) {
	    int low = digest[i] & 0x0F;
            int high = (digest[i] & 0xF0) >> 4;
	    toReturn[ i * 2 ] = hex[high];
	    toReturn[ i * 2 + 1 ] = hex[low];
	}

	return String.valueOf(toReturn);
}
    private byte[] getBytes(String in) {
        try {
            return in.getBytes(encoding);
        } catch(Exception e) {
            return in.getBytes();
        }
    }
}
