/*
 * Keeps values under keys in an access-ordered map and adds each entry's given byte size to a
 * running total. shrink holds that total under the maximum by dropping the least recently used
 * unlocked entries. get checks each hit against its put time and isObsolete, hands obsolete values
 * out through an optional array, and may drop them. lock and unlock keep a per-owner count on each
 * node that shields it from shrink and from obsolete removal, and put carries a replaced entry's
 * locks over to its successor. Every public method synchronizes on the cache, so nodes, total and
 * flags change only under that lock.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;

/**
 * A keyed cache of objects. Each entry remembers when it was put and its size in bytes (as given
 * by the caller), and can be locked by owners (lock / unlock, counted per owner). When a maximum
 * size is set, the least recently used entries that no one locks are dropped to stay under it.
 * An entry is obsolete when isObsolete says so (by default: the key is a pHasLastModified that
 * changed after the entry was put), or older than the time given to get; get answers null for an
 * obsolete entry, which is dropped when removeObsoleteObjects() is on and no one locks it.
 * When setRemoveUnlockedObjects is on, an entry is dropped as soon as its last lock goes.
 * getDefaultInstance() is the cache where named caches are registered.
 */
public class pObjectCache implements pString.pHasJSONString {
    /**
     * An entry of the cache.
     */
    public static class pObjectCacheNode {
        private final Object m_value;

        /**
         * Put time from System.currentTimeMillis, compared with lastModified values and with the
         * bound given to get.
         */
        private final long m_time;

        /**
         * Never negative, since put clamps it; m_size_bytes is the sum of these over all entries.
         */
        private final long m_size;

        /**
         * Locks per owner; the values always add up to m_lock_count, which lock and unlock change
         * in step with them.
         */
        private final HashMap<Object, Integer> m_locks = new HashMap<Object, Integer>(1);

        /**
         * Zero means shrink and obsolete removal may drop the entry.
         */
        private int m_lock_count;

        pObjectCacheNode(Object p_value, long p_time, long p_size) {
            m_value = p_value;
            m_time = p_time;
            m_size = p_size;
        }

        public Object getValue() {
            return m_value;
        }
    }

    private static pObjectCache m_default_instance;

    private final String m_id;

    private final String m_name;

    /**
     * In access order: the first entry is the least recently used.
     */
    private final LinkedHashMap<Object, pObjectCacheNode> m_nodes = new LinkedHashMap<Object, pObjectCacheNode>(16, 0.75f, true);

    /**
     * Sum of the sizes of all entries, kept in step by put, removeNode and clear.
     */
    private long m_size_bytes;

    /**
     * 0 or less means no limit, and shrink then returns at once.
     */
    private long m_max_size_bytes;

    private boolean m_flag_remove_obsolete;

    private boolean m_flag_remove_unlocked;

    /**
     * @param p_name what the cache holds, for traces and views
     */
    public pObjectCache(String p_id, String p_name) {
        m_id = p_id;
        m_name = p_name;
    }

    /**
     * The cache that holds the named caches of the program.
     */
    public static synchronized pObjectCache getDefaultInstance() {
        // Made on the first call under the class lock, so concurrent first callers share one
        // instance.
        if (m_default_instance == null) {
            m_default_instance = new pObjectCache("default", "Caches");
        }
        return m_default_instance;
    }

    public String getID() {
        return m_id;
    }

    public synchronized void setRemoveObsoleteObjects(boolean p_set) {
        m_flag_remove_obsolete = p_set;
    }

    public synchronized boolean removeObsoleteObjects() {
        return m_flag_remove_obsolete;
    }

    public synchronized void setRemoveUnlockedObjects(boolean p_set) {
        m_flag_remove_unlocked = p_set;
    }

    /**
     * Sets the most bytes the entries may take together (0 or less for no limit), dropping
     * entries to get under it.
     */
    public synchronized void setMaxSizeBytes(long p_max) {
        m_max_size_bytes = p_max;
        // Passing null spares no entry, since no key equals null.
        shrink(null);
    }

