/*
 * A boolean setting: it reads "true"/"yes"/"on"/"1" and "false"/"no"/"off"/"0" in any case, and
 * normalize() stores "true" or "false". Text it does not recognise gives the default.
 */
package tv.selridor.ptools.config;

import java.util.Properties;

/**
 * A boolean setting (see pConfigProperty for the flags).
 */
public class pConfigBooleanProperty extends pConfigProperty {
    private final boolean m_default;

    public pConfigBooleanProperty(String p_name, boolean p_default, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private, boolean p_public) {
        // The parent keeps the default as text, for example "false".
        super(p_name, Boolean.toString(p_default), p_user, p_admin, p_persistent, p_private, p_public);
        m_default = p_default;
    }

    public boolean getDefaultBoolean() {
        return m_default;
    }

    /**
     * The value kept in p_props, or the default.
     */
    public boolean getBoolean(Properties p_props) {
        return getBoolean(p_props, null);
    }

    /**
     * The value kept in p_props, else in p_defaults, else the default.
     */
    public boolean getBoolean(Properties p_props, Properties p_defaults) {
        // Reads the key for ID_ANY with no ids, so only the setting shared by every object is
        // looked up here.
        String i_key = getKey(ID_ANY, null);
        String i_value = (p_props != null) ? p_props.getProperty(i_key) : null;
        if ((i_value == null) && (p_defaults != null)) {
            i_value = p_defaults.getProperty(i_key);
        }
        return toBoolean(i_value, m_default);
    }

    boolean toBoolean(String p_value) {
        return toBoolean(p_value, m_default);
    }

    @Override
    String normalize(String p_value) {
        // Every non-null value is stored as "true" or "false": " Yes " becomes "true", and "maybe"
        // becomes the default's text.
        return (p_value == null) ? null : Boolean.toString(toBoolean(p_value, m_default));
    }

    /**
     * Reads a boolean setting: "true", "yes", "on" and "1" are true, "false", "no", "off" and "0"
     * are false (case ignored), anything else gives p_default.
     */
    private static boolean toBoolean(String p_value, boolean p_default) {
        if (p_value == null) {
            return p_default;
        }
        // Blanks around the value are ignored, so " on " counts as true.
        String i_value = p_value.trim();
        if (i_value.equalsIgnoreCase("true") || i_value.equalsIgnoreCase("yes") || i_value.equalsIgnoreCase("on") || i_value.equals("1")) {
            return true;
        }
        if (i_value.equalsIgnoreCase("false") || i_value.equalsIgnoreCase("no") || i_value.equalsIgnoreCase("off") || i_value.equals("0")) {
            return false;
        }
        return p_default;
    }
}
