/*
 * This is the same per-user list as pFilter_Allow, under the name "Deny", so it has its own
 * property and key.
 */
package tv.selridor.fwrk.media.library.util;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The documents and groups of a library that a user may not see (see pTheaterView.getFilter).
 * Its key and lists are named "Deny".
 */
public class pFilter_Deny extends pFilter_UserList {
    public pFilter_Deny(pMediaLibrary p_library, String p_username) {
        super(p_library, p_username, "Deny");
    }
}
