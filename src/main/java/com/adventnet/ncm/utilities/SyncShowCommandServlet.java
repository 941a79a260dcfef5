/*
 * Pulls a show-command list from a remote server over HTTPS and reconciles the local
 * NCMShowCommands and NCMShowCommandVendorMap tables against it. A GET or POST parses the XML
 * reply into four lists that are filled in step, one entry per discoverydata element. It then
 * loads the local command and vendor-map rows into one DataObject and deletes mappings whose
 * command, alias and vendor key is not in the reply, along with commands that keep no matching
 * mapping. After that it updates or inserts a row pair for each received entry. The persistence
 * field is used for the read and for every later write, and any exception ends the request with a
 * 500 response.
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
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncShowCommandServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(SyncShowCommandServlet.class.getName());

	/**
	 * Looked up once when the servlet instance is built and shared by every request it serves.
	 */
	Persistence persistence = NCMLookupUtil.getInstance().getPersistence();

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST requests are handled exactly like GET.
		doGet(request, response);
	}

	// This servlet is basically used to Wipe of The Show commands on Slave when new
	// Show command data is received from Master

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// The remote host comes only from this system property, while the protocol and port are
		// fixed below.
		String ipOfMaster = System.getProperty("ncm.masterip"); // It represents the Ip of Master.
		String protocol = "https";
		String portStr = "6060";
		InputStream ins = null;
		URL discoveryUrl = null;
		// Index s of each list describes the same discoverydata element, and
		// alias_command_id_ArrayList holds the concatenated key used to match local rows.
		ArrayList commandAliasList = new ArrayList();
		ArrayList commandList = new ArrayList();
		ArrayList vendorList = new ArrayList();
		ArrayList alias_command_id_ArrayList = new ArrayList();

		try {
			discoveryUrl = new URL(protocol + "://" + ipOfMaster + ":" + portStr + "/ReadShowCommandsServlet");
		} catch (Exception ServerDown) {
			LOGGER.finest("Seems Server is not Running, Please Start the Device Expert server first"); // NO I18N

		}
		HttpsURLConnection urlc = null;
		try {
			// setDefaultHostnameVerifier is static, so this verifier applies to every
			// HttpsURLConnection created afterwards in the JVM, not only this one.
			HttpsURLConnection.setDefaultHostnameVerifier(new HostVerifier());
			urlc = getHttpsURLConnection(discoveryUrl);

			urlc.setDoInput(true);
			urlc.setDoOutput(true);

			urlc.setRequestProperty("Content-type", "application/x-www-form-urlencoded"); // NO I18N
			// getInputStream sends the request and waits for the reply, and a failure here goes to
			// the outer catch before any table is touched.
			ins = urlc.getInputStream();

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = null;
			Document doc = null;
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			// The response comes over the network, so external entities are not resolved
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setExpandEntityReferences(false);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(ins);
			// normalize merges adjacent text nodes, so item(0) below returns the whole text of
			// each tag rather than a fragment.
			doc.getDocumentElement().normalize();
			NodeList listOfIpData = doc.getElementsByTagName("discoverydata");// NO I18N

			int totalIp = listOfIpData.getLength();
			for (int s = 0; s < totalIp; s++) {

				Node firstIpNode = listOfIpData.item(s);
				if (firstIpNode.getNodeType() == Node.ELEMENT_NODE) {

					Element firstIpElement = (Element) firstIpNode;
					NodeList firstIpList = firstIpElement.getElementsByTagName("commandalias");// NO I18N
					// Only the first tag of each name is read, and a missing or empty tag throws
					// before any delete runs, leaving the tables unchanged.
					Element firstIpElementTemp = (Element) firstIpList.item(0);
					NodeList textFNList = firstIpElementTemp.getChildNodes();
					String commandAlias = textFNList.item(0).getNodeValue().trim();// NO I18N
					commandAliasList.add(s, commandAlias);

					NodeList statusList = firstIpElement.getElementsByTagName("showcommand"); // NO I18N

					Element statusElement = (Element) statusList.item(0);
					NodeList textLNList = statusElement.getChildNodes();
					String showCommand = textLNList.item(0).getNodeValue().trim();// NO I18N
					commandList.add(s, showCommand);

					NodeList descriptionList = firstIpElement.getElementsByTagName("vendorid");// NO I18N
					Element descriptionElement = (Element) descriptionList.item(0);
					NodeList textAgeList = descriptionElement.getChildNodes();
					String vendorid1 = textAgeList.item(0).getNodeValue().trim();// NO I18N
					// The vendor id text must parse as a long; otherwise the NumberFormatException
					// also ends the request with a 500 before any delete.
					Long vendorid = new Long(vendorid1);
					vendorList.add(s, vendorid);
					// The key is a plain concatenation with no separator, so command "show run",
					// alias "run" and vendor 3 give "show runrun3", and local rows are built the
					// same way to match.
					String mcString = showCommand + commandAlias + vendorid;
					alias_command_id_ArrayList.add(s, mcString);

				}

			}
			SelectQueryImpl sq = new SelectQueryImpl(new Table("NCMShowCommands"));
			sq.addSelectColumn(new Column("NCMShowCommands", "COMMAND_ID"));
			sq.addSelectColumn(new Column("NCMShowCommands", "COMMAND_ALIAS"));
			sq.addSelectColumn(new Column("NCMShowCommands", "SHOW_COMMAND"));
			sq.addSelectColumn(new Column("NCMShowCommandVendorMap", "COMMAND_ID"));// NO I18N
			sq.addSelectColumn(new Column("NCMShowCommandVendorMap", "VENDORID")); // NO I18N
			// Because this is an inner join, commands with no vendor mapping are not loaded and so
			// never reach the delete pass.
			Join join = new Join("NCMShowCommands", "NCMShowCommandVendorMap", new String[] { "COMMAND_ID" }, new String[] { "COMMAND_ID" }, Join.INNER_JOIN);// No I18N
			sq.addJoin(join);
			DataObject DO = persistence.get(sq);
			ArrayList matchingShowCommandList = new ArrayList();
			ArrayList matchingshowCommandVendorMapList = new ArrayList();
			Iterator innerItr = DO.getRows("NCMShowCommands");

			while (innerItr.hasNext()) {
				Row showCommandRow = (Row) innerItr.next();
				String localshowCommand = (String) showCommandRow.get("SHOW_COMMAND");// NO I18N

				String localCommandAlias = (String) showCommandRow.get("COMMAND_ALIAS");// NO I18N

				// The mapping rows are filtered in memory from the DataObject already fetched,
				// with no extra query per command.
				Criteria mapCri = new Criteria(new Column("NCMShowCommandVendorMap", "COMMAND_ID"),
						showCommandRow.get("COMMAND_ID"), QueryConstants.EQUAL);// NO I18N
				Iterator innerItr1 = DO.getRows("NCMShowCommandVendorMap", mapCri);// NO I18N
				// Becomes true if any one mapping of this command matches a received key, which
				// keeps the command row even when its other mappings are deleted.
				boolean commandInUse = false;
				while (innerItr1.hasNext()) {
					Row showCommandVendorMapRow = (Row) innerItr1.next();
					long locaVendorId = (Long) showCommandVendorMapRow.get("VENDORID");// NO I18N
					String bcString = localshowCommand + localCommandAlias + locaVendorId;
					if (!alias_command_id_ArrayList.contains(bcString)) {
						matchingshowCommandVendorMapList.add(showCommandVendorMapRow);
					} else {
						commandInUse = true;
					}
				}
				if (!commandInUse) {
					matchingShowCommandList.add(showCommandRow);
				}

			}
			// All deletes are staged on the DataObject first and then written together by the
			// single persistence.update below.
			for (int i = 0; i < matchingshowCommandVendorMapList.size(); i++) {
				DO.deleteRow((Row) matchingshowCommandVendorMapList.get(i));
			}
			for (int i = 0; i < matchingShowCommandList.size(); i++) {
				DO.deleteRow((Row) matchingShowCommandList.get(i));
			}
			persistence.update(DO);
			LOGGER.finest("The size of Master is" + commandAliasList.size());// NO I18N
			LOGGER.finest("The size on slave is" + DO.size("NCMShowCommandVendorMap"));// NO I18N

			// For each received entry, looks for a local command with the same name and alias that
			// already has a mapping for the same vendor.
			for (int i = 0; i < commandList.size(); i++) {
				String c_Name = (String) commandList.get(i);
				String c_Alias = (String) commandAliasList.get(i);
				long v_id = (Long) vendorList.get(i);
				Criteria cri = new Criteria(new Column("NCMShowCommands", "SHOW_COMMAND"), (Object) c_Name,
						QueryConstants.EQUAL);
				Criteria cri1 = new Criteria(new Column("NCMShowCommands", "COMMAND_ALIAS"), (Object) c_Alias,
						QueryConstants.EQUAL);

				Criteria cri2 = new Criteria(new Column("NCMShowCommandVendorMap", "VENDORID"), (Object) (v_id),
						QueryConstants.EQUAL);// NO I18N

				Row showFinalRow = null;
				Row mapFinalRow = null;
				Iterator showItr = DO.getRows("NCMShowCommands", cri.and(cri1));
				// Stops at the first command row that has a matching mapping, and if none matches,
				// mapFinalRow stays null so the insert branch runs.
				while (mapFinalRow == null && showItr.hasNext()) {
					showFinalRow = (Row) showItr.next();
					mapFinalRow = DO.getRow("NCMShowCommandVendorMap", cri2.and(new Criteria(new Column(
							"NCMShowCommandVendorMap", "COMMAND_ID"), showFinalRow.get("COMMAND_ID"), QueryConstants.EQUAL)));// NO I18N
				}
				if (showFinalRow != null && mapFinalRow != null) {
					// The matched row already holds these values, so the update rewrites equal
					// data rather than changing it.
					showFinalRow.set("SHOW_COMMAND", c_Name);// NO I18N
					showFinalRow.set("COMMAND_ALIAS", c_Alias);// NO I18N
					DO.updateRow(showFinalRow);
					mapFinalRow.set("VENDORID", v_id); // NO I18N
					DO.updateRow(mapFinalRow);
					persistence.update(DO);
				} else {
					// A new command and mapping pair is built in its own DataObject and added in
					// one call.
					DataObject dobj = persistence.constructDataObject();
					showFinalRow = new Row("NCMShowCommands");
					mapFinalRow = new Row("NCMShowCommandVendorMap");// NO I18N
					showFinalRow.set("SHOW_COMMAND", c_Name);// NO I18N
					showFinalRow.set("COMMAND_ALIAS", c_Alias);// NO I18N
					dobj.addRow(showFinalRow);
					// Copies the COMMAND_ID of the new command row so that, within this
					// DataObject, the mapping refers to the command row added just above.
					mapFinalRow.set("COMMAND_ID", showFinalRow.get("COMMAND_ID"));// No I18N
					mapFinalRow.set("VENDORID", v_id); // NO I18N
					dobj.addRow(mapFinalRow);
					persistence.add(dobj);
				}
			}
			LOGGER.finest("Synced the Show Command data with respect to Servlet");// NO I18N
		} catch (Exception ServerDown) {
			ServerDown.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			if (ins != null) {
				ins.close();
			}
			if (urlc != null) {
				urlc.disconnect();
			}
		}
	}

	/**
	 * Returns null instead of throwing when the connection cannot be opened or is not an
	 * HttpsURLConnection, for example for a null url or a plain http URL.
	 */
	public static HttpsURLConnection getHttpsURLConnection(URL url) {

		HttpsURLConnection httpsConnection = null;
		try {
			httpsConnection = (HttpsURLConnection) url.openConnection();
		} catch (Exception exce) {
			return null;
		}

		return httpsConnection;
	}

}
