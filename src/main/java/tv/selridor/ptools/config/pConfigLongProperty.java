/*
 * Holds a long setting whose text value is read back as a long and forced into [min, max], with
 * the default for text that is not a number. getTime() reads the value from a Properties object
 * under the key for any id, and setValue() clamps a long before writing it as text. As a result,
 * values written through either setValue() or normalize() stay within range.
 */
package tv.selridor.ptools.config;

import java.util.Properties;

/**
 * A long setting kept within [min, max] (see pConfigProperty for the flags).
 */
public class pConfigLongProperty extends pConfigProperty {
    private final long m_default;

    private final long m_min;

    private final long m_max;

    public pConfigLongProperty(String p_name, long p_default, long p_min, long p_max, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private) {
        // Without the public flag, the setting is not shown with the server settings.
        this(p_name, p_default, p_min, p_max, p_user, p_admin, p_persistent, p_private, false);
    }

    public pConfigLongProperty(String p_name, long p_default, long p_min, long p_max, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private, boolean p_public) {
        super(p_name, Long.toString(p_default), p_user, p_admin, p_persistent, p_private, p_public);
        m_default = p_default;
        m_min = p_min;
        m_max = p_max;
    }

    public Long getDefaultLong() {
        return Long.valueOf(m_default);
    }

    /**
     * p_value read as a long and brought into [min, max]; the default when it is no number.
     */
    public long getLong(String p_value) {
        if (p_value != null) {
            try {
                // Text beyond the long range makes Long.parseLong throw, so "99999999999999999999"
                // gives the default rather than max.
                return clamp(Long.parseLong(p_value.trim()));
            } catch (NumberFormatException ex) {
                // not a number: the default applies
            }
        }
        return m_default;
    }

    /**
     * The time (in milliseconds) kept in p_props, or the default.
     */
    public long getTime(Properties p_props) {
        // A missing p_props or a missing key both end in getLong(null), which returns the default.
        return getLong((p_props != null) ? p_props.getProperty(getKey(ID_ANY, null)) : null);
    }

    /**
     * Keeps p_value (brought into [min, max]) in p_props.
     */
    public void setValue(Properties p_props, String[] p_ids, long p_value) {
        // Clamping first means the stored text is always in range: with [0, 1000], a value of 5000
        // is kept as "1000".
        setValue(p_props, p_ids, Long.toString(clamp(p_value)));
    }

    long clamp(long p_value) {
        // Example: with min 0 and max 1000, -5 gives 0 and 500 stays 500.
        return Math.max(m_min, Math.min(m_max, p_value));
    }

    @Override
    String normalize(String p_value) {
        return (p_value == null) ? null : Long.toString(getLong(p_value));
    }
}
