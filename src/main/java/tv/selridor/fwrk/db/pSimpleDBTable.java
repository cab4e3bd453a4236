/*
 * Keeps one table of a pSimpleDB in memory as a map from record id to a map from value name to
 * value, and loads it from or saves it to a java.util.Properties file. load() replaces the memory
 * copy with the file's contents. getProperty(), setProperty() and search() work only on that
 * memory copy, and setProperty() marks it changed. save() writes the file only when the copy has
 * changed. All access to the maps goes through the table's own lock. save() holds that lock only
 * while it takes a snapshot, so the file writing runs outside it.
 */
package tv.selridor.fwrk.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import tv.selridor.ptools.string.pString;

/**
 * A named table of a pSimpleDB: records by id, each with values by property name. A value whose
 * name is null belongs to the id itself (a value of the table, such as its highest index).
 * <p>
 * The table is kept in the file "&lt;name with '-' for '.'&gt;.mlb" of the store's folder, in the
 * java.util.Properties format (UTF-8): the key of a value is "&lt;id&gt;\t&lt;name&gt;" (a tab
 * between the two), or the id alone for a value without a name. save() writes the whole table to a
 * temporary file that then replaces the old one.
 */
public class pSimpleDBTable {
    /**
     * The extension of the table files.
     */
    public static final String FILE_EXTENSION = ".mlb";

    /**
     * Only the first tab of a key splits it, so ids cannot contain a tab but names can; for
     * example "42\ttitle\tx" reads as id "42" and name "title\tx".
     */
    private static final char SEPARATOR = '\t';

    /**
     * A null name is stored under the empty string, so a value named "" and a value without a name
     * are the same entry, and both are saved under the bare id.
     */
    private static final String NAME_NONE = "";

    private final String m_name;

    private final File m_file;

    /**
     * Ids keep their insertion order, which is the order that save() and search() walk.
     */
    private final LinkedHashMap<String, HashMap<String, String>> m_records = new LinkedHashMap<String, HashMap<String, String>>();

    /**
     * Taken from the file on load, set to the clock on each effective change, and left at 0 when
     * no file exists.
     */
    private long m_last_modified;

    /**
     * Set only by a setProperty() that really changes something, and cleared by load() and by the
     * start of a save().
     */
    private boolean m_changed;

    pSimpleDBTable(String p_name, File p_file) {
        m_name = p_name;
        m_file = p_file;
    }

    /**
     * Reads the table from its file (nothing when it has none).
     */
    synchronized void load() throws pSimpleDBException {
        // The old contents are dropped first, so a read that throws leaves the table empty and
        // unchanged.
        m_records.clear();
        m_changed = false;
        if (!m_file.isFile()) {
            m_last_modified = 0L;
            return;
        }
        Properties i_props = new Properties();
        try (Reader i_in = new InputStreamReader(Files.newInputStream(m_file.toPath()), StandardCharsets.UTF_8)) {
            i_props.load(i_in);
        } catch (IOException | IllegalArgumentException ex) {
            throw new pSimpleDBException("Failed to read table " + m_name + " from " + m_file.getAbsolutePath(), ex);
        }
        for (Map.Entry<Object, Object> i_entry : i_props.entrySet()) {
            String i_key = (String) i_entry.getKey();
            int i_pos = i_key.indexOf(SEPARATOR);
            // A key without a tab is a value of the id itself; for example "index" gives id
            // "index" and name "".
            String i_id = (i_pos < 0) ? i_key : i_key.substring(0, i_pos);
            String i_name = (i_pos < 0) ? NAME_NONE : i_key.substring(i_pos + 1);
            m_records.computeIfAbsent(i_id, k -> new HashMap<String, String>()).put(i_name, (String) i_entry.getValue());
        }
        // The time is read after a successful load only, so lastModified() reflects the file that
        // was actually read.
        m_last_modified = m_file.lastModified();
    }

    /**
     * The value p_name of the record p_id (p_name null: the value of the id itself), or null.
     */
    public synchronized String getProperty(String p_id, CharSequence p_name) throws pSimpleDBException {
        HashMap<String, String> i_record = m_records.get(p_id);
        // A missing record and a missing value both give null.
        return (i_record != null) ? i_record.get(toName(p_name)) : null;
    }

    /**
     * The value p_name of the record p_id, or p_default when it has none.
     */
    public synchronized String getProperty(String p_id, CharSequence p_name, String p_default) throws pSimpleDBException {
        String i_value = getProperty(p_id, p_name);
        return (i_value != null) ? i_value : p_default;
    }

