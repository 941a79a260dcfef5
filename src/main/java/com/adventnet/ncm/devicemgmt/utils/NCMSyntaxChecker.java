/*
 * Reads the configuration stream once, line by line. It tracks whether a top-level line has opened
 * a section and whether a banner is still open, and it collects faults by line number in reading
 * order. Personalities whose name does not start with "Cisco", and a null personality, get an
 * empty map without the stream being read.
 */
package com.adventnet.ncm.devicemgmt.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Checks the structure of a draft configuration of a Cisco style (indented sections)
 * personality, line by line. Other personalities get no check.
 */
public class NCMSyntaxChecker {

    private static NCMSyntaxChecker instance = null;

    public static synchronized NCMSyntaxChecker getInstance() {
        if (instance == null) {
            instance = new NCMSyntaxChecker();
        }
        return instance;
    }

    /**
     * The faults by line number (1-based): an indented line with no section line before it, a
     * line with an unclosed double quote, and a banner that is not closed by its delimiter.
     */
    public HashMap checkSyntax(String personality, InputStream config) throws Exception {
        HashMap faults = new LinkedHashMap();
        if (personality == null || !personality.startsWith("Cisco")) {
            return faults;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(config, "UTF-8"));
        String line;
        int lineNo = 0;
        boolean inSection = false;
        String bannerEnd = null;
        int bannerLine = 0;
        while ((line = reader.readLine()) != null) {
            lineNo++;
            // Nothing inside an open banner is checked; the line that holds the closing delimiter
            // is skipped as well.
            if (bannerEnd != null) {
                if (line.contains(bannerEnd)) {
                    bannerEnd = null;
                }
                continue;
            }
            String text = line.trim();
            // Blank lines and "!" lines close the current section, so an indented line right after
            // one of them is reported.
            if (text.isEmpty() || text.startsWith("!")) {
                inSection = false;
                continue;
            }
            if (text.startsWith("banner ")) {
                String[] parts = text.split("\\s+");
                if (parts.length >= 3) {
                    // For "banner motd ^C Hi ^C", the delimiter is "^C", typeEnd points past
                    // "motd" and rest is " Hi ^C"; rest holds the delimiter, so the banner closes
                    // on its own line. For "banner motd #", rest is empty and banner mode starts.
                    // A banner line with fewer than three tokens is skipped unchecked.
                    String delimiter = parts[2].substring(0, parts[2].startsWith("^C") ? 2 : 1);
                    int typeEnd = text.indexOf(parts[1], parts[0].length()) + parts[1].length();
                    String rest = text.substring(text.indexOf(parts[2], typeEnd) + delimiter.length());
                    if (!rest.contains(delimiter)) {
                        bannerEnd = delimiter;
                        bannerLine = lineNo;
                    }
                }
                continue;
            }
            // text is not empty here, so the line has a first character; a top-level line opens a
            // section for the indented lines under it.
            if (Character.isWhitespace(line.charAt(0)) && !inSection) {
                faults.put(Integer.valueOf(lineNo), "Sub-command outside of a configuration section: " + text);
            }
            if (!Character.isWhitespace(line.charAt(0))) {
                inSection = true;
            }
            // An odd count of double quotes is a fault; this put replaces any section fault
            // already stored for the same line.
            if (text.chars().filter(c -> c == '"').count() % 2 != 0) {
                faults.put(Integer.valueOf(lineNo), "Unclosed quote: " + text);
            }
        }
        // A banner still open at the end of the stream is reported at the line that opened it.
        if (bannerEnd != null) {
            faults.put(Integer.valueOf(bannerLine), "Banner not closed by its delimiter " + bannerEnd);
        }
        return faults;
    }
}
