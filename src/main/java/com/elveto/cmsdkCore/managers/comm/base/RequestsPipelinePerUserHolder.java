/*
 * Wraps one executor that runs a pipeline's requests one after another in priority order, together
 * with the flag marking the pipeline as blocked on retry. Submitted holders are wrapped in
 * ComparableFutureTask, so the priority queue orders them by the holder's own compareTo.
 */
package com.elveto.cmsdkCore.managers.comm.base;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class RequestsPipelinePerUserHolder {
    private ExecutorService executorService;
    private volatile boolean blockedOnRetryMode;

    /**
     * A core size of zero lets the only thread end after 60 idle seconds; new tasks always wait in
     * the queue first.
     */
    RequestsPipelinePerUserHolder() {
        // Single-threaded executor backed by a PriorityBlockingQueue; tasks are wrapped in
        // ComparableFutureTask so that the queue can order them.
        executorService = new ThreadPoolExecutor(0,       // core pool size
                1,                      // maximum pool size
                60L,                    // wait time
                TimeUnit.SECONDS,       // wait time units
                new PriorityBlockingQueue<Runnable>()) {
            @Override
            protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
                return new ComparableFutureTask<T>(runnable, value);
            }

            @Override
            protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
                return new ComparableFutureTask<T>(callable);
            }
        };
        blockedOnRetryMode = false;
    }

    /**
     * A {@link java.util.concurrent.FutureTask FutureTask} class delegating the
     * {@link java.lang.Comparable#compareTo(Object) compareTo(Object)} method to the underlying
     * {@link java.lang.Comparable Comparable} <code>Runnable</code>-job.
     */
    public class ComparableFutureTask<T> extends FutureTask<T> implements Comparable<Object> {
        private final Comparable<Object> comparableJob;

        @SuppressWarnings("unchecked")
        ComparableFutureTask(Runnable runnable, T result) {
            super(runnable, result);
            // The job must implement Comparable; a holder that does not fails with
            // ClassCastException when it is submitted.
            this.comparableJob = (Comparable<Object>) runnable;
        }

        @SuppressWarnings("unchecked")
        ComparableFutureTask(Callable<T> callable) {
            super(callable);
            this.comparableJob = (Comparable<Object>) callable;
        }

        @Override
        public int compareTo(Object object) {
            // Comparable only with another ComparableFutureTask; the order is whatever the jobs'
            // compareTo returns.
            ComparableFutureTask<?> internalTask = (ComparableFutureTask<?>) object;
            return comparableJob.compareTo(internalTask.comparableJob);
        }
    }

    /**
     * submit with a Runnable goes through newTaskFor(Runnable, value), so the holder is wrapped
     * and ordered by priority, not by arrival.
     */
    synchronized void addRequest(final RequestHolder requestHolder) {
        executorService.submit(requestHolder);
    }

    synchronized void setBlockedOnRetryMode(boolean mode) {
        blockedOnRetryMode = mode;
    }

    /**
     * Read without the lock; the volatile field still makes the latest value set visible here.
     */
    boolean isInBlockedOnRetryMode() {
        return blockedOnRetryMode;
    }
}
