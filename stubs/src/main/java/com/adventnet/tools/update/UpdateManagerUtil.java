// Stand-in for the host product's update manager state: the home directory of an update and
// whether the last update task succeeded.
package com.adventnet.tools.update;

public class UpdateManagerUtil {

    private static String homeDirectory;
    private static boolean taskStatus;

    public static void setHomeDirectory(String dir) {
        homeDirectory = dir;
    }

    public static boolean getTaskStatus() {
        return taskStatus;
    }

    public static void setTaskStatus(boolean status) {
        taskStatus = status;
    }
}
