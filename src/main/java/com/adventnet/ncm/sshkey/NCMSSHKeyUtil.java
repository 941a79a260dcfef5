/*
 * Imports, stores, looks up and deletes SSH keys, which are kept in the NCMSSHPrivPubKeys table
 * and linked to resources through NCMResourceSSHKeyMapping. A single lazily created instance holds
 * persistence handles that init fills in. importSshKey checks the request parameters and reads the
 * uploaded file through getFileInputStream. It hands the text to addSshKey, which parses it as a
 * private key or else as a public key, derives the public key text, algorithm, bit length and
 * fingerprint, inserts a row and tags it for the user. deleteSSHKey asks getSSHKeyUsedOrNot first
 * and refuses to delete keys that are still mapped to a resource.
 */
package com.adventnet.ncm.sshkey;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.iam.xss.XSSUtil;
import com.adventnet.ncm.api.ApiRequestParams;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.sshtools.ssh.components.SshKeyPair;
import com.sshtools.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**

 * Class provides utilities to perform the different operations on SSH Keys.

 *

 */

public class NCMSSHKeyUtil {

    private static Logger logger = Logger.getLogger(NCMSSHKeyUtil.class.getName());

    /**
     * These handles are set only by init; every query, insert and delete in the code below goes
     * through persistence.
     */
    private Persistence persistence = null;
    private ReadOnlyPersistence cachedPersistence = null;
    private Persistence persistenceNT = null;

    /**
     * The single shared instance, created and initialised on the first call to getInstance.
     */
    private static NCMSSHKeyUtil instance = null;

    private NCMSSHKeyUtil() {
    }

    /**
     * Synchronized, so concurrent first callers cannot each create an instance; the first call
     * runs init before it returns the object.
     */
    public static synchronized NCMSSHKeyUtil getInstance() throws Exception {

        if (instance == null) {
            instance = new NCMSSHKeyUtil();
            instance.init();
        }
        return instance;

    }

    /**
     * Initilialiazes Persistences
     *
     * @throws Exception
     */
    private void init() throws Exception {

        logger.log(Level.SEVERE, "Creating Instance for SSHKeyUtil");

        // All three handles come from the NCMLookupUtil singleton, so this class shares its
        // persistence layer with the rest of the application.
        persistence = NCMLookupUtil.getInstance().getPersistence();
        persistenceNT = NCMLookupUtil.getInstance().getNewTxnPersistence();
        cachedPersistence = NCMLookupUtil.getInstance().getCachedPersistence();
    }

    /**
     * Returns a map that always holds isSuccess and msgKey, plus status when addSshKey ran. A
     * blank key name or an XSS hit returns early without reading the upload. Any exception thrown
     * while reading or adding turns into the generic import failure message instead of
     * propagating. The passphrase is not checked here; a null passphrase is passed straight on.
     */
    public Map importSshKey(ApiRequestParams params) throws Exception {
        logger.log(Level.FINEST, "########################################NCMSSHKeyUtil importing SSH Key begin");
        InputStream is = null;
        BufferedReader br = null;
        Long loginId = params.userId;
        HashMap map = new HashMap();
        try {
            String keyName = params.request.getParameter("keyName");
            String passphrase = params.request.getParameter("passphrase");
            String comment = params.request.getParameter("comment");
            // Rejects a null name, an empty name and a name made only of spaces, such as "   ",
            // because trim leaves an empty string.
            if (keyName == null || keyName.trim().length() == 0) {
                map.put("isSuccess", false);
                map.put("msgKey", I18N.getMsg("ncm.sshkey.import.validkeyname", new Object[0]));
                logger.log(Level.SEVERE, "NCMSSHKeyUtil importSshKey Please provide a valid SSH Key name.");
                return map;
            }
            if (XSSUtil.detectXSS(keyName) || XSSUtil.detectXSS(comment)) {
                map.put("isSuccess", false);
                map.put("msgKey", I18N.getMsg("opu.general.XSS_ATTEMPTED_EITHER_DELIBERATELY", new Object[0]));
                logger.log(Level.SEVERE, "XSS Attempted in import SSH Key");
                return map;
            }
            logger.log(Level.FINEST, "########################################NCMSSHKeyUtil importing SSH Key keyName: " + keyName);
            logger.log(Level.FINEST, "########################################NCMSSHKeyUtil importing SSH Key comment: " + comment);
            is = getFileInputStream(params);
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(new InputStreamReader(is));
            String line;
            // readLine strips line endings, so each line is re-joined with "\n"; for example
            // "a\r\nb" becomes "a\nb\n", which normalises CRLF files and always leaves a trailing
            // newline.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            String privateKey = sb.toString();
            // Merges the status, msgKey and isSuccess entries from addSshKey into the result
            // returned to the caller.
            map.putAll(this.addSshKey(keyName, privateKey, passphrase, comment, loginId));
        } catch (Exception ex) {
            map.put("msgKey", I18N.getMsg("jsp.ncm.sshKey.import.failure", new Object[0]));
            map.put("isSuccess", false);
            logger.log(Level.SEVERE, "exception while importing SSH Key:", ex);
            ex.printStackTrace();
        }
        logger.log(Level.FINEST, "########################################NCMSSHKeyUtil importing SSH Key ends");
        return map;

    }

