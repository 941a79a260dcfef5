/*
 * Holds string constants grouped by feature: end-of-life data, message boards, firmware
 * vulnerability data and device templates. Each group pairs a long opaque URL value with a form or
 * report title, and some groups add a file type, an opaque key and a short module tag. Every field
 * of an interface is implicitly public, static and final, so a class that implements it can name
 * these without qualification. Because each is initialized from a literal, it is a compile-time
 * constant that callers inline, so changing a value means recompiling the code that reads it.
 */
package com.adventnet.ncm.api;

public interface NCMCreatorSyncConstants {

    /**
     * The long values here are opaque and used verbatim; the EOL URL goes with the title, file
     * type, key and module tag that follow in this group.
     */
    public static final String EOL_DAILY_UPDATE_ENCRYPTED_URL = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKvHRZUfLblerUBRfoxLkMTCN3nIKbWme1FL5+fK1lBUhwEiEYx5spyqNpc0eONT5E3Dwj+G46bxc3KDh44yOcCiCloSp2Rx2arY4Yjrp/ax4pYHlPSN8OEqiLZ+ogAufQokSoSsRqDXQHtIYp0lIhSgFmmtcIBzGYXMQeo1U53x3+l7kedVEoibgV7CysEkOdX30ip2m4dPucQfYSeyXMVYw==";
    public static final String EOL_DAILY_UPDATE_CREATOR_FORM_TITLE = "EOL_EOS_Data_Report";
    public static final String EOL_DAILY_UPDATE_CREATOR_FILE_TYPE = "EOL_EOS_Data_File";

    public static final String EOL_CREATOR_ENCRYPTED_KEY = "XhO3FKWHOJhi0L8dqCuW/tr69Vk2Z414kqxfciyHCB0CcLUO8V2gDEPvsRB56NB97AVyZerfs3N6Bwj492hVeveLTWyzQS7UI7Gwwil2qQFXxOer0f/5ruM+IRkVP/ypplXDryX6JmQ/XGW83curLg==";

    /**
     * A short tag for the group, unlike the titles, which are exact names with suffixes such as
     * "_View" or "_Report".
     */
    public static final String EOL_MODULE = "EOL";
    public static final String EOL_CREATOR_DATA_ENCRYPTED_URL = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKv8yysZr4i4B7mV4rFQ6utl3VOFqPvezNlvOUb5PIsEZdEjw4trCU2bziWe3YLgWltTezhY+QZiDUIA0FmUn5HHrNalB8a/3WDPFhesgt3uey8BhJBuXWFe0WA7jdbQlSblzSehK7x0Xwepo6+ab1C8vGSEhwcDNE9LEOEE6ugvlra+XiGrdipHdskvpL5f2XAZjS/PDdh5mWvnWFaE0o99A==";
    public static final String EOL_CREATOR_DATA_FORM_TITLE = "deviceeoldata_View";
    /**
     * The message board comes in two variants, this one and a plugin one below, each with its own
     * URL and title but no key, file type or module tag.
     */
    public static final String MESSAGE_BOARD_ENCRYPTED_URL = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKv00xBKubmaGcjiNV2saAIJVKFzk8YYHAGKHkh6VrYdFkSsOmfUNKzTwhKxA8wmoc5kADfvZ0BVv1sz9baU1K0Zg==";
    public static final String MESSAGE_BOARD_CREATOR_FORM_TITLE = "NCMMessageBoardForm_View";

    public static final String MESSAGE_BOARD_PLUGIN_ENCRYPTED_URL = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKvqWryPo1Wh1MMyNFiK/bmpqQljo4PpWrVvsSaX8Ag3aIkUHEgt2Tag+eD9Hf0BsF2XywUAgerCiv36vvZ4x3jng==";
    public static final String MESSAGE_BOARD_PLUGIN_CREATOR_FORM_TITLE = "NCMPluginMessageBoardForm_View";
    /**
     * The firmware vulnerability group carries the most constants: a URL, title, file type, key,
     * module tag and three more tags, plus separate URL and title pairs for supported vendors and
     * CVE fixes.
     */
    public static final String FIRM_VULN_DATA_ENCRYPTED_URL = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKvHRZUfLblerUBRfoxLkMTCHuaghGQWFt+FoxC652RBGHErqdMHiuiCF82JYz9fNuJAXpDXYXoUP8OC9c1lIJV1HEzMoPvLpN+mArQozlaClSCjVLosNq04N9ju45yhFBeynuirbrN568I0+WzP7lUWYhngH+zy9Am2AOZhttErHWKL3DCaAlEYVzV8oPCgt+TR+inHiaiUJxdZLUcKykRFeKpnoWIdRPkOg1XGTTYNJI=";
    public static final String FIRM_VULN_DATA_CREATOR_FORM_TITLE = "Firmware_Vulnerability_Report";
    public static final String FIRM_VULN_DATA_FILE_TYPE = "SQL_File";

