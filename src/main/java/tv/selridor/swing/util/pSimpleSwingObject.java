/*
 * Keeps named values in a HashMap guarded by the object's monitor; storing null removes the name,
 * so getValue never tells a stored null from an absent name.
 */
package tv.selridor.swing.util;

import java.util.HashMap;

/**
 * A plain holder of named values.
 */
public class pSimpleSwingObject implements pSwingObject {
    private final HashMap<String, Object> m_values = new HashMap<String, Object>(4);

    public synchronized Object getValue(CharSequence p_name) {
        // toString lets any CharSequence, e.g. a StringBuilder, find the String key it spells.
        return (p_name == null) ? null : m_values.get(p_name.toString());
    }

    public synchronized Object putValue(String p_name, Object p_value) {
        return (p_value == null) ? m_values.remove(p_name) : m_values.put(p_name, p_value);
    }
}
