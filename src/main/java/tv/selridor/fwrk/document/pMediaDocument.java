/*
 * Media document on a file or a fragment of it, holding its metadata in a read-only view over a
 * private copy made at construction.
 */
package tv.selridor.fwrk.document;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import tv.selridor.ptools.util.pMapUtil;

/**
 * A media document on a file, or on a fragment of it (e.g. one track of a CUE sheet), with the
 * metadata that was read for it ("metadata.title", "metadata.artist" ...).
 */
public class pMediaDocument extends pObjectDocument {
    private final pMapUtil.pReadOnlyMap<CharSequence, Object> m_metadata;

    public pMediaDocument(String p_id, File p_file, Object p_fragment, Map<CharSequence, Object> p_metadata) {
        super(p_id, p_file, p_fragment);
        // Copying first means later changes to the caller's map do not show here; a null map makes
        // the HashMap constructor throw.
        m_metadata = new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(new HashMap<CharSequence, Object>(p_metadata));
    }

    public pMapUtil.pReadOnlyMap<CharSequence, Object> getMetadata() {
        return m_metadata;
    }
}
