/*
 * Pulls device login and enable passwords from the password server through PMPIntegration and
 * writes them into each device's stored credential tables. pullCredentialsForAllDevices gathers
 * the resource ids whose credentials are not marked invalid and hands them to
 * performPullCredentials. That method checks the sync setting, marks the devices in progress, and
 * schedules an NCMPullCredentialsTask on the shared executor. The task runs
 * pullCredentialsFromPMP, which handles each device in turn: it fetches the passwords, updates the
 * credentials, writes an audit record and an operation status, and records a message in the
 * caller's responseMap. The map is filled on the executor thread after the scheduling call has
 * already returned.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.pmpinteg.PMPIntegration;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used as a lazily created single instance through getInstance; the inner task calls back into the
 * instance that created it.
 */
public class NCMPullCredentialsUtil {
    private static Logger logger = Logger.getLogger(NCMPullCredentialsUtil.class.getName());
    
    /**
     * Account name asked of the password server for every device's enable password, whatever the
     * device's stored enable user name is.
     */
    public String pmp_ENABLE_USERNAME = "enable";
    /**
     * Account name asked for instead of the login name when the device's stored login name is
     * empty.
     */
    public String pmpDEUser = "deuser";
    /** The keys of the password server's connection settings. */
    public static final String pmpConfig_SERVERNAME = "PMP_SERVERNAME";
    public static final String pmpConfig_SERVERPORT = "PMP_SERVERPORT";
    public static final String pmpConfig_AUTHTOKEN = "PMP_AUTHTOKEN";
    /**
     * Its value in the map from getPMPConnMap is "on" or "off", not the file's raw text.
     */
    public static final String pmpConfig_ENABLESYNC = "PMP_ENABLESYNC";
    private boolean isSuccessMsg;
    
    /**
     * Looked up once, when the instance is built; every query and update in this class goes
     * through it.
     */
    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    private static NCMPullCredentialsUtil pullCredentialsUtil = null;

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static NCMPullCredentialsUtil getInstance()
    {
        if(pullCredentialsUtil == null)
        {
            pullCredentialsUtil = new NCMPullCredentialsUtil();
        }
        return pullCredentialsUtil;
    }

    /**
     * The password server's connection settings of ../conf/pmp/PMP_API.conf (ServerName, ServerPort,
     * AuthToken, EnableSyncPassword), keyed by the pmpConfig_ names; empty when the file cannot be read.
     */
    public HashMap getPMPConnMap()
    {
        HashMap connMap = new HashMap();
        java.util.Properties props = new java.util.Properties();
        // The relative path is resolved against the process's working directory, so the file is
        // found only when the server runs from the expected folder.
        try (java.io.FileInputStream in = new java.io.FileInputStream("../conf/pmp/PMP_API.conf"))
        {
            props.load(in);
            // Each pair maps a key of the returned map to the property name in the file; a
            // property that is absent leaves its key out of the map entirely, and present values
            // are trimmed.
            String[][] names = {{pmpConfig_SERVERNAME, "ServerName"}, {pmpConfig_SERVERPORT, "ServerPort"}, {pmpConfig_AUTHTOKEN, "AuthToken"}};
            for(String[] name : names)
            {
                if(props.getProperty(name[1]) != null)
                {
                    connMap.put(name[0], props.getProperty(name[1]).trim());
                }
            }
            // Gives "on" only when the property is exactly "true"; "TRUE", a value with spaces
            // around it, or a missing property all give "off".
            connMap.put(pmpConfig_ENABLESYNC, "true".equals(props.getProperty("EnableSyncPassword")) ? "on" : "off");
        }
        catch(Exception e)
        {
            // A missing or unreadable file is logged and the method still returns the map, empty
            // in that case, so callers must handle absent keys.
            logger.log(Level.SEVERE, "Unable to read the password server settings", e);
        }
        return connMap;
    }

    /**
     * The device of that name (the name the password server knows it by), or null.
     */
    public Long getResourceId(String resourceName) throws Exception
    {
        // Matches the name exactly; when several resources share it, getFirstValue returns the id
        // from the first row.
        DataObject dobj = persistence.get("Resources", new Criteria(new Column("Resources", "RESOURCENAME"), resourceName, QueryConstants.EQUAL));
        return dobj.isEmpty() ? null : (Long) dobj.getFirstValue("Resources", "RESOURCEID");
    }
    
