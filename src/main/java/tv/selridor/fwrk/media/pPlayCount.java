/*
 * Counts plays per user in the m_values map inherited from pUserValues. get reads one user's count
 * or sums all users, incr adds one and reset drops the entry. All three methods lock the instance,
 * so incr's nested get runs under the same lock.
 */
package tv.selridor.fwrk.media;

/**
 * How many times each user played a media ("metadata.played.count").
 */
public class pPlayCount extends pUserValues {
    public pPlayCount(String p_text, String p_default_user) {
        super(p_text, p_default_user);
    }

    /**
     * The plays of p_user; with a null user, the plays of all users.
     */
    public synchronized long get(String p_user) {
        if (p_user == null) {
            long i_total = 0L;
            for (Long i_count : m_values.values()) {
                i_total += i_count.longValue();
            }
            return i_total;
        }
        Long i_count = m_values.get(p_user);
        return (i_count != null) ? i_count.longValue() : 0L;
    }

    public synchronized void incr(String p_user) {
        // The count is read and written under key(p_user), so a user with no entry goes from 0 to
        // 1.
        m_values.put(key(p_user), Long.valueOf(get(key(p_user)) + 1L));
    }

    public synchronized void reset(String p_user) {
        m_values.remove(key(p_user));
    }
}
