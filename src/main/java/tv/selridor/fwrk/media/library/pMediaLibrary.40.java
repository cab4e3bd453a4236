/*
 * Builds the display string for a group of media document groups by merging the string values of
 * its members into one '|'-separated list of canonical tokens. The nested provider asks a parent
 * string provider for each member's value, splits it on '|' and canonicalizes each token by the
 * provider's metadata type. It holds a single token until a second distinct one appears, and only
 * then starts a list. The list is sorted and joined with adjacent duplicates dropped, except for
 * one metadata type whose tokens are deduplicated on insertion and keep their order.
 */
package tv.selridor.fwrk.media.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.data.pHasID;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.util.pCanRename;
import tv.selridor.ptools.util.pHasChangeSupport;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified {

    /**
     * Contract shared by items held in a media library: ownership, per-user permission checks, a
     * parent and list identity, key-value metadata and default image files.
     */
    public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages, pHasName, pHasSimpleAccessControl, pHasID {
        public pMediaLibrary getMediaLibrary();
        public boolean userCanRemove();
        public boolean userCanRename();
        public boolean userCanSetMetadata();
        public boolean userCanPlay();
        public String getListID();
        @Override public File getDefaultThumbnailFile();
        public Object getParent();
        public void notityUpdatedInParentList();
        public Object getValue(CharSequence p_key);
        public Object putValue(String p_key, Object p_value);
        @Override public void updated();
        @Override public File getDefaultBackdropFile();
        @Override public File getDefaultImageFile();
        @Override public File getDefaultPosterFile();
        @Override public File getDefaultScreenshotFile();
        @Override public File getDefaultBannerFile();
        @Override public File[] getDefaultImageFiles();
        public String getType();
    }

    /**
     * A list of pMediaDocumentGroup that is itself a library object, so a group of groups can be
     * named, compared and rendered like a single item.
     */
    public static class pMediaDocumentGroupGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocumentGroup> implements Comparable<pMediaDocumentGroupGroup>, pHasID, pMediaLibrary_Object, pHasLastModified, pHasName {
        public static class DEFAULT_PROVIDER_STRING_LIST extends pMediaUtil.pAbstractProvider_String<pMediaDocumentGroupGroup> {
            /**
             * Per-thread scratch storage lets each call reuse buffers without locking. The list is
             * cleared before it is filled and the builder is truncated before use, so leftovers
             * from an earlier call on the same thread are discarded.
             */
            private final static ThreadLocal<ArrayList<String>> m_data_strings = new ThreadLocal<ArrayList<String>>() { @Override protected ArrayList<String> initialValue() { return new ArrayList<String>(32); } };
            private final static ThreadLocal<StringBuilder> m_data_sbuilder = new ThreadLocal<StringBuilder>() { @Override protected StringBuilder initialValue() { return new StringBuilder(256); } };
            /**
             * One-element holder for the tokenizer's read position in the current value; it is
             * reset to 0 before each value is scanned.
             */
            private final static ThreadLocal<int[]> m_data_parser = new ThreadLocal<int[]>() { @Override protected int[] initialValue() { return new int[1]; } };

            public DEFAULT_PROVIDER_STRING_LIST(pMediaUtil.METADATA_TYPE p_type) { super(p_type); }

            /**
             * Appends a token to the merged list. For every type but the one mapped to case 3,
             * duplicates are kept here and removed later by sorting and the adjacent-duplicate
             * check in the joining method.
             */
            private void add(ArrayList<String> i_results, String i_token) {
                // one metadata type keeps each token only once
                switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[getType().ordinal()]) {
                    default: i_results.add(i_token); break;
                    case 3: if (!i_results.contains(i_token)) { i_results.add(i_token); } break;
                }
            }

            /**
             * Returns "" for an empty group. When only one distinct token remains after
             * canonicalization it is returned as is, so "a|a" gives "a" without building a list.
             */
            @Override public String toString(pStringProviders.pMainStringProvider<Object> p_parent, pMediaDocumentGroupGroup p_object) {
                switch (p_object.size()) {
                    case 0: return "";
                    case 1: {
                        var i_value = p_parent.toString(p_object.getObjectList()[0]);
                        // For a single member, an invalid value yields "", and a value with no '|'
                        // is canonicalized and returned directly.
                        if (pString.isValid(i_value)) {
                            if (i_value.indexOf('|') >= 0) {
                                String i_first = null;
                                ArrayList<String> i_results = null;
                                String i_token = null; int[] i_data = m_data_parser.get(); i_data[0] = 0;
                                while ((i_token = pStringTrimTokenizer.nextToken(i_value, '|', i_data)) != null) {
                                    i_token = getType().canonicalize(i_token);
                                    // Once a list exists, every further token goes through add.
                                    // Until then i_first holds the only token seen; a repeat of it
                                    // is ignored, and the first different token starts the list
                                    // with both.
                                    if (i_results != null) { add(i_results, i_token); continue; }
                                    if (i_first != null) {
                                        if (!i_first.equals(i_token)) {
                                            i_results = m_data_strings.get(); i_results.clear();
                                            i_results.add(i_first); i_results.add(i_token);
                                            i_first = null;
                                        }
                                        continue;
                                    }
                                    i_first = i_token;
                                }
                                // If tokens were found but all were equal, i_first is the answer;
                                // if the value held no tokens, i_results is still null and the
                                // result is "".
                                if (i_first != null) { return i_first; }
                                return toString(i_results);
                            }
                            return getType().canonicalize(i_value);
                        }
                        return "";
                    }
                    default: {
                        var i_first = (String)null;
                        var i_previous_value = (String)null;
                        var i_data = m_data_parser.get();
                        var i_results = (ArrayList<String>)null;
                        for (var i_obj: p_object.getObjectList()) {
                            var i_value = p_parent.toString(i_obj);
                            // Null values are skipped, and a value equal to the one just processed
                            // is not tokenized again, since it could only add tokens already
                            // present; this catches runs of equal neighbours, not repeats further
                            // apart.
                            if ((i_value != null) && ((i_previous_value == null) || !i_value.equals(i_previous_value))) {
                                // The tokenizer position is reset for each new value while i_first
                                // and i_results carry over, so the tokens of all members merge
                                // into one result. Example, with tokens that canonicalize to
                                // themselves: values "b|a" and "a|c" give the list [b, a, a, c],
                                // joined as "a|b|c", or "b|a|c" for the type mapped to case 3.
                                var i_token = (String)null; i_data[0] = 0;
                                while ((i_token = pStringTrimTokenizer.nextToken(i_value, '|', i_data)) != null) {
                                    i_token = getType().canonicalize(i_token);
                                    if (i_results != null) { add(i_results, i_token); continue; }
                                    if (i_first != null) {
                                        if (!i_first.equals(i_token)) {
                                            i_results = m_data_strings.get(); i_results.clear();
                                            i_results.add(i_first); i_results.add(i_token);
                                            i_first = null;
                                        }
                                        continue;
                                    }
                                    i_first = i_token;
                                }
                                i_previous_value = i_value;
                            }
                        }
                        if (i_first != null) { return i_first; }
                        return toString(i_results);
                    }
                }
            }

            private String toString(ArrayList<String> p_list) {
                // A null list means no token was collected.
                if (p_list == null) { return ""; }
                switch (p_list.size()) {
                    case 0: return "";
                    case 1: return p_list.get(0);
                    default:
                        // Sorting brings equal tokens together so the adjacent check below removes
                        // all duplicates. The type mapped to case 3 skips sorting because add
                        // already kept its tokens unique, so they stay in first-seen order.
                        switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[getType().ordinal()]) {
                            default: Collections.sort(p_list); break;
                            case 3:
                                break;
                        }
                        var i_sbuilder = m_data_sbuilder.get(); i_sbuilder.setLength(0);
                        var i_len = p_list.size();
                        var i_previous = (String)null;
                        for (var i = 0; i < i_len; i++) {
                            var i_item = p_list.get(i);
                            // Skips an item equal to the one before it; the separator is written
                            // before every kept item except the first.
                            if ((i_previous == null) || !i_item.equals(i_previous)) {
                                if (i_sbuilder.length() > 0) { i_sbuilder.append('|'); }
                                i_sbuilder.append(i_item);
                                i_previous = i_item;
                            }
                        }
                        return i_sbuilder.toString();
                }
            }
        }
    }
}
