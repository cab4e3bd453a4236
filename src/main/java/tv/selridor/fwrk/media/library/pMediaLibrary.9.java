/*
 * Imports files and folders into a media library. Each file is filtered by extension, then checked
 * for readability, emptiness and a security provider's verdict. Containers are expanded through a
 * service and their members are imported one by one through the same path. The rest runs while
 * holding the library's monitor: it checks for duplicates or re-imports, works out a type string
 * from metadata, file kind and the file name, and hands the file to the matching list. Playlist
 * files are resolved against documents already in the library, and a helper builds a relative
 * shortcut path for a TV show episode from metadata.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.file.pMediaFileDocumentType;
import tv.selridor.fwrk.document.file.pMovieFileDocumentType;
import tv.selridor.fwrk.document.file.pPlaylistFileDocumentType;
import tv.selridor.fwrk.document.pDocument;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Media;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pRadios_Medias;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.library.data.pTVShows_Episodes;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.swing.util.service.pFileToMediaFilelist;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.event.util.pErrorEventHandlerUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pURLUtil;

/**
 * Default media library implementation.
 * 
 */
public class pMediaLibrary extends pFrameworkObject_Folder implements
        pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl,
        pHasLastModified {
    private pMediaDocumentList m_music;
    private pMediaDocumentList m_movies;
    private pMediaDocumentList m_homevideos;
    private pTVShows_Episodes m_tvshows;
    private pRadios_Medias m_radios;
    /**
     * Lists keyed by list ID, for example "podcasts.medias" and "books.medias", with an initial
     * capacity of 40. The duplicate check in canAddFile scans every value that is a
     * pMediaDocumentList, and podcast and book imports are routed through this map because they
     * have no dedicated field.
     */
    private pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList> m_data_lists = new pHashMapUtil.pHashMap_CharSequence<pMediaLibrary_ObjectList>(
            40);

    /**
     * Used by the duplicate check to attach screenshot images to documents that are already in the
     * library.
     */
    pHandler_Update m_handler_update = new pHandler_Update();

    /**
     * Holds the import logic. Its methods use the outer library's lists and helpers, and the
     * routing step runs while holding the outer library instance's monitor.
     */
    private class pHandler_AddFiles {

        /**
         * Imports one file by running it through a fixed chain: extension filter, status event,
         * readability, size, security check, container expansion, then duplicate check, type
         * resolution and routing. Each rejection ends the call with a return rather than an
         * exception, so callers get no result value and learn of failures only through the error
         * handler and trace.
         */
        private void addFileImpl(final pRunnable_Add p_transaction,
                File p_file, final pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata,
                final pFlags_AddFiles p_flags) {
            // Files with these two extensions are skipped silently. No status event, error or
            // trace is produced for them.
            if (pFilenameUtil.extensionMatches(p_file, ".ais")) {
                return;
            }
            if (pFilenameUtil.extensionMatches(p_file, ".cfg")) {
                return;
            }
            String i_name = p_file.getName();
            // Errors are reported with the absolute path, while status events and traces use only
            // the short name.
            final String i_fcontext = pStringUtil.concat("Adding '",
                    p_file.getAbsolutePath(), "' file into library...");
            final String i_scontext = pStringUtil.concat("Adding '", i_name,
                    "' file into library...");
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("MediaLibrary", i_scontext);
            }
            // This status event fires before any check, so listeners also see attempts that are
            // rejected afterwards.
            p_transaction.getChangeSupport().firePropertyChange(
                    "notify.status", null, i_scontext);

            if (!p_file.canRead()) {
                pErrorEventHandlerUtil.addFileError(getErrorEventHandler(),
                        p_file, i_fcontext, "File cannot be read");
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary",
                            "Cannot add '",
                            i_name,
                            "' file into library... File cannot be read.");
                }
                return;
            }
            // Directories are exempt because only regular files are judged by byte length; a
            // 0-byte regular file is reported as empty and skipped.
            if (!p_file.isDirectory() && p_file.length() < 1L) {
                pErrorEventHandlerUtil.addFileError(getErrorEventHandler(),
                        p_file, i_fcontext, "File is empty");
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary",
                            "Cannot add '", i_name,
                            "' file into library... File is empty.");
                }
                return;
            }
            // Any non-null object the "security.exception" provider returns for the file rejects
            // it. Only SecurityException instances reach the error handler; other values are only
            // traced.
            Object i_ex = pObjectProviders.getDefaultInstance(
                    "security.exception").toObject(p_file);
            if (i_ex != null) {
                if (i_ex instanceof SecurityException) {
                    getErrorEventHandler().addError((SecurityException) i_ex,
                            i_fcontext, new Object[] { p_file });
                }
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("MediaLibrary",
                            "Cannot add '", i_name,
                            "' file into library... File has safety issues: ",
                            Objects.toString(i_ex));
                }
                return;
            }

            final boolean i_info = pStaticTraceImpl.isInfoEnabled();

            // When the service succeeds with a non-null list, for example for a folder, each
            // listed file is imported recursively with the same transaction, metadata and flags,
            // and the container itself is not added. An empty list adds nothing.
            final pFileToMediaFilelist i_service_request = pFileToMediaFilelist
                    .newInstance(p_file);
            if (i_service_request.invoke() && i_service_request.getResult() != null) {
                for (File i_doc : i_service_request.getResult()) {
                    addFileImpl(p_transaction, i_doc, p_metadata, p_flags);
                }
                return;
            }

            // Holding the library's monitor keeps the duplicate check and the list changes
            // together with respect to other code that synchronizes on the library.
            synchronized (pMediaLibrary.this) {
                // A false result means the file is already in the library; in that case canAddFile
                // may have refreshed its screenshot.
                if (!canAddFile(p_transaction, p_file, p_flags)) {
                    return;
                }
                // Playlists are recognised here only when flags are given and ask for it. With
                // null flags a playlist file goes on to type resolution.
                if (p_flags != null && p_flags.addPlaylistFiles()) {
                    if (pPlaylistFileDocumentType.getDefaultInstance()
                            .accept(p_file)) {
                        addPlaylistFile(p_file);
                        return;
                    }
                }
                // A shortcut is added by its URL only when getMediaDocument finds a document for
                // it. Otherwise it falls through to type resolution like any other file.
                if (pFilenameUtil.extensionMatches(p_file, ".url")) {
                    pMediaDocument i_doc = getMediaDocument(p_file);
                    if (i_doc != null) {
                        pMediaLibrary.this.add(
                                pURLUtil.getInternetShortcutFileURL(p_file),
                                null, i_doc);
                        return;
                    }
                }
                // The type comes from the "metadata.type" entry prepared by the transaction and
                // may be unset. The checks below fill it in or override it.
                String i_type = p_transaction.prepareStringMetaData(p_file,
                        "metadata.type", p_metadata);

                // The first movie type serves as the canonical movie type assigned by the
                // inference below.
                String i_type_movie = pMediaLibraryConstants
                        .getTypesForMovieMedias()[0];

                // The type becomes "Home Video" when the flags ask for it and either the type is
                // unset and the file is accepted as a movie file, or the type equals the video
                // file types. An untyped movie file imported with that flag ends in the home
                // videos list.
                if (((!pString.isValid(i_type))
                        && pMovieFileDocumentType.getDefaultInstance().accept(
                                p_file))
                        || pString
                                .equalsIgnoreCase(i_type,
                                        pMediaLibraryConstants.TYPES_VIDEO_FILES)) {
                    if (p_flags != null && p_flags.importVideosAsHomeVideos()) {
                        i_type = "Home Video";
                    }
                }

                // Video ?
                if (!pString.isValid(i_type)
                        || pString.equalsIgnoreCase(i_type,
                                pMediaLibraryConstants.getTypesForVideoMedias())) {
                    // Within this block, type inference from the file name runs in order, and
                    // later matches overwrite earlier ones. A name that yields a title and a year
                    // marks a movie, but if it also yields a show together with an episode or an
                    // episode ID, the result is a TV show.
                    String i_type_tvshow = pMediaLibraryConstants
                            .getTypesForTVShowMedias()[0];

                    // An untyped media file that is not a playlist defaults to a movie here, so
                    // the name-based checks below can still change it.
                    if ((!pString.isValid(i_type))
                            && pMediaFileDocumentType.getDefaultInstance()
                                    .accept(p_file)
                            && (!pPlaylistFileDocumentType
                                    .getDefaultInstance().accept(p_file))) {
                        i_type = i_type_movie;
                    }

                    // Each of these defaults is derived from the file alone. The checks below use
                    // only whether each one is valid.
                    String i_title = pMovies_Media.getDefaultTitle(p_file);
                    String i_year = pMovies_Media.getDefaultYear(p_file);
                    String i_tvshow = pTVShows_Episode
                            .getDefaultTVShow(p_file);
                    String i_ep = pTVShows_Episode.getDefaultEpisode(p_file);
                    String i_epid = pTVShows_Episode
                            .getDefaultEpisodeID(p_file);

                    // Movies ?
                    if (pString.isValid(i_title) && pString.isValid(i_year)) {
                        i_type = i_type_movie;
                    }
                    // TV Show?
                    if (pString.isValid(i_tvshow) && pString.isValid(i_ep)) {
                        // Assigned after the movie check so that a TV show match takes precedence.
                        i_type = i_type_tvshow;
                    }
                    if (pString.isValid(i_tvshow) && pString.isValid(i_epid)) {
                        // An episode ID can stand in for an episode number, so both combinations
                        // with a show name lead to the TV show type.
                        i_type = i_type_tvshow;
                    }
                }
                // This is a second pass for files still untyped or carrying only a generic video
                // type. Movie files, DVD folders and Blu-ray folders all become movies; anything
                // else keeps its current type.
                if (!pString.isValid(i_type)
                        || pString.equalsIgnoreCase(i_type,
                                pMediaLibraryConstants.getTypesForVideoMedias())) {
                    if (pMovieFileDocumentType.getDefaultInstance()
                            .accept(p_file)) {
                        i_type = i_type_movie;
                    } else if (pMediaUtil.FILTER_FOLDER_DVD.accept(p_file)) {
                        i_type = i_type_movie;
                    } else if (pMediaUtil.FILTER_FOLDER_BLURAY.accept(p_file)) {
                        i_type = i_type_movie;
                    }
                }

                // The trace reports the type as finally resolved, before the list gates are
                // applied.
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", i_scontext, " Type: ", i_type, "...");
                }

                // Each recognised type is gated by its list ID through canAddType, and a disabled
                // list ends the import. A type that matches none of these branches passes the gate
                // unchecked.
                if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForMusicMedias())) {
                    if (!canAddType("music.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForMovieMedias())) {
                    if (!canAddType("movies.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForHomeVideoMedias())) {
                    if (!canAddType("homevideos.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForTVShowMedias())) {
                    if (!canAddType("tvshows.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForPodcastMedias())) {
                    if (!canAddType("podcasts.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForBookMedias())) {
                    if (!canAddType("books.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForPictureFolders())) {
                    if (!canAddType("pictures.medias", p_flags)) {
                        return;
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForRadios())) {
                    if (!canAddType("radios.medias", p_flags)) {
                        return;
                    }
                }

                // Branches are tested in order and the first match wins, so a type string that is
                // listed under two categories goes to the earlier one.
                if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForMusicMedias())) {
                    m_music.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForMovieMedias())) {
                    m_movies.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForHomeVideoMedias())) {
                    m_homevideos.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForTVShowMedias())) {
                    m_tvshows.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForPodcastMedias())) {
                    // Podcasts and books are looked up in the map. If the entry is missing or is
                    // not a pMediaDocumentList, the file is dropped without an error.
                    pMediaLibrary_ObjectList i_list = m_data_lists
                            .get("podcasts.medias");
                    if (i_list instanceof pMediaDocumentList) {
                        ((pMediaDocumentList) i_list).add(p_transaction,
                                p_file, null, 0, p_metadata, i_type);
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForBookMedias())) {
                    pMediaLibrary_ObjectList i_list = m_data_lists
                            .get("books.medias");
                    if (i_list instanceof pMediaDocumentList) {
                        ((pMediaDocumentList) i_list).add(p_transaction,
                                p_file, null, 0, p_metadata, i_type);
                    }
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForPictureFolders())) {
                    // Picture folders get their own handling, which also receives the flags.
                    addPictureFolder(p_transaction, p_file, p_metadata,
                            p_flags);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForRadios())) {
                    m_radios.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                } else if (pString.equalsIgnoreCase(i_type,
                        pMediaLibraryConstants.getTypesForVideoMedias())) {
                    // A file that still has a generic video type goes into the movies list with
                    // its type string unchanged.
                    m_movies.add(p_transaction, p_file, null, 0, p_metadata,
                            i_type);
                }
                // The "Done" trace follows only a completed routing. Early returns inside the lock
                // leave no matching trace.
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", i_scontext, " Type: ", i_type, "... Done.");
                }
            }
        }

        /**
         * With null flags every list is enabled; otherwise the flags decide for each list ID.
         */
        private boolean canAddType(String p_list_id, pFlags_AddFiles p_flags) {
            if (p_flags == null) {
                return true;
            }
            return p_flags.isListIDEnabled(p_list_id);
        }

        /**
         * Check whether we can add a file or not.
         * 
         * @param p_runnable
         *            the runnable object.
         * @param p_file
         *            the file.
         * @param p_flags
         *            processing flags.
         * @return true if possible to add the file.
         */
        @SuppressWarnings({ "unchecked" })
        private boolean canAddFile(pRunnable_MediaLibrary p_runnable,
                File p_file, pFlags_AddFiles p_flags) {
            String i_name = p_file.getName();

            boolean i_info = pStaticTraceImpl.isInfoEnabled();

            // Each returned candidate file is matched against the lists, so an entry recorded
            // under any candidate counts as the same file.
            File[] i_files = pFileUtil.extrapolateFileDrive(p_file);

            // With null flags or re-import requested, every list entry matching any candidate is
            // removed, and true is always returned so the file is added fresh.
            if (p_flags == null || p_flags.reImportFiles()) {
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", "Removing '", i_name, "' file from library...");
                }
                for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                    if (i_list instanceof pMediaDocumentList) {
                        for (File i_file : i_files) {
                            String i_mid = ((pMediaDocumentList) i_list)
                                    .indexOf(i_file);
                            if (i_mid != null) {
                                ((pMediaDocumentList) i_list).remove(
                                        p_runnable, i_file);
                            }
                        }
                    }
                }
                if (i_info) {
                    pStaticTraceImpl.info("MediaLibrary", "Removing '", i_name, "' file from library... Done.");
                }
                return true;
            }

            // Otherwise the lists are only searched. The first entry matching a candidate marks
            // the file as already present.
            boolean i_found = false;

            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", "Searching '", i_name, "' file in library...");
            }
            for (pMediaLibrary_ObjectList i_list : m_data_lists.values()) {
                if (i_list instanceof pMediaDocumentList) {
                    for (File i_file : i_files) {
                        String i_mid = ((pMediaDocumentList) i_list)
                                .indexOf(i_file);
                        if (i_mid != null) {
                            i_found = true;
                            // A screenshot next to the file is looked for under "=Html/SC_" plus
                            // the full name, for example "=Html/SC_movie.avi.jpg". If that is
                            // missing, the name without its extension is tried, giving
                            // "=Html/SC_movie.jpg".
                            File i_sc = new File(p_file.getParentFile(),
                                    pStringUtil.concat("=Html/SC_", i_name,
                                            ".jpg"));
                            if (i_sc.exists()) {
                                pMediaDocument i_doc = ((pMediaDocumentList) i_list)
                                        .get(i_mid);
                                // The image is applied to the existing document, and the list is
                                // then told the document changed.
                                m_handler_update.downloadImageImage(i_doc,
                                        new pImageURIDocument(i_sc.toURI()));
                                ((pMediaDocumentList) i_list).updated(i_doc);
                            } else {
                                String i_fname = pFilenameUtil
                                        .removeExtension(p_file.getName());
                                i_sc = new File(p_file.getParentFile(),
                                        pStringUtil.concat("=Html/SC_",
                                                i_fname, ".jpg"));
                                if (i_sc.exists()) {
                                    pMediaDocument i_doc = ((pMediaDocumentList) i_list)
                                            .get(i_mid);
                                    m_handler_update.downloadImageImage(i_doc,
                                            new pImageURIDocument(i_sc.toURI()));
                                    ((pMediaDocumentList) i_list).updated(i_doc);
                                }
                            }
                            // Stops at the first matching candidate in this list, and the outer
                            // break then skips the remaining lists.
                            break;
                        }
                    }
                }
                if (i_found) {
                    break;
                }
            }
            if (i_info) {
                pStaticTraceImpl.info("MediaLibrary", "Searching '", i_name, "' file in library... Done.");
            }
            // Returns false when the file is found, so an existing file is refreshed rather than
            // duplicated.
            return !i_found;
        }

        /**
         * Imports a playlist on an all-or-nothing basis. Every entry must be a file document that
         * resolves to a library document through one of its candidate files before the playlist is
         * created. A parsed file with no entries creates an empty playlist.
         */
        private void addPlaylistFile(File p_file) {
            try {
                pDocument[] i_docs = pPlaylistFileDocumentType.parse(p_file);
                ArrayList<pMediaDocument> i_ids = new ArrayList<pMediaDocument>(
                        i_docs.length);
                for (pDocument i_doc : i_docs) {
                    // A non-file entry abandons the whole import without any trace.
                    if (!(i_doc instanceof pFileDocument)) {
                        return;
                    }
                    File i_file = ((pFileDocument) i_doc).getFile();
                    File[] i_files = pFileUtil.extrapolateFileDrive(i_file);
                    boolean i_found = false;

                    for (File i_efile : i_files) {
                        pMediaDocument i_mdoc = getMediaDocument(i_efile);
                        if (i_mdoc != null) {
                            i_ids.add(i_mdoc);
                            i_found = true;
                            break;
                        }
                    }
                    // An unresolved entry abandons the import before any playlist exists, and both
                    // the playlist path and the missing entry are traced.
                    if (!i_found) {
                        pStaticTraceImpl.error("MediaLibrary", "Failed to add playlist: ", p_file.getAbsolutePath());
                        pStaticTraceImpl.error("MediaLibrary", "Cannot find file in library: ", i_file.getAbsolutePath());
                        return;
                    }
                }

                // The playlist is named after the file name without its extension, for example
                // "Party.m3u" becomes "Party", and is created with owner "$admin" and public admin
                // metadata.
                pMediaDocumentGroup i_playlist = addNewPlaylist(
                        pFilenameUtil.removeExtension(p_file.getName()),
                        "$admin", pPlaylists_Playlist.METADATA_PLAYLIST_ADMIN_PUBLIC);

                // Entries are appended in file order. If an exception is thrown part way through,
                // the catch below only traces it, and the playlist keeps the entries added so far.
                for (pMediaDocument i_mdoc : i_ids) {
                    i_playlist.addElement(i_mdoc);
                }
            } catch (Exception ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("MediaLibrary", "Failed to import playlist file: ", p_file.getAbsolutePath(), ex);
                }
            }
        }

        /**
         * Prepare the internet shortcut file of a TV show episode.
         * 
         * @param p_library
         *            the media library.
         * @param p_metadata
         *            metadata map.
         * @return the file.
         */
        private File prepareTVShowURLFile(pMediaLibrary p_library,
                pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata) {
            // Builds the path from metadata. Take a library-owned show "lost", year 2004, season
            // 1, episode 3, title "Pilot", lang "en|fr" and provider "tvdb", and assume toFilename
            // leaves these values unchanged. The result is "library/TV Shows/L/lost (2004) #
            // Season 1/lost - S1E3 Pilot-en-tvdb.url" under the library folder.
            pBaseStringBuilder i_filename = new pBaseStringBuilder();

            String V = null;
            // The top folder depends on whether the library owns the entry: "library/TV Shows" if
            // so, otherwise "medias/TV Shows".
            if (p_library
                    .isOwnerID(pString.valueOf(
                            p_metadata.get("metadata.library.owner"), null))) {
                i_filename.append("library/TV Shows");
            } else {
                i_filename.append("medias/TV Shows");
            }
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.show"), null))) {
                i_filename.append('/');
                // ASCII letters are upper-cased to form the index folder, so "lost" is filed under
                // "L"; digits and any other first character go under "#".
                char c = V.charAt(0);
                if ('a' <= c && c <= 'z') {
                    i_filename.append((char) ('A' + (c - 'a')));
                } else if ('A' <= c && c <= 'Z') {
                    i_filename.append(c);
                } else {
                    i_filename.append('#');
                }
                i_filename.append('/');
                pFilenameUtil.toFilename(i_filename, V);
            } else {
                // Without a show name the index folder and show name default to "T/TVShow".
                i_filename.append("T/TVShow");
            }
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.year"), null))) {
                i_filename.append(' ');
                i_filename.append('(');
                pFilenameUtil.toFilename(i_filename, V);
                i_filename.append(')');
            }
            // A missing season is written as "0", both in the folder name and in the S part of the
            // file name.
            i_filename.append(" # Season ");
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.season"), null))) {
                pFilenameUtil.toFilename(i_filename, V);
            } else {
                i_filename.append("0");
            }
            i_filename.append('/');
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.show"), null))) {
                pFilenameUtil.toFilename(i_filename, V);
            } else {
                i_filename.append("TVShow");
            }
            i_filename.append(" - S");
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.season"), null))) {
                pFilenameUtil.toFilename(i_filename, V);
            } else {
                i_filename.append("0");
            }
            i_filename.append('E');
            if (pString.isValid(V = pString.valueOf(
                    p_metadata.get("metadata.tv.episode"), null))) {
                pFilenameUtil.toFilename(i_filename, V);
            } else {
                i_filename.append("0");
            }
            // The space is always appended, so a missing title leaves a trailing space before the
            // suffixes.
            i_filename.append(' ');
            if (pString
                    .isValid(V = pString.valueOf(
                            p_metadata.get("metadata.title"), null))) {
                pFilenameUtil.toFilename(i_filename, V);
            }
            V = pString.valueOf(p_metadata.get("metadata.lang"), null);
            if (pString.isValid(V)) {
                // Only the first '|'-separated language is used, so "en|fr" contributes "en".
                V = pStringTrimTokenizer.firstToken(V, '|');
            }
            if (pString.isValid(V)) {
                i_filename.append('-');
                pFilenameUtil.toFilename(i_filename, V);
            }
            // A missing provider becomes the literal text "null", so the name always ends with a
            // provider suffix such as "-null.url".
            V = pString.valueOf(p_metadata.get("metadata.provider"), "null");
            i_filename.append('-');
            pFilenameUtil.toFilename(i_filename, V);
            i_filename.append(".url");
            // The path built above is relative and is resolved against the library's folder.
            return new File(p_library.getFolder(), i_filename.toString());
        }
    }

}
