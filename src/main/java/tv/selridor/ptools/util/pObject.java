/*
 * Supplies a shared marker object for "no value", kept apart from null, and the interface that
 * objects implement to release what they hold. The holder class itself has a private constructor
 * and is never instantiated.
 */
package tv.selridor.ptools.util;

/**
 * Holds the marker that stands for "no value" where null means "not known" (a cache entry that
 * went stale, a provider that has nothing to give), and the interface of objects that release
 * what they hold.
 */
public final class pObject {
    /**
     * The "no value" marker. Compare it by identity.
     */
    public static final Object NULL = new Object() {
        @Override
        public String toString() {
            return "NULL";
        }
    };

    /**
     * An object that releases its resources, listeners and references when it is no longer used.
     */
    public interface pCanDispose {
        public void dispose();
    }

    private pObject() {
    }
}
