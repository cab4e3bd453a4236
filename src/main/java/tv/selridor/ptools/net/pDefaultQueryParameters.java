/*
 * Holds a query as ordered, decoded name/value pairs in two parallel lists, where index i of each
 * forms one pair. parse() splits encoded text on '&' and '=' and appends pairs, the getters read
 * them by name or index, putValue() edits them in place and toString() encodes them again. The
 * public methods synchronize on the instance.
 */
package tv.selridor.ptools.net;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Query parameters parsed from an encoded query ("type=img&format=jpg"); toString() gives the
 * encoded query back.
 */
public class pDefaultQueryParameters implements pQueryParameters {
    /**
     * Always the same length as m_values; every add or remove touches both lists together.
     */
    private final ArrayList<String> m_names = new ArrayList<String>();

    private final ArrayList<String> m_values = new ArrayList<String>();

    public pDefaultQueryParameters() {
    }

    /**
     * The parameters of the encoded query p_query (null or "" for none).
     */
    public pDefaultQueryParameters(String p_query) {
        parse(p_query);
    }

    /**
     * Adds the parameters of the encoded query p_query ("+" and "%xx" decoded as UTF-8).
     */
    protected void parse(String p_query) {
        if (p_query == null) {
            return;
        }
        int i_start = 0;
        int i_len = p_query.length();
        // Handles one '&'-separated segment per pass; after the last one i_start becomes i_len + 1
        // and the loop ends, and empty segments ("a=1&&b=2", a trailing '&') add nothing.
        while (i_start < i_len) {
            int i_end = p_query.indexOf('&', i_start);
            if (i_end < 0) {
                i_end = i_len;
            }
            if (i_end > i_start) {
                int i_eq = p_query.indexOf('=', i_start);
                // An '=' found past i_end belongs to a later segment: for "flag&x=1" i_end is 4
                // and i_eq is 6, so "flag" gets the value "". A segment "=v" gets the name "".
                if (i_eq < 0 || i_eq > i_end) {
                    m_names.add(decode(p_query, i_start, i_end));
                    m_values.add("");
                } else {
                    m_names.add(decode(p_query, i_start, i_eq));
                    m_values.add(decode(p_query, i_eq + 1, i_end));
                }
            }
            i_start = i_end + 1;
        }
    }

    /**
     * On a malformed escape the raw text is kept, so "100%" stays "100%" and the rest of the query
     * is still read.
     */
    private static String decode(String p_text, int p_start, int p_end) {
        try {
            return pURLDecoder.decode(p_text, p_start, p_end, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            // a malformed escape is taken as it stands
            return p_text.substring(p_start, p_end);
        }
    }

    public synchronized String getQueryParameter(String p_name) {
        return getQueryParameter(p_name, null);
    }

    public synchronized String getQueryParameter(String p_name, String p_default) {
        int i = m_names.indexOf(p_name);
        return (i >= 0) ? m_values.get(i) : p_default;
    }

    public synchronized int getQueryParameterCount() {
        return m_names.size();
    }

    public synchronized String getQueryParameterName(int p_index) {
        return m_names.get(p_index);
    }

    public synchronized String getQueryParameterValue(int p_index) {
        return m_values.get(p_index);
    }

    /**
     * Sets the first parameter named p_name to p_value and drops the others of that name, or adds
     * it at the end; null removes every parameter of that name.
     */
    public synchronized void putValue(String p_name, String p_value) {
        // After the first match is set, i points past it so the loop removes only later
        // duplicates: names [a, b, a] with putValue("a", "9") give [a=9, b]. A null value leaves i
        // at the first match, so every "a" goes. A new name leaves i at -1 and is appended. The
        // loop runs backwards so a removal does not shift indices still to be checked.
        int i = m_names.indexOf(p_name);
        if (p_value != null && i >= 0) {
            m_values.set(i, p_value);
            i++;
        }
        for (int j = m_names.size() - 1; j >= Math.max(i, 0); j--) {
            if (m_names.get(j).equals(p_name)) {
                m_names.remove(j);
                m_values.remove(j);
            }
        }
        if (p_value != null && i < 0) {
            m_names.add(p_name);
            m_values.add(p_value);
        }
    }

    /**
     * The encoded query, without '?'.
     */
    @Override
    public synchronized String toString() {
        // Every pair is written with '=', so a parsed "flag" comes back as "flag="; no pairs give
        // "".
        StringBuilder i_result = new StringBuilder();
        for (int i = 0, i_len = m_names.size(); i < i_len; i++) {
            if (i > 0) {
                i_result.append('&');
            }
            i_result.append(pURLEncoder.encode(m_names.get(i), StandardCharsets.UTF_8));
            i_result.append('=');
            i_result.append(pURLEncoder.encode(m_values.get(i), StandardCharsets.UTF_8));
        }
        return i_result.toString();
    }
}
