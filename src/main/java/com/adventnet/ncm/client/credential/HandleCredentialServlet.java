/*
 * Servlet that applies a bulk credential update from a CSV file on the server's disk. doPost logs
 * in with the USERID and PASSWORD parameters, requires the resulting subject to hold the
 * Administrator role via isAdmin, then reads the file named by fileName line by line. Each
 * non-comment line names a device and a protocol followed by protocol-specific fields. The line
 * becomes a map of credential settings, wrapped in an NCMCredentialRequest and applied in its own
 * transaction. One plain-text status line per device goes to the response, so a failure on one
 * line does not stop the rest.
 */
package com.adventnet.ncm.client.credential;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.devicemgmt.utils.DeviceMgmtUtils;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMTopoUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HandleCredentialServlet extends HttpServlet{

    /**
     * Every outcome is reported as text lines in the response body, and the writer is closed on
     * each return path.
     */
    public void doPost (HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException{
        
        Subject ss = null;
        String username = new String();
        PrintWriter out = response.getWriter();
        try {
            System.out.println(request.getParameter("USERID"));
            // Any exception from PAM.login ends the request with the invalid-credentials message.
            ss = PAM.login(request.getParameter("USERID"), request.getParameter("PASSWORD"), "System", request);
        }catch(Exception newException){
                out.println("Invalid User Name or Password");
                out.flush();
                newException.printStackTrace();
                out.close();
                return;
        }

        if(isAdmin(ss)){
            // fileName is a path on the server's filesystem, not an upload; a relative path
            // resolves against the server process's working directory.
            String fileName = request.getParameter("fileName");
            FileInputStream inputFile;
            try{
                inputFile= new FileInputStream(fileName);
            }catch (IOException e) {
                out.println("Seems, Given File Does Not Exist");
                out.close();
                return;
            }
            DataInputStream in = new DataInputStream(inputFile);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            try{

                response.setContentType("text/html");

                String str = null;
                String splitString[] = new String[8];
                String checkforHash = null;
                // One device per line; a line whose trimmed text starts with # is skipped.
                while ((str = br.readLine()) != null)
                {
                    checkforHash = str.trim();

                    // Check for Commented Line with #, if it is there then skip this line
                    if(checkforHash.startsWith("#")){
                        continue;
                    }
                    // keep commas escaped as \\, from being treated as separators
                    str = str.replace("\\\\,",">><<!!##$$~~");
                    splitString = str.split(",");

                // Fields are keyed key0, key1 and so on; a key absent because the line was short
                // makes the lookups below fall back to an empty string.
                Hashtable ht = new Hashtable();

                // Take the valid string and add to hashtable
                    for (int ii=0;ii< splitString.length;ii=ii+1){
                        splitString[ii] = splitString[ii].replace(">><<!!##$$~~", ",");
                    }
                    for (int l=0;l< splitString.length;l++){
                        ht.put("key"+l,splitString[l]);
                    }

                    // Built fresh for each line, so settings never carry over from one device to
                    // the next.
                    Map hashMap = new HashMap();
                    String ipAddress = null;
                    String idofDevice = null;
                    
                    try {
                        // Field 0 may be a host name or an address and is resolved to its textual
                        // IP before the inventory lookup; any exception from resolving, looking up
                        // or parsing the id falls to the catch that reports the device missing
                        // from inventory.
                        InetAddress inet = InetAddress.getByName(splitString[0].trim());
                        ipAddress = inet.getHostAddress();
                        idofDevice = NCMTopoUtil.getInstance().getResourceId(ipAddress).toString();
                        Long longResourceId=Long.parseLong(idofDevice.trim());
                        String personality=null;
                        // The personality decides, for two switch families, which prompt texts
                        // replace the defaults below.
                        personality=NCMServerUtil.getPersonality(longResourceId);
                        System.out.println("From servlet, personality is "+personality);
                        String[] temp=new String[1];
                        temp[0]=idofDevice.toString();
                        // The update request takes a list of resource ids; here it holds only this
                        // device.
                        hashMap.put("RESOURCEID_LIST",temp);

                        // Field 1 is upper-cased, so it must match one of the names below with the
                        // same spacing, for example 'SSH - SCP'; a name matching none of them adds
                        // no protocol-specific settings.
                        String protocol=splitString[1].trim().toUpperCase();
                        hashMap.put("protocolCombinationList",protocol);

                        // An empty protocol field means TELNET.
                        if("".equals(protocol)){
                            protocol="TELNET";
                            hashMap.put("protocolCombinationList",protocol);
                        }
                        // TELNET fields after the protocol, in order: login name, password,
                        // prompt, enable user name, enable password, enable prompt, each trimmed.
                        if ("TELNET".equalsIgnoreCase(protocol)  || "TELNET - TFTP".equalsIgnoreCase(protocol) ){
                            if ( ht.get("key2") != null ){
                                hashMap.put("TELNET_LOGINNAME", ((String)ht.get("key2")).trim());
                            }else{
                                hashMap.put("TELNET_LOGINNAME", "");
                            }
                            if ( ht.get("key3") != null ){
                                hashMap.put("TELNET_PASSWORD", ((String)ht.get("key3")).trim());
                            }else{
                                hashMap.put("TELNET_PASSWORD", "");
                            }
                            if ( ht.get("key4") != null ){
                                hashMap.put("TELNET_PROMPT",((String)ht.get("key4")).trim());
                            }else{
                                hashMap.put("TELNET_PROMPT", "");
                            }
                            if ( ht.get("key5") != null ){
                                hashMap.put("TELNET_ENABLEUSERNAME",((String)ht.get("key5")).trim());
                            }else{
                                hashMap.put("TELNET_ENABLEUSERNAME", "");
                            }
                            if ( ht.get("key6") != null ){
                                hashMap.put("TELNET_ENABLEPASSWORD",((String)ht.get("key6")).trim());
                            }else{
                                hashMap.put("TELNET_ENABLEPASSWORD", "");
                            }
                            if ( ht.get("key7") != null ){
                                hashMap.put("TELNET_ENABLEPROMPT",((String)ht.get("key7")).trim());
                            }else{
                            hashMap.put("TELNET_ENABLEPROMPT", "");
                            }
                        // Port and prompt patterns are fixed here, not read from the file.
                        hashMap.put("TELNET_PORT","23");
                        hashMap.put("TELNET_LOGINPROMPT",":");
                        hashMap.put("TELNET_PASSWORDPROMPT",":");
                        hashMap.put("TELNET_ENABLEUSERNAMEPROMPT",":");
                        hashMap.put("TELNET_ENABLEPASSWORDPROMPT",":");

                        // Two personalities replace the ':' prompts with localized message text
                        // looked up through I18N.
                        if ("NortelBayStackSwitch".equals(personality)){
                            hashMap.put("TELNET_PASSWORDPROMPT", com.adventnet.i18n.I18N.getMsg("jsp.commonstr.EnterPassword", new Object[0]));
                        }else if ("HPSwitch".equals(personality)){
                            hashMap.put("TELNET_LOGINPROMPT", com.adventnet.i18n.I18N.getMsg("jsp.importusers.AddLDAPServer.UserName", new Object[0]));
                            hashMap.put("TELNET_PASSWORDPROMPT", com.adventnet.i18n.I18N.getMsg("jsp.commonstr.EnterPassword", new Object[0]));
                        }
                        if ((!hashMap.get("TELNET_LOGINNAME").equals("") || !hashMap.get("TELNET_PASSWORD").equals("")) && hashMap.get("TELNET_PROMPT").equals("")) {
                            hashMap.put("TELNET_PROMPT",">");
                        }
                    }
                    // SSH lines use the same field order and defaulting as TELNET, with port 22.
                    if ( "SSH".equalsIgnoreCase(protocol) || "SSH - TFTP".equalsIgnoreCase(protocol) || "SSH - SCP".equalsIgnoreCase(protocol)){

                        if ( ht.get("key2") != null ){
                            hashMap.put("SSH_LOGINNAME", ((String)ht.get("key2")).trim());
                        }else{
                            hashMap.put("SSH_LOGINNAME", "");
                        }
                        if ( ht.get("key3") != null ){
                            hashMap.put("SSH_PASSWORD", ((String)ht.get("key3")).trim());
                        }else{
                            hashMap.put("SSH_PASSWORD", "");
                        }
                        if ( ht.get("key4") != null ){
                            hashMap.put("SSH_PROMPT",((String)ht.get("key4")).trim());
                        }else{
                            hashMap.put("SSH_PROMPT", "");
                        }
                        if ( ht.get("key5") != null ){
                            hashMap.put("SSH_ENABLEUSERNAME",((String)ht.get("key5")).trim());
                        }else{
                            hashMap.put("SSH_ENABLEUSERNAME", "");
                        }
                        if ( ht.get("key6") != null ){
                            hashMap.put("SSH_ENABLEPASSWORD",((String)ht.get("key6")).trim());
                        }else{
                            hashMap.put("SSH_ENABLEPASSWORD", "");
                        }
                        if ( ht.get("key7") != null ){
                            hashMap.put("SSH_ENABLEPROMPT",((String)ht.get("key7")).trim());
                        }else{
                            hashMap.put("SSH_ENABLEPROMPT", "");
                        }
                        hashMap.put("SSH_PORT","22");
                        hashMap.put("SSH_LOGINPROMPT",":");
                        hashMap.put("SSH_PASSWORDPROMPT",":");
                        hashMap.put("SSH_ENABLEUSERNAMEPROMPT",":");
                        hashMap.put("SSH_ENABLEPASSWORDPROMPT",":");

                        if ("NortelBayStackSwitch".equals(personality)){
                            hashMap.put("SSH_PASSWORDPROMPT", com.adventnet.i18n.I18N.getMsg("jsp.commonstr.EnterPassword", new Object[0]));
                        }else if ("HPSwitch".equals(personality)){
                            hashMap.put("SSH_LOGINPROMPT", com.adventnet.i18n.I18N.getMsg("jsp.commonstr.EnterPassword", new Object[0]));
                            hashMap.put("SSH_PASSWORDPROMPT",com.adventnet.i18n.I18N.getMsg("jsp.commonstr.EnterPassword", new Object[0]));
                        }
                        if ((!hashMap.get("SSH_LOGINNAME").equals("") || !hashMap.get("SSH_PASSWORD").equals("")) && hashMap.get("SSH_PROMPT").equals("")) {
                            hashMap.put("SSH_PROMPT",">");
                        }

                    }
                    // SNMP fields after the protocol are version, port, read community and write
                    // community; missing ones become empty strings.
                    if ( "SNMP - TFTP".equalsIgnoreCase(protocol) || "SNMP".equalsIgnoreCase(protocol)){

                            if (ht.get("key2") != null ){
                                hashMap.put("SNMP_VERSION", ((String)ht.get("key2")).trim());
                            }else{
                                hashMap.put("SNMP_VERSION", "");
                            }
                            if ( ht.get("key3") != null ){
                                hashMap.put("SNMP_PORT", ((String)ht.get("key3")).trim());
                            }else{
                             hashMap.put("SNMP_PORT", "");
                            }
                            if ( ht.get("key4") != null ){
                            hashMap.put("SNMP_READCOMMUNITY",((String)ht.get("key4")).trim());
                            }else{
                            hashMap.put("SNMP_READCOMMUNITY", "");
                            }
                            if ( ht.get("key5") != null ){
                                hashMap.put("SNMP_WRITECOMMUNITY",((String)ht.get("key5")).trim());
                            }else{
                                hashMap.put("SNMP_WRITECOMMUNITY", "");
                            }

                        // Setting some default values
                        hashMap.put("SNMP_AUTHPROTOCOL","20");
                        hashMap.put("SNMP_PRIVPROTOCOL","51");
                        hashMap.put("SNMP_AUTHPASSWORD","");
                        hashMap.put("SNMP_PRIVPASSWORD","");
                        hashMap.put("SNMP_USERNAME","");
                    }
			// These blank settings are added for every protocol, including one that matched no
			// branch above.
			hashMap.put("TELNET_PROFILELIST","");
                        hashMap.put("SNMP_CONTEXTNAME","");
                        hashMap.put("SNMP_NATIP","");
                        hashMap.put("TELNET_NATIP","");
                        hashMap.put("SSH_NATIP","");
			hashMap.put("SNMP_PROFILELIST","");
			hashMap.put("UPDATE_TYPE","");
			hashMap.put("SSH_PROFILELIST","");

                        // Define UserPrincipalName
                        hashMap.put("USERPRINCIPALNAME",request.getParameter("USERID"));


                        // Now its time to call Update Credential Util method..
                        try{
                            // Each line gets its own transaction: begin, apply, commit; any
                            // exception rolls back, prints the protocol message, and the loop
                            // moves on to the next line.
                            NCMCredentialRequest object = new NCMCredentialRequest(hashMap);
                            DeviceMgmtUtils.getInstance().beginTransaction();
                            NCMCredentialUtil.getInstance().handleUpdateAction(object);
                            DeviceMgmtUtils.getInstance().commitTransaction();
                            out.println("The device  "+splitString[0].toString() + " Updated Successfully");

                        }catch (Exception e){
                            out.println("Please, Give Correct Protocol for Device  "+splitString[0]);
                            e.printStackTrace();
                            DeviceMgmtUtils.getInstance().rollbackTransaction();
                        }
                        }catch(Exception e){
                            // Reached by failures before any update is attempted, so nothing was
                            // changed for this line.
                            out.println("Device  "+splitString[0].toString()+ "  Does not Exist in Inventory");
                            e.printStackTrace();
                        }
            }
        } catch (Exception e) {
            // Any exception escaping the read loop, such as an I/O error while reading, ends
            // processing with this message; lines already committed stay updated.
            out.println("Seems, Given File Does Not Exist");
        }

        finally{
            // Closes the writer and the file streams whether the loop finished or failed.
            out.close();
            in.close();
            br.close();
            inputFile.close();
            }
        }
        else{
            out.println("This user does not have Administrative right");
            out.close();
        }

    }
    /**
     * True when any Credential among the subject's public credentials lists the Administrator
     * role; a subject with none returns false.
     */
    private boolean isAdmin(Subject subject) {
        Set set =  subject.getPublicCredentials(Credential.class);
        Iterator itr = set.iterator();
        while(itr.hasNext()){
            if(((Credential) itr.next()).getRoles().contains("Administrator")){
                return true;
            }
        }
        return false;
        }

}
