/*
 * Holds the name, optional short name and description of one command line argument, tells whether
 * a given name refers to it, and writes its usage text. Subclasses supply needsValue and setValue,
 * and appendUsage calls needsValue to decide whether to show a value placeholder.
 */
package tv.selridor.ptools.runtime;

/**
 * A command line argument: "-name" or "--name" (or "-x" for its short name), with its value
 * given after "=" or, for the kinds that need one, as the next argument.
 */
public abstract class pUsageArg {
    private final String m_name;

    private final String m_short_name;

    private final String m_description;

    protected pUsageArg(String p_name, String p_short_name, String p_description) {
        m_name = p_name;
        m_short_name = p_short_name;
        m_description = p_description;
    }

    String getName() {
        return m_name;
    }

    /**
     * Whether p_name (without its leading dashes) names this argument.
     */
    boolean matches(String p_name) {
        // The short name is optional, so it is compared only when set; p_name must not be null.
        return p_name.equals(m_name) || ((m_short_name != null) && p_name.equals(m_short_name));
    }

    /**
     * Whether a value must follow when none is given after "=".
     */
    abstract boolean needsValue();

    /**
     * Takes the value (null for a flag given alone).
     */
    abstract void setValue(String p_value);

    /**
     * Appends the usage line(s) of this argument.
     */
    void appendUsage(StringBuilder p_out, boolean p_compact) {
        p_out.append("  -").append(m_name);
        if (m_short_name != null) {
            p_out.append(", -").append(m_short_name);
        }
        if (needsValue()) {
            p_out.append(" <value>");
        }
        if (m_description != null) {
            // Compact usage keeps the description on the argument's own line after " : ";
            // otherwise the description goes on the next line, indented by six spaces.
            p_out.append(p_compact ? " : " : System.lineSeparator() + "      ").append(m_description);
        }
        p_out.append(System.lineSeparator());
    }
}
