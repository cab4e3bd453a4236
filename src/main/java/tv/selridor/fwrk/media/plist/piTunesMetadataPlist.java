/*
 * Turns an iTunes movie property list into metadata values. The constructor reads the parsed
 * dictionary through piTunesPlist.readPlist and maps each known key in KEYS to its library name.
 * Plain strings are stored trimmed, and person lists are joined with '|'. The values are fixed
 * after construction and read through getMetadata(). getDictionary() is a separate static reader
 * that parses a file and keeps the top-level text values.
 */
package tv.selridor.fwrk.media.plist;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * The metadata of a movie kept by iTunes in its files (the "iTunMOVI" property list: cast,
 * directors, screenwriters, producers, studio), under the library's metadata names.
 */
public class piTunesMetadataPlist {
    /**
     * Pairs of property list key and library metadata name; the order here sets the order of
     * SUPPORTED_KEYS.
     */
    private static final String[][] KEYS = { { "cast", "metadata.actors" }, { "directors", "metadata.director" }, { "screenwriters", "metadata.writer" },
            { "producers", "metadata.producer" }, { "studio", "metadata.studio" } };

    private static final List<String> SUPPORTED_KEYS;

    static {
        ArrayList<String> i_keys = new ArrayList<String>(KEYS.length);
        for (String[] i_key : KEYS) {
            i_keys.add(i_key[1]);
        }
        // The list is unmodifiable, so every caller of getMetadataSupportedKeys() shares it and
        // none can change it.
        SUPPORTED_KEYS = java.util.Collections.unmodifiableList(i_keys);
    }

    /**
     * Metadata values by name.
     */
    public static class pMetadataValues {
        private final HashMap<String, String> m_values = new HashMap<String, String>();

        public String getString(String p_name) {
            return m_values.get(p_name);
        }
    }

    private final pMetadataValues m_metadata = new pMetadataValues();

    @SuppressWarnings("unchecked")
    public piTunesMetadataPlist(Document p_document) {
        Object i_root = piTunesPlist.readPlist(p_document);
        // An empty document, or one whose top value is an array, leaves every metadata value
        // absent, so getString returns null.
        if (!(i_root instanceof Map)) {
            return;
        }
        Map<String, Object> i_dict = (Map<String, Object>) i_root;
        for (String[] i_key : KEYS) {
            Object i_value = i_dict.get(i_key[0]);
            if (i_value instanceof String) {
                m_metadata.m_values.put(i_key[1], ((String) i_value).trim());
            } else if (i_value instanceof List) {
                // a list of persons: { name = ... }
                ArrayList<String> i_names = new ArrayList<String>();
                for (Object i_person : (List<Object>) i_value) {
                    // Entries of a list may be dictionaries with a "name" key or bare strings, and
                    // blank names are dropped: [{name=" A "}, {name=""}, "B"] gives "A|B".
                    Object i_name = (i_person instanceof Map) ? ((Map<String, Object>) i_person).get("name") : i_person;
                    if (i_name instanceof String && ((String) i_name).trim().length() > 0) {
                        i_names.add(((String) i_name).trim());
                    }
                }
                // A list with no usable name sets nothing, rather than an empty string.
                if (!i_names.isEmpty()) {
                    m_metadata.m_values.put(i_key[1], String.join("|", i_names));
                }
            }
        }
    }

    public pMetadataValues getMetadata() {
        return m_metadata;
    }

    /**
     * The metadata names that the property list may give.
     */
    public List<String> getMetadataSupportedKeys() {
        return SUPPORTED_KEYS;
    }

    /**
     * The keys of the top dictionary of the property list file p_file, with the text of their
     * values (dictionaries and arrays are left out); empty when the file cannot be read (traced).
     */
    public static Map<String, String> getDictionary(File p_file) {
        HashMap<String, String> i_result = new HashMap<String, String>();
        Object i_root;
        try {
            i_root = piTunesPlist.readPlist(piTunesPlist.readDocument(p_file));
        } catch (Exception ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("iTunesPlist", "Failed to read property list: ", p_file.getAbsolutePath(), ex);
            }
            return i_result;
        }
        if (i_root instanceof Map) {
            for (Map.Entry<?, ?> i_entry : ((Map<?, ?>) i_root).entrySet()) {
                // Numbers, dates and booleans pass this test too, as readValue() returns them as
                // text; the cast of the key holds because readValue() only builds String keys.
                if (i_entry.getValue() instanceof String) {
                    i_result.put((String) i_entry.getKey(), (String) i_entry.getValue());
                }
            }
        }
        return i_result;
    }
}
