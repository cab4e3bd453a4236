/*
 * Stands for one book, either a document file or a folder of pages. When metadata lacks them, it
 * derives a default author and title from the book's path. getDefaultStringValue sends author and
 * title requests to the static helpers and every other type to the base document.
 * METADATA_TYPE_BOOK is a read-only map whose metadata.type marks an import as a book.
 */
package tv.selridor.fwrk.media.library.data;

import java.io.File;
import java.util.HashMap;
import tv.selridor.fwrk.media.library.pMediaLibrary;
import tv.selridor.fwrk.media.library.pMediaLibraryConstants;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.ptools.util.pMapUtil;

/**
 * A book: a document file or a folder of pages. Books are expected as
 * "&lt;author&gt; - &lt;title&gt;", or under "=Authors/&lt;author&gt;/": the static helpers read the default values
 * from that layout.
 */
public class pBooks_Media extends pMediaLibrary.pMediaDocument {
    /**
     * The metadata that imports a file or a folder as a book.
     */
    public static final pMapUtil.pReadOnlyMap<CharSequence, Object> METADATA_TYPE_BOOK;

    static {
        HashMap<CharSequence, Object> i_metadata = new HashMap<CharSequence, Object>();
        // The first of the book types becomes the type of books; an empty array would throw here
        // and fail class initialisation.
        i_metadata.put("metadata.type", pMediaLibraryConstants.getTypesForBookMedias()[0]);
        METADATA_TYPE_BOOK = new pMapUtil.pReadOnlyMap_Map<CharSequence, Object>(i_metadata);
    }

    public pBooks_Media(pMediaLibrary.pMediaDocumentList p_parent, File p_file, String p_id) {
        super(p_parent, p_file, p_id);
    }

    /**
     * Books without author or title metadata take them from the file's place and name.
     */
    @Override
    public String getDefaultStringValue(pMediaUtil.METADATA_TYPE p_type, File p_file) {
        switch (p_type.getID()) {
            case "metadata.author":
                return getDefaultAuthor(p_file);
            case "metadata.title":
                return getDefaultTitle(p_file);
            default:
                return super.getDefaultStringValue(p_type, p_file);
        }
    }

    private static String getBaseName(File p_file) {
        String i_name = p_file.getName();
        int i_pos = i_name.lastIndexOf('.');
        // Drops a file's extension but keeps a folder's whole name, and a leading dot is not taken
        // as an extension: ".hidden" stays whole, and "Tolkien - Hobbit.epub" becomes "Tolkien -
        // Hobbit".
        return i_pos > 0 && !p_file.isDirectory() ? i_name.substring(0, i_pos) : i_name;
    }

    /**
     * Below an "=Authors" folder, the name of the folder directly inside it; else the part of
     * the name before " - ".
     */
    public static String getDefaultAuthor(File p_file) {
        File i_entry = p_file.getAbsoluteFile();
        // Walks upward while i_entry always stays the child of i_parent, until a folder named
        // =Authors, in any case, is met or the root is passed.
        for (File i_parent = i_entry.getParentFile(); i_parent != null; i_entry = i_parent, i_parent = i_parent.getParentFile()) {
            if (i_parent.getName().equalsIgnoreCase("=Authors")) {
                // Below =Authors, the folder directly inside it names the author:
                // /x/=Authors/Tolkien/Hobbit.epub gives "Tolkien".
                return i_entry == p_file.getAbsoluteFile() ? getBaseName(p_file) : i_entry.getName();
            }
        }
        String i_name = getBaseName(p_file);
        int i_pos = i_name.indexOf(" - ");
        // Without =Authors, the text before the first " - " is the author: "Tolkien - The Hobbit"
        // gives "Tolkien". A name that has no separator, or that starts with it, gives null.
        return i_pos > 0 ? i_name.substring(0, i_pos).trim() : null;
    }

    /**
     * The name less the author before " - ".
     */
    public static String getDefaultTitle(File p_file) {
        String i_name = getBaseName(p_file);
        int i_pos = i_name.indexOf(" - ");
        // Skips the three characters of " - ": "Tolkien - The Hobbit" gives "The Hobbit". Without
        // a separator, the whole base name is the title.
        return i_pos > 0 ? i_name.substring(i_pos + 3).trim() : i_name;
    }
}
