/*
 * Turns Boolean, Number and text values into booleans under two sets of rules: a loose one that
 * also accepts yes/no and on/off, and a strict XML Schema one that accepts only true, false, 1 and
 * 0. The type checks may come before the null test because instanceof is false for null.
 */
package tv.selridor.ptools.lang.util;

/**
 * Reads booleans from stored values, which may be Boolean objects, numbers or text.
 */
public class pBooleanUtil {
    /**
     * True for Boolean.TRUE, a non-zero number, or the text "true", "yes", "on" or "1" (any case,
     * trimmed); false for anything else, null included.
     */
    public static boolean convert(Object p_value) {
        // Since p_default is false here, "false" and unknown text both give false.
        return convert(p_value, false);
    }

    /**
     * As convert(Object), but null, empty or unreadable values give p_default: "false", "no",
     * "off" and "0" are false.
     */
    public static boolean convert(Object p_value, boolean p_default) {
        if (p_value instanceof Boolean) {
            return ((Boolean) p_value).booleanValue();
        }
        if (p_value instanceof Number) {
            // Any non-zero number counts as true, fractions such as 0.5 included. NaN also gives
            // true, since NaN != 0 holds.
            return ((Number) p_value).doubleValue() != 0d;
        }
        if (p_value == null) {
            return p_default;
        }
        String i_value = p_value.toString().trim();
        // "1" and "0" must match exactly, so "01" or "1.0" fall through to p_default.
        if (i_value.equalsIgnoreCase("true") || i_value.equalsIgnoreCase("yes") || i_value.equalsIgnoreCase("on") || i_value.equals("1")) {
            return true;
        }
        if (i_value.equalsIgnoreCase("false") || i_value.equalsIgnoreCase("no") || i_value.equalsIgnoreCase("off") || i_value.equals("0")) {
            return false;
        }
        return p_default;
    }

    /**
     * Reads an XML Schema boolean ("true", "false", "1" or "0", trimmed, any case), as written in
     * stored options and form values. Anything else, null included, gives p_default.
     */
    public static boolean convertXMLvalue(Object p_value, boolean p_default) {
        // Numbers get no branch of their own here. Integer 1 reaches the text test through
        // toString and gives true, while Double 1.0 becomes "1.0" and so gives p_default.
        if (p_value instanceof Boolean) {
            return ((Boolean) p_value).booleanValue();
        }
        if (p_value == null) {
            return p_default;
        }
        String i_value = p_value.toString().trim();
        if (i_value.equalsIgnoreCase("true") || i_value.equals("1")) {
            return true;
        }
        if (i_value.equalsIgnoreCase("false") || i_value.equals("0")) {
            return false;
        }
        return p_default;
    }
}
