/*
 * Handles a request to pull device credentials, either for all devices or for the posted
 * RESOURCEID values, and returns to the root view with a result message. Posted ids are first
 * filtered by getLongArrayWithValidCredRes against the resources that have no credentials, and an
 * empty result is reported as a failure.
 */
package com.adventnet.ncm.client.inventory;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.pmpinteg.PMPIntegration;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Pulls device credentials through password sync when it is on (PMP_ENABLESYNC); otherwise it only
 * reports that sync is disabled.
 */
public class NCMPullCredentials extends Action
{
	private static Logger logger = Logger.getLogger(NCMPullCredentials.class.getName());
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static  NCMPullCredentials ncmPullCredentials = null;

	public static NCMPullCredentials getInstance()
	{
		if (ncmPullCredentials == null) 
		{
			ncmPullCredentials = new NCMPullCredentials();
		}
		return ncmPullCredentials;
	} 


	/**
	 * Keeps, in order, the ids not in the credential-not-given list, e.g. {"5","7"} with 7 listed
	 * gives [5]; a non-numeric id throws NumberFormatException.
	 */
	public Long[] getLongArrayWithValidCredRes(String[] rid)
	{
		List validResources = new ArrayList(); 
		List invalidResources = NCMPullCredentialsUtil.getInstance().getCredentialNotGivenResources();
		for(int i=0;i<rid.length;i++)
		{
			Long l = new Long(rid[i]);

			if(!invalidResources.contains(l))
			{
				validResources.add(l);	
			}
		}

		Long[] longArr = (Long[])validResources.toArray(new Long[validResources.size()]);

		return longArr;
	}


	public ActionForward execute(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Long[] resIdArr = null;
		String[] stringArr = null;
		String invokedBy = NCMUserMgmtUtil.getInstance().getLoginName(request);

		String msgKey="";
		boolean isSuccessMsg = true;
		try
		{
			if(PMPIntegration.getInstance().getPasswordSyncStatus())
			{	
				// Only the exact value "true" selects all devices; any other value, or none, uses
				// the RESOURCEID list.
				if( (request.getParameter("FOR_ALL_DEVICES")!=null) && (request.getParameter("FOR_ALL_DEVICES").equals("true")))
				{
					NCMPullCredentialsUtil.getInstance().pullCredentialsForAllDevices(new HashMap(), invokedBy);
				}
				else
				{	
					stringArr = request.getParameterValues("RESOURCEID");
					resIdArr = getLongArrayWithValidCredRes(stringArr);

					HashMap responseMap = new HashMap();
					// When every posted id lacks credentials nothing is pulled; the NCMException
					// with code 10001 is caught below and shown as a failure.
					if(resIdArr.length == 0)
					{
						throw new NCMException(I18N.getMsg("ncm.CredentialNotGivenFailure",new Object[]{}), 10001 );
					}
					else
					{
						NCMPullCredentialsUtil.getInstance().performPullCredentials(resIdArr,responseMap,invokedBy);
					}
				}
				// msgKey holds message text resolved by I18N rather than a key, and it is set only
				// after the pull returns, so earlier failures reach the catch with it still empty.
				msgKey = I18N.getMsg( "ncm.password.success",new Object[]{});
			}
			else
			{
				msgKey = I18N.getMsg( "ncm.password.enablePasswordSyncFalse",new Object[]{});
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception while updating Resource",e);
			// An error key derived from the exception wins; otherwise the current msgKey is passed
			// through removeSuccessWithFailure.
			String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
			msgKey = (str!= null) ? (str) : NCMClientUtil.removeSuccessWithFailure(msgKey);
			isSuccessMsg = false;
		}

		NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
