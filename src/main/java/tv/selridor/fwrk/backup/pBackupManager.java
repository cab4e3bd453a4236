package tv.selridor.fwrk.backup;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Keeps copies of the data of objects (pHasBackup) in the backup folder, "backup" of the local
 * folder: the backups of an object are the folders "&lt;id&gt;/&lt;yyyyMMdd-HHmmss&gt;" there. A
 * new full copy is made when the newest one is older than PROP_BACKUP_INTERVAL_DAYS; only the
 * PROP_BACKUP_COUNT newest are kept.
 */
public class pBackupManager {
    /**
     * Days between two full copies of an object's data.
     */
    public static final pConfigIntegerProperty PROP_BACKUP_INTERVAL_DAYS = new pConfigIntegerProperty("backup.(${ID}).interval.days", 7, 0,
            3650, false, true, true, false, false);

    /**
     * How many copies of an object's data are kept.
     */
    public static final pConfigIntegerProperty PROP_BACKUP_COUNT = new pConfigIntegerProperty("backup.(${ID}).count", 3, 1, 100, false, true,
            true, false, false);

    private static final String FOLDER_BACKUP = "backup";

    private static final pBackupManager INSTANCE = new pBackupManager();

    private final pConfigHandler m_config = new pConfigHandler(pBackupManager.class);

    public static pBackupManager getDefaultInstance() {
        return INSTANCE;
    }

    private static final String FORMAT_BACKUP = "yyyyMMdd-HHmmss";

    /**
     * The backup where the next copies of p_object's files go: a new full copy of its data when
     * one is due, else its newest backup. Null when no backup could be made.
     */
    public synchronized File createNextBackupFolder(pHasBackup p_object) {
        pBackup i_backup = p_object.getBackup();
        File i_folder = new File(new File(pConfigUtil.getLocalFolder(), FOLDER_BACKUP), i_backup.getID());
        File[] i_backups = listBackups(i_folder);
        long i_interval = m_config.getInteger(PROP_BACKUP_INTERVAL_DAYS) * 24L * 60L * 60L * 1000L;
        if ((i_backups.length > 0) && (getDate(i_backups[i_backups.length - 1]) + i_interval > System.currentTimeMillis())) {
            return i_backups[i_backups.length - 1];
        }
        File i_next = new File(i_folder, new SimpleDateFormat(FORMAT_BACKUP, Locale.ROOT).format(new Date()));
        try {
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("BackupManager", "Backup of ", i_backup.getID(), " to ", i_next.getAbsolutePath(), "...");
            }
            i_backup.backup(i_next);
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("BackupManager", "Failed to back up ", i_backup.getID(), " to ", i_next.getAbsolutePath(), ex);
            }
            delete(i_next);
            return (i_backups.length > 0) ? i_backups[i_backups.length - 1] : null;
        }
        i_backups = listBackups(i_folder);
        for (int i = 0, n = i_backups.length - m_config.getInteger(PROP_BACKUP_COUNT); i < n; i++) {
            delete(i_backups[i]);
        }
        return i_next;
    }

    /**
     * The date of the backup p_backup, from its name (else from the folder).
     */
    private static long getDate(File p_backup) {
        try {
            return new SimpleDateFormat(FORMAT_BACKUP, Locale.ROOT).parse(p_backup.getName()).getTime();
        } catch (ParseException ex) {
            return p_backup.lastModified();
        }
    }

    /**
     * The backups in p_folder, the oldest first (their names sort by date).
     */
    private static File[] listBackups(File p_folder) {
        File[] i_backups = p_folder.listFiles(File::isDirectory);
        if (i_backups == null) {
            return new File[0];
        }
        Arrays.sort(i_backups);
        return i_backups;
    }

    private static void delete(File p_folder) {
        if (!p_folder.exists()) {
            return;
        }
        try {
            Files.walkFileTree(p_folder.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path p_file, BasicFileAttributes p_attrs) throws IOException {
                    Files.delete(p_file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path p_dir, IOException p_error) throws IOException {
                    Files.delete(p_dir);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("BackupManager", "Failed to delete backup ", p_folder.getAbsolutePath(), ex);
            }
        }
    }
}
