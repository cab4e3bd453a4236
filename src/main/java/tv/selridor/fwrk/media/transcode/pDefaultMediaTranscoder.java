/*
 * Keeps the lifecycle of one transcoding both in memory and on disk. The constructor creates the
 * output folder, opens its properties file and restores any duration saved there. start() then
 * runs at most once per instance: it gathers the duration and dimension, calls the subclass's
 * startImpl() and records the end. A background program handed over through setProcess() is what
 * isRunning(), stop() and delete() act on, and the volatile flags let other threads stop or delete
 * it while start() runs. The flags saved in the properties outlive the instance, so a later
 * instance for the same folder sees an earlier completion and will not start again.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import tv.selridor.fwrk.media.pHasMetadata;
import tv.selridor.fwrk.media.pMediaUtil;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pProperty;

/**
 * The state shared by the transcoders: the input file, the output folder and its
 * "transcoder.cfg" (the class of the transcoder, whether it completed or failed), the query
 * (getURI()), the library document, and the program that runs. start() reads the duration and
 * dimension (from the document, else from the file) and hands them to startImpl(); a transcoding
 * whose startImpl() started no program in the background is completed when it returns.
 */
public abstract class pDefaultMediaTranscoder implements pMediaTranscoder {
    /**
     * Name of the properties file opened inside each output folder; deleteFolder() removes it
     * along with the folder.
     */
    public static final String FILE_PROPERTIES = "transcoder.cfg";

    /** The class of the transcoder that wrote an output folder. */
    public static final pProperty PROP_CLASSNAME = new pProperty("transcoder.classname", null);

    /**
     * Absolute path of the input, written by start().
     */
    public static final pProperty PROP_INPUT = new pProperty("transcoder.input", null);

    /**
     * Both flags default to "false", and completed() and failed() compare against the string
     * "true", so a missing value reads as neither completed nor failed.
     */
    public static final pProperty PROP_COMPLETED = new pProperty("transcoder.completed", "false");

    public static final pProperty PROP_FAILED = new pProperty("transcoder.failed", "false");

    /**
     * Duration of the input in milliseconds as a decimal string; the constructor parses it back so
     * getDuration() works before start() for a folder filled earlier.
     */
    public static final pProperty PROP_DURATION = new pProperty("transcoder.duration", null);

    static {
        // the transcoders read the tracks of their input ("metadata.tracks" of the file) from the
        // providers of media files, which pMediaUtil registers as it is loaded
        try {
            Class.forName(pMediaUtil.class.getName());
        } catch (ClassNotFoundException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private final String m_id;

    private final pTranscoderManager m_manager;

    private final File m_output;

    private final File m_input;

    private final pURIAndQueryParameters m_uri;

    private final pFilePersistentProperties m_props;

    /**
     * Set by setDocument(); start() takes the duration and dimension from it only when it is a
     * pHasMetadata.
     */
    private Object m_document;

    /**
     * The background program set through setProcess(); start() ends the transcoding itself only
     * when this is still null after startImpl(), and stop() destroys it.
     */
    private volatile Process m_process;

    /**
     * Set once under the lock in start() and never cleared, so each instance starts at most once.
     */
    private volatile boolean m_started;

    /**
     * Once delete() sets this, ended() writes nothing more to the properties that delete() closed.
     */
    private volatile boolean m_deleted;

    /**
     * Set by stop() before it destroys the program, so failed() reports true even though no failed
     * flag is saved.
     */
    private volatile boolean m_stopped;

    private pDuration m_duration;

    /**
     * Wall-clock time of start(); ended() uses it only for the elapsed time it logs.
     */
    private long m_start_time;

    public pDefaultMediaTranscoder(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception {
        m_id = p_id;
        m_manager = p_manager;
        m_output = p_output;
        m_input = p_input;
        // The query is always built by pVideoTranscoder_HLS from the manager, the input and the
        // parameters, whatever the subclass.
        m_uri = pVideoTranscoder_HLS.createURI(p_manager, p_input, p_params);
        // mkdirs() is tried only when the folder is missing; a false result then means the folder
        // could not be made, and the constructor throws before opening any properties.
        if (!p_output.isDirectory() && !p_output.mkdirs()) {
            throw new IOException("Cannot create folder: " + p_output.getAbsolutePath());
        }
        m_props = pFilePersistentProperties.open(new File(p_output, FILE_PROPERTIES));
        // A saved value such as "125000" becomes a 125 s duration; a value that does not parse
        // throws NumberFormatException out of the constructor.
        String i_duration = PROP_DURATION.getValue(m_props);
        if (i_duration != null) {
            m_duration = pDuration.getInstance(Long.parseLong(i_duration));
        }
    }

    /**
     * Does the work, with the duration (ms, 0 when unknown) and the dimension (or null) of the
     * input. A program left running in the background is given to setProcess().
     */
    protected abstract void startImpl(pProperties p_props, long p_duration, Dimension p_dimension) throws Throwable;

    @Override
    public String getID() {
        return m_id;
    }

    @Override
    public pTranscoderManager getManager() {
        return m_manager;
    }

    @Override
    public File getInputFile() {
        return m_input;
    }

    @Override
    public File getOutputFolder() {
        return m_output;
    }

    /**
     * The input and the query of the transcoding, with the options it uses.
     */
    public pURIAndQueryParameters getURI() {
        return m_uri;
    }

    @Override
    public void setDocument(Object p_document) {
        m_document = p_document;
    }

    @Override
    public Object getDocument() {
        return m_document;
    }

    /**
     * The duration of the input, known once the transcoding started (or completed earlier).
     */
    public pDuration getDuration() {
        return m_duration;
    }

    protected pFilePersistentProperties getProperties() {
        return m_props;
    }

    @Override
    public void start() {
        // The check and the flag are set under one lock, so two threads calling start() at once
        // cannot both run startImpl(). A folder already completed is never transcoded again, while
        // one that failed earlier is.
        synchronized (this) {
            if (m_started || completed()) {
                return;
            }
            m_started = true;
        }
        m_start_time = System.currentTimeMillis();
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("Transcoder", "Starting ", getClass().getSimpleName(), " for ", m_input.getAbsolutePath(), " in ", m_output.getAbsolutePath());
        }
        try {
            // The class name and input path are saved first, so the folder records what made it
            // even if the work below fails.
            m_props.setProperty(PROP_CLASSNAME, getClass().getName());
            m_props.setProperty(PROP_INPUT, m_input.getAbsolutePath());
            pDuration i_duration = null;
            Dimension i_dimension = null;
            if (m_document instanceof pHasMetadata) {
                pMetadata i_metadata = ((pHasMetadata) m_document).getMetadata();
                i_duration = i_metadata.getDuration();
                i_dimension = i_metadata.getDimension();
            }
            // ffmpeg runs only when the document lacks either value, and each value is filled from
            // the probe only when still missing: a document with a duration but no dimension keeps
            // its duration and takes the probe's dimension.
            if (i_duration == null || i_dimension == null) {
                pFFMPEGUtil.pProbe i_probe = pFFMPEGUtil.probe(m_manager, m_input);
                if (i_probe != null) {
                    i_duration = (i_duration != null) ? i_duration : i_probe.m_duration;
                    i_dimension = (i_dimension != null) ? i_dimension : i_probe.m_dimension;
                }
            }
            // An unknown duration leaves m_duration and the saved value untouched, and startImpl()
            // then gets 0 ms.
            if (i_duration != null) {
                m_duration = i_duration;
                m_props.setProperty(PROP_DURATION, Long.toString(i_duration.getMilliseconds()));
            }
            startImpl(m_props, (i_duration != null) ? i_duration.getMilliseconds() : 0L, i_dimension);
            // No program left running means startImpl() did all its work in this thread, so the
            // transcoding is marked completed now.
            if (m_process == null) {
                ended(true);
            }
        } catch (Throwable ex) {
            // Any Throwable from the steps above, including from startImpl() or the properties, is
            // logged and saved as a failure instead of reaching the caller.
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Transcoder", "Failed to transcode ", m_input.getAbsolutePath(), ex);
            }
            ended(false);
        }
    }

    /**
     * Keeps the end of the transcoding in its "transcoder.cfg".
     */
    protected void ended(boolean p_success) {
        // After delete() the properties are closed and the folder is gone, so nothing is written.
        if (m_deleted) {
            return;
        }
        // Autosave is switched on before the end flag is set.
        m_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
        m_props.setProperty(p_success ? PROP_COMPLETED : PROP_FAILED, "true");
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("Transcoder", p_success ? "Completed " : "Failed ", m_input.getAbsolutePath(), " in ",
                    Long.toString(System.currentTimeMillis() - m_start_time), " ms");
        }
    }

