/*
 * Builds Calendars for a daily time. Each one takes the current date from Calendar.getInstance(),
 * moves it a day ahead when needed and overwrites the time fields.
 */
package tv.selridor.ptools.util;

import java.util.Calendar;

/**
 * Calendar helpers for daily schedules: a time of day, given in milliseconds after midnight,
 * placed on today's or tomorrow's date in the default time zone.
 */
public class pCalendarUtil {
    private pCalendarUtil() {
    }

    /**
     * Today at the time of day p_time (milliseconds after midnight), e.g. 10800000 gives 03:00.
     */
    public static Calendar today(long p_time) {
        return atTimeOfDay(Calendar.getInstance(), p_time);
    }

    /**
     * Tomorrow at the time of day p_time (milliseconds after midnight).
     */
    public static Calendar tomorrow(long p_time) {
        Calendar i_result = Calendar.getInstance();
        // The day is added before the time is set, so the date rolls over correctly at the end of
        // a month or year.
        i_result.add(Calendar.DAY_OF_MONTH, 1);
        return atTimeOfDay(i_result, p_time);
    }

    private static Calendar atTimeOfDay(Calendar p_day, long p_time) {
        // Set field by field, so that a day with a daylight saving change keeps the wall-clock time.
        long i_seconds = p_time / 1000L;
        // For 10800000: 10800 seconds, hour 3, minute 0, second 0, millisecond 0.
        p_day.set(Calendar.HOUR_OF_DAY, (int) (i_seconds / 3600L));
        p_day.set(Calendar.MINUTE, (int) ((i_seconds / 60L) % 60L));
        p_day.set(Calendar.SECOND, (int) (i_seconds % 60L));
        p_day.set(Calendar.MILLISECOND, (int) (p_time % 1000L));
        return p_day;
    }
}
