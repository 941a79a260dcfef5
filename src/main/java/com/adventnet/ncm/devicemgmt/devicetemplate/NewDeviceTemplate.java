package com.adventnet.ncm.devicemgmt.devicetemplate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ncm.NCMException;
import com.adventnet.ncm.util.NCMLookupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Imports a device template from its XML (the DeviceTemplate element: name, displayName, osType
 * and vendor attributes, a Personality element and SysOID elements) and holds the small value
 * checks the import uses.
 */
public class NewDeviceTemplate {

    private static final Logger LOGGER = Logger.getLogger(NewDeviceTemplate.class.getName());

    private static NewDeviceTemplate instance = null;

    public static synchronized NewDeviceTemplate getInstance() {
        if (instance == null) {
            instance = new NewDeviceTemplate();
        }
        return instance;
    }

    /** True when the value is given and not blank. */
    public boolean checkForMandatoryValues(String value) {
        return value != null && value.trim().length() > 0;
    }

    /** The value, or the default when the value is missing or blank. */
    public String getNotNullValues(String value, String defaultValue) {
        return checkForMandatoryValues(value) ? value : defaultValue;
    }

    /** True for an element node of the given name. */
    public boolean isValidNode(Node node, String name) {
        return node != null && node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName());
    }

    /** The suffix as written in a template ("\n", "\r\n" as escapes) turned into its characters. */
    public String getMessageSuffix(String suffix) {
        if (suffix == null) {
            return null;
        }
        return suffix.replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t");
    }

    /** The stored suffix characters written back as escapes, the reverse of getMessageSuffix. */
    public String getMessageSuffixString(String suffix) {
        if (suffix == null) {
            return "";
        }
        return suffix.replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
    }

    /**
     * Adds the template: its personality (created with its own table when new), the
     * NCMDeviceTemplate row, its vendor and its SysOIDs. A template name already present is
     * refused with an NCMException.
     */
    public void addDeviceTemplate(Element rootElem, String owner, String mode) throws Exception {
        Persistence persistence = NCMLookupUtil.getInstance().getPersistence();
        String templateName = rootElem.getAttribute("name");
        if (!checkForMandatoryValues(templateName)) {
            throw new NCMException("Device template name is missing");
        }
        if (!persistence.get("NCMDeviceTemplate", new Criteria(new Column("NCMDeviceTemplate", "TEMPLATENAME"), templateName, QueryConstants.EQUAL)).isEmpty()) {
            throw new NCMException("Device template " + templateName + " already exists");
        }
        NodeList personalityNodes = rootElem.getElementsByTagName("Personality");
        if (personalityNodes.getLength() == 0) {
            throw new NCMException("Device template " + templateName + " has no Personality");
        }
        NCMDevicePersonality personality = new NCMDevicePersonality(personalityNodes.item(0));
        Object personalityId = personality.getPersonalityId();
        if (!personality.isExistingPersonality()) {
            DataObject personalityDO = persistence.add(personality.getPersonalityDO());
            personalityId = personalityDO.getFirstValue("NCMPersonality", "PERSONALITYID");
            personality.createPersonalityTable();
        }

        DataObject dobj = new WritableDataObject();
        Row templateRow = new Row("NCMDeviceTemplate");
        templateRow.set("TEMPLATENAME", templateName);
        templateRow.set("DISPLAYNAME", getNotNullValues(rootElem.getAttribute("displayName"), templateName));
        templateRow.set("OSTYPE", getNotNullValues(rootElem.getAttribute("osType"), "[NA]"));
        dobj.addRow(templateRow);
        dobj = persistence.add(dobj);
        Object templateId = dobj.getFirstValue("NCMDeviceTemplate", "DEVICETEMPLATEID");

        DataObject links = new WritableDataObject();
        Row personalityRow = new Row("NCMDevicePersonality");
        personalityRow.set("PERSONALITYID", personalityId);
        personalityRow.set("DEVICETEMPLATEID", templateId);
        links.addRow(personalityRow);

        String vendorName = rootElem.getAttribute("vendor");
        if (checkForMandatoryValues(vendorName)) {
            Object vendorId = persistence.get("NCMVendor", new Criteria(new Column("NCMVendor", "VENDORNAME"), vendorName, QueryConstants.EQUAL)).getFirstValue("NCMVendor", "VENDORID");
            if (vendorId == null) {
                DataObject vendorDO = new WritableDataObject();
                Row vendorRow = new Row("NCMVendor");
                vendorRow.set("VENDORNAME", vendorName);
                vendorDO.addRow(vendorRow);
                vendorId = persistence.add(vendorDO).getFirstValue("NCMVendor", "VENDORID");
            }
            Row vendorDeviceRow = new Row("NCMVendorDevice");
            vendorDeviceRow.set("DEVICETEMPLATEID", templateId);
            vendorDeviceRow.set("VENDORID", vendorId);
            links.addRow(vendorDeviceRow);
        }

        NodeList sysOIDs = rootElem.getElementsByTagName("SysOID");
        for (int i = 0; i < sysOIDs.getLength(); i++) {
            Element sysOID = (Element) sysOIDs.item(i);
            Row sysOIDRow = new Row("NCMDeviceSysOID");
            sysOIDRow.set("SYSOID", sysOID.getAttribute("oid"));
            sysOIDRow.set("MODEL", getNotNullValues(sysOID.getAttribute("model"), null));
            sysOIDRow.set("SERIES", getNotNullValues(sysOID.getAttribute("series"), null));
            sysOIDRow.set("DEVICETEMPLATEID", templateId);
            links.addRow(sysOIDRow);
        }
        persistence.add(links);
        LOGGER.log(Level.INFO, "Device template {0} added by {1} ({2})", new Object[]{templateName, owner, mode});
    }
}
