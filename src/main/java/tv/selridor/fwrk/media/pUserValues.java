/*
 * Parses a comma-separated list of "user:number" entries into an insertion-ordered map that
 * subclasses read and change under the object's lock. It writes the map back in the same form,
 * either whole or for one user.
 */
package tv.selridor.fwrk.media;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values kept per user in one string: "user:value" entries separated by ','. An entry without
 * a user belongs to the default user given at construction.
 */
abstract class pUserValues {
    /**
     * Keyed by user, with "" for none; a user that appears twice keeps its first position and its
     * last value.
     */
    protected final LinkedHashMap<String, Long> m_values = new LinkedHashMap<String, Long>();

    protected pUserValues(String p_text, String p_default_user) {
        if (p_text == null) {
            return;
        }
        for (String i_entry : p_text.split(",")) {
            // The last ':' splits the entry, so in "a:b:30" the user is "a:b". An entry without
            // ':' gets i_colon -1, so the whole entry is read as the value of the default user.
            int i_colon = i_entry.lastIndexOf(':');
            String i_user = (i_colon >= 0) ? i_entry.substring(0, i_colon).trim() : ((p_default_user != null) ? p_default_user : "");
            try {
                m_values.put(i_user, Long.valueOf(i_entry.substring(i_colon + 1).trim()));
            } catch (NumberFormatException ex) {
                // not a value of this kind: left out
            }
        }
    }

    protected static String key(String p_user) {
        return (p_user != null) ? p_user : "";
    }

    static String toString(String p_user, long p_value) {
        return key(p_user).concat(":").concat(Long.toString(p_value));
    }

    @Override
    public synchronized String toString() {
        StringBuilder i_result = new StringBuilder();
        for (Map.Entry<String, Long> i_entry : m_values.entrySet()) {
            if (i_result.length() > 0) {
                i_result.append(',');
            }
            i_result.append(i_entry.getKey()).append(':').append(i_entry.getValue());
        }
        return i_result.toString();
    }

    /**
     * The entry of p_user alone ("user:value"), or "" when p_user has none.
     */
    public synchronized String toString(String p_user) {
        // key() maps null to "", and toString(p_user, ...) does the same, so a null user finds and
        // writes the ":value" entry.
        Long i_value = m_values.get(key(p_user));
        return (i_value != null) ? toString(p_user, i_value.longValue()) : "";
    }
}
