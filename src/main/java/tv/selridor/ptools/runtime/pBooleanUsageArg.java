/*
 * A flag for pUsage. needsValue() returns false, so pUsage never takes the next argument as its
 * value: "-v false" sets the flag and leaves "false" as a separate argument.
 */
package tv.selridor.ptools.runtime;

/**
 * A boolean argument: "-name" alone sets it, "-name=false" clears it.
 */
public class pBooleanUsageArg extends pUsageArg {
    private volatile boolean m_value;

    public pBooleanUsageArg(String p_name, String p_short_name, String p_description, boolean p_default) {
        super(p_name, p_short_name, p_description);
        m_value = p_default;
    }

    public boolean getValue() {
        return m_value;
    }

    @Override
    boolean needsValue() {
        return false;
    }

    @Override
    void setValue(String p_value) {
        // A null value arrives when the flag is given alone. Other words throw
        // IllegalArgumentException, which pUsage records as an error.
        if (p_value == null || p_value.equalsIgnoreCase("true") || p_value.equalsIgnoreCase("yes") || p_value.equals("1")) {
            m_value = true;
        } else if (p_value.equalsIgnoreCase("false") || p_value.equalsIgnoreCase("no") || p_value.equals("0")) {
            m_value = false;
        } else {
            throw new IllegalArgumentException("-" + getName() + ": not a boolean: " + p_value);
        }
    }
}
