// Stand-in for the CLI library's session: a telnet (commons-net) or SSH (JSch) shell on a device
// that logs in with the options' login and password, and sends commands up to the device prompt,
// answering pager and confirmation texts from the prompt actions.
package com.adventnet.cli;

import com.adventnet.cli.ssh.SshException;
import com.adventnet.cli.transport.ConnectException;
import com.adventnet.cli.transport.LoginException;
import com.adventnet.cli.transport.TelnetProtocolOptionsImpl;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.net.telnet.TelnetClient;

public class CLISession {

    private static final long TIMEOUT = Long.getLong("cli.timeout.ms", 10000);

    private static final long QUIET = 1000;

    private final TelnetProtocolOptionsImpl options;

    private String transportClassName = "com.adventnet.cli.transport.TelnetTransportImpl";

    private Properties promptActions = new Properties();

    private boolean ignoreSpecialCharacters;

    private String initialMessage;

    private TelnetClient telnet;

    private Session sshSession;

    private ChannelShell shell;

    private InputStream in;

    private OutputStream out;

    /**
     * The pooled argument is ignored in this stub, so each session opens its own connection on
     * open(). In the CLI library, true instead lets the session use a pooled connection.
     */
    public CLISession(TelnetProtocolOptionsImpl options, boolean pooled) {
        this.options = options;
    }

    /** A class name containing "ssh" (any case) gives an SSH session, any other a telnet session. */
    public void setTransportProviderClassName(String className) {
        this.transportClassName = className;
    }

    /** Text the device may show while answering, mapped to what is sent back (pagers, yes/no). */
    public void setCLIPromptAction(Properties actions) {
        this.promptActions = actions;
    }

    /** Drops control and escape characters from what the device sends. */
    public void setIgnoreSpecialCharacters(boolean ignore) {
        this.ignoreSpecialCharacters = ignore;
    }

    public TelnetProtocolOptionsImpl getCLIProtocolOptions() {
        return options;
    }

    /** The text the device sent from the connection up to the first prompt. */
    public String getInitialMessage() {
        return initialMessage;
    }

    public synchronized void open() throws Exception {
        String host = options.getRemoteHost();
        int port = options.getRemotePort();
        if (transportClassName.toLowerCase().contains("ssh")) {
            try {
                sshSession = new JSch().getSession(options.getLoginName(), host, port);
                sshSession.setPassword(options.getPassword());
                sshSession.setConfig("StrictHostKeyChecking", "no");
                sshSession.connect((int) TIMEOUT);
                shell = (ChannelShell) sshSession.openChannel("shell");
                shell.setPtyType("vt100");
                in = shell.getInputStream();
                out = shell.getOutputStream();
                shell.connect((int) TIMEOUT);
            } catch (JSchException e) {
                close();
                String msg = String.valueOf(e.getMessage());
                if (msg.contains("Auth")) {
                    throw new LoginException(msg);
                }
                if (e.getCause() instanceof IOException) {
                    throw new ConnectException(msg);
                }
                throw new SshException(msg);
            }
            initialMessage = readUntil(new String[]{options.getPrompt()}, false, options.getPrompt() == null);
            return;
        }
        telnet = new TelnetClient();
        telnet.setConnectTimeout((int) TIMEOUT);
        try {
            telnet.connect(host, port);
        } catch (IOException e) {
            throw new ConnectException(host + ":" + port + ": " + e.getMessage());
        }
        in = telnet.getInputStream();
        out = telnet.getOutputStream();
        if (options.getLoginName() != null) {
            expect(options.getLoginPrompt());
            send(options.getLoginName());
        }
        if (options.getPassword() != null) {
            expect(options.getPasswdPrompt());
            send(options.getPassword());
        }
        String afterLogin = readUntil(new String[]{options.getPrompt(), options.getLoginPrompt()}, false, options.getPrompt() == null);
        if (options.getLoginName() != null && endsWith(afterLogin, options.getLoginPrompt())
                && (options.getPrompt() == null || !endsWith(afterLogin, options.getPrompt()))) {
            close();
            throw new LoginException("Login incorrect for " + options.getLoginName() + "@" + host);
        }
        initialMessage = afterLogin;
    }

