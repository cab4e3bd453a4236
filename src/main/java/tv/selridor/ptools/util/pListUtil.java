package tv.selridor.ptools.util;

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
    }

    private pListUtil() {
    }
}