      /**
       * Returns the ids of the resources available to user id 1, minus those whose credential
       * validity is false, in the order of the available-resources map; returns null if anything
       * fails.
       */
      public Long[] getAllCredValidResIds() throws Exception
     {
        try
        {
            LinkedHashMap allRes = NCMUserMgmtUtil.getInstance().getAvailableResourcesInfoForUser(new Long(1));
            List invalidResources = getInstance().getCredentialNotGivenResources();
            int size = allRes.size();
            // Sized for every available resource because the number of invalid ones is known only
            // after the loop. For example, with 5 resources of which 2 are invalid, i ends at 3.
            Long[] allResIds = new Long[size];
            Iterator it = allRes.keySet().iterator();
            int i = 0;
            while(it.hasNext())
            {
                Long resId = (Long)it.next();
                // contains relies on Long.equals, so it matches ids by value and not by object
                // identity.
                if(!invalidResources.contains(resId))
                {
                    allResIds[i]=resId;
                    i++;
                }
            }
            logger.log(Level.FINEST, "INVALID RESOURCEIDS ARE:=>" + invalidResources);
            // only the filled part holds valid resource ids
            return Arrays.copyOf(allResIds, i);
        }
        catch(Exception e)
        {
            logger.log(Level.FINEST, "Exception in getting allresourceIds",e);
            e.printStackTrace();
            return null;
        }
    }
      
     /**
      * Returns responseMap at once; its entries arrive later from the scheduled task. When no ids
      * qualify (none available, or the lookup failed and gave null), nothing is scheduled and the
      * map comes back unchanged.
      */
     public HashMap pullCredentialsForAllDevices(HashMap responseMap, String invokedBy) throws Exception
    {
       try
        {
           Long[] allResIds = getAllCredValidResIds();
           if(allResIds != null && allResIds.length > 0)
           {
               performPullCredentials(allResIds, responseMap, invokedBy);
           }
           return responseMap;
        }
       catch (Exception e)
        {
            logger.log(Level.FINE, "Exception in retrieving passwords form PMP", e);
            return null;
        }

    }
     
