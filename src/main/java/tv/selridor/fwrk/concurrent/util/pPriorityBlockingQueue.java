/*
 * A pool queue that orders tasks by descending priority, then by arrival number. offer() takes a
 * number from an atomic counter before inserting, and the comparator looks numbers up in a
 * synchronized WeakHashMap it shares with the queue, so entries vanish once a task is no longer
 * referenced.
 */
package tv.selridor.fwrk.concurrent.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import tv.selridor.ptools.concurrent.util.pFutureTask;

/**
 * The queue of a thread pool that hands out its tasks by priority (the priority of a pFutureTask,
 * 0 for other tasks; the highest first) and, at equal priority, in the order they came.
 */
public class pPriorityBlockingQueue extends PriorityBlockingQueue<Runnable> {
    private static final long serialVersionUID = 1L;

    private static final int INITIAL_CAPACITY = 16;

    private final AtomicLong m_sequence = new AtomicLong();

    private final Map<Runnable, Long> m_sequences;

    public pPriorityBlockingQueue() {
        this(Collections.synchronizedMap(new WeakHashMap<Runnable, Long>()));
    }

    /**
     * The comparator is built inside the super() call, where instance fields cannot be used, so
     * the map comes in as a parameter and both sides share it.
     */
    private pPriorityBlockingQueue(final Map<Runnable, Long> p_sequences) {
        super(INITIAL_CAPACITY, new Comparator<Runnable>() {
            @Override
            public int compare(Runnable p_task1, Runnable p_task2) {
                // The operands are swapped for descending order. With priorities 5 and 1,
                // compare(1, 5) is negative, so the priority-5 task comes first.
                int i_result = Integer.compare(getPriority(p_task2), getPriority(p_task1));
                if (i_result != 0) {
                    return i_result;
                }
                Long i_seq1 = p_sequences.get(p_task1);
                Long i_seq2 = p_sequences.get(p_task2);
                // A task without a number counts as 0 and so sorts before all numbered tasks of
                // its priority.
                return Long.compare((i_seq1 != null) ? i_seq1.longValue() : 0L, (i_seq2 != null) ? i_seq2.longValue() : 0L);
            }
        });
        m_sequences = p_sequences;
    }

    static int getPriority(Runnable p_task) {
        return (p_task instanceof pFutureTask) ? ((pFutureTask<?>) p_task).getPriority() : 0;
    }

    /**
     * Numbers the task in the order of arrival (the other ways in end here), then queues it.
     */
    @Override
    public boolean offer(Runnable p_task) {
        // putIfAbsent lets a task offered again keep its first number, and so its place among
        // equals.
        m_sequences.putIfAbsent(p_task, Long.valueOf(m_sequence.incrementAndGet()));
        return super.offer(p_task);
    }
}
