/*
 * Streams a file through the platform's MD5 digest in 64 KiB chunks and appends the digest as
 * hexadecimal text.
 */
package tv.selridor.ptools.data.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import tv.selridor.ptools.lang.pStringBuilder;

/**
 * MD5 checksums of files, e.g. to name a subtitle file by its content.
 */
public class pMD5 {
    private pMD5() {
    }

    /**
     * Appends the MD5 checksum of the content of p_file to p_result, in 32 lower case hexadecimal
     * digits.
     */
    public static void appendMD5Checksum(pStringBuilder p_result, File p_file) throws IOException {
        MessageDigest i_digest;
        try {
            i_digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            // A missing MD5 algorithm is reported as an IOException, so callers handle one failure
            // type.
            throw new IOException(ex);
        }
        byte[] i_buffer = new byte[65536];
        // The stream is closed even when a read fails, and then nothing is appended.
        try (InputStream i_in = Files.newInputStream(p_file.toPath())) {
            int n;
            // The loop ends at the end of the stream (-1); an empty file gives the digest of no
            // input, still 32 digits.
            while ((n = i_in.read(i_buffer)) > 0) {
                i_digest.update(i_buffer, 0, n);
            }
        }
        p_result.append(HexFormat.of().formatHex(i_digest.digest()));
    }
}
