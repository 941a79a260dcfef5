// Stand-in for a network device, for tries and tests (devices are not rebuilt): a telnet and an
// SSH (Apache SSHD) command line on this machine that logs in with one user and password and
// answers the commands a configuration backup or upload sends from a stored configuration text:
// "show running-config", "show startup-config", "show version", "terminal length 0", "enable" (with
// an enable password set, it asks "Password:" and stays in user mode with "% Access denied" on a
// wrong one),
// "configure terminal" ... "end" (each line in between is added to the running configuration,
// "no LINE" removes LINE),
// "copy running-config startup-config" / "write memory", and "exit".
// Start: java standin.device.DeviceStandIn TELNETPORT SSHPORT USER PASSWORD [CONFIGFILE [ENABLEPASSWORD]]
// ("-" as the CONFIGFILE keeps the default configuration).
package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class DeviceStandIn {

    private final String user;

    private final String password;

    private final String hostname = "Router";

    private volatile String enablePassword;

    private volatile String runningConfig;

    private volatile String startupConfig;

    private ServerSocket telnetSocket;

    private SshServer sshServer;

    public DeviceStandIn(String user, String password, String config) {
        this.user = user;
        this.password = password;
        this.runningConfig = config;
        this.startupConfig = config;
    }

    /** The password "enable" asks for; null (the default) enters the enable mode at once. */
    public void setEnablePassword(String enablePassword) {
        this.enablePassword = enablePassword;
    }

    public String getRunningConfig() {
        return runningConfig;
    }

    public String getStartupConfig() {
        return startupConfig;
    }

    /** Listens for telnet on 127.0.0.1; 0 takes a free port. Gives the port. */
    public int startTelnet(int port) throws IOException {
        telnetSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!telnetSocket.isClosed()) {
                try {
                    Socket socket = telnetSocket.accept();
                    Thread session = new Thread(() -> {
                        try (Socket s = socket) {
                            PushbackInputStream in = new PushbackInputStream(s.getInputStream());
                            OutputStream out = s.getOutputStream();
                            write(out, "login: ");
                            String name = readLine(in, out, true);
                            write(out, "Password: ");
                            String pass = readLine(in, out, false);
                            write(out, "\r\n");
                            if (!user.equals(name) || !password.equals(pass)) {
                                write(out, "% Login invalid\r\n\r\nlogin: ");
                                return;
                            }
                            commandLine(in, out);
                        } catch (IOException e) {
                            // the client went away
                        }
                    }, "DeviceStandIn-telnet");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "DeviceStandIn-telnet-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return telnetSocket.getLocalPort();
    }

    /** Listens for SSH on 127.0.0.1 with a password login; 0 takes a free port. Gives the port. */
    public int startSsh(int port) throws IOException {
        sshServer = SshServer.setUpDefaultServer();
        sshServer.setHost("127.0.0.1");
        sshServer.setPort(port);
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshServer.setPasswordAuthenticator((name, pass, session) -> user.equals(name) && password.equals(pass));
        sshServer.setShellFactory(channel -> new Shell());
        sshServer.start();
        return sshServer.getPort();
    }

    public void stop() throws IOException {
        if (telnetSocket != null) {
            telnetSocket.close();
        }
        if (sshServer != null) {
            sshServer.stop();
        }
    }

    private void commandLine(PushbackInputStream in, OutputStream out) throws IOException {
        boolean enabled = false;
        boolean configuring = false;
        write(out, "\r\n" + hostname + ">");
        while (true) {
            String line = readLine(in, out, true);
            if (line == null) {
                return;
            }
            String cmd = line.trim();
            if (configuring) {
                if ("end".equals(cmd)) {
                    configuring = false;
                } else if (!cmd.isEmpty() && !cmd.equals("!")) {
                    runningConfig = apply(runningConfig, cmd);
                }
            } else if (cmd.equals("exit") || cmd.equals("logout") || cmd.equals("quit")) {
                return;
            } else if (cmd.equals("enable") && !enabled && enablePassword != null) {
                write(out, "Password: ");
                enabled = enablePassword.equals(readLine(in, out, false));
                write(out, enabled ? "\r\n" : "\r\n% Access denied\r\n");
            } else if (cmd.equals("enable")) {
                enabled = true;
            } else if (cmd.startsWith("show run") || cmd.equals("more system:running-config")) {
                write(out, runningConfig.replace("\r\n", "\n").replace("\n", "\r\n"));
            } else if (cmd.startsWith("show start")) {
                write(out, startupConfig.replace("\r\n", "\n").replace("\n", "\r\n"));
            } else if (cmd.startsWith("show ver")) {
                write(out, "Device stand-in, Version 1.0\r\n");
            } else if (cmd.startsWith("conf")) {
                configuring = true;
            } else if (cmd.startsWith("copy run") || cmd.startsWith("write mem") || cmd.equals("wr")) {
                startupConfig = runningConfig;
                write(out, "[OK]\r\n");
            } else if (!cmd.isEmpty() && !cmd.startsWith("terminal")) {
                write(out, "% Invalid input detected\r\n");
            }
            write(out, hostname + (configuring ? "(config)#" : enabled ? "#" : ">"));
        }
    }

    /** The configuration with one configuration line applied: added before its "end" when absent; "no LINE" removes LINE. */
    static String apply(String config, String cmd) {
        java.util.List<String> lines = new java.util.ArrayList<String>(java.util.Arrays.asList(config.replace("\r\n", "\n").split("\n")));
        if (cmd.startsWith("no ")) {
            String removed = cmd.substring(3).trim();
            lines.removeIf(l -> l.trim().equals(removed));
        } else if (lines.stream().noneMatch(l -> l.trim().equals(cmd))) {
            int end = lines.lastIndexOf("end");
            lines.add(end < 0 ? lines.size() : end, cmd);
        }
        return String.join("\n", lines) + "\n";
    }

    /** One line, without telnet option sequences; echoed when asked. Null at the end of input. */
    private static String readLine(PushbackInputStream in, OutputStream out, boolean echo) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            int b = in.read();
            if (b < 0) {
                return line.size() > 0 ? line.toString("UTF-8") : null;
            }
            if (b == 255) {
                int option = in.read();
                if (option >= 251 && option <= 254) {
                    in.read();
                }
            } else if (b == '\r' || b == '\n') {
                if (b == '\r' && in.available() > 0) {
                    int next = in.read();
                    if (next != '\n' && next != 0) {
                        in.unread(next);
                    }
                }
                if (echo) {
                    write(out, line.toString("UTF-8") + "\r\n");
                }
                return line.toString("UTF-8");
            } else {
                line.write(b);
            }
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private class Shell implements Command {

        private InputStream in;

        private OutputStream out;

        private ExitCallback exit;

        public void setInputStream(InputStream in) {
            this.in = in;
        }

        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        public void setErrorStream(OutputStream err) {
        }

        public void setExitCallback(ExitCallback callback) {
            this.exit = callback;
        }

        public void start(ChannelSession channel, Environment env) {
            Thread thread = new Thread(() -> {
                try {
                    commandLine(new PushbackInputStream(in), out);
                } catch (IOException e) {
                    // the client went away
                }
                exit.onExit(0);
            }, "DeviceStandIn-ssh");
            thread.setDaemon(true);
            thread.start();
        }

        public void destroy(ChannelSession channel) {
        }
    }

    public static void main(String[] args) throws Exception {
        String config = args.length > 4 && !args[4].equals("-") ? new String(Files.readAllBytes(Paths.get(args[4])), StandardCharsets.UTF_8)
                : "hostname Router\n!\ninterface GigabitEthernet0/1\n ip address 127.0.0.1 255.0.0.0\n!\nend\n";
        DeviceStandIn device = new DeviceStandIn(args[2], args[3], config);
        device.setEnablePassword(args.length > 5 ? args[5] : null);
        System.out.println("telnet " + device.startTelnet(Integer.parseInt(args[0])) + ", ssh " + device.startSsh(Integer.parseInt(args[1])));
        Thread.currentThread().join();
    }
}
