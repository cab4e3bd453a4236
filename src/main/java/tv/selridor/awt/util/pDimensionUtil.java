/*
 * Turns text into a Dimension. parse() tries the plain "width x height" form first and falls back
 * to the bracketed width=/height= form. cast() sends any object through it, so both return null
 * rather than throw on input they cannot read.
 */
package tv.selridor.awt.util;

import java.awt.Dimension;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads sizes from text: "1920x1080" (also "1920 x 1080", "1920*1080") or the form that
 * Dimension.toString() writes ("java.awt.Dimension[width=1920,height=1080]").
 */
public class pDimensionUtil {
    /**
     * Used with matches(), so the whole text must fit: spaces around the numbers are allowed,
     * anything else fails. The separator may be x, X, * or the multiplication sign, so "640 × 480"
     * also gives 640 by 480.
     */
    private static final Pattern PATTERN_WXH = Pattern.compile("\\s*(\\d+)\\s*[xX*\u00d7]\\s*(\\d+)\\s*");

    /**
     * The leading ".*" accepts any prefix before the bracket, so "Size[width=3,height=4]" reads as
     * 3 by 4 just like Dimension's own toString().
     */
    private static final Pattern PATTERN_DIMENSION = Pattern.compile(".*\\[\\s*width\\s*=\\s*(\\d+)\\s*,\\s*height\\s*=\\s*(\\d+)\\s*\\]\\s*");

    private pDimensionUtil() {
    }

    /**
     * The size that p_text gives, or null when it gives none.
     */
    public static Dimension parse(String p_text) {
        if (p_text == null) {
            return null;
        }
        Matcher i_matcher = PATTERN_WXH.matcher(p_text);
        if (!i_matcher.matches()) {
            i_matcher = PATTERN_DIMENSION.matcher(p_text);
            if (!i_matcher.matches()) {
                return null;
            }
        }
        try {
            // Only digits are matched, so sizes are never negative; "99999999999x1" matches but
            // overflows int, and parseInt throws.
            return new Dimension(Integer.parseInt(i_matcher.group(1)), Integer.parseInt(i_matcher.group(2)));
        } catch (NumberFormatException ex) {
            return null; // too large for an int
        }
    }

    /**
     * p_object as a size: a Dimension as it is, a text as parse() reads it; null otherwise.
     */
    public static Dimension cast(Object p_object) {
        if (p_object instanceof Dimension) {
            return (Dimension) p_object;
        }
        if (p_object instanceof CharSequence) {
            return parse(p_object.toString());
        }
        return null;
    }
}
