package com.adventnet.ncm.client.tools.switchportmapper;

import com.adventnet.persistence.DataObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * What one switch scan knows: how to reach the switch over SNMP, which retrievers read it, the
 * values they cache under the SwitchPortMapper keys, and the data being filled.
 */
public class SNMPDCContext {

    private Long resourceId;
    private String ipOrHost;
    private String community;
    /**
     * The standard SNMP agent port.
     */
    private int port = 161;
    private int retries = 1;
    /**
     * Seconds, per getTimeOut.
     */
    private int timeOut = 5;
    /**
     * By the codes on getSnmpVersion, the default 1 is v2c.
     */
    private int snmpVersion = 1;
    /**
     * Null unless set by the caller.
     */
    private Hashtable snmpV3Credentials;
    private SwitchRetreiver switchRetreiver;
    private InterfaceRetreiver interfaceRetreiver;
    private PortMacRetreiver portMacRetreiver;
    private VLANRetreiver vlanRetreiver;
    /**
     * The DataObject the retrievers add this scan's rows to; it stays null until set by the
     * caller.
     */
    private DataObject spmData;
    private DataObject spmBaseData;
    /**
     * Cache keyed by Integer, such as SwitchPortMapper.IFINDEX_LIST; a second addKeyValue under a
     * key replaces the first value, and getValue gives null for a key never added.
     */
    private final Map values = new HashMap();

    public void addKeyValue(Integer key, Object value) {
        values.put(key, value);
    }

    public Object getValue(Integer key) {
        return values.get(key);
    }

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public String getIpOrHost() {
        return ipOrHost;
    }

    public void setIpOrHost(String ipOrHost) {
        this.ipOrHost = ipOrHost;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    /** In seconds. */
    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    /** 0 for v1, 1 for v2c, 3 for v3. */
    public int getSnmpVersion() {
        return snmpVersion;
    }

    public void setSnmpVersion(int snmpVersion) {
        this.snmpVersion = snmpVersion;
    }

    public Hashtable getSnmpV3Credentials() {
        return snmpV3Credentials;
    }

    public void setSnmpV3Credentials(Hashtable snmpV3Credentials) {
        this.snmpV3Credentials = snmpV3Credentials;
    }

    public SwitchRetreiver getSwitchRetreiver() {
        return switchRetreiver;
    }

    public void setSwitchRetreiver(SwitchRetreiver switchRetreiver) {
        this.switchRetreiver = switchRetreiver;
    }

    public InterfaceRetreiver getInterfaceRetreiver() {
        return interfaceRetreiver;
    }

    public void setInterfaceRetreiver(InterfaceRetreiver interfaceRetreiver) {
        this.interfaceRetreiver = interfaceRetreiver;
    }

    public PortMacRetreiver getPortMacRetreiver() {
        return portMacRetreiver;
    }

    public void setPortMacRetreiver(PortMacRetreiver portMacRetreiver) {
        this.portMacRetreiver = portMacRetreiver;
    }

    public VLANRetreiver getVlanRetreiver() {
        return vlanRetreiver;
    }

    public void setVlanRetreiver(VLANRetreiver vlanRetreiver) {
        this.vlanRetreiver = vlanRetreiver;
    }

    public DataObject getSPMData() {
        return spmData;
    }

    public void setSPMData(DataObject spmData) {
        this.spmData = spmData;
    }

    public DataObject getSPMBaseData() {
        return spmBaseData;
    }

    public void setSPMBaseData(DataObject spmBaseData) {
        this.spmBaseData = spmBaseData;
    }
}
