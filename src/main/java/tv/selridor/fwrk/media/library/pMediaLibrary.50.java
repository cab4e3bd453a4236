/*
 * Resolves media metadata for library files and runs library jobs as Swing runnables.
 * pRunnable_Add looks a value up in a given map, then in a string provider, then in a per-file
 * metadata config, and finally derives it from the file's path and name. pRunnable_MediaLibrary
 * carries a user name and a sequencing ID, and it collects created, updated and removed actions
 * into one list kept in output slot 0. pRunnable_UpdateMetadata walks the media lists of the
 * enclosing library and fills missing values of each document from its file. It saves the library
 * once at the end and reports the outcome through a "notify.status" property change.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataConfig;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.reflect.util.pArrayUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder
implements
pHasBackup,
pMediaLibrary_ObjectImages,
pHasSimpleAccessControl,
pHasLastModified
{
    /**
     * Works out one metadata value for a target, trying several sources in turn and keeping the
     * first usable result.
     */
    public class pRunnable_Add
    extends pRunnable_MediaLibrary
    {
        private pMetadataConfig m_config;

        {
            // Each runnable gets its own metadata config, which is only consulted when the target
            // is a File.
            m_config = new pMetadataConfig();
        }

        /**
         * Same lookup as prepareObjectMetaData, with the result turned into a string by
         * pString.valueOf and null as its second argument.
         */
        private String prepareStringMetaData(final Object p_file, final String p_name, final pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata)
        {
            return pString.valueOf(prepareObjectMetaData(p_file, p_name, p_metadata), null);
        }

        /**
         * Sources are tried in this order: the given map, the default string provider for the
         * name, the file's metadata config, an "=Authors" folder in the path, and finally defaults
         * parsed from the file name. A null target skips every source and returns null.
         */
        private Object prepareObjectMetaData(final Object p_file, final String p_name, final pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata)
        {
            String i_sresult;
            if (p_file == null)
            {
                i_sresult = null;
            }
            else
            {
                if (p_name.equals("metadata.lang.subtitles"))
                {
                    System.out.println("here");
                }
                i_sresult = null;
                // A value from the map takes precedence, so the string provider is only asked when
                // the map is null or has no entry for the name.
                if (p_metadata != null)
                {
                    Object i_result = p_metadata.get(p_name);
                    if (i_result != null)
                    {
                        i_sresult = i_result.toString();
                    }
                }
                if (i_sresult == null)
                {
                    i_sresult = pStringProviders.getDefaultInstance(p_name, false).toString(p_file);
                }
                if (i_sresult != null)
                {
                    // With the "iTunes" provider, or a name listed in MNAME_OVERREAD, a value
                    // found so far is not returned yet. The config may override it, and i_sresult
                    // is returned only if nothing later does.
                    boolean i_overread = (pString.equalsIgnoreCase(getProvider(), "iTunes")
                    || pArrayUtil.contains(pMediaLibraryConstants.MNAME_OVERREAD, p_name));
                    if (!i_overread)
                    {
                        return i_sresult;
                    }
                }
            }
            // Targets that are not a File skip every fallback below and return whatever was found
            // above.
            if (p_file instanceof File)
            {
                Object i_obj = m_config.getMetadata((File) p_file, p_name);
                String i_value = Objects.toString(i_obj, null);
                if (pString.isValid(i_value))
                {
                    // The ignored values are stored as pairs of name and value.
                    boolean i_ignore = false;
                    // The array is read as name and value pairs, so index i is a name and i+1 its
                    // value. A config value that matches a listed pair for this name is treated as
                    // absent.
                    for (int i=0; i<pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES.length; i+=2)
                    {
                        if ((p_name.equals(pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES[i]))
                        && (i_value.equals(pMediaLibraryConstants.MNAME_OVERREAD_IGNORED_VALUES[i+1])))
                        {
                            i_ignore = true;
                            break;
                        }
                    }
                    if (!i_ignore)
                    {
                        return i_obj;
                    }
                }
                // For /m/=Authors/A/b/c.epub the two references move up in step, from (b, c.epub)
                // to (A, b) to (=Authors, A), so the URI of folder A is returned. A file placed
                // directly in "=Authors" returns its own URI.
                if (p_name.equals("metadata.author"))
                {
                    // Below an "=Authors" folder the entry directly inside it designates the author.
                    File i_parent = ((File) p_file).getParentFile();
                    File i_parent2 = (File) p_file;
                    while (i_parent != null)
                    {
                        if (i_parent.getName().equalsIgnoreCase("=Authors"))
                        {
                            return i_parent2.toURI();
                        }
                        i_parent = i_parent.getParentFile();
                        i_parent2 = i_parent2.getParentFile();
                    }
                }
                // A title that equals the plain file name counts as missing, so it is replaced by
                // a title parsed from the name.
                if ((i_sresult == null)
                || (p_name.equals("metadata.title") && i_sresult.equals(((File) p_file).getName())))
                {
                    if (p_name.equals("metadata.title"))
                    {
                        // A movie style title is tried first; the TV episode parser is only used
                        // when that gives nothing valid.
                        i_sresult = pMovies_Media.getDefaultTitle((File) p_file);
                        if (!pString.isValid(i_sresult))
                        {
                            i_sresult = pTVShows_Episode.getDefaultTitle((File) p_file);
                        }
                    }
                    if (p_name.equals("metadata.year"))
                    {
                        i_sresult = pMovies_Media.getDefaultYear((File) p_file);
                    }
                    if (p_name.equals("metadata.show"))
                    {
                        i_sresult = pTVShows_Episode.getDefaultTVShow((File) p_file);
                    }
                    if (p_name.equals("metadata.season"))
                    {
                        i_sresult = pTVShows_Episode.getDefaultSeason((File) p_file);
                    }
                    if (p_name.equals("metadata.tv.episode"))
                    {
                        i_sresult = pTVShows_Episode.getDefaultEpisode((File) p_file);
                    }
                    if (p_name.equals("metadata.tv.episode.id"))
                    {
                        i_sresult = pTVShows_Episode.getDefaultEpisodeID((File) p_file);
                    }
                    // A picture folder wins over TV shows. Any one of show, season, episode or
                    // episode ID being parseable makes the target a TV show, and each case returns
                    // the first type of its list. With none of these, the result stays as found
                    // earlier.
                    if (p_name.equals("metadata.type"))
                    {
                        String i_type_pictures = pMediaLibraryConstants.getTypesForPictureFolders()[0];
                        if (pMediaUtil.FILTER_PICTURE_FOLDER.accept((File) p_file))
                        {
                            return i_type_pictures;
                        }
                        String i_type_tvshow = pMediaLibraryConstants.getTypesForTVShowMedias()[0];
                        if (pString.isValid(pTVShows_Episode.getDefaultTVShow((File) p_file)))
                        {
                            return i_type_tvshow;
                        }
                        if (pString.isValid(pTVShows_Episode.getDefaultSeason((File) p_file)))
                        {
                            return i_type_tvshow;
                        }
                        if (pString.isValid(pTVShows_Episode.getDefaultEpisode((File) p_file)))
                        {
                            return i_type_tvshow;
                        }
                        if (pString.isValid(pTVShows_Episode.getDefaultEpisodeID((File) p_file)))
                        {
                            return i_type_tvshow;
                        }
                    }
                }
            }
            // May still be null, or the value that was held back for overreading.
            return i_sresult;
        }
    }

    /**
     * Base for library jobs that report their changes to the caller as a list of actions instead
     * of applying them directly.
     */
    public static abstract class pRunnable_MediaLibrary
    extends pSwingUtil.pRunnable
    implements pHasSequencingID
    {
        private String m_data_username;
        private String m_data_seqid;

        public pRunnable_MediaLibrary(final String p_username, final Object p_target, final Object[] p_data)
        {
            super(p_data);
            m_data_username = p_username;
            // Targets that do not implement pHasSequencingID leave the sequencing ID null.
            if (p_target instanceof pHasSequencingID)
            {
                m_data_seqid = ((pHasSequencingID) p_target).getSequencingID();
            }
        }

        public String getUserName()
        {
            return m_data_username;
        }

        @Override
        public String getSequencingID()
        {
            return m_data_seqid;
        }

        @Override
        public abstract void run();

        /**
         * Action codes 0, 1 and 2 mark created, updated and removed objects respectively.
         */
        public void reportCreatedObject(final Object p_doc)
        {
            addAction(new pMediaLibrary_FutureTask.pAction(0, p_doc));
        }

        public void reportUpdatedObject(final Object p_doc)
        {
            addAction(new pMediaLibrary_FutureTask.pAction(1, p_doc));
        }

        public void reportRemovedObject(final Object p_doc)
        {
            addAction(new pMediaLibrary_FutureTask.pAction(2, p_doc));
        }

        /**
         * Creates the list on first use and stores it as output data, so getActions and addAction
         * share one list. The cast relies on output slot 0 holding that ArrayList.
         */
        public List<pMediaLibrary_FutureTask.pAction> getActions()
        {
            Object i_out = getOutputData(0);
            if (i_out == null)
            {
                i_out = new ArrayList<pMediaLibrary_FutureTask.pAction>();
                setOutputData(i_out);
            }
            return (ArrayList<pMediaLibrary_FutureTask.pAction>) i_out;
        }

        /**
         * Same lazy creation as getActions, so actions may be added before the list has ever been
         * read.
         */
        public void addAction(final pMediaLibrary_FutureTask.pAction p_action)
        {
            Object i_out = getOutputData(0);
            if (i_out == null)
            {
                i_out = new ArrayList<pMediaLibrary_FutureTask.pAction>();
                setOutputData(i_out);
            }
            ArrayList<pMediaLibrary_FutureTask.pAction> i_docs = (ArrayList<pMediaLibrary_FutureTask.pAction>) i_out;
            i_docs.add(p_action);
        }
    }

    /**
     * Background job that fills in the values named in m_data_valueids for every media document in
     * the lists named in m_data_listids.
     */
    private class pRunnable_UpdateMetadata
    extends pSwingUtil.pRunnable
    {
        private String[] m_data_listids =
        {
            "movies.medias",
            "tvshows.medias",
            "music.medias",
            "homevideos.medias",
        };

        private String[] m_data_valueids =
        {
            "metadata.bitrate.video",
            "metadata.tracks",
            "metadata.chapters.json",
        };

        /**
         * When true, every value is read again from the file, and the library is saved even if
         * nothing changed.
         */
        private boolean m_flag_forced = false;

        public pRunnable_UpdateMetadata()
        {
            super(null);

            setTitle("Update missing data");
        }

        @Override
        public void run()
        {
            try
            {
                // Starts from the forced flag, so a forced run always saves.
                boolean i_save = m_flag_forced;
                for (String i_id: m_data_listids)
                {
                    pSimpleList i_list = pMediaLibrary.this.getList(i_id);
                    for (Object i_obj: i_list.getObjectList())
                    {
                        // Entries that are not media documents are skipped.
                        if (i_obj instanceof pMediaDocument)
                        {
                            if (updateDocument((pMediaDocument) i_obj, m_data_valueids, m_flag_forced))
                            {
                                i_save = true;
                            }
                        }
                    }
                }
                // Saving happens once, after all lists are done, rather than once per document.
                if (i_save)
                {
                    pMediaLibrary.this.save();
                }
                pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
            }
            catch (Throwable e)
            {
                // Any error stops the walk, and a failure status is sent instead of the completion
                // status.
                e.printStackTrace();
                pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
            }
            pStaticTraceImpl.info("MediaLibrary", "Library update completed.");
        }

        /**
         * Fills in the given values of a document from its resolved file.
         *
         * @param p_doc The document to update.
         * @param p_valueids The identifiers of the values to update.
         * @param p_force If true, values that are already set are read again.
         * @return True if a value of the document was set.
         */
        public boolean updateDocument(pMediaDocument p_doc, String[] p_valueids, boolean p_force)
        {
            // A document whose file cannot be resolved is left unchanged and counts as not
            // updated.
            boolean i_save = false;
            File i_file = p_doc.getResolvedFile();
            if (i_file == null)
            {
                return false;
            }
            String i_value = null;
            for (String i_vid: p_valueids)
            {
                // The current value is read from the parent's property store, keyed by the
                // document ID and the value ID.
                i_value = p_doc.getParent().getProperty(p_doc.getID(), i_vid);
                if (p_force
                || (!pString.isValid(i_value))
                )
                {
                    if (pStaticTraceImpl.isInfoEnabled())
                    {
                        pStaticTraceImpl.info("MediaLibrary", "Updating data: ", i_vid, ": ", i_file.getAbsolutePath());
                    }
                    // A value the provider cannot supply, null or otherwise invalid, is not
                    // written, so the old value stays and no save is triggered for it.
                    i_value = pStringProviders.getDefaultInstance(i_vid, false).toString(i_file);
                    if (pString.isValid(i_value))
                    {
                        p_doc.setProperty(i_vid, i_value);
                        i_save = true;
                    }
                }
            }
            return i_save;
        }
    }
}
