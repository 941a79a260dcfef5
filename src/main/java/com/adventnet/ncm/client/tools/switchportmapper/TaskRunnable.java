package com.adventnet.ncm.client.tools.switchportmapper;

/**
 * A job of the switch port mapper thread pool; stopRunnable asks a running job to end.
 */
public interface TaskRunnable extends Runnable {

    void stopRunnable();
}