    public static final String FIRM_VULN_CREATOR_ENCRYPTED_KEY = "A3D2SmvjNPxWpA3HPE2otq4lvGxNDqdFVZTLbV1m8DdVd3tAc3CsuNuRNx5s8fK0qhuG1LpehBa+/i0GL3v39LxeyiC4TYUUq19EYN1JNkIuD8YhbkAPbFGiiaonTdbvfMGP9fU6F0n7Lpi3aSXTIw==";

    public static final String FIRM_VULN_MODULE = "FVD"; // NO I18N
    public static final String FIRM_VULN_DATA = "FVD_DUMP"; // NO I18N
    public static final String FIRM_VULN_VENDOR = "FVD_VENDOR"; // NO I18N
    public static final String FIRM_VULN_FIX = "FVD_FIX"; // NO I18N

    public static final String FIRM_VULN_SUPPORTED_VENDORS_ENCRYPTED_URL = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKvHRZUfLblerUBRfoxLkMTCLZ1lTeEFexjq7KMqtLdVQWt/lqTbqI9IgoaxDT6psJrrD512yFtTvDlw1hzR5fMaFn4PY5NP52wAqgjbeeL9TIbzBEMYRdiwl5G5NTQ2Jvo2qqNEaU/TX+f9e4ajOPxlqT4OVV7bsGDNTetfZ45PfCvX3X+vJM15cccKnB6iK9PVw/hxA9Z4tq7OnWspKj0u2Y0vzw3YeZlr51hWhNKPfQ=";
    public static final String FIRM_VULN_SUPPORTED_VENDORS_CREATOR_FORM_TITLE = "VMS_Supported_Vendors_Report";

    public static final String FIRM_VULN_CVE_FIX_ENCRYPTED_URL = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKvHRZUfLblerUBRfoxLkMTCKObq8qSqAyRkLGgLcYlD+7QQB3SzDMw+g7oJe/dOu/z1huOiYI/9OWMWvOg9TArMU/iMWfHhmEaSpKK69FKcpTqRmWSHFoaQjoZAhKWY0840yQSOf+jRApfauLw4CtZx+RDKA9eEuNfLomkVRzF9XizJguOEHW+Ja4ogu8aCDu1CVwRQTJdvkfq8ORBMTiFJA==";
    public static final String FIRM_VULN_CVE_FIX_CREATOR_FORM_TITLE = "All_Firmware_Cve_Fixes";

    /**
     * Like the EOL group, the device template group has a URL, a title, a module tag, a file type
     * and a key.
     */
    public static final String DEVICE_TEMPLATE_CREATOR_ENCRYPTED_URL = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5UsuWnXyG4q8Mwi4+geNEKvHRZUfLblerUBRfoxLkMTCDgb7/CB2Es7RQL7PoDN2tQ6CJ/KgHY5QQVFFi2aSU53DxETle7i8fcPnlyb7XlyTyjX3AdrroZxOJw2q77oz7OfraB7+QvMgv/0r6W7SQtJac89YaXZgFLBPwVjWvnEI8TTvAwrDr6ckVvKlu5Y3OIYoTxlNGW8x3QivEC4aa5dwXA5iSC7kpb+jO3SE/XeHqdtlWLl8hZHgyG0FMhMAKs=";

    public static final String DEVICE_TEMPLATE_CREATOR_FORM_TITLE = "Simplified_Device_Template_Report";

    public static final String DEVICE_TEMPLATE_MODULE = "DEVICE_TEMPLATE";

    public static final String DEVICE_TEMPLATE_FILE_TYPE = "Device_Template_XML";

    public static final String DEVICE_TEMPLATE_CREATOR_ENCRYPTED_KEY = "c3hknzqC6eTJY9yNW7K3rRgNXHUI+Avfl1jcK0TovvY/ZZxQ/vtXGmjiJjKwGtyGB/M8IHsBwrPO7Ne/zf5VhcgJGpGdCn5KSdc5p1QWhAYzZ3ng1jXLbuxy/76phcwemNKg9kJ0kFu9N7q1MA+vmA==";

    /**
     * Unlike the other URLs, this one has no matching title, file type or key.
     */
    public static final String CREATOR_DIR_ENCRYPTED_URL = "ixl/Xvf+fLFb42VRHe29jPQCchppIvUdFdoEqCTFZ5WrZJo9kaP9RLnJvbZcEBLw6Wq2UUz1XGyJ/GoFp8zzDHBSkP5oO85RC7uUFvysEvc=";

    /**
     * DATA_FILE_ACTION_TYPE has a slash at each end. DATA_FILE_PATH begins with "?", so in a URL
     * it starts the query and must follow every path segment, and its trailing "/" means a path
     * joined after it needs no leading slash.
     */
    public static final String DATA_FILE_ACTION_TYPE =  "/download/";
    public static final String DATA_FILE_PATH =  "?filepath=/";
    /**
     * A plain literal key that is not tied to any one feature group.
     */
    public static final String ID =  "ID";


}
