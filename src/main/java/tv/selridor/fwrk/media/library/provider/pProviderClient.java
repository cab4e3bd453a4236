/*
 * Talks to a provider's XML service and turns its answers into per-movie clients that can be
 * written into a media library. query is the only path to the network: it builds the request URL
 * from the configured address, parses the movie elements and gives each a fresh client holding its
 * metadata. addMovies and addSameMovie feed those clients to addDiscoveredMovieToLibrary.
 * purgeAndAdd walks the library's stored .url movies, drops the ones the service no longer knows
 * and returns the rest, keyed by URL, so the add step can skip them. Subclasses supply only a
 * name, an address setting, hosts and newClient.
 */
package tv.selridor.fwrk.media.library.provider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.net.pAPIClient;
import tv.selridor.fwrk.net.pDefaultAPIClient;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pURLUtil;

/**
 * A client of an online streaming service, for one of its movies (its URL) or, with no URL, for
 * the service itself. The service's address is a setting of each provider (PROP_URL, kept in the
 * settings of this class and also read from the Java system properties); while it is empty the
 * provider is off. The client asks, by HTTP GET, relative to that address:
 * <ul>
 * <li>{@code movies?list=<name>}: the movies of a list of the service (all, home, new...);</li>
 * <li>{@code search?title=<title>&year=<year>}: the movies that match a title;</li>
 * <li>{@code movie?url=<movie URL>}: one movie, 404 when the service no longer offers it.</li>
 * </ul>
 * Each answer is an XML document {@code <movies><movie url="..." title="..." year="..."/></movies>}:
 * the url attribute is the movie's address, every other attribute NAME is the metadata
 * "metadata.NAME" of the movie. The library keeps each movie as a .url file with that metadata.
 */
public abstract class pProviderClient {
    /**
     * The settings of the providers.
     */
    private static final pConfigHandler CONFIG = new pConfigHandler(pProviderClient.class);

    /**
     * Null for a client of the service itself; the movie clients that query and purgeAndAdd create
     * carry the URL that keys p_cache and the returned map.
     */
    private final String m_url;

    /**
     * Compared ignoring case by isProvider, written by query as each movie's metadata.provider,
     * and passed to hasProvider in purgeAndAdd.
     */
    private final String m_name;

    private final pConfigProperty m_property;

    /**
     * Entries must be lower case, because isProvider lower-cases only the name it is given.
     */
    private final String[] m_hosts;

    /**
     * The movie's metadata, once the service has described it.
     */
    private HashMap<CharSequence, Object> m_metadata;

    /**
     * A client of the provider p_name (its "metadata.provider" value), whose address is the
     * setting p_property and whose web pages are on the hosts p_hosts, for the movie at p_url
     * (null: the service itself).
     */
    protected pProviderClient(String p_url, String p_name, pConfigProperty p_property, String... p_hosts) {
        m_url = p_url;
        m_name = p_name;
        m_property = p_property;
        m_hosts = p_hosts;
    }

    /**
     * A client of the same provider for the movie at p_url.
     */
    protected abstract pProviderClient newClient(String p_url);

    /**
     * The client for the movie at p_url of the provider named p_provider ("metadata.provider"
     * value, or the host of the URL), or null when no provider answers to that name or the
     * provider's address is not set.
     */
    public static pProviderClient getDefaultInstance(String p_provider, String p_url) {
        // Tries the providers in this fixed order and returns the first whose name or host matches
        // and whose address is set, so a provider that is off is skipped even when the name
        // matches.
        for (pProviderClient i_client : new pProviderClient[] { new pNetflixMedia(p_url), new pAmazonPrimeMedia(p_url), new pBBCiPlayerMedia(p_url), new pCrunchyrollMedia(p_url) }) {
            if (i_client.isProvider(p_provider) && pString.isValid(i_client.getAddress())) {
                return i_client;
            }
        }
        return null;
    }

    /**
     * @return the movie's URL
     */
    public String getURL() {
        return m_url;
    }

