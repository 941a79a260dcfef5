package com.adventnet.ncm.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The names, logo and notes that pages, reports and mails show for the product. They are the
 * product's own unless the product was rebranded (a row in NCMRebranding, written by the
 * rebranding screen and API, which call updateRebrandingObject after each change).
 */
public class NCMMessageUtil {

    private static final Logger LOGGER = Logger.getLogger(NCMMessageUtil.class.getName());
    private static final String DEFAULT_PRODUCT_NAME = "CalvoDex Network Configuration Manager";
    private static final String DEFAULT_BRAND_NAME = "CalvoDex";
    private static final String IMAGES = "/themes/ocean_blue/images/";

    /** The address support uploads are sent to. */
    public static String supportMailID = "support@vendor.example";

    private static NCMMessageUtil instance = null;
    private Row rebrandRow = null;

    public static synchronized NCMMessageUtil getInstance() {
        if (instance == null) {
            instance = new NCMMessageUtil();
            instance.updateRebrandingObject();
        }
        return instance;
    }

    /** Reads the rebranding settings again. */
    public void updateRebrandingObject() {
        try {
            DataObject rebrandDO = DataAccess.get("NCMRebranding", (Criteria) null);
            rebrandRow = rebrandDO.containsTable("NCMRebranding") ? rebrandDO.getFirstRow("NCMRebranding") : null;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the rebranding settings", e);
            rebrandRow = null;
        }
    }

    public boolean isProductRebranded() {
        return rebrandRow != null;
    }

    public String getProductName() {
        return rebranded("PRODUCTNAME", DEFAULT_PRODUCT_NAME);
    }

    public String getBrandName() {
        return rebranded("BRANDNAME", DEFAULT_BRAND_NAME);
    }

    /** Whether links to the maker's site are hidden (a rebranding choice). */
    public boolean getHideLinks() {
        return rebrandRow != null && Boolean.TRUE.equals(rebrandRow.get("HIDELINKS"));
    }

    /** Path of the product logo within the web application. */
    public String getProductLogo() {
        return IMAGES + (isProductRebranded() ? "rebrand_product_logo.gif" : "product_logo.gif");
    }

    public String getDisclaimerMessage() {
        return "This content was generated automatically by " + getProductName() + ".";
    }

    /** The product version recorded in the database, or null when none is recorded. */
    public String getProductVersion() {
        try {
            Criteria criteria = new Criteria(new Column("ACColumnConfiguration", "COLUMNALIAS"), "productversion", QueryConstants.EQUAL);
            return (String) DataAccess.get("ACColumnConfiguration", criteria).getFirstValue("ACColumnConfiguration", "STATIC_TEXT");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while reading the product version", e);
            return null;
        }
    }

    private String rebranded(String column, String defaultValue) {
        Object value = rebrandRow == null ? null : rebrandRow.get(column);
        return value == null ? defaultValue : value.toString();
    }
}
