/*
 * Maps keys to primitive int values in two parallel arrays filled in first-put order, found by a
 * linear Objects.equals scan. get and remove box the int only on the way out, so a null result
 * always means an absent key, never a stored value. Every public method locks the map, and keyList
 * hands out a new list rather than the array.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A map of a few keys to int values (e.g. a count per library), kept in two arrays, keys in the
 * order they were first put.
 */
public class pSmallHashMap_IntValues<K> {
    private Object[] m_keys = new Object[2];

    /**
     * Grows together with m_keys, doubling from 2 when put finds both full.
     */
    private int[] m_values = new int[2];

    private int m_size;

    private int indexOfKey(Object p_key) {
        for (int i = 0; i < m_size; i++) {
            if (Objects.equals(m_keys[i], p_key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the value of the key, or null when it has none
     */
    public synchronized Integer get(Object p_key) {
        int i = indexOfKey(p_key);
        return (i < 0) ? null : Integer.valueOf(m_values[i]);
    }

    public synchronized void put(K p_key, int p_value) {
        int i = indexOfKey(p_key);
        if (i >= 0) {
            // An existing key keeps its place in the order; only its value changes.
            m_values[i] = p_value;
            return;
        }
        if (m_size == m_keys.length) {
            m_keys = Arrays.copyOf(m_keys, m_size * 2);
            m_values = Arrays.copyOf(m_values, m_size * 2);
        }
        m_keys[m_size] = p_key;
        m_values[m_size] = p_value;
        m_size++;
    }

    /**
     * @return the value the key had, or null when it had none
     */
    public synchronized Integer remove(Object p_key) {
        int i = indexOfKey(p_key);
        if (i < 0) {
            return null;
        }
        int i_old = m_values[i];
        // Entries after i move left one place to keep the arrays packed and ordered.
        System.arraycopy(m_keys, i + 1, m_keys, i, m_size - i - 1);
        System.arraycopy(m_values, i + 1, m_values, i, m_size - i - 1);
        m_size--;
        // Only the key slot is cleared, since the int array holds no references.
        m_keys[m_size] = null;
        return Integer.valueOf(i_old);
    }

    /**
     * @return a copy of the keys, in the order they were first put
     */
    public synchronized List<K> keyList() {
        ArrayList<K> i_result = new ArrayList<K>(m_size);
        for (int i = 0; i < m_size; i++) {
            i_result.add((K) m_keys[i]);
        }
        return i_result;
    }
}
