/*
 * Both methods build an ffmpeg command from the binary set in pTranscoderManager, or the bare name
 * "ffmpeg" when none is set, start it through pUnix.exec and block until it exits. run() takes
 * exit code 0 as success and returns the collected output, tracing failures under the caller's
 * context. probe() ignores the exit code, because ffmpeg given only an input always ends with an
 * error. An interrupt while waiting sets the thread's interrupt flag again and returns the failure
 * value.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.selridor.fwrk.media.transcode.pTranscoderManager;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.unix.pUnix;

/**
 * Runs ffmpeg (the one that the transcoder manager uses) for the file services and waits for
 * its end.
 */
final class pFFMPEGRunner {
    private pFFMPEGRunner() {
    }

    /**
     * Runs ffmpeg with p_args in p_folder (the current folder when null).
     *
     * @return the output of ffmpeg, or null when it did not end with success (then traced as
     *         p_context).
     */
    static String run(String p_context, File p_folder, String... p_args) {
        final File i_ffmpeg = pTranscoderManager.getDefaultInstance().getFFmpeg();
        final List<String> i_command = new ArrayList<String>(p_args.length + 1);
        i_command.add(i_ffmpeg != null ? i_ffmpeg.getAbsolutePath() : "ffmpeg");
        i_command.addAll(Arrays.asList(p_args));
        try {
            final pExternalProcessResult i_result = pUnix.exec(i_command, p_folder, null);
            // Any non-zero exit code is a failure even when output exists; callers test the result
            // against null.
            if (i_result.waitFor() == 0) {
                return i_result.getOutput();
            }
            if (pStaticTraceImpl.isWarningEnabled()) {
                pStaticTraceImpl.warn("FileService", p_context, " failed: ", String.join(" ", i_command), "\n", i_result.getOutput());
            }
        } catch (InterruptedException ex) {
            // Setting the flag again keeps the interrupt visible to the caller, which only sees
            // null.
            Thread.currentThread().interrupt();
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("FileService", p_context, " failed: ", String.join(" ", i_command), ex);
            }
        }
        return null;
    }

    /**
     * What ffmpeg tells of the streams of p_file (it ends with an error, having no output file);
     * empty when it cannot be run.
     */
    static String probe(File p_file) {
        final File i_ffmpeg = pTranscoderManager.getDefaultInstance().getFFmpeg();
        try {
            final pExternalProcessResult i_result = pUnix.exec(
                    Arrays.asList(i_ffmpeg != null ? i_ffmpeg.getAbsolutePath() : "ffmpeg", "-hide_banner", "-i", p_file.getAbsolutePath()), null, null);
            i_result.waitFor();
            // The output holds the stream list and the Duration line that callers parse; it is
            // returned whatever the exit code.
            return i_result.getOutput();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("FileService", "Cannot run ffmpeg on: ", p_file.getAbsolutePath(), ex);
            }
        }
        // A non-null result lets callers run a regex over it and simply find no match.
        return "";
    }
}
