/*
 * Performs group edits on library objects as background tasks: copying, moving and removing
 * documents or groups, and marking objects as played. Each public method of the update handler
 * returns null when given a null target. Otherwise it wraps the work in a runnable, gives it a
 * readable title and starts it through the library's thread handler, then returns the resulting
 * task. When the work finishes, the runnable saves the library and fires a "notify.status"
 * property change. The private Impl overloads first walk argument arrays element by element, then
 * recurse into nested groups where the target kind calls for it.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pGroupPlaylists_Playlist;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.library.data.pPlaylists_Playlist;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.pStateHandler;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

	/**
	 * Every update task in the handler below is started here with start(runnable, 0), and the
	 * returned pMediaLibrary_FutureTask is what the public methods hand back.
	 */
	private pHandler_Threads m_handler_threads = new pHandler_Threads(this);
	/**
	 * markAsPlayed locks this object and asserts the RUNNING state on it before queuing work; the
	 * other update methods do not consult it.
	 */
	private pStateHandler m_handler_state = new pStateHandler(this, "Media Library");

	/**
	 * checkParameters relies on getMediaLibrary to tie each object to the library instance that
	 * owns it.
	 */
	public interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
		public pMediaLibrary getMediaLibrary();
		public boolean userCanRemove();
		public boolean userCanRename();
		public boolean userCanSetMetadata();
		public boolean userCanPlay();
		public String getListID();
		public File getDefaultThumbnailFile();
		public Object getParent();
		public void notityUpdatedInParentList();
		public Object getValue(CharSequence p_name);
		public Object putValue(String p_name, Object p_value);
		public void updated();
		public File getDefaultBackdropFile();
		public File getDefaultImageFile();
		public File getDefaultPosterFile();
		public File getDefaultScreenshotFile();
		public File getDefaultBannerFile();
		public File[] getDefaultImageFiles();
		public String getType();
	}

	/**
	 * Being an inner class, it reaches pMediaLibrary.this from its runnables to save the library
	 * and fire status events after each edit.
	 */
	class pHandler_Update {

		/**
		 * Ownership is tested by identity (!=), so an object from a different library instance is
		 * rejected even if the two libraries are equal by equals().
		 */
		public void checkParameters(Object p_object) {
			if (!(p_object instanceof pMediaLibrary_Object))
				throw new IllegalArgumentException("parameter objects are not from this media library");
			if (pMediaLibrary.this != ((pMediaLibrary_Object)p_object).getMediaLibrary())
				throw new IllegalArgumentException("parameter objects are not from this media library");
		}

		/**
		 * The whole array is type-checked with isListOf first, which is what makes the unchecked
		 * cast inside the loop hold; then each element's library is compared by identity.
		 */
		public void checkParameters(Object[] p_objects) {
			if (!pReflect.isListOf(p_objects, pMediaLibrary_Object.class))
				throw new IllegalArgumentException("parameter objects are not from this media library");
			for (Object i_object : p_objects) {
				if (pMediaLibrary.this != ((pMediaLibrary_Object)i_object).getMediaLibrary())
					throw new IllegalArgumentException("parameter objects are not from this media library");
			}
		}

		/**
		 * p_group must be non-null, because its toString is used to build the task title before
		 * anything is queued.
		 */
		public pMediaLibrary_FutureTask copyToGroup(Object m_target, final pMediaDocumentGroup p_group) {
			if (m_target == null)
				return null;

			// The target and group travel in the runnable's data array and are read back with
			// getData: index 0 is the target, index 1 is the group.
			pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_target, p_group}) {
				public void run() {
					copyToGroupImpl(getData()[0], (pMediaDocumentGroup)getData()[1]);
					// There is no try block here, so the save and the status event happen only if
					// the copy returns normally.
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				};
			};
			i_runnable.setTitle(pStringUtil.concat("Copy to group ", p_group.toString(), ": ", m_target.toString()));
			pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
			return i_task;
		}

		/**
		 * Same flow as the single-object overload; pString.toString renders the whole array for
		 * the title.
		 */
		public pMediaLibrary_FutureTask copyToGroup(Object[] m_targets, final pMediaDocumentGroup p_group) {
			if (m_targets == null)
				return null;

			pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_targets, p_group}) {
				public void run() {
					copyToGroupImpl((Object[])getData()[0], (pMediaDocumentGroup)getData()[1]);
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				};
			};
			i_runnable.setTitle(pStringUtil.concat("Copy to group ", p_group.toString(), ": ", pString.toString(m_targets)));

			pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
			return i_task;
		}

		/**
		 * A null array does nothing, and null elements are skipped by the single-object overload.
		 */
		private void copyToGroupImpl(Object[] p_docs, pMediaDocumentGroup p_group) {
			if (p_docs != null)
				for (Object i_doc : p_docs)
					copyToGroupImpl(i_doc, p_group);
		}

		/**
		 * A document is added unless the group disallows duplicates and already holds it. Only
		 * playlist targets expand a group or group-group source into its documents, recursively.
		 * For example, copying a group holding a and b into playlist P adds a and b in the group's
		 * comparator order. For a non-playlist target, a group passed here is not added.
		 */
		private void copyToGroupImpl(Object p_doc, pMediaDocumentGroup p_group) {
			if (p_doc == null)
				return;

			if (p_doc instanceof pMediaDocument) {
				pMediaDocument i_doc = (pMediaDocument)p_doc;
				if (!p_group.allowsDuplicates() && p_group.contains(i_doc))
					return;
				p_group.addElement(i_doc);
			}

	        if (p_group instanceof pPlaylists_Playlist) {
	        	if (p_doc instanceof pMediaDocumentGroup) {
		        	pMediaDocumentGroup i_group = (pMediaDocumentGroup)p_doc;
		        	// Copying a playlist into itself stops here, so it never iterates its own list
		        	// while adding to it.
		        	if (i_group == p_group)
		        		return;
					Object[] i_objects = i_group.getObjectList(i_group.getListComparator());
					for (Object i_doc : i_objects)
						copyToGroupImpl(i_doc, p_group);
	        	}

	        	// Group-groups are flattened through their member groups, which then go through
	        	// the group branch above.
	        	if (p_doc instanceof pMediaDocumentGroupGroup) {
	        		pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup)p_doc;
					Object[] i_objects = i_group.getObjectList(i_group.getListComparator());
					for (Object i_doc : i_objects)
						copyToGroupImpl(i_doc, p_group);
					return;
	        	}
	        }
		}

		/**
		 * Uses pRunnable_MediaLibrary because the merge path hands this runnable to the parent
		 * list's remove.
		 */
		public pMediaLibrary_FutureTask moveToGroup(Object[] m_targets, final pMediaDocumentGroup p_group) {
			if (m_targets == null)
				return null;

			pRunnable_MediaLibrary i_runnable = new pRunnable_MediaLibrary(null, null, new Object[] {m_targets, p_group}) {
				public void run() {
					moveToGroupImpl(this, (Object[])getData()[0], (pMediaDocumentGroup)getData()[1]);
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				};
			};
			i_runnable.setTitle(pStringUtil.concat("Move to group ", p_group.toString(), ": ", pString.toString(m_targets)));

			pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
			return i_task;
		}

		private void moveToGroupImpl(pRunnable_MediaLibrary p_runnable, Object[] p_docs, pMediaDocumentGroup p_group) {
			if (p_docs != null)
				for (Object i_doc : p_docs)
					moveToGroupImpl(p_runnable, i_doc, p_group);
		}

		/**
		 * A moved document is taken out of every group in the target's parent list and then added
		 * to the target, leaving it in one group of that list. If the target already holds it,
		 * nothing changes and the other groups are left as they are. A moved group is renamed so
		 * that it nests under the target, or is merged into an existing group of that name.
		 */
		protected void moveToGroupImpl(pRunnable_MediaLibrary p_runnable, Object p_doc, pMediaDocumentGroup p_group) {
			if (p_doc == null)
				return;

			if (p_doc instanceof pMediaDocument) {
				pMediaDocument i_doc = (pMediaDocument)p_doc;
				if (p_group.contains(i_doc))
					return;
				// The target cannot hold the document at this point, so the sweep only affects the
				// other groups.
				for (Object i_obj : p_group.m_parent.getList().getObjectList()) {
					if (i_obj instanceof pMediaDocumentGroup) {
						pMediaDocumentGroup i_group = (pMediaDocumentGroup)i_obj;
						i_group.removeElement(i_doc);
					}
				}
				p_group.addElement(i_doc);

				// Records the destination group's name on the document under
				// "create.metadata.group".
				i_doc.setProperty("create.metadata.group", p_group.getName());
			}

			if (p_doc instanceof pMediaDocumentGroup) {
				pMediaDocumentGroup i_group = (pMediaDocumentGroup)p_doc;
	        	// Moving a group onto itself, or onto a target for which isChild of the moved
	        	// group is true, leaves everything unchanged.
	        	if (p_group == i_group)
	        		return;
	        	if (p_group.isChild(i_group))
	        		return;

	        	// The new name is the target name, a backslash, then basename of the moved group's
	        	// name; for example, target "Music" and basename "Rock" give "Music\Rock".
	        	pGroupKey i_key = new pGroupKey(pMediaLibrary.this, pStringUtil.concat(p_group.getName(), "\\", basename(i_group.getName())), "");
	        	// Merge: children are moved first, then documents, each through this same method,
	        	// so documents are swept from other groups and tagged with the existing group's
	        	// name. Artwork is copied only when the existing group has none. Last, the emptied
	        	// source group is removed through the running task.
	        	if (i_group.m_parent.get(i_key) != null) {
	        		// a group with the target name already exists: merge into it
	        		p_group = i_group.m_parent.get(i_key);
					pBaseSimpleList i_children = i_group.getChildren();
					if (i_children != null)
						for (Object i_obj : i_children.getObjectList())
							moveToGroupImpl(p_runnable, i_obj, p_group);
					for (Object i_obj : i_group.getObjectList())
						moveToGroupImpl(p_runnable, i_obj, p_group);
		        	if (p_group.m_parent.getProperty(p_group.getID(), "metadata.artwork") == null) {
						String i_iart = i_group.m_parent.getProperty(i_group.getID(), "metadata.artwork");
						if (i_iart != null)
							p_group.m_parent.setProperty(p_group.getID(), "metadata.artwork", i_iart);
		        	}
	        		i_group.m_parent.remove(p_runnable, i_group);
	        	} else {
	        		// A rename failure is logged only when error tracing is enabled; the group
	        		// stays where it was, and the task still saves and reports completion.
	        		try {
	        			i_group.m_parent.rename(i_group, i_key.getName());
	        		} catch (Exception ex) {
	        			if (pStaticTraceImpl.isErrorEnabled())
	        				pStaticTraceImpl.error("MediaLibrary", "Failed to rename group: ", i_group.toString(), ", to: ", i_key.getName(), ex);
	        		}
	        	}
			}
		}

		/**
		 * Mirrors moveToGroup one level up: group-groups hold groups, and documents are not
		 * handled by this path.
		 */
		public pMediaLibrary_FutureTask moveToGroupGroup(Object[] m_targets, final pMediaDocumentGroupGroup p_group) {
			if (m_targets == null)
				return null;

			pRunnable_MediaLibrary i_runnable = new pRunnable_MediaLibrary(null, null, new Object[] {m_targets, p_group}) {
				public void run() {
					moveToGroupGroupImpl(this, (Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1]);
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				};
			};
			i_runnable.setTitle(pStringUtil.concat("Move to group ", p_group.toString(), ": ", pString.toString(m_targets)));

			pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
			return i_task;
		}

		private void moveToGroupGroupImpl(pRunnable_MediaLibrary p_runnable, Object[] p_docs, pMediaDocumentGroupGroup p_group) {
			if (p_docs != null)
				for (Object i_doc : p_docs)
					moveToGroupGroupImpl(p_runnable, i_doc, p_group);
		}

		/**
		 * Same rules as moveToGroupImpl, except the lookup key is a plain String rather than a
		 * pGroupKey, and no group-name metadata is written.
		 */
		private void moveToGroupGroupImpl(pRunnable_MediaLibrary p_runnable, Object p_doc, pMediaDocumentGroupGroup p_group) {
			if (p_doc == null)
				return;

			if (p_doc instanceof pMediaDocumentGroup) {
				pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc;
				if (p_group.contains(i_doc))
					return;
				// The moved group is removed from every group-group in the target's parent list
				// before being added, so it ends up in one of them.
				for (Object i_obj : p_group.m_parent.getList().getObjectList()) {
					if (i_obj instanceof pMediaDocumentGroupGroup) {
						pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup)i_obj;
						i_group.removeElement(i_doc);
					}
				}
				p_group.addElement(i_doc);
			}

			if (p_doc instanceof pMediaDocumentGroupGroup) {
				pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup)p_doc;
	        	if (p_group == i_group)
	        		return;
	        	if (p_group.isChild(i_group))
	        		return;

	        	// Built the same way as in moveToGroupImpl: target name, backslash, then the
	        	// basename of the moved group.
	        	String i_key = pStringUtil.concat(p_group.getName(), "\\", basename(i_group.getName()));
	        	if (i_group.m_parent.get(i_key) != null) {
	        		// a group with the target name already exists: merge into it
	        		p_group = i_group.m_parent.get(i_key);
					pBaseSimpleList i_children = i_group.getChildren();
					if (i_children != null)
						for (Object i_obj : i_children.getObjectList())
							moveToGroupGroupImpl(p_runnable, i_obj, p_group);
					for (Object i_obj : i_group.getObjectList())
						moveToGroupGroupImpl(p_runnable, i_obj, p_group);
		        	if (p_group.m_parent.getProperty(p_group.getID(), "metadata.artwork") == null) {
						String i_iart = i_group.m_parent.getProperty(i_group.getID(), "metadata.artwork");
						if (i_iart != null)
							p_group.m_parent.setProperty(p_group.getID(), "metadata.artwork", i_iart);
		        	}
	        		i_group.m_parent.remove(p_runnable, i_group);
	        	} else {
	        		try {
	        			i_group.m_parent.rename(i_group, i_key);
	        		} catch (Exception ex) {
	        			if (pStaticTraceImpl.isErrorEnabled())
	        				pStaticTraceImpl.error("MediaLibrary", "Failed to rename group: ", i_group.toString(), ", to: ", i_key, ex);
	        		}
	        	}
			}
		}

		/**
		 * Removal is not recursive: only the documents passed in are taken out of p_group.
		 */
		public pMediaLibrary_FutureTask removeFromGroup(Object m_target, final pMediaDocumentGroup p_group) {
			if (m_target == null)
				return null;

			pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_target, p_group}) {
				public void run() {
					removeFromGroupImpl(getData()[0], (pMediaDocumentGroup)getData()[1]);
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				};
			};
			i_runnable.setTitle(pStringUtil.concat("Remove from group ", p_group.toString(), ": ", m_target.toString()));
			pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
			return i_task;
		}

		public pMediaLibrary_FutureTask removeFromGroup(Object[] m_targets, final pMediaDocumentGroup p_group) {
			if (m_targets == null)
				return null;

			pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_targets, p_group}) {
				public void run() {
					removeFromGroupImpl((Object[])getData()[0], (pMediaDocumentGroup)getData()[1]);
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				};
			};
			i_runnable.setTitle(pStringUtil.concat("Remove from group ", p_group.toString(), ": ", pString.toString(m_targets)));

			pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
			return i_task;
		}

		private void removeFromGroupImpl(Object[] p_docs, pMediaDocumentGroup p_group) {
			if (p_docs != null)
				for (Object i_doc : p_docs)
					removeFromGroupImpl(i_doc, p_group);
		}

		/**
		 * Only documents are removed; groups and other objects passed here are silently ignored,
		 * unlike the copy path, which expands groups for playlists.
		 */
		private void removeFromGroupImpl(Object p_doc, pMediaDocumentGroup p_group) {
			if (p_doc == null)
				return;

			if (p_doc instanceof pMediaDocument) {
				pMediaDocument i_doc = (pMediaDocument)p_doc;
				p_group.removeElement(i_doc);
			}
		}

		/**
		 * Copies groups into a group-group; it returns a task like the other public methods.
		 */
		public pMediaLibrary_FutureTask copyToGroupGroup(Object[] m_targets, final pMediaDocumentGroupGroup p_group) {
			if (m_targets == null)
				return null;

			pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_targets, p_group}) {
				public void run() {
					copyToGroupGroupImpl((Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1]);
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				};
			};
			i_runnable.setTitle(pStringUtil.concat("Copy to group ", p_group.toString(), ": ", pString.toString(m_targets)));

			pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
			return i_task;
		}

		private void copyToGroupGroupImpl(Object[] p_docs, pMediaDocumentGroupGroup p_group) {
			if (p_docs != null)
				for (Object i_doc : p_docs)
					copyToGroupGroupImpl(i_doc, p_group);
		}

		/**
		 * A group is added unless duplicates are disallowed and it is already present. Only a
		 * pGroupPlaylists_Playlist target expands a group-group source into its members, in
		 * getObjectList order without a comparator; nested group-groups recurse further.
		 */
		private void copyToGroupGroupImpl(Object p_doc, pMediaDocumentGroupGroup p_group) {
			if (p_doc == null)
				return;

			if (p_doc instanceof pMediaDocumentGroup) {
				pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc;
				if (!p_group.allowsDuplicates() && p_group.contains(i_doc))
					return;
				p_group.addElement(i_doc);
			}

	        if (p_group instanceof pGroupPlaylists_Playlist && p_doc instanceof pMediaDocumentGroupGroup) {
            	pMediaDocumentGroupGroup i_group = (pMediaDocumentGroupGroup)p_doc;
            	// Copying a group playlist into itself stops here, so it never iterates its own
            	// list while adding to it.
            	if (i_group == p_group)
            		return;
				for (Object i_doc : i_group.getObjectList())
					copyToGroupGroupImpl(i_doc, p_group);
				return;
	        }
		}

		public pMediaLibrary_FutureTask removeFromGroupGroup(Object[] m_targets, final pMediaDocumentGroupGroup p_group) {
			if (m_targets == null)
				return null;

			pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {m_targets, p_group}) {
				public void run() {
					removeFromGroupGroupImpl((Object[])getData()[0], (pMediaDocumentGroupGroup)getData()[1]);
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				};
			};
			i_runnable.setTitle(pStringUtil.concat("Remove from group ", p_group.toString(), ": ", pString.toString(m_targets)));

			pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
			return i_task;
		}

		private void removeFromGroupGroupImpl(Object[] p_docs, pMediaDocumentGroupGroup p_group) {
			if (p_docs != null)
				for (Object i_doc : p_docs)
					removeFromGroupGroupImpl(i_doc, p_group);
		}

		/**
		 * Only groups are removed; anything else passed in is ignored.
		 */
		private void removeFromGroupGroupImpl(Object p_doc, pMediaDocumentGroupGroup p_group) {
			if (p_doc == null)
				return;
			if (p_doc instanceof pMediaDocumentGroup) {
				pMediaDocumentGroup i_doc = (pMediaDocumentGroup)p_doc;
				p_group.removeElement(i_doc);
			}
		}

		/**
		 * Both a null array and an empty one return null without starting a task.
		 */
		public pMediaLibrary_FutureTask markAsPlayed(Object[] p_objects) {
			if (p_objects == null)
				return null;
			if (p_objects.length < 1)
				return null;

			// The RUNNING check and the task start happen while holding the state handler's
			// monitor, so they stay together for any code that also locks it.
			synchronized (m_handler_state) {
				m_handler_state.assertState(pStateHandler.STATE.RUNNING);

				pSwingUtil.pRunnable i_runnable = new pSwingUtil.pRunnable(new Object[] {p_objects}) {
					public void run() {
						// Unlike the other tasks, any Throwable is caught here; the stack trace is
						// printed and the status reads "Library update failed." If an object
						// throws, the remaining objects and the save are skipped.
						try {
							for (Object i_object : (Object[])getData()[0])
								markAsPlayedImpl(i_object);
							pMediaLibrary.this.save();
							pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
						} catch(Throwable ex) {
							ex.printStackTrace();
							pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
						}
					};
				};

				i_runnable.setTitle("Mark as played ".concat(pString.toString(p_objects)));
				pMediaLibrary_FutureTask i_task = m_handler_threads.start(i_runnable, 0);
				return i_task;
			}
		}
	}
}
