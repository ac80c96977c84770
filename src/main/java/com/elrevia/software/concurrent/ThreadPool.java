/*
 * Holds one static executor with two fixed worker threads, shared process-wide.
 */
package com.elrevia.software.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadPool {
    public static ExecutorService _pool = Executors.newFixedThreadPool(2);
}
