/*
 * Formats and parses HTTP date values; DateTimeFormatter is immutable, so one static instance
 * serves every caller and thread.
 */
package tv.selridor.ptools.net.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * The date format of HTTP headers (RFC 1123, always GMT): "Sun, 06 Nov 1994 08:49:37 GMT".
 */
public class pRFC1123DateFormat {
    /**
     * Locale.US and UTC fix English day and month names and GMT time, whatever the default locale
     * and zone are.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    public pRFC1123DateFormat() {
    }

    /**
     * p_time (milliseconds since 1970) as an HTTP date.
     */
    public String format(long p_time) {
        return FORMAT.format(Instant.ofEpochMilli(p_time));
    }

    /**
     * The time (milliseconds) of the HTTP date p_text, or -1 when it is none.
     */
    public long parse(String p_text) {
        if (p_text == null) {
            return -1L;
        }
        try {
            // The JDK's RFC 1123 parser also takes offsets such as "+0200" and converts them;
            // results are whole seconds in milliseconds, so -1 never matches a real date.
            return ZonedDateTime.parse(p_text.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (DateTimeParseException ex) {
            return -1L;
        }
    }
}
