/*
 * Starts external programs, downloads images and opens web pages for the framework. Each entry
 * point takes a map of options whose keys are the names of the EXEC_OPTION_* and DOWNLOAD_OPTION_*
 * properties. getBoolean() reads those options and falls back to each property's default when a
 * key is missing. exec() builds a ProcessBuilder and starts the program, then either waits in
 * ended() or leaves the waiting to a daemon thread. The downloadImage() variants all turn their
 * source into a URI and go through download(). download() opens the connection with open(), which
 * follows redirections by hand. It copies the data to a temporary ".part" file and checks it, then
 * moves it onto the target and sets the target's date.
 */
package tv.selridor.fwrk.desktop;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import tv.selridor.fwrk.document.pImageURIDocument;
import tv.selridor.ptools.config.pConfigLongProperty;
import tv.selridor.ptools.lang.pException;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pBooleanProperty;
import tv.selridor.ptools.util.pProperty;

/**
 * Runs external programs and downloads files for the framework: exec() starts a program with the
 * EXEC_OPTION_* options (plus "env.NAME" entries for its environment), downloadImage() copies an
 * image from a URL or a file with the DOWNLOAD_OPTION_* options, browse() opens a page in the
 * desktop's browser, or traces it on a machine without a desktop.
 */
public class pDesktop {
    /** Returns at once instead of waiting for the program to end. */
    public static final pBooleanProperty EXEC_OPTION_BACKGROUND = new pBooleanProperty("exec.background", false);

    /** Runs the command line through the system shell ("cmd /c" on Windows, "sh -c" elsewhere). */
    public static final pBooleanProperty EXEC_OPTION_CMD_C = new pBooleanProperty("exec.cmd.c", false);

    /** The working folder of the program (a File). */
    public static final pProperty EXEC_OPTION_DIRECTORY = new pProperty("exec.directory", null);

    /** Traces the output of the program when it ends. */
    public static final pBooleanProperty EXEC_OPTION_TRACE_OUTPUT = new pBooleanProperty("exec.trace.output", false);

    /** A return code other than 0 is a failure (thrown, or reported to the observer). */
    public static final pBooleanProperty EXEC_OPTION_CHECK_ZERO_RETURN_CODE = new pBooleanProperty("exec.check.zero.return.code", false);

    /** A pExecObserver told when the program ends. */
    public static final pProperty EXEC_OPTION_OBSERVER = new pProperty("exec.observer", null);

    /** The prefix of the options that set an environment variable of the program. */
    public static final String EXEC_OPTION_ENV_PREFIX = "env.";

    /** The downloaded data must be an image that javax.imageio can read. */
    public static final pBooleanProperty DOWNLOAD_OPTION_CHECK_IMAGE = new pBooleanProperty("download.check.image", false);

    /** The target gets the last modification date of the source. */
    public static final pBooleanProperty DOWNLOAD_OPTION_REDATE_TARGET = new pBooleanProperty("download.redate.target", false);

    /** The target gets this last modification date (milliseconds, 0 for none). */
    public static final pConfigLongProperty DOWNLOAD_OPTION_DATE_TARGET = new pConfigLongProperty("download.date.target", 0L, 0L, Long.MAX_VALUE, false, false, false, false);

    /** An existing target is kept and the download goes to a free name beside it. */
    public static final pBooleanProperty DOWNLOAD_OPTION_RENAME_TARGET = new pBooleanProperty("download.rename.target", false);

    /** HTTP redirections (Location) are followed. */
    public static final pBooleanProperty DOWNLOAD_OPTION_USE_LOCATION = new pBooleanProperty("download.use.location", false);

    /** A file where an existing target is copied before it is replaced. */
    public static final String DOWNLOAD_OPTION_BACKUP_FILE = "backup.file";

    /**
     * The limit on Location hops followed by open(); the response after the fifth redirection is
     * treated as a plain HTTP failure.
     */
    private static final int MAX_REDIRECTS = 5;

    /**
     * Created on first use and guarded by the class lock of getDefaultInstance().
     */
    private static pDesktop m_instance;

    /**
     * Told when a program started by exec() ends.
     */
    public interface pExecObserver {
        /**
         * Called on the waiting thread for background programs and on the caller's thread
         * otherwise, before the return code is checked, so a failing program is still reported to
         * the observer.
         */
        public void processEnded(Process p_process, int p_return_code, String p_output);
    }

    /**
     * A program failed: it could not start, or returned a code other than 0. Its message names the
     * program only (the command line is traced).
     */
    public static class pDesktopExecutionException extends pException {
        private static final long serialVersionUID = 1L;

        public pDesktopExecutionException(String p_message) {
            super(p_message);
        }