    /**
     * Adds the movie to p_library as a .url file with its metadata (asked of the service when this
     * client has none yet), under the library's own folder and with the library as owner unless
     * p_medias (then under "medias/", with no owner); with p_wait, returns once the library has
     * added it.
     */
    public pMediaLibrary.pMediaLibrary_FutureTask addDiscoveredMovieToLibrary(pMediaLibrary p_library, boolean p_wait, boolean p_medias) throws Exception {
        // A client from query, or from purgeAndAdd with p_purge, already has metadata; any other
        // client asks the service once by its URL, and a 404 or an empty answer means the movie is
        // gone.
        if (m_metadata == null) {
            List<pProviderClient> i_found = query("movie", "url", m_url);
            if (i_found == null || i_found.isEmpty()) {
                throw new IOException(m_name.concat(" no longer offers ").concat(m_url));
            }
            m_metadata = i_found.get(0).m_metadata;
        }
        // Copied so that adding the owner leaves m_metadata alone, since that map may be shared
        // with the client query returned.
        HashMap<CharSequence, Object> i_values = new HashMap<CharSequence, Object>(m_metadata);
        if (!p_medias) {
            i_values.put("metadata.library.owner", p_library.getOwnerID());
        }
        pMapUtil.pReadOnlyMap<CharSequence, Object> i_metadata = new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(i_values);
        // metadata.type is never missing for metadata from query, which defaults it to Movie; new
        // URL throws on a malformed m_url.
        File i_file = p_library.prepareMovieURLFile(new URL(m_url), i_metadata, null, (String) i_values.get("metadata.type"));
        pMediaLibrary.pMediaLibrary_FutureTask i_task = p_library.add(i_file, i_metadata, null);
        if (p_wait && i_task != null) {
            i_task.get();
        }
        return i_task;
    }

