/*
 * Copies a folder tree into a backup target by walking it with a file visitor. Each directory is
 * recreated under the target at the same relative path. Regular files are copied only for a full
 * copy, and the file whose relative path equals FILE_LOCK is always left out. A target inside the
 * source folder is skipped, so the copy never copies itself.
 */
package tv.selridor.fwrk.backup;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import tv.selridor.fwrk.file.pFrameworkObject_Folder;

/**
 * The backup of a folder: a copy of its sub folders and files (its lock file left out, and the
 * backup itself when it lies in the folder).
 */
public class pBackup_Folder implements pBackup {
    private final String m_id;

    private final File m_folder;

    public pBackup_Folder(String p_id, File p_folder) {
        m_id = p_id;
        m_folder = p_folder;
    }

    @Override
    public String getID() {
        return m_id;
    }

    @Override
    public void backup(File p_target, final boolean p_files) throws IOException {
        // Both paths are made absolute so that the equals() check against visited directories and
        // relativize() compare like with like.
        final Path i_source = m_folder.getAbsoluteFile().toPath();
        final Path i_target = p_target.getAbsoluteFile().toPath();
        // The target is made even when the source folder does not exist, so the caller always gets
        // its folder.
        Files.createDirectories(i_target);
        if (!m_folder.isDirectory()) {
            return;
        }
        Files.walkFileTree(i_source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path p_dir, BasicFileAttributes p_attrs) throws IOException {
                if (p_dir.equals(i_target)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // For the root, relativize() gives an empty path, which resolves to the target
                // itself. Folders are made even without p_files, so later single-file copies have
                // somewhere to go.
                Files.createDirectories(i_target.resolve(i_source.relativize(p_dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path p_file, BasicFileAttributes p_attrs) throws IOException {
                Path i_relative = i_source.relativize(p_file);
                // Only a file whose path relative to the folder equals FILE_LOCK is left out; a
                // file of that name deeper in the tree has a longer relative path and is copied.
                if (p_files && !i_relative.toString().equals(pFrameworkObject_Folder.FILE_LOCK)) {
                    // REPLACE_EXISTING lets the copy go into a non-empty target; COPY_ATTRIBUTES
                    // keeps the file times.
                    Files.copy(p_file, i_target.resolve(i_relative.toString()), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
