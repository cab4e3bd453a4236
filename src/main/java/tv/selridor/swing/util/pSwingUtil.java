/*
 * Holds two shared building blocks and a thin subclass. pRunnable is a task whose input array is
 * fixed at construction, whose outputs grow by index, and whose named values mirror every named
 * property change fired through its change support. pDefaultSimpleList keeps its elements in an
 * ArrayList guarded by its own monitor and its named values and flag bits under the change-support
 * lock, and it always fires listener events after leaving the element lock. Both offer dispose to
 * let go of what they hold.
 */
package tv.selridor.swing.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasEndTime;
import tv.selridor.ptools.util.pHasStartTime;
import tv.selridor.ptools.util.pHasTitle;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pObject;

/**
 * The lists and tasks that the user interface layer and the library share. Nothing here shows a
 * window.
 */
public final class pSwingUtil {
    /**
     * A task: a Runnable that carries its input data (getData), its output data (by index), a
     * title, start and end times and named values. A property change fired through its change
     * support (e.g. "notify.status") is also kept as the value of that name, so that the task's
     * current status can be read with getValue.
     */
    public abstract static class pRunnable extends pChangeSupportHost implements Runnable, pHasValues, pHasTitle,
            pHasStartTime, pHasEndTime, pObject.pCanDispose {
        /**
         * Tells that a task failed, e.g. to those waiting for its output.
         */
        public static class pExecutionFailure extends RuntimeException {
            private static final long serialVersionUID = 1L;

            public pExecutionFailure(String p_message, Throwable p_cause) {
                super(p_message, p_cause);
            }
        }

        /**
         * Shared empty array for a task without outputs; it has length 0, so setOutputData(int)
         * always copies before writing and never writes into it.
         */
        private static final Object[] NO_DATA = new Object[0];

        private final Object[] m_data_input;

        /**
         * Guarded by the task's own monitor; replaced on growth rather than resized in place.
         */
        private Object[] m_data_output = NO_DATA;

        /**
         * Guarded by its own monitor, not the task's, so reading or putting values never waits on
         * a thread that is setting outputs.
         */
        private final HashMap<String, Object> m_values = new HashMap<String, Object>(4);

        /**
         * The title and the times are volatile and read without a lock, so a value set on one
         * thread is seen by the others.
         */
        private volatile String m_title;

        private volatile long m_time_start;

        private volatile long m_time_end;

        /**
         * A task with a new random ID.
         */
        public pRunnable(Object[] p_data) {
            this(UUID.randomUUID().toString(), p_data);
        }

        public pRunnable(String p_id, Object[] p_data) {
            super(p_id);
            m_data_input = p_data;
            // The listener copies each named property change into the values: firing
            // "notify.status" with "50%" makes getValue("notify.status") return "50%". A null new
            // value removes the name through putValue, and an event with a null property name is
            // skipped.
            getChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent p_event) {
                    if (p_event.getPropertyName() != null) {
                        putValue(p_event.getPropertyName(), p_event.getNewValue());
                    }
                }
            });
        }

        /**
         * @return the input data given to the constructor (may be null)
         */
        public Object[] getData() {
            return m_data_input;
        }

        public Object getData(int p_index) {
            // Throws when the task has no input array or the index is out of range, unlike
            // getOutputData.
            return m_data_input[p_index];
        }

        /**
         * @return the input data given to the constructor, as one object
         */
        public Object getInputData() {
            return m_data_input;
        }

        /**
         * @return the output at p_index, or null when none was set there
         */
        public synchronized Object getOutputData(int p_index) {
            // Any index outside the array, negative ones included, gives null instead of throwing.
            return (p_index >= 0 && p_index < m_data_output.length) ? m_data_output[p_index] : null;
        }

        /**
         * Sets the output at index 0.
         */
        public void setOutputData(Object p_data) {
            setOutputData(0, p_data);
        }

        public synchronized void setOutputData(int p_index, Object p_data) {
            if (p_index >= m_data_output.length) {
                // Grows to exactly p_index + 1 slots with the gap filled by null: setting index 3
                // on an empty task gives a length-4 array whose slots 0 to 2 read as null. A
                // negative index throws at the array store below.
                m_data_output = Arrays.copyOf(m_data_output, p_index + 1);
            }
            m_data_output[p_index] = p_data;
        }

        /**
         * Replaces all outputs (index i takes p_data[i]).
         */
        public synchronized void setOutputData(Object[] p_data) {
            // Cloning keeps later changes to the caller's array out of the task; null resets it to
            // no outputs.
            m_data_output = (p_data == null) ? NO_DATA : p_data.clone();
        }

        public String getTitle() {
            return m_title;
        }

        public void setTitle(String p_title) {
            m_title = p_title;
        }

        public long getStartTime() {
            return m_time_start;
        }

        public void setStartTime(long p_time) {
            m_time_start = p_time;
        }

        public long getEndTime() {
            return m_time_end;
        }

        public void setEndTime(long p_time) {
            m_time_end = p_time;
        }

        public Object getValue(String p_name) {
            return getValue((CharSequence) p_name);
        }

        public Object getValue(CharSequence p_name) {
            synchronized (m_values) {
                // As in the other value holders, the name is matched through its String form.
                return (p_name == null) ? null : m_values.get(p_name.toString());
            }
        }

        public Object putValue(String p_name, Object p_value) {
            synchronized (m_values) {
                // A null value removes the name instead of storing null.
                return (p_value == null) ? m_values.remove(p_name) : m_values.put(p_name, p_value);
            }
        }

        /**
         * Lets go of the values and outputs.
         */
        public void dispose() {
            // Values and outputs are dropped, but the input array and the mirroring listener stay,
            // so a property fired after dispose is stored again.
            synchronized (m_values) {
                m_values.clear();
            }
            setOutputData((Object[]) null);
        }
    }

    /**
     * A simple list kept in insertion order (duplicates allowed), which also keeps named values
     * (falling back to the values of m_data_metadata, which subclasses set) and internal flags
     * whose indexes subclasses reserve once (reserveInternalFlagIndex).
     */
    public static class pDefaultSimpleList<T> extends pBaseSimpleList<T> implements pSwingObject, pObject.pCanDispose {
        /**
         * One counter for the class and all its subclasses, since a static field is shared.
         * Indexes run from 0 to 63, one per bit of m_flags, and are never handed back.
         */
        private static int m_flags_next_index = 0;

        private final ArrayList<T> m_elements = new ArrayList<T>();

        /**
         * Created on the first non-null putValue and set to null by dispose; guarded by the
         * change-support lock.
         */
        private HashMap<String, Object> m_values;

        /**
         * Bit i holds internal flag i; read and written under the change-support lock.
         */
        private long m_flags;

        /**
         * Consulted by getValue for names the list itself does not hold.
         */
        protected pSwingObject m_data_metadata;

        public pDefaultSimpleList(String p_id) {
            super(p_id);
        }

        /**
         * Reserves the index of an internal flag, for all the instances of the caller's class.
         */
        protected static synchronized int reserveInternalFlagIndex() {
            // After 64 reservations (Long.SIZE) further calls fail. An index of 64 would otherwise
            // alias flag 0, because Java masks a long shift distance to six bits and 1L << 64
            // equals 1.
            if (m_flags_next_index >= Long.SIZE) {
                throw new IllegalStateException("No internal flag index left");
            }
            return m_flags_next_index++;
        }

        protected boolean getInternalFlag(int p_index) {
            synchronized (getChangeSupportLock()) {
                // For index 3 the mask is 1L << 3 = 8, so the flag reads true when that bit is
                // set.
                return (m_flags & (1L << p_index)) != 0L;
            }
        }

        protected void setInternalFlag(int p_index, boolean p_set) {
            synchronized (getChangeSupportLock()) {
                // Setting ORs the mask in and clearing ANDs its complement, so the other 63 flags
                // keep their values.
                m_flags = p_set ? (m_flags | (1L << p_index)) : (m_flags & ~(1L << p_index));
            }
        }

        public void addElement(T p_element) {
            addElement(p_element, false);
        }

        /**
         * Adds p_element at the end; with p_quiet the listeners are not told.
         */
        public void addElement(T p_element, boolean p_quiet) {
            synchronized (this) {
                // The change and touch() happen under the list's monitor, and the event is fired
                // after leaving it, so listeners run without holding the list lock.
                m_elements.add(p_element);
                touch();
            }
            if (!p_quiet) {
                fireAdded(p_element);
            }
        }

        /**
         * Removes the first element equal to p_element.
         *
         * @return whether there was one
         */
        public boolean removeElement(T p_element) {
            synchronized (this) {
                // ArrayList.remove(Object) removes only the first element that is equal by equals,
                // null included. Nothing is fired when none matches.
                if (!m_elements.remove(p_element)) {
                    return false;
                }
                touch();
            }
            fireRemoved(p_element);
            return true;
        }

        public void removeElementAt(int p_index) {
            T i_element;
            synchronized (this) {
                // An out-of-range index throws here, before touch and before any event.
                i_element = m_elements.remove(p_index);
                touch();
            }
            fireRemoved(i_element);
        }

        public synchronized T elementAt(int p_index) {
            return m_elements.get(p_index);
        }

        public synchronized boolean contains(Object p_element) {
            return m_elements.contains(p_element);
        }

        public synchronized void ensureCapacity(int p_capacity) {
            m_elements.ensureCapacity(p_capacity);
        }

        public synchronized int size() {
            return m_elements.size();
        }

        public synchronized Object[] getObjectList() {
            return m_elements.toArray();
        }

        /**
         * @return a copy of the elements, in the list's order
         */
        public synchronized List<T> values() {
            return new ArrayList<T>(m_elements);
        }

        /**
         * Removes all elements; the listeners hear cleared.
         */
        public void clear() {
            synchronized (this) {
                // An empty list returns at once and fires no cleared event.
                if (m_elements.isEmpty()) {
                    return;
                }
                m_elements.clear();
                touch();
            }
            fireCleared();
        }

        /**
         * Tells the listeners that p_element changed, when it is in the list.
         */
        public void updated2(T p_element) {
            synchronized (this) {
                // Membership is tested with equals; an element not in the list fires nothing.
                if (!m_elements.contains(p_element)) {
                    return;
                }
                touch();
            }
            fireUpdated(p_element);
        }

        /**
         * The value of that name, else that of the metadata object, else null.
         */
        public Object getValue(CharSequence p_name) {
            if (p_name == null) {
                return null;
            }
            Object i_result;
            synchronized (getChangeSupportLock()) {
                // The list's own values come first and hide a metadata value of the same name.
                i_result = (m_values == null) ? null : m_values.get(p_name.toString());
            }
            // The metadata field is read once into a local, so the null test and the call use the
            // same object even if dispose clears the field in between.
            pSwingObject i_metadata = m_data_metadata;
            return (i_result == null && i_metadata != null) ? i_metadata.getValue(p_name) : i_result;
        }

        public Object putValue(String p_name, Object p_value) {
            synchronized (getChangeSupportLock()) {
                if (p_value == null) {
                    return (m_values == null) ? null : m_values.remove(p_name);
                }
                // The map is only created when there is a value to store; removing from a list
                // without values returns null.
                if (m_values == null) {
                    m_values = new HashMap<String, Object>(4);
                }
                return m_values.put(p_name, p_value);
            }
        }

        /**
         * Lets go of the listeners, values and metadata (the elements stay: see clear).
         */
        public void dispose() {
            removeAllSimpleListListeners();
            synchronized (getChangeSupportLock()) {
                m_values = null;
            }
            m_data_metadata = null;
        }
    }

    /**
     * The keyed simple list of tv.selridor.ptools.util, for the user interface layer.
     */
    public static class pDefaultHashtableSimpleList<K, V> extends tv.selridor.ptools.util.pDefaultHashtableSimpleList<K, V> {
        /**
         * Only passes the initial capacity on to the ptools list of the same name.
         */
        public pDefaultHashtableSimpleList(int p_capacity) {
            super(p_capacity);
        }
    }

    private pSwingUtil() {
    }
}
