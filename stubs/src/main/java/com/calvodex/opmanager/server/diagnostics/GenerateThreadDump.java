// Stand-in for the host product's thread dump writer: writes the stack of every thread to a file
// under logs/supportAnalysis/ThreadDump of the server home.
package com.calvodex.opmanager.server.diagnostics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

public class GenerateThreadDump {

    private static final GenerateThreadDump INSTANCE = new GenerateThreadDump();

    public static GenerateThreadDump getInstance() {
        return INSTANCE;
    }

    public void generate() throws IOException {
        File dir = new File(System.getProperty("server.home", ".."), "logs" + File.separator + "supportAnalysis" + File.separator + "ThreadDump");
        dir.mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "threaddump_" + System.currentTimeMillis() + ".txt")))) {
            for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
                out.print(info);
            }
        }
    }
}
