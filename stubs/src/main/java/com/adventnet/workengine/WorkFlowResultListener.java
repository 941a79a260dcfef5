// Stand-in for the work engine's listener told when a work flow run ends.
package com.adventnet.workengine;

public interface WorkFlowResultListener {
    void notifyListener(WorkFlowEvent event);
}