    /**
     * Walks the movies of this provider that p_library holds, while p_continue stays set. With
     * p_purge, removes (with its .url file) each one that the service no longer offers. With p_add,
     * returns those kept, by URL, so that the add step leaves them alone. When the provider's
     * address is not set, or the service fails, clears p_continue.
     */
    public Map<String, pProviderClient> purgeAndAdd(pMediaLibrary p_library, AtomicBoolean p_continue, boolean p_purge, boolean p_add) {
        HashMap<String, pProviderClient> i_result = new HashMap<String, pProviderClient>();
        if (!pString.isValid(getAddress())) {
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", "No address set for ", m_name, ": ", m_property.getName());
            }
            // Clearing the shared flag also stops any later step that checks it, because the
            // service cannot be asked.
            p_continue.set(false);
            return i_result;
        }
        try {
            for (String i_listid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS) {
                pSimpleList i_list = p_library.getList(i_listid);
                if (i_list == null) {
                    continue;
                }
                for (Object i_obj : i_list.getObjectList()) {
                    // Checked before each item, so clearing the flag elsewhere ends the walk
                    // between movies and returns what was kept so far.
                    if (!p_continue.get()) {
                        return i_result;
                    }
                    if (!(i_obj instanceof pMediaLibrary.pMediaDocument) || !p_library.hasProvider(i_obj, m_name)) {
                        continue;
                    }
                    File i_file = ((pMediaLibrary.pMediaDocument) i_obj).getResolvedFile();
                    // The URL is read back from the stored .url file; a document with no file or
                    // no readable URL is left alone.
                    URL i_url = (i_file != null) ? pURLUtil.getInternetShortcutFileURL(i_file) : null;
                    if (i_url == null) {
                        continue;
                    }
                    pProviderClient i_client = newClient(i_url.toString());
                    if (p_purge) {
                        // One request per movie; a 404 (null) or an answer with no movie element
                        // counts as no longer offered, and the document is removed.
                        List<pProviderClient> i_found = query("movie", "url", i_client.m_url);
                        if (i_found == null || i_found.isEmpty()) {
                            if (pStaticTraceImpl.isInfoEnabled()) {
                                pStaticTraceImpl.info("MediaLibrary", "Removing ", i_client.m_url, ": no longer on ", m_name);
                            }
                            p_library.remove(i_obj, true, false, false);
                            continue;
                        }
                        // Keeping this metadata spares addDiscoveredMovieToLibrary a second
                        // request for the same URL.
                        i_client.m_metadata = i_found.get(0).m_metadata;
                    }
                    if (p_add) {
                        // Without p_purge the client has no metadata yet, but the add step only
                        // tests the key, so the entry is still enough to skip the movie.
                        i_result.put(i_client.m_url, i_client);
                    }
                }
            }
        } catch (IOException ex) {
            // An HTTP error or an unreadable answer ends the whole walk, and the movies collected
            // before it are still returned.
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibrary", "Failed to check the movies of ", m_name, ex);
            }
            p_continue.set(false);
        }
        return i_result;
    }

    /**
     * Adds to p_library each movie of the service's list p_list that p_cache (URL to client) does
     * not hold yet, and puts it there; stops when p_continue (may be null) is cleared.
     */
    protected void addMovies(pMediaLibrary p_library, Map<String, pProviderClient> p_cache, String p_list, AtomicBoolean p_continue) throws Exception {
        // Here a 404 on the list is an error, whereas in purgeAndAdd a 404 just means that one
        // movie is gone.
        List<pProviderClient> i_found = query("movies", "list", p_list);
        if (i_found == null) {
            throw new IOException(pString.valueOf(getAddress(), "").concat(": no list ").concat(p_list));
        }
        int i_added = 0;
        for (pProviderClient i_client : i_found) {
            if (p_continue != null && !p_continue.get()) {
                break;
            }
            // Keys are the url attributes of the answer. A movie that purgeAndAdd kept is skipped,
            // and a URL listed twice is added once: the first copy is put into the cache and the
            // second is then skipped.
            if (p_cache.containsKey(i_client.m_url)) {
                continue;
            }
            // Waits for each add and files the movie under medias/ with no owner. A failure
            // propagates and ends the walk, and the cache is updated only after a successful add.
            i_client.addDiscoveredMovieToLibrary(p_library, true, true);
            p_cache.put(i_client.m_url, i_client);
            i_added++;
        }
        if (pStaticTraceImpl.isInfoEnabled()) {
            // The total is the size of the answer even when p_continue stopped the loop early; for
            // example, 120 listed and 100 cached logs 20 of 120.
            pStaticTraceImpl.info("MediaLibrary", m_name, ": ", Integer.toString(i_added), " of ", Integer.toString(i_found.size()), " movies added");
        }
    }

    /**
     * Looks p_movie up on the service by title (its name when it has none) and year (when it has
     * one) and adds the first movie of the same title to its library, beside it (same owner).
     */
    protected void addSameMovie(pMovies_Movie p_movie) {
        String i_title = pString.selectValid(pStringProviders.getDefaultInstance("metadata.title", false).toString(p_movie), p_movie.getName());
        // Returns without asking anything when the provider is off or no title is known.
        if (!pString.isValid(getAddress()) || !pString.isValid(i_title)) {
            return;
        }
        String i_year = pStringProviders.getDefaultInstance("metadata.year", false).toString(p_movie);
        // without a year, the YEAR provider gives the name of the group of unknown years
        if (pString.equals(i_year, pMediaLibraryConstants.ALBUM_NAME_UNKNOWN) || pString.equals(i_year, pMediaUtil.UNKNOWN)) {
            // Dropping the year makes this a title-only search instead of sending the group name
            // as a year.
            i_year = null;
        }
        try {
            List<pProviderClient> i_found = pString.isValid(i_year) ? query("search", "title", i_title, "year", i_year) : query("search", "title", i_title);
            if (i_found == null) {
                return;
            }
            for (pProviderClient i_client : i_found) {
                // Titles are compared ignoring case, so results with a different title or no title
                // are passed over; when several results share the title, the first one wins.
                if (pString.equalsIgnoreCase(i_title, pString.valueOf(i_client.m_metadata.get("metadata.title"), null))) {
                    pMediaLibrary i_library = p_movie.getMediaLibrary();
                    // When p_movie belongs to the library's owner, the match gets that owner
                    // beside it; otherwise it goes under medias/ with no owner. Either way the add
                    // is not waited for.
                    i_client.addDiscoveredMovieToLibrary(i_library, false, !i_library.isOwnerID(p_movie.getOwners()));
                    return;
                }
            }
        } catch (Exception ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("MediaLibrary", "Failed to find ", i_title, " on ", m_name, ex);
            }
        }
    }

    /**
     * Null or empty while the provider is off; getDefaultInstance, purgeAndAdd and addSameMovie
     * test it before asking the service.
     */
    private String getAddress() {
        return CONFIG.getString(m_property);
    }

    /**
     * True when p_name is this provider's name or one of its hosts (or below one).
     */
    private boolean isProvider(String p_name) {
        if (p_name == null) {
            return false;
        }
        // For a hosts entry h, both "h" and "video.h" match, but "xh" does not, because a suffix
        // match must start with a dot.
        if (p_name.equalsIgnoreCase(m_name)) {
            return true;
        }
        String i_host = p_name.toLowerCase();
        for (String i_domain : m_hosts) {
            if (i_host.equals(i_domain) || i_host.endsWith(".".concat(i_domain))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the service p_endpoint with the parameters p_params (name, value, ...) and returns the
     * movies of its answer, or null when it answers 404.
     */
    private List<pProviderClient> query(String p_endpoint, String... p_params) throws IOException {
        // A slash is added only when it is missing, so "base" and "base/" both give "base/movies";
        // an empty address leaves a relative URL.
        StringBuilder i_url = new StringBuilder(getAddress());
        if (i_url.length() > 0 && i_url.charAt(i_url.length() - 1) != '/') {
            i_url.append('/');
        }
        i_url.append(p_endpoint);
        // Parameters come as name and value pairs, and only the values are URL-encoded as UTF-8.
        // For example, ("title", "a b", "year", "1999") gives ?title=a+b&year=1999, and an odd
        // trailing name is dropped.
        for (int i = 0; i + 1 < p_params.length; i += 2) {
            i_url.append((i == 0) ? '?' : '&').append(p_params[i]).append('=').append(URLEncoder.encode(p_params[i + 1], StandardCharsets.UTF_8));
        }
        pAPIClient.pAPIResponse i_response = new pDefaultAPIClient().invoke(i_url.toString(), new String[] { "Accept", "application/xml" }, null, true, false);
        if (i_response.getCode() == 404) {
            return null;
        }
        // Any other status of 400 or more, or a missing body, becomes an IOException, which
        // purgeAndAdd catches and addMovies passes on.
        if (i_response.getCode() >= 400 || i_response.getBody() == null) {
            throw new IOException("HTTP " + i_response.getCode() + ": " + i_url);
        }
        NodeList i_nodes;
        try {
            DocumentBuilderFactory i_factory = DocumentBuilderFactory.newInstance();
            // An answer that carries a DOCTYPE declaration fails to parse and is reported as an
            // invalid answer below.
            i_factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            i_nodes = i_factory.newDocumentBuilder().parse(new ByteArrayInputStream(i_response.getBody())).getDocumentElement().getElementsByTagName("movie");
        } catch (Exception ex) {
            throw new IOException("Invalid answer from " + i_url, ex);
        }
        ArrayList<pProviderClient> i_result = new ArrayList<pProviderClient>(i_nodes.getLength());
        for (int i = 0; i < i_nodes.getLength(); i++) {
            Element i_movie = (Element) i_nodes.item(i);
            pProviderClient i_client = newClient(i_movie.getAttribute("url"));
            i_client.m_metadata = new HashMap<CharSequence, Object>();
            NamedNodeMap i_attributes = i_movie.getAttributes();
            for (int j = 0; j < i_attributes.getLength(); j++) {
                Node i_attribute = i_attributes.item(j);
                // For example, <movie url="u" title="T" year="Y"/> gives metadata.title=T and
                // metadata.year=Y, while the url stays out of the metadata.
                if (!"url".equals(i_attribute.getNodeName())) {
                    i_client.m_metadata.put("metadata.".concat(i_attribute.getNodeName()), i_attribute.getNodeValue());
                }
            }
            // The provider value always overwrites any provider attribute, whereas a type
            // attribute is kept and Movie is only the default.
            i_client.m_metadata.put("metadata.provider", m_name);
            i_client.m_metadata.putIfAbsent("metadata.type", "Movie");
            i_result.add(i_client);
        }
        return i_result;
    }
}