    private void expect(String prompt) throws Exception {
        String text = readUntil(new String[]{prompt}, false, false);
        if (!endsWith(text, prompt)) {
            close();
            throw new LoginException("No prompt '" + prompt + "' from " + options.getRemoteHost() + ": " + text);
        }
    }

    /** Sends the command and returns the device's answer up to the message's or the session's prompt. */
    public synchronized CLIMessage syncSend(CLIMessage message) throws Exception {
        if (out == null) {
            throw new IOException("The session is not open");
        }
        String command = message.getData();
        send(command);
        String prompt = message.getCLIPrompt() != null ? message.getCLIPrompt() : options.getPrompt();
        String answer = readUntil(new String[]{prompt}, true, prompt == null);
        String trimmed = command.trim();
        if (!trimmed.isEmpty() && answer.trim().startsWith(trimmed)) {
            int eol = answer.indexOf('\n');
            answer = eol < 0 ? "" : answer.substring(eol + 1);
        }
        if (!message.isPromptEcho() && prompt != null && endsWith(answer, prompt)) {
            int eol = answer.lastIndexOf('\n');
            answer = eol < 0 ? "" : answer.substring(0, eol + 1);
        }
        CLIMessage result = new CLIMessage(answer);
        result.setCLIPrompt(prompt);
        result.setPromptEcho(message.isPromptEcho());
        return result;
    }

    private void send(String line) throws IOException {
        out.write((line.endsWith("\r") || line.endsWith("\n") ? line : line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads until the text ends with one of the prompts (trailing blanks aside), or, when asked,
     * until the device is quiet for a second; gives what was read when the time runs out.
     */
    private String readUntil(String[] prompts, boolean answerActions, boolean stopWhenQuiet) throws IOException {
        StringBuilder text = new StringBuilder();
        long deadline = System.currentTimeMillis() + TIMEOUT;
        long lastData = System.currentTimeMillis();
        byte[] buf = new byte[4096];
        while (System.currentTimeMillis() < deadline) {
            int n = in.available() > 0 ? in.read(buf, 0, Math.min(buf.length, in.available())) : 0;
            if (n < 0) {
                break;
            }
            if (n > 0) {
                text.append(clean(new String(buf, 0, n, StandardCharsets.UTF_8)));
                lastData = System.currentTimeMillis();
                for (String p : prompts) {
                    if (p != null && !p.isEmpty() && endsWith(text.toString(), p)) {
                        return text.toString();
                    }
                }
                continue;
            }
            if (shell != null && shell.isClosed() || telnet != null && !telnet.isConnected()) {
                break;
            }
            if (System.currentTimeMillis() - lastData > QUIET / 4 && answerActions && answerAction(text)) {
                lastData = System.currentTimeMillis();
                continue;
            }
            if (stopWhenQuiet && text.length() > 0 && System.currentTimeMillis() - lastData > QUIET) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return text.toString();
    }

    /** Answers a pager or question on the last line; its text is taken out of the answer. */
    private boolean answerAction(StringBuilder text) throws IOException {
        int lineStart = text.lastIndexOf("\n") + 1;
        String lastLine = text.substring(lineStart);
        List<String> keys = new ArrayList<String>(promptActions.stringPropertyNames());
        keys.sort((a, b) -> b.length() - a.length());
        for (String key : keys) {
            if (!key.trim().isEmpty() && lastLine.contains(key)) {
                text.setLength(lineStart);
                text.append(lastLine.replace(key, ""));
                out.write(promptActions.getProperty(key).getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            }
        }
        return false;
    }

    private String clean(String s) {
        if (!ignoreSpecialCharacters) {
            return s;
        }
        return s.replaceAll("\u001B\\[[0-9;?]*[A-Za-z]", "").replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
    }

    private static boolean endsWith(String text, String prompt) {
        return prompt != null && !prompt.isEmpty() && text.replaceAll("\\s+$", "").endsWith(prompt.trim());
    }

    public synchronized void close() {
        try {
            if (shell != null) {
                shell.disconnect();
            }
            if (sshSession != null) {
                sshSession.disconnect();
            }
            if (telnet != null && telnet.isConnected()) {
                telnet.disconnect();
            }
        } catch (IOException e) {
            // the connection is gone either way
        }
        out = null;
    }
}
