package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ncm.versioning.utils.VersionUtils;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What to push to roll a device back to an earlier configuration: a "no" line for each top-level
 * line of the device's latest stored configuration that the earlier one lacks, followed by the
 * earlier configuration, so that merging it into the running configuration removes them and then
 * applies the earlier values.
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
        String bannerEnd = null;
        for (String line : new String(current).split("\r?\n")) {
            String trimmed = line.trim();
            if (bannerEnd != null) {
                if (line.contains(bannerEnd)) {
                    bannerEnd = null;
                }
                continue;
            }
            boolean topLevel = line.length() > 0 && !Character.isWhitespace(line.charAt(0));
            if (topLevel && !trimmed.startsWith("!") && !trimmed.startsWith("no ") && !targetLines.contains(trimmed)) {
                removals.append("no ").append(trimmed).append('\n');
            }
            if (topLevel) {
                bannerEnd = bannerDelimiter(trimmed);
            }
        }
        // the "no" lines go before the earlier configuration, so that its own values are applied after them
        StringBuilder push = new StringBuilder(target);
        if (!target.endsWith("\n")) {
            push.append('\n');
        }
        push.insert(0, removals);
        return push.toString().getBytes();
    }

    private static String bannerDelimiter(String trimmed) {
        Matcher m = Pattern.compile("^banner\\s+\\S+\\s+(\\^C|\\S)(.*)$").matcher(trimmed);
        if (!m.matches() || m.group(2).contains(m.group(1))) {
            return null;
        }
        return m.group(1);
    }
}
