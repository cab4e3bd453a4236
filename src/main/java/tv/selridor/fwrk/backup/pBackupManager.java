/*
 * Makes and prunes the time-named backup folders of each object under the local folder.
 * createNextBackupFolder() lists the object's existing backups and finds the newest full copy. It
 * decides from that copy's date and the configured interval whether a full copy is due, picks a
 * free name, asks the pBackup to fill the folder, and then prunes. Backup names sort by time, so
 * the sorted listing is oldest first, and both the due check and prune() depend on that. The
 * method is synchronized, so calls through the shared instance never interleave name choice and
 * pruning.
 */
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
import java.util.stream.Stream;

import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigIntegerProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Keeps the backups of objects (pHasBackup) in the backup folder, "backup" of the local folder:
 * the backups of an object are the folders "&lt;id&gt;/&lt;yyyyMMdd-HHmmss-SSS&gt;" there, one made
 * each time the object asks for its next backup folder. That folder receives the copies of the
 * files that the object changes from then on; when a full copy is due (none yet, or the newest is
 * older than PROP_BACKUP_INTERVAL_DAYS) it starts as a full copy of the object's data (its name
 * then ends with "-full"), else with its folders only. Backups older than the PROP_BACKUP_COUNT-th
 * newest full copy are deleted, and so are the earlier backups that received no file.
 */
public class pBackupManager {
    /**
     * Days between two full copies of an object's data.
     */
    public static final pConfigIntegerProperty PROP_BACKUP_INTERVAL_DAYS = new pConfigIntegerProperty("backup.(${ID}).interval.days", 7, 0,
            3650, false, true, true, false, false);

    /**
     * How many full copies of an object's data are kept.
     */
    public static final pConfigIntegerProperty PROP_BACKUP_COUNT = new pConfigIntegerProperty("backup.(${ID}).count", 3, 1, 100, false, true,
            true, false, false);

    private static final String FOLDER_BACKUP = "backup";

    /**
     * Fixed-width digits, largest unit first, so sorting names as text sorts them by time.
     * getDate() reads back exactly this many leading characters.
     */
    private static final String FORMAT_BACKUP = "yyyyMMdd-HHmmss-SSS";

    private static final String SUFFIX_FULL = "-full";

    /**
     * Shared by getDefaultInstance(); synchronizing on it orders all backups made through it.
     */
    private static final pBackupManager INSTANCE = new pBackupManager();

    private final pConfigHandler m_config = new pConfigHandler(pBackupManager.class);

    public static pBackupManager getDefaultInstance() {
        return INSTANCE;
    }

