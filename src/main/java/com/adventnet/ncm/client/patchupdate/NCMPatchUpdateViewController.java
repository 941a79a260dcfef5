/*
 * Backs the patch update view. Before rendering, it exposes PATCH_STATUS and the patch server's
 * answer as request attributes. The answer is cached under NCM_PATCH_DETAILS for 30 minutes,
 * together with its own creation time. A failed query is recorded as IS_CONNECTION_ESTABLISHED
 * false and cached like a success. The event handler marks a patch update as in progress, and
 * later renders then skip the server entirely.
 */
package com.adventnet.ncm.client.patchupdate;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;

public class NCMPatchUpdateViewController extends TxnViewController{

	private static Logger logger = Logger.getLogger(NCMPatchUpdateViewController.class.getName());
	
	private static final String CACHE_KEY="NCM_PATCH_DETAILS";
	
	/**
	 * Sets the patch status and the patch details (cached for half an hour) as request attributes
	 */
	@Override
	public String processPreRendering(ViewContext viewCtx,
			HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
		NCMPatchUpdateUtil patchUtil=NCMPatchUpdateUtil.getInstance();
		NCMClientUtil clientUtil = NCMClientUtil.getInstance();
		// Creates an HTTP session if the request has none yet.
		request.getSession();
		CacheRepository cacheRepo=CacheManager.getCacheRepository();
		boolean isConnectionEstablished=true;
		Hashtable patchDetails=null;
		
	    String patchInstallationStatus = clientUtil.getClientProps(NCMPatchUpdateUtil.PATCH_STATUS);
	    request.setAttribute(NCMPatchUpdateUtil.PATCH_STATUS,patchInstallationStatus);
	    // While an update is running, neither PATCH_DETAILS nor IS_CONNECTION_ESTABLISHED is set,
	    // so the page gets only the status.
	    if("INPROGRESS".equals(patchInstallationStatus)){
	    	  return super.processPreRendering(viewCtx,request, response, viewUrl);
	    }
		Hashtable cacheData=(Hashtable)cacheRepo.getFromCache(CACHE_KEY);
		if(cacheData != null){
			Long creationTime=(Long)cacheData.get(NCMPatchUpdateUtil.PATCH_INFO_LAST_UPDATE_TIME);
			// 1800000 ms is 30 minutes. An entry created at time T is served until T+1799999. From
			// T+1800000 it is removed, and the server is queried again.
			if(System.currentTimeMillis()<creationTime+1800000L){
				logger.finest("Patch details got from cache");
				patchDetails=cacheData;
			}
			else{
				cacheRepo.removeCachedData(CACHE_KEY);
			}
		}
		if(patchDetails == null){
			try{
				//Find out patch available or not
				patchDetails=patchUtil.sendPatchRequest(NCMPatchUpdateUtil.IS_UPDATES_AVAILABLE);
			}
			catch(Exception e){
				isConnectionEstablished=false;
				logger.log(Level.WARNING,"Exception in communicating with Patch Server");
				logger.log(Level.FINEST,"Exception in communicating with Patch Server",e);
			}
			// After a failure an empty table is still cached, so an unreachable server is not
			// retried until the entry expires.
			if(patchDetails == null){
				patchDetails=new Hashtable();
			}
			patchDetails.put("IS_CONNECTION_ESTABLISHED",new Boolean(isConnectionEstablished));
			patchDetails.put(NCMPatchUpdateUtil.PATCH_INFO_LAST_UPDATE_TIME,new Long(System.currentTimeMillis()));
			ArrayList cacheReferenceTableList=new ArrayList();
			cacheReferenceTableList.add("NCMClientProps");
			cacheRepo.addToCache(CACHE_KEY, patchDetails, cacheReferenceTableList);
		}
		request.setAttribute("IS_CONNECTION_ESTABLISHED",patchDetails.get("IS_CONNECTION_ESTABLISHED"));
		request.setAttribute("PATCH_DETAILS",patchDetails);
		return super.processPreRendering(viewCtx,request, response, viewUrl);
	}
	
	@Override
	public ActionForward processEventInTxn(ViewContext viewContext,
			HttpServletRequest request, HttpServletResponse response,
			String eventType) throws Exception{
		String msgKey = "";
		boolean isSuccessMsg = true;
		try{
			HttpSession session=request.getSession();
			// This stores a zero time in the session. processPreRendering takes its timestamp from
			// the cache entry, not from the session.
			session.setAttribute(NCMPatchUpdateUtil.PATCH_INFO_LAST_UPDATE_TIME,new Long(0));
			NCMPatchUpdateUtil patchUtil=NCMPatchUpdateUtil.getInstance();
			patchUtil.handlePatchUpdateASynchronously();
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception ",e);
			isSuccessMsg = false;
			// On failure the error is logged and the transaction is marked for rollback. Either
			// way the user is forwarded to the root view URL.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			NCMClientUtil.markTransactionForRollback();
		}
		return new ActionForward(WebViewAPI.getRootViewURL(request));
	}
}
