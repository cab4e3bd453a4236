/*
 * Caches one pSimpleDBTable per name, made and loaded lazily by getTable() under the map's lock,
 * and saves them all from save(). The constructor is package-private; pSimpleDBManager hands out
 * one store per folder.
 */
package tv.selridor.fwrk.db;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A simple data store kept in a folder: named tables of id -&gt; property -&gt; value, each table
 * in its own file of the folder (see pSimpleDBTable), read on first use.
 */
public class pSimpleDB {
    private final File m_folder;

    private final HashMap<String, pSimpleDBTable> m_tables = new HashMap<String, pSimpleDBTable>();

    pSimpleDB(File p_folder) {
        m_folder = p_folder;
    }

    File getFolder() {
        return m_folder;
    }

    /**
     * The table named p_name, read from its file the first time (empty when it has none).
     */
    public pSimpleDBTable getTable(String p_name) throws pSimpleDBException {
        synchronized (m_tables) {
            pSimpleDBTable i_table = m_tables.get(p_name);
            if (i_table == null) {
                // Dots in the name become dashes in the file name: "user.prefs" is kept in
                // "user-prefs" plus FILE_EXTENSION.
                i_table = new pSimpleDBTable(p_name, new File(m_folder, p_name.replace('.', '-').concat(pSimpleDBTable.FILE_EXTENSION)));
                // Loaded before it is cached, so a failed load leaves nothing behind and the next
                // call tries again.
                i_table.load();
                m_tables.put(p_name, i_table);
            }
            return i_table;
        }
    }

    /**
     * Saves the tables changed since they were last saved.
     */
    public void save() throws pSimpleDBException {
        ArrayList<pSimpleDBTable> i_tables;
        synchronized (m_tables) {
            // A copy, so the slow writes happen outside the lock and getTable() is not held up.
            i_tables = new ArrayList<pSimpleDBTable>(m_tables.values());
        }
        pSimpleDBException i_error = null;
        // Every table is tried even after a failure; only the last failure is thrown.
        for (pSimpleDBTable i_table : i_tables) {
            try {
                i_table.save();
            } catch (pSimpleDBException ex) {
                i_error = ex;
            }
        }
        if (i_error != null) {
            throw i_error;
        }
    }
}
