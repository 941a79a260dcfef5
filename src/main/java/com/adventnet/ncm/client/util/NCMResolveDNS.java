/*
 * Takes one or more device resource IDs from the request, runs a status check on them, then for
 * each ID reverse-resolves one of the device's IPv4 addresses and stores the name as the
 * resource's name. execute drives the flow, getAsArray converts the IDs first, and getDNSName
 * handles each device. A failure for one device stays inside getDNSName, while a parsing or
 * status-check failure ends the request with an error message.
 */
package com.adventnet.ncm.client.util;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMResolveDNS extends Action {
    
    private static Logger logger = java.util.logging.Logger.getLogger(NCMResolveDNS.class.getName());
    
    /**
     * Forwards to the root view URL both on success and after an exception has become an error
     * message.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        try {
        	DeviceMgmtUtils deviceMgmtUtils = DeviceMgmtUtils.getInstance();
        	Long[] resourceIds = getAsArray(request.getParameterValues("RESOURCEID"));
        	// Any count other than one takes the bulk call, whose returned array replaces the
        	// list, so only the IDs it returns are resolved. For RESOURCEID values "12" and "15"
        	// the array is {12, 15} and takes this bulk path.
        	if(resourceIds.length == 1){
        		deviceMgmtUtils.performStatusCheck(resourceIds[0]);
        	}else{
        		//bulk status check for more than one device
        		resourceIds = deviceMgmtUtils.performStatusCheck(resourceIds);
        	}
        	
            for (int i=0; i< resourceIds.length; i++) {
                logger.log(Level.SEVERE,"resource id is"+ resourceIds[i]);
                getDNSName(request, resourceIds[i].toString());
            }

        } catch (Exception exp) {
            logger.warning("Exception resolving dns"+ exp.getCause());
            logger.log(Level.FINEST, "Exception while resolving dns - ", exp);
            // Uses the error key derived from the exception, or the generic DNS failure key when
            // none is found.
            String errorKey = NCMClientUtil.getErrorKeyForConfigOperationFailure(exp);
            String msgKey = errorKey != null ? errorKey : "ncm.ResolvingDnsFailure";
            boolean isSuccessMsg = false;
           	NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        }
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }
    
    /**
     * A non-numeric ID throws NumberFormatException, and a missing RESOURCEID parameter gives a
     * null array; both reach the catch in execute.
     */
    private Long[] getAsArray(String[] res_ids){
    	
		Long [] arr = new Long[res_ids.length]; 
        for(int i=0 ; i<res_ids.length; i++){
        arr[i] = new Long(res_ids[i]);
        }
        return arr;
    }
    
    private void getDNSName(HttpServletRequest request, String resourceId) {
        try {
            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            Row row = null;
            String ipAddress = null;
            SelectQuery sq = new SelectQueryImpl(new Table("IPv4Address"));
            sq.addSelectColumn(new Column("IPv4Address", "*"));

            // The joins link each address through its interface to the component, so the criteria
            // keep only addresses of the device whose network element ID equals resourceId.
            Join join = new Join("IPv4Address", "NEInterface", new String[] { "ADDRESSID" }, new String[] { "NEINTERFACEADDRESSID" }, Join.INNER_JOIN);
            sq.addJoin(join);
            
            Join join1 = new Join("NEInterface", "NEComponent", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN);
            sq.addJoin(join1);
            
            Criteria criteria = new Criteria(new Column("NEComponent", "NETWORKELEMENTID"), resourceId, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            
            DataObject ncmDO = persistence.get(sq);
            // Only the first address is used when the device has several.
            ipAddress = (String) ncmDO.getFirstValue("IPv4Address", "ADDRESS");
            String dnsName = NCMServerUtil.reverseDns(ipAddress);
            
            SelectQuery sq1 = new SelectQueryImpl(new Table("Resources"));
            Criteria cri1 = new Criteria(new Column("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
            sq1.setCriteria(cri1);
            sq1.addSelectColumn(new Column("Resources", "*"));
            DataObject dobj1 = persistence.get(sq1);
            Row oneRow = null;
            oneRow = dobj1.getFirstRow("Resources");
            oneRow.set("RESOURCENAME", dnsName);
            dobj1.updateRow(oneRow);
            persistence.update(dobj1);
            logger.log(Level.SEVERE,"Data base Updated with latest DNS Name");
            
        } catch (Exception exp) {
            logger.log(Level.SEVERE,"Exception in resolving dns" + exp.getCause());
        }
        
    }
}
