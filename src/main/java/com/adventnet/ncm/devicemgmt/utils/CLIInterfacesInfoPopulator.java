package com.adventnet.ncm.devicemgmt.utils;

import com.adventnet.ncm.deviceconfig.util.ResourceInterfacesInfoPopulator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a device's interfaces from the tabular output of its show commands and stores them as
 * the resource's NCMResourceInterfaceInfo rows (through ResourceInterfacesInfoPopulator).
 * The columns are found by the positions of their names in the header line.
 */
public class CLIInterfacesInfoPopulator {

    private static Logger logger = Logger.getLogger(CLIInterfacesInfoPopulator.class.getName());

    private static CLIInterfacesInfoPopulator instance = null;

    public static synchronized CLIInterfacesInfoPopulator getInstance() {
        if (instance == null) {
            instance = new CLIInterfacesInfoPopulator();
        }
        return instance;
    }

    /** Names and addresses from "show ip interface brief", descriptions from "show interfaces description". */
    public void populateCiscoInterfacesInfo(Long resourceId) throws Exception {
        Map interfaces = parse(ShowCommandUtil.getInstance().executeShowCommand(resourceId, "show ip interface brief"), "IP-Address");
        try {
            Map descriptions = parse(ShowCommandUtil.getInstance().executeShowCommand(resourceId, "show interfaces description"), "Description");
            for (Object name : interfaces.keySet()) {
                for (Object shortName : descriptions.keySet()) {
                    if (sameInterface((String) name, (String) shortName)) {
                        ((String[]) interfaces.get(name))[1] = ((String[]) descriptions.get(shortName))[2];
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Interface descriptions not read for the resource " + resourceId, e);
        }
        store(resourceId, interfaces);
    }

    public void populateAlaxalaInterfacesInfo(Long resourceId) throws Exception {
        store(resourceId, parse(ShowCommandUtil.getInstance().executeShowCommand(resourceId, "show ip interface summary"), "IP-Address"));
    }

    public void populateFoundryInterfacesInfo(Long resourceId, String personality, String protocol) throws Exception {
        store(resourceId, parse(ShowCommandUtil.getInstance().executeShowCommand(resourceId, "show ip interface"), "IP-Address"));
    }

    private void store(Long resourceId, Map interfaces) throws Exception {
        logger.log(Level.FINEST, "{0} interfaces read over CLI for the resource {1}", new Object[]{interfaces.size(), resourceId});
        if (!interfaces.isEmpty()) {
            ResourceInterfacesInfoPopulator.storeInterfaces(resourceId, new ArrayList(interfaces.values()));
        }
    }

    /**
     * Rows below the header line that starts with "Interface" and holds the column name, by
     * interface name: {name, description, ip address}; the named column's value goes to the
     * description for "Description", else to the address ("unassigned" gives none).
     */
    static Map parse(String output, String column) {
        Map interfaces = new LinkedHashMap();
        String[] lines = output.split("\r?\n");
        int start = -1;
        for (int i = 0; i < lines.length && start < 0; i++) {
            if (lines[i].trim().startsWith("Interface") && lines[i].contains(column)) {
                start = i;
            }
        }
        if (start < 0) {
            return interfaces;
        }
        String header = lines[start];
        int valueStart = header.indexOf(column);
        int valueEnd = nextColumn(header, valueStart);
        for (int i = start + 1; i < lines.length; i++) {
            String line = lines[i];
            if (line.trim().isEmpty() || line.length() <= valueStart || line.trim().endsWith("#") || line.trim().endsWith(">")) {
                continue;
            }
            String name = line.substring(0, Math.min(valueStart, line.length())).trim();
            String value = line.substring(valueStart, valueEnd < 0 ? line.length() : Math.min(valueEnd, line.length())).trim();
            if (name.isEmpty()) {
                continue;
            }
            if (column.equals("Description")) {
                name = name.split("\\s+")[0];
                interfaces.put(name, new String[]{name, null, value});
            } else {
                interfaces.put(name, new String[]{name, null, value.isEmpty() || value.equals("unassigned") ? null : value.split("\\s+")[0]});
            }
        }
        return interfaces;
    }

    /** "GigabitEthernet0/1" and its short form "Gi0/1" name the same interface. */
    static boolean sameInterface(String name, String shortName) {
        String type = name.replaceAll("[0-9/.:]+$", "");
        String shortType = shortName.replaceAll("[0-9/.:]+$", "");
        return !shortType.isEmpty() && type.toLowerCase().startsWith(shortType.toLowerCase())
                && name.substring(type.length()).equals(shortName.substring(shortType.length()));
    }

    /** The start of the header's next column after the one at the index, or -1 for the last. */
    private static int nextColumn(String header, int index) {
        int i = index;
        while (i < header.length() && header.charAt(i) != ' ') {
            i++;
        }
        while (i < header.length() && header.charAt(i) == ' ') {
            i++;
        }
        return i < header.length() ? i : -1;
    }
}
