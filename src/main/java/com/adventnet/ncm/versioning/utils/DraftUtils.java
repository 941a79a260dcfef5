/*
 * Stores and reads configuration drafts in NCMDraft, linking each one to a resource through
 * NCMResourceDraft and, when given, to a base version through NCMDraftVersion. Callers either wrap
 * a Persistence they supply or use the shared instance, which looks Persistence up by bean name.
 * Both check-in methods build the draft and resource rows through createDOForDraft and write them
 * in one add. Reads fetch by DRAFT_ID, and getDiffWithBaseVersion passes the draft bytes and the
 * base version's bytes to VersionUtils.
 */
package com.adventnet.ncm.versioning.utils;

import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;

public class DraftUtils {
    private Persistence persistence = null;
    /**
     * The shared instance, set only by getInstance.
     */
    private static DraftUtils inst = null;

    public DraftUtils(Persistence persistence){
        this.persistence = persistence;
    }
    private DraftUtils(){
        // Private constructor
    }

    /**
     * Synchronized so that concurrent first callers create only one instance, and inst is assigned
     * only after initAPIs succeeds, so a failed lookup leaves it null and the next call tries
     * again.
     */
    public static synchronized DraftUtils getInstance() throws Exception{
        if (inst != null)
            return inst;
        DraftUtils created = new DraftUtils();
        created.initAPIs();
        inst = created;
        return inst;
    }

    private void initAPIs() throws Exception{
        persistence = (Persistence) BeanUtil.lookup("Persistence");
    }

    public DataObject checkInNewDraft(Long resourceId, String draftName, String ownerName, String annotation, byte[] fileContents) throws DataAccessException{
        DataObject dObj = createDOForDraft(resourceId, draftName, ownerName, annotation, fileContents);
        dObj = persistence.add(dObj);
        return dObj;
    }
    
    private DataObject createDOForDraft(Long resourceId, String draftName, String ownerName, String annotation, byte[] fileContents) throws DataAccessException{
        DataObject dObj = persistence.constructDataObject();
        Row row = new Row("NCMDraft");
        row.set("DRAFT_NAME", draftName);
        row.set("OWNER_NAME", ownerName);
        // The modification time is taken from the server clock when the row is built.
        Timestamp timestamp = new Timestamp(new Date().getTime());
        row.set("MODIFIED_TIME", timestamp);
        row.set("ANNOTATION", annotation);
        // The bytes are stored as a stream over the caller's array, and a null array throws here
        // before anything is written.
        InputStream contentsStream = new ByteArrayInputStream(fileContents);
        row.set("FILE_CONTENTS", contentsStream);
        dObj.addRow(row);
        Row resDraftRow = new Row("NCMResourceDraft");
        resDraftRow.set("RESOURCEID", resourceId);
        // DRAFT_ID is read from the draft row before the add, so both rows in this DataObject
        // carry the same value.
        resDraftRow.set("DRAFT_ID", row.get("DRAFT_ID"));
        dObj.addRow(resDraftRow);
        return dObj;
    }

    public DataObject checkInNewDraft(Long resourceId, String draftName, String ownerName, String annotation, byte[] fileContents, Long versionId) throws DataAccessException{
        DataObject dObj = createDOForDraft(resourceId, draftName, ownerName, annotation, fileContents);
        Row row = new Row("NCMDraftVersion");
        // Uses the same DRAFT_ID as the NCMResourceDraft row, so all three rows point to one
        // draft.
        row.set("DRAFT_ID", dObj.getFirstValue("NCMDraft", "DRAFT_ID"));
        row.set("BASE_VERSION", versionId);
        dObj.addRow(row);
        dObj = persistence.add(dObj);
        return dObj;
    }

    /**
     * Unlike check-in, the caller supplies the modification time, and only the first NCMDraft row
     * fetched for the id is changed.
     */
    public DataObject modifyDraftContents(Integer draftId, Timestamp modifiedTime, byte[] fileContents) throws DataAccessException{
        Row row = new Row("NCMDraft");
        row.set("DRAFT_ID", draftId);
        DataObject dObj = persistence.get("NCMDraft", row);
        Row firstRow = dObj.getFirstRow("NCMDraft");
        firstRow.set("MODIFIED_TIME", modifiedTime);
        InputStream contentsStream = new ByteArrayInputStream(fileContents);
        firstRow.set("FILE_CONTENTS", contentsStream);
        dObj.updateRow(firstRow);
        dObj = persistence.update(dObj);
        return dObj;
    }

    public byte[] getDraftContents(Integer draftId) throws DataAccessException, IOException{
        Row row = new Row("NCMDraft");
        row.set("DRAFT_ID", draftId);
        DataObject dObj = persistence.get("NCMDraft", row);
        // VersionUtils turns the stored FILE_CONTENTS stream into the returned byte array.
        byte[] bytes = VersionUtils.getByteArrayFromStream((InputStream) dObj.getFirstValue("NCMDraft", "FILE_CONTENTS"));
        return bytes;
    }

    public DataObject getDraftDetails(Integer draftId) throws DataAccessException{
        Row row = new Row("NCMDraft");
        row.set("DRAFT_ID", draftId);
        DataObject dObj = persistence.get("NCMDraft", row);
        return dObj;
    }

    /**
     * Returns null when the draft has no NCMDraftVersion row, that is, when it was checked in
     * without a version id.
     */
    public HashMap getDiffWithBaseVersion(Integer draftId) throws DataAccessException, IOException{
        Row row = new Row("NCMDraftVersion");
        row.set("DRAFT_ID", draftId);
        DataObject dObj = persistence.get("NCMDraftVersion", row);
        // findRow picks the row in the fetched DataObject that matches the DRAFT_ID template, and
        // the result is null when there is none.
        row = dObj.findRow(row);
        if (row != null) {
            Long baseVersion = (Long) row.get("BASE_VERSION");
            byte[] draftContents = getDraftContents(draftId);
            Row versionRow = new Row("NCMVersion");
            versionRow.set("VERSION_ID", baseVersion);
            dObj = persistence.get("NCMVersion", versionRow);
            byte[] baseContents = VersionUtils.getByteArrayFromStream((InputStream) dObj.getFirstValue("NCMVersion", "FILE_CONTENTS"));
            // Passes the base contents first and the draft contents second to
            // VersionUtils.getDiff.
            return VersionUtils.getDiff(baseContents, draftContents);
        }
        return null;
    }
}