        /**
         * The cause is attached through initCause because the pException constructor used here
         * takes only a message.
         */
        public pDesktopExecutionException(String p_message, Throwable p_cause) {
            super(p_message);
            initCause(p_cause);
        }
    }

    public static synchronized pDesktop getDefaultInstance() {
        if (m_instance == null) {
            m_instance = new pDesktop();
        }
        return m_instance;
    }

    /**
     * Starts p_command. In the background the result comes at once and the observer (if any) hears
     * of the end; otherwise this waits for the end, and with EXEC_OPTION_CHECK_ZERO_RETURN_CODE a
     * return code other than 0 throws.
     */
    public pExternalProcessResult exec(List<String> p_command, Map<String, Object> p_options) throws pDesktopExecutionException {
        final boolean i_background = getBoolean(p_options, EXEC_OPTION_BACKGROUND);
        final boolean i_check = getBoolean(p_options, EXEC_OPTION_CHECK_ZERO_RETURN_CODE);
        final boolean i_trace = getBoolean(p_options, EXEC_OPTION_TRACE_OUTPUT);
        // Any object is accepted, but ended() tells it only when it is a pExecObserver.
        final Object i_observer = (p_options != null) ? p_options.get(EXEC_OPTION_OBSERVER.getName()) : null;
        // The joined command line is used only for traces and for naming the program in failures.
        final String i_cmdline = String.join(" ", p_command);

        List<String> i_command = p_command;
        if (getBoolean(p_options, EXEC_OPTION_CMD_C)) {
            i_command = new ArrayList<String>(3);
            // On Windows the arguments stay separate after "cmd /c". Elsewhere they are joined
            // into one quoted string, because sh -c takes the whole line as a single argument.
            if (File.separatorChar == '\\') {
                i_command.add("cmd");
                i_command.add("/c");
                i_command.addAll(p_command);
            } else {
                i_command.add("/bin/sh");
                i_command.add("-c");
                i_command.add(toShellLine(p_command));
            }
        }

        // Standard error is merged into standard output, so a single stream holds all of the
        // program's output.
        ProcessBuilder i_builder = new ProcessBuilder(i_command).redirectErrorStream(true);
        if (p_options != null) {
            Object i_dir = p_options.get(EXEC_OPTION_DIRECTORY.getName());
            if (i_dir != null) {
                // The directory option may be a File or anything whose text is a path.
                i_builder.directory((i_dir instanceof File) ? (File) i_dir : new File(i_dir.toString()));
            }
            for (Map.Entry<String, Object> i_entry : p_options.entrySet()) {
                if (i_entry.getKey().startsWith(EXEC_OPTION_ENV_PREFIX) && i_entry.getValue() != null) {
                    // For example, an option "env.LANG" with value "C" sets LANG=C for the program
                    // only; options with a null value are ignored.
                    i_builder.environment().put(i_entry.getKey().substring(EXEC_OPTION_ENV_PREFIX.length()), i_entry.getValue().toString());
                }
            }
        }

        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("Desktop", "Executing: ", i_cmdline);
        }
        final pExternalProcessResult i_result;
        try {
            i_result = new pExternalProcessResult(i_builder.start());
        } catch (IOException ex) {
            // Only the file name of the program goes into the message, so its path and arguments
            // appear only in the trace.
            throw new pDesktopExecutionException("Failed to start " + new File(p_command.get(0)).getName(), ex);
        }

