/*
 * Emails a report as a PDF attachment when its view event fires. It builds a view descriptor from
 * the handler view name, the report name and optional request parameters, then passes it with the
 * addresses, subject and body to EmailReportUtil. Compliance custom reports take a separate path:
 * their filter parameters are gathered into a map, and a fixed view name is sent instead of the
 * built descriptor. Any exception switches the message key and the text to failure forms. Both the
 * user message and the response are sent in every case.
 */
package com.adventnet.ncm.client.report;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.devicemgmt.utils.EmailReportUtil;
import com.adventnet.ncm.util.NCMMessageUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMEmailReportViewController extends DefaultViewController {
    private static Logger logger = Logger.getLogger(NCMEmailReportViewController.class.getName());

    
    public ActionForward processEvent(
        ViewContext viewCtx,
        HttpServletRequest request,
        HttpServletResponse response,
        String eventType)
        throws Exception {

        logger.log(Level.FINEST, "processEvent in NCMEmailReportViewController called");
        // These success defaults hold unless the try block throws. The catch block then replaces
        // all three.
        String msgKey = "ncm.emailReportSuccess" ;
        boolean isSuccessMsg = true;
        boolean isComplianceCR = false;
        HashMap complianceCRParameterMap = new HashMap();
        String messageStr =  I18N.getMsg("ncm.client.report.NCMEmailReportViewController.Reportemailed.msg", new Object[0]);
        try {

            String reportName = request.getParameter("CUSTOMIZE_DATA_VIEWNAME");
            String pdfHandlerViewName = request.getParameter("PDF_HANDLER_VIEW");
            // The compliance path records its filter parameters here. The view descriptor built
            // below is still assembled but replaced before sending.
            if (pdfHandlerViewName.equals("COMPLIANCECUSTOMREPORTS")) {
                isComplianceCR = true;
                complianceCRParameterMap.put("SHOW", request.getParameter("SHOW"));
                complianceCRParameterMap.put("R_NAME", request.getParameter("R_NAME"));
                complianceCRParameterMap.put("R_DESCR", request.getParameter("R_DESCR"));
                complianceCRParameterMap.put("R_OPTION", request.getParameter("R_OPTION"));
                complianceCRParameterMap.put("DGID", request.getParameter("DGID"));
                complianceCRParameterMap.put("CRID", request.getParameter("CRID"));
                complianceCRParameterMap.put("RESOURCEIDS", request.getParameter("RESOURCEIDS"));
                // The literal string "null" marks an absent id list. Only the first of POLICYIDS,
                // RGIDS and RULEIDS that is not "null" goes into the map, in that order of
                // preference.
                if (!request.getParameter("POLICYIDS").equals("null")) {
                    complianceCRParameterMap.put("POLICYIDS", request.getParameter("POLICYIDS"));
                }
                else if (!request.getParameter("RGIDS").equals("null")) {
                    complianceCRParameterMap.put("RGIDS", request.getParameter("RGIDS"));
                }
                else if (!request.getParameter("RULEIDS").equals("null")) {
                    complianceCRParameterMap.put("RULEIDS", request.getParameter("RULEIDS"));
                }
            }
            String rep_cri = request.getParameter("REP_CRI");
            
            // The descriptor is the handler view, a ';', then comma-separated key=value pairs.
            // Handler X, report R and criteria C give "X;CUSTOMIZE_DATA_VIEWNAME=R,REP_CRI=C".
            String pdfReportViewName = pdfHandlerViewName + ";CUSTOMIZE_DATA_VIEWNAME=" + reportName + ",REP_CRI=" + rep_cri;
            
            // Some report names add one extra pair to the descriptor: an admin-page flag or the
            // name of the table data to render.
            if(reportName.equals("DeviceEOLReport_RTab")) {
                pdfReportViewName = pdfReportViewName + ",IS_ADMIN_PAGE=true";
            }
            else if(reportName.equals("DeviceModelReport_RTab") || reportName.equals("DeviceModelReport_DG")){
                pdfReportViewName = pdfReportViewName + ",TABLE_DATA="+"MODEL_TABLE_DATA";
            }
			else if (reportName.equals("OSVersionReport_RTab") || reportName.equals("OSVersionReport_DG")){
				pdfReportViewName = pdfReportViewName + ",TABLE_DATA="+"OS_VERSION_TABLE_DATA";
			}
			else if (reportName.equals("UserUploadRequestReport_RTab")){
				pdfReportViewName = pdfReportViewName + ",IS_ADMIN_PAGE=false";
			} else if(reportName.equals("CUSTOMREPORTS")) {
                // CUSTOMREPORTS drops the pairs built above and starts again from the bare handler
                // name. REPORTOPTION and DG_ID are added only when REPORTOPTION is present.
                pdfReportViewName = pdfHandlerViewName;
                if(request.getParameter("REPORTOPTION")!=null) {
                    pdfReportViewName = pdfHandlerViewName + ";REPORTOPTION=" + request.getParameter("REPORTOPTION")+ ",DG_ID=" + request.getParameter("DG_ID");
                }
            }
            
            String dgId = request.getParameter("DEVICE_GROUP_ID");
            if(dgId != null) {
                // If the descriptor has no ';' yet, the first pair must open the parameter list. A
                // bare handler X with group 5 and policy 7 becomes
                // "X;DEVICE_GROUP_ID=5,COMPPOLICY_ID=7".
                pdfReportViewName = pdfReportViewName + (pdfReportViewName.indexOf(';') < 0 ? ";" : ",") + "DEVICE_GROUP_ID=" + dgId;
            }
            
            String compPolicyId = request.getParameter("COMPPOLICY_ID");
            if(compPolicyId != null) {
                pdfReportViewName = pdfReportViewName + (pdfReportViewName.indexOf(';') < 0 ? ";" : ",") + "COMPPOLICY_ID=" + compPolicyId;
            }
            
            String title = request.getParameter("TITLE");
            logger.log(Level.FINEST,"ViewName is : "+reportName+ " Title is : "+title);
            
            String fromAddress = NCMClientUtil.getInstance().getDefaultFromAddress();
            // Only the whole address string is trimmed. Tokens are split on commas alone, so a
            // space after a comma stays at the start of the next address.
            String toAddrStr = request.getParameter("TO_ADDRESS").trim();
            ArrayList toAddresses = new ArrayList();
            StringTokenizer strTok = new StringTokenizer(toAddrStr,",");
            while(strTok.hasMoreTokens()){
            		toAddresses.add(strTok.nextToken());
            }
            // No CC recipients are ever added; the list is passed empty.
            ArrayList ccList = new ArrayList();
            
            String subject = title;
            String message = I18N.getMsg("ncm.client.report.NCMEmailReportViewController.mailbodymsg",new Object[]{NCMMessageUtil.getInstance().getProductName()});
            
            logger.log(Level.FINEST,"From Address is : "+fromAddress+" Subject is : "+subject+ " Message is : "+message);
            Long loginID = NCMUserMgmtUtil.getInstance().getLoginID(request);
            if(!isComplianceCR) {
                EmailReportUtil.getInstance().sendEmailWithPdfAttachment(fromAddress, toAddresses, ccList, subject, message, pdfReportViewName, title,true,loginID);
            }
            else {
                // The compliance view name replaces everything assembled above. The filter map
                // carries the report parameters instead.
                pdfReportViewName = "NCMComplianceCustomReportsView";
                EmailReportUtil.getInstance().sendEmailWithPdfAttachment(fromAddress, toAddresses, ccList, subject, message, pdfReportViewName, title,true,loginID,complianceCRParameterMap);
            }
        
        } catch (Exception e) {
            // The failure key comes from the success key through NCMClientUtil, and the text
            // points the user at mail settings.
            isSuccessMsg = false;
            msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
            logger.log(Level.SEVERE,"Exception in sending report through email",e);
            messageStr = I18N.getMsg("ncm.emailFailedCheckMailSettings", new Object[0]);
        }
        // Runs on success and failure alike, so the user always gets a message.
        NCMClientUtil.addMsg(msgKey, isSuccessMsg, request);
        return WebViewAPI.sendResponse(request, response, isSuccessMsg, messageStr, null);
    }
}
