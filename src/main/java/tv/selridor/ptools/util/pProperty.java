/*
 * Pairs a name template with a default and fills its placeholders through resolve. getName fills
 * only the numbered placeholders and resolveID only ${ID}. getKey fills both, with ${ID} set to
 * ID_ANY, to form the key that getValue and setValue use on a Properties store.
 */
package tv.selridor.ptools.util;

import java.util.Properties;

/**
 * A named property with a default value. The name may hold "${ID}", the id of the object that the
 * property belongs to (for example "server.(${ID}).name"), and "${1}", "${2}", ... filled with the
 * ids that a caller passes (for example a list id). Read from a plain Properties store, "${ID}"
 * stands for the id "*" that every object shares.
 */
public class pProperty implements pHasName {
    /**
     * The id shared by every object: "server.(${ID}).name" is kept as "server.(*).name".
     */
    public static final String ID_ANY = "*";

    private static final String VAR_ID = "${ID}";

    private final String m_name;

    private final String m_default;

    public pProperty(String p_name, String p_default) {
        m_name = p_name;
        m_default = p_default;
    }

    /**
     * The name as declared, with its placeholders.
     */
    public String getName() {
        return m_name;
    }

    /**
     * The name with "${1}", "${2}", ... replaced by p_ids; "${ID}" is kept.
     */
    public String getName(String... p_ids) {
        return resolve(m_name, null, p_ids);
    }

    /**
     * The name with "${ID}" replaced by p_id; other placeholders are kept.
     */
    public String resolveID(String p_id) {
        return resolve(m_name, p_id, null);
    }

    public String getDefaultValue() {
        return m_default;
    }

    /**
     * The value in p_props, or the default when it holds none.
     */
    public String getValue(Properties p_props) {
        return getValue(p_props, null);
    }

    public String getValue(Properties p_props, String[] p_ids) {
        // A store that is null or lacks the key yields the default.
        String i_value = (p_props != null) ? p_props.getProperty(getKey(p_ids)) : null;
        return (i_value != null) ? i_value : m_default;
    }

    /**
     * Stores p_value in p_props; a null value removes the entry.
     */
    public void setValue(Properties p_props, String[] p_ids, String p_value) {
        if (p_value == null) {
            // A null value is removed rather than stored, since a Properties store cannot hold
            // null values.
            p_props.remove(getKey(p_ids));
        } else {
            p_props.setProperty(getKey(p_ids), p_value);
        }
    }

    /**
     * The key under which the value is kept in a plain Properties store.
     */
    String getKey(String[] p_ids) {
        return resolve(m_name, ID_ANY, p_ids);
    }

    /**
     * Replaces "${ID}" by p_id (when not null) and "${n}" by p_ids[n - 1] (when given).
     */
    protected static String resolve(String p_name, String p_id, String[] p_ids) {
        // A name without "${" is returned as it is, and no replacing is done.
        if ((p_name == null) || (p_name.indexOf("${") < 0)) {
            return p_name;
        }
        String i_result = p_name;
        if (p_id != null) {
            // ${ID} is replaced before the numbered placeholders, and replace changes every
            // occurrence.
            i_result = i_result.replace(VAR_ID, p_id);
        }
        if (p_ids != null) {
            for (int i = 0; i < p_ids.length; i++) {
                // A null id leaves its placeholder in place. Example: "list.${1}.${2}" with ids
                // {"a", null} gives list.a.${2}; ids beyond the name's placeholders change
                // nothing.
                if (p_ids[i] != null) {
                    i_result = i_result.replace("${" + (i + 1) + "}", p_ids[i]);
                }
            }
        }
        return i_result;
    }
}
