// Stand-in for the CLI library's connection limits; holds the limits the callers set (0 means none).
package com.adventnet.cli;

public class CLIResourceManager {

    private static final CLIResourceManager INSTANCE = new CLIResourceManager();

    private int systemWideMaxConnections;

    private int maxConnections;

    public static CLIResourceManager getInstance() {
        return INSTANCE;
    }

    public void setSystemWideMaxConnections(int max) {
        systemWideMaxConnections = max;
    }

    public void setMaxConnections(int max) {
        maxConnections = max;
    }
}
