/*
 * Shows and saves a device configuration draft. Before rendering, it puts the resource's name and
 * its draft-name details into request attributes. On an event, a DRAFT_ID parameter means the
 * stored draft's annotation, contents and modified time are overwritten. Without it, DraftUtils
 * checks in a new draft, based on a stored version when VERSION_ID is given. Both paths catch any
 * failure, switch to a failure message key and mark the enclosing transaction for rollback, then
 * attach a message naming the draft and send a response carrying only the success flag.
 */
package com.adventnet.ncm.client.configuration;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.DraftUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMCreateNewDraftViewController extends TxnViewController {

    private static Logger logger = Logger.getLogger(NCMCreateNewDraftViewController.class.getName());

    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {

        logger.log(Level.FINEST, "processPreRendering called in NCMCreateNewDraftViewController");
        // RESOURCEID must be present and numeric, since new Long throws on a missing or
        // non-numeric value before anything is read.
        Long resourceId = new Long(request.getParameter("RESOURCEID"));
        logger.log(Level.FINE, "Resource Id : " + resourceId);

        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        // A row with only the key set serves as a lookup template, so persistence.get returns the
        // Resources rows with this RESOURCEID.
        Row row = new Row("Resources");
        row.set("RESOURCEID", resourceId);
        DataObject dObj = persistence.get("Resources",row);

        DataObject draftNameObject = NCMClientUtil.getInstance().getDraftNameDetails(resourceId);
        logger.log(Level.FINEST, "Data Object : " + dObj);
        // The template holds only the key, so the matching row is taken from the fetched object to
        // read RESOURCENAME.
        row = dObj.findRow(row);

        request.setAttribute("DRAFTNAME",draftNameObject);
        request.setAttribute("RESOURCENAME",row.get("RESOURCENAME"));

        return super.processPreRendering(viewCtx, request, response, viewUrl);
    }

    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception{
        logger.log(Level.FINEST, "execute called in NCMCreateNewDraftViewController");
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        String draftId = request.getParameter("DRAFT_ID");
        // Any DRAFT_ID value selects the update path, even an empty one; new Long("") then throws
        // inside the try and ends as a failure message.
        if (draftId != null) {// update existing draft
            logger.log(Level.FINE, "Draft already exists");
            logger.log(Level.FINE, "Draft Id : " + draftId);
            String msgKey = "ncm.updateDraftSuccess";
            boolean isSuccessMsg = true;
            // Starts empty so the message still has an argument when the lookup fails before the
            // name is read.
            String draftName = "";
            try {
                Row draftRow = new Row("NCMDraft");
                draftRow.set("DRAFT_ID", new Long(draftId));
                DataObject dObj = persistence.get("NCMDraft", draftRow);
                // Replaces the key-only template with the stored row, so the edits below apply to
                // its real columns.
                draftRow = dObj.getFirstRow("NCMDraft");
                draftName = (String)draftRow.get("DRAFT_NAME");

                String annotation = request.getParameter("ANNOTATION");
                draftRow.set("ANNOTATION", annotation);

                String fileContents = request.getParameter("FILE_CONTENTS");
                // A missing FILE_CONTENTS parameter throws NullPointerException here, which the
                // catch reports as a failed update; getBytes uses the platform default charset.
                InputStream contentsStream = new ByteArrayInputStream(fileContents.getBytes());
                draftRow.set("FILE_CONTENTS", contentsStream);

                Timestamp timestamp = new Timestamp(new Date().getTime());
                draftRow.set("MODIFIED_TIME", timestamp);
                // updateRow marks the row changed in the data object, and persistence.update at
                // the next step writes it out.
                dObj.updateRow(draftRow);
                logger.log(Level.FINEST, "Data Object : " + dObj);

                persistence.update(dObj);
            } catch (Exception e) {
                logger.log(Level.FINEST, "Exception while updating draft", e);
                isSuccessMsg = false;
              	// The success key is swapped for its failure counterpart so the same draft-name
              	// argument yields an error message.
              	msgKey =   NCMClientUtil.removeSuccessWithFailure(msgKey) ; 
                // The exception is swallowed, so the rollback mark is what keeps the partial
                // change from being committed while the client still gets a normal response.
                NCMClientUtil.markTransactionForRollback();
            }
            NCMClientUtil.addMsg(msgKey, new String[] {draftName}, isSuccessMsg, request);
            return WebViewAPI.sendResponse(request, response, isSuccessMsg, "",null);
        } else {
            logger.log(Level.FINE, "Draft does not exist, creating new draft");
            String msgKey = "ncm.createNewDraftSuccess";
            boolean isSuccessMsg = true;
            String draftName = "";
            String reqParams = null;

            try {
                DraftUtils draftUtils = new DraftUtils(persistence);
                String annotation = request.getParameter("ANNOTATION");
                String fileContent = request.getParameter("FILE_CONTENTS");
                byte [] fileContents = fileContent.getBytes();
                draftName = request.getParameter("DRAFT_NAME");
                String resourceId = request.getParameter("RESOURCEID");
                DataObject dObj = null;
                String versionId = request.getParameter("VERSION_ID");
                // The authenticated user's login name is passed to checkInNewDraft, so the request
                // must have a user principal.
                String loginName = request.getUserPrincipal().getName();
                // VERSION_ID selects the overload that also takes the version id and a separate
                // success message key.
                if (versionId != null) {//edit config as draft
                    msgKey = "ncm.editConfigAsDraftSuccess";
                    dObj =  draftUtils.checkInNewDraft(new Long(resourceId),draftName, loginName, annotation, fileContents, new Long(versionId));
                    // The new draft's DRAFT_ID is read back from the data object returned by the
                    // check-in.
                    reqParams = "RESOURCEID="+resourceId+"&DRAFT_ID="+dObj.getFirstValue("NCMDraft","DRAFT_ID");
                } else {//create new draft
                    dObj =  draftUtils.checkInNewDraft(new Long(resourceId), draftName, loginName, annotation, fileContents);
                    reqParams = "RESOURCEID="+resourceId+"&DRAFT_ID="+dObj.getFirstValue("NCMDraft","DRAFT_ID");
                }
                logger.log(Level.FINEST, "Data Object : " + dObj);
            } catch (Exception e) {
                logger.log(Level.FINEST, "Exception while creating new draft", e);
                isSuccessMsg = false;
                msgKey =   NCMClientUtil.removeSuccessWithFailure(msgKey) ; 
                NCMClientUtil.markTransactionForRollback();
            }
            NCMClientUtil.addMsg(msgKey, new String[] {draftName}, isSuccessMsg, request);
            return WebViewAPI.sendResponse(request, response, isSuccessMsg, "",null);
        }
    }
}
