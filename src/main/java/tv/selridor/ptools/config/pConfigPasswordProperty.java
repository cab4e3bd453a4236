package tv.selridor.ptools.config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A password setting. Passwords are kept mangled: mangle() gives a one-way hash of a password, to
 * be compared with the mangled form of what a user types.
 */
public class pConfigPasswordProperty extends pConfigProperty {
    public pConfigPasswordProperty(String p_name, String p_default, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private) {
        super(p_name, p_default, p_user, p_admin, p_persistent, p_private);
    }

    public pConfigPasswordProperty(String p_name, String p_default, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private, boolean p_public) {
        super(p_name, p_default, p_user, p_admin, p_persistent, p_private, p_public);
    }

    /**
     * The SHA-256 hash of p_password (UTF-8) in lower case hex; null for null.
     */
    public static String mangle(String p_password) {
        if (p_password == null) {
            return null;
        }
        return sha256Hex(p_password);
    }

    static String sha256Hex(String p_value) {
        try {
            // Encoding the text as UTF-8 makes the hash the same whatever the platform's default
            // charset is.
            byte[] i_hash = MessageDigest.getInstance("SHA-256").digest(p_value.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, so the text has exactly 64 characters.
            StringBuilder i_hex = new StringBuilder(i_hash.length * 2);
            for (byte b : i_hash) {
                // The high nibble comes first; masking with 0xF drops the sign bits, so the byte
                // -1 (0xFF) gives "ff" and not a negative digit.
                i_hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return i_hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            // every Java platform has SHA-256
            throw new IllegalStateException(ex);
        }
    }
}
