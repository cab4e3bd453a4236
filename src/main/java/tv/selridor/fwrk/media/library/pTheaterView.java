/*
 * Turns libraries, their objects and users into HTML or JSON pages by filling text templates with
 * values gathered per request. A view method collects the objects to show and drops those that the
 * session's filter hides. It then builds a pPage with the page values, and render or expand
 * resolves the template file and substitutes values through pStringResolver_Properties, which
 * reads them back via pPage.getProperty. Templates and resource strings are cached in static maps
 * shared by all instances, and per-user filters live in the HTTP session. Every rendering path
 * calls getTemplateFolder, which installs the folder lazily before the first template is read.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.net.http.pHTTPUserSession;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredUser;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pIntegerUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURLEncoder;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.util.pHTTPRequestHandler_FileResponse;
import tv.selridor.ptools.string.pJSON;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringResolver_Properties;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHTMLUtil;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHasValues;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListUnion;
import tv.selridor.ptools.util.pUseEncoding;

/**
 * Renders the pages of the web interface from the templates of a view type ("html"), and gives
 * what the pages and the DLNA directory need: the filter of what a user may see of a library, and
 * the URLs of the files of a library.
 * <p>
 * The templates ship in the jar under "resources/&lt;type&gt;/" beside this class; the first time
 * that the template folder is asked for, they are copied (when missing or changed) to
 * &lt;local folder&gt;/resources/&lt;type&gt;, which the server also serves as "/resources/html/".
 * A page's template is named by its view: "&lt;view&gt;.xml" ("login.xml", "server.xml" ...),
 * "index.xml" for a library's home page, "list.&lt;list id&gt;.xml", "document.&lt;list id&gt;.xml",
 * "group.&lt;list id&gt;.xml", "groupgroup.&lt;list id&gt;.xml", "play.&lt;list id&gt;.xml"; a name
 * that has no file falls back to shorter names, cut at its last '.' or '-' ("list.movies.medias.xml",
 * "list.movies.xml", "list.xml"; "generic-500.xml", "generic.xml"). A "template" variable names
 * the template instead.
 * <p>
 * A template is text with ${name} values (${name:-text} gives the text when the value is empty,
 * ${name:+text} gives the text only when it is not), escaped for HTML (for JSON in the ".json"
 * templates). A name is looked up in: the values of the page ("view", "title", "username",
 * "items" the objects that the caller passes as an HTML list with links to their pages,
 * "items.count", "lists" the lists of the library, "library.id", "library.name", "library.url",
 * "library.folder", "object.id", "object.name", "object.type", "object.list", "object.url",
 * "object.thumbnail", "list.url", "list.title", and for a document "object.metadata.year" its
 * own year); then "object.&lt;value&gt;" and "library.&lt;value&gt;" in the values
 * of the page's object and library; then the caller's variables, the last map first, where
 * "&lt;variable&gt;.&lt;value&gt;" reads a value of an object variable; then the resource strings
 * (resources/rose/en_us/include/resources.properties). A flag that is false gives an empty value,
 * so that ${flag:+text} shows the text only when the flag is set.
 */
public class pTheaterView implements pObject.pCanDispose {
    /**
     * Shared instance of the "html" type; getTextFileTemplate reads through it, so a call there
     * also installs the template folder.
     */
    public static final pTheaterView DEFAULT = new pTheaterView("html");

    /**
     * Session value key under which the map from library to filter is stored.
     */
    private static final String SESSION_VALUE_FILTERS = "pTheaterView.filters";

    private static final String TRACE_PREFIX = "TheaterView";

    private static final String TEMPLATE_JSON_DEFAULT = "json/object.json";

    /**
     * Absolute folders already installed in this run; it is static, so two views of the same type
     * share one install.
     */
    private static final HashSet<File> m_folders_installed = new HashSet<File>();

    /**
     * Template text cache: file to { last-modified Long, text String }, kept up to date by
     * readTemplate.
     */
    private static final ConcurrentHashMap<File, Object[]> m_templates = new ConcurrentHashMap<File, Object[]>();

    /**
     * Resource strings by "lang/path", loaded once and kept for the run, including empty sets for
     * missing resources.
     */
    private static final ConcurrentHashMap<String, pProperties> m_properties = new ConcurrentHashMap<String, pProperties>();

    /**
     * The list ids as a set, to tell a list view from any other view name.
     */
    private static final HashSet<String> LISTIDS = new HashSet<String>(Arrays.asList(pMediaLibraryConstants.LISTIDS));

    private final String m_type;

    /**
     * Null until getTemplateFolder first runs; read and written under this instance's lock.
     */
    private File m_folder;

    /**
     * Set by setResourceFileHandler; null before that and after dispose.
     */
    private pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases m_handler_resources;

    /**
     * @param p_type the type of the views, the name of their template folder ("html")
     */
    public pTheaterView(String p_type) {
        m_type = p_type;
    }

    ////////////////////
    // template folder //
    ////////////////////

    /**
     * The folder of the templates, filled from the templates shipped with the program.
     */
    public synchronized File getTemplateFolder() {
        if (m_folder == null) {
            m_folder = new File(new File(pConfigUtil.getLocalFolder(), "resources"), m_type);
            install(m_type, m_folder);
        }
        return m_folder;
    }

