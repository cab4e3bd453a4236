/*
 * Wires the "amazon" provider into the shared client logic. The constructor passes its name, its
 * address setting and its hosts. Each static entry point builds a client with no movie URL, then
 * either walks the "all" list into a library or searches for one library movie by title.
 */
package tv.selridor.fwrk.media.library.provider;

import java.util.Map;

import tv.selridor.fwrk.media.library.data.pMovies_Movie;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.config.pConfigProperty;

/**
 * The client of the Amazon Prime Video streaming service (provider "amazon"): adds the movies of
 * its catalogue to a library, and finds the library's movies there.
 */
public class pAmazonPrimeMedia extends pProviderClient {
    /**
     * The address of the service; empty: off.
     */
    public static final pConfigProperty PROP_URL = pConfigProperty.inSystem(new pConfigProperty("provider.amazon.url", "", true, true, true, false));

    public pAmazonPrimeMedia(String p_url) {
        // getDefaultInstance and isProvider match a name or host against these hosts, and a
        // subdomain of any of them also counts.
        super(p_url, "amazon", PROP_URL, "primevideo.com", "amazon.com", "amazon.co.uk");
    }

    @Override
    protected pProviderClient newClient(String p_url) {
        return new pAmazonPrimeMedia(p_url);
    }

    /**
     * Adds the movies of the catalogue ("all") that p_cache does not hold.
     */
    public static void findMovies(pMediaLibrary p_library, Map<String, pProviderClient> p_cache) throws Exception {
        new pAmazonPrimeMedia(null).addMovies(p_library, p_cache, "all", null);
    }

    /**
     * Adds the Prime Video offer of p_movie, when there is one, beside it in its library.
     */
    public static void addMovie(pMovies_Movie p_movie) {
        new pAmazonPrimeMedia(null).addSameMovie(p_movie);
    }
}
