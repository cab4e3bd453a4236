/*
 * Wires the "netflix" provider into the shared client logic. The static entry points build a
 * client with no movie URL, then either walk the "all" list into a library or search for one
 * library movie by title. Unlike the other providers here, its list walk takes a stop flag from
 * the caller.
 */
package tv.selridor.fwrk.media.library.provider;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.config.pConfigProperty;

/**
 * The client of the Netflix streaming service (provider "netflix"): adds the movies of its
 * catalogue to a library, and finds the library's movies there.
 */
public class pNetflixMedia extends pProviderClient {
    /**
     * The address of the service; empty: off.
     */
    public static final pConfigProperty PROP_URL = pConfigProperty.inSystem(new pConfigProperty("provider.netflix.url", "", true, true, true, false));

    public pNetflixMedia(String p_url) {
        super(p_url, "netflix", PROP_URL, "netflix.com");
    }

    @Override
    protected pProviderClient newClient(String p_url) {
        return new pNetflixMedia(p_url);
    }

    /**
     * Adds the movies of the catalogue ("all") that p_cache does not hold, while p_continue stays
     * set.
     */
    public static void findMovies(pMediaLibrary p_library, Map<String, pProviderClient> p_cache, AtomicBoolean p_continue) throws Exception {
        // addMovies checks p_continue before each movie, so clearing it stops the walk once the
        // movie being added is done.
        new pNetflixMedia(null).addMovies(p_library, p_cache, "all", p_continue);
    }

    /**
     * Adds the Netflix offer of p_movie, when there is one, beside it in its library.
     */
    public static void addMovie(pMovies_Movie p_movie) {
        new pNetflixMedia(null).addSameMovie(p_movie);
    }
}
