package com.adventnet.ncm.versioning.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.ncm.util.NCMWorkFlowUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.workengine.message.WorkFlowMessage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * The configuration versions of the devices: a device has one configuration file per file type
 * (NCMResourceConfigFile, NCMConfigFile), each file its numbered versions (NCMConfigFileVersion,
 * NCMVersion) and the id of its latest one (NCMConfigFileMaxVersion); labels name versions
 * (NCMLabel, NCMConfigFileVersionLabel). Also the line diff of two configurations.
 *
 * A diff is a map of five equally long vectors, one entry per shown line: "firstFile" and
 * "secondFile" hold the lines of each side ("" where a side has no line), "firstDiff" and
 * "secondDiff" the state of each side's line ("0" same or no line, "1" added, "2" deleted,
 * "3" modified: a deleted line is "2" on the first side, an added one "1" on the second), and
 * "showStatus" whether the line is shown ("show") or not ("no").
 */
public class VersionUtils {

    public static final String SAME = "0";
    public static final String ADDED = "1";
    public static final String DELETED = "2";
    public static final String MODIFIED = "3";

    private static final String SHOW = "show";
    private static final String HIDE = "no";

    private static VersionUtils instance;

    private Persistence persistence;

    public static synchronized VersionUtils getInstance() {
        if (instance == null) {
            instance = new VersionUtils();
        }
        return instance;
    }

    private Persistence persistence() throws Exception {
        if (persistence == null) {
            persistence = (Persistence) BeanUtil.lookup("Persistence");
        }
        return persistence;
    }

    public static byte[] getByteArrayFromStream(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** What is shown in place of a binary configuration. */
    public static String getDefaultBinaryConfigContent() {
        return "#######################################\nFile Contains Binary Content\n#######################################";
    }

    /** Refuses empty contents: a configuration pulled from a device has at least one line. */
    public void checkForPartialConfigurationFile(byte[] contents) throws Exception {
        if (contents == null || new String(contents).trim().length() == 0) {
            throw new Exception("The configuration obtained from the device is empty");
        }
    }

    /** The id of the device's file of the type; the file is created when the device has none yet. */
    public Long getFileId(Long resourceId, String fileType) throws Exception {
        Long fileId = findFileId(resourceId, fileType);
        if (fileId != null) {
            return fileId;
        }
        DataObject dobj = persistence().constructDataObject();
        Row file = new Row("NCMConfigFile");
        file.set("FILE_TYPE", fileType);
        dobj.addRow(file);
        Row map = new Row("NCMResourceConfigFile");
        map.set("RESOURCEID", resourceId);
        map.set("FILE_ID", file.get("FILE_ID"));
        dobj.addRow(map);
        dobj = persistence().add(dobj);
        return (Long) dobj.getFirstValue("NCMConfigFile", "FILE_ID");
    }

    private Long findFileId(Long resourceId, String fileType) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMResourceConfigFile"));
        query.addSelectColumn(new Column("NCMResourceConfigFile", "*"));
        query.addSelectColumn(new Column("NCMConfigFile", "*"));
        query.addJoin(new Join("NCMResourceConfigFile", "NCMConfigFile", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("NCMResourceConfigFile", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("NCMConfigFile", "FILE_TYPE"), fileType, QueryConstants.EQUAL)));
        DataObject dobj = persistence().get(query);
        return dobj.containsTable("NCMConfigFile") ? (Long) dobj.getFirstValue("NCMConfigFile", "FILE_ID") : null;
    }

    /** The id of the latest version of the device's file of the type, or null. */
    public Long getMaxVersionId(Long resourceId, String fileType) throws Exception {
        Long fileId = findFileId(resourceId, fileType);
        if (fileId == null) {
            return null;
        }
        DataObject dobj = persistence().get("NCMConfigFileMaxVersion", new Criteria(new Column("NCMConfigFileMaxVersion", "FILE_ID"), fileId, QueryConstants.EQUAL));
        return dobj.containsTable("NCMConfigFileMaxVersion") ? (Long) dobj.getFirstValue("NCMConfigFileMaxVersion", "MAX_VERSION_ID") : null;
    }

