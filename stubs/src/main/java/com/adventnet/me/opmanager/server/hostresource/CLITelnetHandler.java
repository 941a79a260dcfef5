// Stand-in for the host product's CLI session handler: opens telnet or SSH sessions through the
// CLI library from a device's properties and runs commands on them.
package com.adventnet.me.opmanager.server.hostresource;

import com.adventnet.cli.CLIMessage;
import com.adventnet.cli.CLISession;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;

import java.util.Properties;

public class CLITelnetHandler {

    private static final CLITelnetHandler INSTANCE = new CLITelnetHandler();

    public static CLITelnetHandler getInstance() {
        return INSTANCE;
    }

    /** Opens a session with the agentName, protocol, port, userName, passWord and prompts given. */
    public CLISession getSession(Properties device) throws Exception {
        TelnetProtocolOptionsImpl options = new TelnetProtocolOptionsImpl();
        options.setRemoteHost(device.getProperty("agentName"));
        options.setRemotePort(Integer.parseInt(device.getProperty("port")));
        options.setLoginName(device.getProperty("userName"));
        options.setPassword(device.getProperty("passWord"));
        options.setLoginPrompt(device.getProperty("loginPrompt"));
        options.setPasswdPrompt(device.getProperty("passwordPrompt"));
        if (device.getProperty("prompt") != null) {
            options.setPrompt(device.getProperty("prompt"));
        }
        CLISession session = new CLISession(options, false);
        session.setTransportProviderClassName("SSH".equalsIgnoreCase(device.getProperty("protocol"))
                ? "com.adventnet.cli.transport.ssh.SshTransportImpl" : "com.adventnet.cli.transport.TelnetTransportImpl");
        session.open();
        return session;
    }

    /** The device prompt: the last non-empty line of the text received at login. */
    public String getExactPrompt(String loginMessage) {
        if (loginMessage == null) {
            return null;
        }
        String[] lines = loginMessage.split("\r?\n|\r");
        for (int i = lines.length - 1; i >= 0; i--) {
            if (!lines[i].trim().isEmpty()) {
                return lines[i].trim();
            }
        }
        return null;
    }

    public CLIMessage executeCmd(CLISession session, String command, boolean isNewLineNeeded, boolean isSimulated, String prompt, int timeout) throws Exception {
        CLIMessage message = new CLIMessage(command);
        if (prompt != null) {
            message.setCLIPrompt(prompt);
        }
        return session.syncSend(message);
    }
}
