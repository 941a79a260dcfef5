package com.adventnet.ncm.deviceconfig.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.client.credential.NCMCredentialUtil;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Completes the configuration data of a discovered (or migrated) resource: its NCMResourcesInfo
 * and NCMResourcesMIBInfo rows, its protocol (NCMResourcesProtocol, with the operations it offers:
 * DeviceConfigUtil.populateResourceOperations) and one NCMCredentialValue row
 * for each credential that devices of its template use with the protocols of its combination.
 * The given DataObject holds the resource's Resources row and may hold rows of those tables; it is
 * only read, what is missing in the database is added.
 */
public class ResourceInfoPopulator {

    private static Logger logger = Logger.getLogger(ResourceInfoPopulator.class.getName());

    /**
     * Returns false when the resource has no device template, so nothing can be populated.
     */
    public static boolean populate(DataObject inputDO) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        Long resourceId = (Long) inputDO.getFirstValue("Resources", "RESOURCEID");
        if (resourceId == null) {
            logger.log(Level.SEVERE, "No Resources row in the DataObject given to ResourceInfoPopulator");
            return false;
        }
        DataObject addDO = new WritableDataObject();

        Long templateId = (Long) persistence.get("NCMResourcesInfo", eq("NCMResourcesInfo", resourceId)).getFirstValue("NCMResourcesInfo", "DEVICETEMPLATEID");
        if (templateId == null && inputDO.containsTable("NCMResourcesInfo")) {
            templateId = (Long) inputDO.getFirstValue("NCMResourcesInfo", "DEVICETEMPLATEID");
            if (templateId != null) {
                addDO.addRow(copy("NCMResourcesInfo", resourceId, "DEVICETEMPLATEID", templateId));
            }
        }
        if (templateId == null) {
            logger.log(Level.SEVERE, "No device template for the resource {0}", resourceId);
            return false;
        }

        if (inputDO.containsTable("NCMResourcesMIBInfo") && persistence.get("NCMResourcesMIBInfo", eq("NCMResourcesMIBInfo", resourceId)).isEmpty()) {
            addDO.addRow(copy("NCMResourcesMIBInfo", resourceId, "MIBUSED", inputDO.getFirstValue("NCMResourcesMIBInfo", "MIBUSED")));
        }

        // The resource's protocol combination: the stored one, else the one the DataObject names,
        // else the template's first. A new one is stored with the operations it offers, once the
        // rows here are in.
        Long deviceProtocolId = (Long) persistence.get("NCMResourcesProtocol", eq("NCMResourcesProtocol", resourceId)).getFirstValue("NCMResourcesProtocol", "DEVICEPROTOCOLID");
        boolean newProtocol = deviceProtocolId == null;
        if (deviceProtocolId == null) {
            if (inputDO.containsTable("NCMResourcesProtocol")) {
                deviceProtocolId = (Long) inputDO.getFirstValue("NCMResourcesProtocol", "DEVICEPROTOCOLID");
            }
            if (deviceProtocolId == null) {
                deviceProtocolId = (Long) persistence.get("NCMProtocolCombination", new Criteria(new Column("NCMProtocolCombination", "DEVICETEMPLATEID"), templateId, QueryConstants.EQUAL)).getFirstValue("NCMProtocolCombination", "DEVICEPROTOCOLID");
            }
        }

        Row combination = null;
        if (deviceProtocolId != null) {
            combination = persistence.get("NCMProtocolCombination", new Criteria(new Column("NCMProtocolCombination", "DEVICEPROTOCOLID"), deviceProtocolId, QueryConstants.EQUAL)).getFirstRow("NCMProtocolCombination");
            if (combination != null) {
                addCredentials(persistence, addDO, resourceId, templateId, (Long) combination.get("MANAGEMENTPROTOCOLID"));
                if (!java.util.Objects.equals(combination.get("MANAGEMENTPROTOCOLID"), combination.get("TRANSFERPROTOCOLID"))) {
                    addCredentials(persistence, addDO, resourceId, templateId, (Long) combination.get("TRANSFERPROTOCOLID"));
                }
            }
        }

        if (!addDO.isEmpty()) {
            persistence.add(addDO);
        }
        if (newProtocol && combination != null) {
            DeviceConfigUtil.getInstance().populateResourceOperations(resourceId, (Long) combination.get("MANAGEMENTPROTOCOLID"), (Long) combination.get("TRANSFERPROTOCOLID"));
        }
        logger.log(Level.FINEST, "Resource info populated for {0}: {1}", new Object[]{resourceId, addDO});
        return true;
    }

    /** Adds the credential rows of the protocol that the resource does not hold yet. */
    private static void addCredentials(Persistence persistence, DataObject addDO, Long resourceId, Long templateId, Long protocolId) throws Exception {
        if (protocolId == null) {
            return;
        }
        NCMCredentialUtil credentialUtil = NCMCredentialUtil.getInstance();
        DataObject existing = credentialUtil.getCredentialValueDO(resourceId, protocolId);
        DataObject defs = credentialUtil.getCredentialDefDO(templateId, protocolId);
        if (!defs.containsTable("NCMCredentialValueDef")) {
            return;
        }
        for (Iterator it = defs.getRows("NCMCredentialValueDef"); it.hasNext(); ) {
            Object definitionId = ((Row) it.next()).get("DEFINITIONID");
            if (existing.containsTable("NCMCredentialValue") && existing.getRow("NCMCredentialValue", new Criteria(new Column("NCMCredentialValue", "DEFINITIONID"), definitionId, QueryConstants.EQUAL)) != null) {
                continue;
            }
            Row row = new Row("NCMCredentialValue");
            row.set("RESOURCEID", resourceId);
            row.set("PROTOCOLID", protocolId);
            row.set("DEFINITIONID", definitionId);
            addDO.addRow(row);
        }
    }

    private static Row copy(String table, Long resourceId, String column, Object value) {
        Row row = new Row(table);
        row.set("RESOURCEID", resourceId);
        row.set(column, value);
        return row;
    }

    private static Criteria eq(String table, Long resourceId) {
        return new Criteria(new Column(table, "RESOURCEID"), resourceId, QueryConstants.EQUAL);
    }
}
