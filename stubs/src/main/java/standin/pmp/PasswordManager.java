// Stand-in for a password manager server, as the password pull (PMPIntegration) talks to it: its
// REST API over https on 127.0.0.1, answering from the accounts it holds (device name, account
// name, password). GET /restapi/json/v1/resources lists the devices; .../resources/getResourceIdAccountId
// (RESOURCENAME, ACCOUNTNAME) gives the ids of an account; .../resources/ID/accounts/ID/password gives
// its password. Each call needs the AUTHTOKEN it was started with; answers are {"operation":{"result":
// {"status","message"}, "Details", "totalRows"}}.
// Start: java standin.pmp.PasswordManager PORT KEYSTORE KEYSTOREPASSWORD AUTHTOKEN ACCOUNTSFILE
// (ACCOUNTSFILE: lines DEVICE,ACCOUNT,PASSWORD; KEYSTORE: a JKS key for the https server).
package standin.pmp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.device.RestDevice;

public class PasswordManager {

    private static final Pattern PASSWORD = Pattern.compile("/restapi/json/v1/resources/(\\d+)/accounts/(\\d+)/password");

    private final String authToken;
    /** The accounts: device name, account name, password; an account's id is its index. */
    private final List<String[]> accounts;
    private HttpsServer server;

    public PasswordManager(String authToken, List<String[]> accounts) {
        this.authToken = authToken;
        this.accounts = accounts;
    }

    /** Listens on 127.0.0.1 on the port (0 takes a free one) with the key of the JKS keystore. */
    public void start(int port, String keyStore, String keyStorePassword) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, keyStorePassword.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, keyStorePassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/restapi/json/v1/resources", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> query = RestDevice.parse(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        JSONObject operation = new JSONObject();
        Matcher password = PASSWORD.matcher(path);
        if (!authToken.equals(query.get("AUTHTOKEN"))) {
            result(operation, "Failed", "Invalid AUTHTOKEN");
        } else if (path.equals("/restapi/json/v1/resources")) {
            Set<String> devices = new LinkedHashSet<String>();
            for (String[] account : accounts) {
                devices.add(account[0]);
            }
            JSONArray details = new JSONArray();
            for (String device : devices) {
                details.put(new JSONObject().put("RESOURCE NAME", device));
            }
            result(operation, "Success", "Resources fetched").put("Details", details).put("totalRows", devices.size());
        } else if (path.equals("/restapi/json/v1/resources/getResourceIdAccountId")) {
            int id = find(query.get("RESOURCENAME"), query.get("ACCOUNTNAME"));
            if (id < 0) {
                result(operation, "Failed", "Account " + query.get("ACCOUNTNAME") + " of " + query.get("RESOURCENAME") + " not found");
            } else {
                result(operation, "Success", "Ids fetched").put("Details", new JSONObject().put("RESOURCEID", String.valueOf(id)).put("ACCOUNTID", String.valueOf(id)));
            }
        } else if (password.matches() && password.group(1).equals(password.group(2)) && Integer.parseInt(password.group(1)) < accounts.size()) {
            String secret = accounts.get(Integer.parseInt(password.group(1)))[2];
            result(operation, "Success", "Password fetched").put("Details", new JSONObject().put("PASSWORD", secret));
        } else {
            result(operation, "Failed", "No such resource or account");
        }
        byte[] bytes = new JSONObject().put("operation", operation).toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private int find(String device, String accountName) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i)[0].equals(device) && accounts.get(i)[1].equals(accountName)) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject result(JSONObject operation, String status, String message) {
        return operation.put("result", new JSONObject().put("status", status).put("message", message));
    }

    public static void main(String[] args) throws Exception {
        List<String[]> accounts = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get(args[4]), StandardCharsets.UTF_8)) {
            if (line.split(",", 3).length == 3) {
                accounts.add(line.split(",", 3));
            }
        }
        PasswordManager manager = new PasswordManager(args[3], accounts);
        manager.start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("https " + manager.getPort());
        Thread.currentThread().join();
    }
}
