/*
 * Runs command requests on one static fixed-size executor and tracks the futures in a map keyed by
 * a clone of each request's deque. submit first drops finished entries, then answers a new
 * Assistant request with DeviceIsBusy while another tracked request whose first element is
 * Assistant is still running. startPool must run before submit, since _pool starts as null;
 * stopPool cancels tracked futures and shuts the executor down.
 */
package com.bralaro;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shared executor for command requests; only one Assistant command may run at a time.
 */
class ThreadPool {
    private static ExecutorService _pool = null;
    /**
     * ArrayDeque does not override equals or hashCode, so each clone is a distinct key and entries
     * are reached only by iteration.
     */
    private static Map<ArrayDeque<Object>, Future<Variable>> runningFuture = new HashMap<>();

    public static void cancelAllCommand() {
        for (Future<Variable> f : runningFuture.values()) {
            f.cancel(true);
        }
        runningFuture.clear();
    }

    public static Future<Variable> submit(Callable callable, Variable variable) {
        removeIsDoneFutureTask();
        Future<Variable> future;
        if (isAssistantCommandIsExist(variable)) {
            // The busy case still returns a Future, so callers read DeviceIsBusy through the same
            // get path; this future is not tracked.
            future = _pool.submit(new Callable<Variable>() {
                @Override
                public Variable call() throws Exception {
                    Variable messageOut = new Variable();
                    Variable.push(messageOut, ErrorCode.DeviceIsBusy);
                    return messageOut;
                }
            });
        } else {
            future = _pool.submit(callable);
            runningFuture.put(variable._deque.clone(), future);
        }
        return future;
    }

    private static void removeIsDoneFutureTask() {
        // Keys are collected first and removed afterwards, since removing while iterating keySet
        // would throw ConcurrentModificationException.
        List<ArrayDeque<Object>> removeFutureTask = new ArrayList<>();
        for (ArrayDeque<Object> keyVariable : runningFuture.keySet()) {
            Future<Variable> f = runningFuture.get(keyVariable);
            if (f.isCancelled() || f.isDone()) {
                removeFutureTask.add(keyVariable);
            }
        }
        for (ArrayDeque<Object> runningVariable : removeFutureTask) {
            runningFuture.remove(runningVariable);
        }
    }

    private static boolean isAssistantCommandIsExist(Variable in) {
        if (Variable.peek(in) == CommandType.Assistant) {
            for (ArrayDeque<Object> runningVariable : runningFuture.keySet()) {
                CommandType command = (CommandType) runningVariable.getFirst();
                if (command == CommandType.Assistant) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public static void startPool() {
        stopPool();
        // Calling this again cancels tracked work and replaces the executor with a new ten-thread
        // one.
        _pool = Executors.newFixedThreadPool(10);
    }

    public static void stopPool() {
        if (_pool != null) {
            cancelAllCommand();
            _pool.shutdown();
        }
    }

    public static boolean isShutdown() {
        // Also true after stopPool, because _pool is shut down but not set back to null.
        return _pool == null ? true : _pool.isShutdown();
    }
}
