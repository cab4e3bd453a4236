/*
 * Presents one media document, possibly null, through the pPlaylist interface: with a document the
 * size is 1 and index 0 is the only element, without one the size is 0 and every index throws.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.List;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A playlist of one media document. Its alternates are the document's twins.
 */
public class pSingleDocumentPlaylist implements pPlaylist {
    private final pMediaLibrary.pMediaDocument m_doc;

    private boolean m_first_only = false;

    public pSingleDocumentPlaylist(pMediaLibrary.pMediaDocument p_doc) {
        m_doc = p_doc;
    }

    public int size() {
        return m_doc != null ? 1 : 0;
    }

    public Object elementAt(int p_index) {
        if (p_index != 0 || m_doc == null) {
            throw new ArrayIndexOutOfBoundsException(p_index);
        }
        return m_doc;
    }

    public pFileDocument getFirstDocument() {
        return m_doc;
    }

    public int countAlt(pFileDocument p_doc) {
        // Alternates exist only for the held document itself, compared by identity; any other
        // document, even an equal one, has none.
        return p_doc == m_doc && m_doc != null ? m_doc.getTwins().size() : 0;
    }

    public Object getAlt(pFileDocument p_doc, int p_index) {
        if (p_doc != m_doc || m_doc == null) {
            return null;
        }
        List<pMediaLibrary.pMediaDocument> i_twins = m_doc.getTwins();
        // An index outside the twins gives null instead of throwing, unlike elementAt.
        if (p_index < 0 || p_index >= i_twins.size()) {
            return null;
        }
        return i_twins.get(p_index);
    }

    public boolean firstOnly() {
        return m_first_only;
    }

    public void setFirstOnly(boolean p_set) {
        m_first_only = p_set;
    }
}
