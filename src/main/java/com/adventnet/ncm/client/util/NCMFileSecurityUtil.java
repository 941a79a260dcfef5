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

    /**
     * Whether the signature (Base64, SHA256withRSA) was made over the file's contents with the
     * private key of the public key (Base64 of its X.509 encoding).
     */
    public boolean verifySignature(File file, String publicKey, String signature) throws Exception {
        java.security.PublicKey key = java.security.KeyFactory.getInstance("RSA")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(java.util.Base64.getMimeDecoder().decode(publicKey)));
        java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(java.nio.file.Files.readAllBytes(file.toPath()));
        return verifier.verify(java.util.Base64.getMimeDecoder().decode(signature));
    }
}
