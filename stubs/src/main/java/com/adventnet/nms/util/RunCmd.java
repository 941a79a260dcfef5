// Stand-in for the host product's command runner: a thread that runs a command and appends its
// output to stdout as it comes.
package com.adventnet.nms.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RunCmd extends Thread {

    private final String command;
    public StringBuffer stdout = new StringBuffer();

    public RunCmd(String command) {
        this.command = command;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    stdout.append(line).append('\n');
                }
            }
            process.waitFor();
        } catch (Exception e) {
            Logger.getLogger(RunCmd.class.getName()).log(Level.WARNING, "Unable to run " + command, e);
        }
    }
}
