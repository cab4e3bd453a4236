/*
 * Defines the media library as a folder object whose handlers for image setting, threads and state
 * are created with each library instance, and nests the types its contents use. Library objects
 * implement the nested object interface. The update handler walks documents, groups and groups of
 * groups recursively, and queues batch work on the thread handler only while the state handler
 * reports RUNNING. A small de-duplicating string list builder is included. The media document
 * class carries comparators, value and image providers, and a metadata store whose changes touch
 * the document's parent list and its owner.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.document.file.pFileDocument;
import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.impl.pBaseMetadataImpl;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSequencingID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pCloneable;
import tv.selridor.ptools.util.pCloned;
import tv.selridor.ptools.util.pHasAddedDate;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {
	private pHandler_SetImage m_handler_setImage = new pHandler_SetImage();
	private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
	/**
	 * Used both as the monitor that resetPlays synchronizes on and as the gate that must report
	 * RUNNING before any background work is scheduled.
	 */
	private pStateHandler m_handler_state = new pStateHandler(this, "Media Library");

	/**
	 * Common contract for items held by a library: naming, renaming, change support, image files,
	 * a key/value store and the permission checks a user interface can query before acting.
	 */
	public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
		/**
		 * @return the owning library of this object
		 */
		public pMediaLibrary getMediaLibrary();

		public boolean userCanRemove();

		public boolean userCanRename();

		public boolean userCanSetMetadata();

		public boolean userCanPlay();

		public String getListID();

		@Override
		public File getDefaultThumbnailFile();

		public Object getParent();

		public void notityUpdatedInParentList();

		/**
		 * Get a value from the object (simple key/value map)
		 */
		public Object getValue(CharSequence p_id);

		public Object putValue(String p_id, Object p_value);

		/**
		 * mark the object as recently changed ('updated')
		 */
		@Override
		public void updated();

		@Override
		public File getDefaultImageFile();

		@Override
		public File getDefaultPosterFile();

		@Override
		public File getDefaultScreenshotFile();

		@Override
		public File getDefaultBannerFile();

		@Override
		public File getDefaultBackdropFile();

		@Override
		public File[] getDefaultImageFiles();

		/*** @return a simple string hint representing the overall object family (eg 'artist/album/track' or 'series/season/episode' etc) */
		public String getType();
	}

	/**
	 * Declared as an inner class rather than static, so its methods can reach the enclosing
	 * library's handlers and call save and firePropertyChange on it.
	 */
	class pHandler_Update {
		/** recursively mark as played by type */
		private void markAsPlayedImpl(Object p_object) {
			if (p_object instanceof pMediaLibrary.pMediaDocument) {
				((pMediaLibrary.pMediaDocument) p_object).playing(null, false);
			}
			if (p_object instanceof pMediaLibrary.pMediaDocumentGroup) {
				for (Object i_child : ((pMediaLibrary.pMediaDocumentGroup) p_object).getObjectList()) {
					markAsPlayedImpl(i_child);
				}
			}
			if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
				for (Object i_child : ((pMediaLibrary.pMediaDocumentGroupGroup) p_object).getObjectList()) {
					markAsPlayedImpl(i_child);
				}
			}
		}

		/**
		 * Returns null without scheduling anything when the array is null or empty; otherwise it
		 * returns the task handed back by the thread handler.
		 */
		public pMediaLibrary_FutureTask resetPlays(final Object[] p_objects) {
			if (p_objects == null) {
				return null;
			}
			if (p_objects.length < 1) {
				return null;
			}
			// The RUNNING check and the scheduling happen under the same lock, so nothing is
			// queued in the middle of a state change made under that lock.
			synchronized (m_handler_state) {
				m_handler_state.assertState(pStateHandler.STATE.RUNNING);
				// The array is passed as the single element of the runnable's data array, which is
				// why run reads it back through getData()[0].
				final pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] { p_objects }) {
					@Override
					public void run() {
						try {
							final Object[] i_jobs = (Object[]) getData()[0];
							// Any Throwable from one object ends the loop, so the remaining
							// objects are not processed, save is skipped and the failure status is
							// fired instead.
							for (final Object i_object : i_jobs) {
								resetPlaysImpl(i_object);
							}
							// Saves once after the whole batch instead of once per object.
							pMediaLibrary.this.save();
							pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
						} catch (Throwable ex) {
							ex.printStackTrace();
							pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
						}
					}
				};
				i_runnable.setTitle("Mark as played ".concat(pString.toString(p_objects)));
				return m_handler_threads.start(i_runnable, 0);
			}
		}

		/** recursively reset by type */
		private void resetPlaysImpl(Object p_object) {
			if (p_object instanceof pMediaLibrary.pMediaDocument) {
				((pMediaLibrary.pMediaDocument) p_object).resetPlays(null);
			}
			if (p_object instanceof pMediaLibrary.pMediaDocumentGroup) {
				for (Object i_child : ((pMediaLibrary.pMediaDocumentGroup) p_object).getObjectList()) {
					resetPlaysImpl(i_child);
				}
			}
			if (p_object instanceof pMediaLibrary.pMediaDocumentGroupGroup) {
				for (Object i_child : ((pMediaLibrary.pMediaDocumentGroupGroup) p_object).getObjectList()) {
					resetPlaysImpl(i_child);
				}
			}
		}

		/**
		 * Each download helper passes one fixed IMAGE_TYPE and the target to the image handler and
		 * returns that handler's string result. The overloads differ only in whether the source is
		 * an image document or a URI string.
		 */
		private String downloadArtworkImage(pMediaLibrary_ObjectImages p_artist, pImageURIDocument p_img_doc) {
			return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.ARTWORK, p_artist, p_img_doc);
		}

		private String downloadArtworkImage(pMediaLibrary_ObjectImages p_artist, String p_img_uri) {
			return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.ARTWORK, p_artist, p_img_uri);
		}

		private String downloadBackdropImage(pMediaLibrary_ObjectImages p_artist, pImageURIDocument p_img_doc) {
			return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.BACKDROP, p_artist, p_img_doc);
		}

		private String downloadBackdropImage(pMediaLibrary_ObjectImages p_artist, String p_img_uri) {
			return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.BACKDROP, p_artist, p_img_uri);
		}

		private String downloadPosterImage(pMediaLibrary_Object p_artist, String p_img_uri) {
			return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.POSTER, p_artist, p_img_uri);
		}

		private String downloadBannerImage(pMediaLibrary_Object p_artist, String p_img_uri) {
			return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.BANNER, p_artist, p_img_uri);
		}

		private String downloadImageImage(pMediaLibrary_Object p_artist, pImageURIDocument p_img_doc) {
			return m_handler_setImage.downloadImage(pMediaLibrary.IMAGE_TYPE.IMAGE, p_artist, p_img_doc);
		}
	}

	public interface pHasHandler_Counters {
		public pHandler_Counters getHandlerCounters();
	}

	/**
	 * Builds an ordered list of strings that is allocated only when the first value arrives, and
	 * joins it with a reusable string builder.
	 */
	public static class pListBuilder {
		private ArrayList<String> i_presult;
		private pBaseStringBuilder i_sb;

		public void clear() {
			if (i_presult != null) {
				i_presult.clear();
			}
		}

		/**
		 * Unlike add, this skips the validity check, the trimming and the duplicate check, so the
		 * same value can appear twice.
		 */
		public void insert(final String i_value) {
			if (i_presult == null) {
				i_presult = new ArrayList<String>();
			}
			// insert at the front
			i_presult.add(0, i_value);
		}

		/**
		 * Falls back to p_default when pString.isValid rejects i_cvalue, and adds nothing when
		 * both are rejected. Values are trimmed before the duplicate check, so adding " a" after
		 * "a" leaves a single entry.
		 */
		public void add(String i_cvalue, final String p_default) {
			if (!pString.isValid(i_cvalue)) {
				i_cvalue = p_default;
			}
			if (pString.isValid(i_cvalue)) {
				if (i_presult == null) {
					i_presult = new ArrayList<String>();
				}
				i_cvalue = i_cvalue.trim();
				if (!i_presult.contains(i_cvalue)) {
					i_presult.add(i_cvalue);
				}
			}
		}

		/**
		 * Reports 0 before anything has been added, because the list is still null then.
		 */
		public int size() {
			return i_presult != null ? i_presult.size() : 0;
		}

		@Override
		public String toString() {
			// Returns an empty string when nothing was added; otherwise the entries are joined
			// with "|". The builder is created on the first call and reused after that.
			return size() > 0 ? pStringList.toString(i_sb == null ? i_sb = new pBaseStringBuilder() : i_sb, i_presult, "|", true) : "";
		}

		public String toString(final String p_sep) {
			return size() > 0 ? pStringList.toString(i_sb == null ? i_sb = new pBaseStringBuilder() : i_sb, i_presult, p_sep, true) : "";
		}
	}

	public static class pMediaDocument extends pFileDocument implements pMediaLibrary_Object, pCloneable, pCloned, pHasMetadata, pHasLastModified, pHasAddedDate, pHasSequencingID {
		/**
		 * The flag index is reserved from pFileDocument once, when this class is initialized.
		 */
		public static final int FLAG_OBSOLETE_INDEX = pFileDocument.reserveInternalFlagIndex(); // mark entry as obsolete

		public static final pMediaUtil.METADATA_TYPE[] COMPARABLE_STRING_IDS = new pMediaUtil.METADATA_TYPE[] { pMediaUtil.METADATA_TYPE.TITLE, pMediaUtil.METADATA_TYPE.TITLE_SORT }; // metadata ids that represent a comparable string id
		public static final List<pMediaDocument> OBJECTS_EMPTY_LIST = new ArrayList<pMediaDocument>(0);
		// comparators
		public static final Comparator<Object> COMPARATOR_POSISION_ASCENDING = new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				final int p1 = o1 instanceof pMediaDocument ? ((pMediaDocument) o1).getPosition() : 0;
				final int p2 = o2 instanceof pMediaDocument ? ((pMediaDocument) o2).getPosition() : 0;
				if (p1 < p2) {
					return -1;
				}
				if (p1 > p2) {
					return 1;
				}
				return 0;
			}
		};

		public static final Comparator<Object> COMPARATOR_POSISION_DESCENDING = new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				final int p1 = o1 instanceof pMediaDocument ? ((pMediaDocument) o1).getPosition() : 0;
				final int p2 = o2 instanceof pMediaDocument ? ((pMediaDocument) o2).getPosition() : 0;
				if (p1 < p2) {
					return 1;
				}
				if (p1 > p2) {
					return -1;
				}
				return 0;
			}
		};

		/**
		 * Looks up the document's value under the parent provider's ID; pString.valueOf
		 * substitutes an empty string when the value is null.
		 */
		public static final pStringProviders.pStringProvider<pMediaDocument> DEFAULT_PROVIDER_STRING = new pStringProviders.pStringProvider<pMediaDocument>() {
			@Override
			public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final pMediaDocument p_object) {
				return pString.valueOf(p_object.getValue(p_parent.getID()), "");
			};

		};
		public static final pObjectProviders.pObjectProvider<pMediaDocument> DEFAULT_PROVIDER_IMAGE_FILE = new pObjectProviders.pObjectProvider<pMediaDocument>() {
			@Override
			public Object toObject(final pObjectProviders.pMainObjectProvider<Object> p_parent, final pMediaDocument p_doc) {
				// Documents not yet attached to a parent list produce no image. Attached ones use
				// the path in "metadata.artwork" when it is valid, and the default thumbnail file
				// otherwise.
				return p_doc.m_data_parent_list != null ? getImage(p_doc) : null;
			};

			private File getImage(final pMediaDocument p_doc) {
				final String i_artwork = p_doc.getProperty("metadata.artwork");
				return pString.isValid(i_artwork) ? new File(i_artwork) : p_doc.getDefaultThumbnailFile();
			};
		};
		/**
		 * Set when the document is created and refreshed by every metadata change.
		 */
		private long m_lastModified = System.currentTimeMillis();
		public pMediaDocumentList m_data_parent_list;
		/**
		 * The timestamp and the owning library's touch are updated even while the document is
		 * initializing. The property change event and the parent list's setChanged happen only
		 * after initialization.
		 */
		private pBaseMetadataImpl m_data_metadata = new pBaseMetadataImpl() {
			@Override
			protected void onValueChanged(final String p_key, final Object p_new, final Object p_old) {
				m_lastModified = System.currentTimeMillis();
				if (m_data_parent_list != null) {
					if (m_data_parent_list.m_owner != null) {
						m_data_parent_list.m_owner.touch(); // mark library as updated
					}
				}
				if (pMediaDocument.this.isInitializing()) {
					return; // nothing to do here
				}
				// update properties also
				pMediaDocument.this.firePropertyChange(p_key, p_old, p_new);
				if (m_data_parent_list != null) {
					m_data_parent_list.setChanged();
				}
			}
		};
		/**
		 * Filled in the static block from COMPARABLE_STRING_IDS. Static initializers run in
		 * textual order, so that array must stay declared above this block, or the loop would read
		 * null.
		 */
		public static final pHashMapUtil.pHashMap_CharSequence<String> COMPARABLE_STRING_IDS_MAP;
		static {
			COMPARABLE_STRING_IDS_MAP = new pHashMapUtil.pHashMap_CharSequence<String>();
			for (final pMediaUtil.METADATA_TYPE i_type : COMPARABLE_STRING_IDS) {
				pMediaDocument.COMPARABLE_STRING_IDS_MAP.putValue(i_type.getID());
			}
		}
		/**
		 * Starts at -1 until it is assigned.
		 */
		private long m_added = -1;
		private int m_duplicated = 0;
	}
}
