/*
 * Serves media-library metadata over HTTP as JSON. A metadata action builds a flat "values" array
 * of alternating name and value entries for a document, a group, a group of groups or a plain
 * file, and it can also attach artwork as data URLs. The document and group-of-groups variants of
 * getJSONValues each walk every metadata type twice, first for the regular value and then for the
 * async value. They then add extra keys and paired name tables, plus a shortcut URL and a duration
 * for documents. Each variant opens its "values" array on the caller's pJSONObjectBuilder and
 * closes it before returning, and a request for the action is passed on to handleAdminOrOwner.
 */
package tv.selridor.fwrk.media.library;

import java.awt.Dimension;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Objects;
import tv.selridor.fwrk.document.file.pURLFileDocumentType;
import tv.selridor.fwrk.document.pImageDocument;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pUserRatings;
import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.io.util.pInputStreamUtil;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Request;
import tv.selridor.ptools.net.http.server.pHTTPMessage_Response;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pHasName;
import tv.selridor.ptools.util.pObjectProviders;
import tv.selridor.ptools.util.pSimpleList;

/**
 * Outer framework object that holds the view request handler and its metadata action.
 */
public class pMediaLibraryHTTPViewer extends pFrameworkObject {

    /**
     * Handler for view requests; the nested action below produces the metadata JSON.
     */
    static class pHTTPRequest_Handler_View extends pHTTPRequest_Handler {

        /**
         * Metadata action; its static getJSONValues variants need no instance, while handle routes
         * the request through handleAdminOrOwner.
         */
        private static class pHTTPRequest_Handler_Action_GetMetadata extends pHTTPRequest_Handler_Action {
            /**
             * Extra keys read straight from the document or group and emitted under their
             * underscore form, so metadata.library.owner becomes metadata_library_owner; only
             * non-empty values appear.
             */
            private static final String[] MEDIA_OTHER_KEYS = {"metadata.library.owner", "metadata.library.private", "metadata.library.title.sort", "create.metadata.group"};
            /**
             * Pairs of provider key and output name: even slots hold the dotted key passed to the
             * string provider, and odd slots hold the same key with dots turned into underscores,
             * used as the JSON name. The loop that reads it steps by two, so the array length must
             * stay even.
             */
            public static final String[] OTHER_KEYS = {"metadata.orientation.exif", "metadata.orientation.exif".replace('.', '_'), "metadata.right.usage.terms", "metadata.right.usage.terms".replace('.', '_')};

