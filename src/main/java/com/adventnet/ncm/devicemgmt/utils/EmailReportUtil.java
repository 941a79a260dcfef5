package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.client.components.table.csv.TableCSVRenderer;
import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.WorkEngine;
import com.adventnet.workengine.message.WorkFlowMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *<pre>
 *This class is utility for generation of reports in PDF or CSV formats and sending the generated report as an attachment with an mail.
 *
 * The resulted report will be generated in the following path $SERVER_HOME/schedule_results/report/filename,
 * and the relative path will be returned to method call.</pre>
 *
 */
public class EmailReportUtil
{
	private static Logger logger = Logger.getLogger(EmailReportUtil.class.getName());
	public static final String FS = System.getProperty("file.separator");
	public static final String REPORT_DIR = "schedule_results/report";
	private static EmailReportUtil emailReportUtil = null;

	/**
	 * Created lazily on the first call. Later calls return the same instance.
	 */
	public static EmailReportUtil getInstance() throws Exception
	{
		if(emailReportUtil == null)
		{
			emailReportUtil = new EmailReportUtil();
		}
		return EmailReportUtil.emailReportUtil;
	}

	/**
	 * To Send Email with message body and an optional attachment
	 * 
	 * @param fromAddress From address of the email
	 * @param toAddress To address of the email
	 * @param ccAddress optional CC address
	 * @param subject Subject for the email
	 * @param message Optional body of the email
	 * @param attachmentPath Attachment file to be sent along with the email
	 */
	public void sendEmail(String fromAddress, ArrayList toAddress, ArrayList ccAddress, String subject, 
			String message, String attachmentPath) throws Exception {

		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		WorkFlowMessage wfMessage = new WorkFlowMessage();
		WorkEngine we = NCMWorkFlowUtil.getInstance().getWorkEngine();
		
		// Create an input DataObject for the email workflow
		DataObject emailInfo = persistence.constructDataObject();
		Row emailRow = new Row("Email_Task_Input");
		emailRow.set("FROM_ADDRESS", fromAddress);
		emailRow.set("SUBJECT", subject);
		emailRow.set("MESSAGE", message);
		emailInfo.addRow(emailRow);

		ArrayList existingEmails = new ArrayList();
		// Known addresses are loaded so that only new ones are stored in NCMEmail.
		DataObject dobj = persistence.get("NCMEmail", (Criteria)null);
		Iterator itr = dobj.getRows("NCMEmail");
		while (itr.hasNext()) {
			existingEmails.add(((Row)itr.next()).get("ADDRESS"));
		}

		DataObject newEmailsDO = persistence.constructDataObject();

		int len = toAddress.size();

		for (int i = 0; i < len; i++) {
			String currAddr = ((String)toAddress.get(i)).trim();
			// Populate the Email WF input DataObject
			Row toAddrRow = new Row("To_Address");
			// The INPUT_ID read from the email row ties each recipient row to that email within
			// the same DataObject.
			toAddrRow.set("INPUT_ID", emailRow.get("INPUT_ID"));
			toAddrRow.set("TO_ADDRESS", currAddr);
			emailInfo.addRow(toAddrRow);
			// Adding the address to the list stops a repeated address in this same call from being
			// stored twice.
			if (!DeviceMgmtUtils.getInstance().checkEmailAddrExists(currAddr, existingEmails)) {
				Row newEmailRow = new Row("NCMEmail");
				newEmailRow.set("ADDRESS", currAddr);
				newEmailsDO.addRow(newEmailRow);
				existingEmails.add(currAddr);
			}
		}

		if (ccAddress != null) {
			len = ccAddress.size();
			for (int i = 0; i < len; i++) {
				// CC addresses are used as given, unlike the trimmed To addresses.
				String currAddr = (String)ccAddress.get(i);
				// Populate the Email WF input DataObject
				Row ccAddrRow = new Row("CC_Address");
				ccAddrRow.set("INPUT_ID", emailRow.get("INPUT_ID"));
				ccAddrRow.set("CC_ADDRESS", currAddr);
				emailInfo.addRow(ccAddrRow);
				if (!DeviceMgmtUtils.getInstance().checkEmailAddrExists(currAddr, existingEmails)) {
					Row newEmailRow = new Row("NCMEmail");
					newEmailRow.set("ADDRESS", currAddr);
					newEmailsDO.addRow(newEmailRow);
					existingEmails.add(currAddr);
				}
			}
		}

		// New addresses are stored before the workflow runs, so they stay saved even if sending
		// fails.
		persistence.add(newEmailsDO);
		if (attachmentPath != null) {
			Row attachRow = new Row("Attachment_Input");
			attachRow.set("INPUT_ID", emailRow.get("INPUT_ID"));
			attachRow.set("FILE_PATH", attachmentPath);
			emailInfo.addRow(attachRow);
		}

		wfMessage.addUserView(emailInfo);
		logger.log(Level.FINEST,"Initializing Email WF");
		// The message must be initialised for the PollingEMailTask workflow before it is executed.
		we.initWorkFlowMessage("PollingEMailTask", wfMessage);
		logger.log(Level.FINEST,"Executing Email WF {0}",wfMessage);
		we.executeWorkFlow(wfMessage);
	}

