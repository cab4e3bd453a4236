/*
 * Holds a name and a time in milliseconds that only updated() changes after construction. Static
 * helpers fold the times of several objects with Math.max, so a caller can find the newest.
 */
package tv.selridor.ptools.util;

/**
 * A named object that keeps its last modification time, moved forward by updated(); also the
 * helpers that take the newest time of several objects.
 */
public class pDefaultHasLastModified implements pHasLastModified, pHasName {
    private final String m_name;

    /**
     * Volatile so that a time set by updated() on one thread is seen by readers on other threads
     * without locking.
     */
    private volatile long m_lastmodified;

    public pDefaultHasLastModified(String p_name, long p_lastmodified) {
        m_name = p_name;
        m_lastmodified = p_lastmodified;
    }

    public String getName() {
        return m_name;
    }

    public long lastModified() {
        return m_lastmodified;
    }

    /**
     * Marks a change now.
     */
    public void updated() {
        m_lastmodified = System.currentTimeMillis();
    }

    /**
     * The newer of p_time and the time of p_object; p_time when p_object is null.
     */
    public static long maxLastModified(long p_time, pHasLastModified p_object) {
        return (p_object == null) ? p_time : Math.max(p_time, p_object.lastModified());
    }

    /**
     * The newer of the times of both objects; a null object counts as 0.
     */
    public static long maxLastModified(pHasLastModified p_object1, pHasLastModified p_object2) {
        // Two nulls give 0; times 5 and 9 give 9.
        return maxLastModified((p_object1 == null) ? 0L : p_object1.lastModified(), p_object2);
    }
}
