/*
 * Base document holding an id, two concurrent value maps and a 64-bit word of flags. getValue
 * reads the lasting values first and falls back to the temporary ones, which putTempValue fills
 * and clearTempValues or dispose drops. Flag indexes are handed out globally by
 * reserveInternalFlagIndex, so every document uses the same bit for the same purpose. The first
 * index reserved marks a document still being constructed, which isInitializing checks and then
 * clears. clone copies the maps and the flags, so the original and the clone change independently.
 */
package tv.selridor.fwrk.document;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasValues;

/**
 * Base of the framework's documents: an object with an id, a map of named values, temporary
 * values (derived data that clearTempValues() drops so that it is derived again), internal
 * flags and property change listeners. A document can be cloned: the clone gets its own copies of
 * the values and flags.
 */
public class pDocument extends pChangeSupportHost implements pHasValues, Cloneable {
    /**
     * The next free index of the internal flags (at most 64, one bit each).
     */
    private static final AtomicInteger FLAG_NEXT_INDEX = new AtomicInteger();

    /**
     * Set while the document is being built (see isInitializing()).
     */
    private static final int FLAG_INITIALIZING_INDEX = reserveInternalFlagIndex();

    private String m_id;

    private ConcurrentHashMap<String, Object> m_values = new ConcurrentHashMap<String, Object>();

    private ConcurrentHashMap<String, Object> m_temp_values = new ConcurrentHashMap<String, Object>();

    /**
     * Starts with the initializing bit set; isInitializing clears it the first time it finds no
     * constructor running.
     */
    private AtomicLong m_flags = new AtomicLong(1L << FLAG_INITIALIZING_INDEX);

    public pDocument(String p_id) {
        super(p_id);
        m_id = p_id;
    }

    /**
     * Reserves an index for getInternalFlag and setInternalFlag; each class that needs a flag
     * reserves its index once, when it is initialized.
     */
    public static int reserveInternalFlagIndex() {
        final int i_index = FLAG_NEXT_INDEX.getAndIncrement();
        // Index 64 would shift 1L by 64 bits, which Java reduces to a shift of 0, so bit 0 would
        // be reused. The counter keeps advancing, so every later call fails too.
        if (i_index >= Long.SIZE) {
            throw new IllegalStateException("No internal document flag left");
        }
        return i_index;
    }

    public boolean getInternalFlag(int p_index) {
        return (m_flags.get() & (1L << p_index)) != 0L;
    }

    public void setInternalFlag(int p_index, boolean p_set) {
        final long i_bit = 1L << p_index;
        if (p_set) {
            // getAndUpdate retries the lambda until its result is stored atomically, so concurrent
            // changes to different flags are not lost.
            m_flags.getAndUpdate(v -> v | i_bit);
        } else {
            m_flags.getAndUpdate(v -> v & ~i_bit);
        }
    }

    /**
     * True while a constructor of this document is still running (in the thread that builds it):
     * changes made then are part of building the document, not changes to report.
     */
    public boolean isInitializing() {
        if (!getInternalFlag(FLAG_INITIALIZING_INDEX)) {
            return false;
        }
        final Class<?> i_class = getClass();
        // Walks the current thread's stack for a constructor of a pDocument class that this
        // object's class is or extends. For example, a subclass that puts values from its own
        // constructor finds its own "<init>" frame.
        final boolean i_building = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(
                s -> s.anyMatch(f -> "<init>".equals(f.getMethodName()) && f.getDeclaringClass().isAssignableFrom(i_class)
                        && pDocument.class.isAssignableFrom(f.getDeclaringClass())));
        if (!i_building) {
            // Once no constructor is found, the flag stays cleared, so later calls return false
            // without walking the stack.
            setInternalFlag(FLAG_INITIALIZING_INDEX, false);
        }
        return i_building;
    }

    @Override
    public String getID() {
        return m_id;
    }

    public void setID(String p_id) {
        m_id = p_id;
    }

    /**
     * The value named p_name, or else the temporary value of that name, or null.
     */
    public Object getValue(CharSequence p_name) {
        final String i_name = p_name.toString();
        final Object i_value = m_values.get(i_name);
        // A lasting value hides a temporary value of the same name.
        return i_value != null ? i_value : m_temp_values.get(i_name);
    }

    /**
     * Sets the value p_name (null removes it) and returns the value it had.
     */
    public Object putValue(String p_name, Object p_value) {
        // ConcurrentHashMap accepts no null values, so null means removal here; the previous value
        // is returned in both cases.
        return p_value != null ? m_values.put(p_name, p_value) : m_values.remove(p_name);
    }

    /**
     * Sets a temporary value (null removes it): data derived from the document, kept until
     * clearTempValues().
     */
    protected Object putTempValue(String p_name, Object p_value) {
        return p_value != null ? m_temp_values.put(p_name, p_value) : m_temp_values.remove(p_name);
    }

    public void clearTempValues() {
        m_temp_values.clear();
    }

    /**
     * Drops the derived data. The values stay: the document may still be listed elsewhere.
     */
    public void dispose() {
        clearTempValues();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        final pDocument i_clone = (pDocument) super.clone();
        i_clone.m_values = new ConcurrentHashMap<String, Object>(m_values);
        i_clone.m_temp_values = new ConcurrentHashMap<String, Object>(m_temp_values);
        // The clone starts with its initializing bit cleared, so its isInitializing returns false
        // at once without walking the stack.
        i_clone.m_flags = new AtomicLong(m_flags.get() & ~(1L << FLAG_INITIALIZING_INDEX));
        return i_clone;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + m_id + "]";
    }
}
