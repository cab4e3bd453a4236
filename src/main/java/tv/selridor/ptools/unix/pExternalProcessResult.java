/*
 * Drains a started process's output into a buffer on a daemon thread, so the program does not
 * block on a full pipe while the caller waits. waitFor waits for the process and then for the
 * reader thread, which is what makes getOutput complete after it returns.
 */
package tv.selridor.ptools.unix;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * A started external program: its process, and its output (standard output, with the error
 * output when the two were merged) read on a thread of its own, so that the program never waits
 * on a full pipe.
 */
public class pExternalProcessResult {
    private final Process m_process;

    private final StringBuilder m_output = new StringBuilder();

    private final Thread m_reader;

    public pExternalProcessResult(Process p_process) {
        m_process = p_process;
        m_reader = new Thread(new Runnable() {
            @Override
            public void run() {
                char[] i_buffer = new char[4096];
                // The program's text is decoded with the platform's default charset.
                try (Reader i_in = new InputStreamReader(m_process.getInputStream(), Charset.defaultCharset())) {
                    int n;
                    // read gives -1 at the end of the stream, which ends the loop once the process
                    // closes its output.
                    while ((n = i_in.read(i_buffer)) >= 0) {
                        synchronized (m_output) {
                            m_output.append(i_buffer, 0, n);
                        }
                    }
                } catch (IOException ex) {
                    // the process ended or its stream was closed: what was read stays
                }
            }
        }, "Process output");
        // As a daemon, the reader never keeps the JVM running.
        m_reader.setDaemon(true);
        m_reader.start();
    }

    public Process getProcess() {
        return m_process;
    }

    /**
     * Waits for the program to end and returns its exit code.
     */
    public int waitFor() throws InterruptedException {
        int i_code = m_process.waitFor();
        m_reader.join();
        return i_code;
    }

    /**
     * The output read so far (all of it once waitFor() returned).
     */
    public String getOutput() {
        synchronized (m_output) {
            return m_output.toString();
        }
    }
}
