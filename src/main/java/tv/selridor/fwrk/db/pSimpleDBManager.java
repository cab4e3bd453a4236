/*
 * Reference-counts shared pSimpleDB stores, keyed by their absolute folder. getDB() returns the
 * cached store or makes one, and adds a use. close() takes a use away; on the last one it drops
 * the store from both maps and saves it. Both methods synchronize on the manager, so the counts
 * and maps always change together.
 */
package tv.selridor.fwrk.db;

import java.io.File;
import java.util.HashMap;

import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Hands out the data stores of the program, one per folder: each getDB() is paired with a
 * close(), and the store is saved and let go when the last user closes it.
 */
public class pSimpleDBManager {
    private static final pSimpleDBManager INSTANCE = new pSimpleDBManager();

    private final HashMap<File, pSimpleDB> m_dbs = new HashMap<File, pSimpleDB>();

    private final HashMap<pSimpleDB, Integer> m_counts = new HashMap<pSimpleDB, Integer>();

    public static pSimpleDBManager getDefaultInstance() {
        return INSTANCE;
    }

    /**
     * The data store kept in the folder p_folder (created when missing).
     */
    public synchronized pSimpleDB getDB(File p_folder) {
        // A relative folder is resolved against the working directory at this call, and the store
        // is keyed by the result.
        File i_folder = p_folder.getAbsoluteFile();
        pSimpleDB i_db = m_dbs.get(i_folder);
        if (i_db == null) {
            m_dbs.put(i_folder, i_db = new pSimpleDB(i_folder));
        }
        // merge() starts a new store at 1 and adds 1 to a known one.
        m_counts.merge(i_db, 1, Integer::sum);
        return i_db;
    }

    /**
     * Ends one use of p_db; the last one saves its changed tables and lets it go.
     */
    public synchronized void close(pSimpleDB p_db) {
        Integer i_count = m_counts.get(p_db);
        // Closing a store that is unknown or already fully closed does nothing.
        if (i_count == null) {
            return;
        }
        if (i_count.intValue() > 1) {
            m_counts.put(p_db, i_count.intValue() - 1);
            return;
        }
        m_counts.remove(p_db);
        // Dropped before saving, but the save runs under the manager's lock. A getDB() for the
        // same folder waits and gets a fresh store that reads the saved files.
        m_dbs.remove(p_db.getFolder());
        try {
            p_db.save();
        } catch (pSimpleDBException ex) {
            // A failed save is only logged; the store is let go either way.
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("SimpleDB", "Failed to save on close: ", p_db.getFolder().getAbsolutePath(), ex);
            }
        }
    }
}
