package com.adventnet.ncm.start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs a command-line tool as its README command does: in a JVM of its own, from the bin folder of a server home. */
public final class ToolRun {

    private ToolRun() {
    }

    /** A new server home with bin/, logs/ and conf/. */
    public static File home() throws Exception {
        File home = Files.createTempDirectory("ncm-home").toFile();
        for (String dir : new String[] {"bin", "logs", "conf"}) {
            new File(home, dir).mkdirs();
        }
        return home;
    }

    /** database_params.conf of the tests' database. */
    public static String databaseParams() {
        return "drivername=org.postgresql.Driver\nurl=" + System.getProperty("db.url") + "\nusername=" + System.getProperty("db.user", "ncm")
                + "\npassword=" + System.getProperty("db.password", "ncm") + "\n";
    }

    /** Runs the tool's main from HOME/bin; each answer is typed once the output ends with its prompt. Returns the output. */
    public static String run(File home, String className, List<String> args, String... promptsAndAnswers) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Dserver.dir=..",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), className));
        command.addAll(args);
        Process process = new ProcessBuilder(command).directory(new File(home, "bin")).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        OutputStream typed = process.getOutputStream();
        int next = 0;
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
            if (next < promptsAndAnswers.length && out.toString(StandardCharsets.UTF_8).endsWith(promptsAndAnswers[next])) {
                typed.write((promptsAndAnswers[next + 1] + "\n").getBytes(StandardCharsets.UTF_8));
                typed.flush();
                next += 2;
            }
        }
        process.waitFor(60, TimeUnit.SECONDS);
        return out.toString(StandardCharsets.UTF_8);
    }
}
