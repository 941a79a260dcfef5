// Stand-in for the host product's file constants: the paths of the files it names, under the
// server home (the system property server.home, else the parent of the working directory).
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    private static final String CONF = System.getProperty("server.home", "..") + File.separator + "conf" + File.separator;

    public static final String CONF_APPLICATION_DIR = CONF + "OpManager" + File.separator + "application" + File.separator;
    public static final String HTML_DIR = CONF + "OpManager" + File.separator + "html" + File.separator;
    public static final String DEFAULTBRANDPROP_PROPERTIES = CONF + "OpManager" + File.separator + "defaultbrand.properties";
    public static final String NCM_CONF_DIR = CONF + "ncm";
    public static final String FORTI_OS_SCHEMA_DIR = NCM_CONF_DIR + File.separator + "fortios";
    public static final String NCM_DYNAMIC_DT_FILE = NCM_CONF_DIR + File.separator + "devicemgmt" + File.separator + "dynamic-dt-schema.xml";
    public static final String NCM_DYNAMIC_DT_NEW_FILE = NCM_CONF_DIR + File.separator + "devicemgmt" + File.separator + "dynamic-dt-schema-new.xml";
}
