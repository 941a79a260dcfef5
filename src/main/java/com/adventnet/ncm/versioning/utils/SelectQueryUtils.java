/*
 * Reads configuration versions and drafts through joined queries: a version with its configuration
 * file and device, a draft with its base version and device, and the version of a file just below
 * a given number. The instance and its Persistence are set by the first getInstance call and
 * shared by all callers. Both public previous-version methods delegate to previousVersion, which
 * sorts the file's lower-numbered versions in descending order and takes the first.
 * getPreviousVersionId(Long) first finds the file and the number through getConfigFileDetails.
 */
package com.adventnet.ncm.versioning.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

/**
 * Queries over the stored configuration versions and drafts.
 */
public class SelectQueryUtils {

    private static SelectQueryUtils instance;

    /**
     * The persistence passed to the first getInstance call; every query in this class runs through
     * it.
     */
    private final Persistence persistence;

    private SelectQueryUtils(Persistence persistence) {
        this.persistence = persistence;
    }

    /**
     * Only the first call's argument is kept; later calls return the same instance whatever
     * persistence they pass.
     */
    public static synchronized SelectQueryUtils getInstance(Persistence persistence) {
        if (instance == null) {
            instance = new SelectQueryUtils(persistence);
        }
        return instance;
    }

    /** The versions with their configuration file and device. */
    public DataObject getConfigFileDetails(Long[] versionIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMVersion"));
        query.addSelectColumn(new Column("NCMVersion", "*"));
        query.addSelectColumn(new Column("NCMConfigFileVersion", "*"));
        query.addSelectColumn(new Column("NCMConfigFile", "*"));
        query.addSelectColumn(new Column("NCMResourceConfigFile", "*"));
        query.addSelectColumn(new Column("Resources", "*"));
        // Inner joins throughout: a version without a file link, or a file not tied to a device,
        // is absent from the result.
        query.addJoin(new Join("NCMVersion", "NCMConfigFileVersion", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("NCMConfigFileVersion", "NCMConfigFile", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("NCMConfigFile", "NCMResourceConfigFile", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("NCMResourceConfigFile", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        // Any number of ids go into one query through IN; ids with no match are simply missing
        // from the returned DataObject.
        query.setCriteria(new Criteria(new Column("NCMVersion", "VERSION_ID"), versionIds, QueryConstants.IN));
        return persistence.get(query);
    }

    /** The draft with the version it was made from and its device. */
    public DataObject getDraftandBaseVersionDetails(Integer draftId) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMDraft"));
        query.addSelectColumn(new Column("NCMDraft", "*"));
        query.addSelectColumn(new Column("NCMDraftVersion", "*"));
        query.addSelectColumn(new Column("NCMVersion", "*"));
        query.addSelectColumn(new Column("NCMConfigFileVersion", "*"));
        query.addSelectColumn(new Column("NCMConfigFile", "*"));
        query.addSelectColumn(new Column("NCMResourceDraft", "*"));
        query.addSelectColumn(new Column("Resources", "*"));
        // Left joins from the draft to its base version, file version and file, so a draft with no
        // base version still returns its NCMDraft row.
        query.addJoin(new Join("NCMDraft", "NCMDraftVersion", new String[]{"DRAFT_ID"}, new String[]{"DRAFT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMDraftVersion", "NCMVersion", new String[]{"BASE_VERSION"}, new String[]{"VERSION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMVersion", "NCMConfigFileVersion", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("NCMConfigFileVersion", "NCMConfigFile", new String[]{"FILE_ID"}, new String[]{"FILE_ID"}, Join.LEFT_JOIN));
        // Inner joins to the device: a draft tied to no resource returns no rows at all.
        query.addJoin(new Join("NCMDraft", "NCMResourceDraft", new String[]{"DRAFT_ID"}, new String[]{"DRAFT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("NCMResourceDraft", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(new Column("NCMDraft", "DRAFT_ID"), draftId, QueryConstants.EQUAL));
        return persistence.get(query);
    }

    /** The version before the given one in the same file, or null. */
    public Long getPreviousVersionId(Long versionId) throws Exception {
        DataObject dobj = getConfigFileDetails(new Long[]{versionId});
        // An unknown version id leaves no NCMVersion table in the result, so the answer is null.
        if (!dobj.containsTable("NCMVersion")) {
            return null;
        }
        // The file id and the version number come from the row found for the single id.
        return getPreviousVersionId((Long) dobj.getFirstValue("NCMConfigFile", "FILE_ID"), (Integer) dobj.getFirstValue("NCMVersion", "VERSION_NO"));
    }

    /** The id of the version of the file with the highest number below the given one, or null. */
    public Long getPreviousVersionId(Long fileId, Integer versionNo) throws Exception {
        Row row = previousVersion(fileId, versionNo);
        return row == null ? null : (Long) row.get("VERSION_ID");
    }

    /** The highest version number of the file below the given one, or -1. */
    public int getPreviousVersionNo(Integer versionNo, Long fileId) throws Exception {
        // This method takes the number first and the file id second, the reverse order of
        // getPreviousVersionId(Long, Integer).
        Row row = previousVersion(fileId, versionNo);
        // -1 stands for no lower version, as when versionNo is the file's first version.
        return row == null ? -1 : ((Integer) row.get("VERSION_NO")).intValue();
    }

    private Row previousVersion(Long fileId, Integer versionNo) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table("NCMVersion"));
        query.addSelectColumn(new Column("NCMVersion", "VERSION_ID"));
        query.addSelectColumn(new Column("NCMVersion", "VERSION_NO"));
        query.addSelectColumn(new Column("NCMConfigFileVersion", "*"));
        query.addJoin(new Join("NCMVersion", "NCMConfigFileVersion", new String[]{"VERSION_ID"}, new String[]{"VERSION_ID"}, Join.INNER_JOIN));
        // Only versions of the same file with a strictly lower number qualify.
        query.setCriteria(new Criteria(new Column("NCMConfigFileVersion", "FILE_ID"), fileId, QueryConstants.EQUAL)
                .and(new Criteria(new Column("NCMVersion", "VERSION_NO"), versionNo, QueryConstants.LESS_THAN)));
        // Sorted by number in descending order, so the first row is the nearest lower version:
        // with versions 1, 2 and 5 and versionNo 5, the rows come as 2 then 1, and version 2 is
        // returned.
        query.addSortColumn(new SortColumn(new Column("NCMVersion", "VERSION_NO"), false));
        DataObject dobj = persistence.get(query);
        // When no version qualifies the table is absent, giving null.
        return dobj.containsTable("NCMVersion") ? dobj.getFirstRow("NCMVersion") : null;
    }
}
