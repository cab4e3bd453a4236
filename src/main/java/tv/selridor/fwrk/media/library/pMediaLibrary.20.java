package tv.selridor.fwrk.media.library;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pBaseSimpleList;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

	private class pHandler_SetMetadata {
		private class pRunnable_SetMetadata_Multiple extends pRunnable_SetMetadata {
			public pRunnable_SetMetadata_Multiple(String p_username, Object[] m_targets, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
				super(p_username, m_targets, p_values, p_rename, p_replace, p_addvalues);
				this.setTitle("Change metadata for ".concat(pString.toString(m_targets)));
			}

			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				// Reads the five data slots as targets, values, rename target, replace flag and
				// add-values flag; a null in either flag slot throws on unboxing.
				Object[] p_docs = (Object[])this.getData()[0];
				Map<String, Object> p_values = (Map<String, Object>)this.getData()[1];
				File p_rename = (File)this.getData()[2];
				boolean p_replace = (Boolean)this.getData(3);
				boolean p_addvalues = (boolean)this.getData()[4];

				if (p_docs != null) {
					for (Object i_doc : p_docs) {
						// The checks are not exclusive, so an object matching several types is
						// changed once per match; rename and replace only reach plain documents.
						if (i_doc instanceof pMediaDocument) changeMetadataImpl(this, (pMediaDocument)i_doc, p_values, p_rename, p_replace, p_addvalues);
						if (i_doc instanceof pMediaDocumentGroup) changeMetadataImpl(this, (pMediaDocumentGroup)i_doc, p_values, p_addvalues);
						if (i_doc instanceof pMediaDocumentGroupGroup) changeMetadataImpl(this, (pMediaDocumentGroupGroup)i_doc, p_values, p_addvalues);
					}
				}

				// Saving and the status notice happen even when the target array is null.
				pMediaLibrary.this.save();
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
			}
		}

		private class pRunnable_SetMetadata_Recursive extends pRunnable_SetMetadata {
			public pRunnable_SetMetadata_Recursive(String p_username, pMediaDocumentGroup p_group, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
				super(p_username, p_group, p_values, p_rename, p_replace, p_addvalues);
				this.setTitle("Change metadata for ".concat(p_group.toString()));
			}

			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				pMediaDocumentGroup p_group = (pMediaDocumentGroup)this.getData()[0];
				Map<String, Object> p_values = (Map<String, Object>)this.getData()[1];
				File p_rename = (File)this.getData()[2];
				boolean p_replace = (Boolean)this.getData(3);
				boolean p_addvalues = (boolean)this.getData()[4];
				// Walks the tree depth-first: a group's own documents are changed before any child
				// group, and only children that are pMediaDocumentGroup are visited.
				this.run(p_group, p_values, p_rename, p_replace, p_addvalues);
				pMediaLibrary.this.save();
				pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
			}
			private void run(pMediaDocumentGroup p_group, Map<String, Object> p_values, File p_rename, boolean p_replace, boolean p_addvalues) {
				for (Object i_doc : p_group.getObjectList()) {
					if (i_doc instanceof pMediaDocument) changeMetadataImpl(this, (pMediaDocument)i_doc, p_values, p_rename, p_replace, p_addvalues);
				}
				pBaseSimpleList i_list = p_group.getChildren();
				if (i_list != null) {
					for (Object i_group : i_list.getObjectList()) {
						if (i_group instanceof pMediaDocumentGroup) this.run((pMediaDocumentGroup)i_group, p_values, p_rename, p_replace, p_addvalues);
					}
				}
			}
		}
		private class pRunnable_AddValueToMetadata extends pRunnable_MediaLibrary {
			public pRunnable_AddValueToMetadata(Object[] m_targets, pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
				// Data slots: 0 targets, 1 metadata type, 2 values to add.
				super(null, null, new Object[] { m_targets, p_type, p_values });
				this.setTitle("Change metadata for ".concat(pString.toString(m_targets)));
			}

			@Override
			public void run() {
				// Any Throwable ends the batch with a failure notice; targets handled before it
				// stay changed but are not saved here.
				try {
					Object[] p_docs = (Object[])this.getData(0);
					pMediaUtil.METADATA_TYPE p_type = (pMediaUtil.METADATA_TYPE)this.getData(1);
					Object[] p_values = (Object[])this.getData(2);
					if (p_docs != null) {
						for (Object i_doc : p_docs) {
							this.addValueToMetadataImpl(i_doc, p_type, p_values);
						}
					}
					pMediaLibrary.this.save();
					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update completed.");
				}
				catch (Throwable ex) {
					if (pStaticTraceImpl.isErrorEnabled()) {
						pStaticTraceImpl.error("MediaLibrary", "Failed to add value to metadata...", ex);
					}

					pMediaLibrary.this.firePropertyChange("notify.status", null, "Library update failed.");
				}
			}

			private void addValueToMetadataImpl(Object p_doc, pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
				// Null entries in the target array are skipped.
				if (p_doc == null) return;
				if (p_doc instanceof pMediaDocument) {
					pMediaDocument i_doc = (pMediaDocument)p_doc;
					String p_value;
					// Multi-valued types get the new values merged into their '|'-separated list; other types are cleared
					switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[p_type.ordinal()]) {
						case 3:
						case 15:
						case 27:
						case 42:
						case 56:
						case 87: {
							// Merges old and new values in order without duplicates and drops
							// UNKNOWN. For example, "Rock|Pop" plus {"Pop", "Jazz"} gives
							// "Rock|Pop|Jazz". When nothing remains, selectValid picks
							// pMediaUtil.UNKNOWN instead.
							ArrayList<String> i_result = new ArrayList<String>();
							String i_ovalue = i_doc.m_data_parent_list.getProperty(i_doc.getID(), p_type.getLibraryName());

							String i_genre = null;
							int[] i_data = new int[1];
							while ((i_genre = pStringTrimTokenizer.nextToken(i_ovalue, '|', i_data)) != null) {
								if (i_genre.equals(pMediaUtil.UNKNOWN)) continue;
								if (i_result.contains(i_genre)) continue;
								i_result.add(i_genre);
							}

							for (Object i_value : p_values) {
								String i_svalue = null;
								// A group given as a value contributes its name, not its toString.
								if (i_value instanceof pMediaDocumentGroup) i_svalue = ((pMediaDocumentGroup)i_value).getName();
								else if (i_value != null) i_svalue = i_value.toString();
								if (!pString.isValid(i_svalue)) continue;
								if (i_svalue.equals(pMediaUtil.UNKNOWN)) continue;
								if (i_result.contains(i_svalue)) continue;
								i_result.add(i_svalue);
							}
							p_value = pString.selectValid(pString.format(i_result, "|"), pMediaUtil.UNKNOWN);

							break;
						}
						default: {
							p_value = null;
							break;
						}
					}
					// The value is stored under both the library name and the type ID, and the two
					// keys must stay equal.
					i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getLibraryName(), p_value);
					i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getID(), p_value);
					// Listeners hear of the library update before the document and its list
					// change. A null value is sent to document listeners as "".
					pMediaLibrary.this.firePropertyChange(p_type.getUpdateID(), null, i_doc);
					i_doc.changeMetadata(p_type, p_value);
					i_doc.m_data_parent_list.m_medias.updated(i_doc);
					i_doc.firePropertyChange(p_type.getID(), null, ((p_value == null) ? "" : p_value));
				}
				if (p_doc instanceof pMediaDocumentGroup) {
					pMediaDocumentGroup i_group = (pMediaDocumentGroup)p_doc;
					String p_value;
					// Same cases as for a single document except 15, which falls to the default
					// here and clears the value on every document in the group.
					switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[p_type.ordinal()]) {
						case 3:
						case 27:
						case 42:
						case 56:
						case 87: {
							ArrayList<String> i_result = new ArrayList<String>();
							// The current value is read through the type's string provider for the
							// group, not from one document's stored property.
							String i_ovalue = pStringProviders.getDefaultInstance(p_type.getLibraryName(), false).toString(i_group);

							String i_genre = null;
							int[] i_data = new int[1];
							while ((i_genre = pStringTrimTokenizer.nextToken(i_ovalue, '|', i_data)) != null) {
								if (i_genre.equals(pMediaUtil.UNKNOWN)) continue;
								if (i_result.contains(i_genre)) continue;
								i_result.add(i_genre);
							}

							for (Object i_value : p_values) {
								String i_svalue = null;
								if (i_value instanceof pMediaDocumentGroupGroup) i_svalue = ((pMediaDocumentGroupGroup)i_value).getName();
								else if (i_value != null) i_svalue = i_value.toString();
								if (!pString.isValid(i_svalue)) continue;
								if (i_svalue.equals(pMediaUtil.UNKNOWN)) continue;
								if (i_result.contains(i_svalue)) continue;
								i_result.add(i_svalue);
							}
							p_value = pString.selectValid(pString.format(i_result, "|"), pMediaUtil.UNKNOWN);

							break;
						}
						default: {
							p_value = null;
							break;
						}
					}
					// Only documents held directly in the group get the merged value; child groups
					// are not visited.
					for (Object i_object : i_group.values()) {
						if (i_object instanceof pMediaDocument) {
							pMediaDocument i_doc = (pMediaDocument)i_object;
							i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getLibraryName(), p_value);
							i_doc.m_data_parent_list.setProperty(i_doc.getID(), p_type.getID(), p_value);
							pMediaLibrary.this.firePropertyChange(p_type.getUpdateID(), null, i_doc);
							i_doc.changeMetadata(p_type, p_value);
							i_doc.m_data_parent_list.m_medias.updated(i_doc);
							i_doc.firePropertyChange(p_type.getID(), null, ((p_value == null) ? "" : p_value));
						}
					}
					// The group and its parent list are notified once, after all member documents
					// are updated.
					i_group.m_parent.m_medias.updated(i_group);
					i_group.firePropertyChange(p_type.getID(), null, ((p_value == null) ? "" : p_value));
				}
			}
		}
	}
}
