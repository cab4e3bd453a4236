/*
 * Keeps key/value pairs in two parallel arrays, where entry i is m_keys[i] mapped to m_values[i]
 * and only the first m_size slots are in use. Every lookup is a linear scan with Objects.equals,
 * so null keys and null values are allowed. All public methods are synchronized on the map, and
 * put and remove keep the arrays packed in put order.
 */
package tv.selridor.ptools.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * A map for a few entries, kept in two arrays (less memory than a HashMap, a scan to find a
 * key), that can also find the key of a value.
 */
public class pSmallHashMap<K, V> {
    /**
     * Starts with 2 slots; put doubles both arrays when they are full, so the third entry grows
     * them to 4 and the fifth to 8.
     */
    private Object[] m_keys = new Object[2];

    private Object[] m_values = new Object[2];

    private int m_size;

    /**
     * Returns the index of the first equal key among the used slots, or -1; get, put and remove
     * all start here.
     */
    private int indexOfKey(Object p_key) {
        for (int i = 0; i < m_size; i++) {
            if (Objects.equals(m_keys[i], p_key)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized V get(Object p_key) {
        int i = indexOfKey(p_key);
        // A null result means either an absent key or a stored null value; the two cannot be told
        // apart from here.
        return (i < 0) ? null : (V) m_values[i];
    }

    /**
     * @return the first key (in the order of the puts) whose value equals p_value, or null
     */
    public synchronized K getKey(Object p_value) {
        for (int i = 0; i < m_size; i++) {
            if (Objects.equals(m_values[i], p_value)) {
                return (K) m_keys[i];
            }
        }
        return null;
    }

    /**
     * @return the value the key had before, or null
     */
    public synchronized V put(K p_key, V p_value) {
        int i = indexOfKey(p_key);
        if (i >= 0) {
            V i_old = (V) m_values[i];
            m_values[i] = p_value;
            return i_old;
        }
        if (m_size == m_keys.length) {
            m_keys = Arrays.copyOf(m_keys, m_size * 2);
            m_values = Arrays.copyOf(m_values, m_size * 2);
        }
        m_keys[m_size] = p_key;
        m_values[m_size] = p_value;
        m_size++;
        return null;
    }

    /**
     * @return the value the key had, or null
     */
    public synchronized V remove(Object p_key) {
        int i = indexOfKey(p_key);
        if (i < 0) {
            return null;
        }
        V i_old = (V) m_values[i];
        // Shifting the tail left by one keeps the used slots packed and in put order, e.g.
        // removing index 1 of 4 moves entries 2 and 3 to 1 and 2.
        System.arraycopy(m_keys, i + 1, m_keys, i, m_size - i - 1);
        System.arraycopy(m_values, i + 1, m_values, i, m_size - i - 1);
        m_size--;
        // The freed last slot is cleared so the map no longer holds the removed key and value.
        m_keys[m_size] = null;
        m_values[m_size] = null;
        return i_old;
    }
}
