package tv.selridor.fwrk.backup;

import java.io.File;
import java.io.IOException;

/**
 * The data of an object to back up, known by the object's id.
 */
public interface pBackup {
    /**
     * The id of the object: its backups are kept together under it.
     */
    public String getID();

    /**
     * Copies the data into the folder p_target (created when missing); without p_files only its
     * folders are made (for the copies of single files to come).
     */
    public void backup(File p_target, boolean p_files) throws IOException;
}
