/*
 * Contract for a CLI-managed router: login and device validation against a remote host, reading
 * ARP data, and fetching DHCP scopes, scope details, leases and DHCP details.
 */
package com.adventnet.netutils.cli;

import java.util.Hashtable;
import java.util.List;

public interface CLIRouter {
    
     String processLoginInfo(String remoteHost) throws Exception;
     void parsingArpInfo(Hashtable cliCredential, String prompt);
     String checkValidCliDevice(String remoteHost,Hashtable cliCredential) ;
     String getdhcpScope() throws Exception;
     List getdhcpScopeList(String prompt);
     List getdhcpScopeInformation(String prompt);
     String getdhcpScopeLease() throws Exception;
     List getDHCPDetails();

}
