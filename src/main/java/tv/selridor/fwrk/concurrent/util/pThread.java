/*
 * Lets a long job poll whether to stop, through the current thread's interrupt flag, which
 * isInterrupted() reads without clearing, or a cancelled Future.
 */
package tv.selridor.fwrk.concurrent.util;

import java.util.concurrent.Future;

/**
 * Helpers for the threads that run long jobs.
 */
public final class pThread {
    private pThread() {
    }

    /**
     * Whether the job p_job, run by the current thread, is to stop: the thread was interrupted
     * (its task was cancelled or its pool shut down now), or p_job is a Future that was
     * cancelled.
     */
    public static boolean isAborted(Object p_job) {
        if (Thread.currentThread().isInterrupted()) {
            return true;
        }
        return (p_job instanceof Future) && ((Future<?>) p_job).isCancelled();
    }
}