     /**
      * Handles devices one by one; a failure on one device is caught and audited and the loop
      * moves on, except in the connection-failure case below. Example: for three devices where the
      * second fails, the map ends as {id1: update message, id2: error message, id3: update
      * message, SUCCESS_COUNT: 2}.
      */
     public HashMap pullCredentialsFromPMP(Long[] resIdArr, HashMap responseMap, String invokedBy) throws Exception
     {
        String username = null, responseStrKey = null;
        String enablePassWordName, password = null, enablePassword = null;
        String[] newPasswordConstants = null;
        int passwordRetrievedCount = 0;
        String overallStatus = "SUCCESS";
        String username1 = pmp_ENABLE_USERNAME;
        // Fetched once before the loop; devices that take their credentials from a credential
        // profile are skipped with a message.
        ArrayList credProfileResources = getCredProfileResources();
        for (int i = 0; i < resIdArr.length; i++)
        {
            Long resId1 = new Long(resIdArr[i]);
            try
            {
                // Both are reset for each device so that one device's message or status never
                // carries over to the next.
                responseStrKey = null;
                overallStatus = "SUCCESS";
                if(credProfileResources !=null && credProfileResources.size() > 0 && credProfileResources.contains(resId1))
                {
                    logger.log(Level.FINEST, "CREDENTIAl PROFILE IS USED FOR THIS DEVICE");
                    responseStrKey = I18N.getMsg("jsp.commonstr.credProfileUsed", new Object[0]);
                    // Each precondition failure puts its localized message in responseStrKey
                    // before throwing, so the catch block treats it as a known per-device failure
                    // rather than a connection failure.
                    throw new Exception(responseStrKey);
                }
                String hostName = NCMClientUtil.getInstance().getResourceName(resId1);
                logger.log(Level.FINEST, "***GOING TO PULL PASSWORD FOR DEVICE {0}****", hostName);
                NCMCredentialUtil credUtil = NCMCredentialUtil.getInstance();
                String mgmtProtocol = NCMAudit.getInstance().getMgmtProtocolName(resId1);
                if(mgmtProtocol == null)
                {
                    logger.log(Level.FINEST, "mgmtProtocol is null: NO CREDENTIALS SUPPLIED");
                    responseStrKey = I18N.getMsg("jsp.commonstr.CredentialNotSupplied", new Object[0]);
                    throw new Exception(responseStrKey);
                }
                // The resource is locked before any credential is read or written for it.
                DeviceMgmtUtils.getInstance().lockResources(resId1);
                HashMap enablePropertyMap = NCMServerUtil.getCLIEnableLoginParams(resId1, mgmtProtocol);
                String[] enablePropertyValue = null;
                // Only TELNET and SSH choose property names here. Index 2 of newPasswordConstants
                // is the login prompt and index 4 of enablePropertyValue is the enable prompt; the
                // checks below depend on those positions.
                if ("TELNET".equals(mgmtProtocol))
                {
                    enablePropertyValue = new String[]{"TELNET_EnableUserNamePrompt", "TELNET_EnableUserName", "TELNET_EnablePasswordPrompt", "TELNET_EnablePassword", "TELNET_EnablePrompt"};
                    newPasswordConstants = new String[]{"TELNET_LoginName", "TELNET_Password", "TELNET_Prompt", "TELNET_RemotePort", "TELNET_LoginPrompt", "TELNET_PasswordPrompt"};
                } else if ("SSH".equals(mgmtProtocol))
                {
                    enablePropertyValue = new String[]{"SSH_EnableUserNamePrompt", "SSH_EnableUserName", "SSH_EnablePasswordPrompt", "SSH_EnablePassword", "SSH_EnablePrompt"};
                    newPasswordConstants = new String[]{"SSH_LoginName", "SSH_Password", "SSH_Prompt", "SSH_RemotePort"};
                }

                Long protocolId = NCMServerUtil.getProtocolId(mgmtProtocol);
                password = null;
                enablePassword = null;
                boolean isPass = true, isEPass = true;
                HashMap credMap = credUtil.getNewCredentialValues(resId1, protocolId, newPasswordConstants);
                // A password is pulled only when the matching prompt is set and not empty. For
                // example, an SSH device with an empty SSH_Prompt gets no login password fetched.
                isPass = credMap.get(newPasswordConstants[2]) != null && !credMap.get(newPasswordConstants[2]).toString().equals("");
                isEPass = enablePropertyMap.get(enablePropertyValue[4]).toString() != null && !enablePropertyMap.get(enablePropertyValue[4]).toString().equals("");
                //**********************PULL PASSWORD FOR LOGINNAME***********************************************************
                if(isPass)
                {
                    // With a stored login name, that account is requested; otherwise pmpDEUser is
                    // requested. Either way, a non-zero resultCode is turned into a localized
                    // message by getErrorMsg and thrown, so nothing is written for this device.
                    username = (String)credMap.get(newPasswordConstants[0]);
                    if(username != null && username.length() > 0)
                    {
                        Map resultMap = PMPIntegration.getInstance().retrievePassword(hostName, username);
                        Integer resultCode = (Integer)resultMap.get("resultCode");
                        if(resultCode.intValue() != 0)
                        {
                            password = null;
                            logger.log(Level.FINEST, "EXCEPTION IN RETRIEVING PASSWORD  resultMap:{0}", resultMap.get("messsage"));
                            responseStrKey = getErrorMsg(resultCode, hostName, username, (String)resultMap.get("message"));
                            throw new Exception(responseStrKey);
                        }
                        password = (String)resultMap.get("message");
                    } else
                    {
                        logger.log(Level.FINEST, "username is empty.. GOING TO GET PASSWORD OF *deuser*");
                        Map resultMap = PMPIntegration.getInstance().retrievePassword(hostName, pmpDEUser);
                        Integer resultCode = (Integer)resultMap.get("resultCode");
                        if(resultCode.intValue() != 0)
                        {
                            password = null;
                            logger.log(Level.FINEST, "EXCEPTION IN RETRIEVING PASSWORD  resultMap:{0}", resultMap.get("messsage"));
                            responseStrKey = getErrorMsg(resultCode, hostName, pmpDEUser, (String)resultMap.get("message"));
                            throw new Exception(responseStrKey);
                        }
                        password = (String)resultMap.get("message");
                    }
                }
                //**************************************GETTING ENABLE PASSWORD FOR ENABLE*********************************************
                if(isEPass)
                {
                    // The enable password is always requested under pmp_ENABLE_USERNAME. Because
                    // this runs after the login fetch, a login failure stops the enable fetch for
                    // the same device.
                    Map resultMap = PMPIntegration.getInstance().retrievePassword(hostName, username1);
                    Integer resultCode = (Integer)resultMap.get("resultCode");
                    if(resultCode.intValue() != 0)
                    {
                        enablePassword = null;
                        logger.log(Level.FINEST, "EXCEPTION IN RETRIEVING PASSWORD  resultMap:{0}", resultMap);
                        responseStrKey = getErrorMsg(resultCode, hostName, pmp_ENABLE_USERNAME, (String)resultMap.get("message"));
                        throw new Exception(responseStrKey);
                    }
                    enablePassword = (String)resultMap.get("message");
                }
                //****************************UPDATING TRANSPORTPARAM*********************************************
                String passwordName = mgmtProtocol.equals("TELNET") ? "TELNET_Password" : "SSH_Password";
                enablePassWordName = mgmtProtocol.equals("TELNET") ? "TELNET_EnablePassword" : "SSH_EnablePassword";
                logger.log(Level.FINEST, "going to update"+ passwordName+" and"+ enablePassWordName);
                // Each password goes to two places: the login password into the static credential
                // value and the CLI transport parameters, and the enable password into the static
                // credential value and the user input data. Failures inside these helpers are only
                // logged, so the device still counts as a success.
                if(isPass && password!=null)
                {
                     updateNCMCredentialValue(passwordName, resId1, password);
                     updateCLITransport(resId1, password);
                 }
                if(isEPass && enablePassword!=null)
                {
                     updateNCMCredentialValue(enablePassWordName, resId1, enablePassword);
                     updateUserInputInfo(enablePassword, protocolId, resId1);
                }
                responseStrKey = I18N.getMsg("ncm.pmp.CredentialUpdateMsg", new Object[0]);
                // A running total: SUCCESS_COUNT in the map is overwritten after each device and
                // ends as the number of devices that got this far.
                passwordRetrievedCount++;
                NCMAudit.getInstance().addOperationAuditRecord(resId1, "Retrieve Password", "SUCCESS", invokedBy, responseStrKey);
        } catch (Exception ex)
        {
            isSuccessMsg = false;
            overallStatus = "FAILURE";
            String exStr = NCMClientUtil.getErrorKeyForConfigOperationFailure(ex);            
                //***************setting connectionFailure for all devices**************************
                if(exStr != null || responseStrKey!= null)
                {
                    NCMAudit.getInstance().addOperationAuditRecord(resId1, "Retrieve Password Failed", "FAILURE", invokedBy, responseStrKey);
                    Logger.getLogger(NCMPullCredentials.class.getName()).log(Level.SEVERE, null, ex);
                }
                else
                {
                   responseStrKey = I18N.getMsg("ncm.password.ErrorinPMPConnection", new Object[0]);
                   setConnFailureforAllDevice(resIdArr, invokedBy, responseStrKey);
                   return null;
                }
        }
        finally 
           {
                try
                    {
                        DeviceMgmtUtils.getInstance().setOperationStatus(resId1, "PasswordRetrieveFromPMP", overallStatus, invokedBy, "MAIN_OPERATION");
                    }
                 catch(NCMException ncme)
                    {
                        // On error code 20020 the current transaction is marked rollback-only and
                        // the exception is rethrown, which ends the whole loop and leaves the
                        // remaining devices without a status from this call.
                        if(ncme.getErrorCode() == 20020)
                        {
                           DataAccess.getTransactionManager().setRollbackOnly();
                        }
                    throw ncme;
                    }
            }
         // Stored under the device id; the value is the success message or the failure message for
         // that device.
         responseMap.put(resId1, responseStrKey);   
         responseMap.put("SUCCESS_COUNT", passwordRetrievedCount);
        }
      return responseMap;
    }
     
