/*
 * A value argument for pUsage. needsValue() returns true, so without "=" the next argument becomes
 * the value, and each occurrence is appended: "-f a -f b" gives getValue() "b" and getValues() [a,
 * b]. getValues() returns a copy, so callers cannot change the stored list.
 */
package tv.selridor.ptools.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * A text argument: "-name=value" or "-name value". Each occurrence adds a value; getValue() is
 * the last one (null when none was given).
 */
public class pStringUsageArg extends pUsageArg {
    private final List<String> m_values = new ArrayList<String>();

    public pStringUsageArg(String p_name, String p_short_name, String p_description) {
        super(p_name, p_short_name, p_description);
    }

    public synchronized String getValue() {
        return m_values.isEmpty() ? null : m_values.get(m_values.size() - 1);
    }

    public synchronized List<String> getValues() {
        return new ArrayList<String>(m_values);
    }

    public synchronized int getSize() {
        return m_values.size();
    }

    @Override
    boolean needsValue() {
        return true;
    }

    @Override
    synchronized void setValue(String p_value) {
        m_values.add(p_value);
    }
}
