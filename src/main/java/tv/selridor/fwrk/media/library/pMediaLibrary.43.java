/*
 * Keeps a media library's groupings of document groups in step with the lists they are built from.
 * The genre list files each group under the string its metadata type's provider gives and rebuilds
 * on property events. The folder-style list keeps a "(Root)" group-group that mirrors every group
 * of its parent list, and its group-groups derive children from backslash-separated names. The
 * document group list holds groups in a table by ID plus an index by group key, and reuses
 * recycled groups and deleted IDs when entries come back.
 */
package tv.selridor.fwrk.media.library;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pMovies_Actor;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.pUnauthorizedException;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pFastListUnion;
import tv.selridor.ptools.util.pFilter;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
		pHasSimpleAccessControl, pHasLastModified
{
	/**
	 * Key named "(Root)" with an empty additional part; getRootGroup looks up the group stored
	 * under this key in a list's index.
	 */
	public final pGroupKey ROOT = new pGroupKey(this, "(Root)", "");
	/**
	 * Reached by the nested lists through getMediaLibrary(). It queues metadata lookups for newly
	 * created genre group-groups and for recycled groups that never got "metadata.asyncupdated".
	 */
	private pHandler_FindMetadata m_handler_findMetadata = new pHandler_FindMetadata();

	public static class pMediaDocumentGroupGroupList_Genres extends pMediaDocumentGroupGroupList
	{
		pMediaUtil.METADATA_TYPE m_metadata_type;
		private ArrayList<pFilter> m_filters_parent_event;
		boolean m_flag_async_enabled = false;
		/**
		 * Registered on the document list only at the end of the constructor, so later additions
		 * and removals are filed under or withdrawn from the genre named by the metadata provider;
		 * values that are not groups are ignored.
		 */
		pSimpleListListener m_listener_groups_list = new pSimpleListListener()
		{
			public void added(Object p_base, Object p_value)
			{
				if (!(p_value instanceof pMediaDocumentGroup)) return;
				String i_genre_name = (String) ((pStringProviders.pStringProvider) m_metadata_type.getProvider())
						.toString(p_value);
				addSystemNewGroupGroup((pMediaDocumentGroup) p_value, i_genre_name);
			}

			public void removed(Object p_base, Object p_value)
			{
				if (!(p_value instanceof pMediaDocumentGroup)) return;
				updateSystemRemovedGroupGroup((pMediaDocumentGroup) p_value,
						(String) ((pStringProviders.pStringProvider) m_metadata_type.getProvider())
								.toString(p_value));
			}
		};
		/**
		 * Any change under the metadata type's update ID, or under "updated." plus its async ID,
		 * triggers a full refreshAll rather than a targeted update.
		 */
		private PropertyChangeListener m_listener_groups_properties = new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent p_event)
			{
				refreshAll();
			}
		};

		public pMediaDocumentGroupGroupList_Genres(String p_type, pMediaDocumentGroupList p_docs,
				pMediaUtil.METADATA_TYPE p_metadata_type, Class<? extends pMediaDocumentGroupGroup> p_group_class,
				boolean p_load)
		{
			// The super constructor is told not to load, and load() runs here only after
			// m_metadata_type has been stored.
			super(p_type, p_docs, p_group_class, false);
			this.m_metadata_type = p_metadata_type;
			load();
			boolean i_changed = false;
			// Documents whose main provider string is not valid are replayed through the list
			// listener, as if just added, so they get filed; each such replay marks the list as
			// changed.
			if (p_docs.size() > 0) {
				for (Object i_doc : p_docs.getList().getObjectList()) {
					if (!pString.isValid(((pStringProviders.pMainStringProvider) m_metadata_type.getProvider())
							.toString(i_doc))) {
						if (pStaticTraceImpl.isDebugEnabled())
							pStaticTraceImpl.debug("MediaLibrary", new Object[]{"Rescaning ", i_doc.toString(),
								" for ", this.toString()});
						m_listener_groups_list.added(p_docs.getList(), i_doc);
						i_changed = true;
					}
				}
			}
			// Group-groups left empty are pruned, except actor entries; this counts as a change
			// too.
			for (Object i_obj : getList().getObjectList()) {
				if ((!(i_obj instanceof pMovies_Actor)) && ((i_obj instanceof pMediaDocumentGroupGroup))) {
					pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup) i_obj;
					if (i_group.empty()) {
						remove(null, i_group);
						i_changed = true;
					}
				}
			}
			// Saves only when the rescan or the pruning altered something.
			if (i_changed) {
				save();
			}
			// Listeners are attached after the initial sync. dispose detaches the two property
			// listeners, while the list listener is detached in clear.
			p_docs.getList().addSimpleListListener(m_listener_groups_list);
			getMediaLibrary().addPropertyChangeListener(p_metadata_type.getUpdateID(), m_listener_groups_properties);
			getMediaLibrary().addPropertyChangeListener(
					"updated.".concat(p_metadata_type.getAsyncID()), m_listener_groups_properties);
		}

		public void dispose()
		{
			getMediaLibrary().removePropertyChangeListener(m_metadata_type.getUpdateID(), m_listener_groups_properties);
			getMediaLibrary().removePropertyChangeListener("updated.".concat(m_metadata_type.getAsyncID()),
					m_listener_groups_properties);
			super.dispose();
		}

		protected boolean isAsyncEnabled()
		{
			return this.m_flag_async_enabled;
		}

		protected void setAsyncEnabled(boolean p_set)
		{
			this.m_flag_async_enabled = p_set;
		}

		/**
		 * Null and already registered filters are ignored. A new filter is applied retroactively:
		 * for each group-group, rejected member groups are first collected into a reused, cleared
		 * buffer and then removed, so values() is not modified while it is iterated.
		 */
		public void addParentEventFilter(pFilter p_filter)
		{
			if (p_filter == null) {
				return;
			}
			if (this.m_filters_parent_event == null)
				this.m_filters_parent_event = new ArrayList<pFilter>(1);
			if (this.m_filters_parent_event.contains(p_filter)) {
				return;
			}
			this.m_filters_parent_event.add(p_filter);
			ArrayList<pMediaDocumentGroup> i_toremove = null;
			for (Object i_object : getList().getObjectList()) {
				if ((i_object instanceof pMediaDocumentGroupGroup)) {
					if (i_toremove != null)
						i_toremove.clear();
					for (Object p_group : ((pMediaDocumentGroupGroup) i_object).values()) {
						if (((p_group instanceof pMediaDocumentGroup))) {
							if (!p_filter.accept(p_group)) {
								if (i_toremove == null)
									i_toremove = new ArrayList<pMediaDocumentGroup>();
								i_toremove.add((pMediaDocumentGroup) p_group);
							}
						}
					}
					if (i_toremove != null) {
						int i_len = i_toremove.size();
						for (int i = 0; i < i_len; i++)
							((pMediaDocumentGroupGroup) i_object).removeElement(i_toremove
									.get(i));
					}
				}
			}
		}

		/**
		 * Every registered filter must accept the value; with no filters registered, everything is
		 * accepted.
		 */
		public boolean acceptEvent(Object p_value)
		{
			if (this.m_filters_parent_event != null) {
				for (pFilter i_filter : this.m_filters_parent_event) {
					if (!i_filter.accept(p_value)) {
						return false;
					}
				}
			}
			return true;
		}

		/**
		 * Stores the key both under the metadata type's ID and as "metadata.title".
		 */
		protected pMediaDocumentGroupGroup newGroupGroup(String p_key, String p_id)
		{
			pMediaDocumentGroupGroup i_group = super.newGroupGroup(p_key, p_id);
			i_group.getMetaData().putValue(this.m_metadata_type.getID(), p_key);
			i_group.getMetaData().putValue("metadata.title", p_key);
			return i_group;
		}

		public void clear()
		{
			this.m_docs.getList().removeSimpleListListener(this.m_listener_groups_list);
			super.clear();
		}

		/**
		 * Finds the genre folder and tries a recycled group-group before creating one, then adds
		 * the group if absent. Only a freshly created group-group is added to the list as
		 * non-recycled and queued for a metadata lookup; a recycled one gets just the membership
		 * update.
		 */
		final void addSystemNewGroupGroup(pMediaDocumentGroup i_group, String i_genre_name)
		{
			File i_folder = pMediaLibrary.getGenreFolder(i_group, this.m_metadata_type.getID(), i_genre_name);
			pMediaDocumentGroupGroup i_genre = getRecycled(i_genre_name, i_folder);
			boolean i_genre_new = false;
			if (i_genre == null) {
				i_genre_new = true;
				i_genre = newGroupGroup(i_genre_name, null);
			}
			if (!i_genre.contains(i_group)) {
				i_genre.addElement(i_group);
			}
			if (i_genre_new) {
				add(i_genre, i_folder, false);
				getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_genre, false, true);
			}
		}
	}

	public static class pMediaDocumentGroupGroupList_Groups extends pMediaDocumentGroupGroupList
	{
		private pMediaDocumentGroupGroup m_group_root;
		/**
		 * Mirrors additions to and removals from the parent list into the root group-group, but
		 * only while a root exists.
		 */
		private pSimpleListListener m_listener_docs = new pSimpleListListener()
		{
			public void added(Object p_base, Object p_value)
			{
				if (((p_value instanceof pMediaDocumentGroup)) && (pMediaLibrary.pMediaDocumentGroupGroupList_Groups.this
						.getRootGroupGroup() != null))
				{
					pMediaLibrary.pMediaDocumentGroupGroupList_Groups.this.getRootGroupGroup().addElement(
							(pMediaDocumentGroup) p_value);
				}
			}

			public void removed(Object p_base, Object p_value)
			{
				if (((p_value instanceof pMediaDocumentGroup)) && (pMediaLibrary.pMediaDocumentGroupGroupList_Groups.this
						.getRootGroupGroup() != null))
					pMediaLibrary.pMediaDocumentGroupGroupList_Groups.this.getRootGroupGroup().removeElement(
							(pMediaDocumentGroup) p_value);
			}
		};

		public pMediaDocumentGroupGroupList_Groups(String p_type, pMediaDocumentGroupList p_parent,
				Class<? extends pMediaDocumentGroupGroup> p_group_class, boolean p_load)
		{
			super(p_type, p_parent, p_group_class, p_load);
			// When nothing was loaded or no root is found, a "(Root)" group-group is created,
			// added, and filled with every group already in the parent list.
			if ((empty()) || (getRootGroupGroup() == null)) {
				add(this.m_group_root = newGroupGroup("(Root)", null), false);
				for (Object i_obj : p_parent.getList().getObjectList()) {
					if ((i_obj instanceof pMediaDocumentGroup)) {
						this.m_group_root.addElement((pMediaDocumentGroup) i_obj);
					}
				}
			}
			p_parent.getList().addSimpleListListener(this.m_listener_docs);
		}

		public boolean supportsHierarchy()
		{
			return true;
		}

		public void dispose()
		{
			this.m_docs.getList().removeSimpleListListener(
					this.m_listener_docs);
			super.dispose();
		}

		public void clear()
		{
			this.m_docs.getList().removeSimpleListListener(
					this.m_listener_docs);
			if (this.m_group_root != null) {
				this.m_group_root = null;
			}
			super.clear();
		}

		/**
		 * Falls back to the superclass lookup on first use and caches the result. clear resets the
		 * cache to null.
		 */
		public pMediaDocumentGroupGroup getRootGroupGroup()
		{
			if (this.m_group_root == null)
				this.m_group_root = super.getRootGroupGroup();
			return this.m_group_root;
		}

		/**
		 * Tries the configured class through its (list, docs, key, id) constructor. On any failure
		 * the stack trace is printed and an anonymous group-group is built instead; only that
		 * fallback gets the "metadata.title" property set here.
		 */
		protected pMediaDocumentGroupGroup newGroupGroup(String p_key, String p_id)
		{
			if (getGroupGroupClass() != null) {
				try {
					return (pMediaDocumentGroupGroup) pReflect.newInstance(getGroupGroupClass(),
							new Class[]{pMediaDocumentGroupGroupList.class, pMediaDocumentGroupList.class,
						String.class, String.class},
							new Object[]{this, this.m_docs, p_key, p_id});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			pMediaDocumentGroupGroup i_group = new pMediaDocumentGroupGroup(this, this.m_docs, p_key, p_id)
			{
				// getID returns this record ID, drawn once from the library at construction, not
				// p_id.
				private String m_id = getMediaLibrary().newRecordID();

				public String getID()
				{
					return this.m_id;
				}
			};
			setProperty(i_group.getID(), "metadata.title", p_key);
			return i_group;
		}

		/**
		 * Returns null for group-groups this list does not hold. Child group-groups are removed
		 * recursively first, then each member group is removed from the document list, then the
		 * group-group itself. Removing "A" therefore also removes "A\B" and the groups inside
		 * both.
		 */
		public pMediaDocumentGroupGroup remove(pRunnable_MediaLibrary p_runnable, pMediaDocumentGroupGroup p_group)
		{
			if (!this.m_medias.containsValue(p_group)) {
				return null;
			}
			pBaseSimpleList i_children = p_group.getChildren();
			if (i_children != null) {
				for (Object i_obj : p_group.getChildren().getObjectList()) {
					if ((i_obj instanceof pMediaDocumentGroupGroup)) {
						remove(p_runnable, (pMediaDocumentGroupGroup) i_obj);
					}
				}
			}
			for (Object i_obj : p_group.values()) {
				if ((i_obj instanceof pMediaDocumentGroup)) {
					this.m_docs.remove(p_runnable, (pMediaDocumentGroup) i_obj);
				}
			}
			return super.remove(p_runnable, p_group);
		}

		/**
		 * Reports the newest of the list's own timestamp and the root group-group's.
		 */
		public long lastModified()
		{
			long i_result = super.lastModified();
			if (getRootGroupGroup() != null) {
				i_result = Math.max(getRootGroupGroup().lastModified(),
						i_result);
			}
			return i_result;
		}
	}

	public static class pMediaDocumentGroupGroup_Group extends pMediaLibrary.pMediaDocumentGroupGroup
	{
		private pFastListUnion m_children;

		public pMediaDocumentGroupGroup_Group(pMediaLibrary.pMediaDocumentGroupGroupList p_list,
				pMediaLibrary.pMediaDocumentGroupList p_docs, String p_key, String p_id)
		{
			super(p_list, p_docs, p_key, p_id);
		}

		/**
		 * Non-root members of a hierarchical list report at least the list's timestamp. The root
		 * is excluded because the list's lastModified consults the root, and including it would
		 * make the two calls recurse into each other.
		 */
		public long lastModified()
		{
			long i_result = super.lastModified();
			if (this.m_parent == null)
				return i_result;
			if (!this.m_parent.supportsHierarchy())
				return i_result;
			if (this == this.m_parent.getRootGroupGroup())
				return i_result;
			i_result = Math.max(this.m_parent.lastModified(), i_result);
			return i_result;
		}

		/**
		 * Built lazily once: a union view over the owning list's entries, narrowed by isChild, so
		 * children follow the list without being stored.
		 */
		public pBaseSimpleList getChildren()
		{
			if (this.m_children == null) {
				this.m_children = new pFastListUnion(getMediaLibrary().newRecordID(),
						"pMediaLibrary.pMediaDocumentGroupGroup.this.m_children."
								+ getName())
				{
					public boolean accept(Object p_element)
					{
						return (p_element instanceof pMediaDocumentGroupGroup)
								&& pMediaDocumentGroupGroup_Group.this
										.isChild((pMediaDocumentGroupGroup) p_element);
					}
				};
				this.m_children.addList(this.m_parent.getList());
			}
			return this.m_children;
		}

		/**
		 * Null and self never count as children. The root accepts any name without a backslash.
		 * Other names must add exactly one backslash segment: for "Movies" (length 6),
		 * "Movies\Action" passes because charAt(6) is a backslash and none follows;
		 * "Movies\Action\Old" fails on its second backslash, and "MoviesX\A" fails at charAt(6).
		 */
		public boolean isChild(pMediaDocumentGroupGroup p_group)
		{
			if (p_group == null)
				return false;
			if (this == p_group)
				return false;

			String i_name = getName();
			String i_gname = p_group.getName();
			switch (i_name)
			{
			// The root's own name decides here and never reaches the prefix test below.
			case "(Root)":
				// direct children of the root have no path separator
				if (i_gname.indexOf('\\') < 0)
					return true;
				return false;
			}

			int i_len = i_name.length();
			int i_glen = i_gname.length();
			if ((i_glen > i_len) && (i_gname.charAt(i_len) == '\\')
					&& (i_gname.indexOf('\\', i_len + 1) < 0)
					&& (i_gname.startsWith(i_name)))
				return true;
			return false;
		}
	}

	/**
	 * m_medias maps ID to group, m_medias_index maps group key to group, and m_data_recycled maps
	 * case-sensitive keys to groups waiting to be reused; add and rename keep the first two
	 * aligned.
	 */
	public static class pMediaDocumentGroupList extends pMediaLibrary.pMediaLibrary_ObjectList implements pHasLastModified
	{
		protected pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroup> m_medias;
		private HashMap<pGroupKey, pMediaDocumentGroup> m_medias_index;
		private HashMap<pGroupKey, pMediaDocumentGroup> m_data_recycled = new HashMap<pGroupKey, pMediaDocumentGroup>();
		/**
		 * Next fresh numeric ID; each allocation persists the incremented value under
		 * PROP_LIST_INDEX_MAX.
		 */
		private int i_medias_max_index = 0;
		protected pMediaDocumentList m_parent;
		private Class<? extends pMediaDocumentGroup> m_group_class;

		public pMediaDocumentGroupList(String p_type, pMediaDocumentList p_parent)
		{
			this(p_type, p_parent, null, true);
		}

		public pMediaDocumentGroupList(String p_type, pMediaDocumentList p_parent, Class<? extends pMediaDocumentGroup> p_document_class, boolean p_load)
		{
			super(p_type, p_parent.getMediaLibrary());
			this.m_parent = p_parent;
			setGroupClass(p_document_class);
			if (p_load) {
				load();
			}
		}

		/**
		 * Groups in both the live table and the recycled map are disposed before the maps are
		 * cleared and the parent link is dropped.
		 */
		public void dispose()
		{
			if (this.m_medias != null) {
				for (Object i_obj : this.m_medias.values()) {
					if ((i_obj instanceof pMediaDocumentGroup)) {
						((pMediaDocumentGroup) i_obj).dispose();
					}
				}
				this.m_medias.clear();
			}
			if (this.m_medias_index != null) {
				this.m_medias_index.clear();
			}
			if (this.m_data_recycled != null) {
				for (pMediaDocumentGroup i_obj : this.m_data_recycled.values()) {
					i_obj.dispose();
				}
				this.m_data_recycled.clear();
			}
			this.m_parent = null;
			super.dispose();
		}

		public Comparator<Object> getListComparator()
		{
			return pMediaUtil.METADATA_TYPE.TITLE.getComparator(true);
		}

		public Class<? extends pMediaDocumentGroup> getGroupClass()
		{
			return this.m_group_class;
		}

		public void setGroupClass(Class<? extends pMediaDocumentGroup> p_class)
		{
			this.m_group_class = p_class;
		}

		public boolean supportsHierarchy()
		{
			return false;
		}

		public int size()
		{
			return this.m_medias.size();
		}

		public pSimpleList getList()
		{
			return this.m_medias;
		}

		public pSwingUtil.pDefaultHashtableSimpleList<String, pMediaDocumentGroup> getMedias()
		{
			return this.m_medias;
		}

		public pMediaDocumentGroup getRootGroup()
		{
			return get(getMediaLibrary().ROOT);
		}

		public boolean empty()
		{
			if (this.m_medias.size() == 0) {
				return true;
			}
			return false;
		}

		public pMediaDocumentList getParent()
		{
			return this.m_parent;
		}

		/**
		 * First reuses the ID of a deleted entry whose stored name and additional name match the
		 * key. Otherwise it takes the counter and persists the increment: with the counter at 5 it
		 * returns 5 and stores "6", then clears any user thumbnail for that ID. A reused ID that
		 * is not decimal makes parseInt throw NumberFormatException.
		 */
		public int getNextID(pGroupKey p_key)
		{
			for (String i_id : getDeletedIds()) {
				String i_name = getProperty(i_id, getNameKeyName());
				if ((pString.isValid(i_name)) && (pBooleanUtil.convert(getProperty(i_id, "deleted")))) {
					String i_additional = getProperty(i_id, getNameKey2Name());
					if (p_key.equals(i_name, 1, i_additional)) {
						return Integer.parseInt(i_id, 10);
					}
				}
			}
			int i_aid = this.i_medias_max_index++;
			setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(this.i_medias_max_index));

			setUserThumbnailFile(null, pString.toString(i_aid), null);
			return i_aid;
		}

		/**
		 * Same search as getNextID, but a reused ID is returned as stored, with no parsing.
		 */
		public String getNextIDAsString(pGroupKey p_key)
		{
			for (String i_id : getDeletedIds()) {
				String i_name = getProperty(i_id, getNameKeyName());
				if ((pString.isValid(i_name)) && (pBooleanUtil.convert(getProperty(i_id, "deleted")))) {
					String i_additional = getProperty(i_id, getNameKey2Name());
					if (p_key.equals(i_name, 1, i_additional)) {
						return i_id;
					}
				}
			}
			int i_aid = this.i_medias_max_index++;
			setProperty(pMediaLibraryConstants.PROP_LIST_INDEX_MAX.getName(), null, pString.toString(this.i_medias_max_index));

			setUserThumbnailFile(null, pString.toString(i_aid), null);
			return pString.toString(i_aid);
		}

		public pMediaDocumentGroup getByID(String p_id)
		{
			return (pMediaDocumentGroup) this.m_medias.get(p_id);
		}

		/**
		 * The index entry is removed under the old key before setName and re-put under
		 * p_group.m_key afterwards, so the index follows whatever key the group holds after
		 * renaming. The stored name property and listeners are updated to match.
		 */
		public pMediaDocumentGroup rename(pMediaDocumentGroup p_group, String p_name) throws pUnauthorizedException
		{
			if (!p_group.userCanRename()) {
				throw new pUnauthorizedException(pStringUtil.concat(new Object[]{"This ", p_group.getType(),
					" cannot be renamed"}));
			}
			this.m_medias_index.remove(p_group.m_key);
			p_group.setName(p_name);
			this.m_medias_index.put(p_group.m_key, p_group);

			setProperty(p_group.getID(), getNameKeyName(), p_group.m_key.getName());

			this.m_medias.updated(p_group);
			updated();
			return p_group;
		}

		public pMediaDocumentGroup get(pGroupKey p_key)
		{
			return this.m_medias_index.get(p_key);
		}

		/**
		 * A live index hit is marked not deleted and returned. A recycled entry is taken out of
		 * the recycled map and re-added as recycled, keeping its original "metadata.added"; its
		 * creation is reported, and a metadata lookup is queued if it was never async-updated.
		 * Otherwise it returns null.
		 */
		public final pMediaDocumentGroup getRecycled(pGroupKey p_key, File p_folder, pMediaDocument p_doc)
		{
			pMediaDocumentGroup i_result = this.m_medias_index.get(p_key);
			if (i_result != null) {
				setProperty(i_result.getID(), "deleted", "false");
				return i_result;
			}
			i_result = this.m_data_recycled.get(p_key.caseSensitive());
			if (i_result != null) {
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug("MediaLibrary", new Object[]{"Re-using recycled ",
						i_result.getListID(), ": ", p_key.toString(), "..."});
				this.m_data_recycled.remove(p_key.caseSensitive());
				add(i_result, p_folder, true);
				pMediaDocument.reportCreatedObject(p_doc, i_result);
				if (getProperty(i_result.getID(), "metadata.asyncupdated") == null) {
					getMediaLibrary().m_handler_findMetadata.findMetadata(null, i_result, false, true);
				}
				if (pStaticTraceImpl.isDebugEnabled())
					pStaticTraceImpl.debug("MediaLibrary", new Object[]{"Re-using recycled ",
						i_result.getListID(), ": ", p_key.toString(), "... Done."});
				return i_result;
			}
			return null;
		}

		/**
		 * Asks the "metadata.artwork" provider for a file in the folder and returns storeArtFile's
		 * result. It returns false for a null folder, a non-File answer, or a thrown error, which
		 * is logged.
		 */
		public boolean updateArtwork(pMediaDocumentGroup p_group, File p_folder)
		{
			if (p_folder != null) {
				Object i_obj = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(p_folder);
				if ((i_obj instanceof File)) {
					try {
						return storeArtFile(p_group, (File) i_obj);
					} catch (Throwable ex) {
						if (pStaticTraceImpl.isErrorEnabled())
							pStaticTraceImpl.error("MediaLibrary", "Failed to update artwork: ", ((File) i_obj).getAbsolutePath(), ex);
					}
				}
			}
			return false;
		}

		protected Collection<pMediaDocumentGroup> values()
		{
			return this.m_medias.values();
		}

		protected boolean contains(pMediaDocumentGroup p_group)
		{
			return this.m_medias.containsValue(p_group);
		}

		/**
		 * Already held groups are returned unchanged. Otherwise thumbnail and artwork are set
		 * before the group enters the table and index.
		 */
		public pMediaDocumentGroup add(pMediaDocumentGroup p_group, File p_folder, boolean p_recycled)
		{
			if (this.m_medias.containsValue(p_group)) {
				return p_group;
			}
			setDefaultThumbnailFile(p_group, null);
			updateArtwork(p_group, p_folder);

			this.m_medias.put(p_group.getID(), p_group);
			this.m_medias_index.put(p_group.m_key, p_group);

			setProperty(p_group.getID(), getNameKeyName(), p_group.m_key.getName());
			if (p_group.m_key.m_additional != null) {
				setProperty(p_group.getID(), getNameKey2Name(), p_group.m_key.getAdditionalName());
			}
			// "metadata.added" is written only for new groups, so recycled ones keep their first
			// add time.
			if (!p_recycled)
				setProperty(p_group.getID(), "metadata.added", pString.toString(System.currentTimeMillis()));
			setProperty(p_group.getID(), "deleted", "false");

			// Clearing the deleted entry stops getNextID from handing this ID out again.
			removeDeletedId(p_group.getID());
			// In a hierarchical list the full path becomes the sort title and its basename the
			// title. A missing parent path is added recursively with the parent folder and the
			// same additional part: adding "A\B\C" without "A\B" creates "A\B", which in turn
			// creates "A" if absent.
			if (supportsHierarchy()) {
				if (p_folder != null) {
					setProperty(p_group.getID(), "file", p_folder.getAbsolutePath());
				}
				String i_name = p_group.getName();
				p_group.setProperty("metadata.title.sort", i_name);
				p_group.setProperty("metadata.title", pMediaLibrary.basename(i_name));
				if (i_name.indexOf('\\') >= 0) {
					i_name = pMediaLibrary.dirname(i_name);
					pGroupKey i_key = new pGroupKey(getMediaLibrary(), i_name, p_group.m_key.m_additional);
					if (this.m_medias_index.get(i_key) == null) {
						add(newGroup(i_key, null), p_folder != null ? p_folder
								.getParentFile() : null, false);
					}
				}
			}
			updated();
			return p_group;
		}
	}
}
