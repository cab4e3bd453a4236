/*
 * Defines a read-only map whose keys can be fetched by position, with two implementations. One
 * wraps a java.util.Map as a live view; the other joins two such maps so that the first shadows
 * the second. Positions follow the wrapped map's key iteration order, so they hold only while the
 * maps do not change. Index access walks the keys on every call, so listing all keys by index
 * takes quadratic time.
 */
package tv.selridor.ptools.util;

import java.util.Iterator;
import java.util.Map;

/**
 * Read-only views of maps, with keys that can be walked by index.
 */
public final class pMapUtil {
    /**
     * A map that can be read, not changed.
     */
    public interface pReadOnlyMap<K, V> {
        public V get(Object p_key);

        public int size();

        /**
         * @return the key at index p_index (0 to size() - 1)
         */
        public K getKey(int p_index);
    }

    /**
     * A live read-only view of a map (null stands for an empty map).
     */
    public static class pReadOnlyMap_Map<K, V> implements pReadOnlyMap<K, V> {
        private final Map<K, V> m_map;

        public pReadOnlyMap_Map(Map<K, V> p_map) {
            // The map is kept, not copied, so later changes to it show through the view.
            m_map = p_map;
        }

        public V get(Object p_key) {
            return (m_map == null) ? null : m_map.get(p_key);
        }

        public int size() {
            return (m_map == null) ? 0 : m_map.size();
        }

        public K getKey(int p_index) {
            if (m_map == null || p_index < 0 || p_index >= m_map.size()) {
                // A null map counts as empty, so any index throws here.
                throw new IndexOutOfBoundsException("Index: " + p_index + ", Size: " + size());
            }
            Iterator<K> i_keys = m_map.keySet().iterator();
            // Skips p_index keys, so each call costs time in proportion to the index.
            for (int i = 0; i < p_index; i++) {
                i_keys.next();
            }
            return i_keys.next();
        }
    }

    /**
     * A view of two read-only maps as one: a key's value is taken from the first map when it has
     * one there, else from the second; a key in both counts once. Either map may be null.
     */
    public static class pReadOnlyMap_pReadOnlyMap<K, V> implements pReadOnlyMap<K, V> {
        private final pReadOnlyMap<K, V> m_first;

        private final pReadOnlyMap<K, V> m_second;

        public pReadOnlyMap_pReadOnlyMap(pReadOnlyMap<K, V> p_first, pReadOnlyMap<K, V> p_second) {
            m_first = p_first;
            m_second = p_second;
        }

        public V get(Object p_key) {
            V i_value = (m_first == null) ? null : m_first.get(p_key);
            // A null value in the first map counts as no value, so the key is then looked up in
            // the second map.
            return (i_value != null || m_second == null) ? i_value : m_second.get(p_key);
        }

        public int size() {
            int i_size = (m_first == null) ? 0 : m_first.size();
            if (m_second != null) {
                for (int i = 0, n = m_second.size(); i < n; i++) {
                    // inFirst scans the first map, so computing the size takes one such scan per
                    // key of the second map.
                    if (!inFirst(m_second.getKey(i))) {
                        i_size++;
                    }
                }
            }
            return i_size;
        }

        /**
         * The keys of the first map, then those of the second that the first does not have.
         */
        public K getKey(int p_index) {
            int i_first = (m_first == null) ? 0 : m_first.size();
            if (p_index >= 0 && p_index < i_first) {
                return m_first.getKey(p_index);
            }
            int i_index = p_index - i_first;
            if (m_second != null && i_index >= 0) {
                for (int i = 0, n = m_second.size(); i < n; i++) {
                    K i_key = m_second.getKey(i);
                    // i_index counts down only on keys that the first map lacks. With first [a, b]
                    // and second [b, c], getKey(2) gives c: b is skipped, and c is reached with
                    // i_index at 0.
                    if (!inFirst(i_key) && i_index-- == 0) {
                        return i_key;
                    }
                }
            }
            // Negative indices also end here, since both branches need a non-negative index.
            throw new IndexOutOfBoundsException("Index: " + p_index + ", Size: " + size());
        }

        private boolean inFirst(K p_key) {
            if (m_first == null) {
                return false;
            }
            for (int i = 0, n = m_first.size(); i < n; i++) {
                if (m_first.getKey(i).equals(p_key)) {
                    return true;
                }
            }
            return false;
        }
    }

    private pMapUtil() {
    }
}
