/*
 * Turns bit-rate text into a number of bits per second.
 */
package tv.selridor.fwrk.media.data.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads metadata values.
 */
public class pMetadataUtil {
    /**
     * Accepts a number with '.' or ',' as the decimal mark, an optional k, m or g, and an optional
     * unit such as b, bps, b/s or bit/s, in any case, with blanks around.
     */
    private static final Pattern PATTERN_RATE = Pattern.compile("\\s*([0-9]+(?:[.,][0-9]+)?)\\s*([kmg]?)(?:b(?:it)?(?:/s|ps)?)?\\s*", Pattern.CASE_INSENSITIVE);

    private pMetadataUtil() {
    }

    /**
     * A bit rate in bit/s: "320000", "320 kb/s", "1.5 Mbps"...; 0 when p_value is no rate.
     */
    public static double parseMetadataBitRate(String p_value) {
        if (p_value == null) {
            return 0.0;
        }
        Matcher i_matcher = PATTERN_RATE.matcher(p_value);
        if (!i_matcher.matches()) {
            return 0.0;
        }
        double i_rate = Double.parseDouble(i_matcher.group(1).replace(',', '.'));
        // For example, 1,5 Mbps becomes 1.5 times 1000000, which is 1500000. Without a prefix the
        // number is returned as it is.
        switch (i_matcher.group(2).toLowerCase(Locale.ROOT)) {
        case "k":
            return i_rate * 1000.0;
        case "m":
            return i_rate * 1000000.0;
        case "g":
            return i_rate * 1000000000.0;
        default:
            return i_rate;
        }
    }
}
