/*
 * Stores a custom SysOID entry from a submitted form and can optionally report it by email.
 * addCustSysOID looks up the device template ID by its display name. It then deletes every
 * CustDeviceSysOID row that has the same SysOID and adds one new row holding the template ID,
 * model and series. processEventInTxn turns a normal return or any exception from that work into a
 * message key for the page and the response. If the email cannot be sent, the message is written
 * to a file under the server logs directory and passed to an upload helper; neither failure
 * affects the stored row or the reported result.
 */
package com.adventnet.ncm.client.tools.sysoid;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.devicemgmt.utils.EmailReportUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class NCMAddSysOIDViewController extends TxnViewController{

	private static Logger logger = Logger.getLogger(NCMAddSysOIDViewController.class.getName());
	/**
	 * Catches every exception from addCustSysOID, so the caller always gets a response; only the
	 * success flag and the message key differ between the outcomes.
	 */
	public ActionForward processEventInTxn(ViewContext viewCtx,
        HttpServletRequest request, HttpServletResponse response,String eventType) throws Exception {
		
		String msgKey = "ncm.sysoidadditionSuccess";
		boolean isSuccessMsg= true;
		try {
			addCustSysOID(request);
		} catch (Exception e) {
			isSuccessMsg = false;
			// Derives the failure key from the success key rather than keeping a separate
			// constant.
			msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
			logger.log(Level.SEVERE, "Issue in adding sysoid ..... ",e);
		}
		// The same key and flag go both to the request messages and to the view response, so both
		// report the same outcome.
		NCMClientUtil.addMsg(msgKey,isSuccessMsg,request);
		return WebViewAPI.sendResponse(request,response,isSuccessMsg,msgKey,null);
		
	}

	/**
	 * Reads and trims the four form values before the try block. A missing DEVICE_BEHAVIOUR,
	 * SYSOID, MODEL or SERIES parameter therefore throws right away, and processEventInTxn reports
	 * it as a failure.
	 */
	private void addCustSysOID(HttpServletRequest request) throws Exception {
		// The template is matched by exact display name after the input is trimmed.
		Long templateID = getTemplateID(request.getParameter("DEVICE_BEHAVIOUR").trim());
    	String sysOid = request.getParameter("SYSOID").toString().trim();
    	String model = request.getParameter("MODEL").toString().trim();
    	String series = request.getParameter("SERIES").toString().trim();
		try {
			Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
			
			// Deleting every row for this SysOID before the insert makes a resubmission replace
			// the entry. Saving SysOID X twice, first with model A and then with model B, leaves
			// one row with model B.
			Criteria custDelCriteria = new Criteria(new Column("CustDeviceSysOID", "SYSOID"), sysOid, QueryConstants.EQUAL);
        	persistence.delete(custDelCriteria);
	        	
			DataObject custSysOID = new WritableDataObject();
        	Row custSysOIDrow = new Row("CustDeviceSysOID");
        	custSysOIDrow.set("SYSOID", sysOid );
        	custSysOIDrow.set("DEVICETEMPLATEID", templateID );
        	custSysOIDrow.set("MODEL", model );
        	custSysOIDrow.set("SERIES", series );
        	custSysOID.addRow(custSysOIDrow);
        	persistence.add(custSysOID);
    		String sendMail = request.getParameter("SENDEMAIL");
        	// The email is sent only when SENDEMAIL is exactly "true"; "TRUE" or a missing
        	// parameter skips it.
        	if(sendMail != null && sendMail.equals("true")){
            ArrayList toMailList = new ArrayList();
            toMailList.add("oid-desk@mail.example");
            // The message arguments are, in order, the behaviour name, SysOID, model, series and a
            // localized product label.
            String emessage = I18N.getMsg("ncm.tools.sysoid.NCMAddSysOIDViewController.message",
										new Object[]{request.getParameter("DEVICE_BEHAVIOUR").trim(), 
														sysOid,
														model,
														series,
														I18N.getMsg("ncm.vct.Device_Expert", new Object[0])
										});
            try {
               EmailReportUtil.getInstance().sendEmail("oid-desk@mail.example", toMailList, null, "SysOID Addition Information", emessage, null);
            } catch (Exception ex) {
                // A failed send does not fail the request; it switches to writing the message to a
                // file and uploading it.
                logger.log(Level.FINEST,"Issue in sending SysOID email .. Trying to upload file to bonitas ");
      			try {
      		        String home = System.getProperty("server.dir");
      		        char sep = File.separatorChar;
      		        // Builds the path server.dir/logs/DeviceExpert_SysOID. The name is fixed, so
      		        // each fallback overwrites the previous file.
      		        String fileName = home+sep+"logs"+sep+"DeviceExpert_SysOID";
			        // createFile catches its own errors, so the upload is still attempted even
			        // when the file could not be written.
			        createFile(fileName,emessage);
			        NCMClientUtil.getInstance().uploadFile(fileName,"oid-desk@mail.example",emessage);
			        } catch (Exception uploadex) {
			        uploadex.printStackTrace();
			        logger.log(Level.FINEST,"Issue in uploading sysoid file to Bonitas");
			        }
			
                }
            
            }
			return;
    		} catch (Exception e) {
				// Wraps persistence failures with the SysOID in the message. Email and upload
				// failures are caught above and never reach this point.
				throw new Exception("Unable to add SysOID " + sysOid, e);
			}
		
	}
	/**
	 * Runs a select for DEVICETEMPLATEID filtered on DISPLAYNAME and returns the first value
	 * found.
	 */
	private Long getTemplateID(String templateName) throws Exception
    {
        SelectQuery queryImpl = new SelectQueryImpl( new Table("NCMDeviceTemplate") );
        queryImpl.addSelectColumn( new Column("NCMDeviceTemplate", "DEVICETEMPLATEID"));
        Criteria cri = new Criteria(new Column("NCMDeviceTemplate", "DISPLAYNAME"),templateName,QueryConstants.EQUAL);
        queryImpl.setCriteria(cri);
        DataObject dobj=NCMLookupUtil.getInstance().getPersistence().get(queryImpl);
        return (Long)dobj.getFirstValue("NCMDeviceTemplate", "DEVICETEMPLATEID");
    	
    }
	
	/**
	 * PrintStream(File) creates the file or truncates it, and the finally block closes it on both
	 * the success and the error path. Write errors are printed and not rethrown.
	 */
	private void createFile(String fileName, String message) {
		 PrintStream out = null;
		    try {
		        File fout = new File(fileName);
		        out = new PrintStream(fout);
		        out.println(message);
		    } catch (Exception ex) {
		        ex.printStackTrace();
		    } finally {
		        if (out != null) {
		            out.close();
		        }
		    }
	}
	
	
}
