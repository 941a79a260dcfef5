/*
 * Answers GET and POST alike with an XML document of users, one discoverydata element per login,
 * holding its name, role name, password hash, salt and mail address. A single joined query loads
 * the logins, accounts, roles, passwords and contact details. The rows are then walked from each
 * AaaLogin row through its related rows. The whole document is built in memory and written only
 * after the query and the loop succeed, so a failure gives an HTTP 500 and no partial XML.
 */
package com.adventnet.ncm.utilities;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet will give the users (name, role, password hash with its salt, mail address) to the slave installation as XML,
 * read by SyncMasterUsersToSlaveServlet.
 */
public class ReadUsersFromMasterServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(ReadUsersFromMasterServlet.class.getName());

	/**
	 * POST is handled exactly like GET.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
		StringBuffer xmlContent = new StringBuffer();
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlContent.append("<discoveryresult>");

		SelectQueryImpl sq = new SelectQueryImpl(new Table("AaaLogin"));
		String[] tables = {"AaaLogin", "AaaAccount", "AaaAuthorizedRole", "AaaRole", "AaaAccPassword", "AaaPassword", "AaaUserContactInfo", "AaaContactInfo"};
		for (String table : tables) {
			sq.addSelectColumn(new Column(table, "*"));
		}
		// Inner joins: a login that lacks an account, an authorized role or a password is left out
		// of the result.
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[] {"PASSWORD_ID"}, new String[] {"PASSWORD_ID"}, Join.INNER_JOIN));
		// Left joins: users without contact details still appear, just with no AaaUserContactInfo
		// row.
		sq.addJoin(new Join("AaaLogin", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		try {
			DataObject DO = persistence.get(sq);
			Iterator innerItr = DO.getRows("AaaLogin");
			while (innerItr.hasNext()) {
				Row loginRow = (Row) innerItr.next();
				// Each getRow call follows one join from the row passed in to its related row in
				// the named table.
				Row accountRow = DO.getRow("AaaAccount", loginRow);
				Row roleRow = DO.getRow("AaaRole", DO.getRow("AaaAuthorizedRole", accountRow));
				Row passwordRow = DO.getRow("AaaPassword", DO.getRow("AaaAccPassword", accountRow));
				Row contactRow = DO.getRow("AaaUserContactInfo", loginRow);
				// Without a contact row there is nothing to follow, so the address stays null.
				Object email = contactRow == null ? null : DO.getRow("AaaContactInfo", contactRow).get("EMAILID");
				// The slave reads an empty element as missing: a user without a mail address is sent as "nullvalue"
				xmlContent.append("<discoverydata>");
				xmlContent.append("<username>").append(escape(loginRow.get("NAME"))).append("</username>");
				xmlContent.append("<userrole>").append(escape(roleRow.get("NAME"))).append("</userrole>");
				xmlContent.append("<password>").append(escape(passwordRow.get("PASSWORD"))).append("</password>");
				xmlContent.append("<emailid>").append(email == null || "".equals(email) ? "nullvalue" : escape(email)).append("</emailid>");
				xmlContent.append("<saltvalue>").append(escape(passwordRow.get("SALT"))).append("</saltvalue>");
				xmlContent.append("</discoverydata>");
			}
			xmlContent.append("</discoveryresult>");
			// The writer is taken only now, after the document is complete.
			PrintWriter out = response.getWriter();
			out.println(xmlContent.toString().trim());
			out.flush();
			out.close();
			LOGGER.finest("Finished reading user data from Master Installation");
		} catch (Exception ee) {
			LOGGER.log(Level.SEVERE, "Exception from ReadUsersFromMasterServlet", ee);
			// Errors from the query or the row walk are logged and answered with status 500.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Turns null into "null" through String.valueOf and escapes &, < and > for element text. The &
	 * goes first so that the entities made by the later replacements are not escaped again:
	 * "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, which element content allows.
	 */
	private static String escape(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