    private DataObject getVersion(Long versionId) throws Exception {
        return persistence().get("NCMVersion", new Criteria(new Column("NCMVersion", "VERSION_ID"), versionId, QueryConstants.EQUAL));
    }

    public byte[] getFileContentsForVersionId(Long versionId) throws Exception {
        DataObject dobj = getVersion(versionId);
        return dobj.containsTable("NCMVersion") ? getByteArrayFromStream((InputStream) dobj.getFirstValue("NCMVersion", "FILE_CONTENTS")) : null;
    }

    /** Writes the contents of the version in versionDO (an NCMVersion row) to the file. */
    public void writeConfigurationInFile(DataObject versionDO, String fileName) throws Exception {
        byte[] contents = getByteArrayFromStream((InputStream) versionDO.getFirstValue("NCMVersion", "FILE_CONTENTS"));
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(contents == null ? new byte[0] : contents);
        }
    }

    /** The contents of the latest version of the device's file of the type, or null. */
    public byte[] getFileContents(Long resourceId, String fileType) throws Exception {
        Long versionId = getMaxVersionId(resourceId, fileType);
        return versionId == null ? null : getFileContentsForVersionId(versionId);
    }

    /** The contents of the version of the device's file that carries the label, or null. */
    public byte[] getFileContents(Long resourceId, String fileType, String labelName) throws Exception {
        DataObject dobj = getVersionDO(resourceId, fileType, labelName);
        return dobj.containsTable("NCMVersion") ? getByteArrayFromStream((InputStream) dobj.getFirstValue("NCMVersion", "FILE_CONTENTS")) : null;
    }

    /** The versions of the file with the given numbers. */
    public DataObject getFileContents(Long fileId, int[] versionNos) throws Exception {
        Integer[] nos = new Integer[versionNos.length];
        for (int i = 0; i < nos.length; i++) {
            nos[i] = Integer.valueOf(versionNos[i]);
        }
        SelectQuery query = versionsOfFile(fileId);
        query.setCriteria(query.getCriteria().and(new Criteria(new Column("NCMVersion", "VERSION_NO"), nos, QueryConstants.IN)));
        return persistence().get(query);
    }

    private SelectQuery versionsOfFile(Long fileId) {
        SelectQuery query = new SelectQueryImpl(new Table("NCMVersion"));
        query.addSelectColumn(new Column("NCMVersion", "*"));
        query.addSelectColumn(new Column("NCMConfigFileVersion", "*"));
        query.addJoin(new Join("NCMVersion", "NCMConfigFileVersion", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("NCMConfigFileVersion", "FILE_ID"), fileId, QueryConstants.EQUAL));
        return query;
    }

    /** The version of the device's file of the type that carries the label. */
    public DataObject getVersionDO(Long resourceId, String fileType, String labelName) throws Exception {
        Long fileId = findFileId(resourceId, fileType);
        SelectQuery query = new SelectQueryImpl(new Table("NCMVersion"));
        query.addSelectColumn(new Column("NCMVersion", "*"));
        query.addSelectColumn(new Column("NCMConfigFileVersionLabel", "*"));
        query.addSelectColumn(new Column("NCMLabel", "*"));
        query.addJoin(new Join("NCMVersion", "NCMConfigFileVersionLabel", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("NCMConfigFileVersionLabel", "NCMLabel", new String[]{"LABEL_ID"}, new String[]{"LABEL_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("NCMConfigFileVersionLabel", "FILE_ID"), fileId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("NCMLabel", "LABEL_NAME"), labelName, QueryConstants.EQUAL)));
        return persistence().get(query);
    }

    /** The latest version of the device's running configuration. */
    public DataObject getCurrentRunningConfigDO(Long resourceId) throws Exception {
        Long versionId = getMaxVersionId(resourceId, "Running");
        return versionId == null ? persistence().constructDataObject() : getVersion(versionId);
    }

    /**
     * The versions of the device's file: "VALUE_MAP" maps each version number to its version id,
     * "SORTED_VERSION_NO_LIST" lists the numbers, latest first.
     */
    public HashMap getAvailableVersions(Long resourceId, String fileType) throws Exception {
        HashMap valueMap = new HashMap();
        ArrayList numbers = new ArrayList();
        Long fileId = findFileId(resourceId, fileType);
        if (fileId != null) {
            DataObject dobj = persistence().get(versionsOfFile(fileId));
            for (Iterator it = dobj.getRows("NCMVersion"); it.hasNext(); ) {
                Row row = (Row) it.next();
                valueMap.put(row.get("VERSION_NO"), row.get("VERSION_ID"));
                numbers.add(row.get("VERSION_NO"));
            }
        }
        Collections.sort(numbers, Collections.reverseOrder());
        HashMap result = new HashMap();
        result.put("VALUE_MAP", valueMap);
        result.put("SORTED_VERSION_NO_LIST", numbers);
        return result;
    }

    /** The drafts of the device, draft id to draft name, latest changed first. */
    public LinkedHashMap getAvailableDrafts(Long resourceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMDraft"));
        query.addSelectColumn(new Column("NCMDraft", "*"));
        query.addSelectColumn(new Column("NCMResourceDraft", "*"));
        query.addJoin(new Join("NCMDraft", "NCMResourceDraft", new String[]{"DRAFT_ID"}, new String[]{"DRAFT_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("NCMResourceDraft", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(new Column("NCMDraft", "MODIFIED_TIME"), false));
        DataObject dobj = persistence().get(query);
        LinkedHashMap drafts = new LinkedHashMap();
        if (dobj.containsTable("NCMDraft")) {
            for (Iterator it = dobj.getRows("NCMDraft"); it.hasNext(); ) {
                Row row = (Row) it.next();
                drafts.put(row.get("DRAFT_ID"), row.get("DRAFT_NAME"));
            }
        }
        return drafts;
    }

    /** Whether the contents differ from the latest version of the device's file (true when there is none). */
    public boolean checkIfFileDiffers(Long resourceId, String fileType, String fileFormat, byte[] contents) throws Exception {
        byte[] latest = getFileContents(resourceId, fileType);
        return latest == null || !Arrays.equals(latest, contents);
    }

    /**
     * Stores the contents as the next version of the file and makes it the file's latest version.
     * Returns the stored rows, the NCMVersion row with its new VERSION_ID among them.
     */
    public DataObject checkInNewVersion(Long fileId, String fileFormat, String backedupBy, String changedBy, Timestamp timestamp, String annotation, byte[] contents, String fileType) throws Exception {
        Persistence persistence = persistence();
        DataObject maxDO = persistence.get("NCMConfigFileMaxVersion", new Criteria(new Column("NCMConfigFileMaxVersion", "FILE_ID"), fileId, QueryConstants.EQUAL));
        Row maxRow = maxDO.containsTable("NCMConfigFileMaxVersion") ? maxDO.getFirstRow("NCMConfigFileMaxVersion") : null;
        int versionNo = 1;
        if (maxRow != null) {
            versionNo = ((Integer) getVersion((Long) maxRow.get("MAX_VERSION_ID")).getFirstValue("NCMVersion", "VERSION_NO")).intValue() + 1;
        }
        DataObject dobj = persistence.constructDataObject();
        Row version = new Row("NCMVersion");
        version.set("VERSION_NO", Integer.valueOf(versionNo));
        version.set("FILE_CONTENTS", new ByteArrayInputStream(contents));
        version.set("TIMESTAMP", timestamp);
        version.set("BACKEDUP_BY", backedupBy);
        // "Not Available" is the text the reports show (and translate) when no one is known
        version.set("CHANGED_BY", changedBy == null ? "Not Available" : changedBy);
        version.set("ANNOTATION", annotation);
        // authorized (0) until a user marks the change otherwise in the version's properties
        version.set("CHANGE_TYPE", Integer.valueOf(0));
        dobj.addRow(version);
        Row fileVersion = new Row("NCMConfigFileVersion");
        fileVersion.set("FILE_ID", fileId);
        fileVersion.set("VERSION_ID", version.get("VERSION_ID"));
        dobj.addRow(fileVersion);
        dobj = persistence.add(dobj);
        // the file is of the format of its versions (the compliance check reads Text files only)
        DataObject file = persistence.get("NCMConfigFile", new Criteria(new Column("NCMConfigFile", "FILE_ID"), fileId, QueryConstants.EQUAL));
        file.getFirstRow("NCMConfigFile").set("FILE_FORMAT", fileFormat);
        file.updateRow(file.getFirstRow("NCMConfigFile"));
        persistence.update(file);
        Long versionId = (Long) dobj.getFirstValue("NCMVersion", "VERSION_ID");
        if (maxRow == null) {
            maxRow = new Row("NCMConfigFileMaxVersion");
            maxRow.set("FILE_ID", fileId);
            maxRow.set("MAX_VERSION_ID", versionId);
            maxDO.addRow(maxRow);
        } else {
            maxRow.set("MAX_VERSION_ID", versionId);
            maxDO.updateRow(maxRow);
        }
        persistence.update(maxDO);
        // the change management rules of the device (notification mail, trap, syslog, rollback) and its compliance check
        WorkFlowMessage changeFlow = NCMWorkFlowUtil.getInstance().initWorkFlow("ChangeManagementWF");
        changeFlow.getObjectStore().addObject("INPUTDO", dobj);
        NCMWorkFlowUtil.getInstance().getWorkEngine().executeWorkFlow(changeFlow);
        return dobj;
    }

    /** Stores the contents as a new version when they differ from the latest one; null when not. */
    public DataObject checkInNewVersionIfFileDiffers(Long resourceId, String fileType, String fileFormat, String backedupBy, String changedBy, String annotation, byte[] contents) throws Exception {
        if (!checkIfFileDiffers(resourceId, fileType, fileFormat, contents)) {
            return null;
        }
        return checkInNewVersion(getFileId(resourceId, fileType), fileFormat, backedupBy, changedBy, new Timestamp(System.currentTimeMillis()), annotation, contents, fileType);
    }

    public static HashMap getDiff(byte[] first, byte[] second) {
        return getDiff(first, second, null, null);
    }

    /**
     * The line diff of two configurations: the longest common run of lines stays, a deleted line
     * next to an added one counts as modified. Every line is shown.
     */
    public static HashMap getDiff(byte[] first, byte[] second, String firstPersonality, String secondPersonality) {
        String[] a = lines(first);
        String[] b = lines(second);
        int[][] common = new int[a.length + 1][b.length + 1];
        for (int i = a.length - 1; i >= 0; i--) {
            for (int j = b.length - 1; j >= 0; j--) {
                common[i][j] = a[i].equals(b[j]) ? common[i + 1][j + 1] + 1 : Math.max(common[i + 1][j], common[i][j + 1]);
            }
        }
        Vector firstFile = new Vector();
        Vector secondFile = new Vector();
        Vector firstDiff = new Vector();
        Vector secondDiff = new Vector();
        Vector showStatus = new Vector();
        List<String> deleted = new ArrayList<String>();
        List<String> added = new ArrayList<String>();
        int i = 0;
        int j = 0;
        while (i < a.length || j < b.length) {
            if (i < a.length && j < b.length && a[i].equals(b[j])) {
                flush(deleted, added, firstFile, secondFile, firstDiff, secondDiff, showStatus);
                firstFile.add(a[i]);
                secondFile.add(b[j]);
                firstDiff.add(SAME);
                secondDiff.add(SAME);
                showStatus.add(SHOW);
                i++;
                j++;
            } else if (j >= b.length || (i < a.length && common[i + 1][j] >= common[i][j + 1])) {
                deleted.add(a[i++]);
            } else {
                added.add(b[j++]);
            }
        }
        flush(deleted, added, firstFile, secondFile, firstDiff, secondDiff, showStatus);
        HashMap diff = new HashMap();
        diff.put("firstFile", firstFile);
        diff.put("secondFile", secondFile);
        diff.put("firstDiff", firstDiff);
        diff.put("secondDiff", secondDiff);
        diff.put("showStatus", showStatus);
        return diff;
    }

    private static void flush(List<String> deleted, List<String> added, Vector firstFile, Vector secondFile, Vector firstDiff, Vector secondDiff, Vector showStatus) {
        int n = Math.max(deleted.size(), added.size());
        for (int k = 0; k < n; k++) {
            boolean d = k < deleted.size();
            boolean ad = k < added.size();
            firstFile.add(d ? deleted.get(k) : "");
            secondFile.add(ad ? added.get(k) : "");
            firstDiff.add(d ? (ad ? MODIFIED : DELETED) : SAME);
            secondDiff.add(ad ? (d ? MODIFIED : ADDED) : SAME);
            showStatus.add(SHOW);
        }
        deleted.clear();
        added.clear();
    }

    private static String[] lines(byte[] contents) {
        if (contents == null || contents.length == 0) {
            return new String[0];
        }
        return new String(contents).replace("\r\n", "\n").split("\n", -1);
    }

    /**
     * Shows only the changed lines and, for each, the line that opens its block (the nearest
     * line above it that is not indented); hides the rest.
     */
    public static HashMap getContextSpecificDiff(HashMap diff, String personality) {
        Vector firstFile = (Vector) diff.get("firstFile");
        Vector secondFile = (Vector) diff.get("secondFile");
        Vector firstDiff = (Vector) diff.get("firstDiff");
        Vector showStatus = new Vector();
        int blockStart = -1;
        for (int k = 0; k < firstDiff.size(); k++) {
            showStatus.add(HIDE);
            String state = state(diff, k);
            String line = ADDED.equals(state) ? (String) secondFile.get(k) : (String) firstFile.get(k);
            boolean indented = line.length() > 0 && Character.isWhitespace(line.charAt(0));
            if (!SAME.equals(state)) {
                showStatus.set(k, SHOW);
                if (indented && blockStart >= 0) {
                    showStatus.set(blockStart, SHOW);
                }
            }
            if (!indented) {
                blockStart = k;
            }
        }
        HashMap result = new HashMap(diff);
        result.put("showStatus", showStatus);
        return result;
    }

    /** The state of line k of a diff: that of the side that has a changed line there. */
    private static String state(HashMap diff, int k) {
        String first = (String) ((Vector) diff.get("firstDiff")).get(k);
        return SAME.equals(first) ? (String) ((Vector) diff.get("secondDiff")).get(k) : first;
    }

    /** The shown lines of a diff as text: "- " deleted, "+ " added, a modified line as both. */
    public static StringBuffer getDiffInTextFormat(HashMap diff) {
        Vector firstFile = (Vector) diff.get("firstFile");
        Vector secondFile = (Vector) diff.get("secondFile");
        Vector firstDiff = (Vector) diff.get("firstDiff");
        Vector showStatus = (Vector) diff.get("showStatus");
        StringBuffer text = new StringBuffer();
        for (int k = 0; k < firstDiff.size(); k++) {
            if (((String) showStatus.get(k)).length() <= 2) {
                continue;
            }
            String state = state(diff, k);
            if (SAME.equals(state)) {
                text.append("  ").append(firstFile.get(k)).append('\n');
            }
            if (DELETED.equals(state) || MODIFIED.equals(state)) {
                text.append("- ").append(firstFile.get(k)).append('\n');
            }
            if (ADDED.equals(state) || MODIFIED.equals(state)) {
                text.append("+ ").append(secondFile.get(k)).append('\n');
            }
        }
        return text;
    }
}
