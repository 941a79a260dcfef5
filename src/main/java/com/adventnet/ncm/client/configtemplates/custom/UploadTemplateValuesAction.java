/*
 * Handles an uploaded file of variable values for a custom template. The file is parsed once,
 * through getTemplateValuesFromForm, into a map holding keys such as ERROR, RESOURCEIDLIST,
 * VAR_VALUES_RES_MAP and the preview maps. The request then takes one of three routes. Preview
 * forwards to /NCMTemplateFilePreview.cc. Schedule mode saves the raw file in the template folder
 * as "<templateName>_<fileName>" and answers through WebViewAPI.sendResponse. Otherwise the listed
 * devices go through a status check and CustomTemplateUtil.executeTemplate runs the template on
 * them. The run path reports through request messages and marks the transaction for rollback if
 * execution fails.
 */
package com.adventnet.ncm.client.configtemplates.custom;

import com.adventnet.client.view.dynamiccontentarea.web.DynamicContentAreaAPI;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.action.TxnAction;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.upload.FormFile;

public class UploadTemplateValuesAction extends TxnAction {

    private static Logger logger = Logger.getLogger(UploadTemplateValuesAction.class.getName());
    @Override
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
        String loginName = ncmUserMgmtUtil.getLoginName(request);
        String msgKey="ncm.downloadTemplateSuccess";
        boolean isSuccessMsg=true;
        boolean isExceptionThrown = false;
        boolean isSNMP = false;

        String templateId = request.getParameter("TEMPLATE_ID");
        String templateName = request.getParameter("TEMPLATE_NAME");
        String templateType = request.getParameter("TEMPLATE_TYPE");
        String isPreviewString = request.getParameter("ISPREVIEW");
        // Only the exact string "true" enables preview; null, "TRUE" or any other value do not.
        boolean isPreview = "true".equals(isPreviewString);
        String isScheduleString = request.getParameter("IS_SCHEDULE");
        logger.finest("Action cls of NCMDownloadTemplateViewController for CustomTemplate :"+templateName);

