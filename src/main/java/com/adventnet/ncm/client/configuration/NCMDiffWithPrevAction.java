/*
 * Forwards to the diff view, comparing a configuration version with the version that
 * SelectQueryUtils.getPreviousVersionId reports before it. Any exception, including a missing or
 * non-numeric VERSION_ID, is logged and turned into a forward to the diff error view with a fixed
 * message, so the caller always receives a forward.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.persistence.Persistence;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NCMDiffWithPrevAction extends Action {

	private static Logger logger = Logger.getLogger(NCMDiffWithPrevAction.class.getName());
	 
	public ActionForward execute(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{	
	try
	    {
		
	    logger.log(Level.FINEST,"execute called in NCMDiffWithPrevAction");
			
	    Long versionId=new Long(request.getParameter("VERSION_ID"));	
	    logger.log(Level.FINE,"Version Id : "+versionId);		
	
	    Persistence per=NCMLookupUtil.getInstance().getPersistence();
	    SelectQueryUtils seqUtils = SelectQueryUtils.getInstance(per);	
	    Long prevVersionId=seqUtils.getPreviousVersionId(versionId);	
	    logger.log(Level.FINE,"Previous Version Id : "+prevVersionId);			
	
	    // The previous version goes on the first side and the requested version on the second, so
	    // the older text appears first in the diff.
	    return(new ActionForward("/NCMConfigFileDiffView.cc?FIRST_VERSION_ID="+prevVersionId+"&SECOND_VERSION_ID="+versionId));
        }

        catch(Exception ex)
	{
	  // This handler covers parsing, the persistence lookup and the previous-version query alike.
	  logger.log(Level.SEVERE,"Exception in DiffWithPrevVersion action ",ex);
	  return new ActionForward("/NCMDiffErrorView.cc?MESSAGE=Unable to show the difference with the previous version");
	}
	 	
   }
   
}
