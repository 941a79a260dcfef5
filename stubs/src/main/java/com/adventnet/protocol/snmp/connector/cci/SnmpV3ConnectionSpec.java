// Stand-in for the protocol library's SNMP v3 connection spec: context, security level and the
// USM user parameters.
package com.adventnet.protocol.snmp.connector.cci;

public class SnmpV3ConnectionSpec extends SnmpConnectionSpec {

    String contextName;
    SnmpUSMParams securityModelParams;
    String securityModelParamsID;
    byte securityLevel;

    public void setContextName(String name) { contextName = name; }
    public void setSnmpSecurityModelParams(SnmpUSMParams params) { securityModelParams = params; }
    public void setSnmpSecurityModelParamsID(String id) { securityModelParamsID = id; }
    public void setSecurityLevel(byte level) { securityLevel = level; }
    public String getContextName() { return contextName; }
    public SnmpUSMParams getSnmpSecurityModelParams() { return securityModelParams; }
    public byte getSecurityLevel() { return securityLevel; }
}
