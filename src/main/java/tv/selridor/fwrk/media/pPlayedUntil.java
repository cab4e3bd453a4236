/*
 * Builds and reads the "user:ms" text of a play position: building goes through pUserValues, and
 * reading splits at the last ':', so a user name may itself hold ':'.
 */
package tv.selridor.fwrk.media;

/**
 * Where a user stopped playing a media ("metadata.played.until"): "user:ms".
 */
public class pPlayedUntil {
    private pPlayedUntil() {
    }

    public static String toString(String p_user, long p_time) {
        return pUserValues.toString(p_user, p_time);
    }

    /**
     * The time (ms) that p_value ("user:ms") holds, or -1.
     */
    public static long getTime(String p_value) {
        // Without a colon i_colon stays -1, so substring(0) parses the whole text: "5000" gives
        // 5000.
        int i_colon = (p_value != null) ? p_value.lastIndexOf(':') : -1;
        try {
            return (p_value != null) ? Long.parseLong(p_value.substring(i_colon + 1).trim()) : -1L;
        } catch (NumberFormatException ex) {
            return -1L;
        }
    }

    /**
     * The user that p_value ("user:ms") is about ("" when none).
     */
    public static String getUser(String p_value) {
        int i_colon = (p_value != null) ? p_value.lastIndexOf(':') : -1;
        return (i_colon > 0) ? p_value.substring(0, i_colon) : "";
    }
}
