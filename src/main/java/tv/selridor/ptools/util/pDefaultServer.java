/*
 * Wraps the subclass's start and stop work with trace messages. Start and stop share the instance
 * lock, so they never overlap for one server, and any exception from the work is traced as an
 * error and swallowed.
 */
package tv.selridor.ptools.util;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * A named service that can be started and stopped (e.g. the DLNA server). Subclasses do the work
 * in startImpl and stopImpl, which may be called again: a failure is traced, not thrown.
 */
public abstract class pDefaultServer implements pHasName {
    private final String m_name;

    public pDefaultServer(String p_name) {
        m_name = p_name;
    }

    public String getName() {
        return m_name;
    }

    public synchronized void start() {
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("Server", "Starting ", m_name, "...");
        }
        try {
            // No running state is kept, so each call to start runs startImpl again, even when the
            // server is already started.
            startImpl();
        } catch (Exception ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Server", "Failed to start ", m_name, ex);
            }
        }
    }

    public synchronized void stop() {
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("Server", "Stopping ", m_name, "...");
        }
        try {
            // Callers cannot learn of a failure from this call; only the trace shows it.
            stopImpl();
        } catch (Exception ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Server", "Failed to stop ", m_name, ex);
            }
        }
    }

    protected abstract void startImpl() throws Exception;

    protected abstract void stopImpl() throws Exception;
}