        // Parsing happens before a route is chosen, so preview, schedule and run all share this
        // map; a parse failure yields a map that holds only ERROR.
        HashMap templateFileMap = getTemplateValuesFromForm(request,form);
        String errorMsg = templateFileMap.containsKey("ERROR") ? (String)templateFileMap.get("ERROR") : null;
        // A missing device list becomes an empty list, so the size check further down handles it.
        List resourceIds = templateFileMap.get("RESOURCEIDLIST") != null ? (ArrayList)templateFileMap.get("RESOURCEIDLIST") : new ArrayList();
        // Schedule mode answers through sendResponse instead of a forward and never executes the
        // template.
        if ("true".equals(isScheduleString)) {
            if (isPreview) {
                return openPreview(request, errorMsg, templateFileMap);
            }
            // Success depends on the parse result and on the file write below.
            boolean isSuccess=errorMsg==null;
            // The message is chosen here from the parse result; a failure while writing the file
            // replaces it with the upload-failure text.
            String msg = !isSuccess ? I18N.getMsg("ncm.InvalidDeviceImportFile", new Object[0]) : I18N.getMsg("ncm.uploadTemplate.uploadSuccess", new Object[0]);
            Map responseParams = new HashMap();
            FileOutputStream fos = null;
            if (isSuccess) {
                try {
                    DynaActionForm templateForm = (DynaActionForm) form;
                    Map params = templateForm.getMap(); //No I18n
                    FormFile formFile = (FormFile) params.get("VAR_VALUE_FILE"); //No I18n
                    byte[] fileContents = formFile.getFileData();
                    String fileName = formFile.getFileName();
                    if (fileName != null) {
                        // keep only the base name so the upload cannot be written outside the template folder
                        fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                    }
                    String filePath = CustomTemplateUtil.getInstance().getTemplateFileLocation();
                    // The TEMPLATE_NAME request value is replaced by the stored name for this id,
                    // so the saved file name follows the stored template name.
                    templateName = CustomTemplateUtil.getInstance().getTemplateName(Integer.parseInt(templateId));
                    String fileNameToStore = filePath+File.separator+templateName+"_"+fileName; //No I18n
                    File file = new File(fileNameToStore);
                    // Finds which schedule, if any, already uses this stored file name.
                    String fileScheduleName = CustomTemplateUtil.getInstance().getScheduleNameOfFile(templateName+"_"+fileName);
                    String scheduleId = request.getParameter("SCHEDULE_ID");
                    String schName = null;
                    // A literal "null" is treated the same as a missing or empty SCHEDULE_ID,
                    // leaving schName null.
                    if(scheduleId != null && scheduleId.length() > 0 && !scheduleId.equals("null")) {
                        schName = NCMServerUtil.getScheduleName(new Long(scheduleId));
                    }
                    // An existing file is overwritten only if no schedule uses it or it belongs to
                    // the schedule being edited. For example, a file tied to "Nightly" uploaded
                    // from "Weekly", or from a new schedule where schName is null, is refused.
                    if(file.exists() && fileScheduleName!=null && !fileScheduleName.equals(schName)){
                        logger.log(Level.ALL,"FILE {0}  ALREADY ASSCOICATED TO {1}..CANT BE UPLOADED..",new String[]{fileNameToStore,fileScheduleName});
                        String fileExistAlert = I18N.getMsg("ncm.customTemplateSchedule.fileAssociatedToSchedule", new Object[]{fileScheduleName});
                        return WebViewAPI.sendResponse(request,response,false,fileExistAlert,null,null);
                    }
                    fos = new FileOutputStream(file);
                    fos.write(fileContents);
                    logger.log(Level.FINEST,"TEMPLATE FILE CONTENT WRITTEN SUCCESSFULLY");
                    // FILENAME and TEMPLATE_ID are added only after a successful write; after a
                    // failure the response carries an empty map.
                    responseParams.put("FILENAME",templateName+"_"+fileName); //No I18n
                    responseParams.put("TEMPLATE_ID",templateId);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "ERRROR IN WRITING FILE....", e);
                    isSuccess = false;
                    msg = I18N.getMsg("ncm.uploadTemplate.uploadFailure", new Object[0]);
                } finally {
                    // fos is still null when the early return above fires, so only an opened
                    // stream is closed.
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
            return WebViewAPI.sendResponse(request,response,isSuccess,msg,responseParams,null);
        }
        if (isPreview) {
            return openPreview(request, errorMsg, templateFileMap);
        }
        // A parse error in run mode adds the import-file error and re-renders
        // NCMDownloadTemplateView for the same TEMPLATE_ID with IS_FROM_FILE set.
        if (errorMsg != null) {
            String msg = I18N.getMsg("ncm.InvalidDeviceImportFile", new Object[0]);
            NCMClientUtil.addMsg(msg, false, request);
            String newView = "NCMDownloadTemplateView"; //No I18n
            request.setAttribute("IS_FROM_FILE","true"); //No I18n
            DynamicContentAreaAPI.updateDynamicContentArea(request, newView, newView, null, "TEMPLATE_ID="+templateId, false, false); //No I18n
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        }
        // A file that parses cleanly but names no device stops here with the no-device message.
        if (resourceIds.size() == 0) {
            String msg = I18N.getMsg("ncm.customtemplatefile.nodevice", new Object[0]);
            NCMClientUtil.addMsg(msg, false, request);
            String newView = "NCMDownloadTemplateView"; //No I18n
            DynamicContentAreaAPI.updateDynamicContentArea(request, newView, newView, null, "TEMPLATE_ID="+templateId, false, false); //No I18n
            return new ActionForward(WebViewAPI.getRootViewURL(request));
        }

        HashMap varValue_Res_Map = templateFileMap.get("VAR_VALUES_RES_MAP") != null ? (HashMap)templateFileMap.get("VAR_VALUES_RES_MAP") : null;  // No I18N
        try {
            logger.log(Level.FINEST, "Custom Template, Performing Status Check for : {0}", resourceIds);
            // performStatusCheck replaces the list, and the finally block below treats an empty
            // result as a failure.
            resourceIds = DeviceMgmtUtils.getInstance().performStatusCheck(resourceIds);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while performing custom template upload.", e);
            String str = NCMClientUtil.getErrorKeyForConfigOperationFailure(e);
            msgKey = str != null ? str : "ncm.operationError";
            isExceptionThrown = true;
        } finally {
            // The finally block runs on both success and exception. An exception adds its own
            // message, and an empty device list adds the credential message and also blocks
            // execution.
            if (isExceptionThrown) {
                NCMClientUtil.addMsg(msgKey, false, request);
            }
            if (resourceIds.isEmpty()) {
                if (isSNMP) {
                    msgKey = "ncm.SnmpNotSupported";
                } else {
                    msgKey = "ncm.CredentialNotGivenFailure";
                }
                isExceptionThrown = true;
                NCMClientUtil.addMsg(msgKey, false, request);
            }
        }
        if (!isExceptionThrown){
            try {
                request.getParameter("TEMPLATE_CONTENTS");
                templateType = request.getParameter("TEMPLATE_TYPE");
                boolean backupEnabled = Boolean.valueOf(request.getParameter("BACKUP_ENABLED"));
                String downloadOption = "Running";
                // For example, "COMMAND_LINE_MODE" gives "Script", "ADVANCED_COMMAND_LINE_MODE"
                // gives "AdvancedScript", and any other type stays "Running".
                downloadOption = templateType.equals("COMMAND_LINE_MODE") ? "Script" : downloadOption;
                downloadOption = templateType.equals("ADVANCED_COMMAND_LINE_MODE") ? "AdvancedScript" : downloadOption;
                CustomTemplateUtil templateUtil = CustomTemplateUtil.getInstance();
                long resIdsArray[] = new long[resourceIds.size()];
                // Each list element must be a Long; anything else throws ClassCastException, which
                // the catch below handles as a failed execution.
                for(int i=0; i<resourceIds.size(); i++ ) {
                    resIdsArray[i] = (Long)resourceIds.get(i);
                }
                msgKey = "ncm.downloadTemplateSuccess";
                templateUtil.executeTemplate(templateId, templateName, templateType, resourceIds, loginName, null, backupEnabled, varValue_Res_Map);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while downloading custom template ", e);
                isSuccessMsg = false;
                // On failure the key becomes its failure form and the transaction is rolled back.
                msgKey=NCMClientUtil.removeSuccessWithFailure(msgKey);
                NCMClientUtil.markTransactionForRollback();
            }
            // Command-line and TFTP types switch the view to CustomTemplateAuditHomeView, and no
            // message is added for them, whether the run succeeded or failed.
            if (templateType.equals("COMMAND_LINE_MODE") || templateType.equals("ADVANCED_COMMAND_LINE_MODE") || templateType.equals("TFTP_FILE_TRANSFER_MODE")) {
                String newView = "CustomTemplateAuditHomeView"; //No I18n
                DynamicContentAreaAPI.updateDynamicContentArea(request, newView, newView, null, null, false, false); //No I18n
            } else {
                // The template name is passed as the message argument in single quotes, for
                // example 'Banner'.
                NCMClientUtil.addMsg(msgKey,new String[]{"\'"+templateName+"\'"},isSuccessMsg,request);
            }
        }
        return new ActionForward(WebViewAPI.getRootViewURL(request));
    }

