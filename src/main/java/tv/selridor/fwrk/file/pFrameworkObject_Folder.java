/*
 * Framework object bound to a folder, which it can guard against a second program with an
 * operating-system lock on a file inside the folder. lockFolder creates the folder and the lock
 * file, takes the lock without waiting and writes the owner's name. closeFolderLock releases the
 * lock, closes the file and deletes it. Both methods synchronize on the object, and the open file
 * and the lock are kept as a pair that are either both set or both null. Two listeners are offered
 * for subclasses to register: one locks or unlocks on a setting change, the other rereads the
 * settings.
 */
package tv.selridor.fwrk.file;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;

import tv.selridor.fwrk.pFrameworkObject;
import tv.selridor.ptools.config.pConfigPasswordProperty;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * A framework object kept in a folder (a media library, say): the folder holds its settings and
 * its data. The folder can be locked, through the file FILE_LOCK in it, so that no other program
 * opens it at the same time.
 */
public class pFrameworkObject_Folder extends pFrameworkObject {
    /**
     * The id of a data store kept in the folder (the settings of such a store; the simple data
     * store, pSimpleDB, needs no id nor password).
     */
    public static final pConfigProperty PROP_DB_SID = new pConfigProperty("folder.(${ID}).db.sid", null, false, true, true, false);

    /**
     * The password of a data store kept in the folder.
     */
    public static final pConfigProperty PROP_DB_PASSWORD = new pConfigPasswordProperty("folder.(${ID}).db.password", null, false, true, true,
            false);

    /**
     * The lock file in the folder; while locked it holds the name of the lock owner.
     */
    public static final String FILE_LOCK = ".lock";

    private final File m_folder;

    /**
     * Kept open while locked, because closing the file's channel would release the lock.
     */
    private RandomAccessFile m_lock_file;

    private FileLock m_lock;

    /**
     * Locks the folder when the setting it listens to (the subclass names it) turns "true", and
     * unlocks it when it turns otherwise.
     */
    protected PropertyChangeListener m_listener_filelock = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent p_event) {
            // A new value whose text is "true" (case ignored) locks the folder; anything else,
            // null included, unlocks it.
            if (Boolean.parseBoolean(String.valueOf(p_event.getNewValue()))) {
                // The object itself is the owner, so its toString result is written into the lock
                // file.
                lockFolder(pFrameworkObject_Folder.this);
            } else {
                closeFolderLock();
            }
        }
    };

    /**
     * Reads the settings again (readConfigHandler) after each change of the properties it listens
     * to.
     */
    protected PropertyChangeListener m_listener_config = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent p_event) {
            readConfigHandler();
        }
    };

    /**
     * The object kept in p_folder; its id is set later (changeID).
     */
    public pFrameworkObject_Folder(File p_folder) {
        super(null);
        m_folder = p_folder;
    }

    public File getFolder() {
        return m_folder;
    }

    public String getFolderAbsolutePath() {
        return m_folder.getAbsolutePath();
    }

    /**
     * Locks the folder for this program, writing p_lock_owner's name into the lock file. Returns
     * false when another program holds the lock or the lock file cannot be written; true when
     * the folder is locked (also when it already was, by this object).
     */
    public synchronized boolean lockFolder(Object p_lock_owner) {
        // A second call while locked keeps the first owner's name in the file.
        if (m_lock != null) {
            return true;
        }
        File i_file = new File(m_folder, FILE_LOCK);
        RandomAccessFile i_raf = null;
        try {
            m_folder.mkdirs();
            i_raf = new RandomAccessFile(i_file, "rw");
            FileChannel i_channel = i_raf.getChannel();
            FileLock i_lock;
            try {
                // tryLock returns null when another process holds the lock. It throws
                // OverlappingFileLockException when this JVM already holds one on the file, for
                // example through another object on the same folder. Both cases count as locked
                // elsewhere.
                i_lock = i_channel.tryLock();
            } catch (OverlappingFileLockException ex) {
                i_lock = null;
            }
            if (i_lock == null) {
                if (pStaticTraceImpl.isWarningEnabled()) {
                    pStaticTraceImpl.warn("FrameworkObject", "Folder is locked by another program: ", m_folder.getAbsolutePath());
                }
                i_raf.close();
                return false;
            }
            byte[] i_owner = String.valueOf(p_lock_owner).getBytes(StandardCharsets.UTF_8);
            // Truncates before writing, so a shorter name does not leave the tail of an earlier,
            // longer one in the file.
            i_raf.setLength(0);
            i_raf.write(i_owner);
            m_lock_file = i_raf;
            m_lock = i_lock;
            return true;
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("FrameworkObject", "Failed to lock folder: ", m_folder.getAbsolutePath(), ex);
            }
            if (i_raf != null) {
                // A failure while closing is swallowed, since the lock failure has already been
                // reported.
                try {
                    i_raf.close();
                } catch (IOException ex2) {
                }
            }
            return false;
        }
    }

    /**
     * Releases the lock of the folder (if this object holds it) and deletes the lock file.
     */
    public synchronized void closeFolderLock() {
        if (m_lock == null) {
            return;
        }
        try {
            // Releases the lock before closing the file. A failure in either step is only
            // reported, and the fields are cleared anyway so that a later lockFolder starts fresh.
            m_lock.release();
            m_lock_file.close();
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("FrameworkObject", "Failed to unlock folder: ", m_folder.getAbsolutePath(), ex);
            }
        }
        m_lock = null;
        m_lock_file = null;
        // The file is deleted only after the lock is released.
        new File(m_folder, FILE_LOCK).delete();
    }
}
