/*
 * Builds one XML document from every row of the NCMTemplate table and writes it to the response in
 * a single print, and POST requests take the same path as GET. Each template row becomes a
 * discoverydata element holding its name, type, owner, last modified time, description and
 * content. The whole document is built in a buffer first, so if a row fails nothing reaches the
 * writer and the request is answered with status 500.
 */
package com.adventnet.ncm.utilities;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.ncm.versioning.utils.VersionUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet will give the Custom Templates to the slave installation as XML.
 */
public class ReadCustomTemplateServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(ReadCustomTemplateServlet.class.getName());

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST adds no behaviour of its own, so either method returns the same XML.
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		StringBuffer xmlContent = new StringBuffer();
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlContent.append("<discoveryresult>");

	    // No criteria is set, so the query returns every template row with all its columns.
	    SelectQueryImpl sq = new SelectQueryImpl(new Table("NCMTemplate"));
		sq.addSelectColumn(new Column("NCMTemplate", "*"));
		DataObject DO= null;
		Iterator innerItr=null;
		try{
			DO=persistence.get(sq);
			innerItr=DO.getRows("NCMTemplate");
			while(innerItr.hasNext()){
				Row customTemplateRow=(Row)innerItr.next();
				int templateID =((Integer)customTemplateRow.get("TEMPLATE_ID")).intValue();
				String templateName=(String)customTemplateRow.get("TEMPLATE_NAME");
				String templateType=(String)customTemplateRow.get("TEMPLATE_TYPE");
				String ownerName=(String)customTemplateRow.get("OWNER_NAME");
				Timestamp lastModifiedTime = (Timestamp)customTemplateRow.get("LAST_MODIFIED_TIME");
				String description=(String)customTemplateRow.get("DESCRIPTION");
				// An empty description is sent as a single space, so its element always has text.
				if(description.equals("")){
					description = " ";
				}
				// The stored content arrives as a stream and is turned into text with the platform
				// default charset.
				String content =  new String(VersionUtils.getByteArrayFromStream((InputStream)customTemplateRow.get("TEMPLATE_CONTENTS")));
				/*
				 * Less than, greater than and slash symbols are encoded so that the content does not break the xml elements.
				 */
				content = content.replace("<","%$**");
				content = content.replace(">","%$*#");
				content = content.replace("/","%$*^");
				
				xmlContent.append("<discoverydata>");
				xmlContent.append("<templatename>").append(RunCustomTemplateServlet.escapeXml(templateName)).append("</templatename>");
				xmlContent.append("<templatetype>").append(RunCustomTemplateServlet.escapeXml(templateType)).append("</templatetype>");
				xmlContent.append("<ownername>").append(RunCustomTemplateServlet.escapeXml(ownerName)).append("</ownername>");
				// Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form.
				xmlContent.append("<lastmodifiedtime>").append(lastModifiedTime.toString()).append("</lastmodifiedtime>");
				xmlContent.append("<description>").append(RunCustomTemplateServlet.escapeXml(description)).append("</description>");
				xmlContent.append("<content>").append(RunCustomTemplateServlet.escapeXml(content)).append("</content>");
				xmlContent.append("</discoverydata>");

			}

			// The closing tag is added only after every row has been appended without an
			// exception.
			xmlContent.append("</discoveryresult>");

			out.println(xmlContent.toString().trim());
			out.flush();
			out.close();
			LOGGER.finest("finished reading data from Master Installation");


		}
		catch(Exception ee){
			LOGGER.severe("Exception while reading the Custom Template From Master Installation"+ee.getMessage());
			ee.printStackTrace();
			// Reached on any failure while querying or building, after nothing has been printed,
			// so the client gets a bare 500 instead of partial XML.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}




}