    private HashMap getTemplateValuesFromForm(HttpServletRequest request,ActionForm form) throws Exception {
        // A TEMPLATE_ID that does not parse throws before the try block, so the whole action fails
        // instead of returning an ERROR map.
        Integer templateId = Integer.parseInt(request.getParameter("TEMPLATE_ID"));
        String contents = CustomTemplateUtil.getInstance().getTemplateContent(templateId);
        String []varNames = CustomTemplateUtil.getInstance().getTemplateVariableNames(contents);
        String templateName = CustomTemplateUtil.getInstance().getTemplateName(templateId);
        HashMap returnMap = new HashMap();
        HashMap errorMap = new HashMap();
        try {
            DynaActionForm templateForm = (DynaActionForm) form;
            Map params = templateForm.getMap(); //No I18n
            FormFile formFile = (FormFile) params.get("VAR_VALUE_FILE"); //No I18n
            byte[] fileContents = formFile.getFileData();
            returnMap = CustomTemplateUtil.getInstance().getHashMapFromTemplateFile(fileContents,templateName,varNames,contents);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting values from file", e);
            String msgKey = I18N.getMsg("ncm.Exception.TemplateExecution", new Object[0]);
            // Any failure in reading or parsing the file, including a missing VAR_VALUE_FILE,
            // returns a map with only ERROR, holding localized text rather than a key. Callers
            // check only whether ERROR is present.
            errorMap.put("ERROR",msgKey);
            return errorMap;
        }
        return returnMap;
    }
    private ActionForward openPreview(HttpServletRequest request, String errorMsg, HashMap templateFileMap) {
        // The preview shows an ERROR attribute only when parsing failed; the value maps then
        // default to empty.
        if (errorMsg != null) {
            request.setAttribute("ERROR", errorMsg);
        }
        HashMap validVarValueMap =
                templateFileMap.get("VALID_VARVALUES_MAP") != null ? (HashMap) templateFileMap.get("VALID_VARVALUES_MAP") : new HashMap();
        HashMap invalidVarValueMap =
                templateFileMap.get("INVALID_VARVALUES_MAP") != null ? (HashMap) templateFileMap.get("INVALID_VARVALUES_MAP") : new HashMap();
        // When the parser does not report IS_IPADDRESS_USED, the preview assumes true.
        boolean isIpaddressUsed = templateFileMap.get("IS_IPADDRESS_USED") != null ? (Boolean) templateFileMap.get("IS_IPADDRESS_USED") : true;
        request.setAttribute("VALID_VARVALUES_MAP", validVarValueMap);
        request.setAttribute("INVALID_VARVALUES_MAP", invalidVarValueMap);
        request.setAttribute("IS_IPADDRESS_USED", isIpaddressUsed);
        return new ActionForward("/NCMTemplateFilePreview.cc");
    }
}