    /**
     * Sets the value p_name of the record p_id; a null value removes it (and the record once it
     * has no value left).
     */
    public synchronized void setProperty(String p_id, CharSequence p_name, String p_value) throws pSimpleDBException {
        if (p_id == null) {
            throw new pSimpleDBException("No id for a value of table " + m_name, null);
        }
        String i_name = toName(p_name);
        HashMap<String, String> i_record = m_records.get(p_id);
        if (p_value == null) {
            // Removing a value that is not there changes nothing and does not touch m_changed or
            // the time.
            if ((i_record == null) || (i_record.remove(i_name) == null)) {
                return;
            }
            // A record is never kept empty, so save() never writes an id that has no value.
            if (i_record.isEmpty()) {
                m_records.remove(p_id);
            }
        } else {
            if (i_record == null) {
                m_records.put(p_id, i_record = new HashMap<String, String>());
            }
            // Map.put returns the previous value; setting the same text again counts as no change.
            if (p_value.equals(i_record.put(i_name, p_value))) {
                return;
            }
        }
        m_changed = true;
        // The change time comes from the clock, not the file, until the next load().
        m_last_modified = System.currentTimeMillis();
    }

    /**
     * The time of the last change of the table (of its file when unchanged since it was read; 0
     * for a new table).
     */
    public synchronized long lastModified() {
        return m_last_modified;
    }

    /**
     * Writes the table to its file when it changed since it was read or saved.
     */
    public void save() throws pSimpleDBException {
        // The properties are built under the lock as a snapshot, so the slow file writing that
        // follows neither blocks readers nor sees half-made changes.
        Properties i_props = new Properties();
        synchronized (this) {
            if (!m_changed) {
                return;
            }
            for (Map.Entry<String, HashMap<String, String>> i_record : m_records.entrySet()) {
                for (Map.Entry<String, String> i_value : i_record.getValue().entrySet()) {
                    String i_name = i_value.getKey();
                    i_props.put(i_name.isEmpty() ? i_record.getKey() : i_record.getKey() + SEPARATOR + i_name, i_value.getValue());
                }
            }
            // The flag is cleared before writing, so a setProperty() made during the write sets it
            // again and the next save() writes that change too.
            m_changed = false;
        }
        File i_folder = m_file.getParentFile();
        try {
            Files.createDirectories(i_folder.toPath());
            // The temporary file sits in the same folder as the table so that the atomic move can
            // replace the table in one step.
            File i_temp = File.createTempFile(m_file.getName(), ".tmp", i_folder);
            try {
                try (Writer i_out = new OutputStreamWriter(Files.newOutputStream(i_temp.toPath()), StandardCharsets.UTF_8)) {
                    i_props.store(i_out, m_name);
                }
                Files.move(i_temp.toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move there is nothing left to delete; after a failure this
                // removes the partial temporary file.
                i_temp.delete();
            }
        } catch (IOException ex) {
            synchronized (this) {
                // The flag is restored so that the next save() tries again with the whole table.
                m_changed = true;
            }
            throw new pSimpleDBException("Failed to write table " + m_name + " to " + m_file.getAbsolutePath(), ex);
        }
    }

    /**
     * Adds to p_matches (a new list when null) a match for each record whose value p_name p_text
     * matches, or else p_compare (when given) matches; the match holds the record's id as its
     * user object. Returns the list.
     */
    public List<pString.pTextMatch.pMatch> search(String p_name, pString.pTextMatch p_text, pString.pTextMatch p_compare,
            List<pString.pTextMatch.pMatch> p_matches) {
        List<pString.pTextMatch.pMatch> i_result = (p_matches != null) ? p_matches : new ArrayList<pString.pTextMatch.pMatch>();
        // A null p_name searches the values of the ids themselves; p_text is always called and
        // must not be null.
        String i_name = toName(p_name);
        synchronized (this) {
            for (Map.Entry<String, HashMap<String, String>> i_record : m_records.entrySet()) {
                // Records without that value are skipped and are never passed to either matcher.
                String i_value = i_record.getValue().get(i_name);
                if (i_value == null) {
                    continue;
                }
                pString.pTextMatch.pMatch i_match = p_text.match(i_value, i_record.getKey());
                if ((i_match == null) && (p_compare != null)) {
                    // p_compare is asked only when p_text found no match, so a record adds at most
                    // one match.
                    i_match = p_compare.match(i_value, i_record.getKey());
                }
                if (i_match != null) {
                    i_result.add(i_match);
                }
            }
        }
        return i_result;
    }

    private static String toName(CharSequence p_name) {
        return (p_name != null) ? p_name.toString() : NAME_NONE;
    }
}
