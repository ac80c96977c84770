/*
 * Passes every Future call straight to the wrapped Future, so cancelling, polling and waiting all
 * act on the submitted task itself.
 */
package com.bralaro;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The Future of a queued request: queueing returns at once and the result is taken from the
 * submitted task.
 */
class NonBlockingFutureTask implements Future<Variable> {
    private final Future<Variable> _future;

    /**
     * The wrapped future must not be null, because every method dereferences it.
     */
    NonBlockingFutureTask(Future<Variable> future) {
        _future = future;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return _future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return _future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return _future.isDone();
    }

    @Override
    public Variable get() throws InterruptedException, ExecutionException {
        // Blocks until the task ends; the timed get below throws TimeoutException instead of
        // waiting past its limit.
        return _future.get();
    }

    @Override
    public Variable get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return _future.get(timeout, unit);
    }
}
