/*
 * Carries out one of several actions on the resources named by the RESOURCEID request parameters,
 * chosen by OPERATIONTYPE. REMOVE deletes the resources together with their config files, file
 * versions and SNMP credential rows. ENABLE and DISABLE flip their managed flag, and
 * STOP_OPERATION marks their overdue in-progress operations as interrupted. executeInTxn picks the
 * branch and leaves a message key in the msgKey field, which removeResources also writes. Any
 * exception swaps that key for a failure key and marks the transaction for rollback. Apart from
 * demo users, who are turned away before any change, every request then refreshes license details
 * and forwards to the root view with the message.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMResourceAction extends TxnAction {
    private static Logger logger = Logger.getLogger(NCMResourceAction.class.getName());
    Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    /**
     * Held on the instance and written by both executeInTxn and removeResources, so the failure
     * path works on whatever key the last step stored here.
     */
    String msgKey = "";

    @Override
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Every value must parse as a long; a non-numeric id makes getLongArray throw
        // NumberFormatException before the try block, so that error reaches the caller instead of
        // becoming a failure message.
        String [] stringArr= request.getParameterValues("RESOURCEID");
        Long [] resourceIdArr=getLongArray(stringArr);
        String operationType = request.getParameter("OPERATIONTYPE");
        logger.finest("ResourceId :"+ Arrays.asList(resourceIdArr) + " OperationType:"+operationType);
        String userName = request.getUserPrincipal().getName();
        String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());

        // Built once and shared by the ENABLE and DISABLE branches; REMOVE and STOP_OPERATION
        // build their own criteria from the same id array.
        Criteria cri=new Criteria(new Column("Resources","RESOURCEID"), resourceIdArr,QueryConstants.IN);
        boolean isSuccessMsg = true;
        
        try {
            // Checked before any branch runs, so a demo user changes nothing, and this return also
            // skips the license refresh below.
            if (NCMClientUtil.isDemo(request.getUserPrincipal().getName())) {
                NCMClientUtil.addMsg("ncm.DemoRestriction", false, request);
                return new ActionForward(WebViewAPI.getRootViewURL(request));
            }
            // An OPERATIONTYPE matching none of these branches changes nothing and leaves msgKey
            // as the field already holds it.
            if (operationType.equals("REMOVE")) {
                msgKey = removeResources(resourceIdArr,userName,ipAddress);
            } else if (operationType.equals("ENABLE")) {
                msgKey = "ncm.ResourceEnableSuccess";
                // Runs before the managed flag is set and is given the number of requested ids; if
                // it throws, the catch block reports failure and rolls back the enable.
                DeviceMgmtUtils.getInstance().doLC(stringArr.length);
                updateMRStatus(cri, true);
            } else if (operationType.equals("DISABLE")) {
                msgKey = "ncm.ResourceDisableSuccess";
                updateMRStatus(cri, false);
            } else if (operationType.equals("STOP_OPERATION")) {
                msgKey = "ncm.ResourceStopOperationSuccess";
                // Selects state rows for the chosen resources that are INPROGRESS and whose
                // ENDTIME is non-zero and already earlier than now. For example, a row with
                // ENDTIME 0 is never picked, and neither is one whose ENDTIME is still in the
                // future.
                SelectQuery sq = new SelectQueryImpl(new Table("NCMOperationStateHolder"));
                sq.addSelectColumn(new Column("NCMOperationStateHolder", "*"));
                Criteria cri1 = new Criteria(new Column("NCMOperationStateHolder", "RESOURCEID"), resourceIdArr, QueryConstants.IN);
                Criteria cri2 = new Criteria(new Column("NCMOperationStateHolder", "OPERATIONSTATUS"), "INPROGRESS", QueryConstants.EQUAL);
                Criteria cri3 = new Criteria(new Column("NCMOperationStateHolder", "ENDTIME"), new Long(System.currentTimeMillis()), QueryConstants.LESS_THAN);
                Criteria cri4 = new Criteria(new Column("NCMOperationStateHolder", "ENDTIME"), new Long(0L), QueryConstants.NOT_EQUAL);
                sq.setCriteria(cri1.and(cri2).and(cri3).and(cri4));
                DataObject dataObject = persistence.get(sq);

                // When nothing matches, the exception is caught below, and because msgKey already
                // holds the stop-success key, that key is what gets turned into a failure key.
                if (dataObject.isEmpty()) {
                    throw new NCMException("Cannot find a deviceto interrupt operation");
                }

                dataObject.set("NCMOperationStateHolder", "OPERATIONSTATUS", "INTERRUPTED");
                persistence.update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating Resource", e);
            // A specific error key for the exception takes priority; otherwise the success key
            // chosen by the branch is converted into its failure form.
            String errorKey = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
            if(errorKey != null){
                msgKey = errorKey;
            }
            else {
                msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            }
            isSuccessMsg = false;
            NCMClientUtil.markTransactionForRollback();
        }
        // Runs after both the success and the failure path.
        DeviceMgmtUtils.getInstance().updateLCDetails();
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }

    /**
     * Loads the Resources and ManagedStateHolder rows matching the criteria, stores the new
     * MANAGED value, and then hands each ManagedStateHolder row to DeviceMgmtUtils. The rows are
     * passed on only after the update, so they carry the new value.
     */
    private void updateMRStatus(Criteria cri,boolean newStatus) throws Exception {
    	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
    	Persistence persistenceLite = (Persistence) BeanUtil.lookup("PersistenceLite");

        ArrayList tableList=new ArrayList();
        tableList.add("Resources");
        tableList.add("ManagedStateHolder");     
        DataObject dataObject = persistence.get(tableList, cri);
        dataObject.set("ManagedStateHolder","MANAGED", new Boolean(newStatus));
        persistence.update(dataObject);
        for (Iterator it = dataObject.getRows("ManagedStateHolder"); it.hasNext();) {
            DeviceMgmtUtils.getInstance().updateResourceState((Row) it.next());
        }

        logger.finest("Managed Property of Resources with the Criter : "+cri+" were set to :"+newStatus);
    }

    /**
     * Parses each id with new Long, so for example {"12","30"} becomes {12L, 30L}, and an empty
     * array gives an empty array.
     */
    public Long [] getLongArray(String[] rid)
    {
        Long [] longArr = new Long[rid.length];
        for(int i=0;i<rid.length;i++)
        {
            longArr[i]=new Long(rid[i]);
        }
        return longArr;
    }


    /**
     * Converts each element through toString before parsing, so it takes both the String FILE_ID
     * values and the raw VERSION_ID objects collected in removeResources; for example, a Long 5
     * becomes "5" and then 5L.
     */
    private Long[] getLongArray(ArrayList ids) {
    int size=ids.size();
    Long[] longArr = new Long[size];
    for (int i = 0; i < size; i++)  {
      longArr[i] = new Long(ids.get(i).toString());
    }
    return longArr;
    }

    /**
     * Reads every id it needs first, then deletes dependent rows and finally the Resources rows,
     * and returns the remove-success key. Any exception is logged and rethrown, so executeInTxn
     * marks the rollback.
     */
    public String removeResources(Long [] resourceIdArr,String userName, String ipAddress) throws Exception
    {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        msgKey = "ncm.ResourceRemoveSuccess";
        try
        {
        	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();


            Criteria cri=new Criteria(new Column("Resources", "RESOURCEID"), resourceIdArr, QueryConstants.IN);

            // Reaches the SNMP connection specs of the resources through ResourceConnection and
            // NCMResourcesInfo, and collects their ConnectionID values.
            SelectQuery query=new SelectQueryImpl(new Table("SnmpConnectionSpec"));  
            query.addSelectColumn(new Column("SnmpConnectionSpec","*"));  
            query.addJoin(new Join("SnmpConnectionSpec","ResourceConnection",new String[] {"ConnectionID"},new String[] {"CONNECTIONSPECID"},Join.INNER_JOIN));
            query.addJoin(new Join("ResourceConnection","NCMResourcesInfo",new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.INNER_JOIN));
            query.addJoin(new Join("NCMResourcesInfo","Resources",new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.INNER_JOIN));
            query.setCriteria(cri);
            DataObject cspecDO = persistence.get(query);

            List cspecNameList = new ArrayList();
            Iterator itr = cspecDO.getRows("SnmpConnectionSpec");
            while(itr.hasNext()) {
                cspecNameList.add(((Row)itr.next()).get("ConnectionID"));
            }

            // Config file ids must be gathered before the NCMResourceConfigFile rows are deleted
            // below, since those rows are the only link from a resource to its files here.
            SelectQuery getQuery0=new SelectQueryImpl(new Table("NCMResourceConfigFile"));  
            getQuery0.addSelectColumn(new Column("NCMResourceConfigFile","*"));  
            getQuery0.addJoin(new Join("NCMResourceConfigFile", "Resources",new String[] {"RESOURCEID"},new String[] {"RESOURCEID"},Join.INNER_JOIN));
            getQuery0.setCriteria(cri);
            DataObject fileIDObj = persistence.get(getQuery0);
            ArrayList fileIdList=new ArrayList();
            Iterator itr1 = fileIDObj.getRows("NCMResourceConfigFile");
            while(itr1.hasNext()) {
                fileIdList.add(((Row)itr1.next()).get("FILE_ID").toString());
            }
            // Finds every stored version of those files, so the versions can be removed before the
            // files themselves.
            SelectQuery getQuery1=new SelectQueryImpl(new Table("NCMConfigFileVersion"));  
            getQuery1.addSelectColumn(new Column("NCMConfigFileVersion","*"));  
            Criteria filevercri=new Criteria(new Column("NCMConfigFileVersion", "FILE_ID"),getLongArray(fileIdList),QueryConstants.IN);
            getQuery1.setCriteria(filevercri);
            DataObject VersionidObj = persistence.get(getQuery1);
            ArrayList verIdList=new ArrayList();
            Iterator itr2 = VersionidObj.getRows("NCMConfigFileVersion");
            while(itr2.hasNext()) {
                verIdList.add(((Row)itr2.next()).get("VERSION_ID"));
            }
            // Deletion runs from versions, to config files, to the resource-to-file rows, and uses
            // only ids read before any delete started.
            Criteria ncmvdelcri=new Criteria(new Column("NCMVersion", "VERSION_ID"),getLongArray(verIdList),QueryConstants.IN);
            DeleteUtil.executeDelete("NCMVersion", ncmvdelcri);

            Criteria ncmcfdelcri=new Criteria(new Column("NCMConfigFile", "FILE_ID"),getLongArray(fileIdList),QueryConstants.IN);
            persistence.delete(ncmcfdelcri);

            Criteria ncmrcfdelcri=new Criteria(new Column("NCMResourceConfigFile", "RESOURCEID"),resourceIdArr,QueryConstants.IN);
            persistence.delete(ncmrcfdelcri);

            // The ConnectionID values must be Strings, or toArray throws ArrayStoreException. The
            // same ids are matched against SSParamsID in both SNMP credential tables.
            Criteria sNMPv3conCri = new Criteria(new Column("SnmpV3ConnectionSpec", "SSParamsID"),(String [])cspecNameList.toArray(new String[cspecNameList.size()]), QueryConstants.IN);
            persistence.delete(sNMPv3conCri);

            Criteria ssmpCri = new Criteria(new Column("SnmpSecurityModelParams", "SSParamsID"),(String [])cspecNameList.toArray(new String[cspecNameList.size()]), QueryConstants.IN);
            persistence.delete(ssmpCri);

            // Writes one audit entry per resource, and looks up each name here because the
            // Resources rows still exist until the delete that follows.
            for(int i =0; i < resourceIdArr.length; i++)
            {
                String resName=NCMClientUtil.getInstance().getResourceName(resourceIdArr[i]);
                ImportUsersUtil.userAudit(userName, "N/A", ipAddress, I18N.getMsg("ncm.mid.Delete_Devices", new Object[0]), I18N.getMsg("ncm.deletedevice.deletedby",new Object[] {resName,userName}));
            }

            // Removes the Resources rows last, after all their dependents.
            persistence.delete(cri);


            logger.finest("Resources with the criteria: "+cri+" were deleted successfully");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            logger.severe("Exception in deleting devices");
            throw e;
        }
        return msgKey;
    }

}
