// Stand-in for the host product's patch installer. Installing a product patch is the host's own
// update tool and is not rebuilt: init() installs nothing and records the task as failed.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.UpdateManagerUtil;

import java.util.logging.Logger;

public class UpdateManager {

    private static final Logger LOGGER = Logger.getLogger(UpdateManager.class.getName());

    private final String[] args;

    public UpdateManager(String[] args) {
        this.args = args;
    }

    public void init() {
        LOGGER.warning("Patch installation is not available: " + String.join(" ", args));
        UpdateManagerUtil.setTaskStatus(false);
    }
}
