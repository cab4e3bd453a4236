/*
 * Wraps java.nio.file and java.io.File calls in shell-like file commands, and starts external
 * programs through ProcessBuilder. The copies create the folders above the target first, while the
 * plain writes do not. All text writing goes through the private write method, which encodes each
 * piece as UTF-8 and either truncates or appends.
 */
package tv.selridor.ptools.unix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import tv.selridor.ptools.io.pFileNotFoundException;
import tv.selridor.ptools.io.pIOException;

/**
 * Unix-like commands on files (cp, cat, test -e, mkdir -p, rm) and the start of external
 * programs. Text files are written in UTF-8.
 */
public class pUnix {
    /**
     * Copies p_source over p_target, creating the folders above p_target (cp).
     */
    public static void copyFile(File p_source, File p_target) throws IOException {
        // Checking isFile first turns a missing source, or a folder, into pFileNotFoundException
        // instead of a failure from Files.copy.
        if (!p_source.isFile()) {
            throw new pFileNotFoundException("File not found: " + p_source.getAbsolutePath());
        }
        createFileFolder(p_target);
        try {
            Files.copy(p_source.toPath(), p_target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            // The original exception stays reachable as the cause; initCause returns Throwable,
            // hence the cast.
            throw (IOException) new pIOException("Cannot copy " + p_source.getAbsolutePath() + " to " + p_target.getAbsolutePath()).initCause(ex);
        }
    }

    /**
     * Writes what is left in p_source into p_target, then closes p_source.
     */
    public static void copyFile(InputStream p_source, File p_target) throws IOException {
        // The try closes p_source even when creating the folder or copying fails.
        try (InputStream i_in = p_source) {
            createFileFolder(p_target);
            Files.copy(i_in, p_target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Creates the missing folders above p_file (mkdir -p of its parent).
     */
    public static void createFileFolder(File p_file) throws IOException {
        // The absolute path gives a plain name such as "a.txt" a parent, the current folder,
        // instead of null.
        File i_folder = p_file.getAbsoluteFile().getParentFile();
        // mkdirs also returns false when the folder appeared in the meantime, for example made by
        // another thread, so the last isDirectory check keeps that case from throwing.
        if ((i_folder != null) && !i_folder.isDirectory() && !i_folder.mkdirs() && !i_folder.isDirectory()) {
            throw new pIOException("Cannot create folder: " + i_folder.getAbsolutePath());
        }
    }

    /**
     * Deletes a file or an empty folder (rm, rmdir); false when it was not deleted.
     */
    public static boolean delete(File p_file) {
        // File.delete fails on a folder that still has entries.
        return p_file.delete();
    }

    /**
     * The bytes of p_file (cat).
     */
    public static byte[] readFile(File p_file) throws IOException {
        if (!p_file.isFile()) {
            throw new pFileNotFoundException("File not found: " + p_file.getAbsolutePath());
        }
        return Files.readAllBytes(p_file.toPath());
    }

    /**
     * Whether p_file exists (test -e).
     */
    public static boolean testFileExists(File p_file) {
        // A null file counts as missing.
        return (p_file != null) && p_file.exists();
    }

    public static void writeFile(byte[] p_bytes, File p_file) throws IOException {
        // Files.write creates or truncates the file, but the folder must already exist.
        Files.write(p_file.toPath(), p_bytes);
    }

    /**
     * Writes what is left in p_source into p_file, then closes p_source.
     */
    public static void writeFile(InputStream p_source, File p_file) throws IOException {
        copyFile(p_source, p_file);
    }

    public static void writeTextFile(String p_text, File p_file) throws IOException {
        write(p_file, false, p_text);
    }

    public static void writeTextFile(String p_text1, String p_text2, File p_file) throws IOException {
        write(p_file, false, p_text1, p_text2);
    }

    public static void appendTextFile(String p_text1, String p_text2, String p_text3, String p_text4, File p_file) throws IOException {
        write(p_file, true, p_text1, p_text2, p_text3, p_text4);
    }

    public static void appendTextFile(String p_text1, String p_text2, String p_text3, String p_text4, String p_text5, String p_text6,
            String p_text7, String p_text8, File p_file) throws IOException {
        write(p_file, true, p_text1, p_text2, p_text3, p_text4, p_text5, p_text6, p_text7, p_text8);
    }

    /**
     * Starts p_command in p_folder (the current folder when null), with p_env added to the
     * environment, its error output merged into its output. The result's waitFor() gives the exit
     * code and getOutput() what the program wrote.
     */
    public static pExternalProcessResult exec(List<String> p_command, File p_folder, Map<String, String> p_env) throws IOException {
        // redirectErrorStream merges both outputs into one stream, the only one
        // pExternalProcessResult reads.
        ProcessBuilder i_builder = new ProcessBuilder(p_command).redirectErrorStream(true);
        if (p_folder != null) {
            i_builder.directory(p_folder);
        }
        if (p_env != null) {
            // ProcessBuilder starts from a copy of this process's environment, so entries in p_env
            // add to it or replace ones of the same name.
            i_builder.environment().putAll(p_env);
        }
        // start throws IOException when the program cannot be run; the output reader starts at
        // once.
        return new pExternalProcessResult(i_builder.start());
    }

    /**
     * Writes the texts (null ones left out) into p_file, after what it holds when p_append.
     */
    private static void write(File p_file, boolean p_append, String... p_texts) throws IOException {
        // CREATE makes a missing file; APPEND keeps what is there, while TRUNCATE_EXISTING empties
        // it first. The folder must already exist.
        try (OutputStream i_out = Files.newOutputStream(p_file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                p_append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
            for (String i_text : p_texts) {
                if (i_text != null) {
                    i_out.write(i_text.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }
}
