/*
 * Builds the list of subnets a device knows from its SNMP routing table. getSubnetList fetches the
 * "SubnetList" group through SnmpUtilities and walks the rows of "ipRouteTable". It checks each
 * row's mask against the known CIDR mask strings, swapping columns when needed. addSubnet then
 * turns each row into a deduplicated [network, mask] pair. The logger is created lazily on first
 * use.
 */
package com.adventnet.netutils.fw.util;

import com.adventnet.netutils.fw.logging.NetUtilsLogManager;
import com.adventnet.netutils.fw.threadpool.ThreadPool;
import com.adventnet.netutils.networkmgmt.IPAMUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SubnetList
{
	private static Logger logger;
/*****************************************
 * Initiates the various steps required to get the Subnets List
 */
public static Vector getSubnetList(String IPAddress,String community,int port,int retries,int timeout, ThreadPool threadPool)
{
	// Uses SNMP version value 1 and no credentials.
	return getSubnetList(IPAddress,community,port,retries,timeout,threadPool,1,null);
}
/*****************************************
 * Initiates the various steps required to get the Subnets List
 */
public static Vector getSubnetList(String IPAddress,String community,int port,int retries,int timeout, ThreadPool threadPool,int v3Val,Hashtable credentials)
{
	String temp;
	int len;

	log("Subnet List : SubnetList : getSubnetList() : Get the list of subnets.");
			SnmpUtilities snputils = new SnmpUtilities();
			Hashtable groupData = snputils.getGroupSnmpData(IPAddress,community,port,retries,timeout,"SubnetList",threadPool,"default",false,false, credentials, v3Val);

	// groupData must contain an ipRouteTable Vector. Each row is read by position as destination,
	// type and mask.
	Vector routeTable = (Vector) groupData.get("ipRouteTable");
	log("Routing Table for (IPAddress :: "+IPAddress+") ::: "+routeTable);
		len = routeTable.size();

	Vector currentRoute;

	Vector subnetVector = new Vector();
	String type;
	int i;
	String ip, mask;
	// Only the keys of this map are used, as the set of recognised mask strings.
	HashMap subnetMasks = new IPAMUtil().getCIDRNotation();
	for(i=0;i<len;i++)
	{ currentRoute = (Vector) routeTable.elementAt(i);

		ip = (String) currentRoute.get(0);
		type = (String) currentRoute.get(1);
		mask = (String) currentRoute.get(2);
		// When the mask column is not a known mask but the destination column is, the two columns
		// are swapped. A row where neither is a known mask is skipped.
		if ( ! subnetMasks.containsKey(mask) )
		{
			if ( subnetMasks.containsKey(ip)  )
			{
				// masks and ip have got swapped
				temp = ip;
				ip = mask;
				mask = temp;
			}
			else
				continue;
		}
		// Loopback and default-route destinations are left out.
		if ( (!ip.equals("127.0.0.0")) && (!ip.equals("0.0.0.0")) )
			addSubnet(ip,mask,subnetVector);
		}
	return subnetVector;
}
private static void addSubnet(String ipAddress,String mask,Vector subnetVector )
{
	if ( ipAddress.equals(mask) )
		return;
	int [] oct = NetUtilities.getAddrArray(ipAddress);
	int [] snm = NetUtilities.getAddrArray(mask);
	String network = (oct[0]&snm[0])+"."+(oct[1]&snm[1])+"."+(oct[2]&snm[2])+"."+(oct[3]&snm[3]);
	Vector subnetData = new Vector();
	subnetData.add(network);
	subnetData.add(mask);
	if ( !subnetVector.contains(subnetData) && !mask.equals("255.255.255.255"))
	{
		subnetVector.add(subnetData);

	}
}
private static void log(String msg)
        {
			getLogger().log(Level.INFO, msg);
        }
        /**
         * The logger is not created until the first log call, so building it costs nothing until
         * something is logged.
         */
        private static Logger getLogger()
        {
                if(logger == null)
                {
                        NetUtilsLogManager.getInstance();
                        logger = NetUtilsLogManager.getNetUtilsLogger("subnet_list");
                }
                return logger;
        }
}