    /**
     * Whether the entry p_node, found under p_key, is out of date: by default when p_key is a
     * pHasLastModified changed after the entry was put.
     */
    protected boolean isObsolete(pObjectCacheNode p_node, Object p_key) {
        // Only a strictly later change counts: a change in the same millisecond as the put leaves
        // the entry valid.
        return (p_key instanceof pHasLastModified) && (((pHasLastModified) p_key).lastModified() > p_node.m_time);
    }

    public synchronized Object get(Object p_key) {
        return get(p_key, null);
    }

    /**
     * @param p_obsolete_recipient when not null, receives at index 0 the value of an obsolete
     *            entry
     * @return the value, or null when there is none or it is obsolete
     */
    public synchronized Object get(Object p_key, Object[] p_obsolete_recipient) {
        // Long.MIN_VALUE makes the time bound never apply, so only isObsolete decides.
        return get(p_key, Long.MIN_VALUE, p_obsolete_recipient);
    }

    /**
     * As get(p_key, p_obsolete_recipient), an entry put before p_lastmodified being obsolete too.
     */
    public synchronized Object get(Object p_key, long p_lastmodified, Object[] p_obsolete_recipient) {
        // Reading from the access-ordered map marks the entry as used, even when it turns out
        // obsolete; lock and unlock read the same way.
        pObjectCacheNode i_node = m_nodes.get(p_key);
        if (i_node == null) {
            return null;
        }
        // Example: an entry put at time 1000 and read with p_lastmodified 1500 is obsolete since
        // 1000 < 1500; read with 900 it is kept unless isObsolete says otherwise.
        if (i_node.m_time < p_lastmodified || isObsolete(i_node, p_key)) {
            if (p_obsolete_recipient != null && p_obsolete_recipient.length > 0) {
                p_obsolete_recipient[0] = i_node.m_value;
            }
            // A locked obsolete entry stays for its owners, yet get still answers null for it.
            if (removeObsoleteObjects() && i_node.m_lock_count == 0) {
                removeNode(p_key);
            }
            return null;
        }
        return i_node.m_value;
    }

    public synchronized void put(Object p_key, Object p_value) {
        put(p_key, p_value, 0);
    }

    /**
     * Puts p_value under p_key, p_size bytes large; the locks of the key are kept.
     */
    public synchronized void put(Object p_key, Object p_value, int p_size) {
        // Negative sizes count as 0, and an entry of size 0 never adds to the total, so it never
        // pushes the cache over its maximum.
        pObjectCacheNode i_node = new pObjectCacheNode(p_value, System.currentTimeMillis(), Math.max(p_size, 0));
        // Replacing an existing key also moves it to the most recently used end.
        pObjectCacheNode i_old = m_nodes.put(p_key, i_node);
        if (i_old != null) {
            // The old size comes off before the new one goes on, so the total counts the key once.
            m_size_bytes -= i_old.m_size;
            i_node.m_locks.putAll(i_old.m_locks);
            i_node.m_lock_count = i_old.m_lock_count;
        }
        m_size_bytes += i_node.m_size;
        // The key just put is spared so the new entry is not dropped at once.
        shrink(p_key);
    }

    /**
     * Adds a lock of p_owner on the entry of p_key (an owner may lock several times); nothing
     * happens when there is no such entry.
     */
    public synchronized void lock(Object p_key, Object p_owner) {
        pObjectCacheNode i_node = m_nodes.get(p_key);
        if (i_node != null) {
            Integer i_count = i_node.m_locks.get(p_owner);
            // An owner that locks twice must unlock twice before its locks are gone.
            i_node.m_locks.put(p_owner, (i_count == null) ? 1 : i_count + 1);
            i_node.m_lock_count++;
        }
    }

    /**
     * Takes one lock of p_owner off the entry of p_key.
     *
     * @return the number of locks left on the entry (0 when there is no entry)
     */
    public synchronized int unlock(Object p_key, Object p_owner) {
        pObjectCacheNode i_node = m_nodes.get(p_key);
        if (i_node == null) {
            return 0;
        }
        Integer i_count = i_node.m_locks.get(p_owner);
        // An owner without a lock on the entry changes no count.
        if (i_count != null) {
            if (i_count > 1) {
                i_node.m_locks.put(p_owner, i_count - 1);
            } else {
                i_node.m_locks.remove(p_owner);
            }
            i_node.m_lock_count--;
        }
        // With the flag on, any call that leaves the count at 0 drops the entry, whether or not
        // p_owner held a lock.
        if (i_node.m_lock_count == 0 && m_flag_remove_unlocked) {
            removeNode(p_key);
        }
        // After a drop, the detached node still answers its count, 0.
        return i_node.m_lock_count;
    }

