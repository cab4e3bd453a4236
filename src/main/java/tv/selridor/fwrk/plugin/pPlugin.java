/*
 * Provides the base for plug-ins that the framework's manager starts and stops. Each plug-in has a
 * fixed id and name and a pStateHandler. The package-private start() and stop() are synchronized,
 * so only one of them runs at a time. Each passes through a transitional state, calls the
 * subclass's startImpl() or stopImpl(), and turns any Throwable into FAILED, so the caller never
 * sees an exception. canStart() and canStop() decide whether those calls do anything, and append()
 * writes the plug-in's JSON entry.
 */
package tv.selridor.fwrk.plugin;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHasName;

/**
 * A part of the program that the framework's plug-in manager starts and stops. A plug-in says
 * what it does when started and stopped (startImpl, stopImpl); its state follows pStateHandler.
 */
public abstract class pPlugin implements pHasID, pHasName {
    private final String m_id;

    private final String m_name;

    private final pStateHandler m_state;

    protected pPlugin(String p_id, String p_name, pStateHandler.STATE p_state) {
        m_id = p_id;
        m_name = p_name;
        m_state = new pStateHandler(this, p_name);
        // A plug-in created already active goes through STARTING and then its given state, the
        // same sequence that start() produces.
        if (p_state != pStateHandler.STATE.NEW) {
            m_state.setState(pStateHandler.STATE.STARTING);
            m_state.setState(p_state);
        }
    }

    @Override
    public String getID() {
        return m_id;
    }

    @Override
    public String getName() {
        return m_name;
    }

    /**
     * Whether the plug-in can be started: it is new, stopped or failed.
     */
    public boolean canStart() {
        // The transitional STARTING and STOPPING states fall to default, so a plug-in in the
        // middle of a transition cannot be started. A FAILED plug-in can be started again.
        switch (m_state.getState()) {
            case NEW:
            case STOPPED:
            case FAILED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Whether the plug-in can be stopped: it is running.
     */
    public boolean canStop() {
        switch (m_state.getState()) {
            case STARTED:
            case RUNNING:
                return true;
            default:
                return false;
        }
    }

    /**
     * Starts the plug-in when it can be started; a failure is traced and leaves it FAILED.
     */
    synchronized void start() {
        if (!canStart()) {
            return;
        }
        m_state.setState(pStateHandler.STATE.STARTING);
        try {
            startImpl();
            m_state.setState(pStateHandler.STATE.RUNNING);
        } catch (Throwable ex) {
            m_state.setState(pStateHandler.STATE.FAILED);
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Plugin", "Failed to start plug-in: ", m_id, ex);
            }
        }
    }

    /**
     * Stops the plug-in when it runs; a failure is traced and leaves it FAILED.
     */
    synchronized void stop() {
        if (!canStop()) {
            return;
        }
        m_state.setState(pStateHandler.STATE.STOPPING);
        try {
            stopImpl();
            m_state.setState(pStateHandler.STATE.STOPPED);
        } catch (Throwable ex) {
            // After a failed stop the plug-in is FAILED, which canStop() rejects, so another
            // stop() does nothing while start() remains possible.
            m_state.setState(pStateHandler.STATE.FAILED);
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Plugin", "Failed to stop plug-in: ", m_id, ex);
            }
        }
    }

    protected abstract void startImpl() throws Exception;

    protected abstract void stopImpl() throws Exception;

    /**
     * Adds the plug-in as an object of the array that p_builder has open.
     */
    void append(pJSONObjectBuilder p_builder) {
        // The caller must already have an array open. Each call adds one object, such as
        // {"id":"media",...,"can_start":false,"can_stop":true}, and closes it again.
        p_builder.addArrayObject();
        p_builder.addMember("id", m_id);
        p_builder.addMember("name", m_name);
        p_builder.addMember("state", m_state.getState().name());
        p_builder.addMember("can_start", canStart());
        p_builder.addMember("can_stop", canStop());
        p_builder.closeObject();
    }
}