            /**
             * Adds artwork for a file, trying sources in order: a multi-artwork provider, emitted
             * as an "artworks" array of data URLs, then a single-artwork provider that may yield
             * bytes, a stream or a file, then the library's artwork file. The first source that
             * yields something ends the method, and a read failure in either try block is printed
             * and ends it without trying later sources.
             */
            private void addArtwork(pJSONObjectBuilder i_result, File i_file) {
                Object i_artworks = pObjectProviders.getDefaultInstance("metadata.artworks").toObject(i_file);

                // An empty array or list counts as no artworks, so the single-artwork path is
                // tried instead of an empty array being emitted.
                if (i_artworks instanceof Object[] && ((Object[]) i_artworks).length < 1)
                    i_artworks = null;
                if (i_artworks instanceof pSimpleList && ((pSimpleList) i_artworks).size() < 1)
                    i_artworks = null;
                // A non-empty collection always ends the method here, even when none of its
                // entries is a pImageDocument; in that case the array is written with no objects.
                if (i_artworks instanceof Object[] || i_artworks instanceof pSimpleList) {
                    i_result.addArray("artworks");
                    // Entries that are not pImageDocument are skipped, so the array may hold fewer
                    // objects than the collection.
                    for (Object i_obj : i_artworks instanceof Object[] ? (Object[]) i_artworks : ((pSimpleList) i_artworks).getObjectList())
                        if (i_obj instanceof pImageDocument) {
                            i_result.addArrayObject();
                            i_result.addMember("uri", ((pImageDocument) i_obj).toDataURL());
                            i_result.closeObject();
                        }
                    i_result.closeArray();
                    return;
                }
                // Reached only when no non-empty artworks collection was found.
                Object i_art = pObjectProviders.getDefaultInstance("metadata.artwork").toObject(i_file); 
                if (i_art != null)
                    try {
                        // The image document is created for the media file, not for the artwork,
                        // and only its content is replaced with the artwork bytes.
                        if (i_art instanceof byte[]) {
                            pImageDocument i_doc = new pImageDocument(i_file);
                            i_doc.setContent((byte[]) i_art);
                            addSingleArwork(i_result, i_doc);
                            return;
                        }
                        if (i_art instanceof InputStream) {
                            pImageDocument i_doc = new pImageDocument(i_file);
                            i_doc.setContent(pInputStreamUtil.readBytes((InputStream) i_art));
                            addSingleArwork(i_result, i_doc);
                            return;
                        }
                        // A File result is used only if it exists; otherwise, as with any other
                        // result type, control falls through to the library artwork file.
                        if (i_art instanceof File && pUnix.testFileExists((File) i_art)) {
                            pImageDocument i_doc = new pImageDocument(i_file);
                            i_doc.setContent(pUnix.readFile((File) i_art));
                            addSingleArwork(i_result, i_doc);
                            return;
                        }
                    } catch (Exception ex) {
                        // A failure stops the search here, so the library artwork file below is
                        // not tried.
                        ex.printStackTrace();
                        return;
                    }
                // Last fallback; if it returns null, nothing is added to the result.
                File i_artf = pMediaLibrary.getArtworkFile(i_file);
                if (i_artf != null)
                    try {
                        pImageDocument i_doc = new pImageDocument(i_file);
                        i_doc.setContent(pUnix.readFile(i_artf));
                        addSingleArwork(i_result, i_doc);
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
            }

            /**
             * Returns the trimmed stored value of a metadata type, read from the document when one
             * is given and from the group otherwise. With p_all set, an empty stored value is
             * replaced by the type's default string provider applied to the same object; that
             * result is trimmed only when valid, and otherwise returned as the provider gave it.
             * With p_all false, a blank stored title comes back as an empty string and the caller
             * skips it.
             */
            private static String getValue(pMediaUtil.METADATA_TYPE i_type, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, boolean p_all) {
                String i_value = pString.valueOf(p_document != null ? p_document.getValue(i_type.getID()) : p_group.getValue(i_type.getID()), "").trim();
                if (p_all && !pString.isValid(i_value)) {
                    i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_document != null ? p_document : p_group);
                    if (pString.isValid(i_value))
                        i_value = i_value.trim();
                }
                return i_value;
            }

            /**
             * Same lookup for a group of groups, which has no document level to prefer.
             */
            private static String getValue(pMediaUtil.METADATA_TYPE i_type, pMediaLibrary.pMediaDocumentGroupGroup p_group, boolean p_all) {
                String i_value = pString.valueOf(p_group.getValue(i_type.getID()), "").trim();
                if (p_all && !pString.isValid(i_value)) {
                    i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_group);
                    if (pString.isValid(i_value))
                        i_value = i_value.trim();
                }
                return i_value;
            }

