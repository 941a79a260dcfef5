package com.adventnet.netutils.fw.threadpool;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A fixed set of worker threads on which the SNMP column walks of a group run side by side.
 */
public class ThreadPool {

	private final ExecutorService executor;

	public ThreadPool(int size) {
		executor = Executors.newFixedThreadPool(size, r -> {
			Thread t = new Thread(r, "NetUtils-ThreadPool");
			t.setDaemon(true);
			return t;
		});
	}

	public <T> Future<T> submit(Callable<T> job) {
		return executor.submit(job);
	}
}
