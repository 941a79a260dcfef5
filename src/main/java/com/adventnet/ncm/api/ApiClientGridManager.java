package com.adventnet.ncm.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The grids of the web client by grid id (columns, data address, groups). The grid definitions
 * belong to the web client's configuration, which this build does not ship, so no grid is known
 * and a call for a grid's columns answers that it failed.
 */
public class ApiClientGridManager {

    private static ApiClientGridManager instance = null;
    private final Map<String, ApiClientGrid> grids = new ConcurrentHashMap<String, ApiClientGrid>();

    public static synchronized ApiClientGridManager getInstance() {
        if (instance == null) {
            instance = new ApiClientGridManager();
        }
        return instance;
    }

    /** The grid of the id, or null. */
    public ApiClientGrid getApiClientGrid(String gridId) {
        return grids.get(gridId);
    }
}
