/*
 * Builds three per-user playlists on demand from every document of the library's media lists. Each
 * getter gathers the documents through getDocuments, keeps those that meet its rule, sorts them
 * and hands them to fill. fill finds or creates the user's group of that name and replaces its
 * content with at most MAX_SIZE documents. Groups are created through newGroup, which picks the
 * playlist class from the group's name, so fill's cast to pPlaylists_Playlist holds for them. The
 * getters are synchronized on this list, so two refreshes never interleave.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.ptools.util.pDuration;

/**
 * The playlists that every user has, filled from what the user played and rated in all the
 * media lists of the library: "Recently Played", "Continue Watching" and "Recommended". Each
 * is private to its user, and is filled again each time that it is asked for.
 */
public class pPlaylists_Default extends pMediaLibrary.pMediaDocumentGroupList {
    private static final String NAME_RECENTLY_PLAYED = "Recently Played";

    private static final String NAME_CONTINUE_WATCHING = "Continue Watching";

    private static final String NAME_RECOMMENDED = "Recommended";

    /**
     * The most documents that such a playlist holds.
     */
    private static final int MAX_SIZE = 50;

    public pPlaylists_Default(String p_type, pMediaLibrary.pMediaDocumentList p_medias) {
        // No group class is passed here; the three default names get their classes from the
        // override of newGroup.
        super(p_type, p_medias, null, true);
    }

    /**
     * Each default playlist has its own class, chosen by its name.
     */
    @Override
    public pMediaLibrary.pMediaDocumentGroup newGroup(pMediaLibrary.pGroupKey p_key, String p_id) {
        // Only the key's name is matched, so the same three classes serve every user; any other
        // name is left to the base class.
        switch (p_key.getName()) {
            case NAME_RECENTLY_PLAYED:
                return new pPlaylists_Playlist_RecentlyPlayed(this, getParent(), p_key, p_id);
            case NAME_CONTINUE_WATCHING:
                return new pPlaylists_Playlist_ContinueWatching(this, getParent(), p_key, p_id);
            case NAME_RECOMMENDED:
                return new pPlaylists_Playlist_TopRated(this, getParent(), p_key, p_id);
            default:
                return super.newGroup(p_key, p_id);
        }
    }

    /**
     * The documents that the user played, the last played first.
     */
    public synchronized pMediaLibrary.pMediaDocumentGroup getRecentlyPlayed(final String p_user) {
        ArrayList<pMediaLibrary.pMediaDocument> i_docs = new ArrayList<pMediaLibrary.pMediaDocument>();
        for (pMediaLibrary.pMediaDocument i_doc : getDocuments()) {
            // A last play time of 0 or less means the user never played the document, so it is
            // left out.
            if (i_doc.getPlayLastTime(p_user) > 0L) {
                i_docs.add(i_doc);
            }
        }
        // Sorting by last play time and then reversing puts the newest first: times 100, 300, 200
        // end up ordered 300, 200, 100.
        i_docs.sort(Comparator.comparingLong((pMediaLibrary.pMediaDocument i_doc) -> i_doc.getPlayLastTime(p_user)).reversed());
        return fill(NAME_RECENTLY_PLAYED, p_user, i_docs);
    }

    /**
     * The videos that the user stopped before their last twentieth, the last played first.
     */
    public synchronized pMediaLibrary.pMediaDocumentGroup getContinueWatching(final String p_user) {
        ArrayList<pMediaLibrary.pMediaDocument> i_docs = new ArrayList<pMediaLibrary.pMediaDocument>();
        for (pMediaLibrary.pMediaDocument i_doc : getDocuments()) {
            File i_file = i_doc.getResolvedFile();
            // Only documents whose file still resolves and whose metadata has video are
            // considered.
            if (i_file == null || !i_doc.getMetadata().hasVideo()) {
                continue;
            }
            long i_until = i_doc.getPlayedUntil(p_user, i_file);
            // The position reached is in milliseconds, like the duration below; 0 or less means
            // the video was never started.
            if (i_until <= 0L) {
                continue;
            }
            pDuration i_duration = i_doc.getMetadata().getDuration();
            // A video counts as finished from 95% on: for a 2,400,000 ms video, a position of
            // 2,280,000 ms or more drops it. Multiplying before dividing keeps the precision.
            // Without a known positive duration, a started video is always kept.
            if (i_duration != null && i_duration.getMilliseconds() > 0L && i_until >= i_duration.getMilliseconds() * 19L / 20L) {
                continue;
            }
            i_docs.add(i_doc);
        }
        // Ordered by the last play, newest first, not by how far each video got.
        i_docs.sort(Comparator.comparingLong((pMediaLibrary.pMediaDocument i_doc) -> i_doc.getPlayLastTime(p_user)).reversed());
        return fill(NAME_CONTINUE_WATCHING, p_user, i_docs);
    }

    /**
     * The documents that the user rated, the best rated first.
     */
    public synchronized pMediaLibrary.pMediaDocumentGroup getRecommended(final String p_user) {
        ArrayList<pMediaLibrary.pMediaDocument> i_docs = new ArrayList<pMediaLibrary.pMediaDocument>();
        for (pMediaLibrary.pMediaDocument i_doc : getDocuments()) {
            // Only positive ratings count; 0 or less is treated as unrated.
            if (i_doc.getUserRating(p_user) > 0) {
                i_docs.add(i_doc);
            }
        }
        // Highest rating first; documents with equal ratings keep their gathering order, as
        // List.sort is stable.
        i_docs.sort(Comparator.comparingInt((pMediaLibrary.pMediaDocument i_doc) -> i_doc.getUserRating(p_user)).reversed());
        return fill(NAME_RECOMMENDED, p_user, i_docs);
    }

    /**
     * The documents of every media list of the library.
     */
    private List<pMediaLibrary.pMediaDocument> getDocuments() {
        ArrayList<pMediaLibrary.pMediaDocument> i_result = new ArrayList<pMediaLibrary.pMediaDocument>();
        for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS) {
            pMediaLibrary.pMediaLibrary_ObjectList i_list = getMediaLibrary().getObjectList(i_lid);
            // Ids whose list is absent or is not a document list are skipped, since instanceof is
            // false for null as well.
            if (i_list instanceof pMediaLibrary.pMediaDocumentList) {
                i_result.addAll(((pMediaLibrary.pMediaDocumentList) i_list).getMedias().values());
            }
        }
        return i_result;
    }

    /**
     * Finds or makes the user's playlist of that name, private to the user, and gives it the
     * first MAX_SIZE documents.
     */
    private pMediaLibrary.pMediaDocumentGroup fill(String p_name, String p_user, List<pMediaLibrary.pMediaDocument> p_docs) {
        // The key joins the playlist name and the user, so each user has a separate group for each
        // default name.
        pMediaLibrary.pGroupKey i_key = newGroupKey(p_name, p_user);
        pMediaLibrary.pMediaDocumentGroup i_group = getRecycled(i_key, null, null);
        // A new group comes from newGroup, so it gets the matching subclass, and is marked as
        // owned by the user and private; a group that is found again keeps the properties it has.
        if (i_group == null) {
            i_group = add(newGroup(i_key, null), null, false);
            i_group.setProperty("metadata.library.owner", p_user);
            i_group.setProperty("metadata.library.private", "true");
        }
        ((pPlaylists_Playlist) i_group).setDocuments(p_docs.subList(0, Math.min(MAX_SIZE, p_docs.size())));
        return i_group;
    }
}
