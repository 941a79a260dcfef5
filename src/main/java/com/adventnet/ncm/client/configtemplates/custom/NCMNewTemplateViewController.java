/*
 * Creates and edits stored configuration templates in the NCMTemplate table. Before rendering, an
 * existing TEMPLATE_ID loads that template's full row, owner and backup flag into request
 * attributes. Without an ID, the IDs and names of all templates are exposed so the page can avoid
 * duplicate names. On submit, a new row is inserted when no TEMPLATE_ID is posted. Otherwise the
 * existing row is updated after an ownership check, and disableSchedulesUsingCT is called for it.
 * Failures mark the transaction for rollback and switch the message to its failure form.
 */
package com.adventnet.ncm.client.configtemplates.custom;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.client.util.NCMClientUtil;
import com.adventnet.ncm.client.view.TxnViewController;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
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

/**
* The view controller class of NCMNewTemplate View Page
*/
public class NCMNewTemplateViewController extends TxnViewController
{
    private static Logger logger=Logger.getLogger(NCMNewTemplateViewController.class.getName());

    public NCMNewTemplateViewController(){

    }

    public String processPreRendering( ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response, String viewUrl)throws Exception
    {
	logger.log(Level.FINEST,"processPreRendering called in NCMNewTemplateViewController");

	String templateId = request.getParameter("TEMPLATE_ID");
	logger.log(Level.FINE,"Template Id : "+templateId);

	Persistence persistence= NCMLookupUtil.getInstance().getPersistence();
	// A posted TEMPLATE_ID means editing an existing template, and its absence means creating one.
	if (templateId != null)
	{
	SelectQueryImpl queryImpl = new SelectQueryImpl( new Table("NCMTemplate"));

	Column column = new Column("NCMTemplate", "*" );
	queryImpl.addSelectColumn(column);
	// TEMPLATE_ID must parse as a Long, or NumberFormatException is thrown before the query runs.
	Criteria criteria = new Criteria( new Column("NCMTemplate","TEMPLATE_ID"), new Long( templateId ), QueryConstants.EQUAL );
	queryImpl.setCriteria(criteria);
	DataObject dObj = persistence.get(queryImpl);
	logger.log(Level.FINEST,"Data Object : "+ dObj);

	Row row= dObj.getFirstRow("NCMTemplate");
	request.setAttribute("TEMPLATE_DATA",row);
	request.setAttribute("LOGIN_NAME", dObj.getFirstValue("NCMTemplate","OWNER_NAME"));

	request.setAttribute("BACKUPENABLED", dObj.getFirstValue("NCMTemplate","BACKUP_ENABLED"));
	}
	else
	{
	// To avoid same template names
	SelectQueryImpl queryImpl = new SelectQueryImpl( new Table("NCMTemplate"));
	 // Only the ID and name columns are fetched, for every template row, which is enough for the
	 // page's name comparison.
	 Column column = new Column("NCMTemplate","TEMPLATE_ID" );
	queryImpl.addSelectColumn(column);
	column = new Column("NCMTemplate","TEMPLATE_NAME" );
	queryImpl.addSelectColumn(column);

	DataObject templateNamesDO= persistence.get(queryImpl);
	logger.finest("TemplateNamesDO is : "+ templateNamesDO);
	request.setAttribute("TEMPLATE_NAMES",templateNamesDO.getRows("NCMTemplate"));
	}

	return super.processPreRendering(viewCtx,request, response, viewUrl);
    }

