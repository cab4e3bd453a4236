/*
 * Keeps elements in a LinkedHashMap by key, which gives lookup and first-put order. Beside it, an
 * IdentityHashMap from element to key answers containsValue and updated without a scan. Every
 * change to the maps happens under the list's lock, and the listener calls and finalize come only
 * after the lock is left.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

/**
 * A simple list whose elements are kept under keys (e.g. documents by id), in the order they were
 * first put. Listeners hear of puts (added), of updated(value) and of removes; an element that
 * leaves the list without being handed back to the caller (clear, or a put that replaces it) is
 * passed to finalize(item) for subclasses to release it. remove(key) hands the element back to
 * the caller, who then owns it.
 */
public class pDefaultHashtableSimpleList<K, V> extends pBaseSimpleList<V> {
    /**
     * The entry that holds an element in the list.
     */
    protected class j_list_item {
        /**
         * The key is kept so that a removal can tell whether the element's entry in m_keys still
         * belongs to this item.
         */
        private final K m_key;

        private final V m_value;

        j_list_item(K p_key, V p_value) {
            m_key = p_key;
            m_value = p_value;
        }

        public V value() {
            return m_value;
        }
    }

    private final LinkedHashMap<K, j_list_item> m_items;

    /**
     * The keys of the elements by element identity, so that containsValue does not scan.
     */
    private final IdentityHashMap<Object, K> m_keys;

    public pDefaultHashtableSimpleList(int p_capacity) {
        super(null);
        // Math.max keeps a zero or negative capacity from making either map's constructor throw.
        m_items = new LinkedHashMap<K, j_list_item>(Math.max(p_capacity, 1));
        m_keys = new IdentityHashMap<Object, K>(Math.max(p_capacity, 1));
    }

    /**
     * Called when an element leaves the list without being handed back (see the class comment).
     * Subclasses release the element here.
     */
    protected void finalize(j_list_item p_item) {
        // the list itself holds nothing more of the item: releasing the element is left to
        // subclasses
    }

    public synchronized V get(Object p_key) {
        j_list_item i_item = m_items.get(p_key);
        return (i_item == null) ? null : i_item.m_value;
    }

    public synchronized boolean containsKey(Object p_key) {
        return m_items.containsKey(p_key);
    }

    public synchronized boolean containsValue(Object p_value) {
        return m_keys.containsKey(p_value);
    }

    /**
     * Puts p_value under p_key (a put of the element already there changes nothing).
     *
     * @return the element that was there before, or null
     */
    public V put(K p_key, V p_value) {
        j_list_item i_old;
        synchronized (this) {
            i_old = m_items.get(p_key);
            // A second put of the same element object under its key returns at once, with no
            // events and no finalize.
            if (i_old != null && i_old.m_value == p_value) {
                return p_value;
            }
            m_items.put(p_key, new j_list_item(p_key, p_value));
            // The same element may since have been put under another key, which then owns its
            // m_keys entry; only an entry still pointing at this item's key is dropped.
            if (i_old != null && m_keys.get(i_old.m_value) == i_old.m_key) {
                m_keys.remove(i_old.m_value);
            }
            m_keys.put(p_value, p_key);
            touch();
        }
        // The replaced element is announced as removed and passed to finalize before the new one
        // is announced as added.
        if (i_old != null) {
            fireRemoved(i_old.m_value);
            finalize(i_old);
        }
        fireAdded(p_value);
        return (i_old == null) ? null : i_old.m_value;
    }

    /**
     * Takes the element of p_key out of the list and hands it back.
     *
     * @return the element, or null when there was none
     */
    public V remove(Object p_key) {
        j_list_item i_old;
        synchronized (this) {
            i_old = m_items.remove(p_key);
            if (i_old == null) {
                return null;
            }
            if (m_keys.get(i_old.m_value) == i_old.m_key) {
                m_keys.remove(i_old.m_value);
            }
            touch();
        }
        // Unlike put and clear, no finalize follows, because the caller now owns the element.
        fireRemoved(i_old.m_value);
        return i_old.m_value;
    }

    /**
     * Removes all elements; each goes to finalize, then the listeners hear cleared.
     */
    public void clear() {
        ArrayList<j_list_item> i_items;
        synchronized (this) {
            // An empty list returns without touching or firing cleared.
            if (m_items.isEmpty()) {
                return;
            }
            // The items are copied before the maps are cleared, so finalize can run on every item
            // after the lock is released.
            i_items = new ArrayList<j_list_item>(m_items.values());
            m_items.clear();
            m_keys.clear();
            touch();
        }
        for (j_list_item i_item : i_items) {
            finalize(i_item);
        }
        fireCleared();
    }

    /**
     * Tells the listeners that p_value changed, when it is in the list.
     */
    public void updated(V p_value) {
        synchronized (this) {
            // Membership is tested by identity, so an equal but different object is ignored.
            if (!m_keys.containsKey(p_value)) {
                return;
            }
            touch();
        }
        fireUpdated(p_value);
    }

    public synchronized int size() {
        return m_items.size();
    }

    /**
     * @return a copy of the elements, in the order they were first put
     */
    public synchronized Collection<V> values() {
        // This is a copy, so the caller may iterate over it while other threads change the list.
        ArrayList<V> i_result = new ArrayList<V>(m_items.size());
        for (j_list_item i_item : m_items.values()) {
            i_result.add(i_item.m_value);
        }
        return i_result;
    }

    public synchronized Object[] getObjectList() {
        Object[] i_result = new Object[m_items.size()];
        int i = 0;
        for (j_list_item i_item : m_items.values()) {
            i_result[i++] = i_item.m_value;
        }
        return i_result;
    }
}
