/*
 * Collects the comma-separated elements of a JSON array in a buffer without brackets, and adds the
 * brackets only when the text is read, so values can still be added after toCharSequence. Elements
 * are quoted strings, null, or objects written by a pJSONObjectBuilder.
 */
package tv.selridor.ptools.string;

import java.util.Map;
import java.util.TreeMap;

/**
 * Writes a JSON array value by value.
 */
public class pJSONArrayBuilder {
    private final StringBuilder m_data = new StringBuilder(256);

    public pJSONArrayBuilder() {
    }

    /**
     * An array of {"name":..., "value":...} objects, one per entry of p_map, sorted by name, e.g.
     * for the environment variables or the system properties.
     */
    public pJSONArrayBuilder(Map<?, ?> p_map) {
        // The TreeMap sorts entries by the string form of their keys; keys with the same string
        // form keep only the last value.
        TreeMap<String, String> i_sorted = new TreeMap<String, String>();
        for (Map.Entry<?, ?> i_entry : p_map.entrySet()) {
            i_sorted.put(String.valueOf(i_entry.getKey()), i_entry.getValue() == null ? null : i_entry.getValue().toString());
        }
        pJSONObjectBuilder i_object = new pJSONObjectBuilder();
        for (Map.Entry<String, String> i_entry : i_sorted.entrySet()) {
            // One object builder is reused for every entry; clear resets it to an empty root
            // object before the two members are written.
            i_object.clear();
            i_object.addMember("name", i_entry.getKey());
            i_object.addMember("value", i_entry.getValue());
            addValue(i_object);
        }
    }

    public void addValue(String p_value) {
        separate();
        if (p_value == null) {
            m_data.append("null");
        }
        else {
            m_data.append('"');
            pJSON.appendJSON(m_data, p_value);
            m_data.append('"');
        }
    }

    /** Adds the object written so far by p_object (without its prefix). */
    public void addValue(pJSONObjectBuilder p_object) {
        separate();
        p_object.appendJSON(m_data);
    }

    /** The JSON text of the array. */
    public CharSequence toCharSequence() {
        // Copies the buffer between brackets, so an empty array gives "[]".
        return new StringBuilder(m_data.length() + 2).append('[').append(m_data).append(']');
    }

    @Override
    public String toString() {
        return toCharSequence().toString();
    }

    private void separate() {
        // The buffer is empty only before the first element, so every other element gets a comma
        // in front.
        if (m_data.length() > 0) {
            m_data.append(',');
        }
    }
}
