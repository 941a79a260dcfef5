/*
 * Manages labels in NCMLabel and their assignment to configuration file versions in
 * NCMConfigFileVersionLabel, where each assignment row holds FILE_ID, VERSION_ID and LABEL_ID.
 * Every operation goes through the Persistence given to the constructor and builds its own
 * DataObject or Criteria for one write. A label can be assigned by version alone, in which case
 * FILE_ID is looked up from NCMConfigFileVersion. It can also be moved to a newer version of the
 * same file, or removed by id, by name or for one version.
 */
package com.adventnet.ncm.versioning.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

public class LabelUtils {

    Persistence persistence = null;

    public LabelUtils(Persistence persistence){
        this.persistence = persistence;
    }

    public DataObject createLabel(String labelName, String description) throws DataAccessException{
        DataObject dObj = persistence.constructDataObject();
        Row row = new Row("NCMLabel");
        row.set("LABEL_NAME", labelName);
        // A null description leaves the column unset here, whereas modifyLabelDescr rejects null.
        if(description != null){
            row.set("DESCRIPTION", description);
        }
        dObj.addRow(row);
        dObj = persistence.add(dObj);
        return dObj;
    }

    public DataObject assignLabelToFile(Long versionId, Integer labelId) throws DataAccessException{
        DataObject dObj = persistence.constructDataObject();
        Row row = new Row("NCMConfigFileVersionLabel");

        // Finds the file that owns the version, and getFirstValue below takes FILE_ID from the
        // first row returned.
        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("NCMConfigFileVersion"));
        Column column = new Column("NCMConfigFileVersion", "FILE_ID");
        column.distinct();
        queryImpl.addSelectColumn(column);
        queryImpl.addSelectColumn(new Column("NCMConfigFileVersion", "VERSION_ID"));
        Criteria criteria = new Criteria(new Column("NCMConfigFileVersion", "VERSION_ID"), versionId, QueryConstants.EQUAL);
        queryImpl.setCriteria(criteria);

        DataObject fileVersionObj = persistence.get(queryImpl);

        row.set("FILE_ID", fileVersionObj.getFirstValue("NCMConfigFileVersion", "FILE_ID"));
        row.set("VERSION_ID", versionId);
        row.set("LABEL_ID", labelId);
        dObj.addRow(row);
        dObj = persistence.add(dObj);
        return dObj;
    }

    /**
     * Skips the file lookup when the caller already knows the file id.
     */
    public DataObject assignLabelToFile(Long fileId, Long versionId, Integer labelId) throws DataAccessException{
        DataObject dObj = persistence.constructDataObject();
        Row row = new Row("NCMConfigFileVersionLabel");
        row.set("FILE_ID", fileId);
        row.set("VERSION_ID", versionId);
        row.set("LABEL_ID", labelId);
        dObj.addRow(row);
        dObj = persistence.add(dObj);
        return dObj;
    }

    public void removeLabel(Integer labelId) throws DataAccessException{
        Criteria criteria = new Criteria(new Column("NCMLabel", "LABEL_ID"), labelId, QueryConstants.EQUAL);
        persistence.delete(criteria);
    }

    public void removeLabel(String labelName) throws DataAccessException{
        // Deletes every NCMLabel row with this name, not just one.
        Criteria criteria = new Criteria(new Column("NCMLabel", "LABEL_NAME"), labelName, QueryConstants.EQUAL);
        persistence.delete(criteria);
    }

    /**
     * Moves this label's assignment on the file to the new version, so label 7 on file 3 at
     * version 10 becomes label 7 on file 3 at version 11. Only the first matching row is changed.
     */
    public DataObject assignLabelToNewVersion(Long fileId, Long newVersionId, Integer labelId) throws DataAccessException{
        Row row = new Row("NCMConfigFileVersionLabel");
        row.set("FILE_ID", fileId);
        row.set("LABEL_ID", labelId);
        DataObject dObj = persistence.get("NCMConfigFileVersionLabel", row);
        row = dObj.getFirstRow("NCMConfigFileVersionLabel");
        row.set("VERSION_ID", newVersionId);
        dObj.updateRow(row);
        dObj = persistence.update(dObj);
        return dObj;
    }

    public void removeLabelForVersion(Long versionId, Integer labelId) throws DataAccessException{
        Criteria criteria = new Criteria(new Column("NCMConfigFileVersionLabel", "VERSION_ID"), versionId, QueryConstants.EQUAL);
        criteria.and(new Column("NCMConfigFileVersionLabel", "LABEL_ID"), labelId, QueryConstants.EQUAL);
        persistence.delete(criteria);
    }

    public DataObject modifyLabelDescr(String labelName, String description) throws DataAccessException, IllegalArgumentException{
        // A null description is rejected before any database read takes place.
        if(description == null){
            throw new IllegalArgumentException("Description is null");
        }
        Criteria criteria = new Criteria(new Column("NCMLabel", "LABEL_NAME"), labelName, QueryConstants.EQUAL);
        DataObject dObj = persistence.get("NCMLabel", criteria);
        // Only the first label row with this name is updated.
        Row firstRow = dObj.getFirstRow("NCMLabel");
        firstRow.set("DESCRIPTION", description);
        dObj.updateRow(firstRow);
        dObj = persistence.update(dObj);
        return dObj;
    }
}
