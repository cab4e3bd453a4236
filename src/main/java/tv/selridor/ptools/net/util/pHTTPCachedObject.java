/*
 * A cache key whose identity is the request's canonical URI, its User-Agent header and the shown
 * object. The modification time is left out of equals() and hashCode(), so a key built for a new
 * request finds the stored entry, and the two times can then be compared. The time starts from the
 * object when it has one, and addLastModified() raises it for each further source the page was
 * built from.
 */
package tv.selridor.ptools.net.util;

import java.util.Objects;

import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.util.pHasLastModified;

/**
 * The key of a page built for a request: the request URI with its query, the user agent and the
 * object shown. It also carries the newest modification time of what the page was built from, so
 * that a cache can tell that an entry kept under an equal key is stale.
 */
public class pHTTPCachedObject implements pHasLastModified {
    private final String m_uri;

    private final String m_agent;

    private final Object m_object;

    /**
     * Volatile, so a time set by one thread is seen by threads reading the key.
     */
    private volatile long m_lastmodified;

    public pHTTPCachedObject(pHTTPMessage_Request p_request, Object p_object) {
        m_uri = p_request.getCanonicalURI();
        m_agent = p_request.getHeaderValue(pHTTPMessage.LHEADER_NAME_USER_AGENT);
        m_object = p_object;
        if (p_object instanceof pHasLastModified) {
            m_lastmodified = ((pHasLastModified) p_object).lastModified();
        }
    }

    public Object getObject() {
        return m_object;
    }

    public long lastModified() {
        return m_lastmodified;
    }

    public void setLasModified(long p_time) {
        m_lastmodified = p_time;
    }

    /**
     * Takes the time of p_object when it is newer (null is ignored).
     */
    public void addLastModified(pHasLastModified p_object) {
        if (p_object != null) {
            // Keeps the maximum: with 1000 stored and 500 added, the value stays 1000.
            m_lastmodified = Math.max(m_lastmodified, p_object.lastModified());
        }
    }

    @Override
    public boolean equals(Object p_object) {
        if (p_object == this) {
            return true;
        }
        if (p_object == null || p_object.getClass() != getClass()) {
            return false;
        }
        pHTTPCachedObject i_key = (pHTTPCachedObject) p_object;
        return m_uri.equals(i_key.m_uri) && Objects.equals(m_agent, i_key.m_agent) && Objects.equals(m_object, i_key.m_object);
    }

    @Override
    public int hashCode() {
        // The agent is left out of the hash; equal keys still hash alike, since they share URI and
        // object.
        return m_uri.hashCode() * 31 + Objects.hashCode(m_object);
    }

    @Override
    public String toString() {
        return m_uri;
    }
}
