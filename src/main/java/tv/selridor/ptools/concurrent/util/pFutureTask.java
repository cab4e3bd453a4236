/*
 * A FutureTask that registers itself in a static map under a new base-36 id when it is built, so
 * it can be found by that id until removeTask or dispose removes it. Tasks that are never removed
 * stay reachable from that map.
 */
package tv.selridor.ptools.concurrent.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A FutureTask with an id, found again with getTask(id) until removeTask(id) or dispose(), and a
 * priority for the executors that order their tasks.
 */
public class pFutureTask<V> extends FutureTask<V> {
    private static final ConcurrentHashMap<String, pFutureTask<?>> TASKS = new ConcurrentHashMap<String, pFutureTask<?>>();

    /**
     * Seeded with the current time, so ids from one run do not repeat the small numbers of an
     * earlier run.
     */
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());

    private final String m_id;

    private volatile Runnable m_runnable;

    private volatile int m_priority;

    /**
     * A task that runs p_runnable and then gives p_value.
     */
    public pFutureTask(Runnable p_runnable, V p_value) {
        super(p_runnable, p_value);
        m_runnable = p_runnable;
        m_id = Long.toString(NEXT_ID.incrementAndGet(), 36);
        // Registration happens in the constructor, so every task is listed as soon as it exists.
        TASKS.put(m_id, this);
    }

    /**
     * The task with the id p_id, or null when there is none (any more).
     */
    public static pFutureTask<?> getTask(String p_id) {
        return (p_id != null) ? TASKS.get(p_id) : null;
    }

    public static pFutureTask<?> removeTask(String p_id) {
        return (p_id != null) ? TASKS.remove(p_id) : null;
    }

    public String getID() {
        return m_id;
    }

    /**
     * The runnable that the task runs (null once disposed).
     */
    public Runnable getRunnable() {
        return m_runnable;
    }

    public int getPriority() {
        return m_priority;
    }

    public void setPriority(int p_priority) {
        m_priority = p_priority;
    }

    /**
     * Forgets the task: it can no longer be found by its id, and drops its runnable.
     */
    public void dispose() {
        // The two-argument remove only drops the entry while the id still maps to this task.
        TASKS.remove(m_id, this);
        m_runnable = null;
    }
}
