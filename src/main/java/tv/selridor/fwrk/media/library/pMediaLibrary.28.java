/*
 * Defines a media library folder object and the document type it holds, where each media document
 * keeps per-user play counts, last-played dates, played-until positions and ratings. Those values
 * are cached as objects in the document's value map. They are built lazily from string properties
 * stored in the parent pMediaDocumentList under the document's ID, and written back to that list
 * and saved after each change. Changes are also written to the media file's metadata configuration
 * through pMetadataConfig, filtered for CUE-sheet tracks and, for play data, gated by a library
 * setting. Clones forward play-data reads, ratings and last-date writes to their clone root, and
 * plays, stops, resets and ratings are repeated once on each twin returned by getTwins, which
 * passes them no further.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pCUESheetFileDocumentType;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.pFragmentPosition;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.cue.pCUETrack;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pPlayCount;
import tv.selridor.fwrk.media.pPlayLastDate;
import tv.selridor.fwrk.media.pPlayedUntil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.io.util.pFolderUtil;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pCloneable;
import tv.selridor.ptools.util.pCloned;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasAddedDate;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;

/**
 * Folder-backed framework object whose static closeLibrary is what pMediaDocument.unlock delegates
 * to.
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    ////////////////////////////////////////////////////////////////////////////
    //////////////////// Class pMediaLibrary_Object Definition /////////////////
    ////////////////////////////////////////////////////////////////////////////
    /**
     * The <code>pMediaLibrary_Object</code> interface is an abstract interface
     * that is to be implemented by all objects contained in a pMediaLibrary.
     */
    public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {

        /**
         * pMediaDocument answers this through its parent list, so the document must belong to a
         * list.
         */
        public pMediaLibrary getMediaLibrary();

        /**
         * pMediaDocument allows removing, playing and setting metadata, but never renaming.
         */
        public boolean userCanRemove();
        public boolean userCanRename();
        public boolean userCanSetMetadata();
        public boolean userCanPlay();

        /**
         * pMediaDocument returns its parent list's type as this ID.
         */
        public String getListID();

        public @Override File getDefaultThumbnailFile();
        public Object getParent();
        public void notityUpdatedInParentList();

        /**
         * pMediaDocument's override falls back to its parent list's stored properties when no
         * value is held in memory, except for names under the tmp. prefix.
         */
        public Object getValue(CharSequence key);
        public Object putValue(String key, Object value);

        public @Override void updated();

        public @Override File getDefaultBackdropFile();
        public @Override File getDefaultImageFile();
        public @Override File getDefaultPosterFile();
        public @Override File getDefaultScreenshotFile();
        public @Override File getDefaultBannerFile();
        public @Override File[] getDefaultImageFiles();
        
        /**
         * pMediaDocument returns the fixed text "Media Document".
         */
        public String getType();
    }

    ////////////////////////////////////////////////////////////////////////////
    /////////////////// Class pMediaDocument Definition ////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public static class pMediaDocument extends pFileDocument implements pMediaLibrary_Object, pCloneable, pCloned, pHasMetadata, pHasLastModified, pHasAddedDate, pHasSequencingID {

        /**
         * Index of the internal flag behind isObsolete and setObsolete, reserved once when the
         * class is initialised.
         */
        static public final int FLAG_OBSOLETE_INDEX = reserveInternalFlagIndex();
        /**
         * Shared empty list returned by the default getTwins, so a document without twins
         * allocates nothing.
         */
        static public final List<pMediaDocument> OBJECTS_EMPTY_LIST = new ArrayList<pMediaDocument>(0);
        /**
         * Parent list that stores this document's string properties keyed by its ID and saves
         * them; it must be set before any play, rating, property or library call, since those
         * dereference it directly. Only getDefaultThumbnailFile tolerates null.
         */
        public pMediaDocumentList m_data_parent_list;
        /**
         * Maps a metadata type ID to the ID under which setProperty stores its comparable form,
         * for year, genre, director, creator, album and artist.
         */
        static public final pHashMapUtil.pHashMap_CharSequence<String> COMPARABLE_STRING_IDS_MAP;
        static {
            COMPARABLE_STRING_IDS_MAP = new pHashMapUtil.pHashMap_CharSequence<String>(new String[0]);
            // Arguments alternate key and value, so each type's ID maps to that type's comparable
            // ID.
            pHashMapUtil.put(COMPARABLE_STRING_IDS_MAP,
                    pMediaUtil.METADATA_TYPE.YEAR.getID(),
                    pMediaUtil.METADATA_TYPE.YEAR.getComparableID(),
                    pMediaUtil.METADATA_TYPE.GENRE.getID(),
                    pMediaUtil.METADATA_TYPE.GENRE.getComparableID(),
                    pMediaUtil.METADATA_TYPE.DIRECTOR.getID(),
                    pMediaUtil.METADATA_TYPE.DIRECTOR.getComparableID(),
                    pMediaUtil.METADATA_TYPE.CREATOR.getID(),
                    pMediaUtil.METADATA_TYPE.CREATOR.getComparableID(),
                    pMediaUtil.METADATA_TYPE.ALBUM.getID(),
                    pMediaUtil.METADATA_TYPE.ALBUM.getComparableID(),
                    pMediaUtil.METADATA_TYPE.ARTIST.getID(),
                    pMediaUtil.METADATA_TYPE.ARTIST.getComparableID()
            );
        }
        /**
         * Added time in milliseconds; -1 means it has not been set or loaded yet.
         */
        private long m_added = -1L;
        /**
         * Counts how many times this document has been marked duplicated; hasDuplicates is true
         * while it is above zero.
         */
        private int m_duplicated = 0;

        /**
         * A positive time is stored both in the parent list's metadata.added property and in
         * memory; zero or a negative time instead reloads the stored value. Example: setAdded(0)
         * with a stored "1500" sets m_added to 1500, while a missing or unparsable value leaves
         * m_added unchanged, -1 if never set.
         */
        public void setAdded(long p_time) {
            if (p_time <= 0L) {
                String i_value = m_data_parent_list.getProperty(this.getID(), "metadata.added");
                if(i_value != null) {
                    try {
                        m_added = pLongUtil.parsePositiveLong(i_value, 0, i_value.length(), 10);
                    }
                    catch (final NumberFormatException ex) {}
                }
            }
            else {
                m_data_parent_list.setProperty(this.getID(), "metadata.added", pString.toString(p_time));
                m_added = p_time;
            }
        }

        public Date getPlayLastDate(final String p_username) {
            // A clone reads from its clone root so that all copies of one document report the same
            // play data.
            if (this.getCloneRoot() != null) {
                return ((pMediaDocument) this.getCloneRoot()).getPlayLastDate(p_username);
            }
            // The data lock guards the lazily built pPlayLastDate cached in the value map.
            synchronized (this.getDataLock()) {
                return this.getPlayLastDateImpl().getAsDate(p_username);
            }
        }

        public long getPlayLastTime(final String p_username) {
            if (this.getCloneRoot() != null) {
                return ((pMediaDocument) this.getCloneRoot()).getPlayLastTime(p_username);
            }
            synchronized (this.getDataLock()) {
                // Returns the raw per-user time held by pPlayLastDate, where getPlayLastDate
                // returns it as a Date.
                return this.getPlayLastDateImpl().get(p_username);
            }
        }

        public void setPlayLastDate(final String p_username) {
            if (this.getCloneRoot() != null) ((pMediaDocument) this.getCloneRoot()).setPlayLastDate(p_username);
            else synchronized (this.getDataLock()) {
                // The in-memory entry and the metadata file get the same timestamp; the parent
                // list's metadata.played property is not rewritten here.
                final long i_now = System.currentTimeMillis();
                this.getPlayLastDateImpl().update(p_username, i_now);
                this.changeMetadata("metadata.played", pPlayLastDate.toString(p_username, i_now));
            }
        }

        /**
         * Returns the cached pPlayLastDate under the value key played, building it from the
         * metadata.played property when the cache holds anything else, including null or a string.
         * Every caller in this class holds the data lock while calling it.
         */
        private pPlayLastDate getPlayLastDateImpl() {
            Object i_ratings = this.getValue("played");
            if (!(i_ratings instanceof pPlayLastDate)) {
                this.putValue("played", i_ratings = new pPlayLastDate(m_data_parent_list.getProperty(this.getID(), "metadata.played"), null));
            }
            return (pPlayLastDate) i_ratings;
        }

        /**
         * Resume positions are tracked per user, or per user and fragment. For a document whose
         * fragment is a pFragmentPosition, the key is the user name joined with "-" to the
         * fragment's start and end positions, so each fragment of one file keeps its own position.
         */
        public long getPlayedUntil(final String p_username, final File p_file) {
            if (this.getCloneRoot() != null) {
                return ((pMediaDocument) this.getCloneRoot()).getPlayedUntil(p_username, p_file);
            }
          {
            final Object i_fragment = this.getFragment();
            if (i_fragment instanceof pFragmentPosition) return pMetadataConfig.getStartTime(p_file, pStringUtil.concat(pStringUtil.concat(p_username, "-", ((pFragmentPosition) i_fragment).getStartPosition()), "-", ((pFragmentPosition) i_fragment).getEndPosition()));
            else return pMetadataConfig.getStartTime(p_file, p_username);
          }
        }

        public long getPlayCount(final String p_username) {
            if (this.getCloneRoot() != null) {
                return ((pMediaDocument) this.getCloneRoot()).getPlayCount(p_username);
            }
            synchronized (this.getDataLock()) {
                return this.getPlayCountImpl().get(p_username);
            }
        }

        /**
         * Same lazy pattern as getPlayLastDateImpl, backed by the playcount value key and the
         * metadata.played.count property.
         */
        private pPlayCount getPlayCountImpl() {
            Object i_ratings = this.getValue("playcount");
            if (!(i_ratings instanceof pPlayCount)) {
                this.putValue("playcount", i_ratings = new pPlayCount(m_data_parent_list.getProperty(this.getID(), "metadata.played.count"), null));
            }
            return (pPlayCount) i_ratings;
        }

        /**
         * With p_async, each call starts a new thread to record the play; either way twins are
         * updated too.
         */
        public void playing(final String p_user, final boolean p_async) {
            if (p_async)
                new Thread(new Runnable() {

                    public void run() {
                        pMediaDocument.this.playingImpl(p_user, true);
                    }
                }).start();
            else this.playingImpl(p_user, true);
        }

        final void playingImpl(final String p_user, final boolean p_twins) {
            // History is written first, with a time of 0 to mark the start of playback.
            this.addToHistory(p_user, true, 0);
            pPlayCount i_play_count = null;
            pPlayLastDate i_played = null;
            // Counter and date are updated together under the lock; their string forms are built
            // after it is released.
            synchronized (this.getDataLock()) {
                i_play_count = this.getPlayCountImpl();
                i_play_count.incr(p_user);
                i_played = this.getPlayLastDateImpl();
                i_played.update(p_user, System.currentTimeMillis());
            }
            final String s_played = i_played.toString();
            final String s_play_count = i_play_count.toString();
            // Both properties are rewritten in full, but the change event carries only this user's
            // last-played entry as its new value.
            m_data_parent_list.setProperty(this.getID(), "metadata.played", s_played);
            m_data_parent_list.firePropertyChange("metadata.played", this.getID(), i_played.toString(p_user));
            m_data_parent_list.setProperty(this.getID(), "metadata.played.count", s_play_count);
            // The list is saved before the metadata file is written, so the stored properties are
            // kept even when play-count metadata saving is off.
            m_data_parent_list.save();
            this.changeMetadataPlayCount(s_played, s_play_count);
            // Twins get p_twins false, so a twin that lists this document back does not recurse.
            if (p_twins) {
                for (final pMediaDocument i_twin : this.getTwins()) i_twin.playingImpl(p_user, false);
            }
        }

        /**
         * Records a stop position: history first, then, only when play-count metadata saving is
         * enabled, the played-until entry on this document and its twins, followed by the
         * last-played date. When the setting is off, the method returns before setPlayLastDate, so
         * the last-played date is left untouched.
         */
        public void playingUpdated(final String p_user, final long p_time, final boolean p_twins) {
            this.addToHistory(p_user, false, p_time);
        {
          // return immediately if metadata save is configured off
            if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_PLAYCOUNT_ENABLED.getBoolean(this.getMediaLibrary().getUserProperties())) {
                return;
            }
            final Object i_fragment = this.getFragment();
            // Negative times are clamped to 0; the key uses the same user or user-and-fragment
            // form that getPlayedUntil reads.
            final String i_value = pPlayedUntil.toString(i_fragment instanceof pFragmentPosition ? pStringUtil.concat(pStringUtil.concat(p_user, "-", ((pFragmentPosition) i_fragment).getStartPosition()), "-", ((pFragmentPosition) i_fragment).getEndPosition()) : p_user, Math.max(0, p_time));
            this.changeMetadata("metadata.played.until", i_value);
            // The event value uses the plain user key even for a fragment, unlike the value
            // written to the metadata file.
            m_data_parent_list.firePropertyChange("metadata.played.until", this.getID(), pPlayedUntil.toString(p_user, Math.max(0, p_time)));
            if (p_twins) {
                // Twins receive the already built value, so they store this document's fragment
                // key rather than one derived from their own fragment.
                for (final pMediaDocument i_twin : this.getTwins()) i_twin.playingUpdatedTwin(p_user, p_time, i_value);
            }
        }
          {
            this.setPlayLastDate(p_user);
          }
        }

        /**
         * Applies a played-until value built by another document, without checking the save
         * setting or passing it to further twins.
         */
        private void playingUpdatedTwin(final String p_user, final long p_time, final String p_value) {
            this.addToHistory(p_user, false, p_time);
            this.changeMetadata("metadata.played.until", p_value);
            m_data_parent_list.firePropertyChange("metadata.played.until", this.getID(), p_value);
        }

        private void addToHistory(final String p_user, final boolean p_start, final long p_time) {
        
            // Entries read like "start: <absolute path>: 0 ms" or "stop: <path>: <time> ms";
            // getFile must not return null here.
            this.getMediaLibrary().addToHistory(p_user, p_start ? "start: " : "stop: ", this.getFile().getAbsolutePath(), ": ", pString.toString(p_time), " ms");
        }

        /**
         * Counters are reset under the lock and persisted the same way as in playingImpl. Each
         * twin is reset once, without passing the reset on to its own twins.
         */
        public void resetPlays(final String p_user) {
            this.resetPlaysImpl(p_user, true);
        }

        /**
         * Works on this instance's own cached values, without forwarding to a clone root. The
         * stored properties are rewritten and saved, and the metadata file is written only if
         * play-count saving is enabled.
         */
        private void resetPlaysImpl(final String p_user, final boolean p_twins) {
            {
              {
                pPlayCount i_play_count = null;
                pPlayLastDate i_played = null;
                synchronized (this.getDataLock()) {
                    i_play_count = this.getPlayCountImpl();
                    i_play_count.reset(p_user);
                    i_played = this.getPlayLastDateImpl();
                    i_played.reset(p_user);
                }
                final String s_played = i_played.toString();
                final String s_play_count = i_play_count.toString();
                m_data_parent_list.setProperty(this.getID(), "metadata.played", s_played);
                m_data_parent_list.setProperty(this.getID(), "metadata.played.count", s_play_count);
                m_data_parent_list.save();
                this.changeMetadataPlayCount(s_played, s_play_count);
                if (p_twins) for (final pMediaDocument i_twin : this.getTwins()) i_twin.resetPlaysImpl(p_user, false);
              }
            }
        }

        /**
         * Builds the rating cache the same way as getUserRatings, but inside the data lock.
         */
        public int getUserRating(final String p_user) {
            if (this.getCloneRoot() != null) {
                return ((pMediaDocument) this.getCloneRoot()).getUserRating(p_user);
            }
            synchronized (this.getDataLock()) {
                Object i_ratings = this.getValue("ratings");
                if (!(i_ratings instanceof pUserRatings)) {
                    this.putValue("ratings", i_ratings = new pUserRatings(m_data_parent_list.getProperty(this.getID(), "metadata.rating"), null));
                }
                return ((pUserRatings) i_ratings).get(p_user);
            }
        }

        private pUserRatings getUserRatings() {
            Object i_ratings = this.getValue("ratings");
            if (!(i_ratings instanceof pUserRatings)) {
                this.putValue("ratings", i_ratings = new pUserRatings(m_data_parent_list.getProperty(this.getID(), "metadata.rating"), null));
            }
            return (pUserRatings) i_ratings;
        }

        public void setUserRating(final String p_user, final int p_value) {
            this.setUserRatingImpl(p_user, p_value, true);
        }

        /**
         * Negative ratings are ignored before anything else, including clone forwarding. A clone
         * forwards with p_twins unchanged, so the root both applies the rating and passes it on to
         * its twins.
         */
        private void setUserRatingImpl(final String p_user, final int p_value, final boolean p_twins) {
            if (p_value < 0) {
                return;
            }
            if (this.getCloneRoot() != null) {
                ((pMediaDocument) this.getCloneRoot()).setUserRatingImpl(p_user, p_value, p_twins);
                return;
            }
            pUserRatings i_ratings = null;
            String s_ratings = null;
            synchronized (this.getDataLock()) {
                i_ratings = this.getUserRatings();
                i_ratings.set(p_user, p_value);
                s_ratings = i_ratings.toString();
            }
            // The rating is stored outside the lock, then saved and written to the metadata file
            // through the array overload, which applies neither the CUE filter nor the play-count
            // setting.
            m_data_parent_list.setProperty(this.getID(), "metadata.rating", s_ratings);
            m_data_parent_list.save();
            this.changeMetadata(new String[] { pMediaUtil.METADATA_TYPE.RATING.getID(), s_ratings });
            this.updated();
            // The event carries the user name as its new value, not the rating.
            m_data_parent_list.firePropertyChange("metadata.rating", this.getID(), p_user);
            // Each twin applies the same rating and saves it itself, without passing it on to its own twins.
            if (p_twins) for (final pMediaDocument i_twin : this.getTwins()) i_twin.setUserRatingImpl(p_user, p_value, false);
        }

        /**
         * Writes the PLAYED and PLAYCOUNT entries in one pMetadataConfig call. When the library's
         * play-count save setting is false, nothing is written, though callers have already stored
         * both values in the parent list.
         */
        private void changeMetadataPlayCount(final String p_date, final String p_count) {
          {
            // return immediately if metadata save is configured off
            if (!pMediaLibraryConstants.PROP_LIBRARY_SAVE_METADATA_PLAYCOUNT_ENABLED.getBoolean(this.getMediaLibrary().getUserProperties())) {
                return;
            }
            this.changeMetadata(new String[] { pMediaUtil.METADATA_TYPE.PLAYED.getID(), p_date, pMediaUtil.METADATA_TYPE.PLAYCOUNT.getID(), p_count });
          }
        }

        @Override
        public Object getValue(final CharSequence p_name) {
          {
            // A non-null in-memory value is returned as is, ahead of any stored property.
            final Object i_result = super.getValue(p_name);
            if ((i_result == null)) {
                // values under "tmp." are never looked up in the parent list's properties
                final boolean i_default = p_name.length() <= 4
                        || !(p_name.charAt(0) == 't' && p_name.charAt(1) == 'm' && p_name.charAt(2) == 'p' && p_name.charAt(3) == '.');
                if(i_default) {
                // The stored string, or null when the property is absent.
                final String i_sresult = pString.valueOf(m_data_parent_list.getProperty(this.getID(), p_name), null);
                return i_sresult;
                }
            }
            return i_result;
          }
        }

        /**
         * Writes through to the parent list. For the six types in COMPARABLE_STRING_IDS_MAP it
         * also caches a comparable form in memory; for example, setting the genre ID stores
         * getComparableString(value) under the genre's comparable ID.
         */
        public final void setProperty(final CharSequence p_name, final String p_value) {
            m_data_parent_list.setProperty(this.getID(), p_name, p_value);
            final String i_comp_id = pMediaDocument.COMPARABLE_STRING_IDS_MAP.get(p_name);
            if (i_comp_id != null) {
                this.putValue(i_comp_id, pMediaUtil.METADATA_TYPE.getComparableString(p_value));
            }
        }

        public final String getProperty(final CharSequence p_name) {
            return m_data_parent_list.getProperty(this.getID(), p_name);
        }

        public final String getProperty(final CharSequence p_name, final String p_default) {
            return m_data_parent_list.getProperty(this.getID(), p_name, p_default);
        }

        /**
         * getTwins() is to be overriden to return a list of all media documents that are equal to this
         * media document except for the media library it belongs to. By default the list is empty.
         */
        public List<pMediaDocument> getTwins() {
            return OBJECTS_EMPTY_LIST;
        }

        @Override
        public pMediaLibrary getMediaLibrary() {
            // Requires the parent list; a document outside a list has no library.
            return m_data_parent_list.getMediaLibrary();
        }

        @Override
        public String getListID() {
            return m_data_parent_list.getType();
        }

        @Override
        public File getDefaultThumbnailFile() {
            // The only accessor here that tolerates a missing parent list, returning null instead.
            if (m_data_parent_list != null) {
                return m_data_parent_list.getDefaultThumbnailFile(this);
            } else {
                return null;
            }
        }

        @Override
        public boolean userCanRemove() {
            return true;
        }

        @Override
        public boolean userCanPlay() {
            return true;
        }

        @Override
        public boolean userCanRename() {
            return false;
        }

        @Override
        public boolean userCanSetMetadata() {
            return true;
        }

        @Override
        public pMediaDocumentList getParent() {
            return m_data_parent_list;
        }

        /**
         * When metadata.tracks.file names a file that the CUE sheet document type accepts, keys
         * listed by pCUETrack.getMetadataKeys are refused. Any other key, and any document without
         * such a file, is accepted.
         */
        private boolean acceptChangeMetadataImpl(final String p_type) { // eliminates CUE track metadata
            final String i_tracks_file = Objects.toString(this.getValue("metadata.tracks.file"), null);
            if (pString.isValid(i_tracks_file)) {
                if (pCUESheetFileDocumentType.getDefaultInstance().accept(new File(i_tracks_file))) {
                    if (pCUETrack.getMetadataKeys().contains(p_type)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Only this single-key form applies the CUE filter; a refused key returns before updated()
         * is called.
         */
        public void changeMetadata(final String p_type, final String p_value) {
            if (!this.acceptChangeMetadataImpl(p_type)) return;
            File i_file = this.getFile();
            if (i_file != null) {
                // The file is resolved through pFileUtil before the metadata is written for it.
                i_file = pFileUtil.resolveFile(i_file);
                // Any failure, including errors, is printed and reported to the library's error
                // handler rather than thrown, so updated() still runs.
                try {
                    pMetadataConfig.setMetadata(i_file, p_type, p_value);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                    this.getMediaLibrary().getErrorEventHandler().addError(ex, "Updating media document metadata.cfg", new Object[] { this, i_file });
                }
            } // if
            else {
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("FileDocument", "Cannot save metadata change for no-file media document: ", String.valueOf(this.getName()));
                }
            }
            // Listeners are notified even when nothing could be written.
            this.updated();
        }

        /**
         * p_values alternates metadata type IDs and values, as built by changeMetadataPlayCount
         * and setUserRatingImpl; the CUE filter is not applied here.
         */
        public void changeMetadata(final String[] p_values) {
            File i_file = this.getFile();
            if (i_file != null) {
                i_file = pFileUtil.resolveFile(i_file);
                try {
                    pMetadataConfig.setMetadata(i_file, p_values);
                } catch (final Throwable ex) {
                    ex.printStackTrace();
                    this.getMediaLibrary().getErrorEventHandler().addError(ex, "Updating media document metadata.cfg", new Object[] { this, i_file });
                }
            } // if
            else {
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("FileDocument", "Cannot save metadata change for no-file media document: ", String.valueOf(this.getName()));
                }
            }
            this.updated();
        }

        public void changeMetadata(final pMediaUtil.METADATA_TYPE p_type, final String p_value) {
            this.changeMetadata(p_type.getID(), p_value);
        }

        // Folder checks, listings and file creation go through pFolderUtil

        public boolean isFileFolder(final File p_resolved) {
            return pFolderUtil.isFileFolder(p_resolved);
        }

        public String[] listFileNames(final File p_resolved) {
            return pFolderUtil.listFileNames(p_resolved);
        }

        public File createFile(final File p_resolved, final String p_name) {
            return pFolderUtil.createFile(p_resolved, p_name);
        }

        public Object createClone() throws CloneNotSupportedException {
          {
            // super.clone copies the fields, then the clone records this document as its parent
            // and the first original as its root. Example: cloning A gives B with root A; cloning
            // B gives C with parent B and root A, so every clone forwards to one shared root.
            final pMediaDocument i_doc = (pMediaDocument) super.clone();
            final Object i_clone_root = this.getCloneRoot();
            i_doc.putValue("internal.clone.parent", this);
            i_doc.putValue("internal.clone.root", i_clone_root != null ? i_clone_root : this);
            // The clone keeps the same ID, so parent-list properties keyed by ID are shared with
            // the original.
            i_doc.setID(this.getID());
            return i_doc;
          }
        }

        public Object getCloneParent() {
            // Both links live in the value map. Since their names do not start with tmp., a
            // missing value falls back to the parent list's property of that name, so these return
            // null only when no such property exists either.
            return this.getValue("internal.clone.parent");
        }

        public Object getCloneRoot() {
            return this.getValue("internal.clone.root");
        }

        // Static util methods

        public static boolean areDuplicates(final pMediaDocument p_doc1, final pMediaDocument p_doc2) {
            // Documents count as duplicates only when they share a class and hasVideo flag, and
            // title, album and artist, as rendered by the default string providers, are all
            // non-null and equal. Example: the same title and artist with a missing album gives
            // false.
            if (!p_doc1.getClass().equals(p_doc2.getClass())) {
                return false;
            }
            if (p_doc1.getMetadata().hasVideo() != p_doc2.getMetadata().hasVideo()) {
                return false;
            }
            for (final String i_key : new String[] { "metadata.title", "metadata.album", "metadata.artist" }) {
                final String i_title1 = pStringProviders.getDefaultInstance(i_key,false).toString(p_doc1);
                final String i_title2 = pStringProviders.getDefaultInstance(i_key,false).toString(p_doc2);
                if ((i_title1 == null) || (i_title2 == null) || !i_title1.equals(i_title2)) {
                    return false;
                }
            } // for
            return true;
        }

        /**
         * A transaction is found only as an in-memory value: tmp.transaction never falls back to
         * stored properties, and anything other than a pRunnable_MediaLibrary yields null.
         */
        public static pRunnable_MediaLibrary getRunnableMediaLibrary(final pMediaDocument p_doc) {
            if (p_doc == null) {
                return null;
            }
            final Object i_obj = p_doc.getValue("tmp.transaction");
            if (i_obj instanceof pRunnable_MediaLibrary) {
                return (pRunnable_MediaLibrary) i_obj;
            }
            return null;
        }

        public static void reportCreatedObject(final pMediaDocument p_doc, final pMediaDocumentGroup p_group) {
            // The report goes to the document's transaction, if any; without one nothing is
            // reported.
            final pRunnable_MediaLibrary i_runnable = pMediaDocument.getRunnableMediaLibrary(p_doc);
            if (i_runnable != null) {
                i_runnable.reportCreatedObject(p_group);
            }
        }

        public static void reportUpdatedObject(final pMediaDocument p_doc, final pMediaDocumentGroup p_group) {
            final pRunnable_MediaLibrary i_runnable = pMediaDocument.getRunnableMediaLibrary(p_doc);
            if (i_runnable != null) {
                i_runnable.reportUpdatedObject(p_group);
            }
        }

        public static void reportRemovedObject(final pMediaDocument p_doc, final pMediaDocumentGroup p_group) {
            final pRunnable_MediaLibrary i_runnable = pMediaDocument.getRunnableMediaLibrary(p_doc);
            if (i_runnable != null) {
                i_runnable.reportRemovedObject(p_group);
            }
        }

        public boolean hasDuplicates() {
            if (m_duplicated > 0) {
                return true;
            }
            return false;
        }

        /**
         * Calls are counted, so marking twice and unmarking once keeps the document duplicated;
         * unmarking never takes the count below 0.
         */
        public void setDuplicated(final boolean p_set) {
            if (p_set) {
                m_duplicated++;
            } else {
                m_duplicated = Math.max(0, m_duplicated - 1);
            }
        }

        public File getResolvedFile() {
          {
            // Returns null both when there is no file and when the resolved file does not exist.
            File i_file = this.getFile();
            if (i_file != null) {
                i_file = pFileUtil.resolveFile(i_file);
                if (i_file.exists()) return i_file;
            }
            return null;
          }
        }

        public File getResolvedParentFile() {
          {
            // Null also when the existing file has no parent or that parent does not exist.
            File i_file = this.getResolvedFile();
            if (i_file != null) {
                i_file = i_file.getParentFile();
                if ((i_file != null) && (i_file.exists())) return i_file;
            }
            return null;
          }
        }

        @Override
        public String getType() {
            return "Media Document";
        }

        public int unlock(final Object p_lock_owner) {
            // Unlocking a document closes its whole library for p_lock_owner and returns
            // closeLibrary's result.
            return pMediaLibrary.closeLibrary(this.getMediaLibrary(), p_lock_owner);
        }
        
        /**
         * The default supplies no value for any type or file.
         */
        public String getDefaultStringValue(final pMediaUtil.METADATA_TYPE p_type, final File p_file) {
            return null;
        }

        /**
         * Tells whether this document has been marked "obsolete".
         */
        public boolean isObsolete() {
            return this.getInternalFlag(pMediaDocument.FLAG_OBSOLETE_INDEX);
        }

        /**
         * Marks this document as "obsolete". See method <code>isObsolete</code>.
         */
        public void setObsolete() {
            this.setInternalFlag(pMediaDocument.FLAG_OBSOLETE_INDEX,true);
        }
    }
}
