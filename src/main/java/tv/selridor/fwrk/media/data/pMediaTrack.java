/*
 * Parses one track description of the form key:value,key:value into an insertion-ordered map. The
 * values come back by key, as JSON members or as the same text again. getString also accepts the
 * long metadata names listed in JSON_NAMES and maps them to their short keys.
 */
package tv.selridor.fwrk.media.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.selridor.ptools.string.pJSONObjectBuilder;

/**
 * One track (stream) of a media file, as ffmpeg reports it, kept as "key:value" entries separated
 * by ',': "id:1,type:a,lang:fre,f:aac". The type is "v" (video), "a" (audio) or "s" (subtitles).
 * A track list ("metadata.tracks") joins the tracks with '|'.
 */
public class pMediaTrack {
    public static final String KEY_ID = "id";

    public static final String KEY_TYPE = "type";

    /**
     * The JSON names of the metadata names that tracks hold under a short key (the short key).
     */
    public static final Map<String, String> JSON_NAMES;

    static {
        HashMap<String, String> i_names = new HashMap<String, String>();
        i_names.put("metadata.lang", "lang");
        i_names.put("metadata.format", "f");
        JSON_NAMES = Collections.unmodifiableMap(i_names);
    }

    /**
     * The insertion order is the order of the text, and both toString and append keep it.
     */
    private final LinkedHashMap<String, String> m_values = new LinkedHashMap<String, String>();

    /**
     * p_text holds the entries "key:value" separated by ','; a value may not hold ',' or '|'.
     */
    public pMediaTrack(String p_text) {
        int i_start = 0;
        int i_len = p_text.length();
        while (i_start < i_len) {
            // Each entry ends at the next comma or at the end of the text. The value runs from the
            // first colon to that end, so id:1,t:00:05 gives id=1 and t=00:05.
            int i_end = p_text.indexOf(',', i_start);
            if (i_end < 0) {
                i_end = i_len;
            }
            int i_colon = p_text.indexOf(':', i_start);
            // An entry with no colon before its comma, or with a colon as its first character, is
            // dropped. Keys and values are trimmed, and a repeated key keeps its first position
            // with the last value.
            if (i_colon > i_start && i_colon < i_end) {
                m_values.put(p_text.substring(i_start, i_colon).trim(), p_text.substring(i_colon + 1, i_end).trim());
            }
            i_start = i_end + 1;
        }
    }

    /**
     * The value of p_key; a metadata name of JSON_NAMES ("metadata.lang") reads its short key.
     */
    public String getString(String p_key) {
        String i_value = m_values.get(p_key);
        if (i_value == null) {
            // An exact key wins. Otherwise metadata.lang falls back to the stored lang entry.
            String i_short = JSON_NAMES.get(p_key);
            if (i_short != null) {
                i_value = m_values.get(i_short);
            }
        }
        return i_value;
    }

    public static String getID(pMediaTrack p_track) {
        return p_track.getString(KEY_ID);
    }

    /**
     * Adds the entries of the track as members of the current JSON object.
     */
    public void append(pJSONObjectBuilder p_builder) {
        for (Map.Entry<String, String> i_entry : m_values.entrySet()) {
            p_builder.addMember(i_entry.getKey(), i_entry.getValue());
        }
    }

    @Override
    public String toString() {
        StringBuilder i_result = new StringBuilder();
        for (Map.Entry<String, String> i_entry : m_values.entrySet()) {
            if (i_result.length() > 0) {
                i_result.append(',');
            }
            i_result.append(i_entry.getKey()).append(':').append(i_entry.getValue());
        }
        return i_result.toString();
    }
}