     /**
      * Lists the resources that have a credential value linked to a credential profile, using
      * inner joins on RESOURCEID and CREDENTIALID; returns an empty list if the query fails.
      */
     private ArrayList getCredProfileResources()
     {
       ArrayList toReturn = new ArrayList();
         try
         {
                SelectQuery sq = new SelectQueryImpl(new Table("Resources"));
                sq.addSelectColumn(new Column("Resources", "*"));

                Join join1 = new Join("Resources", "NCMCredentialValue", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN);
                Join join2 = new Join("NCMCredentialValue", "NCMCredentialProfileValue", new String[] { "CREDENTIALID" }, new String[] { "CREDENTIALID" }, Join.INNER_JOIN);
                sq.addJoin(join1);
                sq.addJoin(join2);

                DataObject dobj = persistence.get(sq);
                if (dobj.isEmpty() == false)
                {
                    Iterator it = dobj.getRows("Resources");
                    while (it.hasNext())
                    {
                        Row row = (Row) it.next();
                        Long resId = (Long) row.get("RESOURCEID");
                        toReturn.add(resId);
                    }
                }

            } catch (Exception e)
            {
                e.printStackTrace();
                logger.log(Level.FINEST, "Exception in getting resources associated with crededntial profile" +e);
            }
  
        return toReturn;
     }
     
