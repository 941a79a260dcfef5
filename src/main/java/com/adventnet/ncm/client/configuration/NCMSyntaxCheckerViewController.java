/*
 * Prepares the syntax-check view before it renders. Given a draft id in the request, it loads the
 * draft and its device record and runs the stored configuration through the syntax checker for
 * that device's display type. The loaded data and the check result are left as request attributes
 * for the view. Any failure is logged and swallowed, so the page still renders, only without
 * syntax results.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ncm.devicemgmt.utils.NCMSyntaxChecker;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.SelectQueryUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NCMSyntaxCheckerViewController extends DefaultViewController
{

    private static Logger logger = Logger.getLogger(NCMSyntaxCheckerViewController.class.getName());

    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception
    {
        logger.log(Level.FINEST, "processPreRendering called in NCMSyntaxCheckerViewController");
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        SelectQueryUtils selectQueryUtils = SelectQueryUtils.getInstance(persistence);
        InputStream bais = null;
        String personality = null;
        try
        {
            // Without DRAFT_ID nothing is loaded, both locals stay null, and the branch below only
            // logs that the check is skipped.
            if(request.getParameter("DRAFT_ID") != null)
            {
                // A non-numeric DRAFT_ID throws NumberFormatException here, which the catch below
                // logs at FINE.
                Integer draftId = new Integer(request.getParameter("DRAFT_ID"));
                DataObject dobj = selectQueryUtils.getDraftandBaseVersionDetails(draftId);
                request.setAttribute("DataObject", dobj);
                Row draftrow = dobj.getFirstRow("NCMDraft");
                bais = (InputStream)draftrow.get("FILE_CONTENTS");
                Row resourceRow = dobj.getFirstRow("Resources");
                personality = (String) resourceRow.get("DISPLAYTYPE");
            }
            // Both the stored file contents and the display type are needed; a null in either
            // column skips the check.
            if(bais != null && personality != null)
            {
                HashMap syntaxInfo = NCMSyntaxChecker.getInstance().checkSyntax(personality, bais);
                request.setAttribute("SYNTAX_INFO", syntaxInfo);
            }
            else
            {
                logger.log(Level.FINE, "The given file type is not supported for SyntaxCheck.");
            }
            
        }
        catch (Exception e)
        {
            logger.log(Level.FINE, "Exception while Syntax Check {0}", e);
        }
        finally{
            // Closed whether or not the check succeeded, since the stream is not used after this
            // method.
            if(bais != null)
            {
                bais.close();
            }
        } 
        // Reached after the try block even on failure, so the view always renders.
        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }
}
