/*
 * Builds each password from twelve independent draws of one shared SecureRandom over a fixed
 * alphabet.
 */
package com.adventnet.ncm.importusers;

import java.security.SecureRandom;

/**
 * Random passwords for imported users.
 */
public class PasswordGenerator {

    /**
     * 57 characters: 24 capitals, 25 small letters and the digits 2 to 9.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Twelve random letters and digits. */
    public static String generatePassword() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
