/*
 * Turns a date text into a Date by trying forms in a fixed order, and the first that parses wins.
 * A leading or trailing UTC or GMT mark, in a text without a comma, is stripped first and sets the
 * zone to UTC. Then come ISO texts with an offset, then RFC 1123, then local date-times, and
 * finally bare dates. Local forms use the mark's zone or the default one, and a date alone means
 * midnight there.
 */
package tv.selridor.ptools.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the date and time texts that media files and their tools write, such as
 * "UTC 2010-03-20 21:29:11", "2010-03-20T21:29:11.000000Z", "2010:03:20 21:29:11" (EXIF),
 * "2010-03-20" or "Sat, 20 Mar 2010 21:29:11 GMT". A text marked UTC or GMT, or with an offset,
 * is read in that zone; any other text in the default time zone.
 */
public class pDateTimeParser {
    /**
     * The first two patterns allow an optional fraction of three, six or nine digits, so
     * "2010-03-20 21:29:11.000000" matches the first; a time without seconds matches only the last
     * two.
     */
    private static final DateTimeFormatter[] FORMATS_DATETIME = {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss[.SSSSSSSSS][.SSSSSS][.SSS]"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSSSSSSSS][.SSSSSS][.SSS]"),
        DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"),
    };

    private static final DateTimeFormatter[] FORMATS_DATE = {
        DateTimeFormatter.ofPattern("yyyy-MM-dd"),
        DateTimeFormatter.ofPattern("yyyy:MM:dd"),
        DateTimeFormatter.ofPattern("yyyy/MM/dd"),
        DateTimeFormatter.ofPattern("yyyyMMdd"),
    };

    public pDateTimeParser() {
    }

    /**
     * The date that p_text names. Throws ParseException when no known form matches.
     */
    public Date parse(String p_text) throws ParseException {
        if (p_text == null) {
            throw new ParseException("No date", 0);
        }
        String i_text = p_text.trim();
        ZoneId i_zone = ZoneId.systemDefault();
        // A leading or trailing "UTC" or "GMT" names the zone, e.g. "UTC 2010-03-20 21:29:11".
        for (String i_mark : new String[] { "UTC", "GMT" }) {
            // The comma test keeps an RFC 1123 text such as "Sat, 20 Mar 2010 21:29:11 GMT" whole,
            // since its formatter reads GMT itself.
            if (i_text.startsWith(i_mark) && !i_text.contains(",")) {
                i_text = i_text.substring(i_mark.length()).trim();
                i_zone = ZoneOffset.UTC;
            } else if (i_text.endsWith(i_mark) && !i_text.contains(",")) {
                i_text = i_text.substring(0, i_text.length() - i_mark.length()).trim();
                i_zone = ZoneOffset.UTC;
            }
        }
        try {
            // Offset forms carry their own zone, so i_zone is not used for them;
            // "2010-03-20T21:29:11.000000Z" is read as UTC here.
            return Date.from(OffsetDateTime.parse(i_text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        } catch (DateTimeParseException ex) {
        }
        try {
            return Date.from(OffsetDateTime.parse(i_text, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (DateTimeParseException ex) {
        }
        for (DateTimeFormatter i_format : FORMATS_DATETIME) {
            try {
                return Date.from(LocalDateTime.parse(i_text, i_format.withLocale(Locale.ROOT)).atZone(i_zone).toInstant());
            } catch (DateTimeParseException ex) {
            }
        }
        for (DateTimeFormatter i_format : FORMATS_DATE) {
            try {
                // "UTC 20100320" becomes midnight UTC of that day; without a mark, it is midnight
                // in the default zone.
                return Date.from(LocalDate.parse(i_text, i_format).atStartOfDay(i_zone).toInstant());
            } catch (DateTimeParseException ex) {
            }
        }
        throw new ParseException("Unparseable date: \"" + p_text + "\"", 0);
    }
}
