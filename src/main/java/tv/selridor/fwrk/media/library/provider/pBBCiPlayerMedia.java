/*
 * Wires the "iplayer" provider into the shared client logic. findMovies builds a client with no
 * movie URL and walks the "all" list. It adds each programme the cache lacks and records it there,
 * so later add steps skip it.
 */
package tv.selridor.fwrk.media.library.provider;

import java.util.Map;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.config.pConfigProperty;

/**
 * The client of the BBC iPlayer streaming service (provider "iplayer"): adds the programmes of its
 * catalogue to a library.
 */
public class pBBCiPlayerMedia extends pProviderClient {
    /**
     * The address of the service; empty: off.
     */
    public static final pConfigProperty PROP_URL = pConfigProperty.inSystem(new pConfigProperty("provider.iplayer.url", "", true, true, true, false));

    public pBBCiPlayerMedia(String p_url) {
        super(p_url, "iplayer", PROP_URL, "bbc.co.uk");
    }

    @Override
    protected pProviderClient newClient(String p_url) {
        // query builds one such client for each movie element of an answer.
        return new pBBCiPlayerMedia(p_url);
    }

    /**
     * Adds the programmes of the catalogue ("all") that p_cache does not hold.
     */
    public static void findMovies(pMediaLibrary p_library, Map<String, pProviderClient> p_cache) throws Exception {
        new pBBCiPlayerMedia(null).addMovies(p_library, p_cache, "all", null);
    }
}