        if (i_background) {
            // The waiter takes over waitFor, output, observer and code check; because no caller is
            // left to throw to, its failures are only traced.
            Thread i_waiter = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ended(i_result, i_cmdline, i_check, i_trace, i_observer);
                    } catch (pDesktopExecutionException ex) {
                        if (pStaticTraceImpl.isErrorEnabled()) {
                            pStaticTraceImpl.error("Desktop", "Execution failed: ", i_cmdline, ex);
                        }
                    } catch (InterruptedException ex) {
                        // The interrupt flag is restored so that the thread's owner can still see
                        // it.
                        Thread.currentThread().interrupt();
                    }
                }
            }, "Execution: " + p_command.get(0));
            // Being a daemon, the waiter does not keep the JVM alive for a program that is still
            // running.
            i_waiter.setDaemon(true);
            i_waiter.start();
            return i_result;
        }
        try {
            ended(i_result, i_cmdline, i_check, i_trace, i_observer);
        } catch (InterruptedException ex) {
            // The program is killed when the caller's wait is interrupted, so it does not run on
            // unobserved.
            i_result.getProcess().destroy();
            Thread.currentThread().interrupt();
            throw new pDesktopExecutionException("Interrupted: " + new File(p_command.get(0)).getName(), ex);
        }
        return i_result;
    }

    private static void ended(pExternalProcessResult p_result, String p_cmdline, boolean p_check, boolean p_trace, Object p_observer)
            throws InterruptedException, pDesktopExecutionException {
        int i_code = p_result.waitFor();
        String i_output = p_result.getOutput();
        // The output is traced only when asked for, when info tracing is on and when there is any
        // output.
        if (p_trace && pStaticTraceImpl.isInfoEnabled() && i_output.length() > 0) {
            pStaticTraceImpl.info("Desktop", "Output of ", p_cmdline, ":\n", i_output);
        }
        if (p_observer instanceof pExecObserver) {
            ((pExecObserver) p_observer).processEnded(p_result.getProcess(), i_code, i_output);
        }
        if (p_check && i_code != 0) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Desktop", "Return code ", Integer.toString(i_code), ": ", p_cmdline);
            }
            // The program name is the first word of the joined command line, reduced to its file
            // name.
            throw new pDesktopExecutionException(new File(p_cmdline.split(" ", 2)[0]).getName() + " failed with return code " + i_code);
        }
    }

    private static String toShellLine(List<String> p_command) {
        StringBuilder i_line = new StringBuilder();
        for (String i_arg : p_command) {
            if (i_line.length() > 0) {
                i_line.append(' ');
            }
            // Each argument is wrapped in single quotes, with each quote inside it closed, escaped
            // and reopened; for example, it's becomes 'it'\''s'.
            i_line.append('\'').append(i_arg.replace("'", "'\\''")).append('\'');
        }
        return i_line.toString();
    }

    private static boolean getBoolean(Map<String, Object> p_options, pProperty p_option) {
        Object i_value = (p_options != null) ? p_options.get(p_option.getName()) : null;
        if (i_value == null) {
            i_value = p_option.getDefaultValue();
        }
        // A Boolean is used as it is; anything else is parsed as text, so "TRUE" gives true and
        // "yes" or "1" gives false.
        return (i_value instanceof Boolean) ? ((Boolean) i_value).booleanValue() : Boolean.parseBoolean(String.valueOf(i_value));
    }

    /**
     * Opens p_url in the browser of the desktop; a machine without one only traces it.
     */
    public void browse(URL p_url) throws IOException, java.net.URISyntaxException {
        // Browsing needs a non-headless JVM and a desktop that supports BROWSE; otherwise the page
        // is only traced, and nothing happens at all when info tracing is off.
        if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(p_url.toURI());
        } else if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("Desktop", "No desktop to browse: ", p_url.toString());
        }
    }

    /**
     * Downloads the image of p_image to p_target (p_owner is the object that asked, for the
     * traces). Returns the file written, or null when nothing was written.
     */
    public File downloadImage(Object p_owner, pImageURIDocument p_image, File p_target, Map<String, Object> p_options) throws IOException {
        return download(p_owner, p_image.getURI(), p_target, p_options);
    }

    public File downloadImage(Object p_owner, String p_uri, File p_target, Map<String, Object> p_options) throws IOException {
        try {
            return download(p_owner, new URI(p_uri), p_target, p_options);
        } catch (java.net.URISyntaxException ex) {
            // A malformed URI string is reported as an IOException, like the download's own
            // failures.
            throw new IOException("Invalid URI: " + p_uri, ex);
        }
    }

    /**
     * Unlike the other variants, copying from a local file never throws: a failure is traced and
     * gives null.
     */
    public File downloadImage(Object p_owner, File p_source, File p_target, Map<String, Object> p_options) {
        try {
            return download(p_owner, p_source.toURI(), p_target, p_options);
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Desktop", "Failed to copy image: ", p_source.getAbsolutePath(), ex);
            }
            return null;
        }
    }

    private File download(Object p_owner, URI p_uri, File p_target, Map<String, Object> p_options) throws IOException {
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("Desktop", "Downloading ", p_uri.toString(), " to ", p_target.getAbsolutePath(), (p_owner != null) ? " for " : "",
                    (p_owner != null) ? p_owner.toString() : "");
        }
        File i_target = p_target;
        // A new name is sought only when the target already exists; otherwise the given name is
        // used.
        if (getBoolean(p_options, DOWNLOAD_OPTION_RENAME_TARGET) && i_target.exists()) {
            i_target = getFreeFile(i_target);
        }
        File i_folder = i_target.getAbsoluteFile().getParentFile();
        if (i_folder != null && !i_folder.isDirectory() && !i_folder.mkdirs()) {
            throw new IOException("Cannot create folder: " + i_folder.getAbsolutePath());
        }
        // The data goes first to a hidden file beside the target, for example ".photo.jpg.part",
        // so the target is replaced only by a complete download.
        File i_temp = new File(i_folder, "." + i_target.getName() + ".part");
        long i_date = 0L;
        URLConnection i_connection = open(p_uri.toURL(), getBoolean(p_options, DOWNLOAD_OPTION_USE_LOCATION));
        try (InputStream i_in = i_connection.getInputStream()) {
            Files.copy(i_in, i_temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The source's modification time is kept for DOWNLOAD_OPTION_REDATE_TARGET; 0 means it
            // is unknown.
            i_date = i_connection.getLastModified();
        } catch (IOException ex) {
            // A partial download is removed before the failure is passed on.
            i_temp.delete();
            throw ex;
        } finally {
            if (i_connection instanceof HttpURLConnection) {
                ((HttpURLConnection) i_connection).disconnect();
            }
        }
        // ImageIO.read gives null when no installed reader recognizes the data; the target then
        // stays untouched.
        if (getBoolean(p_options, DOWNLOAD_OPTION_CHECK_IMAGE) && ImageIO.read(i_temp) == null) {
            i_temp.delete();
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Desktop", "Not an image: ", p_uri.toString());
            }
            return null;
        }
        Object i_backup = (p_options != null) ? p_options.get(DOWNLOAD_OPTION_BACKUP_FILE) : null;
        // The backup is made only when the option holds a File and there is an existing target to
        // copy.
        if (i_backup instanceof File && i_target.exists()) {
            File i_bfolder = ((File) i_backup).getAbsoluteFile().getParentFile();
            if (i_bfolder != null) {
                i_bfolder.mkdirs();
            }
            Files.copy(i_target.toPath(), ((File) i_backup).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.move(i_temp.toPath(), i_target.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Object i_odate = (p_options != null) ? p_options.get(DOWNLOAD_OPTION_DATE_TARGET.getName()) : null;
        // A Number is used directly; any other value is passed as text to
        // DOWNLOAD_OPTION_DATE_TARGET.getLong, and a missing one as null.
        long i_set_date = (i_odate instanceof Number) ? ((Number) i_odate).longValue() : DOWNLOAD_OPTION_DATE_TARGET.getLong((i_odate != null) ? i_odate.toString() : null);
        // An explicit date takes precedence over the source's date, and 0 sets neither.
        if (i_set_date > 0L) {
            i_target.setLastModified(i_set_date);
        } else if (getBoolean(p_options, DOWNLOAD_OPTION_REDATE_TARGET) && i_date > 0L) {
            i_target.setLastModified(i_date);
        }
        return i_target;
    }

    private static URLConnection open(URL p_url, boolean p_follow) throws IOException {
        URL i_url = p_url;
        for (int i = 0; ; i++) {
            URLConnection i_connection = i_url.openConnection();
            // Non-HTTP connections, such as file: URLs from the File variant, are returned
            // unopened and have no status to check.
            if (!(i_connection instanceof HttpURLConnection)) {
                return i_connection;
            }
            HttpURLConnection i_http = (HttpURLConnection) i_connection;
            // Redirections are followed here rather than by HttpURLConnection, so that their
            // number and their scheme can be checked.
            i_http.setInstanceFollowRedirects(false);
            int i_code = i_http.getResponseCode();
            // Without p_follow, or after MAX_REDIRECTS hops, a 3xx response falls through to the
            // status check below and fails.
            if (i_code >= 300 && i_code < 400 && p_follow && i < MAX_REDIRECTS) {
                String i_location = i_http.getHeaderField("Location");
                i_http.disconnect();
                if (i_location == null) {
                    throw new IOException("Redirection without location: " + i_url);
                }
                // A relative Location is resolved against the URL that answered.
                i_url = new URL(i_url, i_location);
                if (!"http".equalsIgnoreCase(i_url.getProtocol()) && !"https".equalsIgnoreCase(i_url.getProtocol())) {
                    throw new IOException("Redirection to a non-HTTP location: " + i_url);
                }
                continue;
            }
            // Only 200 is accepted, so other 2xx codes such as 204 or 206 also fail.
            if (i_code != HttpURLConnection.HTTP_OK) {
                i_http.disconnect();
                throw new IOException("HTTP " + i_code + ": " + i_url);
            }
            return i_http;
        }
    }

    /**
     * Numbering starts at 2 and is put before the extension, for example "photo.jpg" gives
     * "photo-2.jpg" and then "photo-3.jpg". A leading dot does not count as an extension, so
     * ".hidden" gives ".hidden-2".
     */
    private static File getFreeFile(File p_file) {
        String i_name = p_file.getName();
        int i_dot = i_name.lastIndexOf('.');
        String i_base = (i_dot > 0) ? i_name.substring(0, i_dot) : i_name;
        String i_ext = (i_dot > 0) ? i_name.substring(i_dot) : "";
        for (int i = 2; ; i++) {
            File i_file = new File(p_file.getParentFile(), i_base + "-" + i + i_ext);
            if (!i_file.exists()) {
                return i_file;
            }
        }
    }
}