	/**
	 * To generate a PDF report and send it as an email attachment
	 * 
	 * @param fromAddress From address of the email
	 * @param toAddress To address of the email
	 * @param ccAddress optional CC address
	 * @param subject Subject for the email
	 * @param message Optional body of the email
	 * @param viewName name of the view or the url that is used to generate the report
	 * @param title title of the report to be generated and sent with the mail
	 * @param deleteFile specifying whether to delete the generated report after sending it via mail
	 * @param createdLoginID created login id of the user
	 */
	public String sendEmailWithPdfAttachment(String fromAddress, ArrayList toAddress, ArrayList ccAddress, String subject, String message, String viewName, String title, boolean deleteFile, Long createdLoginID) throws Exception {
		return this.sendEmailWithPdfAttachment(fromAddress, toAddress, ccAddress, subject, message, viewName, title, deleteFile, createdLoginID, null);
	}
	/**
	 * To generate a PDF report and send it as an email attachment
	 * 
	 * @param fromAddress From address of the email
	 * @param toAddress To address of the email
	 * @param ccAddress optional CC address
	 * @param subject Subject for the email
	 * @param message Optional body of the email
	 * @param viewName name of the view or the url that is used to generate the report
	 * @param title title of the report to be generated and sent with the mail
	 * @param deleteFile specifying whether to delete the generated report after sending it via mail
	 * @param createdLoginID created login id of the user
	 * @param parameterMap request parameters for the report; when null they are parsed from viewName
	 */
	public String sendEmailWithPdfAttachment(String fromAddress, ArrayList toAddress, ArrayList ccAddress, String subject, String message, String viewName, String title, boolean deleteFile, Long createdLoginID, HashMap parameterMap) throws Exception {
		
		//receive parameters and print a pdf.
		SimpleDateFormat df = new SimpleDateFormat("MMM_d_H_mm_ss");
		// For example, title "Config Report" gives a name like "Config_Report_Mar_5_9_07_03.pdf".
		// The name has one-second resolution, so a numeric suffix is added when a report with the
		// same name already exists.
		String baseName = title.replace(" ","_") +"_"+df.format(new Date());
		String fname = baseName+".pdf";
		File pdfFileHome = new File(NCMServerUtil.SERVER_HOME + FS + REPORT_DIR);
		if(!pdfFileHome.exists())
		{
			pdfFileHome.mkdirs();
		}
		for (int i = 1; !new File(pdfFileHome, fname).createNewFile(); i++)
		{
			fname = baseName+"_"+i+".pdf";
		}
		String pdfFileName = pdfFileHome.getAbsolutePath() + FS + fname;
		String relativeFilePathName = REPORT_DIR+"/"+fname;
		File f = new File(pdfFileName);
		String filePath = f.toString();
		FileOutputStream fos = null;
		try
		{
			if(parameterMap == null){
				parameterMap = new HashMap();
				// The view name may carry parameters after ';', separated by ','. For example,
				// "myView;a=1,b=2" gives view "myView" and {a=1, b=2}. Every token must contain
				// '=', otherwise substring throws.
				int index = viewName.indexOf(";");
				if (index != -1) {
					String paramString = viewName.substring(index+1, viewName.length());
					viewName = viewName.substring(0, index);
					StringTokenizer strTok = new StringTokenizer(paramString, ",");
					String tempStr = null;
					int index1 = -1;
					String key = null;
					String value = null;
					while (strTok.hasMoreTokens()) {
						tempStr = strTok.nextToken();
						index1 = tempStr.indexOf("=");
						key = tempStr.substring(0, index1);
						value = tempStr.substring(index1+1, tempStr.length());
						parameterMap.put(key, value);
					}
				}
			}
			HttpReqWrapper requestWrapper = new HttpReqWrapper("/", parameterMap, new HashMap());
			// A null createdLoginID becomes the string "null" here.
			requestWrapper.setParameter("CREATED_LOGIN_ID",""+createdLoginID);
			
			fos = new FileOutputStream(f);
			PDFUtil.generatePDF(viewName, requestWrapper, fos);
		}finally
		{
			// The stream is closed even when generation fails. A partly written file then stays on
			// disk.
			if(fos != null)
			{
				fos.close();
			}
		}
		logger.log(Level.FINEST,"PDF generated successfully at location : "+ filePath);

		// With no To or CC recipients, the report is only generated and kept.
		if ((toAddress != null && toAddress.size() > 0) || (ccAddress != null && ccAddress.size() > 0))
		{
			try {
				sendEmail(fromAddress, toAddress, ccAddress, subject, message, filePath);
			}
			catch(Exception e) {
				// With deleteFile, the failure is rethrown and the file is not deleted. Without
				// it, the failure is only logged and the report path is still returned.
				if(deleteFile)
				{
					throw e;
				}
				logger.log(Level.INFO,"Exception while sending email after successful generation of report",e);
			}
		}
		if (deleteFile) {
			f.delete();
		}

		return relativeFilePathName;
	}

