/*
 * Turns secret settings into a "{sha256}"-prefixed SHA-256 hex hash, reusing the hashing in
 * pConfigPasswordProperty. The prefix marks a value as already converted, so a value that comes
 * back through the same path is not hashed a second time.
 */
package tv.selridor.ptools.config;

/**
 * A setting whose value is kept obfuscated (a secret that is shown but not readable). Nothing
 * reads the clear value back, so obfuscate() is one-way; an already obfuscated value, as sent back
 * by a settings form, is kept as it is.
 */
public class pConfigObfuscatedProperty extends pConfigProperty {
    private static final String PREFIX_OBFUSCATED = "{sha256}";

    public pConfigObfuscatedProperty(String p_name, String p_default, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private) {
        super(p_name, p_default, p_user, p_admin, p_persistent, p_private);
    }

    public pConfigObfuscatedProperty(String p_name, String p_default, boolean p_user, boolean p_admin, boolean p_persistent, boolean p_private, boolean p_public) {
        super(p_name, p_default, p_user, p_admin, p_persistent, p_private, p_public);
    }

    /**
     * "{sha256}" followed by the SHA-256 hex hash of p_value; null, empty and already obfuscated
     * values are handed back unchanged.
     */
    public static String obfuscate(String p_value) {
        if ((p_value == null) || p_value.isEmpty() || p_value.startsWith(PREFIX_OBFUSCATED)) {
            return p_value;
        }
        // The result is the 8-character prefix followed by 64 hex digits.
        return PREFIX_OBFUSCATED.concat(pConfigPasswordProperty.sha256Hex(p_value));
    }
}
