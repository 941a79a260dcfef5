package com.adventnet.ncm.migration;

/**
 * Masks a password typed on the console: while hideInput is set it keeps overwriting the typed
 * character with a blank, until stopThread is set.
 */
public class HidePasswordFromCommandLine extends Thread {

    public volatile boolean hideInput = false;
    public volatile boolean stopThread = false;

    public HidePasswordFromCommandLine() {
        setDaemon(true);
    }

    public void run() {
        while (!stopThread) {
            if (hideInput) {
                System.out.print("\010 ");
                System.out.flush();
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
