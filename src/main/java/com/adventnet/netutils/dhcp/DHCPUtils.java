package com.adventnet.netutils.dhcp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.netutils.fw.util.IPResPersistQue;
import com.adventnet.netutils.fw.util.IPResourceUtil;
import com.adventnet.netutils.fw.util.NetUtilities;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.InetAddress;
import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What the DHCP server types share: the scan of the server's own address, the DHCPServers row and
 * storing the scopes that a server type read.
 */
public class DHCPUtils {

	private static final Logger LOGGER = Logger.getLogger(DHCPUtils.class.getName());

	/**
	 * Looks at each address of the list (comma separated) and adds, for each that answers, an
	 * OpUtilsResources row and an IPResources row marked UP. The report file name is not used:
	 * no external scanner is run, the address is probed directly.
	 */
	public void scanIPListAndCreateDO(String ipList, DataObject dataObject, String fileName) throws Exception {
		for (String ip : ipList.split(",")) {
			ip = ip.trim();
			boolean up;
			try {
				up = InetAddress.getByName(ip).isReachable(3000);
			} catch (Exception e) {
				up = false;
			}
			if (!up) {
				continue;
			}
			Row resRow = new Row("OpUtilsResources");
			Row ipRow = new Row("IPResources");
			ipRow.set("RESOURCEID", resRow.get("RESOURCEID"));
			ipRow.set("IPADDRESS", ip);
			ipRow.set("STATUS", IPResourceUtil.UP);
			IPResourceUtil.fillAddrInLong(ipRow);
			ipRow.set("LASTUPDATETIME", new Timestamp(System.currentTimeMillis()));
			String dnsName = NetUtilities.getDNSName(ip);
			if (dnsName != null) {
				ipRow.set("DNSNAME", dnsName);
			}
			dataObject.addRow(resRow);
			dataObject.addRow(ipRow);
		}
	}

	public void addDOToPersistQUE(DataObject dataObject) throws InterruptedException {
		IPResPersistQue.getInstance().addDataCheckQueSize(dataObject);
	}

	/** The DHCPServers row of the server address (an empty object when there is none). */
	public DataObject getServerDataObject(String serverAddress) throws Exception {
		return DataAccess.get("DHCPServers", new Criteria(new Column("DHCPServers", "ServerAddress"), serverAddress, QueryConstants.EQUAL));
	}

	/** Adds the server's DHCPServers row with its type and scan state. */
	void addServer(String serverAddress, int serverType, int scanStatus) throws Exception {
		DataObject dobj = DataAccess.constructDataObject();
		Row row = new Row("DHCPServers");
		row.set("ServerAddress", serverAddress);
		row.set("ServerType", serverType);
		row.set("ScanStatus", scanStatus);
		dobj.addRow(row);
		DataAccess.add(dobj);
	}

	/** Sets columns of the server's DHCPServers row (the scan state, the stored credentials). */
	void updateServer(String serverAddress, Map<String, Object> values) throws Exception {
		DataObject dobj = getServerDataObject(serverAddress);
		Row row = dobj.getRow("DHCPServers");
		if (row != null) {
			for (Map.Entry<String, Object> value : values.entrySet()) {
				row.set(value.getKey(), value.getValue());
			}
			dobj.updateRow(row);
			DataAccess.update(dobj);
		}
	}

	void setScanStatus(String serverAddress, int scanStatus) throws Exception {
		updateServer(serverAddress, Collections.<String, Object>singletonMap("ScanStatus", scanStatus));
	}

	/**
	 * Replaces the server's DHCPScopes rows by the scopes read from it: one row a scope, its
	 * address (with the prefix length) as the name.
	 */
	void storeScopes(String serverAddress, List scopes) throws Exception {
		Criteria criteria = new Criteria(new Column("DHCPScopes", "ServerAddress"), serverAddress, QueryConstants.EQUAL);
		DataAccess.delete("DHCPScopes", criteria);
		DataObject dobj = DataAccess.constructDataObject();
		Iterator it = scopes.iterator();
		while (it.hasNext()) {
			Properties scope = (Properties) it.next();
			if (scope.get("Scope_Address") == null) {
				continue;
			}
			Row row = new Row("DHCPScopes");
			row.set("ServerAddress", serverAddress);
			row.set("ScopeName", scope.get("Scope_Address"));
			row.set("SubnetMask", scope.get("Subnet_Mask"));
			row.set("ScopeComments", scope.get("Subnet_Comment") == null ? "" : scope.get("Subnet_Comment"));
			dobj.addRow(row);
		}
		DataAccess.add(dobj);
		LOGGER.log(Level.INFO, "{0} DHCP scopes stored for {1}", new Object[]{dobj.size("DHCPScopes"), serverAddress});
	}

	/** The body of a GET to a DHCP server's HTTPS API (its certificate is not checked); null unless 2xx. */
	String getURLData(String url) throws Exception {
		SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build();
		try (CloseableHttpClient client = HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
				CloseableHttpResponse response = client.execute(new HttpGet(url))) {
			int status = response.getStatusLine().getStatusCode();
			return status >= 200 && status < 300 ? EntityUtils.toString(response.getEntity()) : null;
		}
	}
}
