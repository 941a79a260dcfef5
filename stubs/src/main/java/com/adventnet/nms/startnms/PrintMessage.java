// Stand-in for the host product's start-up message printer: keeps the list of started modules.
package com.adventnet.nms.startnms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintMessage {

    public static List startedModulesList = Collections.synchronizedList(new ArrayList());
}