	/**
	 * To Send Email with message body and an optional attachment in CSV format
	 * 
	 * @param fromAddress From address of the email
	 * @param toAddress To address of the email
	 * @param ccAddress optional CC address
	 * @param subject Subject for the email
	 * @param message Optional body of the email
	 * @param viewName name of the view or the url that is used to generate the report
	 * @param title title of the report to be generated and sent with the mail
	 * @param deleteFile specifying whether to delete the generated report after sending it via mail
	 * @param createdLoginID created login id of the user
	 */
	public String sendEmailWithCsvAttachment(String fromAddress, ArrayList toAddress, ArrayList ccAddress, String subject, String message, String viewName, String title, boolean deleteFile, Long createdLoginID) throws Exception {
		
		//generate csv report and send via email
		SimpleDateFormat df = new SimpleDateFormat("MMM_d_H_mm_ss");
		String fname = title.replace(" ","_") +"_"+df.format(new Date())+".csv";
		File csvFileHome = new File(NCMServerUtil.SERVER_HOME + FS + REPORT_DIR);
		if(!csvFileHome.exists())
		{
			csvFileHome.mkdirs();
		}
		String csvFileName = csvFileHome.getAbsolutePath() + FS + fname;
		String relativeFilePathName = REPORT_DIR+"/"+fname;
		File f = new File(csvFileName);
		String filePath = f.toString();
		HashMap parameterMap = new HashMap();

		FileOutputStream fos = null;
		try
		{
			parameterMap = new HashMap();
			// Unlike the PDF variant, parameters here follow '?' and are separated by '&', as in a
			// query string. Each pair must contain '='.
			int index = viewName.indexOf("?");
			if (index != -1) {
				String paramString = viewName.substring(index+1, viewName.length());
				viewName = viewName.substring(0, index);
				StringTokenizer strTok = new StringTokenizer(paramString, "&");
				String tempStr = null;
				int index1 = -1;
				String key = null;
				String value = null;
				while (strTok.hasMoreTokens()) {
					tempStr = strTok.nextToken();
					index1 = tempStr.indexOf("=");
					key = tempStr.substring(0, index1);
					value = tempStr.substring(index1+1, tempStr.length());
					parameterMap.put(key, value);
				}
			}
			HttpReqWrapper requestWrapper = new HttpReqWrapper("/", parameterMap, new HashMap());
			requestWrapper.setParameter("CREATED_LOGIN_ID",""+createdLoginID);
			
			fos = new FileOutputStream(f);
			TableCSVRenderer tableCsvRenderer = new TableCSVRenderer();
			tableCsvRenderer.generateCSVInOutputStream(viewName, requestWrapper, fos);
		}finally {
			if(fos != null)
			{
				fos.close();
			}
		}
		logger.log(Level.FINEST,"CSV generated successfully at location : "+ filePath);

		if ((toAddress != null && toAddress.size() > 0) || (ccAddress != null && ccAddress.size() > 0))
		{
			try {
				sendEmail(fromAddress, toAddress, ccAddress, subject, message, filePath);
			}
			catch(Exception e) {
				if(deleteFile)
				{
					throw e;
				}
				logger.log(Level.INFO,"Exception while sending email after successful generation of CSVreport",e);
			}
		}
		if (deleteFile) {
			f.delete();
		}
		return relativeFilePathName;
	}
	/**
	 * Asynchronous version of sendEmail method. Schedules a task on the scheduled executor that sends the email.
	 * 
	 * @see #sendEmail(String, ArrayList, ArrayList, String, String, String)
	 */
	public void sendEmailAsync(String fromAddress, ArrayList toAddress, ArrayList ccAddress, String subject, String userMessage, String attachmentPath) {

		try {
			EmailGenerationTask emailTask = new EmailGenerationTask(fromAddress, toAddress, ccAddress, subject, userMessage, attachmentPath);

			// Runs after a 50 ms delay. Errors from scheduling or sending are only logged, and the
			// caller gets no result.
			NCMClientUtil.getInstance().getScheduledExecutor().schedule(emailTask, 50L, TimeUnit.MILLISECONDS);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception while execution email generation task", ex);
		}
	}

