/*
 * Groups two ArrayList subclasses that add no behavior of their own; only the initial capacity
 * differs.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;

/**
 * Array lists of the framework.
 */
public final class pArrayListUtil {
    /**
     * A plain array list, the type that the framework's list-making helpers hand back.
     */
    public static class pArrayList<T> extends ArrayList<T> {
        /**
         * ArrayList is Serializable, so each subclass declares its own serialVersionUID.
         */
        private static final long serialVersionUID = 1L;
    }

    /**
     * An array list for lists that stay small and are kept long (e.g. the alternatives of a play
     * session), made with the capacity they will need.
     */
    public static class pLowMemoryArrayList<T> extends ArrayList<T> {
        private static final long serialVersionUID = 1L;

        public pLowMemoryArrayList(int p_capacity) {
            super(p_capacity);
        }
    }

    private pArrayListUtil() {
    }
}
