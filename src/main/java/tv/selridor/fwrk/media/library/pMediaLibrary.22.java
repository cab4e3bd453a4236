/*
 * Removes chosen values from a pipe-separated metadata field on media documents and document
 * groups in the background, then saves the library and reports the outcome as a "notify.status"
 * property change. pRunnable_RemoveValueFromMetadata.run reads its inputs from data slots, passes
 * each target to removeValueFromMetadataImpl and calls save once after all targets. For a group,
 * the new value is worked out from the group's own field and then written to every pMediaDocument
 * it contains, so those members end up sharing one value.
 */
package tv.selridor.fwrk.media.library;

import java.util.ArrayList;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pHasLastModified;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages,
        pHasSimpleAccessControl, pHasLastModified {

    /**
     * Holds the runnable for metadata edits; it is an inner class, so its code reaches the
     * enclosing library through pMediaLibrary.this.
     */
    private class pHandler_SetMetadata {

        /**
         * Expects three data slots set before run: slot 0 an Object[] of targets, slot 1 the
         * METADATA_TYPE, slot 2 an Object[] of values to remove.
         */
        protected class pRunnable_RemoveValueFromMetadata extends
                pRunnable_MediaLibrary {

            @Override
            public void run() {
                // Any Throwable here, including a failed cast of a data slot, skips the save and
                // sends "Library update failed." instead.
                try {
                    Object[] p_docs = (Object[]) getData(0);
                    pMediaUtil.METADATA_TYPE p_type = (pMediaUtil.METADATA_TYPE) getData(1);
                    Object[] p_values = (Object[]) getData(2);

                    // A null target array still reaches save and the success message, with nothing
                    // changed.
                    if (p_docs != null) {
                        for (Object i_doc : p_docs) {
                            removeValueFromMetadataImpl(i_doc, p_type,
                                    p_values);
                        }
                    }

                    // Saving once here, after the loop, keeps all edits of one call in one write.
                    pMediaLibrary.this.save();
                    pMediaLibrary.this.firePropertyChange("notify.status", null,
                            "Library update completed.");
                } catch (Throwable ex) {
                    if (pStaticTraceImpl.isErrorEnabled()) {
                        pStaticTraceImpl.error("MediaLibrary",
                                "Failed to remove value from metadata...", ex);
                    }
                    pMediaLibrary.this.firePropertyChange("notify.status", null,
                            "Library update failed.");
                }
            }

            /**
             * Null targets and objects that are neither pMediaDocument nor pMediaGroup are
             * ignored; the two instanceof checks are independent, so an object matching both is
             * handled by both branches.
             */
            private void removeValueFromMetadataImpl(Object p_doc,
                    pMediaUtil.METADATA_TYPE p_type, Object[] p_values) {
                if (p_doc == null)
                    return;
                if (p_doc instanceof pMediaDocument) {
                    pMediaDocument i_doc = (pMediaDocument) p_doc;

                    String p_value = null;
                    // Only the listed cases take the removal path; any other type leaves p_value
                    // null, which is then stored and fired as an empty string.
                    switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[p_type.ordinal()]) {
                    case 3:
                    case 15:
                    case 27:
                    case 42:
                    case 56:
                    case 87: {
                        ArrayList<String> i_result = new ArrayList<String>();

                        String i_ovalue = i_doc.m_data_parent_list
                                .getProperty(i_doc.getID(),
                                        p_type.getLibraryName());
                        // -- parse split..
                        String i_genre = null;
                        // The same one-element array goes to every nextToken call, so the
                        // tokenizer state lives in it from one call to the next.
                        int[] i_data = new int[1];
                        while ((i_genre = pStringTrimTokenizer.nextToken(
                                i_ovalue, '|', i_data)) != null) {
                            // UNKNOWN entries and repeats are dropped while parsing, so
                            // "Rock|Jazz|Rock" becomes [Rock, Jazz].
                            if (!i_genre.equals(pMediaUtil.UNKNOWN)
                                    && !i_result.contains(i_genre)) {
                                i_result.add(i_genre);
                            }
                        }

                        // A null p_values array throws here; run catches it and reports failure.
                        for (Object i_value : p_values) {
                            String i_svalue = null;
                            // Groups are matched by their name; any other value by toString.
                            // Removing "Jazz" from [Rock, Jazz] leaves [Rock], stored as "Rock".
                            if (i_value instanceof pMediaDocumentGroup) {
                                i_svalue = ((pMediaDocumentGroup) i_value)
                                        .getName();
                            } else if (i_value != null)
                                i_svalue = i_value.toString();
                            if (pString.isValid(i_svalue)) {
                                if (!i_svalue.equals(pMediaUtil.UNKNOWN)) {
                                    if (i_result.contains(i_svalue))
                                        i_result.remove(i_svalue);
                                }
                            }
                        }

                        // The remaining entries are joined with "|" again; pMediaUtil.UNKNOWN is
                        // passed as the alternative when nothing valid is left.
                        p_value = pString.selectValid(
                                pString.format(i_result, "|"),
                                pMediaUtil.UNKNOWN);
                    }
                        break;
                    }

                    // The same value is written under both the library name and the type ID, so
                    // lookups by either key agree.
                    i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                            p_type.getLibraryName(), p_value);
                    i_doc.m_data_parent_list.setProperty(i_doc.getID(),
                            p_type.getID(), p_value);
                    i_doc.changeMetadata(p_type, p_value);
                    // Marking the document updated in its list's media collection before firing
                    // the change means listeners see the stored state.
                    i_doc.m_data_parent_list.m_medias.updated(i_doc);
                    i_doc.firePropertyChange(p_type.getID(), null, p_value == null ? ""
                            : p_value);
                }

                if (p_doc instanceof pMediaDocumentGroup) {
                    pMediaDocumentGroup i_group = (pMediaDocumentGroup) p_doc;

                    String p_value = null;
                    // This switch has the same cases as the document switch above.
                    switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[p_type.ordinal()]) {
                    case 3:
                    case 15:
                    case 27:
                    case 42:
                    case 56:
                    case 87: {
                        ArrayList<String> i_result = new ArrayList<String>();

                        // Unlike a document, the group's current value comes from the default
                        // string provider for this field, not from the parent list's properties.
                        String i_ovalue = pStringProviders
                                .getDefaultInstance(p_type.getLibraryName(),
                                        false).toString(i_group);
                        // -- parse split..
                        String i_genre = null;
                        int[] i_data = new int[1];
                        while ((i_genre = pStringTrimTokenizer.nextToken(
                                i_ovalue, '|', i_data)) != null) {
                            if (!i_genre.equals(pMediaUtil.UNKNOWN)
                                    && !i_result.contains(i_genre)) {
                                i_result.add(i_genre);
                            }
                        }

                        for (Object i_value : p_values) {
                            String i_svalue = null;
                            // In this branch values are matched by name only when they are
                            // pMediaDocumentGroupGroup; other values use toString.
                            if (i_value instanceof pMediaDocumentGroupGroup) {
                                i_svalue = ((pMediaDocumentGroupGroup) i_value)
                                        .getName();
                            } else if (i_value != null)
                                i_svalue = i_value.toString();
                            if (pString.isValid(i_svalue)) {
                                if (!i_svalue.equals(pMediaUtil.UNKNOWN)) {
                                    if (i_result.contains(i_svalue))
                                        i_result.remove(i_svalue);
                                }
                            }
                        }

                        p_value = pString.selectValid(
                                pString.format(i_result, "|"),
                                pMediaUtil.UNKNOWN);
                    }
                        break;
                    }

                    // The single result is copied to each document member; members that are not
                    // pMediaDocument are skipped.
                    for (Object i_object : i_group.values()) {
                        if (i_object instanceof pMediaDocument) {
                            pMediaDocument i_doc = (pMediaDocument) i_object;

                            i_doc.m_data_parent_list.setProperty(
                                    i_doc.getID(), p_type.getLibraryName(),
                                    p_value);
                            i_doc.m_data_parent_list.setProperty(
                                    i_doc.getID(), p_type.getID(), p_value);
                            i_doc.changeMetadata(p_type, p_value);
                            i_doc.m_data_parent_list.m_medias.updated(i_doc);
                            i_doc.firePropertyChange(p_type.getID(), null, p_value == null ? ""
                                    : p_value);
                        }
                    }

                    // The group itself is marked updated in its parent's collection after all its
                    // members.
                    i_group.m_parent.m_medias.updated(i_group);
                    i_group.firePropertyChange(p_type.getID(), null, p_value == null ? ""
                            : p_value);
                }
            }
        }

    }

}
