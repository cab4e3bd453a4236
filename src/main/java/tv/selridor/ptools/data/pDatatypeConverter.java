/*
 * Converts between byte arrays and hex text using java.util.HexFormat: parsing accepts either
 * case, and printing always gives upper case.
 */
package tv.selridor.ptools.data;

import java.util.HexFormat;

/**
 * Conversions between bytes and their hexadecimal text, handed on to java.util.HexFormat.
 */
public class pDatatypeConverter {
    /**
     * A HexFormat is immutable, so one shared upper-case instance serves every call.
     */
    private static final HexFormat HEX_UPPERCASE = HexFormat.of().withUpperCase();

    private pDatatypeConverter() {
    }

    /**
     * The bytes that p_text writes in hexadecimal, two digits a byte, either case. Throws
     * IllegalArgumentException for an odd length or a character that is not a hex digit.
     */
    public static byte[] parseHexBinary(String p_text) {
        // Example: "0aFF" gives the two bytes 0x0A and 0xFF.
        return HexFormat.of().parseHex(p_text);
    }

    /**
     * p_data in upper case hexadecimal, two digits a byte.
     */
    public static String printHexBinary(byte[] p_data) {
        return HEX_UPPERCASE.formatHex(p_data);
    }
}
