package tv.selridor.ptools.properties;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Properties;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pPropertiesUtil;

/**
 * Properties kept in a file (UTF-8, java.util.Properties syntax). open() hands out one shared
 * instance per file and close() releases it. Each change is saved at once while the option
 * PROP_AUTOSAVE is "true" (the default); setting it to "false" defers saving until it is set to
 * "true" again, which saves the pending changes in one go. A backup file, when set, is read by
 * loadOptions() when the file itself is missing or unreadable.
 */
public class pFilePersistentProperties extends pProperties {
    private static final long serialVersionUID = 1L;

    /**
     * Option (not stored in the file): "true" saves each change at once, "false" defers saving.
     */
    public static final String PROP_AUTOSAVE = "pFilePersistentProperties.autosave";

    private static final String TRACE_PREFIX = "Properties";

    private static final HashMap<File, pFilePersistentProperties> OPENED = new HashMap<File, pFilePersistentProperties>();

    private final File m_file;

    private File m_file_backup;

    private boolean m_autosave = true;

    private boolean m_modified;

    private int m_open_count;

    protected pFilePersistentProperties(File p_file) {
        m_file = p_file;
    }

    /**
     * The shared instance for p_file, loaded from it when it exists.
     */
    public static pFilePersistentProperties open(File p_file) {
        File i_file = p_file.getAbsoluteFile();
        synchronized (OPENED) {
            pFilePersistentProperties i_props = OPENED.get(i_file);
            if (i_props == null) {
                i_props = new pFilePersistentProperties(i_file);
                if (i_file.exists()) {
                    i_props.loadOptions();
                }
                OPENED.put(i_file, i_props);
            }
            i_props.m_open_count++;
            return i_props;
        }
    }

    /**
     * The shared instance for the file "&lt;config folder&gt;/&lt;p_name&gt;.cfg", opened for
     * p_owner (named in the trace).
     */
    public static pFilePersistentProperties open(String p_name, Object p_owner) {
        File i_file = new File(pConfigUtil.getConfFolder(), p_name.concat(".cfg"));
        if (pStaticTraceImpl.isDebugEnabled()) {
            pStaticTraceImpl.debug(TRACE_PREFIX, "Opening ", i_file.getAbsolutePath(), " for ", String.valueOf(p_owner));
        }
        return open(i_file);
    }

    /**
     * Releases p_props; once every open() is matched, pending changes are saved and the instance
     * is dropped.
     */
    public static void close(pFilePersistentProperties p_props) {
        if (p_props == null) {
            return;
        }
        synchronized (OPENED) {
            if (--p_props.m_open_count > 0) {
                return;
            }
            OPENED.remove(p_props.m_file);
            p_props.save();
        }
    }

    /**
     * Writes p_props into p_file (an open instance of that file is reloaded). Returns false, after
     * tracing the error, when the file cannot be written.
     */
    public static boolean saveOptions(Properties p_props, File p_file, String p_comment) {
        try {
            write(p_props, p_file, p_comment);
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to save ", p_file.getAbsolutePath(), ex);
            }
            return false;
        }
        pFilePersistentProperties i_opened;
        synchronized (OPENED) {
            i_opened = OPENED.get(p_file.getAbsoluteFile());
        }
        if ((i_opened != null) && (i_opened != p_props)) {
            i_opened.loadOptions();
        }
        return true;
    }

    public File getFile() {
        return m_file;
    }

    public void setBackupFile(File p_file) {
        m_file_backup = p_file;
    }

    /**
     * Reloads the content from the file, or from the backup file when the file is missing or
     * cannot be read. Returns false when neither could be read.
     */
    public boolean loadOptions() {
        File[] i_files = (m_file_backup != null) ? new File[] { m_file, m_file_backup } : new File[] { m_file };
        for (File i_file : i_files) {
            if (!i_file.isFile()) {
                continue;
            }
            Properties i_loaded = new Properties();
            try {
                pPropertiesUtil.load(i_loaded, i_file);
            } catch (IOException ex) {
                if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error(TRACE_PREFIX, "Failed to load ", i_file.getAbsolutePath(), ex);
                }
                continue;
            }
            synchronized (this) {
                super.clear();
                putAll(i_loaded);
                m_modified = (i_file != m_file);
            }
            if ((i_file != m_file) && pStaticTraceImpl.isWarningEnabled()) {
                pStaticTraceImpl.warn(TRACE_PREFIX, "Loaded ", m_file.getAbsolutePath(), " from backup ", i_file.getAbsolutePath());
            }
            // The listeners hear of the whole new content; the time is the one of the file read.
            super.changed(null, null, null);
            setLastModified(i_file.lastModified());
            return true;
        }
        return false;
    }

    /**
     * Sets a value, or the option PROP_AUTOSAVE.
     */
    @Override
    public Object setProperty(String p_key, String p_value) {
        if (PROP_AUTOSAVE.equals(p_key)) {
            boolean i_old = m_autosave;
            m_autosave = !"false".equalsIgnoreCase(p_value);
            if (m_autosave && m_modified) {
                save();
            }
            return Boolean.toString(i_old);
        }
        return super.setProperty(p_key, p_value);
    }

    @Override
    protected void changed(String p_key, Object p_old, Object p_new) {
        m_modified = true;
        super.changed(p_key, p_old, p_new);
        if (m_autosave) {
            save();
        }
    }

    /**
     * Writes the content into the file if it changed since it was loaded or saved.
     */
    public synchronized boolean save() {
        if (!m_modified) {
            return true;
        }
        try {
            write(this, m_file, null);
            m_modified = false;
            return true;
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error(TRACE_PREFIX, "Failed to save ", m_file.getAbsolutePath(), ex);
            }
            return false;
        }
    }

    /**
     * Writes into a temporary file beside p_file, then moves it over p_file.
     */
    private static void write(Properties p_props, File p_file, String p_comment) throws IOException {
        File i_folder = p_file.getAbsoluteFile().getParentFile();
        if ((i_folder != null) && !i_folder.isDirectory()) {
            Files.createDirectories(i_folder.toPath());
        }
        File i_tmp = new File(i_folder, p_file.getName().concat(".tmp"));
        Properties i_copy = new Properties();
        synchronized (p_props) {
            i_copy.putAll(p_props);
        }
        try (Writer i_writer = new OutputStreamWriter(Files.newOutputStream(i_tmp.toPath()), StandardCharsets.UTF_8)) {
            i_copy.store(i_writer, p_comment);
        }
        try {
            Files.move(i_tmp.toPath(), p_file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(i_tmp.toPath(), p_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
