/*
 * Sets the log level to ALL through /LogLevelView.ve and checks it in several places: on the
 * com.adventnet.ncm and CLIOUT loggers, on a child of com.adventnet.ncm, on each root handler and
 * in the stored page value. The level is set back to INFO in finally, so other tests keep INFO
 * logging.
 */
package com.adventnet.ncm.client.admin.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ncm.start.TestServer;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/** The log-level page: the chosen level set on the product's loggers and their children, and stored. */
public class LogLevelViewControllerTest {

    @Test
    public void chosenLevelReachesTheLoggersAndTheirChildren() throws Exception {
        TestServer.start();
        // The child is created before the page call and held in a variable, since
        // java.util.logging keeps loggers only weakly. getLevel returns ALL only if that level was
        // set on the child itself, not merely inherited.
        Logger child = Logger.getLogger("com.adventnet.ncm.loglevel.child");
        try {
            String[] page = TestServer.get("/LogLevelView.ve?LOG_LEVEL=ALL");
            assertTrue(page[1], page[1].contains("<td>NCM_SUCCESS_MSG</td><td>true</td>"));
            assertEquals(Level.ALL, Logger.getLogger("com.adventnet.ncm").getLevel());
            assertEquals(Level.ALL, Logger.getLogger("CLIOUT").getLevel());
            assertEquals(Level.ALL, child.getLevel());
            // and the log writes the FINE lines of those loggers
            for (Handler handler : Logger.getLogger("").getHandlers()) {
                // Each root handler must pass a FINE record; otherwise the lower logger levels
                // would not reach the written log.
                assertTrue(handler.isLoggable(new LogRecord(Level.FINE, "fine")));
            }
            assertTrue(TestServer.get("/LogLevelView.cc")[1].contains("<td>LOG_LEVEL</td><td>ALL</td>"));
        } finally {
            TestServer.get("/LogLevelView.ve?LOG_LEVEL=INFO");
        }
    }
}
