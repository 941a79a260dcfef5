/*
 * Looks up personality, execution group and CLI response parser records through the shared
 * persistence handle, writes DOM documents to disk, and builds the schema metadata objects for a
 * new table. The lookups are instance methods reached through the lazily created singleton; the
 * file helpers and definition builders are static and keep no state. A caller building a table
 * chains the builders: column definitions go into getTableDefintion, and a local and referenced
 * column pair feeds getForeignKeyColumnkeyDefiniton, whose result goes into
 * getForeignKeyDefinition.
 */
package com.adventnet.ncm.devicemgmt.devicetemplate;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Device template data: personalities, execution groups and CLI response parsers from the
 * database, the table definitions of a personality's own table, and the XML files (parser files,
 * the dynamic device template schema file) written for imported templates.
 */
public class DeviceTemplateMgr {

    /**
     * Set on the first getInstance call and shared by every caller after that.
     */
    private static DeviceTemplateMgr instance = null;

    /**
     * Synchronized so that two threads making the first call at once still create only one
     * instance.
     */
    public static synchronized DeviceTemplateMgr getInstance() {
        if (instance == null) {
            instance = new DeviceTemplateMgr();
        }
        return instance;
    }

    /** The NCMPersonality row of the name; an empty DataObject when there is none. */
    public DataObject getPersonality(String personalityName) throws Exception {
        return NCMLookupUtil.getInstance().getPersistence().get("NCMPersonality", new Criteria(new Column("NCMPersonality", "PERSONALITYNAME"), personalityName, QueryConstants.EQUAL));
    }

    public long getExecutionGroupId(String groupName) throws Exception {
        // Takes the id from the first row that matches the name.
        Object id = NCMLookupUtil.getInstance().getPersistence().get("NCMExecutionGroup", new Criteria(new Column("NCMExecutionGroup", "EXECUTIONGROUPNAME"), groupName, QueryConstants.EQUAL)).getFirstValue("NCMExecutionGroup", "EXECUTIONGROUPID");
        // When no row matches, the id is null and the caller gets an NCMException that names the
        // group.
        if (id == null) {
            throw new NCMException("No execution group " + groupName);
        }
        // Cast through Number so that any numeric id type the column returns still yields a long.
        return ((Number) id).longValue();
    }

    /** The CLIResponseParser row of the id, or null. */
    public Row getCLIParserRow(String responseParserId) throws Exception {
        DataObject dobj = NCMLookupUtil.getInstance().getPersistence().get("CLIResponseParser", new Criteria(new Column("CLIResponseParser", "RESPONSEPARSERID"), responseParserId, QueryConstants.EQUAL));
        // An empty result has no CLIResponseParser table, so null is returned instead of asking
        // for its first row.
        return dobj.containsTable("CLIResponseParser") ? dobj.getFirstRow("CLIResponseParser") : null;
    }

    public void transformXMLFile(Document doc, File file) throws Exception {
        // A bare relative file name has no parent; otherwise any missing directories are created
        // so that StreamResult can open the file.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Indented output keeps the written XML readable when it is edited by hand.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }

    /** Moves the written file over the target. */
    public static void renameXMLFile(File source, File target) throws Exception {
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Creates the dynamic device template schema file with an empty root when it is missing. */
    public static void checkAndCreateDynamicDTFile() throws Exception {
        File file = new File(FileConstants.NCM_DYNAMIC_DT_FILE);
        if (!file.exists()) {
            // Creates any missing directories before the write.
            file.getParentFile().mkdirs();
            // Writes a DTTables root with no children; an existing file is never touched, so its
            // content survives repeated calls.
            Files.write(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DTTables/>\n".getBytes("UTF-8"));
        }
    }

    /**
     * A column from its description: name, data-type, max-size, description, default-value and
     * nullable.
     */
    public static ColumnDefinition getColumnDefinition(Map map) {
        ColumnDefinition def = new ColumnDefinition();
        def.setColumnName((String) map.get("name"));
        def.setDataType((String) map.get("data-type"));
        String maxSize = (String) map.get("max-size");
        // An absent or empty max-size leaves the length unset; the value is trimmed first, so " 50
        // " gives 50, while a non-numeric value throws NumberFormatException.
        if (maxSize != null && !maxSize.isEmpty()) {
            def.setMaxLength(Integer.parseInt(maxSize.trim()));
        }
        def.setDescription((String) map.get("description"));
        // Passed through untyped, exactly as it appears in the map.
        def.setDefaultValue(map.get("default-value"));
        if (map.get("nullable") != null) {
            // Boolean.valueOf gives true only for "true" in any case, so "yes" gives false; an
            // absent key leaves the definition's own default.
            def.setNullable(Boolean.valueOf((String) map.get("nullable")).booleanValue());
        }
        return def;
    }

    /** The definition of an existing id column, as a BIGINT. */
    public static ColumnDefinition getColumnDefinition(String tableName, String columnName) {
        ColumnDefinition def = new ColumnDefinition();
        def.setTableName(tableName);
        def.setColumnName(columnName);
        // Always BIGINT and not nullable; only the table and column names come from the arguments.
        def.setDataType("BIGINT");
        def.setNullable(false);
        return def;
    }

    public static TableDefinition getTableDefintion(String tableName, List columnDefinitions) {
        TableDefinition def = new TableDefinition(tableName);
        for (Iterator it = columnDefinitions.iterator(); it.hasNext(); ) {
            ColumnDefinition col = (ColumnDefinition) it.next();
            // Overwrites the table name on each column object passed in, and columns are added in
            // list order.
            col.setTableName(tableName);
            def.addColumnDefinition(col);
        }
        return def;
    }

    public static PrimaryKeyDefinition getPrimaryKeyDefintion(String tableName, String columnName) {
        PrimaryKeyDefinition def = new PrimaryKeyDefinition();
        // A table named "Foo" gets the key name "Foo_PK".
        def.setName(tableName + "_PK");
        def.setTableName(tableName);
        def.addColumnName(columnName);
        return def;
    }

    public static ForeignKeyColumnDefinition getForeignKeyColumnkeyDefiniton(ColumnDefinition local, ColumnDefinition referenced) {
        ForeignKeyColumnDefinition def = new ForeignKeyColumnDefinition();
        def.setLocalColumnDefinition(local);
        def.setReferencedColumnDefinition(referenced);
        return def;
    }

    /** A foreign key of the slave table on the master table; deleting cascades when asked. */
    public static ForeignKeyDefinition getForeignKeyDefinition(String slaveTable, String masterTable, String name, ForeignKeyColumnDefinition column, Boolean cascade) {
        ForeignKeyDefinition def = new ForeignKeyDefinition();
        // The given name gets "_FK" appended, so "Foo" becomes "Foo_FK".
        def.setName(name + "_FK");
        def.setSlaveTableName(slaveTable);
        def.setMasterTableName(masterTable);
        // Boolean.TRUE.equals treats a null cascade as false, which selects restrict.
        def.setConstraints(Boolean.TRUE.equals(cascade) ? ForeignKeyDefinition.ON_DELETE_CASCADE : ForeignKeyDefinition.ON_DELETE_RESTRICT);
        def.addFKColumnDefinition(column);
        return def;
    }
}
