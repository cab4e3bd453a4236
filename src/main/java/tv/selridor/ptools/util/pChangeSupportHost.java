/*
 * Gives each object an identifier, a last-modified time and a PropertyChangeSupport subclass that
 * can re-fire named property changes on other objects. Changes flow from firePropertyChange to the
 * support's listeners. A forwarder registered by forwardChanges is one of those listeners; it
 * fires the same name and values on the target's support, whose listeners then see the target as
 * the source. The support object is created once, in the constructor, and is also the object's
 * lock.
 */
package tv.selridor.ptools.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import tv.selridor.ptools.data.pHasID;

/**
 * Base of the objects that have an identifier, send their property changes to listeners and know
 * when they were last updated. The change support also serves as the lock of the object's own
 * data (getChangeSupportLock).
 */
public class pChangeSupportHost implements pHasChangeSupport, pHasID, pHasLastModified {
    /**
     * Property change support that can forward the changes of a property to other objects, e.g.
     * the status of a task to its library.
     */
    public static class pChangeSupport extends PropertyChangeSupport {
        private static final long serialVersionUID = 1L;

        /**
         * One forwarding listener per property name and target.
         */
        private final ArrayList<pForwarder> m_forwarders = new ArrayList<pForwarder>(1);

        public pChangeSupport(Object p_source) {
            super(p_source);
        }

        /**
         * From now on each change of the property p_name is fired again by p_target's change
         * support, with the same name and values.
         */
        public void forwardChanges(String p_name, pHasChangeSupport p_target) {
            pForwarder i_forwarder = new pForwarder(p_name, p_target);
            synchronized (m_forwarders) {
                // Calling this twice for the same name and target adds two forwarders, so each
                // change reaches the target twice until both are stopped.
                m_forwarders.add(i_forwarder);
            }
            addPropertyChangeListener(p_name, i_forwarder);
        }

        /**
         * Ends a forwarding set by forwardChanges(p_name, p_target).
         */
        public void stopForwardChanges(String p_name, pHasChangeSupport p_target) {
            pForwarder i_found = null;
            synchronized (m_forwarders) {
                for (int i = 0; i < m_forwarders.size(); i++) {
                    pForwarder i_forwarder = m_forwarders.get(i);
                    // The target is matched by identity and the name by equals; only the first
                    // match is removed per call.
                    if (i_forwarder.m_target == p_target && i_forwarder.m_name.equals(p_name)) {
                        i_found = m_forwarders.remove(i);
                        break;
                    }
                }
            }
            if (i_found != null) {
                // The listener is removed after the list lock is released, so no lock is held
                // while calling into PropertyChangeSupport.
                removePropertyChangeListener(p_name, i_found);
            }
        }

        private static class pForwarder implements PropertyChangeListener {
            private final String m_name;

            private final pHasChangeSupport m_target;

            pForwarder(String p_name, pHasChangeSupport p_target) {
                m_name = p_name;
                m_target = p_target;
            }

            public void propertyChange(PropertyChangeEvent p_event) {
                // The target's support drops the event when the old and new values are equal and
                // not null, as for any firePropertyChange.
                m_target.getChangeSupport().firePropertyChange(p_event.getPropertyName(), p_event.getOldValue(), p_event.getNewValue());
            }
        }
    }

    private final String m_id;

    private final pChangeSupport m_change_support;

    /**
     * Volatile, so a time set by updated() on one thread is read by others without a lock; it
     * starts at construction time.
     */
    private volatile long m_lastmodified = System.currentTimeMillis();

    public pChangeSupportHost(String p_id) {
        m_id = p_id;
        m_change_support = new pChangeSupport(this);
    }

    public String getID() {
        return m_id;
    }

    public long lastModified() {
        return m_lastmodified;
    }

    /**
     * Marks a change of the object now.
     */
    public void updated() {
        m_lastmodified = System.currentTimeMillis();
    }

    /**
     * Marks a change now without calling an overridden updated().
     */
    protected final void touch() {
        // Because it is final, touch always sets the time, even where a subclass gives updated()
        // more work.
        m_lastmodified = System.currentTimeMillis();
    }

    public pChangeSupport getChangeSupport() {
        return m_change_support;
    }

    /**
     * The lock that guards the object's own values (the same for the object's whole life).
     */
    public Object getChangeSupportLock() {
        return m_change_support;
    }

    /**
     * Tells the listeners of p_name (and of all properties) that it changed. As with
     * PropertyChangeSupport, nothing is sent when both values are equal and not null.
     */
    public void firePropertyChange(String p_name, Object p_old_value, Object p_new_value) {
        m_change_support.firePropertyChange(p_name, p_old_value, p_new_value);
    }

    public void addPropertyChangeListener(String p_name, PropertyChangeListener p_listener) {
        m_change_support.addPropertyChangeListener(p_name, p_listener);
    }

    public void removePropertyChangeListener(String p_name, PropertyChangeListener p_listener) {
        m_change_support.removePropertyChangeListener(p_name, p_listener);
    }
}
