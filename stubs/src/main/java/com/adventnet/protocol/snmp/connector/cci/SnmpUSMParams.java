// Stand-in for the protocol library's SNMP v3 USM user: user name, protocols (auth 20 none, 21 MD5,
// 22 SHA; priv 49 AES-128, 50 DES, 51 none) and passwords.
package com.adventnet.protocol.snmp.connector.cci;

public class SnmpUSMParams {

    String securityModelParamsID;
    int securityModel;
    String userName;
    int authProtocol;
    String authPassword;
    int privProtocol;
    String privPassword;

    public void setSnmpSecurityModelParamsID(String id) { securityModelParamsID = id; }
    public void setSecurityModel(int model) { securityModel = model; }
    public void setUserName(String name) { userName = name; }
    public void setAuthProtocol(int protocol) { authProtocol = protocol; }
    public void setAuthPassword(String password) { authPassword = password; }
    public void setPrivProtocol(int protocol) { privProtocol = protocol; }
    public void setPrivPassword(String password) { privPassword = password; }
    public String getUserName() { return userName; }
    public int getSecurityModel() { return securityModel; }
    public int getAuthProtocol() { return authProtocol; }
    public String getAuthPassword() { return authPassword; }
    public int getPrivProtocol() { return privProtocol; }
    public String getPrivPassword() { return privPassword; }
}
