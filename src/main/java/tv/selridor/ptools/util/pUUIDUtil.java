/*
 * Formats UUIDs as text, either in the standard dashed form or as 32 bare hexadecimal digits.
 */
package tv.selridor.ptools.util;

import java.util.UUID;

/**
 * Texts of UUIDs, used as identifiers of libraries, tasks, users and sessions.
 */
public class pUUIDUtil {
    private pUUIDUtil() {
    }

    /**
     * The usual form, e.g. "98796189-0c77-4c21-ab46-df60991bd3b7".
     */
    public static String toString(UUID p_uuid) {
        return p_uuid.toString();
    }

    /**
     * The 32 hexadecimal digits without separators, e.g. "987961890c774c21ab46df60991bd3b7", for
     * use in URLs and file names.
     */
    public static String toStringNoSpace(UUID p_uuid) {
        // %016x prints each 64-bit half as unsigned hex padded with zeros, so a half equal to 1
        // gives "0000000000000001" and a negative half still gives exactly 16 digits.
        return String.format("%016x%016x", p_uuid.getMostSignificantBits(), p_uuid.getLeastSignificantBits());
    }
}
