/*
 * Lists each show command together with each vendor it is mapped to as one XML document written to
 * the response, and POST is handled the same as GET. The query inner-joins NCMShowCommands to
 * NCMShowCommandVendorMap, so commands with no vendor mapping are left out. Output is driven by
 * the mapping rows, and for each one the matching command row is found in the same result. The XML
 * is built in a buffer and printed once, and any failure answers with status 500 instead.
 */
package com.adventnet.ncm.utilities;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet will give the show commands(NCMSHOWCOMMANDS,NCMSHOWCOMMANDVENDORMAP) to the slave installation as XML.
 */
public class ReadShowCommandsServlet extends HttpServlet {

private static final Logger LOGGER = Logger.getLogger(ReadShowCommandsServlet.class.getName());

public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
doGet(request, response);
}

public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
response.setCharacterEncoding("UTF-8");
PrintWriter out = response.getWriter();
StringBuffer xmlContent = new StringBuffer();
xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
xmlContent.append("<discoveryresult>");

    SelectQueryImpl sq = new SelectQueryImpl(new Table("NCMShowCommands"));
	sq.addSelectColumn(new Column("NCMShowCommands", "COMMAND_ID"));
	sq.addSelectColumn(new Column("NCMShowCommands", "COMMAND_ALIAS"));
	sq.addSelectColumn(new Column("NCMShowCommands", "SHOW_COMMAND"));
	sq.addSelectColumn(new Column("NCMShowCommandVendorMap", "COMMAND_ID"));
	sq.addSelectColumn(new Column("NCMShowCommandVendorMap", "VENDORID"));
	// INNER_JOIN on COMMAND_ID keeps only commands that have at least one vendor row.
	Join join = new Join("NCMShowCommands","NCMShowCommandVendorMap",new String [] {"COMMAND_ID"},new String[] {"COMMAND_ID"},Join.INNER_JOIN);
	sq.addJoin(join);
DataObject DO= null;
Iterator innerItr1=null;
try{
DO=persistence.get(sq);
// Iterating the mapping rows gives one entry per command and vendor pair: a command mapped to
// three vendors appears three times with the same alias and command text.
innerItr1=DO.getRows("NCMShowCommandVendorMap");
while(innerItr1.hasNext()){
Row vendoridRow=(Row)innerItr1.next();
// The command row is looked up in the already fetched DataObject by the mapping row's COMMAND_ID,
// so no further database query is made.
Row showCommandRow=DO.getRow("NCMShowCommands",new Criteria(new Column("NCMShowCommands","COMMAND_ID"),vendoridRow.get("COMMAND_ID"),QueryConstants.EQUAL));

long command_id =((Long)showCommandRow.get("COMMAND_ID")).longValue();
String command_alias =(String)showCommandRow.get("COMMAND_ALIAS");
String show_command =(String)showCommandRow.get("SHOW_COMMAND");
long vendorID =((Long)vendoridRow.get("VENDORID")).longValue();

xmlContent.append("<discoverydata>");
xmlContent.append("<commandalias>").append(RunCustomTemplateServlet.escapeXml(command_alias)).append("</commandalias>");
xmlContent.append("<showcommand>").append(RunCustomTemplateServlet.escapeXml(show_command)).append("</showcommand>");
// The vendor id is a number, so it is appended without escaping.
xmlContent.append("<vendorid>").append(vendorID).append("</vendorid>");
xmlContent.append("</discoverydata>");
}

xmlContent.append("</discoveryresult>");

// Nothing is written before this point, so a failure inside the loop sends no partial document.
out.println(xmlContent.toString().trim());
out.flush();
out.close();
LOGGER.finest("Finished reading show command data from Master Installation");

}
catch(Exception ee){
		LOGGER.severe("Exception from ReadShowCommandServlet"+ee.getMessage());
		ee.printStackTrace();
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	}

	}




}