    /**
     * If a "Password" property row already exists, its value is replaced. Otherwise a new row is
     * added under the same TransportParamsID as the "Prompt" row. When neither row exists nothing
     * is written, though the "new Row added" line is still logged. Errors are logged and not
     * rethrown.
     */
    private void updateCLITransport(Long resId, String Password)
    {
        try
        {
            logger.log(Level.FINEST, "Going to update CLITransportParameters table for resID: " + resId);
            DataObject cliCSpecDO = NCMCredentialUtil.getInstance().getCLIConnectionSpec(resId);
            Criteria cri = new Criteria(new Column("CLITransportParameters", "PropertyName"), "Password", QueryConstants.EQUAL);                       
            Row row = cliCSpecDO.getRow("CLITransportParameters", cri);
            if(row != null)
            {                    
                    row.set("PropertyValue", Password);
                    cliCSpecDO.updateRow(row);                    
                    persistence.update(cliCSpecDO);
                    logger.log(Level.FINEST, "Row updated in CLITransportParameter table");
            }
            else
            {
                // The new row must share TransportParamsID with an existing parameter of this
                // connection, so the Prompt row supplies it.
                Criteria cri1 = new Criteria(new Column("CLITransportParameters", "PropertyName"), "Prompt", QueryConstants.EQUAL);
                Row row1 = cliCSpecDO.getRow("CLITransportParameters", cri1);
                if(row1 != null)
                {
                    row = new Row("CLITransportParameters");
                    row.set("TransportParamsID", row1.get("TransportParamsID"));
                    row.set("PropertyName", "Password");
                    row.set("PropertyValue", Password);
                    cliCSpecDO.addRow(row);
                    persistence.update(cliCSpecDO);
                }
                 logger.log(Level.FINEST, "new Row added in CLITransportParameter table");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Exception in Updating CLITRANSPORTPARAMETERS for resId:"+resId+" ERROR: "+e.getMessage());
        }
    }
      
    /**
     * Finds the static value row through the credential value and its definition, filtered by
     * credential name and resource, and overwrites its CREDENTIALVALUE. When no row matches,
     * nothing changes and no error is raised.
     */
    private void updateNCMCredentialValue(String credentialName, Long resId, String Password)
    {
        try
        {                       
            logger.log(Level.FINEST, "Going to update NCMCREDENTIALSTATICVALUE table for resID: " + resId);
            SelectQuery sq = new SelectQueryImpl(new Table("NCMCredentialStaticValue"));
            sq.addSelectColumn(new Column("NCMCredentialStaticValue", "*"));
            sq.addSelectColumn(new Column("NCMCredentialValue", "*"));
            sq.addSelectColumn(new Column("NCMCredentialValueDef", "*"));
            Join j1 = new Join("NCMCredentialStaticValue", "NCMCredentialValue", new String[] {"CREDENTIALID"}, new String[] {"CREDENTIALID"}, Join.INNER_JOIN);
            sq.addJoin(j1);
            Join j2 = new Join("NCMCredentialValue", "NCMCredentialValueDef", new String[] {"DEFINITIONID"}, new String[] {"DEFINITIONID"}, Join.INNER_JOIN);
            sq.addJoin(j2);
            Criteria cri1 = new Criteria(new Column("NCMCredentialValueDef", "CREDENTIALNAME"), credentialName, QueryConstants.EQUAL);                       
            Criteria cri2 = new Criteria(new Column("NCMCredentialValue", "RESOURCEID"), resId, QueryConstants.EQUAL);
            Criteria cri = cri1.and(cri2);
            sq.setCriteria(cri);
            DataObject dobj1 = persistence.get(sq);
            if(!dobj1.isEmpty())
            {
                // getRow returns the first matching static value row, so only one row is updated
                // even if the joins return several.
                Row r = dobj1.getRow("NCMCredentialStaticValue");
                r.set("CREDENTIALVALUE", Password);
                dobj1.updateRow(r);
                persistence.update(dobj1);
                logger.log(Level.FINEST, "Row updated in CLITransportParameter table");
            }
        }
        catch(Exception e)
        {            
            // Logged at Level.ALL, so the message shows only when the logger's level lets
            // everything through.
            logger.log(Level.ALL, "Exception in updaing NCMCREDENTIALSTATICVALUE table for resId:"+resId+" ERROR: "+e.getMessage());
        }
    }
    
    /**
     * Writes the enable password as the single "EnablePassword" user input key for this resource
     * and protocol; failures are only logged.
     */
    private void updateUserInputInfo(String enablePass, Long protocolId, Long resId)
    {
       try
        {
            logger.log(Level.FINEST, "Going to update NCMCREDENTIALVALUE table for resID: " + resId);
            String[] userInputKeys = {"EnablePassword"};            
            String[] userInputValues = {enablePass};            
            NCMCredentialUtil.getInstance().updateUserInputDO(resId, protocolId, userInputKeys, userInputValues);
        }
        catch(Exception e)
        {
            logger.log(Level.ALL, "Excecption in updating UserInputDO for resId"+resId);
        }
    }
     
     /**
      * Maps the password server's resultCode to a localized message. Code -1, and code 8 with a
      * message that does not start with "ERROR: Account", both give the connection-error message.
      * Codes 1, 2, 3, 4 and 7 each have their own message, with 7 naming the host. Any other code
      * gives the generic retrieval error. Example: code 8 with "ERROR: Account ..." gives
      * account_not_exist filled with accountName.
      */
     private String getErrorMsg(int resultCode, String hostName, String accountName, String message) throws Exception
    {
        if(resultCode == -1)
        {
            return I18N.getMsg("ncm.password.ErrorinPMPConnection", new Object[0]);
        }
        if(resultCode == 1)
        {
            return I18N.getMsg("ncm.password._Not_Permitted__Resource", new Object[0]);
        }
        if(resultCode == 2)
        {
            return I18N.getMsg("ncm.password.Empty_Reason_for_password_retrieval", new Object[0]);
        }
        if(resultCode == 3)
        {
            return I18N.getMsg("ncm.password.userNotAllowed", new Object[0]);
        }
        if(resultCode == 4)
        {
            return I18N.getMsg("ncm.password.Password_is_currently_being", new Object[0]);
        }
        if(resultCode == 7)
        {
            return I18N.getMsg("ncm.password.device_not_exist", new Object[] {
                hostName
            });
        }
        if(resultCode == 8)
        {
            if(message.startsWith("ERROR: Account"))
            {
                return I18N.getMsg("ncm.password.account_not_exist", new Object[] {
                    accountName
                });
            } else
            {
                return I18N.getMsg("ncm.password.ErrorinPMPConnection", new Object[0]);
            }
        } else
        {
            return I18N.getMsg("ncm.password.PasswordRetrieveError", new Object[0]);
        }
    }
   
     
      public void performPullCredentials(Long[] resourceIds, HashMap responseMap, String invokedBy)
    {
        try
        {
            // When password sync is off, the method returns without marking any status or
            // scheduling anything, so responseMap stays empty.
            if(!PMPIntegration.getInstance().getPasswordSyncStatus())
            {
                logger.log(Level.ALL, "EnableSyncPassword IS SET TO FALSE.. RETURNING ....");
                return;
            }
            if(resourceIds != null && resourceIds.length > 0)
            {
                long timeout = DeviceMgmtUtils.getInstance().getTimeoutForOperation("PasswordRetrieveFromPMP");
                // Devices are marked INPROGRESS, with the operation's timeout, before the task is
                // queued; pullCredentialsFromPMP later replaces this with SUCCESS or FAILURE for
                // each device.
                DeviceMgmtUtils.getInstance().setInprogressStatus(resourceIds, "PasswordRetrieveFromPMP", "INPROGRESS", invokedBy, timeout);
                NCMPullCredentialsTask timerTask = new NCMPullCredentialsTask(resourceIds, responseMap, invokedBy);
                ScheduledThreadPoolExecutor scheduledExecutor = NCMClientUtil.getInstance().getScheduledExecutor();
                // Runs 100 ms later on the shared scheduled executor, so all password retrieval
                // happens off the caller's thread.
                scheduledExecutor.schedule(timerTask, 100L, TimeUnit.MILLISECONDS);
            } else
            {
                logger.log(Level.FINEST, "RESOURCEIDS SIZE IS ZERO.. CANT PERFORM THIS OPERATION");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.FINEST, "Exception in performPullCredentials"+e);
        }
    }
      
    /**
     * Writes a failure audit record and a FAILURE status for every id with the same message. An
     * NCMException with code 20020 marks the transaction rollback-only and stops the loop by
     * rethrowing; any other exception is logged for that device and the loop continues.
     */
    private void setConnFailureforAllDevice(Long[] resIdArr, String loginName, String responseStrKey) throws Exception, IllegalStateException{
        logger.log(Level.FINEST, "GOING TO SET CONNECTION FAILURE... ....");
        for (int i = 0; i < resIdArr.length; i++)
        {
            Long resId = resIdArr[i];
            try
            {
                NCMAudit.getInstance().addOperationAuditRecord(resId, "Retrieve Password Failed", "FAILURE", loginName, responseStrKey);
                DeviceMgmtUtils.getInstance().setOperationStatus(resId, "PasswordRetrieveFromPMP", "FAILURE", loginName, "MAIN_OPERATION");
            }
            catch(NCMException ncme)
            {
                if(ncme.getErrorCode() == 20020)
                {
                    DataAccess.getTransactionManager().setRollbackOnly();
                }
                throw ncme;
            } catch(Exception e)
            {
                logger.log(Level.FINEST, "Exception in updating failure stauts when PMP connection Failure for resId" +resId);
            }
        }

    }
      
     /**
      * A non-static inner class, so it holds a reference to the creating instance and calls
      * pullCredentialsFromPMP on it.
      */
     class NCMPullCredentialsTask implements Runnable {
        public Long[] resIds = null;
        public HashMap resultMap = new HashMap();
        public String invokedBy = "admin";

        public NCMPullCredentialsTask(Long[] resIdArr, HashMap responseMap, String invokedBy)
        {
            resIds = resIdArr;
            // Keeps the caller's map itself rather than a copy, which is how results reach the
            // caller after the task runs.
            resultMap = responseMap;
            this.invokedBy = invokedBy;
        }
        

        public void run()
        {
            try
            {
                // The returned map is discarded; the results are visible only through resultMap,
                // which the method fills in place.
                NCMPullCredentialsUtil.this.pullCredentialsFromPMP(resIds, resultMap, invokedBy);
            }
            catch(Exception ex)
            {
                // Any exception, including an NCMException rethrown after a rollback, ends here
                // and is only logged, under the NCMPullCredentials logger name.
                Logger.getLogger(NCMPullCredentials.class.getName()).log(Level.SEVERE, "EXCEPTION IN RUNNING NCMPullCredentialsTask ", ex);
            }
        }
     }
     
     /**
      * Lists only the resources that have a validity row with VALIDITY false. Resources with no
      * validity row at all are not included, so getAllCredValidResIds counts them as valid. A
      * DataAccessException is logged and gives an empty list.
      */
     public List getCredentialNotGivenResources(){
       
       List toReturn = new ArrayList();
        try {
         
            SelectQuery sq = new SelectQueryImpl(new Table("NCMCredentialValidity"));
            sq.addSelectColumn(new Column("NCMCredentialValidity", "*"));
            Criteria cri = new Criteria(new Column("NCMCredentialValidity","VALIDITY"),false,QueryConstants.EQUAL);
            sq.setCriteria(cri);
            DataObject dobj = persistence.get(sq);
            if(!dobj.isEmpty()){
                 Iterator it = dobj.getRows("NCMCredentialValidity");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long resId = (Long) row.get("RESOURCEID");
                    toReturn.add(resId);
                    }
            }
            
        } catch (DataAccessException ex) {
            
            logger.log(Level.FINEST, "Exception in retrieving valid creddential resources" + ex);
            
        }
        return toReturn;
     }
}
