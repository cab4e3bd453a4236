/*
 * Binds the per-user list logic of pFilter_UserList to the name "Access", which fixes both its
 * user property and its key name.
 */
package tv.selridor.fwrk.media.library.util;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The documents and groups of a library that a user may see even when they are private to
 * others (see pTheaterView.getFilter). Its key and lists are named "Access".
 */
public class pFilter_Allow extends pFilter_UserList {
    public pFilter_Allow(pMediaLibrary p_library, String p_username) {
        super(p_library, p_username, "Access");
    }
}
