/*
 * Holds an ordered list of file documents as a playlist, filled by the constructor or by addFile.
 * It answers the pPlaylist queries: size, element, first entry and the alternates of an entry.
 * Alternates exist only for media documents of the library, where they are that document's twins,
 * and a volatile flag holds the firstOnly setting.
 */
package tv.selridor.fwrk.document.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.media.library.data.pPlaylist;
import tv.selridor.fwrk.media.library.pMediaLibrary;

/**
 * A playlist of file documents, played in order. The alternates of a media document of the
 * library are its twins.
 */
public class pPlaylistFileListDocument extends pDocument implements pPlaylist {
    /**
     * Single calls on this list are atomic, but getFirstDocument locks the list itself so that the
     * empty check and get(0) see the same contents.
     */
    private final List<pFileDocument> m_files = Collections.synchronizedList(new ArrayList<pFileDocument>());

    private volatile boolean m_first_only = false;

    /**
     * @param p_files the file documents of the list (other objects are left out); null for none.
     */
    public pPlaylistFileListDocument(Object... p_files) {
        super(null);
        if (p_files != null) {
            for (Object i_file : p_files) {
                if (i_file instanceof pFileDocument) {
                    m_files.add((pFileDocument) i_file);
                }
            }
        }
    }

    public void addFile(pFileDocument p_file) {
        m_files.add(p_file);
    }

    public int size() {
        return m_files.size();
    }

    public Object elementAt(int p_index) {
        return m_files.get(p_index);
    }

    public pFileDocument getFirstDocument() {
        synchronized (m_files) {
            return m_files.isEmpty() ? null : m_files.get(0);
        }
    }

    public int countAlt(pFileDocument p_doc) {
        return (p_doc instanceof pMediaLibrary.pMediaDocument) ? ((pMediaLibrary.pMediaDocument) p_doc).getTwins().size() : 0;
    }

    public Object getAlt(pFileDocument p_doc, int p_index) {
        if (!(p_doc instanceof pMediaLibrary.pMediaDocument)) {
            return null;
        }
        final List<pMediaLibrary.pMediaDocument> i_twins = ((pMediaLibrary.pMediaDocument) p_doc).getTwins();
        // An index outside the twins gives null, not an exception; for example, index 2 gives null
        // when the document has two twins.
        return (p_index >= 0 && p_index < i_twins.size()) ? i_twins.get(p_index) : null;
    }

    public boolean firstOnly() {
        return m_first_only;
    }

    public void setFirstOnly(boolean p_set) {
        m_first_only = p_set;
    }
}
