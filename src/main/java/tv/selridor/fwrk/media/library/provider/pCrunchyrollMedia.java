/*
 * Wires the "crunchyroll" provider into the shared client logic. Two flags choose which list of
 * the service to walk, and the inherited addMovies gets no stop flag, so the walk always runs to
 * the end of that list.
 */
package tv.selridor.fwrk.media.library.provider;

import java.util.Map;

import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.ptools.config.pConfigProperty;

/**
 * The client of the Crunchyroll streaming service (provider "crunchyroll"): adds the titles of
 * one of its lists to a library.
 */
public class pCrunchyrollMedia extends pProviderClient {
    /**
     * The address of the service; empty: off.
     */
    public static final pConfigProperty PROP_URL = pConfigProperty.inSystem(new pConfigProperty("provider.crunchyroll.url", "", true, true, true, false));

    public pCrunchyrollMedia(String p_url) {
        super(p_url, "crunchyroll", PROP_URL, "crunchyroll.com");
    }

    @Override
    protected pProviderClient newClient(String p_url) {
        return new pCrunchyrollMedia(p_url);
    }

    /**
     * Adds the titles that p_cache does not hold, of the whole catalogue ("all") with p_all, else
     * of the home page ("home") with p_home, else of the new titles ("new").
     */
    public static void findMovies(pMediaLibrary p_library, Map<String, pProviderClient> p_cache, boolean p_home, boolean p_all) throws Exception {
        // p_all wins over p_home: with both true the list is "all", and with both false it is
        // "new".
        new pCrunchyrollMedia(null).addMovies(p_library, p_cache, p_all ? "all" : (p_home ? "home" : "new"), null);
    }
}
