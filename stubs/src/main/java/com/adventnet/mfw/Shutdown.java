// Stand-in for the framework's shutdown command: stops the running server (the action the start
// registers), or ends the process when no server was started in this JVM.
package com.adventnet.mfw;

public class Shutdown {
    private static Runnable serverStop;

    public static void setServerStop(Runnable stop) {
        serverStop = stop;
    }

    public static void main(String[] args) {
        Runnable stop = serverStop;
        if (stop != null) {
            stop.run();
        } else {
            System.exit(0);
        }
    }
}