    /**
     * Copies the shipped files of the type p_type (a folder, or a folder in the jar) to p_folder,
     * once per run; a file is written when it is missing or differs.
     */
    private static void install(String p_type, File p_folder) {
        synchronized (m_folders_installed) {
            // The folder is marked before copying, so a failed install is not tried again in this
            // run; pages then use whatever files the folder already holds.
            if (!m_folders_installed.add(p_folder.getAbsoluteFile())) {
                return;
            }
            URL i_url = pTheaterView.class.getResource("resources/" + p_type);
            if (i_url == null) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "No templates shipped for: ", p_type);
                }
                return;
            }
            FileSystem i_fs = null;
            try {
                URI i_uri = i_url.toURI();
                // Inside a jar the resource URI has the "jar" scheme, and Paths.get can resolve it
                // only while a zip file system for that jar is open; a plain folder URI needs
                // none.
                if ("jar".equals(i_uri.getScheme())) {
                    try {
                        i_fs = FileSystems.newFileSystem(i_uri, Collections.<String, Object> emptyMap());
                    } catch (FileSystemAlreadyExistsException ex) {
                        // the jar is open already: Paths.get finds it
                    }
                }
                Path i_source = Paths.get(i_uri);
                try (Stream<Path> i_paths = Files.walk(i_source)) {
                    // The cast to Iterable lets a for loop run over the stream; try-with-resources
                    // closes the walk even when a copy fails.
                    for (Path i_path : (Iterable<Path>) i_paths::iterator) {
                        if (!Files.isRegularFile(i_path)) {
                            continue;
                        }
                        // Relative paths keep the shipped layout, e.g. a shipped
                        // "json/object.json" becomes <folder>/json/object.json.
                        File i_target = new File(p_folder, i_source.relativize(i_path).toString());
                        byte[] i_bytes = Files.readAllBytes(i_path);
                        // Unchanged files are not rewritten, so their modification time stays and
                        // the text cached in m_templates stays valid; a local file that differs
                        // from the shipped one is overwritten.
                        if (i_target.isFile() && Arrays.equals(i_bytes, Files.readAllBytes(i_target.toPath()))) {
                            continue;
                        }
                        i_target.getParentFile().mkdirs();
                        Files.write(i_target.toPath(), i_bytes);
                    }
                }
                if (pStaticTraceImpl.isInfoEnabled()) {
                    pStaticTraceImpl.info(TRACE_PREFIX, "Templates: ", p_folder.getAbsolutePath());
                }
            } catch (IOException | URISyntaxException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to install the templates in: ", p_folder.getAbsolutePath(), ex);
                }
            } finally {
                // Only a file system opened by this call is closed; one that was already open is
                // left open.
                if (i_fs != null) {
                    try {
                        i_fs.close();
                    } catch (IOException ex) {
                        // nothing more to release
                    }
                }
            }
        }
    }

    /**
     * The file of the template p_name in p_folder, or of the first shorter name that has one (see
     * the class comment); null when there is none.
     */
    private static File resolveTemplate(File p_folder, String p_name) {
        String i_name = p_name;
        while (true) {
            File i_file = new File(p_folder, i_name);
            // The file must also lie inside p_folder after canonical resolution, so a name such as
            // "../x.xml" finds nothing.
            if (i_file.isFile() && isInside(p_folder, i_file)) {
                return i_file;
            }
            // Example "list.movies.medias.xml": ext is the last '.', the base is
            // "list.movies.medias", and cutting at its last '.' gives "list.movies.xml", then
            // "list.xml". From the base "list" no '.' or '-' is left, so the cut is -1 and the
            // search ends.
            int i_slash = i_name.lastIndexOf('/');
            int i_ext = i_name.lastIndexOf('.');
            // A last '.' before the last '/', or no '.' at all, means the file name has no
            // extension and nothing is left to shorten.
            if (i_ext <= i_slash) {
                return null;
            }
            String i_base = i_name.substring(0, i_ext);
            int i_cut = Math.max(i_base.lastIndexOf('.'), i_base.lastIndexOf('-'));
            // A cut must leave at least one character after the folder part: "json/.x.json" would
            // leave an empty name, so it stops.
            if (i_cut <= i_slash + 1) {
                return null;
            }
            i_name = i_base.substring(0, i_cut).concat(i_name.substring(i_ext));
        }
    }

    private static boolean isInside(File p_folder, File p_file) {
        try {
            // The separator is appended so that a sibling folder sharing the prefix, such as
            // "html2" beside "html", does not count as inside. A failure to resolve counts as
            // outside.
            return p_file.getCanonicalPath().startsWith(p_folder.getCanonicalPath() + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * The text of the template file p_file (kept until the file changes), or null.
     */
    private static String readTemplate(File p_file) {
        if (p_file == null) {
            return null;
        }
        // The modification time is checked on every read, so a template edited on disk is read
        // again on the next request.
        long i_modified = p_file.lastModified();
        Object[] i_entry = m_templates.get(p_file);
        if (i_entry == null || ((Long) i_entry[0]).longValue() != i_modified) {
            try {
                i_entry = new Object[] { Long.valueOf(i_modified), new String(Files.readAllBytes(p_file.toPath()), StandardCharsets.UTF_8) };
            } catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read template: ", p_file.getAbsolutePath(), ex);
                }
                return null;
            }
            // The entry is stored only after a successful read; a failed read returns null and
            // leaves any older entry in place.
            m_templates.put(p_file, i_entry);
        }
        return (String) i_entry[1];
    }

    /**
     * The text of the template p_path (e.g. "json/object-movies.medias.json") of the default view
     * type, found as the class comment tells; null when there is none.
     */
    public static String getTextFileTemplate(String p_path) {
        // Uses the same name fallback and cache as page templates, in the folder of DEFAULT.
        return readTemplate(resolveTemplate(DEFAULT.getTemplateFolder(), p_path));
    }

    /**
     * The resource strings p_path of the language p_lang, shipped as
     * resources/rose/&lt;lang&gt;/&lt;path&gt; beside this class (empty when there are none).
     */
    public static pProperties getProperties(String p_lang, String p_path) {
        // computeIfAbsent runs the loader at most once per key; a missing resource or a read error
        // still caches what was loaded, possibly nothing, and is not retried.
        return m_properties.computeIfAbsent(pStringUtil.concat(p_lang, "/", p_path), (String p_key) -> {
            pProperties i_result = new pProperties();
            try (InputStream i_in = pTheaterView.class.getResourceAsStream("resources/rose/".concat(p_key))) {
                if (i_in != null) {
                    i_result.load(new InputStreamReader(i_in, StandardCharsets.UTF_8));
                }
            } catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to read resources: ", p_key, ex);
                }
            }
            return i_result;
        });
    }

    //////////////////////
    // library resources //
    //////////////////////

    /**
     * The handler that serves the files of the library ("/rose/&lt;library&gt;/resources/").
     */
    public synchronized void setResourceFileHandler(pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases p_handler) {
        m_handler_resources = p_handler;
    }

    public synchronized pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases getResourceFileHandler() {
        return m_handler_resources;
    }

    /**
     * The URL of p_file below "/rose/&lt;library&gt;/resources/": its path in the library folder,
     * with a leading '/' ("/artwork/movies.medias/0/12.jpg", that the artwork handlers read), or
     * null when p_file is not in the library folder.
     */
    private static String getResourceHTTPURL(pMediaLibrary p_library, File p_file) {
        if (p_library == null || p_file == null) {
            return null;
        }
        String i_base = p_library.getFolder().getAbsolutePath();
        String i_path = p_file.getAbsolutePath();
        // The base must end at a separator, so that a library in "/data/lib" does not accept a
        // file in "/data/library2"; a base that already ends with one, such as a root, is used as
        // it is.
        if (!i_path.startsWith(i_base.endsWith(File.separator) ? i_base : i_base + File.separator)) {
            return null;
        }
        StringBuilder i_result = new StringBuilder();
        // Example: folder "/data/lib", file "/data/lib/artwork/My Film.jpg". The rest,
        // "/artwork/My Film.jpg", splits into "", "artwork" and "My Film.jpg"; the empty part is
        // skipped and each name is encoded, giving "/artwork/My%20Film.jpg".
        for (String i_part : i_path.substring(i_base.length()).split(Pattern.quote(File.separator))) {
            if (i_part.length() > 0) {
                // Spaces come out of the encoder as '+', which a URL path would not read as a
                // space, so each '+' is turned into %20.
                i_result.append('/').append(pURLEncoder.encode(i_part, pUseEncoding.CHARSET_UTF_8).replace("+", "%20"));
            }
        }
        return i_result.toString();
    }

    public static String getResourceHTTPURL(pMediaLibrary.pMediaDocument p_doc, File p_file) {
        return getResourceHTTPURL(p_doc.getMediaLibrary(), p_file);
    }

    public static void appendResourceHTTPURL(pBaseStringBuilder p_result, pMediaLibrary.pMediaDocument p_doc, File p_file) {
        String i_url = getResourceHTTPURL(p_doc, p_file);
        // A file outside the library folder appends nothing.
        if (i_url != null) {
            p_result.append(i_url);
        }
    }

    /**
     * The URL of the thumbnail of p_object (a document, group or library of p_library) below
     * "/rose/&lt;library&gt;/resources/", as getResourceHTTPURL gives it. p_handler serves it.
     */
    public static String getThumbnailHTTPURL(pHTTPRequestHandler_FileResponse.pHTTPRequestHandler_FileResponse_WithAliases p_handler, pMediaLibrary p_library,
            pMediaLibrary_ObjectImages p_object) {
        // No thumbnail file, or one outside the library folder, gives null.
        return getResourceHTTPURL(p_library, p_object.getDefaultThumbnailFile());
    }

    /**
     * The URL of the backdrop of p_object below "/rose/&lt;library&gt;/resources/".
     */
    public static String getBackdropHTTPURL(pMediaLibrary p_library, pMediaLibrary_ObjectImages p_object) {
        return getResourceHTTPURL(p_library, p_object.getDefaultBackdropFile());
    }

    /////////////
    // filters //
    /////////////

    /**
     * What a user may see of a library: the library and its objects unless they are private to
     * others (pMediaLibrary.pFilter_IsPrivate), except what the user's deny filter holds, and
     * also what the user's allow filter holds.
     */
    private static class pFilter_Session implements pFilter {
        private final pMediaLibrary m_library;

        private final pRegisteredUser m_user;

        private final String m_username;

        /**
         * Decides for the library's objects whenever the user's own deny and allow lists say
         * nothing about them.
         */
        private final pFilter m_private;

        pFilter_Session(pMediaLibrary p_library, pHTTPUserSession p_session) {
            m_library = p_library;
            // The user and name are read once, when the filter is made; a filter cached in the
            // session keeps them until removeFilters or removeFilter drops it.
            m_user = (p_session != null) ? p_session.getRegisteredUser() : null;
            m_username = (p_session != null) ? p_session.getUsername() : null;
            m_private = new pMediaLibrary.pFilter_IsPrivate(m_user);
        }

        @Override
        public boolean accept(Object p_object) {
            // A null object stands for the library itself; it is hidden only when
            // pRegisteredUser.isPrivate says that the library is private for this user.
            if (p_object == null) {
                return !pRegisteredUser.isPrivate(m_library, m_user);
            }
            // Deny is tested before allow, so an object on both lists is hidden, and an allowed
            // object is shown even when the private filter would hide it. Anonymous users skip
            // both lists, and so do libraries.
            if (m_username != null && !(p_object instanceof pMediaLibrary)) {
                if (m_library.getFilterDeny(m_username).accept(p_object)) {
                    return false;
                }
                if (m_library.getFilterAllow(m_username).accept(p_object)) {
                    return true;
                }
            }
            return m_private.accept(p_object);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<pMediaLibrary, pFilter> getFilters(pHTTPUserSession p_session) {
        // Locking the session keeps two requests of one user from each storing a new map and
        // losing the filters of the other.
        synchronized (p_session) {
            Object i_filters = p_session.getValue(SESSION_VALUE_FILTERS);
            // No value, the null that removeFilters leaves, or a value of another type all get a
            // fresh map.
            if (!(i_filters instanceof Map)) {
                p_session.putValue(SESSION_VALUE_FILTERS, i_filters = new ConcurrentHashMap<pMediaLibrary, pFilter>());
            }
            return (Map<pMediaLibrary, pFilter>) i_filters;
        }
    }

    /**
     * Prepares p_session for its filters (one per library, made when first asked for).
     */
    public static void createFilters(pHTTPUserSession p_session) {
        getFilters(p_session);
    }

    /**
     * Forgets the filters of p_session.
     */
    public static void removeFilters(pHTTPUserSession p_session) {
        synchronized (p_session) {
            // Storing null lets the next getFilters build a new map on demand, and its filters are
            // made from the session's current user.
            p_session.putValue(SESSION_VALUE_FILTERS, null);
        }
    }

    /**
     * Forgets the filter of p_library in p_session (when the library closes).
     */
    public static void removeFilter(pHTTPUserSession p_session, pMediaLibrary p_library) {
        getFilters(p_session).remove(p_library);
    }

    /**
     * The filter of what the user of p_session may see of p_library (null session: what anyone
     * may see); it also answers for the library itself, as a null object.
     */
    public static pFilter getFilter(pHTTPUserSession p_session, pMediaLibrary p_library) {
        if (p_session == null) {
            // Without a session a new anonymous filter is made on every call, and nothing is
            // cached.
            return new pFilter_Session(p_library, null);
        }
        // One filter per library per session; the filter reads the user when this first call makes
        // it.
        return getFilters(p_session).computeIfAbsent(p_library, (pMediaLibrary p_key) -> new pFilter_Session(p_key, p_session));
    }

    /**
     * Makes p_list show only what the user of p_session may see of p_library.
     */
    public static void addFilters(pHTTPUserSession p_session, pMediaLibrary p_library, pSimpleListUnion p_list) {
        p_list.getFilters().addElement(getFilter(p_session, p_library));
    }

    /**
     * The objects of the list p_list_id of p_library that the user of p_session may see, in the
     * order of the list; the query parameter "genre" keeps those of that genre only.
     */
    public List<Object> getList(pHTTPUserSession p_session, pMediaLibrary p_library, String p_list_id, pQueryParameters p_parameters) {
        ArrayList<Object> i_result = new ArrayList<Object>();
        pSimpleList<?> i_list = p_library.getList(p_list_id);
        if (i_list == null) {
            return i_result;
        }
        pFilter i_filter = getFilter(p_session, p_library);
        // Example: "?genre=Drama" keeps only the objects that pFilter_Genre accepts for "Drama"; a
        // missing or invalid value keeps them all.
        String i_genre = (p_parameters != null) ? p_parameters.getQueryParameter("genre", null) : null;
        pFilter i_filter_genre = pString.isValid(i_genre) ? new pMediaLibrary.pFilter_Genre(i_genre) : null;
        // The objects arrive sorted by the list's comparator, and both the session filter and the
        // genre filter must accept each one.
        for (Object i_object : i_list.getObjectList(p_library.getListComparator(p_list_id))) {
            if (i_filter.accept(i_object) && (i_filter_genre == null || i_filter_genre.accept(i_object))) {
                i_result.add(i_object);
            }
        }
        return i_result;
    }

    ///////////
    // views //
    ///////////

    /**
     * The page of a view of p_library: "login", "user", "device", a list id (its objects), or
     * null for the library's home page. Returns the page text.
     */
    public String createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary p_library, pSimpleList<?> p_list, String p_view,
            List<? extends Map<CharSequence, Object>> p_variables) {
        // A null view is the library's home page, rendered from "index.xml".
        String i_view = (p_view != null) ? p_view : "index";
        List<?> i_items = null;
        // A list id of the library takes its items from getList, with the session filter and the
        // request's genre. Otherwise the objects of p_list are filtered by the session alone. With
        // neither, there are no items.
        if (p_library != null && LISTIDS.contains(i_view)) {
            i_items = getList(p_session, p_library, i_view, (p_request != null) ? p_request.getQueryParameters() : null);
        } else if (p_list != null) {
            i_items = filter(p_session, Arrays.asList(p_list.getObjectList()));
        }
        pPage i_page = newPage(p_session, p_library, null, i_view, p_variables, false);
        // A list view replaces the generic title from newPage with the list's title; without a
        // library the list URL is null and is not put.
        if (LISTIDS.contains(i_view)) {
            i_page.put("title", getListTitle(i_view));
            i_page.put("list.url", getListURL(p_library, i_view));
        }
        // Unlike the other overloads, this one returns the page as a String, not the builder.
        return render(i_page, LISTIDS.contains(i_view) ? pStringUtil.concat("list.", i_view, ".xml") : i_view.concat(".xml"), i_items).toString();
    }

    /**
     * The page of a view ("root", "server", "library", "login" ...) that shows the objects (the
     * libraries, most often) of p_objects.
     */
    public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary p_library, Collection<?> p_objects,
            String p_view, List<? extends Map<CharSequence, Object>> p_variables) {
        String i_view = (p_view != null) ? p_view : "index";
        // A null collection gives a page with an empty items list.
        return render(newPage(p_session, p_library, null, i_view, p_variables, false), i_view.concat(".xml"), (p_objects != null) ? filter(p_session, p_objects) : null);
    }

    /**
     * The page of the template p_template ("view.purchase.xml", "generic-404.xml" ...).
     */
    public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary p_library, String p_template,
            List<? extends Map<CharSequence, Object>> p_variables) {
        // The ".xml" is stripped so the view, and with it the title lookup, is the bare name:
        // "generic-404.xml" gives the view "generic-404", whose title falls back to
        // "title.generic" when it has none of its own.
        String i_view = p_template.endsWith(".xml") ? p_template.substring(0, p_template.length() - 4) : p_template;
        return render(newPage(p_session, p_library, null, i_view, p_variables, false), i_view.concat(".xml"), null);
    }

    /**
     * The page of a group of groups: its groups.
     */
    public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup,
            List<? extends Map<CharSequence, Object>> p_variables) {
        // The group of groups is the page's object, so its name becomes the title and its values
        // can be read as "object.<value>".
        pPage i_page = newPage(p_session, p_groupgroup.getMediaLibrary(), p_groupgroup, "groupgroup", p_variables, false);
        return render(i_page, pStringUtil.concat("groupgroup.", p_groupgroup.getListID(), ".xml"),
                filter(p_session, p_groupgroup.getObjectList(p_groupgroup.getListComparator())));
    }

    /**
     * The page that plays a group of groups: the documents of its groups, each with its play
     * link.
     */
    public pHTMLUtil.pStringBuilder createXmlPlayView(pHTTPMessage_Request p_request, pHTTPUserSession p_session,
            pMediaLibrary.pMediaDocumentGroupGroup p_groupgroup, List<? extends Map<CharSequence, Object>> p_variables) {
        pPage i_page = newPage(p_session, p_groupgroup.getMediaLibrary(), p_groupgroup, "play", p_variables, false);
        StringBuilder i_html = new StringBuilder("<ul>\n");
        int i_count = 0;
        // Both levels are filtered, so a visible group may still add no documents. Every object of
        // the group of groups must be a pMediaDocumentGroup, or the cast throws
        // ClassCastException.
        for (Object i_group : filter(p_session, p_groupgroup.getObjectList(p_groupgroup.getListComparator()))) {
            pMediaLibrary.pMediaDocumentGroup i_docs = (pMediaLibrary.pMediaDocumentGroup) i_group;
            for (Object i_doc : filter(p_session, i_docs.getObjectList(i_docs.getListComparator()))) {
                i_html.append("<li><a href=\"").append(escapeHTML(getURL(i_doc))).append("/play.mp3\">");
                i_html.append(escapeHTML(getDisplayName(i_doc))).append("</a> (").append(escapeHTML(getDisplayName(i_docs))).append(")</li>\n");
                i_count++;
            }
        }
        // The list goes straight into m_html and render is called with null items, so render keeps
        // it; "items.count" counts documents, not groups.
        i_page.m_html.put("items", i_html.append("</ul>").toString());
        i_page.put("items.count", Integer.toString(i_count));
        return render(i_page, pStringUtil.concat("play.", p_groupgroup.getListID(), ".xml"), null);
    }

    /**
     * The page of a group: its groups (if any), then its documents.
     */
    public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary.pMediaDocumentGroup p_group,
            List<? extends Map<CharSequence, Object>> p_variables) {
        ArrayList<Object> i_items = new ArrayList<Object>();
        // Child groups come first, in their stored order; the documents that follow are sorted by
        // the group's comparator, and both are filtered together.
        if (p_group.getChildren() != null) {
            i_items.addAll(Arrays.asList(p_group.getChildren().getObjectList()));
        }
        i_items.addAll(p_group.getObjectList(p_group.getListComparator()));
        pPage i_page = newPage(p_session, p_group.getMediaLibrary(), p_group, "group", p_variables, false);
        return render(i_page, pStringUtil.concat("group.", p_group.getListID(), ".xml"), filter(p_session, i_items));
    }

    /**
     * The page of a document.
     */
    public pHTMLUtil.pStringBuilder createXmlView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary.pMediaDocument p_doc,
            List<? extends Map<CharSequence, Object>> p_variables) {
        pPage i_page = newPage(p_session, p_doc.getMediaLibrary(), p_doc, "document", p_variables, false);
        // A document page has no item list, so render sets "items" to empty and "items.count" to
        // "0".
        return render(i_page, pStringUtil.concat("document.", p_doc.getListID(), ".xml"), null);
    }

    /**
     * The text of p_object made from the template file p_template ("json/object.json" ...; that
     * one when p_template has no file).
     */
    public String createTextView(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary p_library, pMediaLibrary.pMediaLibrary_Object p_object,
            String p_template, List<? extends Map<CharSequence, Object>> p_variables) {
        // An unknown template name resolves to null, and createTextView2 then uses the default
        // JSON template.
        return createTextView2(p_request, p_session, p_library, p_object, readTemplate(resolveTemplate(getTemplateFolder(), p_template)), p_variables);
    }

    /**
     * The text of p_object made from the template text p_template (the text of
     * "json/object.json" when null).
     */
    public String createTextView2(pHTTPMessage_Request p_request, pHTTPUserSession p_session, pMediaLibrary p_library, pMediaLibrary.pMediaLibrary_Object p_object,
            String p_template, List<? extends Map<CharSequence, Object>> p_variables) {
        // p_library may be null only when p_object is not, because the object's own library is
        // used then.
        String i_template = (p_template != null) ? p_template : readTemplate(resolveTemplate(getTemplateFolder(), TEMPLATE_JSON_DEFAULT));
        if (i_template == null) {
            throw new IllegalStateException("No template: " + TEMPLATE_JSON_DEFAULT);
        }
        // The page is built with the JSON flag, so every value comes out in JSON form and no HTML
        // "lists" entry is made.
        pPage i_page = newPage(p_session, (p_library != null) ? p_library : p_object.getMediaLibrary(), p_object, "object", p_variables, true);
        return expand(i_page, i_template);
    }

    ////////////
    // render //
    ////////////

    /**
     * The objects of p_objects that the user of p_session may see.
     */
    private static List<Object> filter(pHTTPUserSession p_session, Collection<?> p_objects) {
        ArrayList<Object> i_result = new ArrayList<Object>(p_objects.size());
        for (Object i_object : p_objects) {
            if (i_object instanceof pMediaLibrary) {
                // A library is tested as the null object, which asks its own filter for the
                // library-level check.
                if (getFilter(p_session, (pMediaLibrary) i_object).accept(null)) {
                    i_result.add(i_object);
                }
            } else if (i_object instanceof pMediaLibrary.pMediaLibrary_Object) {
                pMediaLibrary i_library = ((pMediaLibrary.pMediaLibrary_Object) i_object).getMediaLibrary();
                // An object with no library has no filter to ask and is kept; any other non-null
                // value, such as a user, is kept too, and nulls are dropped.
                if (i_library == null || getFilter(p_session, i_library).accept(i_object)) {
                    i_result.add(i_object);
                }
            } else if (i_object != null) {
                i_result.add(i_object);
            }
        }
        return i_result;
    }

    private pPage newPage(pHTTPUserSession p_session, pMediaLibrary p_library, Object p_object, String p_view,
            List<? extends Map<CharSequence, Object>> p_variables, boolean p_json) {
        pPage i_page = new pPage(p_json, p_variables, p_library, p_object);
        // Later values replace earlier ones: "title" starts as the view's title, and an object
        // page replaces it with the object's name.
        i_page.put("view", p_view);
        i_page.put("title", getTitle(p_view));
        // put skips null, so a session without a username leaves "username" to the later lookup
        // steps.
        if (p_session != null) {
            i_page.put("username", p_session.getUsername());
        }
        if (p_library != null) {
            i_page.put("library.id", p_library.getID());
            i_page.put("library.name", getLibraryName(p_library));
            i_page.put("library.url", getURL(p_library));
            i_page.put("library.folder", p_library.getFolder().getAbsolutePath());
            if (!p_json) {
                StringBuilder i_html = new StringBuilder("<ul>\n");
                for (String i_lid : pMediaLibraryConstants.LISTIDS) {
                    pMediaLibrary.pMediaLibrary_ObjectList i_list = p_library.getObjectList(i_lid);
                    // Only lists that exist and that the library's configuration enables get a
                    // link; the count in parentheses is the size of the whole list, before the
                    // user's filter.
                    if (i_list != null && p_library.getConfigHandler().getBoolean(pMediaLibraryConstants.PROP_LIBRARY_LIST_ENABLED, i_lid)) {
                        i_html.append("<li><a href=\"").append(escapeHTML(getListURL(p_library, i_lid))).append("\">").append(escapeHTML(getListTitle(i_lid)));
                        i_html.append("</a> (").append(i_list.getList().size()).append(")</li>\n");
                    }
                }
                i_page.m_html.put("lists", i_html.append("</ul>").toString());
            }
        }
        if (p_object instanceof pMediaLibrary.pMediaLibrary_Object) {
            pMediaLibrary.pMediaLibrary_Object i_object = (pMediaLibrary.pMediaLibrary_Object) p_object;
            i_page.put("title", getDisplayName(i_object));
            i_page.put("object.id", i_object.getID());
            i_page.put("object.name", getDisplayName(i_object));
            i_page.put("object.type", i_object.getType());
            i_page.put("object.list", i_object.getListID());
            i_page.put("object.url", getURL(i_object));
            // Without a library the list URL is null and is not set.
            i_page.put("list.url", getListURL(p_library, i_object.getListID()));
            i_page.put("list.title", getListTitle(i_object.getListID()));
            String i_thumbnail = (p_library != null) ? getThumbnailHTTPURL(m_handler_resources, p_library, i_object) : null;
            if (i_thumbnail != null) {
                i_page.put("object.thumbnail", pStringUtil.concat("/rose/", p_library.getID(), "/resources/", i_thumbnail));
            }
        }
        if (p_object instanceof pMediaLibrary.pMediaDocument) {
            // the document's own year, empty when it has none (the "metadata.year" provider gives
            // the document's YEAR group, "Unknown Album" when there is no year)
            String i_year = pMediaUtil.METADATA_TYPE.YEAR.canonicalize(((pMediaLibrary.pMediaDocument) p_object).getProperty("metadata.year"));
            i_page.put("object.metadata.year", (pString.isValid(i_year) && !i_year.equals(pMediaUtil.UNKNOWN)) ? i_year : "");
        }
        return i_page;
    }

    /**
     * The page of p_page made from the template p_template (or the one that the "template"
     * variable names), with the HTML list of p_items, paged as the variables "show-min-position",
     * "show-max-position" and "show-page-size" ask.
     */
    private pHTMLUtil.pStringBuilder render(pPage p_page, String p_template, List<?> p_items) {
        if (p_items != null) {
            // Paging example: with show-min-position 11 and show-page-size 10 over 25 items, i_min
            // is 11 and i_max is min(25, 11 - 1 + 10) = 20, so items 11 to 20 (indexes 10 to 19)
            // are listed. With 15 items, only items 11 to 15 are listed. A start of 30 gives an
            // empty list.
            int i_min = Math.max(1, pIntegerUtil.convert(p_page.lookup("show-min-position"), 1));
            int i_max = pIntegerUtil.convert(p_page.lookup("show-max-position"), Integer.MAX_VALUE);
            int i_size = pIntegerUtil.convert(p_page.lookup("show-page-size"), Integer.MAX_VALUE);
            // The sum is taken in long so that a start plus Integer.MAX_VALUE as page size cannot
            // overflow; a page size below 1 counts as 1, and the start was already raised to at
            // least 1.
            i_max = (int) Math.min((long) i_max, Math.min((long) p_items.size(), (long) i_min - 1 + Math.max(1, i_size)));
            StringBuilder i_html = new StringBuilder("<ul>\n");
            for (int i = i_min - 1; i < i_max; i++) {
                Object i_item = p_items.get(i);
                String i_url = getURL(i_item);
                i_html.append("<li>");
                if (i_url != null) {
                    i_html.append("<a href=\"").append(escapeHTML(i_url)).append("\">").append(escapeHTML(getDisplayName(i_item))).append("</a>");
                } else {
                    i_html.append(escapeHTML(getDisplayName(i_item)));
                }
                // Lists, such as groups, show their size after the name, counting all their
                // objects.
                if (i_item instanceof pSimpleList) {
                    i_html.append(" (").append(((pSimpleList<?>) i_item).size()).append(')');
                }
                i_html.append("</li>\n");
            }
            p_page.m_html.put("items", i_html.append("</ul>").toString());
            // The count is the total before paging, not the number listed on this page.
            p_page.put("items.count", Integer.toString(p_items.size()));
        } else if (!p_page.m_html.containsKey("items")) {
            p_page.m_html.put("items", "");
            p_page.put("items.count", "0");
        }
        // A "template" value in the page values or variables replaces the name the view chose, and
        // goes through the same fallback.
        String i_name = p_page.lookup("template");
        if (!pString.isValid(i_name)) {
            i_name = p_template;
        }
        String i_template = readTemplate(resolveTemplate(getTemplateFolder(), i_name));
        if (i_template == null) {
            // A missing template, even after fallback, is an error rather than an empty page.
            throw new IllegalStateException(pStringUtil.concat("No template: ", i_name, " in ", getTemplateFolder().getAbsolutePath()));
        }
        pHTMLUtil.pStringBuilder i_result = new pHTMLUtil.pStringBuilder();
        i_result.append(expand(p_page, i_template));
        return i_result;
    }

    private static String expand(pPage p_page, String p_template) {
        pStringResolver_Properties i_resolver = new pStringResolver_Properties(p_page);
        // the page escapes its values itself: HTML lists are not escaped again
        i_resolver.setEscape(false);
        return i_resolver.expand(p_template).toString();
    }

    /**
     * The title of the view p_view in the resource strings, or of the first shorter name that
     * has one ("generic-500", "generic"); else p_view.
     */
    private static String getTitle(String p_view) {
        pProperties i_resources = getProperties("en_us", "include/resources.properties");
        // The loop stops when no '.' or '-' is left past the first character, and the view name
        // itself is then the title.
        for (String i_view = p_view;;) {
            String i_title = i_resources.getProperty("title.".concat(i_view));
            int i_cut = Math.max(i_view.lastIndexOf('.'), i_view.lastIndexOf('-'));
            if (i_title != null || i_cut <= 0) {
                return (i_title != null) ? i_title : p_view;
            }
            i_view = i_view.substring(0, i_cut);
        }
    }

    private static String getLibraryName(pMediaLibrary p_library) {
        return pString.selectValid(p_library.getConfigHandler().getString(pMediaLibraryConstants.PROP_LIBRARY_NAME), p_library.getFolder().getName());
    }

    private static String getListTitle(String p_list_id) {
        // Without a "list.<id>" resource string, the raw list id is the title.
        return getProperties("en_us", "include/resources.properties").getProperty("list." + p_list_id, p_list_id);
    }

    private static String getListURL(pMediaLibrary p_library, String p_list_id) {
        // Example: library id "lib1" and list "movies" give "/rose/lib1/movies/", with a trailing
        // slash that object URLs lack.
        return (p_library != null) ? pStringUtil.concat("/rose/", p_library.getID(), "/", p_list_id, "/") : null;
    }

    /**
     * The URL of the page of p_object (a library or an object of a library), or null.
     */
    private static String getURL(Object p_object) {
        if (p_object instanceof pMediaLibrary) {
            return pStringUtil.concat("/rose/", ((pMediaLibrary) p_object).getID(), "/");
        }
        if (p_object instanceof pMediaLibrary.pMediaLibrary_Object) {
            pMediaLibrary.pMediaLibrary_Object i_object = (pMediaLibrary.pMediaLibrary_Object) p_object;
            if (i_object.getMediaLibrary() != null) {
                // Example: "/rose/lib1/movies/42". A library object without a library falls
                // through to the checks below.
                return pStringUtil.concat("/rose/", i_object.getMediaLibrary().getID(), "/", i_object.getListID(), "/", i_object.getID());
            }
        }
        if (p_object instanceof pRegisteredUser) {
            // The user name is URL-encoded as a query value.
            return "/user?user=".concat(pURLEncoder.encode(((pRegisteredUser) p_object).getName(), pUseEncoding.CHARSET_UTF_8));
        }
        return null;
    }

    /**
     * The name shown for p_object: the title of a document, the name of a group, a library or a
     * user; pMediaUtil.UNKNOWN for a library object without a name.
     */
    private static String getDisplayName(Object p_object) {
        if (p_object instanceof pMediaLibrary) {
            return getLibraryName((pMediaLibrary) p_object);
        }
        if (p_object instanceof pMediaLibrary.pMediaDocument) {
            // A document's name comes from the "metadata.title" string provider, then from its
            // name, then from its id.
            return pString.selectValid(pStringProviders.getDefaultInstance("metadata.title", false).toString(p_object),
                    ((pMediaLibrary.pMediaDocument) p_object).getName(), ((pMediaLibrary.pMediaDocument) p_object).getID());
        }
        String i_text = toText(p_object);
        // A library object whose text is missing or invalid shows pMediaUtil.UNKNOWN; any other
        // null value shows "".
        if (p_object instanceof pMediaLibrary.pMediaLibrary_Object && !pString.isValid(i_text)) {
            return pMediaUtil.UNKNOWN;
        }
        return (i_text != null) ? i_text : "";
    }

    /**
     * The text of a value: a name for named objects and sessions, names joined with ", " for
     * collections and arrays, "true" or empty for a flag.
     */
    private static String toText(Object p_value) {
        if (p_value == null) {
            return null;
        }
        if (p_value instanceof Boolean) {
            return ((Boolean) p_value).booleanValue() ? "true" : "";
        }
        if (p_value instanceof CharSequence || p_value instanceof Number) {
            return p_value.toString();
        }
        if (p_value instanceof pHTTPUserSession) {
            return ((pHTTPUserSession) p_value).getUsername();
        }
        if (p_value instanceof pHasName) {
            return ((pHasName) p_value).getName();
        }
        // An array is treated as a list, so both join their items' display names, e.g. two
        // libraries named "Movies" and "Music" give "Movies, Music".
        if (p_value instanceof Object[]) {
            p_value = Arrays.asList((Object[]) p_value);
        }
        if (p_value instanceof Collection) {
            StringBuilder i_result = new StringBuilder();
            for (Object i_item : (Collection<?>) p_value) {
                if (i_result.length() > 0) {
                    i_result.append(", ");
                }
                // Items go through getDisplayName, which calls back into toText for anything that
                // is not a library or a document, so nested collections are joined too.
                i_result.append(getDisplayName(i_item));
            }
            return i_result.toString();
        }
        return p_value.toString();
    }

    /**
     * The value p_name of p_object, as text, or null.
     */
    private static String valueOf(Object p_object, String p_name) {
        Object i_object = p_object;
        // For a session, "name" and "fullname" come from the session, then the session's own
        // values; only after that are the registered user's values asked below.
        if (i_object instanceof pHTTPUserSession) {
            pHTTPUserSession i_session = (pHTTPUserSession) i_object;
            if (p_name.equals("name")) {
                return i_session.getUsername();
            }
            if (p_name.equals("fullname")) {
                return i_session.getFullName();
            }
            Object i_value = i_session.getValue(p_name);
            if (i_value != null) {
                return toText(i_value);
            }
            i_object = i_session.getRegisteredUser();
        }
        if (i_object == null) {
            return null;
        }
        // "id" and "name" are answered by these interfaces before any value store is read.
        if (p_name.equals("id") && i_object instanceof pHasID) {
            return ((pHasID) i_object).getID();
        }
        if (p_name.equals("name") && i_object instanceof pHasName) {
            return ((pHasName) i_object).getName();
        }
        if (i_object instanceof pRegisteredObject) {
            // A registered object answers from its own values only, even when the answer is null;
            // the cases below are not tried for it.
            return ((pRegisteredObject) i_object).getValue(p_name);
        }
        if (i_object instanceof pHasValues) {
            // Other objects with values ask the string provider of that name first, so
            // "object.metadata.title" reaches the "metadata.title" provider; the raw value is used
            // only when the provider gives nothing valid.
            String i_text = pStringProviders.getDefaultInstance(p_name, false).toString(i_object);
            return pString.isValid(i_text) ? i_text : toText(((pHasValues) i_object).getValue(p_name));
        }
        if (i_object instanceof Map) {
            // Maps are read by key, so a variable that is a map exposes its entries as
            // "<variable>.<key>".
            return toText(((Map<?, ?>) i_object).get(p_name));
        }
        return null;
    }

    private static String escapeHTML(String p_text) {
        // Null text becomes empty, so the HTML builders can append any result without checks.
        return (p_text != null) ? pStringResolver_Properties.escape(p_text) : "";
    }

    /**
     * The values of one page, as the resolver of its template reads them (see the class
     * comment). Values put are text; the HTML ones (m_html) are not escaped.
     */
    private static class pPage extends Properties {
        private static final long serialVersionUID = 1L;

        /**
         * Selects JSON output instead of HTML escaping in getProperty.
         */
        private final boolean m_json;

        /**
         * The caller's maps, searched from last to first, so later maps override earlier ones.
         */
        private final List<? extends Map<CharSequence, Object>> m_variables;

        private final pMediaLibrary m_library;

        private final Object m_object;

        /**
         * Plain text values, escaped on the way out; they are kept apart from the Properties
         * table, which this class never fills.
         */
        private final HashMap<String, String> m_values = new HashMap<String, String>();

        /**
         * Ready HTML fragments ("items", "lists"), returned as they are.
         */
        private final HashMap<String, String> m_html = new HashMap<String, String>();

        pPage(boolean p_json, List<? extends Map<CharSequence, Object>> p_variables, pMediaLibrary p_library, Object p_object) {
            m_json = p_json;
            m_variables = (p_variables != null) ? p_variables : Collections.<Map<CharSequence, Object>> emptyList();
            m_library = p_library;
            m_object = p_object;
        }

        /**
         * Calls with String arguments reach this overload rather than Hashtable.put; a null value
         * is skipped, so lookup can still find the name in the later sources.
         */
        void put(String p_name, String p_value) {
            if (p_value != null) {
                m_values.put(p_name, p_value);
            }
        }

        /**
         * The value p_name, not escaped, or null.
         */
        String lookup(String p_name) {
            String i_value = m_values.get(p_name);
            if (i_value != null) {
                return i_value;
            }
            // The page's object is asked for the rest of the name, e.g. "object.year" asks
            // valueOf(object, "year"); a null answer moves on to the next source.
            if (p_name.startsWith("object.") && m_object != null && (i_value = valueOf(m_object, p_name.substring(7))) != null) {
                return i_value;
            }
            if (p_name.startsWith("library.") && m_library != null && (i_value = valueOf(m_library, p_name.substring(8))) != null) {
                return i_value;
            }
            for (int i = m_variables.size() - 1; i >= 0; i--) {
                Object i_object = m_variables.get(i).get(p_name);
                if (i_object != null) {
                    return toText(i_object);
                }
            }
            // Then each '.' in turn splits the name into a variable and a value, shortest variable
            // first: "user.fullname" asks a "user" variable for "fullname", and "a.b.c" tries
            // variable "a" with "b.c" before "a.b" with "c". Text variables are skipped because
            // they hold no values.
            for (int i_dot = p_name.indexOf('.'); i_dot > 0; i_dot = p_name.indexOf('.', i_dot + 1)) {
                String i_prefix = p_name.substring(0, i_dot);
                for (int i = m_variables.size() - 1; i >= 0; i--) {
                    Object i_object = m_variables.get(i).get(i_prefix);
                    if (i_object != null && !(i_object instanceof CharSequence) && (i_value = valueOf(i_object, p_name.substring(i_dot + 1))) != null) {
                        return i_value;
                    }
                }
            }
            // The English resource strings come last; the result is null when none of them has the
            // name.
            return getProperties("en_us", "include/resources.properties").getProperty(p_name);
        }

        @Override
        public String getProperty(String p_name) {
            // HTML fragments win over every other source and are returned raw, even on a JSON
            // page.
            String i_html = m_html.get(p_name);
            if (i_html != null) {
                return i_html;
            }
            String i_value = lookup(p_name);
            if (i_value == null) {
                return null;
            }
            // On a JSON page the value is written by pJSON.appendJSON instead of being
            // HTML-escaped, so ".json" templates receive JSON text.
            if (m_json) {
                StringBuilder i_result = new StringBuilder(i_value.length() + 8);
                pJSON.appendJSON(i_result, i_value);
                return i_result.toString();
            }
            return escapeHTML(i_value);
        }
    }

    @Override
    public synchronized void dispose() {
        // Only the handler is released; the static caches and the session filters stay.
        m_handler_resources = null;
    }
}
