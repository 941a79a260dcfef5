package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ncm.versioning.utils.VersionUtils;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What to push to roll a device back to an earlier configuration: the earlier configuration,
 * followed by a "no" line for each top-level line of the device's latest stored configuration that
 * the earlier one lacks, put before its closing "end", so that merging it into the running
 * configuration removes them.
 */
public class RollbackUtil {

    private static RollbackUtil instance;

    public static synchronized RollbackUtil getInstance() {
        if (instance == null) {
            instance = new RollbackUtil();
        }
        return instance;
    }

    public byte[] getRollbackContent(Long resourceId, String personality, String operationName, String fileType, byte[] targetContents) throws Exception {
        byte[] current = VersionUtils.getInstance().getFileContents(resourceId, fileType);
        if (current == null) {
            return targetContents;
        }
        String target = new String(targetContents);
        Set<String> targetLines = new LinkedHashSet<String>();
        for (String line : target.split("\r?\n")) {
            targetLines.add(line.trim());
        }
        StringBuilder removals = new StringBuilder();
        for (String line : new String(current).split("\r?\n")) {
            String trimmed = line.trim();
            boolean topLevel = line.length() > 0 && !Character.isWhitespace(line.charAt(0));
            if (topLevel && !trimmed.startsWith("!") && !trimmed.startsWith("no ") && !targetLines.contains(trimmed)) {
                removals.append("no ").append(trimmed).append('\n');
            }
        }
        // the "no" lines go before the earlier configuration's closing "end", which leaves the configuration mode
        StringBuilder push = new StringBuilder(target);
        if (!target.endsWith("\n")) {
            push.append('\n');
        }
        Matcher end = Pattern.compile("(?m)^end\\s*$").matcher(push);
        int at = push.length();
        while (end.find()) {
            at = end.start();
        }
        push.insert(at, removals);
        return push.toString().getBytes();
    }
}