    /**
     * Returns a map with status ("SUCCESS" or "FAILURE"), a translated msgKey and isSuccess. Any
     * exception raised while parsing or saving is caught here and mapped to a message. The method
     * does not throw for bad key content.
     */
    public HashMap addSshKey(String keyName, String privateKey, String passphrase, String comment, Long loginId) throws Exception {
        logger.log(Level.FINEST, "########################################NCMSSHKeyUtil addSshKey begins");
        boolean isSuccess = true;
        String status = "";
        String msgKey = "";
        HashMap map = new HashMap();
        // Matches the key name exactly, so a second key with the same name is reported as already
        // existing rather than inserted.
        Criteria key_criteria = new Criteria(new Column("NCMSSHPrivPubKeys", "KEYNAME"), keyName, QueryConstants.EQUAL);
        try {
            DataObject keyDO = persistence.get("NCMSSHPrivPubKeys", key_criteria);
            if (keyDO.isEmpty()) {
                SshKeyPair pair = null;
                SshPublicKey pubKey = null;
                try {
                    // The text is turned back into bytes with the platform default charset before
                    // parsing.
                    SshPrivateKeyFile pkfile = SshPrivateKeyFileFactory.parse(privateKey.getBytes());
                    // The passphrase is used only when the file is protected; an unprotected key
                    // is opened with null, so any passphrase supplied for it is ignored during
                    // parsing.
                    if (pkfile.isPassphraseProtected()) {
                        pair = pkfile.toKeyPair(passphrase);
                    } else {
                        pair = pkfile.toKeyPair(null);
                    }
                    pubKey = pair.getPublicKey();
                } catch (Exception ex) {
                    // A wrong-passphrase error is rethrown so that the outer catch reports the
                    // passphrase message, not a public-key parse error. Any other failure falls
                    // through to parsing the text as a public key. If that parse also fails, its
                    // exception reaches the outer catch, for example as "Unable to parse key".
                    if (ex.getMessage() != null && ex.getMessage().contains("please check password")) {
                        throw ex;
                    }
                    // Not a private key; try reading the content as a public key
                    SshPublicKeyFile pubKeyfile = SshPublicKeyFileFactory.parse(privateKey.getBytes());
                    pubKey = pubKeyfile.toPublicKey();
                }

                // Rebuilds the public key text from the parsed key with the given comment.
                // PUBLICKEY is therefore derived the same way whether the upload was a private key
                // or a public key.
                SshPublicKeyFile pubfile = SshPublicKeyFileFactory.create(pubKey, comment, 0);
                String publicKey = new String(pubfile.getFormattedKey());
                String alg = pubKey.getAlgorithm();
                if (publicKey != null) {
                    Row row = new Row("NCMSSHPrivPubKeys");
                    DataObject dobj = new WritableDataObject();
                    // When the upload was a public key, PRIVATEKEY holds that public key text as
                    // uploaded. PRIVKEYPASSWORD holds the passphrase exactly as received, possibly
                    // null.
                    row.set("PRIVATEKEY", privateKey);
                    row.set("KEYNAME", keyName);
                    row.set("PUBLICKEY", publicKey);
                    row.set("COMMENTS", comment);
                    row.set("PRIVKEYPASSWORD", passphrase);
                    // Normalises the algorithm name: "ssh-dss" becomes "ssh-dsa", a name such as
                    // "ssh-ed25519" becomes "ed25519", and "ecdsa-sha2-nistp256" becomes "ecdsa".
                    // Other names, such as "ssh-rsa", are stored unchanged.
                    if (alg.equalsIgnoreCase("ssh-dss")) {
                        alg = "ssh-dsa";
                    } else if (alg.contains("ed25519")) {
                        alg = "ed25519";
                    } else if (alg.contains("ecdsa")) {
                        alg = "ecdsa";
                    }
                    row.set("ENCRYPTION_TYPE", alg);
                    row.set("ENCRYPTION_BITS", Long.valueOf(pubKey.getBitLength()));
                    row.set("FINGERPRINT", pubKey.getFingerprint());
                    row.set("LOGIN_ID", loginId);
                    row.set("CREATED_TIME", new Timestamp(new Date().getTime()));
                    dobj.addRow(row);
                    // The new PRIVATEKEYID is read from dobj after this insert, so the update must
                    // run before the tag step below.
                    persistence.update(dobj);
                    Long keyId = (Long) dobj.getFirstValue("NCMSSHPrivPubKeys", "PRIVATEKEYID");
                    // When a tag id is found, the key is linked through NCMTagSSHPrivPubKeys.
                    // getSSHKeyList for users with that tag filters on this link.
                    Long tagId = RESTApiQueryUtil.getInstance().getTagIdforUser(loginId);
                    if (tagId == null) {
                        String tagIdName = (String) map.get("TAG_ID");
                        if (tagIdName != null && tagIdName.trim().length() > 0) {
                            tagId = Long.valueOf(tagIdName);
                        }
                    }
                    if (tagId != null) {
                        RESTApiQueryUtil.getInstance().addTagtoObject(tagId, keyId, "NCMTagSSHPrivPubKeys", "PRIVATEKEYID");
                    }
                    status = "SUCCESS";
                    msgKey = I18N.getMsg("jsp.ncm.sshKey.import.success", new Object[0]);
                } else {
                    status = "FAILURE";
                    isSuccess = false;
                    msgKey = I18N.getMsg("jsp.ncm.sshKey.import.failure", new Object[0]);
                }
            } else {
                isSuccess = false;
                status = "FAILURE";
                msgKey = I18N.getMsg("jsp.ncm.sshKey.alreadyexist", new Object[]{keyName});
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            logger.log(Level.SEVERE, "Exception occured while adding ssh key " + ex.getMessage());
            status = "FAILURE";
            isSuccess = false;
            // A null exception message is treated as empty so the contains checks below cannot
            // throw. The specific texts pick a passphrase message or a parse message, and anything
            // else gets the generic import error.
            String errorMsg = ex.getMessage() == null ? "" : ex.getMessage();
            if (errorMsg.contains("please check password")) {
                msgKey = I18N.getMsg("ncm.sshkey.add.passphraseIsIncorrect", new Object[0]);
            } else if (errorMsg.contains("Unable to parse key")) {
                msgKey = I18N.getMsg("ncm.sshkey.add.unabletoparseKey", new Object[0]);
            } else {
                msgKey = I18N.getMsg("ncm.sshkey.add.errorImportingKey", new Object[0]);
            }
        }

        map.put("status", status);
        map.put("msgKey", msgKey);
        map.put("isSuccess", isSuccess);
        logger.log(Level.FINEST, "########################################NCMSSHKeyUtil addSshKey ends");
        return map;

    }

    /**
     * verify whether the key has been used or not by any device.
     *
     * @param Array of SSH Key Ids
     * @throws DataAccessException
     */
    public boolean getSSHKeyUsedOrNot(Long[] sshPrivateKeyIdArr) throws DataAccessException {
        boolean flag = Boolean.FALSE;
        Criteria keyCriteria = new Criteria(new Column("NCMResourceSSHKeyMapping", "PRIVATEKEYID"), sshPrivateKeyIdArr, QueryConstants.IN);
        DataObject keyDO = persistence.get("NCMResourceSSHKeyMapping", keyCriteria);
        if (!keyDO.isEmpty()) {
            return Boolean.TRUE;
        }
        return flag;
    }

    /**
     * return the inputstream of the uploaded file
     *
     * @param APIRequestParms as parameter
     * @throws Exception
     */
    public InputStream getFileInputStream(ApiRequestParams params) throws Exception {
        InputStream fileContents = null;
        String certFileName = null;
        if (params.request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
            ArrayList<UploadedFileItem> filesList = (ArrayList) params.request.getAttribute("MULTIPART_FORM_REQUEST");
            for (UploadedFileItem uploadedFileItem : filesList) {
                File f = uploadedFileItem.getUploadedFile();
                certFileName = uploadedFileItem.getFileName();
                fileContents = new ByteArrayInputStream(FileUtils.readFileToByteArray(f));
            }
        }
        return fileContents;
    }

    /**
     * returns the details of SSH key to the corresponding key Id.
     *
     * @param SSH key Id as parameter
     */

    public DataObject getSSHKeyDO(Long sshKeyId) {
        DataObject keyDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("NCMSSHPrivPubKeys"));
            query.addSelectColumn(new Column("NCMSSHPrivPubKeys", "PRIVATEKEYID"));
            query.addSelectColumn(new Column("NCMSSHPrivPubKeys", "PRIVATEKEY"));
            query.addSelectColumn(new Column("NCMSSHPrivPubKeys", "PRIVKEYPASSWORD"));
            query.setCriteria(new Criteria(new Column("NCMSSHPrivPubKeys", "PRIVATEKEYID"), sshKeyId, QueryConstants.EQUAL));
            keyDO = persistence.get(query);
            logger.log(Level.FINEST, " SSH Private Keys fetched for key id : " + sshKeyId);
            if (!keyDO.isEmpty()) {
                return keyDO;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return keyDO;
        }
    }

