/*
 * Defines what a player needs to walk a playlist: indexed elements, a first document, a numbered
 * set of alternates for each document, and a switch that limits play to the first document.
 */
package tv.selridor.fwrk.media.library.data;

import tv.selridor.fwrk.document.file.pFileDocument;

/**
 * A list of documents that is played in order. A document of the list can have alternates,
 * other documents of the same media that can play in its place.
 */
public interface pPlaylist {
    public int size();

    public Object elementAt(int p_index);

    /**
     * @return the first document, or {@code null} for an empty list.
     */
    public pFileDocument getFirstDocument();

    public int countAlt(pFileDocument p_doc);

    public Object getAlt(pFileDocument p_doc, int p_index);

    /**
     * Whether only the first document is to be played.
     */
    public boolean firstOnly();

    public void setFirstOnly(boolean p_set);
}
