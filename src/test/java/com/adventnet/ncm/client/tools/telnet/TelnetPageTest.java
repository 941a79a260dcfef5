/*
 * Drives the web telnet page against a DeviceStandIn listening on a loopback port. The first test
 * fetches the connect form, posts the login to CLIAction.do, then posts a command to
 * CLIResultAction.do and checks the reply's line breaks come back as <br> markup. The second test
 * checks that the login view answers 200 when no device is given.
 */
package com.adventnet.ncm.client.tools.telnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;

import org.junit.Test;

import standin.device.DeviceStandIn;

/** The telnet page: connect from its own form, send a command, read the answer line by line. */
public class TelnetPageTest {

    @Test
    public void connectsFromItsOwnFormAndSendsACommand() throws Exception {
        TestServer.start();
        DeviceStandIn device = new DeviceStandIn("telnet-user", "telnet-pass", "hostname telnet-router\n!\nend\n");
        // startTelnet(0) returns the port the device actually listens on, and that port goes into
        // every later request.
        String target = "host=127.0.0.1&port=" + device.startTelnet(0);
        try {
            String form = TestServer.get("/CLIAction.do")[1];
            assertTrue(form, form.contains("name=\"submit\" value=\"true\""));
            String[] connected = TestServer.post("/CLIAction.do", target + "&name=telnet-user&password=telnet-pass&prompt=Router>&submit=true");
            assertTrue(connected[1], connected[1].contains("<div class=\"error\"></div>"));
            String answer = TestServer.post("/CLIResultAction.do", target + "&command=show+running-config")[1];
            // The absence of "&lt;br>" shows the page's own break tags reached the browser
            // unescaped, while the device's text is still there.
            assertTrue(answer, answer.contains("hostname telnet-router") && answer.contains("<br>!") && !answer.contains("&lt;br>"));
        } finally {
            // The device is stopped even when an assertion fails, so its port does not stay open
            // for later tests.
            device.stop();
        }
    }

    @Test
    public void loginPageWithoutADeviceIsBlank() throws Exception {
        TestServer.start();
        String[] page = TestServer.get("/NCMTelnetLoginView.cc");
        assertEquals(page[1], "200", page[0]);
    }
}
