/*
 * Gives SimpleDateFormat subclasses fixed to the root locale: one whose parse reports a mismatch
 * with null rather than an exception, and one built on it that is fixed to the JSON reply pattern.
 */
package tv.selridor.ptools.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formats: a SimpleDateFormat whose parse gives null instead of throwing, and the format of
 * dates sent in JSON replies.
 */
public class pDateUtil {
    private pDateUtil() {
    }

    /**
     * A SimpleDateFormat, with the root locale, whose parse(String) returns null for a text that
     * does not match. Like any SimpleDateFormat it formats a Date or a time in milliseconds, and is
     * not safe for use by several threads at once.
     */
    public static class pDateFormat extends SimpleDateFormat {
        private static final long serialVersionUID = 1L;

        public pDateFormat(String p_pattern) {
            super(p_pattern, Locale.ROOT);
        }

        /**
         * The date at the start of p_text, or null when p_text is null or does not match.
         */
        @Override
        public Date parse(String p_text) {
            if (p_text == null) {
                return null;
            }
            // Parsing from position 0 stops at the end of the match, so text after a full date is
            // ignored; for example, "2010-03-20T21:29:11.000+01:00 x" still parses. A mismatch
            // sets the error index and yields null.
            ParsePosition i_pos = new ParsePosition(0);
            Date i_result = parse(p_text, i_pos);
            return (i_pos.getErrorIndex() >= 0) ? null : i_result;
        }
    }

    /**
     * The form of dates in JSON replies: ISO 8601 with milliseconds and the zone offset, e.g.
     * "2010-03-20T21:29:11.000+01:00", which JavaScript's Date reads.
     */
    public static class pDateTimeFormat_JSON extends pDateFormat {
        private static final long serialVersionUID = 1L;

        public pDateTimeFormat_JSON() {
            // XXX writes the offset as "+01:00", or as "Z" at UTC.
            super("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        }
    }
}
