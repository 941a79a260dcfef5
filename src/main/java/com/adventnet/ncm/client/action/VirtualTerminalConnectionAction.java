/*
 * Prepares a Telnet or SSH terminal session to a managed device and runs inside the transaction
 * that TxnAction opens around executeInTxn. The target resource comes from RESOURCEID, or from
 * IPADDRESS when that is given. The protocol comes from PROTOCOL, or from the mapping path when
 * PROTOCOL is blank. After checking the user's access and the device's management protocol, it
 * builds a Credentials object from either stored credentials or request parameters, records a
 * session audit, and puts everything the terminal page needs into request attributes before
 * forwarding to "/t". Every failure forwards back to the login view with an "error" attribute.
 */
package com.adventnet.ncm.client.action;

import com.adventnet.cli.transport.Credentials;
import com.adventnet.client.themes.web.ThemesAPI;
import com.adventnet.i18n.I18N;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.client.inventory.NCMResourceAction;
import com.adventnet.ncm.deviceconfig.util.MessageBoard;
import com.adventnet.ncm.devicemgmt.audit.NCMAudit;
import com.adventnet.ncm.importusers.ImportUsersUtil;
import com.adventnet.ncm.util.NCMServerUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class VirtualTerminalConnectionAction extends TxnAction {

    /**
     * Log records from this action are filed under the NCMResourceAction logger name.
     */
    private static Logger logger = Logger.getLogger(NCMResourceAction.class.getName());

    @Override
    public ActionForward executeInTxn(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        String resourceId = request.getParameter("RESOURCEID");
        String ipAddr = request.getParameter("IPADDRESS");
        // An IPADDRESS parameter overrides RESOURCEID with the first matching resource id. When
        // nothing matches, the user is sent to the login view with only the noipfound flag,
        // because there is no resource id to pass along.
        if(ipAddr != null) {
            logger.finest("IPADDRESS FOUND --->"+ipAddr);
            List resIdList = NCMCredentialUtil.getInstance().getResourceIdsForIpAddresses(new String[]{ipAddr});
            if(resIdList.size() > 0) {
                Long resIdLong = (Long) resIdList.get(0);
                resourceId = resIdLong.toString();
            }
            else{
                request.setAttribute("noipfound","TRUE");
                return new ActionForward("Emulator", "/NCMTelnetLoginView.cc", false, "");
            }
        }
        String protocol = request.getParameter("PROTOCOL");
        String ipAddress = ImportUsersUtil.getRemoteHost(request.getRemoteAddr());

        // Stored credentials are used only when PROTOCOL is absent or empty. In that case the
        // protocol defaults to TELNET for the "/NCMTelnetMenu" mapping and to SSH for every other
        // path.
        Boolean useMgmtCred = false;
        if ((protocol == null) || (protocol.equals(""))) {
            useMgmtCred = true;
            if ("/NCMTelnetMenu".equals(mapping.getPath())) {
                protocol = "TELNET";
            } else {
                protocol = "SSH";
            }
        }
        try {

            NCMCredentialUtil credUtil = NCMCredentialUtil.getInstance();

            String hostName = null;
            String login = null;
            String password = null;
            String port = null;
            String prompt = null;
            String loginPrompt = null;
            String passwordPrompt = null;
            String enableCommand = null;
            String enableUserNamePrompt = null;
            String enableUserName = null;
            String enablePasswordPrompt = null;
            String enablePassword = null;
            String enablePrompt = null;
            String[] keyArr = null;

            // With no resource id the whole block is skipped, and the method forwards to "/t"
            // without setting CREDENTIALS. A non-numeric id makes new Long throw, which the outer
            // catch handles.
            if (resourceId != null) {
                String mgmtProtocol = NCMAudit.getInstance().getMgmtProtocolName(new Long(resourceId));
                NCMUserMgmtUtil ncmUserMgmtUtil = NCMUserMgmtUtil.getInstance();
                Long loginID = ncmUserMgmtUtil.getLoginID(request);
                boolean resAvailable = ncmUserMgmtUtil.isResourceAvailableForUser(loginID, resourceId);
                String invokedBy = ncmUserMgmtUtil.getLoginName(loginID);
                // The access check is reported before the protocol check. A user without access
                // gets ResourceNotAvailableForUser even when the management protocol is also
                // unsuitable.
                if (resAvailable && mgmtProtocol != null && (mgmtProtocol.equals("TELNET") || mgmtProtocol.equals("SSH"))) {
                    // Resource is available to the user and managed via TELNET or SSH; continue below.
                } else {
                    if (!resAvailable) {
                        request.setAttribute("error", I18N.getMsg("ncm.ResourceNotAvailableForUser", new Object[0]));
                    } else {
                        request.setAttribute("error", I18N.getMsg("ncm.CredentialsNotSetForTelnetSSH", new Object[0]));
                    }
                    return new ActionForward("Emulator", "/NCMTelnetLoginView.cc?RESOURCEID="+resourceId+"&PROTOCOL="+protocol, false, "");
                }
                if (useMgmtCred) {
                    Row cliLoginParams = NCMServerUtil.getCLILoginParams(new Long(resourceId));
                    enableCommand = (String) cliLoginParams.get("ENABLECOMMAND");
                    HashMap enableCredentials = NCMServerUtil.getCLIEnableLoginParams(new Long(resourceId), mgmtProtocol);
                    String[] enableKeyArr = null;

                    // Credential keys always follow the management protocol, while the session
                    // uses the requested protocol. When the two match, the port is included, and
                    // for TELNET the login and password prompts are too. For example, TELNET
                    // management with an SSH request yields only three keys, so port and both
                    // prompts stay null.
                    if ("TELNET".equals(mgmtProtocol)) {
                        enableKeyArr = new String[]{"TELNET_EnableUserNamePrompt", "TELNET_EnableUserName", "TELNET_EnablePasswordPrompt", "TELNET_EnablePassword", "TELNET_EnablePrompt"};
                        if (protocol.equals("TELNET")) {
                            keyArr = new String[]{"TELNET_LoginName", "TELNET_Password", "TELNET_Prompt", "TELNET_RemotePort", "TELNET_LoginPrompt", "TELNET_PasswordPrompt"};
                        } else {
                            keyArr = new String[]{"TELNET_LoginName", "TELNET_Password", "TELNET_Prompt"};
                        }
                    } else if ("SSH".equals(mgmtProtocol)) {
                        enableKeyArr = new String[]{"SSH_EnableUserNamePrompt", "SSH_EnableUserName", "SSH_EnablePasswordPrompt", "SSH_EnablePassword", "SSH_EnablePrompt"};
                        if (protocol.equals("SSH")) {
                            keyArr = new String[]{"SSH_LoginName", "SSH_Password", "SSH_Prompt", "SSH_RemotePort"};
                        } else {
                            keyArr = new String[]{"SSH_LoginName", "SSH_Password", "SSH_Prompt"};
                        }
                    }

                    hostName = MessageBoard.getInstance().getIpAddress(new Long(resourceId));

                    Long protocolId = NCMServerUtil.getProtocolId(mgmtProtocol);
                    HashMap credentials = credUtil.getNewCredentialValues(new Long(resourceId), protocolId, keyArr);
                    login = (String) credentials.get(keyArr[0]);
                    password = (String) credentials.get(keyArr[1]);
                    // Setting the autoSSHTelnet system property to "false" blanks both values, so
                    // the empty-credentials check below returns the user with CheckCredentials.
                    if ((System.getProperty("autoSSHTelnet") != null) && (System.getProperty("autoSSHTelnet").equals("false"))) {
                        login = "";
                        password = "";
                    }
                    prompt = (String) credentials.get(keyArr[2]);

                    int arrSize = keyArr.length;
                    // Only arrays longer than three carry a port at index 3. Only the six-key
                    // TELNET array carries prompts at indexes 4 and 5.
                    port = (arrSize > 3) ? (String) credentials.get(keyArr[3]) : null;

                    if (arrSize > 4) {
                        loginPrompt = (String) credentials.get(keyArr[4]);
                        passwordPrompt = (String) credentials.get(keyArr[5]);
                    }

                    enableUserNamePrompt = (String) enableCredentials.get(enableKeyArr[0]);
                    enableUserName = (String) enableCredentials.get(enableKeyArr[1]);
                    enablePasswordPrompt = (String) enableCredentials.get(enableKeyArr[2]);
                    enablePassword = (String) enableCredentials.get(enableKeyArr[3]);
                    enablePrompt = (String) enableCredentials.get(enableKeyArr[4]);
                } else {
                    // For manually entered credentials the host still comes from the stored device
                    // address. The enable fields and enableCommand stay null, so no superuser
                    // command is configured.
                    hostName = MessageBoard.getInstance().getIpAddress(new Long(resourceId));
                    password = request.getParameter("password");
                    login = request.getParameter("name");
                    port = request.getParameter("port");
                    passwordPrompt = request.getParameter("passwordPrompt");
                    loginPrompt = request.getParameter("loginPrompt");
                    prompt = request.getParameter("prompt");
                }

                // Rejects only when both login and password are null or empty; either value alone
                // is enough to continue.
                if ((("".equals(login)) || (login == null)) && (("".equals(password)) || (password == null))) {
                    request.setAttribute("error", I18N.getMsg("ncm.CheckCredentials", new Object[0]));
                    return new ActionForward("Emulator", "/NCMTelnetLoginView.cc?RESOURCEID="+resourceId+"&PROTOCOL="+protocol, false, "");
                }

                Credentials cred = new Credentials(protocol, hostName, login, password, port, null);
                if ((prompt != null) && (!prompt.equals(""))) {
                    cred.setPrompt(new String[]{prompt});
                }
                if ((loginPrompt != null) && (!loginPrompt.equals(""))) {
                    cred.setLoginPrompt(new String[]{loginPrompt});
                }
                if ((passwordPrompt != null) && (!passwordPrompt.equals(""))) {
                    cred.setPasswordPrompt(new String[]{passwordPrompt});
                }
                // The "su" match is a substring test. A command containing "su" gets the enable
                // user name appended, so "su" with user "admin" becomes "su admin". Any other
                // command passes the name through setRootLoginName instead.
                if (enableCommand != null) {
                    if (enableCommand.contains("su")) {
                        enableCommand = enableCommand + " " + enableUserName;
                    } else {
                        cred.setRootLoginName(enableUserName);
                    }
                    cred.setSuperUserCommand(enableCommand);
                }
                if ((enableUserNamePrompt != null) && !(enableUserNamePrompt.equals(""))) {
                    cred.setRootLoginPrompt(new String[]{enableUserNamePrompt});
                }
                if ((enablePasswordPrompt != null) && !(enablePasswordPrompt.equals(""))) {
                    cred.setRootPasswordPrompt(new String[]{enablePasswordPrompt});
                }
                // The enable password is set even when null, unlike the prompts, which are set
                // only when non-empty.
                cred.setRootPassword(enablePassword);
                if ((enablePrompt != null) && !(enablePrompt.equals(""))) {
                    cred.setRootPrompt(new String[]{enablePrompt});
                }

                // recordEnabled is fixed to true, so every session reaching this point is recorded
                // and audited.
                boolean recordEnabled = true;
                Long auditId = null;
                String title;
                String message;

                // For example, SSH, login "admin" and host "router1" give the title "SSH
                // admin@router1" and the message "admin@ router1". Without a login, both fall back
                // to the protocol and host alone.
                if ((login != null) && !("".equals(login))) {
                    title = protocol + " " + login + "@" + hostName;
                    message = login + "@ " + hostName;
                } else {
                    title = protocol + " " + hostName;
                    message = hostName;
                }
                if (recordEnabled) {
                    // A remote address beginning with "0:0:0:0" is replaced by the server's own
                    // address before it goes into the audit text.
                    if (ipAddress.startsWith("0:0:0:0")) {
                        ipAddress = NCMServerUtil.getServerIPAddress();
                    }
                    request.setAttribute("RECORD_SESSION", true);
                    // Recordings go into a "rec" directory beneath the server.dir system property.
                    request.setAttribute("OUTPUT_DIRECTORY", System.getProperty("server.dir")+File.separator+"rec"+File.separator);
                    auditId = NCMAudit.getInstance().getSessionAuditId(Long.parseLong(resourceId), protocol + " Access", "SUCCESS", invokedBy, protocol + " session to " + message + " from " + ipAddress + " established successfully", protocol + " session to " + message + " from " + ipAddress);
                } 

                // These attributes are read by the terminal page at "/t". CREDENTIALS is a
                // one-element array holding the session's credentials.
                request.setAttribute("CREDENTIALS", new Credentials[]{cred});
                request.setAttribute("AUDIT_ID", auditId);
                request.setAttribute("TITLE", title);
                // A failed theme lookup is only logged, and the session proceeds without CSS_PATH.
                try{
                    String themeDir = ThemesAPI.getThemeDirForRequest(request);
                    request.setAttribute("CSS_PATH",themeDir+"/styles/general.css");
                }
                catch(Exception e){
                    logger.log(Level.SEVERE, e.getMessage(), e);
                }
                request.setAttribute("JS_PATH","/javascript/utils.js");
                // The terminal page can return here on error, keeping the resource and protocol.
                request.setAttribute("ERROR_REDIRECT_URL",request.getContextPath()+"/NCMTelnetLoginView.cc?RESOURCEID="+resourceId+"&PROTOCOL="+protocol);
                
                String userName = request.getUserPrincipal().getName();
                ImportUsersUtil.getInstance();
                // Writes a user audit entry for the login attempt on hostName, attributed to the
                // authenticated principal name.
                ImportUsersUtil.userAudit(userName, userName, ipAddress, " ", I18N.getMsg("ncm.useraudit.usertriedtologin", new Object[]{hostName}));
            }
        } catch (Exception e) {
            // The exception is not rethrown, so TxnAction sees a normal return and commits unless
            // the transaction was marked for rollback elsewhere.
            logger.log(Level.SEVERE, e.getMessage(), e);
            request.setAttribute("error", I18N.getMsg("ncm.UnableToConnect", new Object[0]));
            return new ActionForward("Emulator", "/NCMTelnetLoginView.cc?RESOURCEID="+resourceId+"&PROTOCOL="+protocol, false, "");
        }
        // Reached on success, and also when no resource id was supplied.
        return new ActionForward("Emulator", "/t", false, "");
    }
}
