/*
 * Declares the media library folder type, the interface shared by the objects it holds, and a
 * document group whose string provider merges one metadata field of all grouped documents into a
 * single '|'-separated value. The public toString gets each document's string from the parent
 * provider, splits it on '|', canonicalizes each token through the metadata type and gathers the
 * distinct ones. The private toString then sorts them, unless the type's switch index is 3, and
 * joins them without adjacent repeats. Per-thread buffers are reused across calls, so no list or
 * builder is allocated per call.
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
import tv.selridor.ptools.util.pObject;
import tv.selridor.swing.util.pSwingUtil;

public class pMediaLibrary extends pFrameworkObject_Folder implements pHasBackup, pMediaLibrary_ObjectImages, pHasSimpleAccessControl, pHasLastModified
{





    /**
     * Contract for items of a pMediaLibrary: access to their library and parent, user permission
     * checks, keyed values through getValue and putValue, and default image files.
     */
    public static interface pMediaLibrary_Object extends pCanRename, pHasChangeSupport, pMediaLibrary_ObjectImages,
                                                         pHasName, pHasSimpleAccessControl, pHasID
    {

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

        public Object getValue(CharSequence p_key);

        public Object putValue(String p_key, Object p_value);

        @Override
        public void updated();

        @Override
        public File getDefaultBackdropFile();

        @Override
        public File getDefaultImageFile();

        @Override
        public File getDefaultPosterFile();

        @Override
        public File getDefaultScreenshotFile();

        @Override
        public File getDefaultBannerFile();

        @Override
        public File[] getDefaultImageFiles();

        public String getType();

    }

    /**
     * A list of pMediaDocument that also acts as a library object, so a group can be named,
     * compared and disposed like a single document.
     */
    public static class pMediaDocumentGroup extends pSwingUtil.pDefaultSimpleList<pMediaDocument> implements pHasID, pMediaLibrary_Object, Comparable<Object>,
                                                                                                             pHasLastModified, pHasName, pObject.pCanDispose
    {

        /**
         * Provider that turns a whole group into one string for the metadata type given to the
         * constructor.
         */
        public static class DEFAULT_PROVIDER_STRING_LIST extends pMediaUtil.pAbstractProvider_String<pMediaDocumentGroup>
        {

            /**
             * Per-thread result list, cleared before each use; its contents only last until the
             * next call on the same thread.
             */
            private static final ThreadLocal<ArrayList<String>> m_data_strings = new ThreadLocal<ArrayList<String>>()
            {

                @Override
                protected ArrayList<String> initialValue()
                {
                    return new ArrayList<String>(32);
                }
            };

            private static final ThreadLocal<StringBuilder> m_data_sbuilder = new ThreadLocal<StringBuilder>()
            {

                @Override
                protected StringBuilder initialValue()
                {
                    return new StringBuilder(256);
                }
            };

            /**
             * One-slot cursor passed to pStringTrimTokenizer.nextToken, which keeps its scan state
             * in slot 0 between calls.
             */
            private static final ThreadLocal<int[]> m_data_parser = new ThreadLocal<int[]>()
            {

                @Override
                protected int[] initialValue()
                {
                    return new int[1];
                }
            };

            public DEFAULT_PROVIDER_STRING_LIST(pMediaUtil.METADATA_TYPE p_type)
            {
                super(p_type);
            }

            /**
             * With switch index 3 duplicates are dropped here, because that type is never sorted
             * later and the adjacent-repeat check in toString(ArrayList) would miss them. Every
             * other type keeps duplicates for the sort to bring together.
             */
            private void add(ArrayList<String> i_results, final String i_token)
            {
                switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[getType().ordinal()])
                {
                default:
                    i_results.add(i_token);
                    break;

                case 3: // this type keeps no duplicates
                    if (!i_results.contains(i_token))
                    {
                        i_results.add(i_token);
                    }
                    break;
                }
            }

            /**
             * Handles an empty group, a single document and several documents separately. A result
             * list is only taken once a second distinct token appears; a lone distinct token is
             * returned directly.
             */
            @Override
            public String toString(final pStringProviders.pMainStringProvider<Object> p_parent, final pMediaDocumentGroup p_object)
            {
                switch (p_object.size())
                {
                case 0:
                    return "";

                default:
                {
                    String i_first = null;
                    String i_previous_value = null;
                    // A single cursor serves every value, which is why it is reset to 0 before
                    // each value is tokenized.
                    final int[] i_data = m_data_parser.get();
                    ArrayList<String> i_results = null;

                    for (final Object i_obj : p_object.getObjectList())
                    {
                        final String i_value = p_parent.toString(i_obj);

                        // Null values and a value equal to the one just handled are skipped, so a
                        // run of documents with the same metadata is tokenized once.
                        if ((i_value != null) && ((i_previous_value == null) || !i_value.equals(i_previous_value)))
                        {
                            String i_token = null;

                            i_data[0] = 0;
                            while ((i_token = pStringTrimTokenizer.nextToken(i_value, '|', i_data)) != null)
                            {
                                i_token = getType().canonicalize(i_token);
                                // While only one distinct token has been seen it is kept in
                                // i_first; a different token moves both into the list and clears
                                // i_first.
                                if (i_results == null)
                                {
                                    if (i_first != null)
                                    {
                                        if (!i_first.equals(i_token))
                                        {
                                            i_results = m_data_strings.get();
                                            i_results.clear();
                                            i_results.add(i_first);
                                            i_results.add(i_token);
                                            i_first = null;
                                        }
                                    }
                                    else
                                    {
                                        i_first = i_token;
                                    }
                                }
                                else
                                {
                                    add(i_results, i_token);
                                }
                            }

                            i_previous_value = i_value;
                        }
                    }

                    // i_first is still set only if every token was equal to it. With all values
                    // null both i_first and i_results stay null, and toString(null) yields "".
                    if (i_first != null)
                    {
                        return i_first;
                    }

                    // Example, if canonicalize leaves the tokens unchanged: values "Drama |
                    // Comedy" and "Comedy" give the list [Drama, Comedy, Comedy]; for types other
                    // than index 3 this becomes "Comedy|Drama".
                    return toString(i_results);
                }

                case 1:
                {
                    // A single document needs no skip check, but a value holding '|' still goes
                    // through tokenizing so that its parts are canonicalized and merged.
                    final String i_value = p_parent.toString(p_object.getObjectList()[0]);

                    if (pString.isValid(i_value))
                    {
                        if (i_value.indexOf('|') >= 0)
                        {
                            String i_first = null;
                            ArrayList<String> i_results = null;
                            String i_token = null;
                            final int[] i_data = m_data_parser.get();

                            i_data[0] = 0;
                            while ((i_token = pStringTrimTokenizer.nextToken(i_value, '|', i_data)) != null)
                            {
                                i_token = getType().canonicalize(i_token);

                                if (i_results == null)
                                {
                                    if (i_first != null)
                                    {
                                        if (!i_first.equals(i_token))
                                        {
                                            i_results = m_data_strings.get();
                                            i_results.clear();
                                            i_results.add(i_first);
                                            i_results.add(i_token);
                                            i_first = null;
                                        }
                                    }
                                    else
                                    {
                                        i_first = i_token;
                                    }
                                }
                                else
                                {
                                    add(i_results, i_token);
                                }
                            }

                            if (i_first != null)
                            {
                                return i_first;
                            }

                            return toString(i_results);
                        }
                    }
                    else
                    {
                        // Values that fail pString.isValid give an empty string rather than a
                        // canonicalized one.
                        return "";
                    }

                    // Reached only for a valid value without '|', which is canonicalized as one
                    // token.
                    return getType().canonicalize(i_value);
                }
                }
            }

            /**
             * Joins the gathered tokens with '|'. A null or empty list gives "" and a single item
             * is returned as it is.
             */
            private String toString(final ArrayList<String> p_list)
            {
                if (p_list == null)
                {
                    return "";
                }

                switch (p_list.size())
                {
                case 0:
                    return "";

                case 1:
                    return p_list.get(0);

                default:
                    switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[getType().ordinal()])
                    {
                    default:
                        // Sorting places equal tokens next to each other, so the loop below drops
                        // every duplicate.
                        Collections.sort(p_list);
                        break;

                    case 3: // keeps the original order
                        break;
                    }

                    final StringBuilder i_sbuilder = m_data_sbuilder.get();

                    // The per-thread builder may still hold text from an earlier call, so it is
                    // emptied first.
                    i_sbuilder.setLength(0);

                    final int i_len = p_list.size();
                    String i_previous = null;

                    for (int i = 0; i < i_len; i++)
                    {
                        final String i_item = p_list.get(i);

                        // Only compares with the previous item, which is enough after the sort or
                        // after add removed duplicates for switch index 3.
                        if ((i_previous == null) || !i_item.equals(i_previous))
                        {
                            if (i_sbuilder.length() > 0)
                            {
                                i_sbuilder.append('|');
                            }

                            i_sbuilder.append(i_item);
                            i_previous = i_item;
                        }
                    }

                    // A new String is returned, so the reused builder can be cleared on the next
                    // call without changing this result.
                    return i_sbuilder.toString();
                }
            }
        }

    }

}
