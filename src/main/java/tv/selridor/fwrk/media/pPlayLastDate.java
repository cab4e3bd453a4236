/*
 * Keeps each user's last play time in ms in the inherited m_values map. update overwrites an
 * entry, reset removes it, and get reads one user's time or the latest of all users. getAsDate
 * turns that time into a Date. The locked methods share the instance lock, and getAsDate takes it
 * only through get.
 */
package tv.selridor.fwrk.media;

import java.util.Date;

/**
 * When each user last played a media ("metadata.played"), in ms.
 */
public class pPlayLastDate extends pUserValues {
    public pPlayLastDate(String p_text, String p_default_user) {
        super(p_text, p_default_user);
    }

    /**
     * The value of the play of p_user at p_time, as kept in "metadata.played".
     */
    public static String toString(String p_user, long p_time) {
        return pUserValues.toString(p_user, p_time);
    }

    /**
     * The last play of p_user (ms, 0 for none); with a null user, the last play of all users.
     */
    public synchronized long get(String p_user) {
        // Starting from 0 means an empty map yields 0, and times of 1000 and 2500 give 2500.
        if (p_user == null) {
            long i_last = 0L;
            for (Long i_time : m_values.values()) {
                i_last = Math.max(i_last, i_time.longValue());
            }
            return i_last;
        }
        Long i_time = m_values.get(p_user);
        return (i_time != null) ? i_time.longValue() : 0L;
    }

    public Date getAsDate(String p_user) {
        long i_time = get(p_user);
        // A time of 0, which get returns for no play, gives null instead of a Date at the epoch.
        return (i_time > 0L) ? new Date(i_time) : null;
    }

    public synchronized void update(String p_user, long p_time) {
        // The new time replaces the old one even when it is earlier.
        m_values.put(key(p_user), Long.valueOf(p_time));
    }

    public synchronized void reset(String p_user) {
        m_values.remove(key(p_user));
    }
}