    public ActionForward processEventInTxn( ViewContext viewCtx,HttpServletRequest request, HttpServletResponse response, String eventType ) throws Exception
    {
	ActionForward af = null;
	String msgKey ="ncm.addCustomTemplateSuccess";
        boolean isSuccessMsg = true;

	logger.log(Level.FINEST,"processEvent called in NCMNewTemplateViewController");
	InputStream contentsStream=null;
	String templateName="";
     try{

	  Persistence persistence= NCMLookupUtil.getInstance().getPersistence();
	    String descr=request.getParameter("DESCRIPTION");
	    String contents=request.getParameter("CONTENTS");
	     String templateType = request.getParameter("TEMPLATE_TYPE");
	    logger.finest("Description : "+descr);

	    logger.finest("Contents : "+contents);
	    // A missing CONTENTS parameter throws NullPointerException here, and the catch reports it
	    // as a failure. The bytes use the platform default charset.
	    contentsStream = new ByteArrayInputStream(contents.getBytes());
	    // One timestamp is taken for the event and written as LAST_MODIFIED_TIME on both the
	    // insert and the update path.
	    Timestamp timestamp= new Timestamp(new Date().getTime());

	    String templateId =request.getParameter("TEMPLATE_ID");
	    logger.finest("Template Id : "+templateId);
	    // Only a case-insensitive "true" enables backup. A missing or other value gives false.
	    boolean backupenabled = Boolean.parseBoolean(request.getParameter("BACKUP_ENABLED"));
	    if (templateId == null)
	    {
		templateName = request.getParameter("NAME");
		logger.finest("Template Name : "+templateName);
		// The creating user's principal name becomes OWNER_NAME, which the update path later
		// checks against.
		String loginName =  request.getUserPrincipal().getName();

		DataObject dObj = persistence.constructDataObject();
		Row row=new Row("NCMTemplate");


		row.set("TEMPLATE_NAME",templateName);
		row.set("TEMPLATE_TYPE",templateType);
		row.set("OWNER_NAME",loginName);
		row.set("DESCRIPTION",descr);
		row.set("TEMPLATE_CONTENTS",contentsStream);
		row.set("LAST_MODIFIED_TIME",timestamp);
		row.set("BACKUP_ENABLED",backupenabled);

		dObj.addRow(row);
		logger.finest("DataObject is : "+dObj);
		dObj=persistence.add(dObj);
	    }
	    else
	    {
	       msgKey = "ncm.updateCustomTemplateSuccess";


	       Row row = new Row("NCMTemplate");

	       // The update path parses TEMPLATE_ID as an Integer, so a non-numeric value fails here
	       // and is reported through the catch.
	       row.set("TEMPLATE_ID",new Integer(templateId));
	       DataObject dObj = persistence.get("NCMTemplate",row);
	       row = dObj.findRow(row);
		templateName = (String)row.get("TEMPLATE_NAME" );
	       // as on delete, a non-administrator may change only the templates he owns
	       if(!request.isUserInRole("Administrator") && !NCMUserMgmtUtil.getInstance().getLoginName(request).equals(row.get("OWNER_NAME"))) //NO i18N
	       {
	           // Throwing here sends control to the catch, so the user sees the failure message
	           // and the transaction rolls back. templateName is already read, so the message
	           // still names the template.
	           throw new Exception("The template " + templateName + " is owned by another user");
	       }
	       // TEMPLATE_NAME and OWNER_NAME are left unchanged on update, so a template keeps its
	       // name and owner when edited.
	       row.set("TEMPLATE_TYPE",templateType);
	       row.set("DESCRIPTION",descr);
	       row.set("TEMPLATE_CONTENTS",contentsStream);
	       row.set("LAST_MODIFIED_TIME",timestamp);
	        row.set("BACKUP_ENABLED",backupenabled);


	       dObj.updateRow(row);
	       logger.finest("DataObject is : "+dObj);

	       dObj=persistence.update(dObj);
	       // This call sits inside the try, so if it fails, the row update is rolled back together
	       // with it.
	       CustomTemplateUtil.getInstance().disableSchedulesUsingCT(templateId,request);


	    }
	 } catch(Exception e) {
	     logger.log(Level.INFO,"Exception while adding new custom template "+e);
	     isSuccessMsg = false;
	      msgKey = NCMClientUtil.removeSuccessWithFailure(msgKey);
	      NCMClientUtil.markTransactionForRollback();
		  }
	 finally{
	    // The stream is closed in finally, whether the add or update succeeded or failed.
	    if(contentsStream != null){
	       contentsStream.close();
	       }
	   }
       
	// templateName holds the name only if it was read before any failure occurred.
	NCMClientUtil.addMsg(msgKey, new String[]{templateName}, isSuccessMsg, request);
	af = new ActionForward(WebViewAPI.getRootViewURL(request));

	return af;

    }
}
