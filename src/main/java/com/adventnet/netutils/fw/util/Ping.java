/*
 * Checks whether a host answers a ping, and reads the operating system's ARP cache into a table
 * that maps IP addresses to MAC addresses. ping turns the name into an address with
 * NetUtilities.getIP and then hands that address to OpManagerPing.ping. getArpAddrs picks an arp
 * command from the os.name property and runs it on a RunCmd thread. It waits for that thread to
 * finish, then parses the captured stdout with rules specific to Windows, Solaris or Linux.
 */
package com.adventnet.netutils.fw.util;

import com.adventnet.netutils.api.ipam.IPAMAPIUtil;
import com.adventnet.nms.util.OpManagerPing;
import com.adventnet.nms.util.RunCmd;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Ping
{


    public static Logger logger = Logger.getLogger(Ping.class.getName());

	/**
	 * Only the resolved address reaches OpManagerPing.ping; count, size, ttl and timeout are not
	 * passed on. An address that fails IPAMAPIUtil.isNotNull yields false without pinging.
	 */
	public static boolean ping(String deviceNameOrIP, int count, int size,int ttl, int timeout)
	{
		deviceNameOrIP = NetUtilities.getIP(deviceNameOrIP);
		if(IPAMAPIUtil.isNotNull(deviceNameOrIP))
		{
			boolean isDeviceRunning = OpManagerPing.ping(deviceNameOrIP);
			if(isDeviceRunning)
			{
				logger.log(Level.WARNING, "Ping : execPing() : Status of the host {0} is : Up and Running", new String[]{deviceNameOrIP});
				return true ;
			}

		}
		// This line is reached both when the name did not resolve and when the host did not
		// answer.
		logger.log(Level.WARNING, "Ping : execPing() : Status of the host {0} is : false : Machine is Down", new String[]{deviceNameOrIP});
		return false ;
	}

	public static Hashtable getArpAddrs() {
	    String ipAdrs, macAdrs=null;
	    String status = null;
	    String ARP_CMD = "arp -a";
	    // The name is lowercased so the substring checks ignore case. An OS matching none of the
	    // names keeps "arp -a" but has no parse branch, so the method returns an empty table.
	    String osname = System.getProperty("os.name").toLowerCase();
	    if((osname.indexOf("sunos")!=-1)||(osname.indexOf("solaris")!=-1)){
		ARP_CMD="/usr/sbin/arp -a";
	    }
	    else if (osname.indexOf("linux")!=-1){
		ARP_CMD="/sbin/arp -n";
	    }
	    else if (osname.indexOf("windows")!=-1){
		ARP_CMD = "arp -a";
	    }

	    RunCmd runcmd = new RunCmd(ARP_CMD);
	    runcmd.start();


	    Hashtable arpTable = new Hashtable();
	    // Parsing must wait for the RunCmd thread to finish. An interrupted wait is ignored, and
	    // parsing then uses whatever stdout holds.
	    try{
		// The command is started, then read once its thread has finished writing the output.
		runcmd.join();
	    }catch(Exception e){

	    }
		// Windows output is scanned up to the header word "Type". Each entry after that is read as
		// three tokens: address, physical address and type. Entries typed "invalid" are dropped,
		// and any triple failing IP or MAC validation is not stored.
		if(osname.indexOf("windows")!=-1){
	    	// If stdout is null, control falls through to the final return, which gives an empty
	    	// table.
	    	if(runcmd.stdout != null){
                StringTokenizer subTokens = new StringTokenizer(runcmd.stdout.toString());
				while( subTokens.hasMoreTokens() )
		        {
					String temp =  subTokens.nextToken() ;
					if(temp.equals("Type")){
						break;
		            }
		        }
		        while ( subTokens.hasMoreTokens() )
		        {
	            	ipAdrs = subTokens.nextToken();
		            if(subTokens.hasMoreTokens())
		            {
		            	macAdrs = subTokens.nextToken();
		            	if(subTokens.hasMoreTokens())
		                {
		            		status = subTokens.nextToken();
		                }
		            }
		            if(status == null || !status.equals("invalid")){
		            	if(CommonUtil.validateIP(ipAdrs)&CommonUtil.isMAC(macAdrs.toLowerCase())){
		            		arpTable.put(ipAdrs,macAdrs);
		                }
		            }
		        }
		        return arpTable;
	    	}
	    }
		else if((osname.indexOf("sunos")!=-1)||(osname.indexOf("solaris")!=-1)){
	    	try {
                BufferedReader buffreader = new BufferedReader(new StringReader(runcmd.stdout.toString()));
                // The first three lines of Solaris output are treated as headers and skipped.
                for (int i = 0; i <3; i++) {
                	buffreader.readLine();
	            }
                // StringReader.ready() stays true on an open reader, so the loop actually ends at
                // the null or blank-line check below.
                while (buffreader.ready()) {
                	String line = buffreader.readLine() ;

	            if ((line == null) || (line.trim().equals("")))
	    		{
	    		    return arpTable ;
	    		}
	            StringTokenizer subTokens = new StringTokenizer(line);
	            int noOfTokens = subTokens.countTokens();
	            // A line with fewer than three tokens ends parsing and returns what has been
	            // gathered so far.
	            if(noOfTokens < 3)
                {
	            	return arpTable;
                }
	            // The first token is skipped and the second taken as the IP. Then noOfTokens-3
	            // middle tokens are skipped, so the MAC is always the last token. For example,
	            // with 5 tokens the 3rd and 4th are skipped and the 5th is read.
	            subTokens.nextToken();
	            ipAdrs = subTokens.nextToken();
	            for(int i=0; i<noOfTokens-3; i++){
	            	subTokens.nextToken();
	            }
	            macAdrs = subTokens.nextToken();
	            if(CommonUtil.validateIP(ipAdrs)&CommonUtil.isMAC(macAdrs.toLowerCase())){
	            	arpTable.put(ipAdrs,macAdrs);
	            }
	        }
	            return arpTable;

		}catch (Exception e)
		{
			e.printStackTrace();
		}
		}
		else if(osname.indexOf("linux")!=-1){
	    	try {
                BufferedReader buffreader = new BufferedReader(new StringReader(runcmd.stdout.toString())) ;
                // Only one header line is skipped for Linux "arp -n" output.
                for (int i = 0; i <1; i++) {
                	buffreader.readLine();
	            }
                while (buffreader.ready()) {
                	String line = buffreader.readLine() ;
	            if ((line == null) || (line.trim().equals("")))
	    		{
	    		    return arpTable;
	    		}
	            StringTokenizer subTokens = new StringTokenizer(line);
	            int noOfTokens = subTokens.countTokens();
	            // Lines with three or fewer tokens are skipped rather than ending the parse.
	            if(noOfTokens <= 3)
                {
	            	continue;
                }
	            // Columns are read as address, hardware type (skipped), then MAC. Only this branch
	            // stores the MAC lowercased.
	            ipAdrs = subTokens.nextToken();
	            subTokens.nextToken();
	            macAdrs = subTokens.nextToken();
	            if(CommonUtil.validateIP(ipAdrs)&CommonUtil.isMAC(macAdrs.toLowerCase())){
	            	arpTable.put(ipAdrs,macAdrs.toLowerCase());
	            }
	        }

			}catch (Exception e)
			{
				e.printStackTrace();
			}
	    }
	    // This return also gives back the partial table when a Solaris or Linux parse throws.
	    return arpTable;
	}

}
