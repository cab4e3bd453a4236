/*
 * Serves the media library's HTTP actions that report server state as JSON. Each action subclasses
 * pHTTPRequest_Handler_Action, and its handle method gets the request and the viewer, builds a
 * JSON text and passes it to returnJSON. GetProperties reports configuration values, languages,
 * security providers, trace levels and authenticator ids. GetStatus reports start time, memory and
 * addresses, adding system properties, environment and folders only for loopback callers. GetEnv
 * checks a signed ticket file or fallback marker files and stores the outcome in the framework's
 * folder.monitor and expiration values, and GetStatus later reads expiration back to report days
 * left.
 */
package tv.selridor.fwrk.media.library;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import tv.selridor.fwrk.media.plist.piTunesMetadataPlist;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.net.pAPIAuthenticator;
import tv.selridor.fwrk.pFramework;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pDatatypeConverter;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.net.http.client.pHTTPProxy;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.net.http.server.pHTTPServerConstants;
import tv.selridor.ptools.net.http.server.util.pHTTPServerUtil;
import tv.selridor.ptools.net.util.pInetSocketAddressUtil;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * <p>
 * Title: pMediaLibraryHTTPViewer Description: This class provides the media
 * library http front-end for accessing the media library.
 * </p>
 * 
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

  /**
   * Shared by every action; GetStatus reads its start date and server addresses from it, so it
   * must be assigned before any status request is handled.
   */
  private static pHTTPServerObject m_server; // http server

  /**
   * Written out unchanged as the langs array of the properties response; the two builders below
   * feed langs_iso and langs_native in the same way.
   */
  private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG = new pJSONArrayBuilder();

  private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO = new pJSONArrayBuilder();

  private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT = new pJSONArrayBuilder();

  /**
   * This class provides the media http request handler for the server part
   * of the website.
   * 
   */
  static class pHTTPRequest_Handler_Server extends pHTTPRequest_Handler {

    /**
     * This class represents an action handler.
     * 
     */
    private static abstract class pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action() {
      }

      /**
       * Handles the request and returns the response.
       * 
       * @param p_request
       *            the current request.
       * @param p_dispatcher
       *            the viewer that handles the request.
       * @return the response.
       * @throws Throwable
       *             if any error occurs.
       */
      public abstract pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibraryHTTPViewer p_dispatcher) throws Throwable;

    }

    /**
     * Keyed by authenticator id; only the keys reach the client, as the auths array of the
     * properties response, and the authenticator objects stay on the server.
     */
    private static HashMap<String, pAPIAuthenticator> m_authenticators = new HashMap<String, pAPIAuthenticator>(); // Available
                                                                                                                         // authenticators.

    /**
     * This class represents the handler for the request type of getting the
     * properties.
     * 
     */
    private static class pHTTPRequest_Handler_Action_GetProperties extends pHTTPRequest_Handler_Action {

      public pHTTPRequest_Handler_Action_GetProperties() {
      }

      /*
       * (non-Javadoc)
       * 
       * @see tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer.
       * pHTTPRequest_Handler_Server.pHTTPRequest_Handler_Action
       * #handle(pHTTPMessage_Request, pMediaLibraryHTTPViewer)
       */
      @Override
      public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // When this check fails the whole values block is skipped and the response body is just
        // the empty object {}.
        final boolean i_values = p_request.queryParameterEquals("contents", "object", "values"); // has
                                                                                                 // values?

        final StringBuilder i_result = new StringBuilder("{"); // Initialise JSON.

        if (i_values) {

          i_result.append("\"values\":["); // Append values array.

          // Running count of values written so far; each appendValues call gets the current total
          // and its return value is added, so later groups continue from where the earlier ones
          // ended.
          int n = 0;
          // The four groups come from the HTTP client proxy, the viewer's own configuration, the
          // HTTP server constants and a fresh transcoder configuration handler, each with its own
          // prefix arguments, and all of them land in one values array.
          n += appendValues(i_result, n, null, "", pHTTPProxy.class, pHTTPProxy.getDefaultInstance().getConfigHandler()); // Append
                                                                                                                          // HTTP
                                                                                                                          // client
                                                                                                                          // properties.

          n += appendValues(i_result, n, null, "server_(*)_", pMediaLibraryHTTPViewer.class, p_viewer.getConfigHandler()); // Append
                                                                                                                            // HTTP
                                                                                                                            // server
                                                                                                                            // properties.
          n += appendValues(i_result, n, null, "server_(*)_", pHTTPServerConstants.class, p_viewer.getConfigHandler()); // Append
                                                                                                                        // HTTP
                                                                                                                        // server
                                                                                                                        // constants.
          n += appendValues(i_result, n, "transcoder_", null, pTranscoderManager.class, new pConfigHandler(pTranscoderManager.class)); // Append
                                                                                                                                       // transcoder
                                                                                                                                       // manager
                                                                                                                                       // properties.

          i_result.append(']');

          // The three language arrays are written raw after the values array, so they must already
          // hold valid JSON arrays.
          i_result.append(",\"langs\":"); // Append language array.
          i_result.append(JSON_ARRAY_LANGS_LANG.toCharSequence());
          i_result.append(",\"langs_iso\":");
          i_result.append(JSON_ARRAY_LANGS_ISO.toCharSequence());
          i_result.append(",\"langs_native\":");
          i_result.append(JSON_ARRAY_LANGS_NAT.toCharSequence());

          // A fixed Default entry always comes first, which lets every provider in the loop open
          // with a comma without needing a counter.
          i_result.append(",\"security_providers\":["); // Append security
                                                        // providers.
          i_result.append("{\"name\":\"Default\"}");

          // Security.getProviders returns the installed providers in preference order, so the
          // array lists them in that order after Default.
          for (final Provider i_lang : Security.getProviders()) { // Iterate
                                                                  // through the
                                                                  // security
                                                                  // providers.
            i_result.append(",{\"name\":\"");
            i_result.append(i_lang.getName());
            i_result.append("\",\"info\":\"");
            i_result.append(i_lang.getInfo());
            i_result.append("\",\"version\":\"");
            // The provider version is a number, but it is wrapped in quotes here, so the client
            // receives it as a string.
            i_result.append(i_lang.getVersion());
            i_result.append("\"}");
          }

          i_result.append(']');

          i_result.append(",\"trace_debug\":");
          // The ternary yields a boolean, so StringBuilder writes the bare JSON literal true or
          // false with no quotes.
          i_result.append(pStaticTraceImpl.isDebugEnabled() ? true : false); // Append
                                                                             // debugging
                                                                             // status.
          i_result.append(",\"trace_error\":");
          i_result.append(pStaticTraceImpl.isErrorEnabled() ? true : false); // Append
                                                                             // error
                                                                             // status.
          i_result.append(",\"trace_info\":");
          i_result.append(pStaticTraceImpl.isInfoEnabled() ? true : false); // Append
                                                                            // infomational
                                                                            // status.
          i_result.append(",\"trace_warn\":");
          i_result.append(pStaticTraceImpl.isWarningEnabled() ? true : false); // Append
                                                                               // warning
                                                                               // status.

          if (m_authenticators != null) {

            // The ids come from HashMap key iteration, so their order in the array is not fixed
            // and can differ between runs.
            i_result.append(",\"auths\":["); // Append authenticators.

            int i = 0;
            for (final String i_id : m_authenticators.keySet()) {

              // A comma goes before every id except the first; for ids a and b the output is
              // ["a","b"].
              if (i > 0) {
                i_result.append(',');
              }

              i_result.append('"');
              i_result.append(i_id);
              i_result.append('"');

              i++;
            }

            i_result.append(']');
          }
        }

        // Closes the object opened at the start, so with values disabled the result is {} and with
        // values enabled it is one object holding all the blocks above.
        i_result.append('}'); // Complete JSON.

        return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toString()); // Return
                                                                                       // response.
      }

    }
    
    /**
     * This class represents the handler for the request type of getting the
     * enviornment parameteres.
     * 
     */
    static class pHTTPRequest_Handler_Action_GetEnv extends pHTTPRequest_Handler_Action {
      
      private static pJSONArrayBuilder m_data_env = new pJSONArrayBuilder(System.getenv()); //Enviornment.

      public pHTTPRequest_Handler_Action_GetEnv() {
      }

      /*
       * (non-Javadoc)
       * 
       * @see tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer.
       * pHTTPRequest_Handler_Server.pHTTPRequest_Handler_Action
       * #handle(pHTTPMessage_Request, pMediaLibraryHTTPViewer)
       */
      @Override
      public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {

        // Look for the licence ticket in the downloads folder, then in the home folder.
        File i_tkt = new File(System.getProperty("user.home") + "/Downloads/" + "example-streamer-license.tkt");

        // The ticket is looked up under Downloads first and then directly in the home folder; the
        // second path is tried only when the first file is missing.
        if (!i_tkt.exists()) {

          i_tkt = new File(System.getProperty("user.home") + "/" + "example-streamer-license.tkt");
        }

        // These two framework keys are the only output of this action: folder.monitor is set to
        // "true" or cleared, and expiration holds a millisecond timestamp or is cleared.
        String i_f = "folder.monitor";
        String i_e = "expiration";

        // With no ticket file at all, the action goes straight to the marker-file fallback and
        // never reaches the signature check.
        if (!i_tkt.exists()) {

          // The flag is raised first and cleared only when a fresh marker file is found below, so
          // it stays "true" if none of the candidates qualify.
          pFramework.getDefaultInstance().putValue(i_f, "true");

          // Candidate marker files: two are built from environment variables plus suffixes, and
          // one sits in the configuration folder, with every name produced by transformValue. An
          // unset variable makes getenv return null, and string concatenation turns that into the
          // text "null", so the File is still built instead of throwing.
          final File[] i_sfiles = { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
              new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
              new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) };

          // Candidates are tried in array order, and the first existing file that is still fresh
          // wins because of the break below.
          for (final File i_sfile : i_sfiles) {

            if (i_sfile.exists()) {

              // Freshness window: 15 * 24 * 60 * 60 * 1000L is 1,296,000,000 ms, which is 15 days.
              // A file last modified at time T stays valid until T + 1,296,000,000, and that value
              // becomes the stored expiration.
              final long i_date = i_sfile.lastModified() + 15 * 24 * 60 * 60 * 1000L;

              // A file that exists but is older than the window is skipped. If every candidate is
              // stale, expiration keeps whatever value it had before this call.
              if (i_date > System.currentTimeMillis()) {

                pFramework.getDefaultInstance().putValue(i_f, null);

                // GetStatus reads this timestamp back to fill in expires and expire_days.
                pFramework.getDefaultInstance().putValue(i_e, i_date);

                break;
              }
            }
          }
        }
        else {
          // These builders hold the key algorithm name, the dictionary key of the signature entry
          // and the digest algorithm name used further down.
          final StringBuilder i_name = new StringBuilder();
          i_name.append('R');
          i_name.append('S');
          i_name.append('A');

          final StringBuilder i_name2 = new StringBuilder();
          i_name2.append('S');
          i_name2.append('i');
          i_name2.append('g');
          i_name2.append('n');
          i_name2.append('a');
          i_name2.append('t');
          i_name2.append('u');
          i_name2.append('r');
          i_name2.append('e');

          // The ticket is parsed as a plist dictionary of string keys and values; the signature is
          // one entry and every other entry makes up the signed data.
          final Map<String, String> i_dict = piTunesMetadataPlist.getDictionary(i_tkt);

          // The signature entry must be present. All whitespace is removed from its text so Base64
          // decoding sees a single continuous string.
          final String i_sig = i_dict.get(i_name2.toString()).replaceAll("[\r\n\t ]+", "").trim();
          // The signature is removed from the dictionary before the data is collected, so it never
          // becomes part of the text it signs.
          i_dict.remove(i_name2.toString());

          final ArrayList<String> i_keys = new ArrayList<String>(i_dict.size());
          for (final String i_key : i_dict.keySet()) {
            i_keys.add(i_key);
          }

          // Keys are sorted without regard to case, so the data string does not depend on the
          // dictionary's iteration order. Keys b, A, c give the order A, b, c.
          Collections.sort(i_keys, new Comparator<String>() {

            @Override
            public int compare(final String p_a, final String p_b) {
              return p_a.compareToIgnoreCase(p_b);
            }
          });

          final StringBuilder i_value = new StringBuilder();
          i_value.append('S');
          i_value.append('H');
          i_value.append('A');
          i_value.append('-');
          i_value.append('1');

          // Only the values are joined, in sorted key order and with no separators. Values "x" and
          // "yz" give "xyz", the same result as "xy" and "z".
          final StringBuilder i_data = new StringBuilder();
          for (final String i_key : i_keys) {
            i_data.append(i_dict.get(i_key));
          }

          try {

            // Check the ticket signature against the embedded public key.
            final KeyFactory kf_rsa = KeyFactory.getInstance(i_name.toString());
            // The public key is built from a modulus and an exponent given as unsigned hex. Signum
            // 1 makes BigInteger read the bytes as a positive number whatever the leading byte is.
            final PublicKey pk_rsa = kf_rsa.generatePublic(new RSAPublicKeySpec(new BigInteger(1, pDatatypeConverter.parseHexBinary("0092E2D70CFC66946F63E0ECF13EDAA66A24985B20A2E4AC89B46B7239F8CBC94084BE517C3C5E2A6AF6B98FE880AD3C42FED25CAA33E2E01A7D15F9890DCFBD14FC9C14AD637C27FCA28425EA57FB400F2A925A06EA757970B1043790F931E97BA4BCD5FEADC8F1E7A1B1EC501EAFE87830A889A49FF87354C41A63C777E64FDB")),
                new BigInteger(1, pDatatypeConverter.parseHexBinary("010001"))));

            final MessageDigest md = MessageDigest.getInstance(i_value.toString());
            // The digest covers the UTF-8 bytes of the joined values, so any change to a value, or
            // to how keys sort, changes the expected bytes.
            final byte[] i_sha1 = md.digest(i_data.toString().getBytes(pUseEncoding.CHARSET_UTF_8));

            // Decrypting with the public key and PKCS#1 padding recovers the block that was
            // signed, and the check below compares it directly with the digest.
            final Cipher i_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            i_cipher.init(Cipher.DECRYPT_MODE, pk_rsa);
            // Base64 decoding and the cipher can throw on malformed input; any such failure goes
            // to the catch block and the marker-file fallback.
            final byte[] i_result = i_cipher.doFinal(Base64.decode(i_sig));

            // The byte arrays are compared through their hex text. This only matches when the
            // signed block holds the bare digest bytes with nothing else around them.
            if (pDatatypeConverter.printHexBinary(i_result).equals(pDatatypeConverter.printHexBinary(i_sha1))) {

              // A valid ticket clears both keys, so monitoring is off and GetStatus reports no
              // expiry at all.
              pFramework.getDefaultInstance().putValue(i_f, null);

              pFramework.getDefaultInstance().putValue(i_e, null);

            }
            else {

              // A ticket whose signature does not match is handled the same way as a missing
              // ticket, through the marker-file fallback with the same 15-day window.
              pFramework.getDefaultInstance().putValue(i_f, "true");

              final File[] i_sfiles = { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
                  new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
                  new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) };

              for (final File i_sfile : i_sfiles) {

                if (i_sfile.exists()) {

                  final long i_date = i_sfile.lastModified() + 15 * 24 * 60 * 60 * 1000L;

                  // Only this branch writes each existing candidate's path, its modification time
                  // and its computed expiry to standard output.
                  System.out.println(i_sfile.getAbsolutePath() + " " + i_sfile.lastModified() + " " + i_date);

                  if (i_date > System.currentTimeMillis()) {

                    pFramework.getDefaultInstance().putValue(i_f, null);

                    pFramework.getDefaultInstance().putValue(i_e, i_date);

                    break;
                  }
                }
              }
            }
          }
          catch (final Throwable ex) {

            // Any exception during key setup, hashing, decoding or decryption also leads to the
            // marker-file fallback, so a damaged ticket behaves like an absent one.
            pFramework.getDefaultInstance().putValue(i_f, "true");

            final File[] i_sfiles = { new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#pHQvzq7C3PF1TU35Vj3mRQ/qAy415VivwfbRUTfqTrI6xsYZROuIorY68ZRNqR6eJ5kHi0YCODO5z/Ah6sD8/A==")) + pMediaLibrary.PROP_DB_SID.transformValue("#A6hu2pI9iZ2dGAHgwKmkGDAyh23mABHamkMYLU+F1U6VnPDI8i2/kEWjX9h3zp3wohW1Fx2s2NJmfDosDgnCAg==")),
                new File(System.getenv(pMediaLibrary.PROP_DB_SID.transformValue("#n9LdCvqDxOOP2/rcqvZTSIEQnRMqBPHn1ump04vQsf6oxJ0SyRlNikfPtG5CFHWStP+pfmt6PIrjUbyObf3Mhg==")) + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#oP89JOxkiBMiJm9AshwTiTm3v4p7Y+ZYHuwgsw2+kHLpPNUdVTd3IcgLpd4sD6DzFuH+a8UrUD8XUX87e8cjjA==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#YS37M0gRb9ogEyJyWhRYhkzN2wiV/6fh+tm6JDkejmHYVBPQx7F3S6auZ9lh0t53sDPE1lng4miG38yKnwGtlQ==") + pMediaLibrary.PROP_DB_PASSWORD.transformValue("#K8Z61RjIQu3rfLTwN7+xtfaWodhfBq/zoQcJkmbPyyk+mPNK3TBsMCLMEUt8KvIKzwoA2TNhcfYb5JhEiWExeA==")),
                new File(pConfigUtil.getConfFolder(), pMediaLibrary.PROP_DB_PASSWORD.transformValue("#bWkuDgaAZYFcD28gxM3dkKaGycARFiyc+XpZDFZBwVG0E4WePTpLQqBFpqBowseCwrUDNLGcbQjsmdSwSTZv+A==")) };

            for (final File i_sfile : i_sfiles) {

              if (i_sfile.exists()) {

                final long i_date = i_sfile.lastModified() + 15 * 24 * 60 * 60 * 1000L;

                if (i_date > System.currentTimeMillis()) {

                  pFramework.getDefaultInstance().putValue(i_f, null);

                  pFramework.getDefaultInstance().putValue(i_e, i_date);

                  break;
                }
              }
            }
          }
        }

        // Null is passed as the content; the real effect of this action is the framework values
        // set above.
        return pHTTPRequest_Handler_Server.returnJSON(p_request, null); // Return
                                                                         // response.
      }

    }

    /**
     * This class represents the handler for the request type of getting the
     * overall status.
     * 
     */
    private static class pHTTPRequest_Handler_Action_GetStatus extends pHTTPRequest_Handler_Action {

      /**
       * Built once when the class is initialised and sent only to loopback callers under env.
       */
      private static pJSONArrayBuilder m_data_env = new pJSONArrayBuilder(System.getenv()); // Enviornment.

      public pHTTPRequest_Handler_Action_GetStatus() {
      }

      /*
       * (non-Javadoc)
       * 
       * @see tv.selridor.fwrk.media.library.pMediaLibraryHTTPViewer.
       * pHTTPRequest_Handler_Server.pHTTPRequest_Handler_Action
       * #handle(pHTTPMessage_Request, pMediaLibraryHTTPViewer)
       */
      @Override
      public pHTTPMessage_Response handle(final pHTTPMessage_Request p_request, final pMediaLibraryHTTPViewer p_viewer) throws Throwable {
        // Properties, environment and folder paths are sent only when the remote address is a
        // loopback address; all other callers get only the common members.
        final boolean i_localhost = pInetSocketAddressUtil.isLoopbackAddress(p_request.getHTTPServerConnection().getRemoteInetSocketAddress()); // Localhost?

        final pJSONObjectBuilder i_result = new pJSONObjectBuilder("while(1);"); // Initialise
                                                                                 // JSON.
        i_result.setBuildFilepaths(false);

        // Needs m_server to be set; the start date comes from the shared server object.
        i_result.addMember("started", m_server.getDateStarted());

        // Runtime values in bytes: free and total describe the heap as currently sized, and max is
        // the limit the heap may grow to.
        final pJSONObjectBuilder i_memory = new pJSONObjectBuilder(); // Get
                                                                      // memory
                                                                      // properties.
        i_memory.addMember("free", Runtime.getRuntime().freeMemory());
        i_memory.addMember("max", Runtime.getRuntime().maxMemory());
        i_memory.addMember("total", Runtime.getRuntime().totalMemory());

        i_result.addMember("memory", i_memory); // Append memory properties.

        if (i_localhost) { // Loclhost?

          // The system properties are read on every request, so changes made at runtime show up in
          // later responses.
          i_result.addMember("properties", new pJSONArrayBuilder(System.getProperties())); // Append
                                                                                           // properties.
        }

        if (i_localhost) { // Loclhost?

          i_result.addMember("env", m_data_env);
        }

        // The whole framework object goes into the response, including the folder.monitor and
        // expiration values that GetEnv sets.
        i_result.addMember("fwrk", pFramework.getDefaultInstance()); // Append
                                                                     // framework.

        if (i_localhost) { // Loclhost?

          i_result.addMember("fwrk_folder_temp", pConfigUtil.getTempFolder()); // Append
                                                                               // temp
                                                                               // folder.
          i_result.addMember("fwrk_folder_conf", pConfigUtil.getConfFolder()); // Append
                                                                               // config
                                                                               // folder.
          i_result.addMember("fwrk_folder_local", pConfigUtil.getLocalFolder()); // Append
                                                                                 // local
                                                                                 // folder.
        }

        // Both addresses are taken from the server held by m_server, one for the unencrypted
        // connection and one for the encrypted one.
        i_result.addMember("nonssl_address", pHTTPServerUtil.getNormalAddress(m_server.getServer())); // Append
                                                                                                       // non
                                                                                                       // encrypted
                                                                                                       // address.
        i_result.addMember("ssl_address", pHTTPServerUtil.getSecureAddress(m_server.getServer())); // Append
                                                                                                   // encrypted
                                                                                                   // address.

        i_result.addMember("website", "www.vendor.example"); // Append
                                                             // website.
        i_result.addMember("company", "Example Vendor Inc"); // Append
                                                             // company.
        i_result.addMember("name", "Example Streamer"); // Append
                                                        // product
                                                        // name.
        i_result.addMember("version", pMediaPlugin.getDefaultInstance().getVersion()); // Append
                                                                                       // version.

        final Object i_expires = pFramework.getDefaultInstance().getValue("expiration"); // Append
                                                                                         // expiry.
        if (i_expires != null) {

          // The expiration value is stored by GetEnv as a long millisecond timestamp;
          // pLongUtil.convert turns the stored object back into a long.
          final long i_expiration = pLongUtil.convert(i_expires);

          i_result.addDateMember("expires", i_expiration);
          // The divisor 1000 * 60 * 60 * 24 is 86,400,000 ms per day, and the division truncates
          // toward zero. With 10 days and 5 hours left the result is 10; an expiry 12 hours in the
          // past gives 0, and only a full day past gives -1.
          i_result.addMember("expire_days", (int) ((i_expiration - System.currentTimeMillis()) / (long) (1000 * 60 * 60 * 24)));
        }

        // The object builder's text, which starts from the string given to its constructor,
        // becomes the body of the JSON response.
        return pHTTPRequest_Handler_Server.returnJSON(p_request, i_result.toString()); // Return
                                                                                       // JSON.
      }

    }
  }

}
