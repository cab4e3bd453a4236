/*
 * Runs ffmpeg for a transcoder through pTranscoderManager and reports on it. execFFMpeg() builds
 * the execution options and records the program, arguments and options. It then either waits for
 * ffmpeg or, in the background, registers the process and the observer that calls ended() when
 * ffmpeg exits. Subclasses add prepareProgressServer() to their arguments so that ffmpeg writes
 * its progress file, which getProgressMS() reads and append() publishes with the arguments in the
 * JSON state.
 */
package tv.selridor.fwrk.media.transcode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pProperties;

/**
 * A transcoder that runs ffmpeg: it keeps the command line (m_ffmpeg, m_ffargs, m_desktop_options),
 * lets ffmpeg write its progress into the output folder, and hears of its end through
 * getProcessObserver().
 */
public abstract class pAbstractFFMPEGTranscoder extends pDefaultMediaTranscoder {
    /**
     * Relative to the output folder, which is also the folder ffmpeg runs in.
     */
    public static final String FILE_PROGRESS = "progress.log";

    /**
     * ffmpeg repeats this key in every progress block, so its last occurrence is the latest.
     */
    private static final String PROGRESS_TIME = "out_time_ms=";

    /** The ffmpeg program that runs. */
    protected String m_ffmpeg;

    /** The arguments given to ffmpeg. */
    protected List<String> m_ffargs;

    /** The options of the execution (pDesktop.EXEC_OPTION_*). */
    protected HashMap<String, Object> m_desktop_options;

    private final pDesktop.pExecObserver m_observer = new pDesktop.pExecObserver() {
        @Override
        public void processEnded(Process p_process, int p_return_code, String p_output) {
            // Only return code 0 counts as success; any other code calls ended(false).
            ended(p_return_code == 0);
        }
    };

    public pAbstractFFMPEGTranscoder(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception {
        super(p_id, p_manager, p_output, p_input, p_params);
    }

    /**
     * The observer that ends the transcoding when ffmpeg ends (see pDesktop.EXEC_OPTION_OBSERVER).
     */
    protected pDesktop.pExecObserver getProcessObserver() {
        return m_observer;
    }

    /**
     * The ffmpeg arguments that make it write its progress into the output folder.
     */
    protected String[] prepareProgressServer() {
        return new String[] { "-progress", new File(getOutputFolder(), FILE_PROGRESS).getAbsolutePath() };
    }

    /**
     * Keeps the times of the steps of the start (ms after the first one) in p_props.
     */
    protected void writeTimers(pProperties p_props, long[] p_times) {
        StringBuilder i_result = new StringBuilder();
        // p_times[0] is the base, so [1000, 1200, 1500] gives "200,500"; with fewer than two times
        // the property is empty.
        for (int i = 1; i < p_times.length; i++) {
            if (i > 1) {
                i_result.append(',');
            }
            i_result.append(p_times[i] - p_times[0]);
        }
        p_props.setProperty("transcoder.timers", i_result.toString());
    }

    /**
     * Runs ffmpeg with p_args in the output folder; in the background the transcoding ends when
     * ffmpeg ends, otherwise this waits and a failure of ffmpeg throws.
     */
    protected pExternalProcessResult execFFMpeg(List<String> p_args, boolean p_background) throws pDesktop.pDesktopExecutionException {
        HashMap<String, Object> i_options = new HashMap<String, Object>(8);
        i_options.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), p_background);
        i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), getManager().getConfigHandler().getBoolean(pTranscoderManager.PROP_FFMPEG_EXE_CMDC));
        i_options.put(pDesktop.EXEC_OPTION_DIRECTORY.getName(), getOutputFolder());
        i_options.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(), true);
        i_options.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);
        // Only a background run gets the observer; a foreground run ends inside this call, and its
        // failure throws instead.
        if (p_background) {
            i_options.put(pDesktop.EXEC_OPTION_OBSERVER.getName(), getProcessObserver());
        }
        File i_ffmpeg = getManager().getFFmpeg();
        // The fields are set before the run, so append() shows the arguments even when the
        // execution throws.
        m_ffmpeg = (i_ffmpeg != null) ? i_ffmpeg.getAbsolutePath() : null;
        m_ffargs = p_args;
        m_desktop_options = i_options;
        pExternalProcessResult i_result = getManager().execFFMpeg(p_args, i_options);
        if (p_background) {
            // Only a background run registers its process with setProcess(); a foreground one has
            // already exited by now.
            setProcess(i_result.getProcess());
        }
        return i_result;
    }

    /**
     * How far ffmpeg went into the input (ms), as its progress file tells; -1 when unknown.
     */
    public long getProgressMS() {
        File i_file = new File(getOutputFolder(), FILE_PROGRESS);
        // The file is missing until ffmpeg writes its first block, or when the arguments lacked
        // prepareProgressServer().
        if (!i_file.isFile()) {
            return -1L;
        }
        try {
            String i_text = new String(Files.readAllBytes(i_file.toPath()), StandardCharsets.UTF_8);
            int i_pos = i_text.lastIndexOf(PROGRESS_TIME);
            if (i_pos < 0) {
                return -1L;
            }
            int i_end = i_text.indexOf('\n', i_pos);
            // The number runs to the line end, or to the end of the text for a block still being
            // written, and is divided by 1000: "out_time_ms=12500000" gives 12500. A value such as
            // "N/A" fails to parse and gives -1.
            return Long.parseLong(i_text.substring(i_pos + PROGRESS_TIME.length(), (i_end < 0) ? i_text.length() : i_end).trim()) / 1000L;
        } catch (IOException | NumberFormatException ex) {
            return -1L;
        }
    }

    @Override
    public void append(pJSONObjectBuilder p_builder) {
        super.append(p_builder);
        long i_progress = getProgressMS();
        // "progress_ms" is left out while the progress is unknown.
        if (i_progress >= 0) {
            p_builder.addMember("progress_ms", i_progress);
        }
        if (m_ffargs != null) {
            p_builder.addMember("args", String.join(" ", m_ffargs));
        }
    }
}
