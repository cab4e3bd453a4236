/*
 * Groups radio streams into radios by their "metadata.title" value, with an empty second key part.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * The radios of a library: the radio streams grouped by station (their title), so that the
 * streams of one station make one radio.
 */
public class pRadios_Radios extends pMediaDocumentGroupList_Metadata {
    public pRadios_Radios(pMediaLibrary.pMediaDocumentList p_medias) {
        super("radios.radios", p_medias, null);
    }

    @Override
    protected pMediaLibrary.pGroupKey newGroupKey(pMediaLibrary.pMediaDocument p_doc) {
        // A stream without a title falls back to its document name, so it makes a radio of its own
        // unless another stream shares that name.
        String i_title = getString(p_doc, "metadata.title");
        return newGroupKey(i_title != null ? i_title : p_doc.getName(), "");
    }
}
