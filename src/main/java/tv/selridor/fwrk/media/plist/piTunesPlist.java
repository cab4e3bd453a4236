/*
 * Parses a property list XML file into plain Java values and walks an iTunes library through them.
 * readDocument() builds the DOM, readPlist() and readValue() turn it into nested LinkedHashMap,
 * ArrayList and String values, and parse() reads "Tracks" first and "Playlists" second. Track
 * files are kept by track id in the first pass, so that playlist items, which name only track ids,
 * can be resolved to files in the second. All callbacks run on the caller's thread in document
 * order.
 */
package tv.selridor.fwrk.media.plist;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Reads an iTunes library (an Apple property list XML file): parse() hands each track file found
 * ("Tracks", "Location") to processImportedFile(), then each playlist ("Playlists") to
 * processPlaylist_Start(), its tracks to processPlaylist_Track() and its end to
 * processPlaylist_End(). Also reads property lists: a dictionary gives a Map, an array a List,
 * other values their text.
 */
public abstract class piTunesPlist {
    /**
     * A track file of the library.
     */
    protected abstract void processImportedFile(File p_file);

    /**
     * A playlist starts; false skips its tracks.
     */
    protected abstract boolean processPlaylist_Start(String p_name);

    protected abstract void processPlaylist_Track(String p_name, File p_file);

    /**
     * A playlist whose start was accepted has had all its tracks.
     */
    protected abstract void processPlaylist_End(String p_name);

    @SuppressWarnings("unchecked")
    public void parse(File p_file) throws Exception {
        // Unreadable files and XML errors throw to the caller before any callback runs.
        Object i_root = readPlist(readDocument(p_file));
        if (!(i_root instanceof Map)) {
            throw new IllegalArgumentException("Not an iTunes library: " + p_file.getAbsolutePath());
        }
        Map<String, Object> i_library = (Map<String, Object>) i_root;
        // Maps track id text to its file, e.g. "1234" to the file of that track. Tracks without a
        // usable "Location" are absent here, so their playlist entries are skipped later.
        HashMap<String, File> i_files = new HashMap<String, File>();
        Object i_tracks = i_library.get("Tracks");
        if (i_tracks instanceof Map) {
            for (Map.Entry<String, Object> i_entry : ((Map<String, Object>) i_tracks).entrySet()) {
                if (i_entry.getValue() instanceof Map) {
                    File i_file = toFile(((Map<String, Object>) i_entry.getValue()).get("Location"));
                    if (i_file != null) {
                        i_files.put(i_entry.getKey(), i_file);
                        processImportedFile(i_file);
                    }
                }
            }
        }
        Object i_playlists = i_library.get("Playlists");
        if (i_playlists instanceof List) {
            for (Object i_object : (List<Object>) i_playlists) {
                if (!(i_object instanceof Map)) {
                    continue;
                }
                Map<String, Object> i_playlist = (Map<String, Object>) i_object;
                Object i_name = i_playlist.get("Name");
                Object i_items = i_playlist.get("Playlist Items");
                // the whole library and the special lists are no playlists of their own
                if (!(i_name instanceof String) || !(i_items instanceof List) || i_playlist.containsKey("Master")
                        || i_playlist.containsKey("Distinguished Kind")) {
                    continue;
                }
                // Nothing more is called for a refused playlist, not even processPlaylist_End().
                if (!processPlaylist_Start((String) i_name)) {
                    continue;
                }
                for (Object i_item : (List<Object>) i_items) {
                    if (i_item instanceof Map) {
                        // The "Tracks" keys and the "Track ID" values are both text from
                        // readValue(), so "1234" matches "1234". An item without "Track ID" looks
                        // up "null".
                        File i_file = i_files.get(String.valueOf(((Map<String, Object>) i_item).get("Track ID")));
                        if (i_file != null) {
                            processPlaylist_Track((String) i_name, i_file);
                        }
                    }
                }
                // Runs for every accepted playlist, also when none of its items resolved to a
                // file.
                processPlaylist_End((String) i_name);
            }
        }
    }

    private static File toFile(Object p_location) {
        if (!(p_location instanceof String) || !((String) p_location).startsWith("file:")) {
            return null;
        }
        try {
            return new File(new URI(((String) p_location).replace("file://localhost/", "file:///")));
        } catch (Exception ex) {
            if (pStaticTraceImpl.isWarningEnabled()) {
                pStaticTraceImpl.warn("iTunesPlist", "Invalid location: ", p_location);
            }
            return null;
        }
    }

    static Document readDocument(File p_file) throws Exception {
        DocumentBuilderFactory i_factory = DocumentBuilderFactory.newInstance();
        // property lists name a DTD that is not read
        i_factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        i_factory.setExpandEntityReferences(false);
        DocumentBuilder i_builder = i_factory.newDocumentBuilder();
        return i_builder.parse(p_file);
    }

    /**
     * The value of the property list p_document: its top dictionary or array.
     */
    static Object readPlist(Document p_document) {
        Element i_plist = p_document.getDocumentElement();
        // Accepts both a <plist> wrapper, whose first child element is the value, and a document
        // whose root is the value itself; an empty <plist> gives null.
        Element i_top = "plist".equals(i_plist.getTagName()) ? firstElement(i_plist) : i_plist;
        return (i_top != null) ? readValue(i_top) : null;
    }

    private static Element firstElement(Node p_node) {
        for (Node i_node = p_node.getFirstChild(); i_node != null; i_node = i_node.getNextSibling()) {
            if (i_node instanceof Element) {
                return (Element) i_node;
            }
        }
        return null;
    }

    static Object readValue(Element p_element) {
        switch (p_element.getTagName()) {
        case "dict": {
            LinkedHashMap<String, Object> i_result = new LinkedHashMap<String, Object>();
            String i_key = null;
            for (Node i_node = p_element.getFirstChild(); i_node != null; i_node = i_node.getNextSibling()) {
                if (!(i_node instanceof Element)) {
                    continue;
                }
                Element i_element = (Element) i_node;
                // Keys and values alternate: a key waits in i_key until the next non-key element.
                // A value with no key before it is dropped, and of two keys in a row the second
                // wins.
                if ("key".equals(i_element.getTagName())) {
                    i_key = i_element.getTextContent();
                } else if (i_key != null) {
                    // Values are read recursively; a repeated key keeps its first position but
                    // takes the later value.
                    i_result.put(i_key, readValue(i_element));
                    i_key = null;
                }
            }
            return i_result;
        }
        case "array": {
            ArrayList<Object> i_result = new ArrayList<Object>();
            for (Node i_node = p_element.getFirstChild(); i_node != null; i_node = i_node.getNextSibling()) {
                if (i_node instanceof Element) {
                    i_result.add(readValue((Element) i_node));
                }
            }
            return i_result;
        }
        // <true/> and <false/> have no text, so their tag name is returned as the value.
        case "true":
            return "true";
        case "false":
            return "false";
        default:
            // <string>, <integer>, <real>, <date> and <data> all come back as their raw text,
            // without conversion.
            return p_element.getTextContent();
        }
    }
}
