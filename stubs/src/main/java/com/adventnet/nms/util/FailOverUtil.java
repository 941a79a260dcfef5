// Stand-in for the host product's failover utility: reads a text file (or the class path resource
// of the same name when the file is not there) and logs the failover status.
package com.adventnet.nms.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

public class FailOverUtil {

    public static String getContentsAsString(String path) throws Exception {
        File file = new File(path);
        if (file.exists()) {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        try (InputStream in = FailOverUtil.class.getResourceAsStream("/" + file.getName())) {
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Logs the state this server has taken in a failover pair. */
    public static void updateFailoverStatus(int serverState, int status) {
        Logger.getLogger(FailOverUtil.class.getName()).info("Failover status " + serverState + " / " + status);
    }
}
