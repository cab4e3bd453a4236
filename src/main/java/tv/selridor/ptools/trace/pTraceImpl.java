/*
 * Formats trace lines and writes them to a main stream and to an optional copy stream. The public
 * level methods check a volatile flag and only then call trace. trace builds the whole line, with
 * time stamp, level, prefix, parts and any stack trace, before it takes the object's lock to write
 * it, so lines from different threads never interleave. The streams are guarded by that same lock,
 * which the setters also take.
 */
package tv.selridor.ptools.trace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A trace: lines "date [LEVEL] [prefix] message" written to an output stream (System.err until
 * one is set), and to a copy stream when one is set, for the levels DEBUG, INFO, WARN and ERROR
 * that are enabled (all but DEBUG at first). A message is built from the parts passed; a
 * Throwable given as the last part is followed by its stack trace.
 */
public class pTraceImpl {
    public static final String LEVEL_DEBUG = "DEBUG";

    public static final String LEVEL_INFO = "INFO";

    public static final String LEVEL_WARN = "WARN";

    public static final String LEVEL_ERROR = "ERROR";

    /**
     * The level flags are volatile, so a change made by setLevel on one thread is seen by threads
     * that trace without a lock.
     */
    private volatile boolean m_debug = false;

    private volatile boolean m_info = true;

    private volatile boolean m_warn = true;

    private volatile boolean m_error = true;

    private volatile boolean m_level_tracing = true;

    private OutputStream m_out;

    private OutputStream m_copy;

    /**
     * SimpleDateFormat keeps state while it formats, so trace uses it only under its own lock.
     */
    private final SimpleDateFormat m_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public pTraceImpl() {
    }

    /**
     * Enables or disables a level, named DEBUG, INFO, WARN (or WARNING) or ERROR (case ignored).
     */
    public void setLevel(String p_level, boolean p_enabled) {
        // Case is ignored by uppercasing first; a null name throws NullPointerException and an
        // unknown one IllegalArgumentException.
        switch (p_level.toUpperCase()) {
            case LEVEL_DEBUG:
                m_debug = p_enabled;
                break;
            case LEVEL_INFO:
                m_info = p_enabled;
                break;
            case LEVEL_WARN:
            case "WARNING":
                m_warn = p_enabled;
                break;
            case LEVEL_ERROR:
                m_error = p_enabled;
                break;
            default:
                throw new IllegalArgumentException("Unknown trace level: " + p_level);
        }
    }

    public boolean isDebugEnabled() {
        return m_debug;
    }

    public boolean isInfoEnabled() {
        return m_info;
    }

    public boolean isWarningEnabled() {
        return m_warn;
    }

    public boolean isErrorEnabled() {
        return m_error;
    }

    /**
     * Sets a second stream that gets each line as well, such as a log file beside System.err.
     */
    public synchronized void setCopyOutputStream(OutputStream p_copy) {
        m_copy = p_copy;
    }

    /**
     * Whether each line names its level (on by default).
     */
    public void setLevelTracing(boolean p_set) {
        m_level_tracing = p_set;
    }

    /**
     * Sets the stream the lines go to.
     */
    public synchronized void setOutputStream(OutputStream p_out) {
        m_out = p_out;
    }

    public void debug(String p_prefix, Object... p_parts) {
        if (m_debug) {
            trace(LEVEL_DEBUG, p_prefix, p_parts);
        }
    }

    public void info(String p_prefix, Object... p_parts) {
        if (m_info) {
            trace(LEVEL_INFO, p_prefix, p_parts);
        }
    }

    public void warn(String p_prefix, Object... p_parts) {
        if (m_warn) {
            trace(LEVEL_WARN, p_prefix, p_parts);
        }
    }

    public void error(String p_prefix, Object... p_parts) {
        if (m_error) {
            trace(LEVEL_ERROR, p_prefix, p_parts);
        }
    }

    /**
     * For info("Scan", "found ", 3, " files") the line is the time stamp, " INFO", " [Scan]", a
     * space and then "found 3 files", ended by the system line separator.
     */
    private void trace(String p_level, String p_prefix, Object[] p_parts) {
        StringBuilder i_line = new StringBuilder(128);
        synchronized (m_format) {
            i_line.append(m_format.format(new Date()));
        }
        if (m_level_tracing) {
            i_line.append(' ').append(p_level);
        }
        if (p_prefix != null) {
            i_line.append(" [").append(p_prefix).append(']');
        }
        i_line.append(' ');
        Throwable i_error = null;
        if (p_parts != null) {
            for (int i = 0; i < p_parts.length; i++) {
                // Only a Throwable in the last place gets its stack trace; an earlier one is
                // appended by its toString like any other part, and null parts appear as "null".
                if ((i == p_parts.length - 1) && (p_parts[i] instanceof Throwable)) {
                    i_error = (Throwable) p_parts[i];
                    i_line.append(" (").append(i_error).append(')');
                } else {
                    i_line.append(p_parts[i]);
                }
            }
        }
        i_line.append(System.lineSeparator());
        if (i_error != null) {
            StringWriter i_stack = new StringWriter();
            i_error.printStackTrace(new PrintWriter(i_stack));
            i_line.append(i_stack);
        }
        // The line is encoded once, so both streams get the same bytes.
        byte[] i_bytes = i_line.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            // A null stream means System.err, which is read at each write, so a later
            // System.setErr is followed.
            OutputStream i_out = (m_out != null) ? m_out : System.err;
            try {
                i_out.write(i_bytes);
                i_out.flush();
            } catch (IOException ex) {
                // When the main stream fails, the line still reaches System.err, and the copy is
                // written anyway.
                System.err.print(i_line);
            }
            if (m_copy != null) {
                try {
                    m_copy.write(i_bytes);
                    m_copy.flush();
                } catch (IOException ex) {
                    // A failing copy is only reported on System.err; no exception leaves trace.
                    System.err.println("Trace copy failed: " + ex);
                }
            }
        }
    }
}
