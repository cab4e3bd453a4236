/*
 * Serves a media library over a single HTTP server that every instance shares, with the static
 * list of viewers doubling as the lock that guards creating that server. The static block runs
 * once, before any instance exists. It derives a zero-padded version string, registers language
 * providers that all return getPreferredLangs(), and prebuilds JSON arrays of content ratings,
 * media types and languages. It also builds a handler that answers qualifying paths with a
 * temporary redirect to "/". The first constructor call creates and starts the server. Every
 * instance then reads its configuration and opens its folder, and dispose() detaches the
 * instance's handlers from the shared server.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;
import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.fwrk.net.http.pHTTPServerObject;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.fwrk.plugin.pMediaPlugin;
import tv.selridor.fwrk.safety.pContentRating;
import tv.selridor.fwrk.safety.util.pContentRatingUtil;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage;
import tv.selridor.ptools.net.http.server.pHTTPMessageHandler;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_TemporaryRedirect;
import tv.selridor.ptools.string.pJSONArrayBuilder;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pProperties;

public class pMediaLibraryHTTPViewer extends pFrameworkObject
{
    /**
     * Digits-only form of the plugin version, with each numeric component padded to at least two
     * digits; set once in the static block.
     */
    private static String VERSION;
    /**
     * The plugin version text before its first "(", with surrounding whitespace trimmed.
     */
    private static String VERSION_TEXT;

    /**
     * Every constructed viewer is appended here; the list is also the monitor that serializes
     * first-time server setup.
     */
    private static ArrayList<pMediaLibraryHTTPViewer> m_data_main_viewers = new ArrayList<>(1);
    /**
     * One server shared by all viewers; the first constructor call that finds it null sets it up
     * and starts it.
     */
    private static pHTTPServerObject m_server;
    
    /**
     * Removed from the shared server in dispose(), then cleared.
     */
    private pHTTPMessageHandler m_data_server_http_handlers;
    private pHTTPMessageHandler m_data_server_http_handlers2;

    /**
     * Disposed and cleared in dispose(); the null check there skips it on a second call.
     */
    private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_data_handler_file_resources;

    private pMediaLibrary m_data_library;

    /**
     * Each viewer owns its own theater view, constructed with "html" and disposed together with
     * the viewer.
     */
    private pTheaterView m_handler_theater_view_html = new pTheaterView("html");

    /**
     * Filled once in the static block with a JSON array of content ratings, so it is never rebuilt
     * per request.
     */
    private static final StringBuilder JSON_CONTENT_RATINGS = new StringBuilder("[");
    private static final StringBuilder JSON_MEDIA_TYPES;
    private static final StringBuilder JSON_LANGS;
    /**
     * Built by three separate passes over getAvailableLanguages(): display names, ISO names and
     * native names. The three arrays line up index by index as long as that call returns languages
     * in the same order each time.
     */
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_LANG = new pJSONArrayBuilder();
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_ISO = new pJSONArrayBuilder();
    private static final pJSONArrayBuilder JSON_ARRAY_LANGS_NAT = new pJSONArrayBuilder();
    private static final StringBuilder JSON_MEDIA_TYPES2;
    
    /**
     * Suffixes for script, source map, stylesheet and font files.
     */
    private static final String[] STATIC_EXTS = { ".js", ".js.map", ".css", ".eot", ".svg", ".ttf", ".woff", ".woff2" };
    /**
     * Built in the static block so that one instance serves every viewer.
     */
    private static final pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI HTTP_HANDLER_SLASH;
    
    static
    {
        final String i_version = pMediaPlugin.getDefaultInstance().getVersion();
        final StringBuilder i_result = new StringBuilder();
        // The version string must contain "(". Otherwise indexOf returns -1, substring throws, and
        // class initialization fails.
        final int i_pos = i_version.indexOf("(");
        // Each dot-separated component must parse as an int. For example, "2.10.5 (x)" gives
        // VERSION_TEXT "2.10.5" and VERSION "021005".
        final StringTokenizer i_st = new StringTokenizer(VERSION_TEXT = i_version.substring(0, i_pos).trim(), ".");
        while (i_st.hasMoreTokens())
        {
            final int i = Integer.parseInt(i_st.nextToken());

            if (i < 10)
                i_result.append('0');

            i_result.append(i);
        }
        VERSION = i_result.toString();

        // Five providers are registered under "langs.preferred", one for each of documents,
        // groups, group groups, the library and the transcoder manager. Each ignores both its
        // parent and its object, so every one of those types resolves to the same
        // preferred-language value.
        pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocument.class,
                                                                                 new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocument>() {
                                                                                     @Override
                                                                                     public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent,
                                                                                                            final pMediaLibrary.pMediaDocument p_object)
                                                                                     {
                                                                                         return getPreferredLangs();
                                                                                     }
                                                                                 });

        pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocumentGroup.class,
                                                                                 new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocumentGroup>() {
                                                                                     @Override
                                                                                     public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent,
                                                                                                            final pMediaLibrary.pMediaDocumentGroup p_object)
                                                                                     {
                                                                                         return getPreferredLangs();
                                                                                     }
                                                                                 });

        pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.pMediaDocumentGroupGroup.class,
                                                                                 new pObjectProviders.pObjectProvider<pMediaLibrary.pMediaDocumentGroupGroup>() {
                                                                                     @Override
                                                                                     public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent,
                                                                                                            final pMediaLibrary.pMediaDocumentGroupGroup p_object)
                                                                                     {
                                                                                         return getPreferredLangs();
                                                                                     }
                                                                                 });

        pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pMediaLibrary.class,
                                                                                 new pObjectProviders.pObjectProvider<pMediaLibrary>() {
                                                                                     @Override
                                                                                     public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent,
                                                                                                            final pMediaLibrary p_object)
                                                                                     {
                                                                                         return getPreferredLangs();
                                                                                     }
                                                                                 });

        // The transcoder manager is included so that it resolves "langs.preferred" in the same way
        // as the library objects.
        pObjectProviders.getDefaultInstance("langs.preferred").addObjectProvider(pTranscoderManager.class,
                                                                                 new pObjectProviders.pObjectProvider<pTranscoderManager>() {
                                                                                     @Override
                                                                                     public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent,
                                                                                                            final pTranscoderManager p_object)
                                                                                     {
                                                                                         return getPreferredLangs();
                                                                                     }
                                                                                 });

        // A single counter spans both the tv and movie loops for every country, so a comma goes
        // before every rating except the very first. With no ratings at all the result is "[]".
        int n = 0;
        for (final String i_country : pContentRating.getCountryISOCodes())
        {
            for (final pContentRating i_crating : pContentRatingUtil.getContentRatings("tv", i_country))
            {
                if (n > 0)
                    JSON_CONTENT_RATINGS.append(',');

                JSON_CONTENT_RATINGS.append(i_crating.toJSONString());

                ++n;
            }

            for (final pContentRating i_crating : pContentRatingUtil.getContentRatings("movie", i_country))
            {
                if (n > 0)
                    JSON_CONTENT_RATINGS.append(',');

                JSON_CONTENT_RATINGS.append(i_crating.toJSONString());

                ++n;
            }
        }

        JSON_CONTENT_RATINGS.append(']');

        // This and the next array quote each media type name as given, using the same first-item
        // counter pattern.
        JSON_MEDIA_TYPES = new StringBuilder("[");
        n = 0;
        for (final String i_type : pMediaLibraryConstants.MEDIA_TYPES)
        {
            if (n > 0)
                JSON_MEDIA_TYPES.append(',');

            JSON_MEDIA_TYPES.append('\"');
            JSON_MEDIA_TYPES.append(i_type);
            JSON_MEDIA_TYPES.append('\"');

            ++n;
        }
        JSON_MEDIA_TYPES.append(']');

        JSON_MEDIA_TYPES2 = new StringBuilder("[");
        n = 0;
        for (final String i_type : pMediaLibraryConstants.MEDIA_TYPES2)
        {
            if (n > 0)
                JSON_MEDIA_TYPES2.append(',');

            JSON_MEDIA_TYPES2.append('\"');
            JSON_MEDIA_TYPES2.append(i_type);
            JSON_MEDIA_TYPES2.append('\"');

            ++n;
        }
        JSON_MEDIA_TYPES2.append(']');

        // This array draws on getAvailableLanguagesAndRoot(), while the three builders below use
        // getAvailableLanguages(). The two lists can therefore differ in length.
        JSON_LANGS = new StringBuilder("[");
        n = 0;
        for (final pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguagesAndRoot())
        {
            if (n > 0)
                JSON_LANGS.append(',');

            JSON_LANGS.append('\"');
            JSON_LANGS.append(i_lang.getDisplayName());
            JSON_LANGS.append('\"');

            ++n;
        }
        JSON_LANGS.append(']');

        for (final pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
        {
            JSON_ARRAY_LANGS_LANG.addValue(i_lang.getDisplayName());
        }

        for (final pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
        {
            JSON_ARRAY_LANGS_ISO.addValue(i_lang.getISOName());
        }

        for (final pLocaleUtil.pLang i_lang : pLocaleUtil.getDefaultInstance().getAvailableLanguages())
        {
            JSON_ARRAY_LANGS_NAT.addValue(i_lang.getNativeName());
        }

        // Constructed with "GET", no second argument, and a temporary redirect to "/" as the
        // handler it delegates to.
        HTTP_HANDLER_SLASH = new pHTTPMessageHandler.pHTTPRequestHandler_Proxy_URI("GET",
                                                                                   null,
                                                                                   new pHTTPRequestHandler_TemporaryRedirect("/"))
        {
            @Override
            protected boolean accept(final pHTTPMessage_Request p_request)
            {
                // Expects a non-empty path, because charAt(0) is evaluated before the length
                // check. "/" alone is rejected, so the redirect target itself does not redirect
                // again, while "/abc" is accepted.
                final String i_path = p_request.getPath();
                if ((i_path.charAt(0) == '/') && (i_path.length() > 1))
                    return true;
                else
                    return false;
            }
        };
    }

    /**
     * Static initializers run in textual order, so this and the next field are assigned only after
     * the static block above has finished.
     */
    private static pProperties m_props_version = new pProperties();
    private static Object m_preferred_langs_lock = new Object();

    public pMediaLibraryHTTPViewer(final File p_folder)
    {
        // The "*" passed to the superclass is a literal.
        super("*");

        // Locking the shared list means that only one of several concurrent constructors can see a
        // null server and set it up.
        synchronized (m_data_main_viewers)
        {
            if (m_server == null)
            {
                // A failure while creating or starting the server is only printed. The constructor
                // then carries on and still registers this viewer.
                try
                {
                    createServer();
                    createLibraryHandler();
                    
                    m_server.start();
                }
                catch (final Throwable e)
                {
                    e.printStackTrace();
                }

                m_data_main_viewers.add(this);

                // Runs only for the instance that performed the first-time server setup.
                resetPreferredLangs();
            }
            else
                m_data_main_viewers.add(this);
        }

        // Configuration reading and opening the folder run outside the lock, so they may overlap
        // between viewers.
        readConfigHandler();

        open(p_folder);

        // Adds a Vary header to 200 responses from the root handler, using the value defined on
        // pHTTPRequest_Handler.
        m_data_handler_root.setHeaderValue(200,
                                           pHTTPMessage.LHEADER_NAME_VARY.toString(),
                                           pHTTPRequest_Handler.HEADER_VALUE_VARY);
    }

    @Override
    public void dispose()
    {
        // Only this viewer's two handlers are detached; the shared server keeps running for the
        // other viewers.
        if (m_server != null)
        {
            // A failure while removing the handlers is printed, and the rest of the cleanup still
            // runs.
            try
            {
                m_server.removeHandler(m_data_server_http_handlers);
                m_server.removeHandler(m_data_server_http_handlers2);
            }
            catch (final Throwable e)
            {
                e.printStackTrace();
            }
        }

        m_data_server_http_handlers = null;

        m_data_server_http_handlers2 = null;

        if (m_data_handler_file_resources != null)
            m_data_handler_file_resources.dispose();

        m_data_handler_file_resources = null;
        
        // The null check makes a repeated dispose() skip the already-cleared theater view.
        if (m_handler_theater_view_html != null)
            m_handler_theater_view_html.dispose();
        
        m_handler_theater_view_html = null;

        // The superclass cleanup runs last, after this viewer's own handlers have been released.
        super.dispose();
    }

    /**
     * Returns the stored library reference directly.
     */
    public pMediaLibrary getMediaLibrary()
    {
        return m_data_library;
    }

    /**
     * Returns null once dispose() has run.
     */
    private pTheaterView getTheaterHTMLView()
    {
        return m_handler_theater_view_html;
    }
}