    /**
     * @return the value that was under p_key, or null
     */
    public synchronized Object remove(Object p_key) {
        pObjectCacheNode i_node = removeNode(p_key);
        return (i_node == null) ? null : i_node.m_value;
    }

    /**
     * @return a copy of the keys
     */
    public synchronized Set<Object> keySet() {
        // A copy, so callers may iterate while the cache changes; copying reads no entry and
        // leaves the use order as it is.
        return new LinkedHashSet<Object>(m_nodes.keySet());
    }

    public synchronized void clear() {
        // Locked entries go too, which shrink and get never drop.
        m_nodes.clear();
        m_size_bytes = 0L;
    }

    private pObjectCacheNode removeNode(Object p_key) {
        pObjectCacheNode i_node = m_nodes.remove(p_key);
        if (i_node != null) {
            m_size_bytes -= i_node.m_size;
        }
        return i_node;
    }

    /**
     * Drops the least recently used unlocked entries, except that of p_keep, while the entries
     * take more than the maximum size.
     */
    private void shrink(Object p_keep) {
        // Without a limit, or when already under it, there is nothing to do.
        if (m_max_size_bytes <= 0L || m_size_bytes <= m_max_size_bytes) {
            return;
        }
        // Keys are gathered first and removed afterwards through removeNode, which also lowers
        // m_size_bytes; removing inside the loop would break the iterator.
        ArrayList<Object> i_keys = new ArrayList<Object>();
        long i_size = m_size_bytes;
        // The walk runs from least to most recently used and stops once the projected size i_size
        // is at most the maximum. Example: maximum 100, A of 40 (oldest), B of 50 and a newly put
        // C of 30 make 120; A is taken, i_size falls to 80, and only A is dropped. When the rest
        // are locked or kept, the loop ends with the total still above the maximum.
        for (Iterator<Map.Entry<Object, pObjectCacheNode>> i = m_nodes.entrySet().iterator(); i.hasNext() && i_size > m_max_size_bytes;) {
            Map.Entry<Object, pObjectCacheNode> i_entry = i.next();
            // equals is called on the map's key, so p_keep may be null.
            if (i_entry.getValue().m_lock_count == 0 && !i_entry.getKey().equals(p_keep)) {
                i_keys.add(i_entry.getKey());
                i_size -= i_entry.getValue().m_size;
            }
        }
        for (Object i_key : i_keys) {
            removeNode(i_key);
        }
    }

    public synchronized String toJSONString() {
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        append(i_result);
        return i_result.toJSONString();
    }

    /**
     * Adds the cache's id, name, sizes and entries (key, locks, size).
     */
    public synchronized void append(pJSONObjectBuilder p_builder) {
        // Keys are written through String.valueOf, so any object serves as a key in the view.
        p_builder.addMember("id", m_id);
        p_builder.addMember("name", m_name);
        p_builder.addMember("count", m_nodes.size());
        p_builder.addMember("size", m_size_bytes);
        p_builder.addMember("max_size", m_max_size_bytes);
        // Entries appear in use order, least recently used first; iterating the entry set does not
        // change that order.
        p_builder.addArray("objects");
        for (Map.Entry<Object, pObjectCacheNode> i_entry : m_nodes.entrySet()) {
            p_builder.addArrayObject();
            p_builder.addMember("key", String.valueOf(i_entry.getKey()));
            p_builder.addMember("locks", i_entry.getValue().m_lock_count);
            p_builder.addMember("size", i_entry.getValue().m_size);
            p_builder.closeObject();
        }
        p_builder.closeArray();
    }

    public synchronized String toString() {
        int i_locks = 0;
        // Sums the lock counts of all entries for the one-line summary.
        for (pObjectCacheNode i_node : m_nodes.values()) {
            i_locks += i_node.m_lock_count;
        }
        return m_name + " (" + m_nodes.size() + " object(s), " + i_locks + " lock(s))";
    }
}
