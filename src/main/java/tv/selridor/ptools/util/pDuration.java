/*
 * Holds an immutable millisecond count and converts it from and to text. getInstance(CharSequence)
 * tries its forms in a fixed order (digits only, decimal seconds, clock, ISO 8601, then units),
 * and the first that applies decides. toFullString gives the clock form that toString writes, and
 * toString(long) gives the worded form.
 */
package tv.selridor.ptools.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A length of time in milliseconds, e.g. the length of a media file. It prints as
 * "H:MM:SS.mmm" and is read back from that form, from "MM:SS", from a number of milliseconds,
 * from a decimal number of seconds ("125.4"), from ISO 8601 ("PT1H25M3S") and from texts with
 * units ("1 h 25 min", "85 min", "1h25m3s").
 */
public class pDuration implements Comparable<pDuration> {
    /**
     * getInstance(0) always hands back this shared instance.
     */
    public static final pDuration ZERO = new pDuration(0L);

    /**
     * Hours are optional, so "85:03" is 85 minutes 3 seconds, and the fraction may follow a dot or
     * a comma.
     */
    private static final Pattern PATTERN_CLOCK = Pattern.compile("(?:(\\d+):)?(\\d{1,2}):(\\d{1,2})(?:[.,](\\d{1,9}))?");

    /**
     * The lookahead stops a unit from matching the start of a longer word, so "min" is not read as
     * "m". Alternatives are tried in order, and "ms" is found after "m" fails that test.
     */
    private static final Pattern PATTERN_UNIT = Pattern.compile("(\\d+(?:[.,]\\d+)?)\\s*(h|hrs?|hours?|m|mn|mins?|minutes?|s|secs?|seconds?|ms|milliseconds?)(?![a-zA-Z])", Pattern.CASE_INSENSITIVE);

    private final long m_ms;

    private pDuration(long p_ms) {
        m_ms = p_ms;
    }

    public static pDuration getInstance(long p_ms) {
        return (p_ms == 0L) ? ZERO : new pDuration(p_ms);
    }

    /**
     * The duration that p_text names, or null when p_text is empty or in no known form.
     */
    public static pDuration getInstance(CharSequence p_text) {
        if (p_text == null) {
            return null;
        }
        String i_text = p_text.toString().trim();
        if (i_text.isEmpty()) {
            return null;
        }
        if (i_text.chars().allMatch(Character::isDigit)) {
            // "5000" means 5000 milliseconds, not seconds.
            return getInstance(Long.parseLong(i_text));
        }
        // "125.4" gives 125400 and ".5" gives 500; a comma is not accepted here.
        if (i_text.matches("\\d*\\.\\d+")) {
            return getInstance(Math.round(Double.parseDouble(i_text) * 1000.0));
        }
        Matcher i_matcher = PATTERN_CLOCK.matcher(i_text);
        if (i_matcher.matches()) {
            long i_ms = 0L;
            if (i_matcher.group(4) != null) {
                // ".5" is half a second: the fraction is cut or padded to three digits.
                String i_fraction = (i_matcher.group(4) + "00").substring(0, 3);
                i_ms = Long.parseLong(i_fraction);
            }
            long i_hours = (i_matcher.group(1) != null) ? Long.parseLong(i_matcher.group(1)) : 0L;
            // "1:02:05.5" gives ((1 * 60 + 2) * 60 + 5) * 1000 + 500 = 3725500.
            return getInstance(((i_hours * 60L + Long.parseLong(i_matcher.group(2))) * 60L + Long.parseLong(i_matcher.group(3))) * 1000L + i_ms);
        }
        // A text starting with PT never falls through to the unit forms: if java.time rejects it,
        // the result is null. "PT1H25M3S" gives 5103000.
        if (i_text.startsWith("PT") || i_text.startsWith("pt")) {
            try {
                return getInstance(java.time.Duration.parse(i_text).toMillis());
            } catch (java.time.format.DateTimeParseException ex) {
                return null;
            }
        }
        i_matcher = PATTERN_UNIT.matcher(i_text);
        double i_ms = 0.0;
        boolean i_found = false;
        // find skips text between matches and sums every number-unit pair: "1h25m3s" gives 3600000
        // + 1500000 + 3000 = 5103000, and "1,5 h" gives 5400000.
        while (i_matcher.find()) {
            double i_value = Double.parseDouble(i_matcher.group(1).replace(',', '.'));
            String i_unit = i_matcher.group(2).toLowerCase();
            if (i_unit.startsWith("h")) {
                i_ms += i_value * 3600000.0;
            } else if (i_unit.equals("ms") || i_unit.startsWith("milli")) {
                i_ms += i_value;
            } else if (i_unit.startsWith("m")) {
                i_ms += i_value * 60000.0;
            } else {
                i_ms += i_value * 1000.0;
            }
            i_found = true;
        }
        return i_found ? getInstance(Math.round(i_ms)) : null;
    }

