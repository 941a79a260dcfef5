// Stand-in for the SNMP library's target bean: one agent (host, port, v1/v2c community or v3 user)
// with its OIDs, read over SNMP4J by GET and by walking columns together.
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

public class SnmpTarget {

    /** Auth protocol codes: none, MD5, SHA; priv protocol codes: AES-128, DES, none. */
    static final int NO_AUTH = 20, MD5 = 21, SHA = 22, AES128 = 49, DES = 50, NO_PRIV = 51;

    private String targetHost = "localhost";
    private int targetPort = 161;
    private int snmpVersion;
    private String community = "public";
    private int timeout = 5;
    private int retries;
    private String principal;
    private String authPassword;
    private String privPassword;
    private String contextName;
    private String contextID;
    private int authProtocol = NO_AUTH;
    private int privProtocol = NO_PRIV;
    private int securityLevel = -1;
    private int maxNumRows = 10000;
    private String[] objectIDList;
    private int errorCode;
    private String errorString = "";
    private Snmp snmp;
    private USM usm;

    public void setTargetHost(String host) { targetHost = host; }
    public String getTargetHost() { return targetHost; }
    public void setTargetPort(int port) { targetPort = port; }
    public int getTargetPort() { return targetPort; }
    /** 0 is v1, 1 is v2c, 3 is v3. */
    public void setSnmpVersion(int version) { snmpVersion = version; }
    public void setCommunity(String community) { this.community = community; }
    /** In seconds. */
    public void setTimeout(int timeout) { this.timeout = timeout; }
    public int getTimeout() { return timeout; }
    public void setRetries(int retries) { this.retries = retries; }
    public int getRetries() { return retries; }
    public void setPrincipal(String principal) { this.principal = principal; }
    public void setAuthPassword(String password) { authPassword = password; }
    public void setPrivPassword(String password) { privPassword = password; }
    public void setContextName(String contextName) { this.contextName = contextName; }
    /** The context engine ID of v3 requests. */
    public void setContextID(String contextID) { this.contextID = contextID; }
    public void setAuthProtocol(int protocol) { authProtocol = protocol; }
    public void setPrivProtocol(int protocol) { privProtocol = protocol; }
    /** 0 noAuthNoPriv, 1 authNoPriv, 3 authPriv. */
    public void setSecurityLevel(byte level) { securityLevel = level; }
    public void setMaxNumRows(int rows) { maxNumRows = rows; }
    public void setObjectID(String oid) { setObjectIDList(new String[]{oid}); }
    public void setSnmpOID(SnmpOID oid) { setObjectID(oid.toString()); }
    public void setObjectIDList(String[] oids) { objectIDList = oids; }
    public String[] getObjectIDList() { return objectIDList; }
    public int getErrorCode() { return errorCode; }
    public String getErrorString() { return errorString; }

    // Only the USM model is served; the user is kept in memory, not in the database.
    public void setSecurityModel(int model) { }
    public void setV3DatabaseFlag(boolean flag) { }
    public void initJdbcParams(String driver, String url, String user, String password) { }
    // Requests are always sent in full and answered as the agent gives them.
    public void setAttemptComplete(boolean attempt) { }
    public void setAttemptPartial(boolean attempt) { }
    /**
     * The debug flag is ignored in this stub, which prints nothing, unlike the SNMP library, where
     * true makes the target print debug messages about its requests.
     */
    public void setDebug(boolean debug) { }
    public void enableDebugForPDU(boolean debug) { }
    public void setMibOperations(MibOperations mibOperations) { }

    /**
     * Sets up the v3 user for the agent: 1 when its engine was discovered and the user added, -1
     * when the agent did not answer the discovery, 0 when the target is not v3.
     */
    public int create_v3_tables() {
        if (snmpVersion != 3) {
            return 0;
        }
        try {
            byte[] engineID = snmp().discoverAuthoritativeEngineID(address(), timeout * 1000L * (retries + 1));
            if (engineID == null) {
                setError(-1, "Discovery of the agent's engine failed for " + targetHost);
                return -1;
            }
            OID auth = authProtocol == MD5 ? AuthMD5.ID : authProtocol == SHA ? AuthSHA.ID : null;
            OID priv = auth == null ? null : privProtocol == AES128 ? PrivAES128.ID : privProtocol == DES ? PrivDES.ID : null;
            usm.addUser(new OctetString(principal), new UsmUser(new OctetString(principal),
                    auth, auth == null ? null : new OctetString(authPassword),
                    priv, priv == null ? null : new OctetString(privPassword)));
            setError(0, "");
            return 1;
        } catch (IOException e) {
            setError(-1, e.getMessage());
            return -1;
        }
    }

