/*
 * Tracks one object's life-cycle state in a volatile field. setState() checks each move against
 * the current state's allowed successors and throws IllegalStateException otherwise; assertState()
 * and throwIllegalStateException() raise errors naming the current state. Reads need no lock,
 * while writes go through the synchronized setState().
 */
package tv.selridor.ptools;

import java.util.EnumSet;

/**
 * The life-cycle state of an object, with checked transitions: NEW, then STARTING, STARTED and
 * RUNNING, then STOPPING and STOPPED; FAILED from any live state; DISPOSED at the end, from any
 * state. A failed, running or stopped object may be started again. Callers synchronize on the
 * handler to check and change the state in one step.
 */
public class pStateHandler {
    public enum STATE {
        NEW, STARTING, STARTED, RUNNING, STOPPING, STOPPED, FAILED, DISPOSED;

        private EnumSet<STATE> m_next;

        static {
            NEW.m_next = EnumSet.of(STARTING, FAILED, DISPOSED);
            STARTING.m_next = EnumSet.of(STARTED, RUNNING, STOPPING, FAILED, DISPOSED);
            STARTED.m_next = EnumSet.of(RUNNING, STOPPING, FAILED, DISPOSED);
            RUNNING.m_next = EnumSet.of(STARTING, STOPPING, STOPPED, FAILED, DISPOSED);
            STOPPING.m_next = EnumSet.of(STOPPED, FAILED, DISPOSED);
            STOPPED.m_next = EnumSet.of(STARTING, DISPOSED);
            FAILED.m_next = EnumSet.of(STARTING, STOPPING, STOPPED, DISPOSED);
            DISPOSED.m_next = EnumSet.noneOf(STATE.class);
        }

        /**
         * Whether an object in this state may move to p_state (staying in a state is allowed).
         */
        boolean canChangeTo(STATE p_state) {
            // Staying in place is always allowed: setState(RUNNING) while RUNNING does not throw,
            // and neither does DISPOSED to DISPOSED.
            return (p_state == this) || m_next.contains(p_state);
        }
    }

    private final Object m_owner;

    private final String m_name;

    private volatile STATE m_state = STATE.NEW;

    /**
     * @param p_owner the object whose state is handled
     * @param p_name its name, used in the messages
     */
    public pStateHandler(Object p_owner, String p_name) {
        m_owner = p_owner;
        m_name = p_name;
    }

    public STATE getState() {
        return m_state;
    }

    /**
     * Moves to p_state; throws IllegalStateException when the current state cannot lead to it.
     */
    public synchronized void setState(STATE p_state) {
        if (!m_state.canChangeTo(p_state)) {
            throw new IllegalStateException(m_name + ": cannot change from " + m_state + " to " + p_state);
        }
        m_state = p_state;
    }

    /**
     * Throws IllegalStateException unless the current state is p_state.
     */
    public void assertState(STATE p_state) {
        // The volatile field is read once, so the message names the state that was tested.
        STATE i_state = m_state;
        if (i_state != p_state) {
            throw new IllegalStateException(m_name + " is " + i_state + ", not " + p_state);
        }
    }

    /**
     * Throws IllegalStateException naming the current state: the call is not possible in it.
     */
    public void throwIllegalStateException() {
        // The owner's simple class name is appended only when an owner was given.
        throw new IllegalStateException(m_name + " is " + m_state + ((m_owner != null) ? " (" + m_owner.getClass().getSimpleName() + ")" : ""));
    }
}
