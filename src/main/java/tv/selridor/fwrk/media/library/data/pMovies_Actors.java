/*
 * Keeps actor groups over two sources. Movies come in through the base list, keyed on the
 * metadata.actors type. TV seasons are added by this class from the seasons list. At construction
 * it places every season that no stored actor already holds, then listens to the seasons list so
 * later additions and removals follow. addSeason and removeSeason are synchronized on this list,
 * so listener calls and the constructor pass do not interleave. clear() has to detach that
 * listener before the base clears.
 */
package tv.selridor.fwrk.media.library.data;

import java.util.HashSet;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pSimpleListListener;

/**
 * The actors of a library: the movies grouped by actor, and the TV show seasons too, so that
 * an actor holds both the movies and the seasons that the actor plays in.
 */
public class pMovies_Actors extends pMediaLibrary.pMediaDocumentGroupGroupList_Genres {
    /**
     * The seasons list that feeds this list; it is kept so clear() can unregister the listener
     * from it.
     */
    private final pMediaLibrary.pMediaDocumentGroupList m_seasons;

    /**
     * Forwards season additions and removals to addSeason and removeSeason; objects in the list
     * that are not document groups are ignored.
     */
    private final pSimpleListListener m_listener_seasons = new pSimpleListListener() {
        @Override
        public void objectAdded(Object p_obj) {
            if (p_obj instanceof pMediaLibrary.pMediaDocumentGroup) {
                pMovies_Actors.this.addSeason((pMediaLibrary.pMediaDocumentGroup) p_obj);
            }
        }

        @Override
        public void objectRemoved(Object p_obj) {
            if (p_obj instanceof pMediaLibrary.pMediaDocumentGroup) {
                pMovies_Actors.this.removeSeason((pMediaLibrary.pMediaDocumentGroup) p_obj);
            }
        }
    };

    public pMovies_Actors(pMediaLibrary.pMediaDocumentGroupList p_movies, pMediaLibrary.pMediaDocumentGroupList p_seasons) {
        super("movies.actors", p_movies, pMediaUtil.METADATA_TYPE.getType("metadata.actors"), pMovies_Actor.class, true);
        m_seasons = p_seasons;
        // Seasons that no stored actor holds yet
        HashSet<Object> i_held = new HashSet<Object>();
        // Collects every group that any stored actor already holds, so the loop below skips
        // seasons that the stored actors already place.
        for (Object i_actor : getList().getObjectList()) {
            for (Object i_group : ((pMediaLibrary.pMediaDocumentGroupGroup) i_actor).getObjectList()) {
                i_held.add(i_group);
            }
        }
        for (Object i_season : p_seasons.getList().getObjectList()) {
            if ((i_season instanceof pMediaLibrary.pMediaDocumentGroup) && !i_held.contains(i_season)) {
                addSeason((pMediaLibrary.pMediaDocumentGroup) i_season);
            }
        }
        // The listener is registered only after the initial pass, so seasons present at
        // construction are handled once, by the loop above.
        p_seasons.getList().addSimpleListListener(m_listener_seasons);
    }

    /**
     * Puts the season in the actor of each of the names, separated by '|', of its
     * "metadata.actors" value; an actor that is not there yet is made and its metadata looked
     * up.
     */
    private synchronized void addSeason(pMediaLibrary.pMediaDocumentGroup p_season) {
        // A season without a metadata.actors string joins no actor.
        String i_names = pStringProviders.getDefaultInstance("metadata.actors", false).toString(p_season);
        if (i_names == null) {
            return;
        }
        // Names are split on '|' and trimmed: "A | B|" gives "A" and "B". Empty pieces and the
        // pMediaUtil.UNKNOWN marker are skipped.
        for (String i_name : i_names.split("\\|")) {
            i_name = i_name.trim();
            if (i_name.length() == 0 || i_name.equals(pMediaUtil.UNKNOWN)) {
                continue;
            }
            // Whatever getRecycled returns for the name is reused. Only when it returns null is a
            // new actor built, added to the list and sent for a metadata lookup.
            pMediaLibrary.pMediaDocumentGroupGroup i_actor = getRecycled(i_name);
            if (i_actor == null) {
                i_actor = newGroupGroup(i_name, null);
                add(i_actor, false);
                getMediaLibrary().findMetadata(null, i_actor, false);
            }
            // The contains check keeps a season from appearing twice in one actor, for example
            // when a name repeats in its list.
            if (!i_actor.contains(p_season)) {
                i_actor.addElement(p_season);
            }
        }
    }

    /**
     * Takes the season out of every actor. An actor stays even when it holds nothing more.
     */
    private synchronized void removeSeason(pMediaLibrary.pMediaDocumentGroup p_season) {
        // Every actor is visited, not only those that the season's current names give. The season
        // therefore leaves actors it was put in even if its names changed since.
        for (Object i_actor : getList().getObjectList()) {
            ((pMediaLibrary.pMediaDocumentGroupGroup) i_actor).removeElement(p_season);
        }
    }

    @Override
    public void clear() {
        // The listener is removed first, so a season change arriving after the clear cannot add
        // actors to the emptied list.
        m_seasons.getList().removeSimpleListListener(m_listener_seasons);
        super.clear();
    }
}