    public long getMilliseconds() {
        return m_ms;
    }

    /**
     * The length in whole seconds, rounded up, so that a part of a second counts (as an HLS
     * target duration must).
     */
    public long getSeconds() {
        // Adding 999 before dividing rounds up: 1001 ms gives 2, 1000 gives 1, and 0 gives 0.
        return (m_ms + 999L) / 1000L;
    }

    /**
     * p_ms as "H:MM:SS.mmm", e.g. 3725500 gives "1:02:05.500", the form of a DLNA duration.
     */
    public static CharSequence toFullString(long p_ms) {
        StringBuilder i_result = new StringBuilder(16);
        if (p_ms < 0L) {
            i_result.append('-');
            p_ms = -p_ms;
        }
        long i_seconds = p_ms / 1000L;
        // Hours are not padded, so 40 hours print as "40:00:00.000".
        i_result.append(i_seconds / 3600L).append(':');
        append2(i_result, (i_seconds / 60L) % 60L).append(':');
        append2(i_result, i_seconds % 60L).append('.');
        long i_ms = p_ms % 1000L;
        // Together with append2, this pads the milliseconds to three digits: 5 gives "005" and 50
        // gives "050".
        if (i_ms < 100L) {
            i_result.append('0');
        }
        return append2(i_result, i_ms);
    }

    /**
     * A number of seconds in words, e.g. 4 gives "4 seconds" and 3725 gives
     * "1 hour 2 minutes 5 seconds".
     */
    public static CharSequence toString(long p_seconds) {
        StringBuilder i_result = new StringBuilder(32);
        long i_hours = p_seconds / 3600L, i_minutes = (p_seconds / 60L) % 60L, i_seconds = p_seconds % 60L;
        appendUnit(i_result, i_hours, "hour");
        appendUnit(i_result, i_minutes, "minute");
        // Seconds are written when they are non-zero or when nothing came before, so 0 gives "0
        // seconds" and 3600 gives "1 hour". A zero minute count is skipped, so 3605 gives "1 hour
        // 5 seconds".
        if (i_seconds != 0L || i_result.length() == 0) {
            appendUnit(i_result, i_seconds, "second");
        }
        return i_result;
    }

    private static StringBuilder append2(StringBuilder p_sb, long p_value) {
        if (p_value < 10L) {
            p_sb.append('0');
        }
        return p_sb.append(p_value);
    }

    private static void appendUnit(StringBuilder p_sb, long p_value, String p_unit) {
        if (p_value == 0L && !p_unit.equals("second")) {
            return;
        }
        if (p_sb.length() > 0) {
            p_sb.append(' ');
        }
        p_sb.append(p_value).append(' ').append(p_unit);
        if (p_value != 1L) {
            p_sb.append('s');
        }
    }

    public int compareTo(pDuration p_other) {
        return Long.compare(m_ms, p_other.m_ms);
    }

    @Override
    public boolean equals(Object p_other) {
        return (p_other instanceof pDuration) && ((pDuration) p_other).m_ms == m_ms;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(m_ms);
    }

    /**
     * The form that getInstance reads back: "H:MM:SS.mmm".
     */
    @Override
    public String toString() {
        return toFullString(m_ms).toString();
    }
}
