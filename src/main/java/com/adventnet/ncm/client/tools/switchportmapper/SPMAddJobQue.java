/*
 * Runs a single daemon thread that takes TaskRunnable jobs from a shared linked list and hands
 * them to a thread pool built on first use. addJob puts jobs at the head and the consumer takes
 * them from the tail, so jobs are dispatched in the order they arrive. The list also serves as the
 * monitor. The consumer notifies it whenever it finds the list empty, and waitTillCompletion waits
 * for that before clearing runQue and waking the consumer.
 */
package com.adventnet.ncm.client.tools.switchportmapper;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SPMAddJobQue implements Runnable {

    private Thread queThread = null;

    private boolean runQue = true;

    private ThreadPool threadPool = null;

    private static SPMAddJobQue instance = null;

    private static Logger logger = Logger.getLogger(SPMAddJobQue.class.getName());

    private SPMAddJobQue() {
        queThread = new Thread(this);
        queThread.setDaemon(true);
        queThread.start();
    }

    /**
     * Synchronized on the class, so concurrent first calls create and start only one consumer
     * thread.
     */
    public synchronized static SPMAddJobQue getInstance() {
        if (instance == null) {
            instance = new SPMAddJobQue();
        }
        return instance;
    }

    /**
     * Waits only when jobs are queued, and returns once the consumer has handed them to the pool,
     * not once the pool has finished running them.
     */
    public void waitTillCompletion() {
        try {
            synchronized (que) {
                if (que.size() > 0) {
                    logger.log(Level.FINE, " waiting while shut down .. " + System.currentTimeMillis());
                    que.wait();
                }
            }
            runQue = false;
            synchronized (que) {
                logger.log(Level.FINE, " finalizer notifying  .. " + System.currentTimeMillis());
                que.notifyAll();
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while stoopping que thread ", e);
        }

    }

    private LinkedList que = new LinkedList();

    public void run() {
        while (runQue) {
            TaskRunnable task = null;
            try {
                logger.log(Level.INFO, "SPMAddJobQue run()  before synchronized  spm que size is {0} ", que.size());
                synchronized (que) {
                    // notifyAll before waiting wakes any caller blocked in waitTillCompletion,
                    // because an empty list means every job has been handed off.
                    if (que.size() == 0) {
                        que.notifyAll();
                        logger.log(Level.FINE, "SPM waiting .. " + System.currentTimeMillis());
                        que.wait();
                        logger.log(Level.FINE, "SPM Resuming .. " + System.currentTimeMillis());
                    }
                    logger.log(Level.INFO, "SPM Que size  {0}", que.size());
                    task = (TaskRunnable) que.removeLast();
                    if (threadPool == null) {
                        // The pool is created and started on the first dispatch, while the lock is
                        // still held.
                        threadPool = new ThreadPool(Thread.NORM_PRIORITY, 4, 10, "SPMAddJobQue");
                    }
                    if(!threadPool.isThreadPoolStarted()){
                        threadPool.startThreadPool();
                    }
                }
                logger.log(Level.INFO, "SPMAddJobQue run()  After synchronized  spm que size is {0} ", que.size());
                if (task != null) {
                    // execute runs outside the lock, so addJob is not blocked while the pool
                    // accepts the task.
                    threadPool.execute(task);
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Exception while persisting IPData ", e);
            }
        }

    }

    public void addJob(TaskRunnable task) throws Exception {
        synchronized (que) {
            que.addFirst(task);
            logger.log(Level.INFO, "addJob spm que size is {0} ", que.size());
            que.notifyAll();
            logger.log(Level.INFO, "job added {0}", task);
        }
    }

}
