/*
 * Holds the state of one HTTP user session for pHTTPUserSessionHandler: a random id, the user
 * (possibly null), a concurrent map of named values, and a lock that callers take around changes.
 * The handler calls touch for every request it lets through. Expiry is measured from that last use
 * and its maximum age in seconds.
 */
package tv.selridor.fwrk.net.http;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pRegisteredUser;

/**
 * The session of a user of the HTTP server: its id, the registered user, the values that handlers
 * keep for it (page cache, play sessions, ...) and a lock for them. It expires once unused for its
 * maximum age.
 */
public class pHTTPUserSession implements pHasID {
    /**
     * A random UUID, so session ids cannot be derived from the user or the time.
     */
    private final String m_id = UUID.randomUUID().toString();

    private final pRegisteredUser m_user;

    private final long m_age_max;

    /**
     * ConcurrentHashMap rejects null values, which is why putValue turns a null into a removal.
     */
    private final ConcurrentHashMap<String, Object> m_values = new ConcurrentHashMap<String, Object>();

    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

    /**
     * Starts at the creation time, so a session that is never touched expires max-age seconds
     * after it was made.
     */
    private volatile long m_used = System.currentTimeMillis();

    /**
     * A session of p_user that expires once unused for p_age_max seconds (0 or less: never).
     */
    public pHTTPUserSession(pRegisteredUser p_user, long p_age_max) {
        m_user = p_user;
        m_age_max = p_age_max;
    }

    @Override
    public String getID() {
        return m_id;
    }

    public pRegisteredUser getRegisteredUser() {
        return m_user;
    }

    /**
     * The user name, or null for a session without user.
     */
    public String getUsername() {
        return (m_user != null) ? m_user.getName() : null;
    }

    public String getFullName() {
        return (m_user != null) ? m_user.getFullName() : null;
    }

    public Object getValue(String p_name) {
        return m_values.get(p_name);
    }

    /**
     * Keeps p_value under p_name (null removes it) and returns the previous value.
     */
    public Object putValue(String p_name, Object p_value) {
        return (p_value == null) ? m_values.remove(p_name) : m_values.put(p_name, p_value);
    }

    /**
     * The lock that guards changes of the values.
     */
    public ReentrantReadWriteLock getUserLock() {
        return m_lock;
    }

    /**
     * When the session expires if unused until then; null when it never does.
     */
    public Date getExpirationDate() {
        // For example, with a maximum age of 3600 and a last use at time T, the expiry is T +
        // 3600000 ms.
        return (m_age_max > 0L) ? new Date(m_used + m_age_max * 1000L) : null;
    }

    public boolean isExpired() {
        // Expiry needs the current time to be strictly past that limit. A maximum age of 0 or less
        // never expires.
        return m_age_max > 0L && System.currentTimeMillis() > m_used + m_age_max * 1000L;
    }

    /**
     * Marks the session used now.
     */
    public void touch() {
        m_used = System.currentTimeMillis();
    }

    /**
     * Package-private; the handler reads it to pick the least recently used session.
     */
    long getLastUsed() {
        return m_used;
    }

    @Override
    public String toString() {
        return "Session " + m_id + " (" + getUsername() + ')';
    }
}
