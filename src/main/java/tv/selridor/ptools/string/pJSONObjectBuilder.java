package tv.selridor.ptools.string;

import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import tv.selridor.ptools.lang.pHasBytes;
import tv.selridor.ptools.net.util.pInetAddressUtil;

/**
 * Writes a JSON object member by member. The builder starts with the root object open; addObject,
 * addArray and addArrayObject open nested objects and arrays, which closeObject and closeArray
 * close again. Whatever is still open is closed in the text that toJSONString gives, so a
 * builder can be read at any time. A prefix given to the constructor, such as "while(1);", is
 * put in front of that text to keep the reply from being run as a script by another site.
 */
public class pJSONObjectBuilder implements pString.pHasJSONString, pHasBytes {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC);

    /**
     * Settings read by the objects that append themselves to a builder.
     */
    public static class pOptions {
        private int m_list_max_size;

        /** The most entries a list should write; zero or less means no limit (the default). */
        public int getListMaxSize() {
            return m_list_max_size;
        }

        public void setListMaxSize(int p_size) {
            m_list_max_size = p_size;
        }
    }

    /**
     * A JSON object holding one string member: ("while(1);", "url", "/a") gives
     * while(1);{"url":"/a"}.
     */
    public static class pSingleMemberJSONObjectBuilder extends pJSONObjectBuilder {
        public pSingleMemberJSONObjectBuilder(String p_prefix, String p_name, CharSequence p_value) {
            super(64, p_prefix);
            addMember(p_name, p_value);
        }
    }

    private final String m_prefix;

    private final StringBuilder m_data;

    private final pOptions m_options = new pOptions();

    private StringBuilder m_helper;

    /** The open objects ('{') and arrays ('['), the root object first. */
    private char[] m_open = new char[16];

    /** How many entries the open object or array of the same level holds. */
    private int[] m_entries = new int[16];

    private int m_depth;

    private boolean m_build_filepaths = true;

    public pJSONObjectBuilder() {
        this(256, null);
    }

    public pJSONObjectBuilder(String p_prefix) {
        this(256, p_prefix);
    }

    public pJSONObjectBuilder(int p_capacity, String p_prefix) {
        m_prefix = p_prefix;
        m_data = new StringBuilder(p_capacity);
        clear();
    }

    /** Empties the builder, leaving only the root object open. */
    public void clear() {
        m_data.setLength(0);
        m_data.append('{');
        m_open[0] = '{';
        m_entries[0] = 0;
        m_depth = 1;
    }

    public pOptions getOptions() {
        return m_options;
    }

    /**
     * Whether File values are written as their absolute path (the default) or by name only.
     */
    public void setBuildFilepaths(boolean p_set) {
        m_build_filepaths = p_set;
    }

    /** A scratch buffer for callers that build member names; its content is theirs. */
    public StringBuilder getHelperStringBuilder() {
        if (m_helper == null) {
            m_helper = new StringBuilder(64);
        }
        return m_helper;
    }

    public void addMember(String p_name, CharSequence p_value) {
        name(p_name);
        string(p_value);
    }

    /** A string member made of p_value1 followed by p_value2. */
    public void addMember(String p_name, String p_value1, String p_value2) {
        name(p_name);
        m_data.append('"');
        pJSON.appendJSON(m_data, p_value1);
        pJSON.appendJSON(m_data, p_value2);
        m_data.append('"');
    }

    /** A string member holding the range p_start to p_end (exclusive) of p_value. */
    public void addMember(String p_name, String p_value, int p_start, int p_end) {
        name(p_name);
        m_data.append('"');
        pJSON.appendJSON(m_data, p_value.subSequence(p_start, p_end));
        m_data.append('"');
    }

    /** A string member made of the string forms of the parts, one after another. */
    public void addMember(String p_name, Object... p_parts) {
        name(p_name);
        m_data.append('"');
        for (Object i_part : p_parts) {
            pJSON.appendJSON(m_data, String.valueOf(i_part));
        }
        m_data.append('"');
    }

    public void addMember(String p_name, boolean p_value) {
        name(p_name);
        m_data.append(p_value);
    }

    public void addMember(String p_name, int p_value) {
        name(p_name);
        m_data.append(p_value);
    }

    public void addMember(String p_name, long p_value) {
        name(p_name);
        m_data.append(p_value);
    }

    /**
     * A member of any kind: text, numbers and booleans as such; objects that write themselves
     * (pHasJSONString) and other builders as nested JSON; maps as objects; arrays and collections
     * as arrays (a value typed as an array of objects, such as a String[], picks
     * addMember(String, Object...) instead and is joined into one string); dates as ISO 8601 UTC
     * text; files as their path (see setBuildFilepaths); network addresses as their address text;
     * other objects by their string form.
     */
    public void addMember(String p_name, Object p_value) {
        name(p_name);
        value(p_value);
    }

    /** A string member: p_prefix followed by p_value URL-encoded, e.g. "/a/" and "b c" give "/a/b%20c". */
    public void addMemberURLEncoded(String p_name, String p_prefix, String p_value) {
        addMember(p_name, p_prefix, encode(p_value));
    }

    /** A string member: both prefixes followed by p_value URL-encoded. */
    public void addMemberURLEncoded(String p_name, String p_prefix1, String p_prefix2, String p_value) {
        name(p_name);
        m_data.append('"');
        pJSON.appendJSON(m_data, p_prefix1);
        pJSON.appendJSON(m_data, p_prefix2);
        pJSON.appendJSON(m_data, encode(p_value));
        m_data.append('"');
    }

    /** A member whose value is the given JSON text, written as it is. */
    public void addJSONMember(String p_name, CharSequence p_json) {
        name(p_name);
        m_data.append(p_json);
    }

    /** A nested object member written by p_object. */
    public void addObjectMember(String p_name, pString.pHasJSONString p_object) {
        name(p_name);
        value(p_object);
    }

    /** A date member in ISO 8601 UTC form, e.g. "2024-05-01T12:00:00.000Z". */
    public void addDateMember(String p_name, long p_time) {
        name(p_name);
        date(p_time);
    }

    /**
     * As addDateMember(String, long), for a stored date: a Date, a number of milliseconds, or
     * text holding one. Null or empty is written as null, and other text as it is.
     */
    public void addDateMember(String p_name, Object p_date) {
        name(p_name);
        if (p_date instanceof Date) {
            date(((Date) p_date).getTime());
        }
        else if (p_date instanceof Number) {
            date(((Number) p_date).longValue());
        }
        else if (p_date == null || p_date.toString().trim().isEmpty()) {
            m_data.append("null");
        }
        else {
            String i_date = p_date.toString().trim();
            try {
                date(Long.parseLong(i_date));
            }
            catch (NumberFormatException ex) {
                string(i_date);
            }
        }
    }

    /** Opens an object member; closeObject closes it. */
    public void addObject(String p_name) {
        name(p_name);
        open('{');
    }

    /** Opens an array member; closeArray closes it. */
    public void addArray(String p_name) {
        name(p_name);
        open('[');
    }

    /** Opens an object inside the open array; closeObject closes it. */
    public void addArrayObject() {
        entry();
        open('{');
    }

    /**
     * Adds an object written by p_object to the open array, unless the array already holds the
     * most entries that the options allow (see pOptions.getListMaxSize).
     */
    public void addArrayObject(pString.pHasJSONString p_object) {
        int i_max = m_options.getListMaxSize();
        if ((i_max > 0) && (m_depth > 0) && (m_entries[m_depth - 1] >= i_max)) {
            return;
        }
        entry();
        value(p_object);
    }

    public void addArrayValue(String p_value) {
        entry();
        string(p_value);
    }

    public void addArrayValue(long p_value) {
        entry();
        m_data.append(p_value);
    }

    /** Adds the given JSON text to the open array, as it is. */
    public void addArrayJSONValue(CharSequence p_json) {
        entry();
        m_data.append(p_json);
    }

    public void closeObject() {
        close();
    }

    public void closeArray() {
        close();
    }

    /**
     * Adds the members written so far to the object that p_builder has open.
     */
    @Override
    public void append(pJSONObjectBuilder p_builder) {
        StringBuilder i_json = new StringBuilder(m_data.length() + m_depth);
        appendJSON(i_json);
        if (i_json.length() > 2) {
            p_builder.entry();
            p_builder.m_data.append(i_json, 1, i_json.length() - 1);
        }
    }

    /** The JSON text, prefix included, with whatever is open closed. */
    @Override
    public String toJSONString() {
        return toCharSequence().toString();
    }

    /** As toJSONString, without copying the text into a String. */
    public CharSequence toCharSequence() {
        StringBuilder i_result = new StringBuilder(m_data.length() + m_depth + (m_prefix == null ? 0 : m_prefix.length()));
        if (m_prefix != null) {
            i_result.append(m_prefix);
        }
        appendJSON(i_result);
        return i_result;
    }

    @Override
    public byte[] getBytes(Charset p_charset) {
        return toJSONString().getBytes(p_charset);
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    /** Appends the JSON text, without the prefix, with whatever is open closed. */
    void appendJSON(StringBuilder p_builder) {
        p_builder.append(m_data);
        for (int i = m_depth - 1; i >= 0; i--) {
            p_builder.append(m_open[i] == '{' ? '}' : ']');
        }
    }

    private void name(String p_name) {
        entry();
        if (m_depth > 0 && m_open[m_depth - 1] == '{') {
            m_data.append('"');
            pJSON.appendJSON(m_data, p_name);
            m_data.append("\":");
        }
    }

    private void entry() {
        if (m_depth == 0) {
            return;
        }
        if (m_entries[m_depth - 1]++ > 0) {
            m_data.append(',');
        }
    }

    private void open(char p_char) {
        if (m_depth == m_open.length) {
            m_open = Arrays.copyOf(m_open, m_depth * 2);
            m_entries = Arrays.copyOf(m_entries, m_depth * 2);
        }
        m_data.append(p_char);
        m_open[m_depth] = p_char;
        m_entries[m_depth] = 0;
        m_depth++;
    }

    private void close() {
        if (m_depth > 1) {
            m_depth--;
            m_data.append(m_open[m_depth] == '{' ? '}' : ']');
        }
    }

    private void string(CharSequence p_value) {
        if (p_value == null) {
            m_data.append("null");
        }
        else {
            m_data.append('"');
            pJSON.appendJSON(m_data, p_value);
            m_data.append('"');
        }
    }

    private void date(long p_time) {
        m_data.append('"').append(DATE_FORMAT.format(Instant.ofEpochMilli(p_time))).append('"');
    }

    private void value(Object p_value) {
        if (p_value == null) {
            m_data.append("null");
        }
        else if (p_value instanceof CharSequence || p_value instanceof Character) {
            string(p_value.toString());
        }
        else if (p_value instanceof Boolean) {
            m_data.append(p_value);
        }
        else if (p_value instanceof Number) {
            double i_number = ((Number) p_value).doubleValue();
            m_data.append(Double.isNaN(i_number) || Double.isInfinite(i_number) ? "null" : p_value.toString());
        }
        else if (p_value instanceof pJSONObjectBuilder) {
            ((pJSONObjectBuilder) p_value).appendJSON(m_data);
        }
        else if (p_value instanceof pString.pHasJSONString) {
            open('{');
            int i_depth = m_depth;
            ((pString.pHasJSONString) p_value).append(this);
            while (m_depth >= i_depth) {
                close();
            }
        }
        else if (p_value instanceof pJSONArrayBuilder) {
            m_data.append(((pJSONArrayBuilder) p_value).toCharSequence());
        }
        else if (p_value instanceof File) {
            File i_file = (File) p_value;
            string(m_build_filepaths ? i_file.getAbsolutePath() : i_file.getName());
        }
        else if (p_value instanceof Date) {
            date(((Date) p_value).getTime());
        }
        else if (p_value instanceof Map) {
            open('{');
            for (Map.Entry<?, ?> i_entry : ((Map<?, ?>) p_value).entrySet()) {
                name(String.valueOf(i_entry.getKey()));
                value(i_entry.getValue());
            }
            close();
        }
        else if (p_value instanceof Object[] || p_value instanceof Iterable) {
            open('[');
            for (Object i_item : (p_value instanceof Object[]) ? Arrays.asList((Object[]) p_value) : (Iterable<?>) p_value) {
                entry();
                value(i_item);
            }
            close();
        }
        else if (p_value instanceof InetAddress) {
            string(pInetAddressUtil.toString((InetAddress) p_value));
        }
        else if (p_value instanceof Enum) {
            string(((Enum<?>) p_value).name());
        }
        else {
            string(p_value.toString());
        }
    }

    private static String encode(String p_value) {
        return p_value == null ? "" : URLEncoder.encode(p_value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