	/**
	 * For example, "a=1&b=2" gives {a=1, b=2}. Only the first '=' splits a pair, so values may
	 * contain '='. A pair without '=', including an empty string, makes substring throw.
	 */
	public HashMap getParameterMapForCustomReports(String paramString) {
		HashMap parameterMap = new HashMap();
		String[] keyValuePair = paramString.split("&");
		String tempStr = null;
		int index1 = -1;
		String key = null;
		String value = null;
		for (int i=0; i<keyValuePair.length;i++) {
			tempStr = keyValuePair[i];
			index1 = tempStr.indexOf("=");
			key = tempStr.substring(0, index1);
			value = tempStr.substring(index1+1, tempStr.length());
			parameterMap.put(key, value);
		}
		return parameterMap;
	}

	/**
	 * A task that sends an email with the given parameters
	 * @see #sendEmailAsync(String,ArrayList,ArrayList,String,String,String)
	 *
	 */
	public static class EmailGenerationTask implements Runnable
	{
		String fromAddress = null;
		ArrayList toAddress = null;
		ArrayList ccAddress = null;
		String subject = null;
		String userMessage = null;
		String attachmentPath = null;

		/**
		 * Keeps the given lists as they are. Changes made to them before the task runs will affect
		 * the email.
		 */
		public EmailGenerationTask(String fromAddress, ArrayList toAddress, ArrayList ccAddress, String subject, String userMessage, String attachmentPath) {
			this.fromAddress = fromAddress;
			this.toAddress = toAddress;
			this.ccAddress = ccAddress;
			this.subject = subject;
			this.userMessage = userMessage;
			this.attachmentPath = attachmentPath;
		}

		public void run() {
			try {
				EmailReportUtil.getInstance().sendEmail(fromAddress, toAddress, ccAddress, subject, userMessage, attachmentPath);
			}
			catch (Exception e) {
				logger.log(Level.SEVERE,"Exception while execution email generation task", e);
			}
		}
	}
}
