package tv.selridor.fwrk.backup;

/**
 * An object whose data the backup manager copies (see pBackupManager).
 */
public interface pHasBackup {
    /**
     * What is to be copied: a new description of the object's data each time.
     */
    public pBackup getBackup();
}
