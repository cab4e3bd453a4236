/*
 * Base object holding a changeable identifier plus up to 64 boolean flags packed into one atomic
 * long. Flag indexes come from a single static counter shared by every subclass, so each index is
 * unique across all of them, and 64 is the total for the whole program. Only updated() is left for
 * subclasses to override.
 */
package tv.selridor.ptools.data;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An object that keeps its identifier; subclasses may change it, keep internal flags (one bit
 * each, at indexes that they reserve once) and hear of their own changes through updated().
 */
public class pDefaultHasID implements pHasID {
    /**
     * The identifier that stands for any identifier, e.g. in "server.(*).port".
     */
    public static final String DEFAULT_STAR = "*";

    /**
     * The next free index of the internal flags (at most 64).
     */
    private static final AtomicInteger FLAG_NEXT_INDEX = new AtomicInteger();

    /**
     * The field is volatile so that an id changed by changeID() is seen by other threads.
     */
    private volatile String m_id;

    /**
     * Bit i holds the flag with index i.
     */
    private final AtomicLong m_flags = new AtomicLong();

    public pDefaultHasID(String p_id) {
        m_id = p_id;
    }

    public String getID() {
        return m_id;
    }

    protected void changeID(String p_id) {
        m_id = p_id;
    }

    /**
     * Reserves an index for getInternalFlag and setInternalFlag; a class that needs a flag
     * reserves its index once, when it is initialized.
     */
    protected static int reserveInternalFlagIndex() {
        // getAndIncrement gives concurrent callers distinct indexes; once 64 have been handed out,
        // every later call throws.
        final int i_index = FLAG_NEXT_INDEX.getAndIncrement();
        if (i_index >= Long.SIZE) {
            throw new IllegalStateException("No internal flag index left");
        }
        return i_index;
    }

    protected boolean getInternalFlag(int p_index) {
        // Example: index 3 tests the mask 8. An index of 64 or more would wrap around in the
        // shift, which the reservation limit prevents.
        return (m_flags.get() & (1L << p_index)) != 0L;
    }

    protected void setInternalFlag(int p_index, boolean p_set) {
        final long i_bit = 1L << p_index;
        if (p_set) {
            // The atomic update keeps concurrent changes to different bits from overwriting each
            // other.
            m_flags.getAndUpdate(v -> v | i_bit);
        } else {
            m_flags.getAndUpdate(v -> v & ~i_bit);
        }
    }

    /**
     * Called when this object changed; a subclass that keeps the time of its last change or
     * tells others of it overrides this (the identifier alone has nothing to record).
     */
    protected void updated() {
    }
}
