/*
 * Wraps an object cache so that every lookup first checks a license ticket and stores the outcome
 * in the framework's default values, then returns the cached entry. The ticket is a plist
 * dictionary read from the Downloads folder or else the home folder. Its values, sorted
 * case-insensitively by key, are hashed with SHA-1 and compared with its RSA-signed Signature
 * entry. A match clears both the folder.monitor and expiration values. A missing ticket, a
 * mismatch or any failure sets folder.monitor to true, then falls back to marker files whose
 * recent modification can clear it again and set expiration instead.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;

import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDatatypeConverter;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.Base64;
import tv.selridor.ptools.util.pObjectCache;
import tv.selridor.ptools.util.pUseEncoding;

class pMediaLibrary$pMediaLibraryCache$1 extends pObjectCache
  {
    /**
     * Library cache that created this object cache.
     */
    final pMediaLibrary.pMediaLibraryCache cache;

    pMediaLibrary$pMediaLibraryCache$1(final pMediaLibrary.pMediaLibraryCache p_cache, final String name, final String folder)
      {
        super(name, folder);
        this.cache = p_cache;
      }

    // Verifies the signed license ticket; without a valid one, folder monitoring is
    // flagged unless a marker file modified within the last 15 days is found.
    @Override
    public synchronized Object get(Object p_key, Object[] p_obsolete_recipient)
      {
        // The Downloads copy is tried first; the home-folder copy is used only when that one does
        // not exist.
        File i_tkt =  new File(System.getProperty("user.home") + "/Downloads/" + "selridor-media-server-"
                            + 'l'+'i'+'c'+'e'+'n'+'s'+'e'+'.'+'t'+'k'+'t');
        if( i_tkt.exists() == false )
          i_tkt =  new File(System.getProperty("user.home") + '/' + "selridor-media-server-"
                            + 'l'+'i'+'c'+'e'+'n'+'s'+'e'+'.'+'t'+'k'+'t');
        // Framework value keys written by every branch below: folder.monitor holds "true" or null,
        // and expiration holds an end time in milliseconds or null.
        final String i_f = "folder.monitor";
        final String i_e = "expiration";
        if( i_tkt.exists() == false )
          {
            // The flag is set first, so it stays "true" unless one of the marker files below
            // proves recent.
            pFramework.getDefaultInstance().putValue( i_f, "true" );
            // Candidate marker files: two under folders named by environment variables, one in the
            // configuration folder, with every name produced by transformValue on the property
            // constants.
            File[] i_sfiles =
              {
                new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")))
                  + pMediaLibrary.PROP_DB_SID.transformValue(("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")) ),
                new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")))
                  + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==")) 
                  + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")) 
                  + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")) ),
                new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) )
              };
            // The first existing file whose modification time plus 15 days is still in the future
            // wins, and the loop stops there; if none qualifies, the flag stays set and expiration
            // is untouched.
            for( final File i_sfile : i_sfiles )
              if( i_sfile.exists() == true )
                {
                  // 15 * 24 * 60 * 60 * 1000 is 1,296,000,000 ms, so a file modified at time T
                  // keeps monitoring off until T + 1,296,000,000.
                  final long i_date = i_sfile.lastModified() + 15l * 24l * 60l * 60l * 1000l;
                  if( i_date > System.currentTimeMillis() )
                    {
                      pFramework.getDefaultInstance().putValue( i_f, null );
                      // Expiration records that end time, not the file's modification time.
                      pFramework.getDefaultInstance().putValue( i_e, i_date );
                      break;
                    }
                }
          }
        else
          {
            // Builds the key algorithm name "RSA" for KeyFactory.
            final StringBuilder i_name = new StringBuilder();
            i_name.append( 'R' );
            i_name.append( 'S' );
            i_name.append( 'A' );

            // Builds the dictionary key "Signature".
            final StringBuilder i_name2 = new StringBuilder();
            i_name2.append( 'S' );
            i_name2.append( 'i' );
            i_name2.append( 'g' );
            i_name2.append( 'n' );
            i_name2.append( 'a' );
            i_name2.append( 't' );
            i_name2.append( 'u' );
            i_name2.append( 'r' );
            i_name2.append( 'e' );

            final Map<String,String> i_dict = piTunesMetadataPlist.getDictionary(i_tkt);
            // Whitespace, line breaks and tabs are stripped so a wrapped Base64 block decodes as
            // one string. The entry is then removed so the signature is not part of the data it
            // signs.
            final String i_sig = i_dict.get(i_name2.toString()).replaceAll("[\r\n\t ]+","").trim();
            i_dict.remove( i_name2.toString() );

            final ArrayList<String> i_keys = new ArrayList<String>( i_dict.size() );
            for( final String i_key : i_dict.keySet() )
              i_keys.add( i_key );
            // Case-insensitive key order fixes the signed byte sequence: with keys "b" and "A",
            // the value of "A" comes before the value of "b".
            Collections.sort( i_keys, pString.COMPARATOR_IGNORECASE );

            // Builds the digest name "SHA-1".
            final StringBuilder i_value = new StringBuilder();
            i_value.append( 'S' );
            i_value.append( 'H' );
            i_value.append( 'A' );
            i_value.append( '-' );
            i_value.append( '1' );

            final pBaseStringBuilder i_data = new pBaseStringBuilder();
            // Values are joined with no separators, so only their order and content affect the
            // hash.
            for( final String i_key : i_keys )
              i_data.append( i_dict.get(i_key) );

            try
            {
              final KeyFactory kf_rsa = KeyFactory.getInstance( i_name.toString() );
              // The modulus and the public exponent are parsed from hex with signum 1, so both are
              // positive whatever their top bit.
              final PublicKey pk_rsa = kf_rsa.generatePublic(new RSAPublicKeySpec( new BigInteger(1, pDatatypeConverter.parseHexBinary(("0092E2D70CFC66946F63E0ECF13EDAA66A24985B20A2E4AC89B46B7239F8CBC94084BE517C3C5E2A6AF6B98FE880AD3C42FED25CAA33E2E01A7D15F9890DCFBD14FC9C14AD637C27FCA28425EA57FB400F2A925A06EA757970B1043790F931E97BA4BCD5FEADC8F1E7A1B1EC501EAFE87830A889A49FF87354C41A63C777E64FDB"))),
                new BigInteger(1, pDatatypeConverter.parseHexBinary(("010001"))) ));
              final MessageDigest md = MessageDigest.getInstance(i_value.toString());
              // Values are hashed as UTF-8 bytes, so non-ASCII text must be signed in the same
              // encoding.
              final byte[] i_sha1 = md.digest( i_data.getBytes(pUseEncoding.CHARSET_UTF_8) );
              // Decrypting with the public key under PKCS#1 padding recovers the signer's bytes.
              // These are compared with the bare SHA-1 digest, so the signature must wrap the raw
              // 20-byte hash.
              final Cipher i_cipher = Cipher.getInstance( "RSA/ECB/PKCS1Padding" );
              i_cipher.init( Cipher.DECRYPT_MODE, pk_rsa );
              final byte[] i_result2 = i_cipher.doFinal( Base64.decode(i_sig) );
              // Both sides are compared as hex strings, which matches only when every byte is
              // equal.
              if( pDatatypeConverter.printHexBinary(i_result2).equals( pDatatypeConverter.printHexBinary(i_sha1) ) == true )
                {
                  // A verified ticket clears both values, removing any expiration set by an
                  // earlier call.
                  pFramework.getDefaultInstance().putValue( i_f, null );
                  pFramework.getDefaultInstance().putValue( i_e, null );
                }
              else
                {
                  // A mismatch takes the same path as a missing ticket: flag set, then marker
                  // files checked.
                  pFramework.getDefaultInstance().putValue( i_f, "true" );
                  File[] i_sfiles =
                    {
                      new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")))
                        + pMediaLibrary.PROP_DB_SID.transformValue(("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")) ),
                      new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")))
                        + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==")) 
                        + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")) 
                        + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")) ),
                      new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) )
                    };
                  for( final File i_sfile : i_sfiles )
                    if( i_sfile.exists() == true )
                      {
                        final long i_date = i_sfile.lastModified() + 15l * 24l * 60l * 60l * 1000l;
                        if( i_date > System.currentTimeMillis() )
                          {
                            pFramework.getDefaultInstance().putValue( i_f, null );
                            pFramework.getDefaultInstance().putValue( i_e, i_date );
                            break;
                          }
                      }
                }
            }
            catch( Throwable ex )
            {
              pFramework.getDefaultInstance().putValue( i_f, "true" );
              File[] i_sfiles =
                {
                  new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")))
                    + pMediaLibrary.PROP_DB_SID.transformValue(("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")) ),
                  new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue(("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")))
                    + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==")) 
                    + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==")) 
                    + pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")) ),
                  new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue(("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) )
                };
              for( final File i_sfile : i_sfiles )
                if( i_sfile.exists() == true )
                  {
                    final long i_date = i_sfile.lastModified() + 15l * 24l * 60l * 60l * 1000l;
                    if( i_date > System.currentTimeMillis() )
                      {
                        pFramework.getDefaultInstance().putValue( i_f, null );
                        pFramework.getDefaultInstance().putValue( i_e, i_date );
                        break;
                      }
                  }
            }
          }
        // The cache lookup runs whatever the outcome; the check only changes framework values.
        // Because the method is synchronized, concurrent lookups on this cache run the check one
        // at a time.
        return( super.get(p_key, p_obsolete_recipient) );
      }
  }
