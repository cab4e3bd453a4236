/*
 * Runs tasks that share a sequencing id one at a time, on top of the managed pool. schedule() lets
 * the first task of a sequence into the pool and opens an empty hold queue for its id; later tasks
 * of that id wait in the hold queue. next() hands the oldest held task to the pool when the one in
 * the pool ends or is removed. An entry in m_sequences thus means that one task of the sequence is
 * in the pool, and next() removes the entry once nothing is held. Held tasks are already
 * registered by execute(), so they show in the waiting list.
 */
package tv.selridor.fwrk.concurrent.util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import tv.selridor.ptools.data.pHasSequencingID;

/**
 * A managed thread pool that runs the tasks of one sequence one after the other: a task with a
 * sequencing id (pHasSequencingID) waits, held back from the pool, while another task of the same
 * sequence waits in the pool or runs, and is handed on when that one ends. Tasks without a
 * sequencing id run as the pool allows.
 */
public class pSequencedThreadPoolExecutor extends pManagedThreadPoolExecutor {
    /**
     * A task that does nothing; lists of tasks skip it.
     */
    public static final Runnable DO_NOTHING = new Runnable() {
        @Override
        public void run() {
        }

        @Override
        public String toString() {
            return "DO_NOTHING";
        }
    };

    /**
     * By sequencing id: the tasks held back while a task of the sequence is in the pool.
     */
    private final HashMap<String, ArrayDeque<Runnable>> m_sequences = new HashMap<String, ArrayDeque<Runnable>>();

    public pSequencedThreadPoolExecutor(String p_id, int p_core_size, int p_max_size, long p_keep_alive, TimeUnit p_unit,
            BlockingQueue<Runnable> p_queue) {
        super(p_id, p_core_size, p_max_size, p_keep_alive, p_unit, p_queue);
    }

    private static String getSequencingID(Runnable p_task) {
        return (p_task instanceof pHasSequencingID) ? ((pHasSequencingID) p_task).getSequencingID() : null;
    }

    @Override
    protected void schedule(Runnable p_task) {
        String i_seqid = getSequencingID(p_task);
        if (i_seqid != null) {
            synchronized (m_sequences) {
                ArrayDeque<Runnable> i_waiting = m_sequences.get(i_seqid);
                if (i_waiting != null) {
                    i_waiting.add(p_task);
                    return;
                }
                // The empty queue marks the sequence as busy for the tasks that follow.
                m_sequences.put(i_seqid, new ArrayDeque<Runnable>());
            }
        }
        // Called outside the lock, so a slow hand-over never blocks other sequences.
        super.schedule(p_task);
    }

    /**
     * Hands on the next held task of the sequence of p_task, which left the pool.
     */
    private void next(Runnable p_task) {
        String i_seqid = getSequencingID(p_task);
        if (i_seqid == null) {
            return;
        }
        while (true) {
            Runnable i_next;
            synchronized (m_sequences) {
                ArrayDeque<Runnable> i_waiting = m_sequences.get(i_seqid);
                // The task is taken under the lock but scheduled outside it; the sequence entry
                // stays, since that task now occupies the pool.
                if (i_waiting == null || (i_next = i_waiting.poll()) == null) {
                    m_sequences.remove(i_seqid);
                    return;
                }
            }
            if (!isShutdown()) {
                // Goes straight to the managed pool, skipping this class's schedule(), which would
                // only find the entry and hold the task again.
                super.schedule(i_next);
                return;
            }
            // a pool that is shut down runs no more tasks: every held one is let go
            removed(i_next);
        }
    }

    @Override
    protected void afterExecute(Runnable p_task, Throwable p_error) {
        super.afterExecute(p_task, p_error);
        // Runs after the task has been forgotten, for every task a worker ends, including a
        // cancelled Future that never ran.
        next(p_task);
    }

    /**
     * Removes p_task, held back, waiting in the pool, or taken by a worker but not started (that
     * one hands on its sequence when the worker ends it).
     */
    @Override
    public boolean remove(Runnable p_task) {
        // Held tasks are not in the pool's queue, so they are looked for here first. Removing one
        // leaves the sequence entry, as another task of it is still in the pool.
        String i_seqid = getSequencingID(p_task);
        if (i_seqid != null) {
            synchronized (m_sequences) {
                ArrayDeque<Runnable> i_waiting = m_sequences.get(i_seqid);
                if (i_waiting != null) {
                    for (Iterator<Runnable> i_it = i_waiting.iterator(); i_it.hasNext();) {
                        if (i_it.next() == p_task) {
                            i_it.remove();
                            removed(p_task);
                            return true;
                        }
                    }
                }
            }
        }
        if (removeQueued(p_task)) {
            // A task taken out of the queue never reaches afterExecute(), so its sequence is
            // handed on here; otherwise it would stay blocked.
            next(p_task);
            return true;
        }
        // Here the worker still ends the cancelled task and afterExecute() hands on the sequence.
        return cancelTaken(p_task);
    }
}
