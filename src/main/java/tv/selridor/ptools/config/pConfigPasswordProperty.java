package tv.selridor.ptools.config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A password setting. Passwords are kept mangled: mangle() gives a salted one-way hash of a
 * password, and matches() checks what a user types against it.
 */
public class pConfigPasswordProperty extends pConfigProperty {
    private static final String PREFIX_PBKDF2 = "pbkdf2-sha256:";

    private static final int ITERATIONS = 600000;

    private static final SecureRandom RANDOM = new SecureRandom();

    public pConfigPasswordProperty(String p_name, String p_default, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private) {
        super(p_name, p_default, p_user, p_admin, p_persistent, p_private);
    }

    public pConfigPasswordProperty(String p_name, String p_default, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private, boolean p_public) {
        super(p_name, p_default, p_user, p_admin, p_persistent, p_private, p_public);
    }

    /**
     * "pbkdf2-sha256:&lt;iterations&gt;:&lt;salt&gt;:&lt;hash&gt;" (hex) for p_password, with a new
     * random salt at each call; null for null.
     */
    public static String mangle(String p_password) {
        if (p_password == null) {
            return null;
        }
        byte[] i_salt = new byte[16];
        RANDOM.nextBytes(i_salt);
        HexFormat i_hex = HexFormat.of();
        return PREFIX_PBKDF2 + ITERATIONS + ':' + i_hex.formatHex(i_salt) + ':' + i_hex.formatHex(pbkdf2(p_password, i_salt, ITERATIONS));
    }

    /**
     * Whether p_password is the one that p_mangled was made of by mangle(); a p_mangled without
     * the "pbkdf2-sha256:" prefix, as stored by earlier versions, is the SHA-256 hex hash.
     */
    public static boolean matches(String p_mangled, String p_password) {
        if (p_mangled == null || p_password == null) {
            return false;
        }
        if (!p_mangled.startsWith(PREFIX_PBKDF2)) {
            return MessageDigest.isEqual(p_mangled.getBytes(StandardCharsets.UTF_8), sha256Hex(p_password).getBytes(StandardCharsets.UTF_8));
        }
        String[] i_parts = p_mangled.substring(PREFIX_PBKDF2.length()).split(":");
        try {
            HexFormat i_hex = HexFormat.of();
            return i_parts.length == 3
                    && MessageDigest.isEqual(i_hex.parseHex(i_parts[2]), pbkdf2(p_password, i_hex.parseHex(i_parts[1]), Integer.parseInt(i_parts[0])));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static byte[] pbkdf2(String p_password, byte[] p_salt, int p_iterations) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(p_password.toCharArray(), p_salt, p_iterations, 256))
                    .getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            // every Java platform has PBKDF2WithHmacSHA256
            throw new IllegalStateException(ex);
        }
    }

    static String sha256Hex(String p_value) {
        try {
            byte[] i_hash = MessageDigest.getInstance("SHA-256").digest(p_value.getBytes(StandardCharsets.UTF_8));
            StringBuilder i_hex = new StringBuilder(i_hash.length * 2);
            for (byte b : i_hash) {
                i_hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return i_hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            // every Java platform has SHA-256
            throw new IllegalStateException(ex);
        }
    }
}
