/*
 * Keeps a list of media documents inside a media library folder and adds files to it as new
 * documents. Documents are stored by string id in m_medias, and m_medias_index maps each file to
 * its document, or to an array of documents when the file expands to a playlist. getNextID either
 * reuses the id of a deleted entry for the same file or takes the next counter value, whose new
 * count is saved as a list property. add allocates ids, builds each document, fills in metadata
 * and images, registers the document in both maps, the counters and the properties, and finally
 * calls updated(null) once.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.pObjectDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pTVShows_Episode;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.swing.util.service.pFileToPlaylist;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.io.pStaticFile;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pSubString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDateTimeParser;
import tv.selridor.ptools.util.pDateUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    public static interface pHasHandler_Counters {

        pMediaLibrary.pHandler_Counters getHandlerCounters();
    }

    public static class pMediaDocumentList extends pMediaLibrary_ObjectList implements pHasHandler_Counters {

        /**
         * Documents keyed by their id string; add inserts under i_doc.getID() after the id is
         * final.
         */
        private pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocument> m_medias;
        /**
         * Values are a single pMediaDocument for ordinary files, or the pMediaDocument[] shared by
         * all entries of a playlist file.
         */
        private HashMap<File, Object> m_medias_index;
        /**
         * Next fresh id to hand out; getNextID post-increments it and stores the new count under
         * PROP_LIST_INDEX_MAX.
         */
        private int m_medias_max_index = 0;
        private pHandler_Counters m_handler_counter = new pHandler_Counters(null);

        public int getNextID(File p_file) {
            // reuse the id of a deleted entry that referred to the same file
            for (final String i_id : getDeletedIds()) {
                final String i_file = getProperty(i_id, "file");
                // A deleted entry keeps its path prefixed with "#", so "#/media/a.mkv" is compared
                // as the file /media/a.mkv.
                if (i_file != null && i_file.startsWith("#")) {
                    final File i_mfile = new File(i_file.substring(1));
                    if (i_mfile.equals(p_file)) {
                        // Reused ids are parsed as base-10 integers, and the counter is left
                        // unchanged on this path.
                        return Integer.parseInt(i_id, 10);
                    }
                }
            }
            // Post-increment: with the counter at 5 this returns 5 and saves "6" as the new
            // maximum.
            final int i_aid = m_medias_max_index++;
            setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(m_medias_max_index));
            // A fresh id clears its user thumbnail and metadata properties, so values left under
            // that id number do not carry over to the new document.
            setUserThumbnailFile(null, pString.toString(i_aid), null);
            for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                // Only metadata types that persist are reset here; add clears every type for the
                // single-document case.
                if (i_type.persists()) {
                    setProperty(pString.toString(i_aid), i_type.getID(), null);
                }
            }
            for (final String i_name : new String[]{"metadata.added", "metadata.library.genre", "metadata.played.count", "metadata.played", "metadata.rating.library", "metadata.track.library", "metadata.updated"}) {
                setProperty(pString.toString(i_aid), i_name, null);
            }
            return i_aid;
        }

        @Override
        public pHandler_Counters getHandlerCounters() {
            return m_handler_counter;
        }

        /**
         * Builds the configured document subclass reflectively through its (list, File, String)
         * constructor; any failure is logged and the base pMediaDocument is returned instead.
         */
        public pMediaDocument createNewDocument(File p_file, String p_id) {
            if (getDocumentClass() != null) {
                try {
                    return getDocumentClass().getConstructor(pMediaDocumentList.class, File.class, String.class).newInstance(this, p_file, p_id);

                } catch (Throwable ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary", "Error creating new document (file:", p_file.getAbsolutePath(), ",id:", p_id, ")", ex);
                    }
                }
            }
            return new pMediaDocument(this, p_file, p_id);
        }

        /**
         * When i_id is null a new id is allocated, otherwise i_mid is used as given; the first
         * document created is returned.
         */
        protected pMediaDocument add(final pRunnable_Add p_transaction, final File p_file, final String i_id, int i_mid, final pMapUtil.pReadOnlyMap<CharSequence, Object> p_metadata, String p_type) {
            final pStaticFile i_sfile = new pStaticFile(p_file.getAbsolutePath());
            // The title is only obtained through a transaction; without one the playlist service
            // gets a null title.
            final Object i_title = (p_transaction != null ? p_transaction.prepareObjectMetaData(p_file, "metadata.title", null) : null);

            // a file that expands to a playlist gets one document per entry
            final pFileToPlaylist i_service = pFileToPlaylist.newInstance(p_file, Objects.toString(i_title, null), pMediaUtil.getDurationMS(p_file));
            // The playlist path runs only if the service succeeds and yields at least one entry,
            // otherwise control falls through to the single-document path below.
            if (i_service.invoke() && i_service.getResult().size() > 0) {
                final pMediaDocument[] i_docs = new pMediaDocument[i_service.getResult().size()];
                pMediaDocument i_first_doc = null;
                int n = 0;
                for (final tv.selridor.fwrk.document.pMediaDocument i_pdoc : i_service.getResult()) {
                    if (i_id == null) {
                        // Each entry draws its own id; because removeDeletedId runs later in this
                        // same iteration, a reused deleted id cannot be handed out twice.
                        i_mid = getNextID(p_file);
                    }
                    final pMediaDocument i_doc = createNewDocument(p_file, pString.toString(i_mid));
                    i_docs[n] = i_doc;
                    setProperty(i_doc.getID(), "metadata.artwork", null);
                    i_doc.setFragment(i_pdoc.getFragment());
                    prepareMetaData(p_transaction, i_doc, i_mid, i_sfile, i_sfile, i_pdoc.getMetadata());
                    if (i_doc instanceof pTVShows_Episode) {
                        prepareImage(p_transaction, i_doc, p_file);
                    }
                    i_doc.setID(pString.toString(i_mid));
                    i_doc.m_data_parent_list = this;
                    i_doc.setProperty("metadata.length.total", pString.toString(i_service.getDefaultLength()));
                    // The transaction is attached to the document only while it is reported and
                    // stored, then detached again.
                    i_doc.putValue("tmp.transaction", p_transaction);
                    if (p_transaction != null) {
                        p_transaction.reportCreatedObject(i_doc);
                    }
                    m_medias.put(i_doc.getID(), i_doc);
                    i_doc.putValue("tmp.transaction", null);
                    // The same array is stored on every iteration, so the index always points at
                    // the array being filled.
                    m_medias_index.put(p_file, i_docs);
                    setProperty(i_doc.getID(), "file", p_file.getAbsolutePath());
                    i_doc.setAdded(System.currentTimeMillis());
                    getHandlerCounters().add(i_doc, true);
                    removeDeletedId(i_doc.getID());
                    saveDocumentPositionFragment(i_doc);
                    if (i_doc.getListID().equals("homevideos.medias")) {
                        final String i_rdate = i_doc.getParent().getProperty(i_doc.getID(), "metadata.release.date");
                        // Home videos without a release date take the file's last-modified day,
                        // e.g. yyyy-MM-dd.
                        if (!pString.isValid(i_rdate)) {
                            i_doc.setProperty("metadata.release.date", new pDateUtil.pDateFormat("yyyy-MM-dd").format(p_file.lastModified()));
                        }
                    }
                    if (i_first_doc == null) {
                        i_first_doc = i_doc;
                    }
                    n++;
                }
                // updated(null) fires once for the whole playlist rather than once per entry.
                if (i_first_doc != null) {
                    updated(null);
                    return i_first_doc;
                }
            }

            if (i_id == null) {
                i_mid = getNextID(p_file);
            }
            final String p_id = pString.toString(i_mid);
            if (p_type != null) {
                setProperty(p_id, "metadata.type", p_type);
            }
            final pMediaDocument i_doc = createNewDocument(p_file, p_id);
            getProperty(p_id, "file");
            // Every metadata type, untyped name and thumbnail property is blanked, so a reused id
            // starts with no stale values.
            for (final pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                final String i_key = i_type.getID();
                setProperty(p_id, i_key, null);
            }
            for (final String i_pname : pMediaUtil.MNAME_NOTYPE) {
                setProperty(p_id, i_pname, null);
            }
            for (final String i_pname : pObjectDocument.MNAMES_THUMBNAIL) {
                setProperty(p_id, i_pname, null);
            }
            setProperty(p_id, "metadata.artwork", null);
            // Stale default image files for this id are removed; any error is swallowed so adding
            // continues even if the files do not exist.
            try {
                pFileUtil.delete(i_doc.getDefaultBackdropFile(), false, false);
                pFileUtil.delete(i_doc.getDefaultBannerFile(), false, false);
                pFileUtil.delete(i_doc.getDefaultImageFile(), false, false);
                pFileUtil.delete(i_doc.getDefaultPosterFile(), false, false);
                pFileUtil.delete(i_doc.getDefaultScreenshotFile(), false, false);
                pFileUtil.delete(i_doc.getDefaultThumbnailFile(), false, false);
            } catch (Throwable e) {
            }
            // Metadata is prepared before the backdrop and poster, and episodes additionally get
            // an image.
            prepareMetaData(p_transaction, i_doc, i_mid, i_sfile, i_sfile, p_metadata);
            prepareBackdrop(p_transaction, i_doc, p_file);
            preparePoster(p_transaction, i_doc, p_file);
            if (i_doc instanceof pTVShows_Episode) {
                prepareImage(p_transaction, i_doc, p_file);
            }
            if (i_doc.getListID().equals("homevideos.medias")) {
                // Release date fallback chain for home videos: an existing value, then the encoded
                // date parsed and reformatted to yyyy-MM-dd, then the file's last-modified time.
                String i_rdate = i_doc.getParent().getProperty(i_doc.getID(), "metadata.release.date");
                if (!pString.isValid(i_rdate)) {
                    i_rdate = pStringProviders.getDefaultInstance("metadata.encoded.date", false).toString(p_file);
                    if (pString.isValid(i_rdate)) {
                        try {
                            final Date i_date = new pDateTimeParser().parse(i_rdate);
                            i_doc.setProperty("metadata.release.date", new pDateUtil.pDateFormat("yyyy-MM-dd").format(i_date));
                        } catch (final ParseException ex) {
                            // A date that does not parse is discarded so the last-modified
                            // fallback below applies.
                            i_rdate = null;
                        }
                    }
                }
                if (!pString.isValid(i_rdate)) {
                    // This fallback keeps the time of day, unlike the encoded-date branch.
                    i_doc.setProperty("metadata.release.date", new pDateUtil.pDateFormat("yyyy-MM-dd HH:mm:ss").format(p_file.lastModified()));
                }
            }
            if (p_type != null) {
                // The caller's type is written again after all preparation steps, so it is the
                // value left stored.
                setProperty(p_id, "metadata.type", p_type);
            }
            i_doc.m_data_parent_list = this;
            i_doc.putValue("tmp.transaction", p_transaction);
            if (p_transaction != null) {
                p_transaction.reportCreatedObject(i_doc);
            }
            m_medias.put(i_doc.getID(), i_doc);
            i_doc.putValue("tmp.transaction", null);
            m_medias_index.put(p_file, i_doc);
            setProperty(i_doc.getID(), "file", p_file.getAbsolutePath());
            // The added time is stored as milliseconds since the epoch in text form.
            setProperty(i_doc.getID(), "metadata.added", pString.toString(System.currentTimeMillis()));
            i_doc.setAdded(0L);
            i_doc.updated();
            getHandlerCounters().add(i_doc, true);
            removeDeletedId(i_doc.getID());
            // Start and stop times and the thumbnail URI are reset; the URI is restored only when
            // the caller's metadata supplies one.
            setProperty(i_doc.getID(), "start-time", null);
            setProperty(i_doc.getID(), "stop-time", null);
            setProperty(i_doc.getID(), "thumbnail.uri", null);
            if (p_metadata != null) {
                final Object i_turi = p_metadata.get("thumbnail.uri");
                if (i_turi != null) {
                    setProperty(i_doc.getID(), "thumbnail.uri", i_turi.toString());
                }
            }
            // Entries whose key starts with "ext." are copied both into the document's values and
            // into the list properties; a null value stores null.
            if (p_metadata != null) {
                final int i_len = p_metadata.size();
                for (int i = 0; i < i_len; i++) {
                    final CharSequence i_pname = (CharSequence) p_metadata.getKey(i);
                    if (pSubString.startsWith(i_pname, "ext.")) {
                        final Object i_value = p_metadata.get(i_pname);
                        i_doc.putValue(i_pname.toString(), i_value);
                        if (i_value == null) {
                            setProperty(i_doc.getID(), i_pname.toString(), null);
                        } else {
                            setProperty(i_doc.getID(), i_pname.toString(), i_value.toString());
                        }
                    }
                }
            }
            // When the metadata carries a URL, it becomes both the display name and the full name.
            if (i_doc.getValue(pMediaUtil.EXT_MNAME_URL) != null) {
                i_doc.putValue("name", i_doc.getValue(pMediaUtil.EXT_MNAME_URL));
                i_doc.putValue("fullName", i_doc.getValue(pMediaUtil.EXT_MNAME_URL));
            }
            // Listeners are notified once, after the document is fully registered.
            updated(null);
            return i_doc;
        }
    }
}
