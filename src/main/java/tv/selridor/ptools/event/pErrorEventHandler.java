/*
 * Collects error events in a list in the order they arrive, each with an id from a counter and its
 * creation time. The modification time moves on each add and on each successful remove, so a
 * listing can tell when to refresh. The list is guarded by its own monitor, while the id counter
 * and the time need no lock. Each event renders itself into a JSON object builder and skips
 * members that are null.
 */
package tv.selridor.ptools.event;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pHasLastModified;

/**
 * Collects the errors met while doing a job (adding files to a library, say) so that they can be
 * listed and dismissed one by one. Each error renders itself as JSON:
 * {"id":..., "date":..., "context":..., "message":..., "objects":[...]}.
 */
public class pErrorEventHandler implements pHasLastModified {
    /**
     * One error: what was being done, the failure (if any) and the objects concerned.
     */
    public static class pErrorEvent implements pString.pHasJSONString {
        private final String m_id;

        /**
         * Taken when the event is made, in milliseconds since the epoch.
         */
        private final long m_date = System.currentTimeMillis();

        private final Throwable m_error;

        private final String m_context;

        /**
         * The array as passed in, not copied.
         */
        private final Object[] m_objects;

        pErrorEvent(String p_id, Throwable p_error, String p_context, Object[] p_objects) {
            m_id = p_id;
            m_error = p_error;
            m_context = p_context;
            m_objects = p_objects;
        }

        public String getID() {
            return m_id;
        }

        @Override
        public String toJSONString() {
            pJSONObjectBuilder i_result = new pJSONObjectBuilder();
            append(i_result);
            return i_result.toJSONString();
        }

        @Override
        public void append(pJSONObjectBuilder p_builder) {
            p_builder.addMember("id", m_id);
            p_builder.addMember("date", m_date);
            if (m_context != null) {
                p_builder.addMember("context", m_context);
            }
            if (m_error != null) {
                String i_message = m_error.getMessage();
                // An error with no message is shown by its toString instead.
                p_builder.addMember("message", (i_message != null) ? i_message : m_error.toString());
            }
            // Null objects omit the array; an empty array gives "objects":[].
            if (m_objects != null) {
                p_builder.addArray("objects");
                for (Object i_object : m_objects) {
                    // Files are shown by their absolute path and anything else by String.valueOf,
                    // so a null element becomes "null".
                    p_builder.addArrayValue((i_object instanceof File) ? ((File) i_object).getAbsolutePath() : String.valueOf(i_object));
                }
                p_builder.closeArray();
            }
        }
    }

    private final ArrayList<pErrorEvent> m_errors = new ArrayList<pErrorEvent>();

    /**
     * Ids start at "1" and are never reused, even after events are removed.
     */
    private final AtomicLong m_next_id = new AtomicLong();

    private volatile long m_last_modified = System.currentTimeMillis();

    /**
     * Records an error: p_error the failure (may be null), p_context what was being done,
     * p_objects the objects concerned (may be null).
     */
    public pErrorEvent addError(Throwable p_error, String p_context, Object... p_objects) {
        pErrorEvent i_event = new pErrorEvent(Long.toString(m_next_id.incrementAndGet()), p_error, p_context, p_objects);
        synchronized (m_errors) {
            m_errors.add(i_event);
        }
        // Set outside the lock, so a reader may see the new event just before the time changes.
        m_last_modified = System.currentTimeMillis();
        return i_event;
    }

    /**
     * The errors, oldest first.
     */
    public Object[] getObjectList() {
        synchronized (m_errors) {
            // A copy, so callers may iterate while errors are added or removed.
            return m_errors.toArray();
        }
    }

    /**
     * Dismisses the error with the id p_id; returns it, or null when there was none.
     */
    public pErrorEvent remove(String p_id) {
        synchronized (m_errors) {
            for (int i = 0; i < m_errors.size(); i++) {
                if (m_errors.get(i).getID().equals(p_id)) {
                    // Only a removal that found its event changes the time; an unknown id leaves
                    // it as is.
                    m_last_modified = System.currentTimeMillis();
                    return m_errors.remove(i);
                }
            }
        }
        return null;
    }

    @Override
    public long lastModified() {
        return m_last_modified;
    }
}
