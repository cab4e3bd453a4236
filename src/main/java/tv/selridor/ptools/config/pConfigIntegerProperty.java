/*
 * Holds an integer setting whose text value is read back as an int and forced into [min, max],
 * falling back to the default when the text is not a whole number. normalize() relies on
 * getInteger(), which parses and then clamps, so a value kept through normalize() is always the
 * canonical text of an in-range int.
 */
package tv.selridor.ptools.config;

/**
 * An integer setting kept within [min, max] (see pConfigProperty for the flags).
 */
public class pConfigIntegerProperty extends pConfigProperty {
    private final int m_default;

    private final int m_min;

    private final int m_max;

    public pConfigIntegerProperty(String p_name, int p_default, int p_min, int p_max, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private, boolean p_public) {
        // The default also goes to the base class as text, the form in which all values are kept.
        super(p_name, Integer.toString(p_default), p_user, p_admin, p_persistent, p_private, p_public);
        m_default = p_default;
        m_min = p_min;
        m_max = p_max;
    }

    public Integer getDefaultInteger() {
        return Integer.valueOf(m_default);
    }

    /**
     * p_value read as an integer and brought into [min, max]; the default when it is no integer.
     */
    public int getInteger(String p_value) {
        if (p_value != null) {
            try {
                // Parsing as a long lets too-large integers be clamped instead of rejected:
                // "99999999999" with max 100 gives 100, while "1.5" or "abc" give the default.
                return clamp(Long.parseLong(p_value.trim()));
            } catch (NumberFormatException ex) {
                // not a number: the default applies
            }
        }
        return m_default;
    }

    int clamp(long p_value) {
        // The result never leaves the int range, because it is either m_min or a value between
        // m_min and m_max, so the cast cannot overflow.
        return (int) Math.max(m_min, Math.min(m_max, p_value));
    }

    @Override
    String normalize(String p_value) {
        // Null stays null; other text becomes canonical, e.g. " 7 " becomes "7".
        return (p_value == null) ? null : Integer.toString(getInteger(p_value));
    }
}
