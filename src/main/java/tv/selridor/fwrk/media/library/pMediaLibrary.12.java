/*
 * Defines a media library folder object together with the contracts and helpers around it: an
 * interface for items held in a library, a handler that keeps the library's scheduled auto-add
 * file jobs, a listener that tallies media counts, and a metadata-finding task. Documents reach
 * the counters through pHandler_Counters.add and remove, which adjust the tallies and fire
 * "properties.content.summary" on the container. String providers registered once per class load
 * expose those tallies under "metadata.*" keys, either through the counter object itself or
 * through any pHasHandler_Counters holder. The auto-add handler builds its whole job set in its
 * constructor, and its dispose cancels every job before disposing any of them.
 */
package tv.selridor.fwrk.media.library;

import java.awt.Component;
import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pBooks_Media;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMusic_Song;
import tv.selridor.fwrk.media.library.data.pPictures_PictureFolder;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.pFramework;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredObjectManager;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pChangeSupportHost;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pObject;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.ptools.util.pUUIDUtil;

/**
 * Folder-based framework object that also takes part in backup, object images, simple access
 * control and last-modified tracking; the nested classes below hold its job, count and metadata
 * logic.
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    /**
     * Lets a container hand out its counter object, so the string providers registered for this
     * type can reach the counts without knowing the container's class.
     */
    public interface pHasHandler_Counters {

        pHandler_Counters getHandlerCounters();
    }

    /**
     * Contract for every item a library holds: naming, renaming, change support, images and access
     * control, plus user permission checks and a loose name/value store read through getValue and
     * written through putValue.
     */
    public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {

        pMediaLibrary getMediaLibrary();

        boolean userCanRemove();

        boolean userCanRename();

        boolean userCanSetMetadata();

        boolean userCanPlay();

        String getListID();

        @Override
        File getDefaultThumbnailFile();

        Object getParent();

        /**
         * Called by an item so the list that owns it can react to the item's change; the name is
         * used as it stands.
         */
        void notityUpdatedInParentList();

        Object getValue(CharSequence p_name);

        Object putValue(String p_name, Object p_value);

        @Override
        void updated();

        @Override
        File getDefaultBackdropFile();

        @Override
        File getDefaultImageFile();

        @Override
        File getDefaultPosterFile();

        @Override
        File getDefaultScreenshotFile();

        @Override
        File getDefaultBannerFile();

        @Override
        File[] getDefaultImageFiles();

        /**
         * Read by pHandler_Counters.getType when the counter's container is one of these items.
         */
        String getType();
    }

    /**
     * Owns the library's auto-add file jobs, stored as registered objects whose ids start with
     * "tasks.", and wires each job to a timer.
     */
    static class pHandler_AutoAddFiles implements pObject.pCanDispose {

        /**
         * Shares the library's component and user properties, so stored jobs are read from and
         * written to the same property sets as the library.
         */
        private pRegisteredObjectManager m_manager;

        /**
         * Only slot 0 is assigned, with the framework default timer, and every job set up here
         * gets that slot.
         */
        private ScheduledExecutorService[] m_timers;

        private pMediaLibrary m_library;

        public pHandler_AutoAddFiles(pMediaLibrary p_library) {
            // The anonymous factory reads m_library when the manager needs a default job, not when
            // the manager is built, so m_library must be set before newRegisteredObject or
            // getUserJob can create a job.
            m_manager = new pRegisteredObjectManager("tasks", "Scheduled Tasks for this library") {

                @Override
                protected pRegisteredObject createDefaultRegisteredObject(String p_id) {
                    // Qualified creation makes the job an inner instance bound to this library.
                    return m_library.new pDefaultAutoAddFileJob(p_id);
                }
            };
            m_timers = new ScheduledExecutorService[3];
            m_library = p_library;
            // Properties are set before getIDs below, so the id list reflects the library's stored
            // jobs.
            m_manager.setComponentProperties(m_library.getComponentProperties());
            m_manager.setUserProperties(m_library.getUserProperties());
            m_timers[0] = pFramework.getDefaultInstance().getDefaultTimer();
            pDefaultAutoAddFileJob i_job;
            // Set up the stored jobs; the two built-in ones are handled below
            pListUtil.pListIterator<String> i_it = m_manager.getIDs();
            int i_len = i_it.size();
            for (int i = 0; i < i_len; i++) {
                String i_id = i_it.get(i);
                // The two built-in ids are skipped here because the next block sets them up, which
                // makes sure each job gets setTimer and update exactly once.
                switch (i_id) {
                    case "tasks.0":
                    case "tasks.1":
                        continue;
                    default:
                        break;
                }
                // Every stored job must be a pDefaultAutoAddFileJob; any other class under a
                // "tasks." id throws ClassCastException here.
                i_job = (pDefaultAutoAddFileJob) getUserJob(i_id);
                i_job.setTimer(m_timers[0]);
                i_job.update();
            }
            // Built-in jobs
            i_job = (pDefaultAutoAddFileJob) getUserJob("tasks.0");
            // Created and registered only when no stored job has this id, so user settings on an
            // existing built-in job are kept.
            if (i_job == null) {
                i_job = (pDefaultAutoAddFileJob) m_manager.newRegisteredObject("tasks.0");
                m_manager.addRegisteredObject(i_job);
            }
            i_job.setTimer(m_timers[0]);
            i_job.update();
            i_job = (pDefaultAutoAddFileJob) getUserJob("tasks.1");
            if (i_job == null) {
                i_job = (pDefaultAutoAddFileJob) m_manager.newRegisteredObject("tasks.1");
                m_manager.addRegisteredObject(i_job);
            }
            i_job.setTimer(m_timers[0]);
            i_job.update();
            // Create the missing default jobs
            pBaseStringBuilder i_sb = new pBaseStringBuilder();
            String i_tasksid;
            // Covers the twelve ids from index 2 to 13; any of these already stored were
            // configured in the first loop, so only the missing ones are created and started here.
            for (int i = 2; i < 14; i++) {
                // Builds each id from the "tasks." prefix and the loop index, in the same form as
                // the built-in ids.
                i_tasksid = pBaseStringBuilder.append(i_sb, "tasks.", i);
                i_job = (pDefaultAutoAddFileJob) getUserJob(i_tasksid);
                if (i_job == null) {
                    i_job = (pDefaultAutoAddFileJob) m_manager.newRegisteredObject(i_tasksid);
                    m_manager.addRegisteredObject(i_job);
                    i_job.setTimer(m_timers[0]);
                    i_job.update();
                }
            }
        }

        @Override
        public void dispose() {
            // Two passes so that every job is cancelled before any job is disposed, which keeps a
            // running job from firing while its neighbours are already torn down.
            for (Object i_job : m_manager.getRegisteredObjects().getObjectList()) {
                if (i_job instanceof pJob) {
                    ((pJob) i_job).cancel();
                }
            }
            for (Object i_job : m_manager.getRegisteredObjects().getObjectList()) {
                if (i_job instanceof pJob) {
                    ((pJob) i_job).dispose();
                }
            }
            m_manager.dispose();
            // After this the manager's factory would dereference null, so a disposed handler must
            // not be used again.
            m_library = null;
        }

        public pAutoAddFileJob getUserJob(String p_id) {
            return (pAutoAddFileJob) m_manager.getRegisteredObjectByID(p_id);
        }

        /**
         * Builds a job through the manager's no-argument newRegisteredObject and seeds it as
         * disabled but deletable, with a default name and description; the values are written
         * under the "MediaLibrary" key and the job is registered before it is returned.
         */
        private pAutoAddFileJob createUserJob(String p_id) {
            pRegisteredObject i_job = m_manager.newRegisteredObject();
            i_job.setName("New Task");
            i_job.putValue("enabled", "false", "MediaLibrary");
            i_job.putValue("delete.enabled", "true", "MediaLibrary");
            i_job.putValue("description", "This task imports files from the selected folder into this library...", "MediaLibrary");
            m_manager.addRegisteredObject(i_job);
            return (pAutoAddFileJob) i_job;
        }

        /**
         * The id is "tasks." followed by a random UUID string.
         */
        public pAutoAddFileJob createUserJob() {
            return createUserJob("tasks.".concat(pUUIDUtil.toString(UUID.randomUUID())));
        }
    }

    /**
     * Keeps running totals of the media in a container and tells the container's listeners
     * whenever the summary may have changed; it also listens to document groups to catch changes
     * inside them.
     */
    public static class pHandler_Counters implements pSimpleListListener {

        /**
         * The tallies start at zero and rise and fall only through add and remove, so each remove
         * must match an earlier add for the counts to stay right.
         */
        private int m_data_song_count = 0, m_data_music_video_count = 0, m_data_book_count = 0, m_data_episode_count = 0, m_data_movie_video_count = 0, m_data_pictureFolder_count = 0, m_data_playlist_count = 0, m_data_track_count = 0, m_data_video_count = 0;

        /**
         * May be null, in which case counting still works but no change event is fired.
         */
        private pChangeSupportHost m_container;

        @Override
        public void added(pSimpleList p_list, Object p_value) {
            if (m_container != null) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        /**
         * Group element updates fire nothing, since the counts here do not depend on them.
         */
        public void updated(pSimpleList p_list, Object p_value) {
        }

        @Override
        public void removed(pSimpleList p_list, Object p_value) {
            if (m_container != null) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        public void cleared(pSimpleList p_list) {
            if (m_container != null) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        public void closed(pSimpleList p_list) {
        }

        public pHandler_Counters(pChangeSupportHost p_container) {
            setContainer(p_container);
        }

        public void setContainer(pChangeSupportHost p_container) {
            m_container = p_container;
        }

        /**
         * Returns null when the container is not a library item.
         */
        public String getType() {
            return m_container instanceof pMediaLibrary_Object ? ((pMediaLibrary_Object) m_container).getType() : null;
        }

        public int getBookCount() {
            return m_data_book_count;
        }

        /**
         * Unlike the other counts this one is computed on each call, by summing the image counts
         * of the picture folders found directly in the container; it is 0 when the container is
         * not a pSimpleList or holds no picture folders.
         */
        public long getImageCount() {
            long i_total = 0;
            if (m_container instanceof pSimpleList) {
                for (Object i_object : ((pSimpleList) m_container).getObjectList()) {
                    if (i_object instanceof pPictures_PictureFolder) {
                        i_total += ((pPictures_PictureFolder) i_object).getImageCount();
                    }
                }
                return i_total;
            }
            return i_total;
        }

        public int getPlaylistCount() {
            return m_data_playlist_count;
        }

        public int getPictureFolderCount() {
            return m_data_pictureFolder_count;
        }

        public int getSongCount() {
            return m_data_song_count;
        }

        public int getMusicVideoCount() {
            return m_data_music_video_count;
        }

        public int getTVEpisodeCount() {
            return m_data_episode_count;
        }

        public int getMovieVideoCount() {
            return m_data_movie_video_count;
        }

        public int getTrackCount() {
            return m_data_track_count;
        }

        public int getVideoCount() {
            return m_data_video_count;
        }

        /**
         * Every document adds one track. A song adds to music videos when its metadata has video,
         * otherwise to songs. Any document with video adds to videos, and to episodes when its
         * list id is "tvshows.medias". "movies.medias" adds a movie with or without video. For
         * example, a song with video in another list raises track, music video and video, three
         * counters. A null list id throws NullPointerException.
         */
        public void add(pMediaDocument p_doc, boolean p_notify) {
            m_data_track_count++;
            if (p_doc instanceof pMusic_Song) {
                if (p_doc.getMetadata().hasVideo()) {
                    m_data_music_video_count++;
                } else {
                    m_data_song_count++;
                }
            }
            String i_type = p_doc.getListID();
            if (p_doc.getMetadata().hasVideo()) {
                m_data_video_count++;
                if (i_type.equals("tvshows.medias")) {
                    m_data_episode_count++;
                }
                if (i_type.equals("movies.medias")) {
                    m_data_movie_video_count++;
                }
            } else {
                if (i_type.equals("movies.medias")) {
                    m_data_movie_video_count++;
                }
            }
            if (p_doc instanceof pBooks_Media) {
                m_data_book_count++;
            }
            if (p_doc instanceof pPictures_PictureFolder) {
                m_data_pictureFolder_count++;
            }
            // Callers adding many documents can pass false and fire once afterwards; remove below
            // always fires.
            if (m_container != null && p_notify) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        /**
         * Registers this object as a listener on the group, so later changes inside the group fire
         * the summary event through added, removed and cleared.
         */
        public void add(pMediaDocumentGroup p_doc, boolean p_notify) {
            if (p_doc instanceof pPlaylists_Playlist) {
                m_data_playlist_count++;
            }
            p_doc.addSimpleListListener(this);
            if (m_container != null && p_notify) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        /**
         * Mirrors add exactly, so the document's video flag and list id must be the same as when
         * it was added or the wrong counters drop, and a counter can go below zero.
         */
        public void remove(pMediaDocument p_doc) {
            m_data_track_count--;
            if (p_doc instanceof pMusic_Song) {
                if (p_doc.getMetadata().hasVideo()) {
                    m_data_music_video_count--;
                } else {
                    m_data_song_count--;
                }
            }
            String i_type = p_doc.getListID();
            if (p_doc.getMetadata().hasVideo()) {
                m_data_video_count--;
                if (i_type.equals("tvshows.medias")) {
                    m_data_episode_count--;
                }
                if (i_type.equals("movies.medias")) {
                    m_data_movie_video_count--;
                }
            } else {
                if (i_type.equals("movies.medias")) {
                    m_data_movie_video_count--;
                }
            }
            if (p_doc instanceof pBooks_Media) {
                m_data_book_count--;
            }
            if (p_doc instanceof pPictures_PictureFolder) {
                m_data_pictureFolder_count--;
            }
            if (m_container != null) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        /**
         * Detaches the listener added in add, so a removed group no longer drives summary events.
         */
        public void remove(pMediaDocumentGroup p_doc) {
            if (p_doc instanceof pPlaylists_Playlist) {
                m_data_playlist_count--;
            }
            p_doc.removeSimpleListListener(this);
            if (m_container != null) {
                m_container.firePropertyChange("properties.content.summary", null, null);
            }
        }

        static {
            // Runs once, when this class is first initialised, so the "metadata.*" and
            // "properties.type" providers exist only after pHandler_Counters has been loaded. The
            // first set serves any pHasHandler_Counters holder by delegating to its counter
            // object.
            pStringProviders.getDefaultInstance("properties.type", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return p_object.getHandlerCounters().getType();
                }
            });
            pStringProviders.getDefaultInstance("metadata.book.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getBookCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.episode.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getTVEpisodeCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.image.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    // getImageCount is a long, so this key goes through the long overload of
                    // pString.toString while the others pass an int.
                    return pString.toString(p_object.getHandlerCounters().getImageCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.movieVideo.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getMovieVideoCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.musicVideo.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getMusicVideoCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getPictureFolderCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.playlist.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getPlaylistCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.songs.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getSongCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.track.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getTrackCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.video.count", false).addStringProvider(pHasHandler_Counters.class, new pStringProviders.pStringProvider<pHasHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHasHandler_Counters p_object) {
                    return pString.toString(p_object.getHandlerCounters().getVideoCount());
                }
            });

            // The second set serves a counter object directly; "properties.type" is registered
            // only for holders.
            pStringProviders.getDefaultInstance("metadata.book.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getBookCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.episode.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getTVEpisodeCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.image.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getImageCount());
                }
            });
            // These two providers name the getter by string, so renaming getMovieVideoCount or
            // getMusicVideoCount also needs these strings changed.
            new pStringProviders.pDefaultStringProvider_Method("metadata.movieVideo.count", pHandler_Counters.class, "getMovieVideoCount").register();
            new pStringProviders.pDefaultStringProvider_Method("metadata.musicVideo.count", pHandler_Counters.class, "getMusicVideoCount").register();
            pStringProviders.getDefaultInstance("metadata.pictureFolder.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getPictureFolderCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.playlist.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getPlaylistCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.songs.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getSongCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.track.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getTrackCount());
                }
            });
            pStringProviders.getDefaultInstance("metadata.video.count", false).addStringProvider(pHandler_Counters.class, new pStringProviders.pStringProvider<pHandler_Counters>() {

                @Override
                public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pHandler_Counters p_object) {
                    return pString.toString(p_object.getVideoCount());
                }
            });
        }
    }

    /**
     * Non-static so its tasks can reach the enclosing library, here for task ids.
     */
    private class pHandler_FindMetadata {

        protected class pRunnable_FindMetadata extends pRunnable_MediaLibrary {

            /**
             * Passes the source, the target and the find flag, boxed, as the task's argument
             * array, with no first argument to the parent constructor.
             */
            public pRunnable_FindMetadata(Component p_source, pMediaLibrary_Object p_target, boolean p_find_data) {
                super(null, p_target, new Object[]{p_source, p_target, p_find_data});
                // The "thread.name" provider is used when it yields a real title; a null result or
                // the text "null" falls back to the target's own toString.
                String i_title = pStringProviders.getDefaultInstance("thread.name", true).toString(p_target);
                if (i_title == null || i_title.equals("null")) {
                    i_title = p_target.toString();
                }
                setTitle("Find metadata for ".concat(i_title));
                // The task id comes from the library, so tasks for the same target are labelled
                // consistently.
                putValue("taskid", pMediaLibrary.this.createTaskID(p_target));
            }

            /**
             * Runs the "clear.temp.data" provider over the object and then over each twin; the
             * returned strings are thrown away, so these calls matter only for what the registered
             * providers do. An empty twin list clears only the object.
             */
            private void clearTempData(Object i_obj, List<pMediaDocument> i_twins) {
                pStringProviders.getDefaultInstance("clear.temp.data", false).toStrings(i_obj);
                for (pMediaDocument i_twin : i_twins) {
                    pStringProviders.getDefaultInstance("clear.temp.data", false).toStrings(i_twin);
                }
            }
        }
    }
}
