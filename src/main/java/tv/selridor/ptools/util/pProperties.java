/*
 * Extends java.util.Properties so that setProperty and remove report each real change to
 * PropertyChangeListeners and stamp its time, which lastModified returns. setProperty with a null
 * value routes to remove, and both end in changed, which subclasses can override to react as well.
 * The multi-part getProperty overloads only build a key and defer to Properties.
 */
package tv.selridor.ptools.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Properties;

/**
 * A java.util.Properties that tells listeners about each change, knows when it was last changed,
 * treats a null value as a removal, and reads keys built from several parts.
 */
public class pProperties extends Properties {
    private static final long serialVersionUID = 1L;

    private final PropertyChangeSupport m_support = new PropertyChangeSupport(this);

    /**
     * volatile, so a time written by the thread that changes the store is seen by any reader; it
     * starts at construction time.
     */
    private volatile long m_last_modified = System.currentTimeMillis();

    public pProperties() {
    }

    /**
     * Sets a value; a null value removes the key. Listeners are told after the change, outside
     * any lock.
     */
    @Override
    public Object setProperty(String p_key, String p_value) {
        if (p_value == null) {
            // Removal goes through remove so the listeners hear it as a change to null.
            return remove(p_key);
        }
        Object i_old = super.setProperty(p_key, p_value);
        // Setting the same value again leaves the time and the listeners untouched.
        if (!p_value.equals(i_old)) {
            changed(p_key, i_old, p_value);
        }
        return i_old;
    }

    public Object setProperty(String p_key, boolean p_value) {
        // Stored as the text true or false.
        return setProperty(p_key, Boolean.toString(p_value));
    }

    /**
     * Sets the value of a property under the key that the property reads it from.
     */
    public Object setProperty(pProperty p_property, String p_value) {
        return setProperty(p_property.getKey(null), p_value);
    }

    @Override
    public Object remove(Object p_key) {
        Object i_old = super.remove(p_key);
        if (i_old != null) {
            // Only a key that was present counts as a change; removing a missing key fires
            // nothing.
            changed(String.valueOf(p_key), i_old, null);
        }
        return i_old;
    }

    /**
     * The value of the key p_prefix + p_name + p_suffix.
     */
    public String getProperty(String p_prefix, String p_name, String p_suffix, String p_default) {
        // Example: "db.", "main", ".url" read the key db.main.url.
        return getProperty(p_prefix.concat(p_name).concat(p_suffix), p_default);
    }

    /**
     * The value of the key p_prefix + p_name[p_start, p_end) + p_suffix.
     */
    public String getProperty(String p_prefix, String p_name, int p_start, int p_end, String p_suffix, String p_default) {
        // Example: prefix "a.", name "xyz", range 1 to 3 and suffix ".b" read a.yz.b; a range
        // outside p_name throws IndexOutOfBoundsException.
        return getProperty(new StringBuilder(p_prefix.length() + (p_end - p_start) + p_suffix.length()).append(p_prefix)
                .append(p_name, p_start, p_end).append(p_suffix).toString(), p_default);
    }

    /**
     * The time of the last change, in milliseconds.
     */
    public long lastModified() {
        return m_last_modified;
    }

    protected void setLastModified(long p_time) {
        m_last_modified = p_time;
    }

    public void addPropertyChangeListener(PropertyChangeListener p_listener) {
        m_support.addPropertyChangeListener(p_listener);
    }

    public void addPropertyChangeListener(String p_key, PropertyChangeListener p_listener) {
        m_support.addPropertyChangeListener(p_key, p_listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener p_listener) {
        m_support.removePropertyChangeListener(p_listener);
    }

    public void removePropertyChangeListener(String p_key, PropertyChangeListener p_listener) {
        m_support.removePropertyChangeListener(p_key, p_listener);
    }

    /**
     * Called after each change of a key (p_key null when the whole content changed). Tells the
     * listeners.
     */
    protected void changed(String p_key, Object p_old, Object p_new) {
        // The time is set before firing, so listeners that call lastModified see this change.
        m_last_modified = System.currentTimeMillis();
        // PropertyChangeSupport fires nothing when old and new are equal and not null.
        m_support.firePropertyChange(p_key, p_old, p_new);
    }
}
