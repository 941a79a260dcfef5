/*
 * Contract for each vendor's DHCP handler, as chosen by DHCPImplementations: scanning and adding a
 * server, rescanning, and reading or updating credentials held in a DHCPServers row. The constants
 * name four scan states.
 */
package com.adventnet.netutils.dhcp;

import com.adventnet.persistence.Row;

import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

public interface DHCPServerImplementation 
{
   	public String scanAndAddDHCPServer(String ipAddress, HttpServletRequest request);
   	public String scanDHCPServer(Row dhcpScopeID);
   	public LinkedHashMap getDHCPCredentialDetails(Row serverRow);
   	public String updateDHCPCredentialDetails(Row serverRow,HttpServletRequest request);

    	public static final int DHCP_SCAN_IN_PROGRESS = 1;
    	public static final int DHCP_SCAN_FINISHED = 2;
    	public static final int DHCP_SCAN_FAILED = 3;
    	public static final int DHCP_SCAN_WAITING_IN_QUEUE = 4;
}
