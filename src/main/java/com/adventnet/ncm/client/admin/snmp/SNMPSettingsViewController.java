/*
 * Backs the SNMP trap settings page. Before rendering, it loads the trap settings data object and
 * puts the defaults derived from it in the request attribute DefaultTrapSettings. On a submitted
 * event it writes the HOSTNAME, PORT and COMMUNITY parameters into the matching NCMClientProps
 * rows and persists them. processEventInTxn hands the write to setSnmpTrapSettings, which reports
 * failure as false instead of throwing. A true result adds a user-audit entry, while false marks
 * the enclosing transaction for rollback, and in both cases a message is queued and control
 * returns to the root view URL.
 */
package com.adventnet.ncm.client.admin.snmp;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class SNMPSettingsViewController extends TxnViewController
{
	private static Logger logger=Logger.getLogger(SNMPSettingsViewController.class.getName());
	public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewURL) throws Exception 
	{
		// The defaults come from the same trap settings data object that setSnmpTrapSettings later
		// edits and persists.
		DataObject dObj=NCMClientUtil.getSNMPTrapSettingsDO();
		request.setAttribute("DefaultTrapSettings",NCMClientUtil.getDefaultTrapSettings(dObj));				
		return super.processPreRendering(viewCtx, request, response, viewURL);
	}
	public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request,HttpServletResponse response, String eventType) throws Exception 
	{
		String msgKey="ncm.TrapSettingsUpdateSuccess";
		boolean isSuccessMsg=true;
		String hostName=request.getParameter("HOSTNAME");
		String port=request.getParameter("PORT");
		String community=request.getParameter("COMMUNITY");		
		// The boolean alone decides the branch, because setSnmpTrapSettings catches every
		// exception itself.
		boolean setStatus = setSnmpTrapSettings(hostName,port,community);
		if( setStatus )
		{
			String userName=request.getUserPrincipal().getName();
			String ipAddress=ImportUsersUtil.getRemoteHost(request.getRemoteAddr());
			// The returned instance is discarded, and userAudit is then called as a static method.
			ImportUsersUtil.getInstance();
			ImportUsersUtil.userAudit(userName,userName,ipAddress," " ,I18N.getMsg("ncm.useraudit.snmptrapsettings",new Object[]{}));
		}
		else
		{
			isSuccessMsg =false;
			msgKey="ncm.TrapSettingsUpdateFailure";	
			// Marks the enclosing transaction for rollback, since the settings update did not
			// complete.
			NCMClientUtil.markTransactionForRollback();
		}
		NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
	/**
	 * Returns true when the rows were updated and persisted, and false after any exception, which
	 * is logged. A null parameter leaves its property unchanged, and non-null values are trimmed,
	 * so a field of spaces is stored as an empty string.
	 */
	public boolean setSnmpTrapSettings(String hostName,String port,String community)
	{
		boolean result=true;
		try
		{
			Persistence persistence=NCMLookupUtil.getInstance().getPersistence();
			logger.finest("Hostname : "+hostName+" port : "+port);
			DataObject dObj=NCMClientUtil.getSNMPTrapSettingsDO();
			Iterator itr=dObj.getRows("NCMClientProps");
			Row clientPropRow =null;
			String propName=null;
			while(itr.hasNext())
			{
				clientPropRow=(Row)itr.next();
				propName=(String)clientPropRow.get("PROPERTYNAME");	
				// Rows are matched by PROPERTYNAME. Rows with other names, or whose parameter is
				// null, keep their value but still go through updateRow below. A row with a null
				// PROPERTYNAME throws here, and the catch turns that into a false result.
				if( (propName.equals("TRAP_MGR_HOST")) &&(hostName!=null))
				{
					clientPropRow.set("PROPERTYVALUE",hostName.trim());
				}
				else if( (propName.equals("TRAP_MGR_PORT")) &&(port!=null))
				{
					clientPropRow.set("PROPERTYVALUE",port.trim());
				}
				else if((propName.equals("TRAP_COMMUNITY")) &&(community!=null))
				{
					clientPropRow.set("PROPERTYVALUE",community.trim());
				}
				dObj.updateRow(clientPropRow);
			}
			logger.finest("DataObject with updated settings "+dObj);
			// A single update call writes all the rows of the data object together.
			persistence.update(dObj);
			logger.finest("Snmp Trap settings are successfully updated.");
		}
		catch(Exception e)
		{
			result=false;
			logger.log(Level.SEVERE,"Exception in updating SNMP Trap Settings",e);
		}
		return result;
	}

	
}
