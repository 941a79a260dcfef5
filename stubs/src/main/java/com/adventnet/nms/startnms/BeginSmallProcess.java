// Stand-in for the host product's process starter, which starts the host's processes listed in a
// configuration file. The host's processes are not rebuilt: it only records the file it was given.
package com.adventnet.nms.startnms;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class BeginSmallProcess {

    public static Set failoverProcessSet = Collections.synchronizedSet(new HashSet());

    public BeginSmallProcess(String processConf) throws Exception {
        Logger.getLogger(BeginSmallProcess.class.getName()).info("Host processes of " + processConf + " are not part of this server");
    }
}
