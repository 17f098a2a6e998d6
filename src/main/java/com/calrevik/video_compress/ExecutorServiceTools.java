/*
 * Holds one cached thread pool, created when the class loads and shared by every caller through
 * getInstance; executeTaskWithCallable submits work to it and returns the Future of its result.
 */
package com.calrevik.video_compress;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * One executor shared by the module's background work.
 */
public class ExecutorServiceTools {
	private static final ExecutorServiceTools INSTANCE = new ExecutorServiceTools();

	private final ExecutorService executorService = Executors.newCachedThreadPool();

	private ExecutorServiceTools() {
	}

	public static ExecutorServiceTools getInstance() {
		return INSTANCE;
	}

	public <T> Future<T> executeTaskWithCallable(Callable<T> task) {
		return executorService.submit(task);
	}
}