            /**
             * Fills the "values" array for a document, or for its group when p_document is null.
             * Regular values come first, then async values, the fixed extra keys, a shortcut URL,
             * the paired names and the duration. p_username is used only for the user rating, and
             * p_all controls the provider fallback in getValue.
             */
            public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, boolean p_all) {
                i_result.addArray("values");
                // Groups that carry a name put it first, as the entry "name" followed by the name
                // itself.
                if (p_group instanceof pHasName) {
                    i_result.addArrayValue("name");
                    i_result.addArrayValue(((pHasName) p_group).getName());
                }
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_value = null;
                    // The switch picks how each type's value is found: one case always asks the
                    // default string provider, one reads the requesting user's rating and needs a
                    // document, one uses only the stored value with no fallback, and all other
                    // types go through getValue.
                    switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()]) {
                        case 69:
                            i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_document != null ? p_document : p_group);
                            if (pString.isValid(i_value))
                                i_value = i_value.trim();
                            break;
                        case 75:
                            // Without a document there is no rating, so the value stays null and
                            // the type is left out.
                            if (p_document != null)
                                i_value = pUserRatings.canonicalize(p_document.getUserRating(p_username));
                            break;
                        case 110:
                            i_value = pString.valueOf(p_document != null ? p_document.getValue(i_type.getID()) : p_group.getValue(i_type.getID()), "").trim();
                            break;
                        default:
                            i_value = getValue(i_type, p_group, p_document, p_all);

                    }
                    // Each written value is preceded by its type's underscore ID, which keeps the
                    // array as alternating name and value entries.
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getUnderscoreID());
                        switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()]) {
                            // The description is looked up through getValue with the same p_all,
                            // so a provider-derived description can also match.
                            case 30:
                                // a value equal to the description is sent as a reference to it
                                if (pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_document, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            default:
                                i_result.addArrayValue(i_value);
                        }
                    }
                }

                // Second pass over the same types for async values, read directly by async ID and
                // trimmed, with no provider fallback; only non-empty values are written, under the
                // async underscore ID.
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_value = pString.valueOf(p_document != null ? p_document.getValue(i_type.getAsyncID()) : p_group.getValue(i_type.getAsyncID()), "").trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getAsyncUnderscoreID());
                        switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()]) {
                            case 29:
                                // The reference marker is 30 characters long, so only values
                                // longer than that are replaced; a 20-character value that matches
                                // is still sent in full. In this case the async value is compared
                                // with the regular value of its own type.
                                if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(i_type, p_group, p_document, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            // Here the async value is compared with the description, as in the
                            // first pass.
                            case 30:
                                if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_document, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            default:
                                i_result.addArrayValue(i_value);
                        }
                    }
                }
                // These keys bypass providers, and the null default means absent values are simply
                // skipped.
                for (String i_key : MEDIA_OTHER_KEYS) {
                    String i_value = pString.valueOf(p_document != null ? p_document.getValue(i_key) : p_group.getValue(i_key), null);
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_key.replace('.', '_'));
                        i_result.addArrayValue(i_value);
                    }
                }
                if (p_document != null) {
                    File i_file = p_document.getResolvedFile();
                    // Only resolved files that the URL file document type accepts are read as
                    // internet shortcuts, and the URL is added only when one is returned.
                    if (i_file != null && pURLFileDocumentType.getDefaultInstance().accept(i_file)) {
                        URL i_url = tv.selridor.ptools.util.pURLUtil.getInternetShortcutFileURL(i_file);
                        if (i_url != null) {
                            i_result.addArrayValue("url");
                            i_result.addArrayValue(i_url.toString());
                        }
                    }
                }
                // MNAME_PRES holds pairs of lookup key and output name, so the loop steps by two
                // and writes the second item of each pair as the name.
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i+=2) {
                    String i_key = pMediaLibraryConstants.MNAME_PRES[i];
                    String i_value = Objects.toString((p_document != null ? p_document.getValue(i_key) : p_group.getValue(i_key)),"").trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(pMediaLibraryConstants.MNAME_PRES[i+1]);
                        i_result.addArrayValue(i_value);
                    }
                }
                // The duration is written in milliseconds under "ms", only for documents whose
                // metadata has one.
                if (p_document != null) {
                    pDuration i_duration = p_document.getMetadata().getDuration();
                    if (i_duration != null) {
                        i_result.addArrayValue("ms");
                        i_result.addArrayValue(i_duration.getMilliseconds());
                    }
                }
                // Closing here returns the builder to the level at which the array was opened.
                i_result.closeArray();
            }

            /**
             * Group-of-groups variant: the same two passes as the document version, but with no
             * document, no user rating and fewer extra keys.
             */
            public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, pMediaLibrary.pMediaDocumentGroupGroup p_group, boolean p_all) {
                i_result.addArray("values");
                if (p_group instanceof pHasName) {
                    i_result.addArrayValue("name");
                    i_result.addArrayValue(((pHasName) p_group).getName());
                }
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_value = null;
                    switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()]) {
                        case 69:
                            i_value = pStringProviders.getDefaultInstance(i_type.getID(), false).toString(p_group);
                            if (pString.isValid(i_value))
                                i_value = i_value.trim();
                            break;
                        // This variant has no rating source, so the type is always left out.
                        case 75:
                            break;
                        case 110:
                            i_value = pString.valueOf(p_group.getValue(i_type.getID()), "").trim();
                            break;
                        default:
                            i_value = getValue(i_type, p_group, p_all);

                    }
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getUnderscoreID());
                        switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()]) {
                            case 30:
                                if (pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            default:
                                i_result.addArrayValue(i_value);
                        }
                    }
                }
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_value = pString.valueOf(p_group.getValue(i_type.getAsyncID()), "").trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(i_type.getAsyncUnderscoreID());
                        switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()]) {
                            case 29:
                                if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(i_type, p_group, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            case 30:
                                // Unlike the document variant, an async value that matches the
                                // long description also becomes the description reference,
                                // provided it is longer than the marker.
                                if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION, p_group, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else if (i_value.length() > "{\"see\":\"metadata_description\"}".length() && pString.equals(i_value, getValue(pMediaUtil.METADATA_TYPE.DESCRIPTION_LONG, p_group, p_all)))
                                    i_result.addArrayJSONValue("{\"see\":\"metadata_description\"}");
                                else
                                    i_result.addArrayValue(i_value);
                                break;
                            default:
                                i_result.addArrayValue(i_value);
                        }
                    }
                }
                // Only the sort title and group-creation keys from MEDIA_OTHER_KEYS are emitted
                // here, each under its underscore form.
                String i_value = pString.valueOf(p_group.getValue("metadata.library.title.sort"), "").trim();
                if (pString.isValid(i_value)) {
                    i_result.addArrayValue("metadata.library.title.sort".replace('.', '_'));
                    i_result.addArrayValue(i_value);
                }
                i_value = pString.valueOf(p_group.getValue("create.metadata.group"), "").trim();
                if (pString.isValid(i_value)) {
                    i_result.addArrayValue("create.metadata.group".replace('.', '_'));
                    i_result.addArrayValue(i_value);
                }
                for (int i = 0; i < pMediaLibraryConstants.MNAME_PRES.length; i+=2) {
                    String i_key = pMediaLibraryConstants.MNAME_PRES[i];
                    i_value = Objects.toString(p_group.getValue(i_key),"").trim();
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(pMediaLibraryConstants.MNAME_PRES[i+1]);
                        i_result.addArrayValue(i_value);
                    }
                }
                i_result.closeArray();
            }

            /**
             * File variant: fills "values" straight from providers for a file, with no async pass
             * and no trimming of provider results.
             */
            public static void getJSONValues(String p_username, pJSONObjectBuilder i_result, File i_sfile, boolean p_all) {
                i_result.addArray("values");
                for (pMediaUtil.METADATA_TYPE i_type : pMediaUtil.METADATA_TYPE.allvalues()) {
                    String i_value = null;
                    // String-valued types are written exactly as the provider returns them; other
                    // types are skipped except the one handled by the switch.
                    if (i_type.getValueClass().equals(String.class)) {
                        i_value = i_type.getProvider().toString(i_sfile);
                        if (pString.isValid(i_value)) {
                            i_result.addArrayValue(i_type.getUnderscoreID());
                            i_result.addArrayValue(i_value);
                        }
                    } else {
                        switch ($SWITCH_TABLE$tv$selridor$fwrk$media$pMediaUtil$METADATA_TYPE()[i_type.ordinal()]) {
                            // This type's object provider may return a Dimension, which is split
                            // into "width" and "height" entries as whole numbers; any other result
                            // adds nothing.
                            case 32:
                                Object i_v = pObjectProviders.getDefaultInstance(i_type.getID()).toObject(i_sfile);
                                if (i_v instanceof Dimension){
                                    i_result.addArrayValue("width");
                                    i_result.addArrayValue((long)((Dimension)i_v).getWidth());
                                    i_result.addArrayValue("height");
                                    i_result.addArrayValue((long)((Dimension)i_v).getHeight());
                                }
                                    break;
                            default: break;
                        }
                    }
                }
                // Reads each dotted key through its string provider and writes the value under the
                // underscore name in the next slot, so metadata.orientation.exif is emitted as
                // metadata_orientation_exif.
                for (int i = 0, i_len = OTHER_KEYS.length; i < i_len; i += 2) {
                    String i_value = pStringProviders.getDefaultInstance(OTHER_KEYS[i], false).toString(i_sfile);
                    if (pString.isValid(i_value)) {
                        i_result.addArrayValue(OTHER_KEYS[i + 1]);
                        i_result.addArrayValue(i_value);
                    }
                }
                i_result.closeArray();
            }

            /**
             * Hands the whole response to handleAdminOrOwner with the same arguments.
             */
            @Override
            public pHTTPMessage_Response handle(pHTTPMessage_Request p_request, pMediaLibrary.pMediaDocumentGroup p_group, pMediaLibrary.pMediaDocument p_document, pHTTPRequest_Handler_Play p_play) throws Throwable {
                return handleAdminOrOwner(p_request, p_group, p_document, p_play);
            }
        }

    }
}
