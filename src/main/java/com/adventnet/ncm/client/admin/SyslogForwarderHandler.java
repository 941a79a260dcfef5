/*
 * Maintains the list of syslog forwarder addresses. Render joins the stored addresses into one
 * comma-separated request attribute. Submit splits a comma-separated parameter in the same format,
 * deletes the existing NCMSyslogFrwdIP rows, inserts one row per token, and writes a user audit
 * entry. Because render's output format is what submit parses, the page can send the list back
 * unchanged.
 */
package com.adventnet.ncm.client.admin;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMTopoUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class SyslogForwarderHandler extends TxnViewController {

    private static Logger logger = Logger.getLogger(SyslogForwarderHandler.class.getName());

    /**
     * Implemented the processPreRendering to initialize the form with the data
     *
     * @param viewCtx
     * @param request
     * @param response
     * @param viewUrl
     * @return
     */
    
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,	String viewUrl) throws Exception 
    {        
        logger.finest("In processPreRendering of SyslogServerForwarderHandler");
         NCMLookupUtil.getInstance().getPersistence();
         
         String syslogfrwdIp = "";
         ArrayList list = NCMTopoUtil.getInstance().getDataFromSyslogForwarderIps();
         Iterator itr = list.iterator();
         
         while(itr.hasNext()) {
             if(syslogfrwdIp.equals("")) {
                 syslogfrwdIp = itr.next().toString();
             } else {
                 syslogfrwdIp = syslogfrwdIp + "," + itr.next().toString();
             }
         }
         
         logger.finest("SYSLOG FRWD IP Address :"+syslogfrwdIp);
         request.setAttribute("SYSLOG_FRWD_IPS",(syslogfrwdIp));
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
    
    /**
     * Implemented the processEventInTxn to update the syslog forwarder addresses
     *
     * @param viewCtx
     * @param request
     * @param response
     * @param eventType
     * @return
     */
    
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType)  throws Exception 
    {
        String msgKey = "ncm.syslogFrwdIpsUpdateSuccess";
        boolean isSuccessMsg = true;        

        try {


            Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
            String syslogFrwdIp = request.getParameter("SYSLOG_FRWD_IPS");
            logger.finest("Values to update SYSLOG FRWD IP : "+syslogFrwdIp);
            // A missing or empty parameter skips the delete, the insert and the audit, yet the
            // success message is still shown because the flag stays true.
            if(syslogFrwdIp != null && !syslogFrwdIp.equals("")) {
            // Replace all stored forwarder addresses with the submitted list
            Criteria delCriteria = new Criteria(new Column("NCMSyslogFrwdIP","IPADDRESS"),"*",QueryConstants.LIKE);                         
            // The delete runs before the new rows are built, so the submitted list replaces the
            // stored one instead of being added to it.
            persistence.delete(delCriteria);
            DataObject ncmSysLogFrwdDO = new WritableDataObject();
            // StringTokenizer skips empty tokens and does not trim. "a,,b" yields two rows, and
            // "a, b" stores " b" with its leading space. Repeated addresses each get their own
            // row.
            StringTokenizer st = new StringTokenizer(syslogFrwdIp,",");
            Row ncmSysLogFrwdRow = null;

            while(st.hasMoreTokens()) {
                ncmSysLogFrwdRow = new Row("NCMSyslogFrwdIP");
                ncmSysLogFrwdRow.set("IPADDRESS",st.nextToken());
                ncmSysLogFrwdDO.addRow(ncmSysLogFrwdRow);
            }

            // All new rows are inserted with a single add call on one DataObject.
            persistence.add(ncmSysLogFrwdDO);
            String userName = request.getUserPrincipal().getName();
            String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
            ImportUsersUtil.getInstance();
            ImportUsersUtil.userAudit(userName,userName,ipAddress," ",I18N.getMsg("ncm.useraudit.syslog_forward", new Object[0]));
            logger.finest("Successfully updated Server Settings");
            }
        } catch (Exception e) {
            // Any failure switches the success key to its failure form and logs at SEVERE. The
            // exception is not rethrown.
            isSuccessMsg = false;
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            logger.log(Level.SEVERE, "Exception while updating Syslog Frwd Ip", e);
        }

        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        // Redirects back to the root view URL after attaching the message.
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }

}