    /**
     * Makes the next backup of p_object (see the class) and returns its folder, where the copies
     * of the files that p_object changes go; null when it could not be made.
     */
    public synchronized File createNextBackupFolder(pHasBackup p_object) {
        pBackup i_backup = p_object.getBackup();
        File i_folder = new File(new File(pConfigUtil.getLocalFolder(), FOLDER_BACKUP), i_backup.getID());
        File[] i_backups = listBackups(i_folder);
        File i_full = null;
        // The backups are oldest first, so the last match is the newest full copy.
        for (File i_file : i_backups) {
            if (i_file.getName().endsWith(SUFFIX_FULL)) {
                i_full = i_file;
            }
        }
        // Long arithmetic, as the multiplication could overflow int: the default 7 days gives 7 ×
        // 86,400,000 = 604,800,000 ms. A value of 0 makes a full copy due every time.
        long i_interval = m_config.getInteger(PROP_BACKUP_INTERVAL_DAYS) * 24L * 60L * 60L * 1000L;
        boolean i_due = (i_full == null) || (getDate(i_full) + i_interval <= System.currentTimeMillis());
        // Locale.ROOT keeps the digits and format the same wherever the program runs, so names
        // sort and parse alike.
        String i_name = new SimpleDateFormat(FORMAT_BACKUP, Locale.ROOT).format(new Date());
        File i_next = new File(i_folder, i_due ? i_name.concat(SUFFIX_FULL) : i_name);
        // Two backups in one millisecond would share a name, so ".2", ".3" and so on are appended
        // before "-full". Such a name still ends with "-full", and since '-' sorts before '.',
        // "<name>-full" still sorts before "<name>.2-full".
        for (int i = 2; i_next.exists(); i++) {
            i_next = new File(i_folder, i_name + '.' + i + (i_due ? SUFFIX_FULL : ""));
        }
        try {
            if (pStaticTraceImpl.isInfoEnabled()) {
                pStaticTraceImpl.info("BackupManager", "Backup of ", i_backup.getID(), " to ", i_next.getAbsolutePath(), "...");
            }
            // i_due is passed as p_files: a full copy copies the files, otherwise only the folder
            // tree is made.
            i_backup.backup(i_next, i_due);
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("BackupManager", "Failed to back up ", i_backup.getID(), " to ", i_next.getAbsolutePath(), ex);
            }
            // The partly written folder is removed, so a later call never takes it for a full
            // copy.
            delete(i_next);
            return null;
        }
        // Runs only after a successful backup. The new folder is passed as p_keep because a
        // non-full backup is still empty at this point.
        prune(i_folder, i_next);
        return i_next;
    }

    /**
     * Deletes the backups older than the PROP_BACKUP_COUNT-th newest full copy, and the other
     * backups than p_keep that hold no file.
     */
    private void prune(File p_folder, File p_keep) {
        File[] i_backups = listBackups(p_folder);
        int i_count = m_config.getInteger(PROP_BACKUP_COUNT);
        // Stays 0 when there are fewer than PROP_BACKUP_COUNT full copies, so nothing is deleted
        // for age.
        int i_oldest = 0;
        // Counts full copies from the newest. With count 3 and [F0, a, F1, b, F2, c, F3, d], the
        // count reaches 3 at F1 (index 2), so F0 and a are deleted.
        for (int i = i_backups.length - 1, n = 0; i >= 0; i--) {
            if (i_backups[i].getName().endsWith(SUFFIX_FULL) && (++n == i_count)) {
                i_oldest = i;
                break;
            }
        }
        for (int i = 0; i < i_backups.length; i++) {
            // Apart from age, any backup other than p_keep with no regular file anywhere inside is
            // deleted as well.
            if ((i < i_oldest) || (!i_backups[i].equals(p_keep) && !hasFiles(i_backups[i]))) {
                delete(i_backups[i]);
            }
        }
    }

    /**
     * The date of the backup p_backup, from its name (else from the folder).
     */
    private static long getDate(File p_backup) {
        try {
            // The first 19 characters are parsed. A shorter name throws IndexOutOfBoundsException
            // and an unparsable one ParseException; both fall back to the folder's modification
            // time.
            return new SimpleDateFormat(FORMAT_BACKUP, Locale.ROOT).parse(p_backup.getName().substring(0, FORMAT_BACKUP.length())).getTime();
        } catch (ParseException | IndexOutOfBoundsException ex) {
            return p_backup.lastModified();
        }
    }

    /**
     * The backups in p_folder, the oldest first (their names sort by date).
     */
    private static File[] listBackups(File p_folder) {
        // Only directories count. listFiles() returns null when the folder is missing or
        // unreadable; the empty array then makes the first backup a full one.
        File[] i_backups = p_folder.listFiles(File::isDirectory);
        if (i_backups == null) {
            return new File[0];
        }
        // File sorts by path name, which, given the name format, is the order of creation.
        Arrays.sort(i_backups);
        return i_backups;
    }

    private static boolean hasFiles(File p_folder) {
        try (Stream<Path> i_paths = Files.walk(p_folder.toPath())) {
            return i_paths.anyMatch(Files::isRegularFile);
        } catch (IOException ex) {
            // A folder that cannot be walked counts as holding files, so prune() keeps it.
            return true;
        }
    }

    /**
     * Deletes a whole tree: the visitor deletes each file, then each directory after its contents.
     * Failures are only logged, so they never fail the backup that triggered them.
     */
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
