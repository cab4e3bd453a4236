/*
 * Makes threads for an executor, naming them prefix plus a counter that starts at 1 for each
 * factory, for example "worker-1", "worker-2".
 */
package tv.selridor.ptools.concurrent.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "&lt;prefix&gt;&lt;number&gt;", in a thread group, daemon or not.
 */
public class pThreadFactory implements ThreadFactory {
    private final ThreadGroup m_group;

    private final String m_prefix;

    private final boolean m_daemon;

    private final AtomicInteger m_count = new AtomicInteger();

    public pThreadFactory(ThreadGroup p_group, String p_prefix, boolean p_daemon) {
        m_group = p_group;
        m_prefix = p_prefix;
        m_daemon = p_daemon;
    }

    public pThreadFactory(String p_prefix, boolean p_daemon) {
        // A null group lets the Thread constructor pick the group, as the language does when no
        // group is given.
        this(null, p_prefix, p_daemon);
    }

    @Override
    public Thread newThread(Runnable p_runnable) {
        Thread i_thread = new Thread(m_group, p_runnable, m_prefix + m_count.incrementAndGet());
        i_thread.setDaemon(m_daemon);
        return i_thread;
    }
}
