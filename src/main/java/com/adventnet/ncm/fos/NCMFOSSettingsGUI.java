package com.adventnet.ncm.fos;

/**
 * Installs the failover service (FOS) settings after their files are unzipped into the server
 * home: the service wrapper settings, the server's service and the failover service. This build
 * runs no service wrapper or operating-system service (the server is started by its main class),
 * so each step only says that there is nothing to install.
 */
public class NCMFOSSettingsGUI {

    public void editWrappers() {
        System.out.println("No service wrapper settings to edit: the server is started by its main class.");
    }

    public void reinstallDE() {
        System.out.println("No server service to reinstall: the server is started by its main class.");
    }

    public void installFOS() {
        System.out.println("No failover service to install: the server is started by its main class.");
    }
}
