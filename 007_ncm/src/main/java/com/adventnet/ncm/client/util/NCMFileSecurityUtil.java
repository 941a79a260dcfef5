package com.adventnet.ncm.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Checks on downloaded data files.
 */
public class NCMFileSecurityUtil {

    private static NCMFileSecurityUtil instance;

    public static synchronized NCMFileSecurityUtil getInstance() {
        if (instance == null) {
            instance = new NCMFileSecurityUtil();
        }
        return instance;
    }

    /** The SHA-256 digest of the file's contents, as lower-case hex. */
    public String getFileChecksum(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                digest.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