    protected void setProcess(Process p_process) {
        m_process = p_process;
    }

    public boolean isRunning() {
        // The volatile field is read once, so the null check and isAlive() apply to the same
        // process even if setProcess() runs in the meantime.
        Process i_process = m_process;
        return i_process != null && i_process.isAlive();
    }

    @Override
    public boolean completed() {
        return "true".equals(PROP_COMPLETED.getValue(m_props));
    }

    @Override
    public boolean failed() {
        // A stop counts as a failure at once, before any flag reaches the file.
        return m_stopped || "true".equals(PROP_FAILED.getValue(m_props));
    }

    @Override
    public boolean deleted() {
        // Also true when the output folder was removed by any means other than delete().
        return m_deleted || !m_output.exists();
    }

    @Override
    public void stop() {
        Process i_process = m_process;
        // Nothing happens when no program was set or it has already exited; m_stopped then stays
        // false and failed() follows only the saved flag.
        if (i_process != null && i_process.isAlive()) {
            m_stopped = true;
            i_process.destroy();
            try {
                // Blocks until the program exits; an interrupt ends the wait and is passed on by
                // restoring the thread's interrupt flag.
                i_process.waitFor();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void delete() {
        stop();
        // The flag is raised after the program has exited and before the properties close, so a
        // later ended() call skips writing to them.
        m_deleted = true;
        pFilePersistentProperties.close(m_props);
        deleteFolder(m_output);
    }

    static void deleteFolder(File p_folder) {
        if (!p_folder.exists()) {
            return;
        }
        try (Stream<Path> i_paths = Files.walk(p_folder.toPath())) {
            // The walked paths in reverse order put every child before its parent (out/a/b, then
            // out/a, then out), so each folder is already empty when it is deleted.
            i_paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Transcoder", "Failed to delete ", p_folder.getAbsolutePath(), ex);
            }
        }
    }

    /**
     * Adds the state of the transcoding as members of the current JSON object.
     */
    public void append(pJSONObjectBuilder p_builder) {
        p_builder.addMember("id", m_id);
        p_builder.addMember("type", getClass().getSimpleName());
        p_builder.addMember("input", m_input.getAbsolutePath());
        p_builder.addMember("output", m_output.getAbsolutePath());
        // running, completed and failed are read when this is called; "ms" is left out while the
        // duration is unknown.
        if (m_duration != null) {
            p_builder.addMember("ms", m_duration.getMilliseconds());
        }
        p_builder.addMember("running", isRunning());
        p_builder.addMember("completed", completed());
        p_builder.addMember("failed", failed());
    }
}