    /** The value of the first OID as text, or null when the agent gave none. */
    public String snmpGet() {
        SnmpVar var = snmpGet(new SnmpOID(objectIDList[0]));
        return var == null ? null : var.toString();
    }

    public SnmpVar snmpGet(SnmpOID oid) {
        try {
            AbstractTarget<UdpAddress> target = target();
            PDU pdu = pduFactory().createPDU(target);
            pdu.setType(PDU.GET);
            pdu.add(new VariableBinding(oid.toOID()));
            ResponseEvent<UdpAddress> event = snmp().send(pdu, target);
            PDU response = event.getResponse();
            if (response == null) {
                setError(-1, "Request timed out to " + targetHost);
                return null;
            }
            if (response.getErrorStatus() != 0) {
                setError(response.getErrorStatus(), response.getErrorStatusText());
                return null;
            }
            VariableBinding vb = response.get(0);
            if (vb.getVariable().isException()) {
                setError(2, vb.getVariable().toString());
                return null;
            }
            setError(0, "");
            return new SnmpVar(vb.getVariable());
        } catch (IOException e) {
            setError(-1, e.getMessage());
            return null;
        }
    }

    /** Walks the columns of the OID list together: one array of bindings a row. */
    public SnmpVarBind[][] snmpGetAllVariableBindings() {
        OID[] columns = new OID[objectIDList.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = new SnmpOID(objectIDList[i]).toOID();
        }
        try {
            TableUtils utils = new TableUtils(snmp(), pduFactory());
            List<TableEvent> events = utils.getTable(target(), columns, null, null);
            List<SnmpVarBind[]> rows = new java.util.ArrayList<SnmpVarBind[]>();
            for (TableEvent event : events) {
                if (event.isError()) {
                    setError(-1, event.getErrorMessage());
                    return rows.isEmpty() ? null : rows.toArray(new SnmpVarBind[0][]);
                }
                VariableBinding[] cols = event.getColumns();
                if (cols == null || rows.size() >= maxNumRows) {
                    continue;
                }
                SnmpVarBind[] row = new SnmpVarBind[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    row[i] = cols[i] == null ? null : new SnmpVarBind(cols[i]);
                }
                rows.add(row);
            }
            setError(0, "");
            return rows.isEmpty() ? null : rows.toArray(new SnmpVarBind[0][]);
        } catch (IOException e) {
            setError(-1, e.getMessage());
            return null;
        }
    }

    public void releaseResources() {
        try {
            if (snmp != null) {
                snmp.close();
            }
        } catch (IOException e) {
            // closed anyway
        }
        snmp = null;
    }

    void setError(int code, String text) {
        errorCode = code;
        errorString = text;
    }

    int getMaxNumRows() {
        return maxNumRows;
    }

    synchronized Snmp snmp() throws IOException {
        if (snmp == null) {
            SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
            protocols.addAuthenticationProtocol(new AuthMD5());
            protocols.addAuthenticationProtocol(new AuthSHA());
            protocols.addPrivacyProtocol(new PrivAES128());
            protocols.addPrivacyProtocol(new PrivDES());
            usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
            MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
            dispatcher.addMessageProcessingModel(new MPv1());
            dispatcher.addMessageProcessingModel(new MPv2c());
            dispatcher.addMessageProcessingModel(new MPv3(usm));
            snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
            snmp.listen();
        }
        return snmp;
    }

    UdpAddress address() throws IOException {
        return new UdpAddress(InetAddress.getByName(targetHost), targetPort);
    }

    AbstractTarget<UdpAddress> target() throws IOException {
        AbstractTarget<UdpAddress> target;
        if (snmpVersion == 3) {
            int level = securityLevel >= 0 ? (securityLevel == 0 ? SecurityLevel.NOAUTH_NOPRIV : securityLevel == 1 ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.AUTH_PRIV)
                    : authPassword == null ? SecurityLevel.NOAUTH_NOPRIV : privPassword == null ? SecurityLevel.AUTH_NOPRIV : SecurityLevel.AUTH_PRIV;
            target = new UserTarget<UdpAddress>(address(), new OctetString(principal), new byte[0], level);
        } else {
            target = new CommunityTarget<UdpAddress>(address(), new OctetString(community == null ? "public" : community));
        }
        target.setVersion(snmpVersion);
        target.setTimeout(timeout * 1000L);
        target.setRetries(retries);
        return target;
    }

    DefaultPDUFactory pduFactory() {
        DefaultPDUFactory factory = new DefaultPDUFactory(PDU.GETNEXT);
        if (contextName != null) {
            factory.setContextName(new OctetString(contextName));
        }
        if (contextID != null) {
            factory.setContextEngineID(new OctetString(contextID));
        }
        return factory;
    }
}