    /**
     * returns the SSH key Id corresponding to the key Name
     *
     * @param SSH key Name as parameter
     */
    public Long getSSHKeyIDNameforKeyName(String keyName) {
        Long keyId = null;
        DataObject keyDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("NCMSSHPrivPubKeys"));
            query.addSelectColumn(new Column("NCMSSHPrivPubKeys", "PRIVATEKEYID"));
            query.addSelectColumn(new Column("NCMSSHPrivPubKeys", "KEYNAME"));
            query.setCriteria(new Criteria(new Column("NCMSSHPrivPubKeys", "KEYNAME"), keyName, QueryConstants.EQUAL));
            keyDO = persistence.get(query);
            logger.log(Level.FINEST, " SSH Private Keys keyDO : " + keyDO);
            if (!keyDO.isEmpty()) {
                keyId = (Long) keyDO.getFirstValue("NCMSSHPrivPubKeys", "PRIVATEKEYID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return keyId;
    }

    /**
     * returns the key Name  corresponding to Key Id
     *
     * @param SSH Key Id as parameter
     */
    public String getSSHKeyNameforKeyID(Long sshKeyId) {
        String keyName = null;
        DataObject keyDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("NCMSSHPrivPubKeys"));
            query.addSelectColumn(new Column("NCMSSHPrivPubKeys", "PRIVATEKEYID"));
            query.addSelectColumn(new Column("NCMSSHPrivPubKeys", "KEYNAME"));
            query.setCriteria(new Criteria(new Column("NCMSSHPrivPubKeys", "PRIVATEKEYID"), sshKeyId, QueryConstants.EQUAL));
            keyDO = persistence.get(query);
            logger.log(Level.FINEST, " SSH Private Keys keyDO : " + keyDO);
            if (!keyDO.isEmpty()) {
                keyName = (String) keyDO.getFirstValue("NCMSSHPrivPubKeys", "KEYNAME");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return keyName;
    }

        /**
     * returns the SSH Key mapping details of the resource
     * @param resource Id as parameter
     */
    public DataObject getSSHKeyResourceMappingDOforResID(Long resourceId) {
        DataObject keyDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("NCMResourceSSHKeyMapping"));
            query.addSelectColumn(new Column("NCMResourceSSHKeyMapping", "RESOURCEID"));
            query.addSelectColumn(new Column("NCMResourceSSHKeyMapping", "MAPPINGID"));
            query.addSelectColumn(new Column("NCMResourceSSHKeyMapping", "PRIVATEKEYID"));
            query.setCriteria(new Criteria(new Column("NCMResourceSSHKeyMapping", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
            keyDO = persistence.get(query);
            logger.log(Level.FINEST, " SSH Private Keys keyDO : " + keyDO);
            if (!keyDO.isEmpty()) {
                return keyDO;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return keyDO;
        }
    }
    
    /**
     * Same shape as the lookup by resource, but filtered on MAPPINGID, so it yields at most the
     * rows for that one mapping.
     */
    public DataObject getSSHKeyResourceMappingDOforMapID(Long mappingId) {
        DataObject keyDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("NCMResourceSSHKeyMapping"));
            query.addSelectColumn(new Column("NCMResourceSSHKeyMapping", "RESOURCEID"));
            query.addSelectColumn(new Column("NCMResourceSSHKeyMapping", "MAPPINGID"));
            query.addSelectColumn(new Column("NCMResourceSSHKeyMapping", "PRIVATEKEYID"));
            query.setCriteria(new Criteria(new Column("NCMResourceSSHKeyMapping", "MAPPINGID"), mappingId, QueryConstants.EQUAL));
            keyDO = persistence.get(query);
            logger.log(Level.SEVERE, " SSH Private Keys keyDO : " + keyDO);
            if (!keyDO.isEmpty()) {
                return keyDO;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return keyDO;
        }
    }

    /**
     * returns list of SSH Keys the user is mapped to
     */
    public List getSSHKeyList(Long userId) {
        List keyList = null;
        DataObject keyDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(new Table("NCMSSHPrivPubKeys"));
            query.addSelectColumn(new Column("NCMSSHPrivPubKeys", "PRIVATEKEYID"));
            query.addSelectColumn(new Column("NCMSSHPrivPubKeys", "KEYNAME"));
            query.addJoin(new Join("NCMSSHPrivPubKeys", "NCMTagSSHPrivPubKeys", new String[]{"PRIVATEKEYID"}, new String[]{"PRIVATEKEYID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("NCMTagSSHPrivPubKeys", "NCMTag", new String[]{"TAG_ID"}, new String[]{"TAGID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column("NCMTag", "DISPLAYNAME"));
            Long tagId = RESTApiQueryUtil.getInstance().getTagIdforUser(userId);
            if (tagId != null) {
                Criteria criteria = new Criteria(new Column("NCMTagSSHPrivPubKeys", "TAG_ID"), tagId, QueryConstants.EQUAL);
                query.setCriteria(criteria);
            }
            keyDO = persistence.get(query);
            logger.log(Level.FINEST, " SSH Private Keys keyDO : " + keyDO);
            if (!keyDO.isEmpty()) {
                keyList = new ArrayList();
                // Iterates the KEYNAME values of the NCMSSHPrivPubKeys rows in the result; the
                // joined tag display names are not read.
                Iterator it = keyDO.get("NCMSSHPrivPubKeys", "KEYNAME");
                while (it.hasNext()) {
                    keyList.add(it.next());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return keyList;
    }

    /**
     * delete the SSH Key entries
     * @param Array of SSH key Ids as parameter
     */
    public Map deleteSSHKey(Long[] sshPrivateKeyIdArr) throws Exception {
        HashMap details = new HashMap();
        String msgKey = "ncm.sshkey.delete.Success";
        boolean isSuccessMsg = true;
        try {
            logger.log(Level.SEVERE, "Deleting SSH Private Keys");
            boolean isKeyUsed = getSSHKeyUsedOrNot(sshPrivateKeyIdArr);
            logger.log(Level.FINER, " getSSHKeyUsedOrNot SSH Private Keys isKeyUsed : " + isKeyUsed);
            if (isKeyUsed) {
                isSuccessMsg = false;
                msgKey = "jsp.ncm.sshKey.isAlreadyUsed";
            } else {
                persistence.delete(new Criteria(new Column("NCMSSHPrivPubKeys", "PRIVATEKEYID"), sshPrivateKeyIdArr, QueryConstants.IN));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while deleting ssh key", e);
            isSuccessMsg = false;
            // On failure the message key is adjusted through the client utility, and the current
            // transaction is marked for rollback so a partial delete is not committed.
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            NCMClientUtil.markTransactionForRollback();
        }
        details.put("statusMsg", I18N.getMsg(msgKey, new Object[0]));
        details.put("isSuccess", isSuccessMsg);
        return details;
    }
    
    /**
     * returns the list of resources Id added to particular SSH Key
     * 
     * @param SSH key Id as parameter
     */
    public List getResourcesforSSHKeyId(Long sshKeyId) {
        List list = new ArrayList();
        try {
            SelectQuery query = new SelectQueryImpl(new Table("NCMResourceSSHKeyMapping"));
            query.addSelectColumn(new Column("NCMResourceSSHKeyMapping", "*"));
            query.setCriteria(new Criteria(new Column("NCMResourceSSHKeyMapping", "PRIVATEKEYID"), sshKeyId, QueryConstants.EQUAL));
            DataObject keyDO = persistence.get(query);
            logger.log(Level.FINEST, " SSH Private Keys keyDO : " + keyDO);
            if (!keyDO.isEmpty()) {
                list = new ArrayList();
                Iterator it = keyDO.get("NCMResourceSSHKeyMapping", "RESOURCEID");
                while (it.hasNext()) {
                    list.add(it.next());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

}
