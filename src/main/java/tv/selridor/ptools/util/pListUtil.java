/*
 * Defines lists that are read by size and index, with a contains that scans them.
 */
package tv.selridor.ptools.util;

import java.util.Objects;

/**
 * List helpers of the framework.
 */
public final class pListUtil {
    /**
     * A list that can be walked by index.
     */
    public interface pListIterator<T> {
        public int size();

        public T get(int p_index);

        /**
         * Whether an element equals p_element (walks the list by default).
         */
        public default boolean contains(T p_element) {
            for (int i = 0, n = size(); i < n; i++) {
                // Objects.equals lets a null p_element match a null entry. The scan makes one get
                // per index, so its cost grows with the list.
                if (Objects.equals(get(i), p_element)) {
                    return true;
                }
            }
            return false;
        }
    }

    private pListUtil() {
    }
}
