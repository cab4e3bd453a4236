/*
 * Queues ffmpeg conversions of media files on one daemon thread and tracks them by id. The public
 * convert() and optimize() calls go through add(), which checks the inputs and that no unfinished
 * conversion writes the same output, then records a pConversion and submits it. Its run() builds
 * each ffmpeg command in convert(), writes to a temporary file beside the output and moves that
 * file into place. State is read through isCompleted(), getConversionEndRunnable() and the JSON of
 * getMediaConversions(), under the lock on m_conversions.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.media.pMetadata;
import tv.selridor.ptools.event.pErrorEventHandler;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;

/**
 * Converts media files to MP4 (H.264 and AAC) with ffmpeg, one conversion at a time in the
 * background. A conversion has an id to follow it (isCompleted()), may join several inputs into
 * one output, and runs its end runnable (the import of the output) once ffmpeg succeeded. The
 * metadata of an input gives its options: "start" and "end" (seconds), "rotate" ("1": a quarter
 * turn clockwise, "2": anticlockwise, "22": half a turn), "width", "height", "width-percent",
 * "height-percent", and "backup" ("1": an output that already exists is kept as "NAME.bak").
 */
public class pConversionManager {
    /**
     * Created on first use by getDefaultInstance(), under the class lock.
     */
    private static pConversionManager m_instance;

    /**
     * Conversions by id in submission order. This class never removes one, so finished conversions
     * stay listed and their ids stay valid.
     */
    private final LinkedHashMap<String, pConversion> m_conversions = new LinkedHashMap<String, pConversion>();

    /**
     * One thread runs the conversions one after another in submission order; as a daemon, it does
     * not keep the JVM running.
     */
    private final ExecutorService m_executor = Executors.newSingleThreadExecutor(r -> {
        Thread i_thread = new Thread(r, "Media conversions");
        i_thread.setDaemon(true);
        return i_thread;
    });

    private final pString.pHasJSONString m_json = new pString.pHasJSONString() {
        @Override
        public String toJSONString() {
            pJSONObjectBuilder i_result = new pJSONObjectBuilder();
            append(i_result);
            return i_result.toJSONString();
        }

        @Override
        public void append(pJSONObjectBuilder p_builder) {
            p_builder.addArray("conversions");
            // getConversions() copies the list under the lock, so the JSON is built without
            // holding the lock while conversions are added.
            for (pConversion i_conversion : getConversions()) {
                p_builder.addArrayObject();
                i_conversion.append(p_builder);
                p_builder.closeObject();
            }
            p_builder.closeArray();
        }
    };

    /**
     * One conversion: its inputs, its outputs (one, or one per input) and its state.
     */
    private class pConversion implements Runnable {
        /**
         * Random UUID text, used as the key in m_conversions and as the id returned to callers.
         */
        final String m_id = UUID.randomUUID().toString();

        final List<pMetadata> m_inputs;

        /**
         * Either a single output for joined inputs, or one output per input at the same index.
         * add() rejects a new conversion that shares any of these outputs while this one is
         * unfinished.
         */
        final List<File> m_outputs;

        final boolean m_in_place;

        final Runnable m_end;

        final pDesktop.pExecObserver m_observer;

        final pErrorEventHandler m_errors;

        /**
         * Set in finally, so it turns true on success and on failure alike; m_failure is always
         * written before it.
         */
        volatile boolean m_completed;

        volatile pDesktop.pDesktopExecutionException m_failure;

        pConversion(List<pMetadata> p_inputs, List<File> p_outputs, boolean p_in_place, Runnable p_end, pDesktop.pExecObserver p_observer,
                pErrorEventHandler p_errors) {
            m_inputs = p_inputs;
            m_outputs = p_outputs;
            m_in_place = p_in_place;
            m_end = p_end;
            m_observer = p_observer;
            m_errors = p_errors;
        }

        @Override
        public void run() {
            try {
                // Several inputs with one output are joined in a single ffmpeg run. Otherwise
                // input i goes to output i, and the first failure stops the loop, leaving later
                // inputs unconverted.
                if (m_outputs.size() == 1 && m_inputs.size() > 1) {
                    convert(m_inputs, m_outputs.get(0));
                } else {
                    for (int i = 0; i < m_inputs.size(); i++) {
                        convert(Collections.singletonList(m_inputs.get(i)), m_outputs.get(i));
                    }
                }
                if (m_end != null) {
                    // m_end runs only after every ffmpeg run and move has succeeded; an exception
                    // it throws is recorded as the conversion's failure.
                    m_end.run();
                }
            } catch (pDesktop.pDesktopExecutionException ex) {
                failed(ex);
            } catch (IOException | RuntimeException ex) {
                failed(new pDesktop.pDesktopExecutionException("Conversion failed: " + ex.getMessage(), ex));
            } finally {
                m_completed = true;
            }
        }

        private void failed(pDesktop.pDesktopExecutionException p_ex) {
            m_failure = p_ex;
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Conversion", "Failed to convert ", m_inputs.toString(), p_ex);
            }
            if (m_errors != null) {
                m_errors.addError(p_ex, "Media conversion", m_inputs.toArray());
            }
        }

        private void convert(List<pMetadata> p_inputs, File p_output) throws pDesktop.pDesktopExecutionException, IOException {
            pTranscoderManager i_manager = pTranscoderManager.getDefaultInstance();
            // The extension keeps the output's container for ffmpeg to pick: "clip.mp4" gives
            // ".mp4", and a name without '.' gives the whole name.
            String i_ext = p_output.getName().substring(Math.max(0, p_output.getName().lastIndexOf('.')));
            // A hidden, unique file in the output's folder, so a failed run never touches the
            // output and the final move stays within one folder.
            File i_target = new File(p_output.getAbsoluteFile().getParentFile(), "." + UUID.randomUUID() + ".converting" + i_ext);
            ArrayList<String> i_args = new ArrayList<String>(40);
            i_args.add("-loglevel");
            i_args.add("error");
            i_args.add("-y");
            for (pMetadata i_input : p_inputs) {
                // Placed before "-i", so the start and end apply to reading that input: a metadata
                // start of "10" and end of "70" take seconds 10 to 70.
                addTime(i_args, "-ss", i_input.get("start"));
                addTime(i_args, "-to", i_input.get("end"));
                i_args.add("-i");
                i_args.add(i_input.getFile().getAbsolutePath());
            }
            pMetadata i_first = p_inputs.get(0);
            if (p_inputs.size() > 1) {
                // The first input sets the frame size of the joined video; the rotate and size
                // options of the inputs are not applied on this path.
                Dimension i_dim = getDimension(i_manager, i_first);
                StringBuilder i_filter = new StringBuilder();
                for (int i = 0; i < p_inputs.size(); i++) {
                    i_filter.append('[').append(i).append(":v:0]");
                    if (i_dim != null) {
                        // Each input is scaled to fit, then padded and centred to that size, and
                        // setsar=1 makes all sample aspect ratios equal, as concat needs the same
                        // size and ratio in every segment.
                        i_filter.append("scale=").append(i_dim.width).append(':').append(i_dim.height).append(":force_original_aspect_ratio=decrease,pad=")
                                .append(i_dim.width).append(':').append(i_dim.height).append(":(ow-iw)/2:(oh-ih)/2,");
                    }
                    i_filter.append("setsar=1[v").append(i).append("];");
                }
                for (int i = 0; i < p_inputs.size(); i++) {
                    // For two inputs the graph ends in
                    // "[v0][0:a:0][v1][1:a:0]concat=n=2:v=1:a=1[v][a]", so every input needs both
                    // a video and an audio stream.
                    i_filter.append("[v").append(i).append("][").append(i).append(":a:0]");
                }
                i_filter.append("concat=n=").append(p_inputs.size()).append(":v=1:a=1[v][a]");
                i_args.add("-filter_complex");
                i_args.add(i_filter.toString());
                i_args.add("-map");
                i_args.add("[v]");
                i_args.add("-map");
                i_args.add("[a]");
            } else {
                // getVideoFilter() always ends with the even-size scale, so a filter is always
                // added here.
                String i_filter = getVideoFilter(i_first);
                if (i_filter != null) {
                    i_args.add("-filter:v");
                    i_args.add(i_filter);
                }
                i_args.add("-map");
                // The trailing '?' makes the stream optional, so an input with only audio or only
                // video still converts.
                i_args.add("0:v:0?");
                i_args.add("-map");
                i_args.add("0:a:0?");
            }
            i_args.add("-c:v");
            i_args.add("libx264");
            i_args.add("-preset");
            i_args.add("veryfast");
            i_args.add("-crf");
            i_args.add("21");
            // yuv420p is the pixel format that H.264 players widely decode, and +faststart puts
            // the index at the start of the file so playback can begin before the whole file is
            // read.
            i_args.add("-pix_fmt");
            i_args.add("yuv420p");
            i_args.add("-c:a");
            i_args.add("aac");
            i_args.add("-movflags");
            i_args.add("+faststart");
            i_args.add(i_target.getAbsolutePath());
            HashMap<String, Object> i_options = new HashMap<String, Object>(4);
            i_options.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);
            i_options.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(), true);
            if (m_observer != null) {
                i_options.put(pDesktop.EXEC_OPTION_OBSERVER.getName(), m_observer);
            }
            try {
                i_manager.execFFMpeg(i_args, i_options);
                // Only after ffmpeg has succeeded is an existing output kept as "NAME.bak",
                // replacing any older backup. An in-place run never does this, as its output may
                // be the input.
                if (p_output.exists() && !m_in_place && "1".equals(i_first.get("backup"))) {
                    Files.move(p_output.toPath(), new File(p_output.getParentFile(), p_output.getName() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(i_target.toPath(), p_output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temporary file no longer exists, so this only
                // removes what a failed run left behind.
                i_target.delete();
            }
        }

        void append(pJSONObjectBuilder p_builder) {
            p_builder.addMember("id", m_id);
            p_builder.addArray("inputs");
            for (pMetadata i_input : m_inputs) {
                p_builder.addArrayValue(i_input.getFile().getAbsolutePath());
            }
            p_builder.closeArray();
            p_builder.addArray("outputs");
            for (File i_output : m_outputs) {
                p_builder.addArrayValue(i_output.getAbsolutePath());
            }
            p_builder.closeArray();
            p_builder.addMember("completed", m_completed);
            if (m_failure != null) {
                p_builder.addMember("error", String.valueOf(m_failure.getMessage()));
            }
        }
    }

    private static void addTime(List<String> p_args, String p_option, String p_seconds) {
        // Added only when pString.isValid accepts the text, which is passed on trimmed.
        if (pString.isValid(p_seconds)) {
            p_args.add(p_option);
            p_args.add(p_seconds.trim());
        }
    }

    private static Dimension getDimension(pTranscoderManager p_manager, pMetadata p_input) {
        // The metadata is tried first, then pFFMPEGUtil.probe(). The size is then rounded down to
        // even numbers, so 1281x721 gives 1280x720, and null leaves the joined inputs unscaled.
        Dimension i_dim = p_input.getDimension();
        if (i_dim == null) {
            pFFMPEGUtil.pProbe i_probe = pFFMPEGUtil.probe(p_manager, p_input.getFile());
            i_dim = (i_probe != null) ? i_probe.m_dimension : null;
        }
        // the encoder needs even sizes
        return (i_dim != null) ? new Dimension(i_dim.width & ~1, i_dim.height & ~1) : null;
    }

    /**
     * The video filter of the rotation and size options of p_input, or null.
     */
    private static String getVideoFilter(pMetadata p_input) {
        ArrayList<String> i_filters = new ArrayList<String>(3);
        // Any other rotate value, including none, adds no transpose.
        String i_rotate = p_input.get("rotate");
        if ("1".equals(i_rotate)) {
            i_filters.add("transpose=1");
        } else if ("2".equals(i_rotate)) {
            i_filters.add("transpose=2");
        } else if ("22".equals(i_rotate)) {
            i_filters.add("transpose=2,transpose=2");
        }
        String i_width = size(p_input.get("width"), p_input.get("width-percent"), "iw");
        String i_height = size(p_input.get("height"), p_input.get("height-percent"), "ih");
        if (i_width != null || i_height != null) {
            // A missing side becomes "-2", which keeps the aspect ratio with an even size: a width
            // of 1280 alone gives "scale=trunc(1280/2)*2:-2".
            i_filters.add("scale=" + ((i_width != null) ? i_width : "-2") + ":" + ((i_height != null) ? i_height : "-2"));
        }
        // Always last, so odd sizes left by the input or by a transpose are cut to even ones.
        i_filters.add("scale=trunc(iw/2)*2:trunc(ih/2)*2");
        return String.join(",", i_filters);
    }

    private static String size(String p_pixels, String p_percent, String p_base) {
        if (pString.isValid(p_pixels)) {
            // Pixels win over a percentage: "1281" gives trunc(1281/2)*2, that is 1280. A
            // non-numeric value throws NumberFormatException.
            return "trunc(" + Integer.parseInt(p_pixels.trim()) + "/2)*2";
        }
        if (pString.isValid(p_percent)) {
            // The side is halved before trunc and doubled after it, which keeps it even: "50" on
            // an iw of 1920 gives trunc(1920*50.0/200)*2 = 960.
            return "trunc(" + p_base + "*" + Double.parseDouble(p_percent.trim()) + "/200)*2";
        }
        return null;
    }

    public static synchronized pConversionManager getDefaultInstance() {
        if (m_instance == null) {
            m_instance = new pConversionManager();
        }
        return m_instance;
    }

    /**
     * Joins p_inputs into p_output; p_end runs once it is written. Returns the id of the conversion.
     */
    public String convert(List<pMetadata> p_inputs, File p_output, Runnable p_end, pErrorEventHandler p_errors) {
        // With one input this is a plain conversion; with several, they are joined into p_output.
        return add(p_inputs, Collections.singletonList(p_output), false, p_end, null, p_errors);
    }

    /**
     * Converts each of p_inputs into the file of p_outputs at the same index.
     */
    public String convert(List<pMetadata> p_inputs, List<File> p_outputs, Runnable p_end, pErrorEventHandler p_errors) {
        // Checked here because run() pairs inputs and outputs by index.
        if (p_outputs == null || p_inputs == null || p_outputs.size() != p_inputs.size()) {
            throw new IllegalArgumentException("One output file is needed for each input file");
        }
        return add(p_inputs, p_outputs, false, p_end, null, p_errors);
    }

    /**
     * Converts p_input into p_output; p_observer (or null) hears of the end of ffmpeg.
     */
    public String convert(pMetadata p_input, File p_output, Runnable p_end, pDesktop.pExecObserver p_observer, pErrorEventHandler p_errors) {
        return add(Collections.singletonList(p_input), Collections.singletonList(p_output), false, p_end, p_observer, p_errors);
    }

    /**
     * Converts p_input into p_output in place of an existing file (p_output may be the input).
     */
    public String optimize(pMetadata p_input, File p_output, Runnable p_end, pErrorEventHandler p_errors) {
        // In place turns off the same-file check and the backup, so p_output may equal the input
        // file.
        return add(Collections.singletonList(p_input), Collections.singletonList(p_output), true, p_end, null, p_errors);
    }

    private String add(List<pMetadata> p_inputs, List<File> p_outputs, boolean p_in_place, Runnable p_end, pDesktop.pExecObserver p_observer,
            pErrorEventHandler p_errors) {
        if (p_inputs == null || p_inputs.isEmpty()) {
            throw new IllegalArgumentException("No input file");
        }
        for (pMetadata i_input : p_inputs) {
            if (i_input == null || i_input.getFile() == null) {
                throw new IllegalArgumentException("Missing input file");
            }
            // File.equals compares path names, so only an output given with the same path as an
            // input is rejected.
            if (!p_in_place && p_outputs.contains(i_input.getFile())) {
                throw new IllegalArgumentException("Input and output are the same file: " + i_input.getFile().getName());
            }
        }
        synchronized (m_conversions) {
            for (pConversion i_conversion : m_conversions.values()) {
                // A finished conversion, failed or not, no longer blocks its outputs.
                if (!i_conversion.m_completed && !Collections.disjoint(i_conversion.m_outputs, p_outputs)) {
                    throw new IllegalStateException("A conversion to this file is running");
                }
            }
            // The lists are copied, so later changes by the caller do not reach the running
            // conversion.
            pConversion i_conversion = new pConversion(new ArrayList<pMetadata>(p_inputs), new ArrayList<File>(p_outputs), p_in_place, p_end, p_observer, p_errors);
            m_conversions.put(i_conversion.m_id, i_conversion);
            // Registered and submitted under the lock, so the conflict check cannot interleave
            // with another add().
            m_executor.execute(i_conversion);
            return i_conversion.m_id;
        }
    }

    private pConversion get(String p_id) {
        synchronized (m_conversions) {
            pConversion i_conversion = m_conversions.get(p_id);
            if (i_conversion == null) {
                throw new IllegalArgumentException("Unknown conversion: " + p_id);
            }
            return i_conversion;
        }
    }

    private List<pConversion> getConversions() {
        synchronized (m_conversions) {
            return new ArrayList<pConversion>(m_conversions.values());
        }
    }

    /**
     * Tells whether the conversion p_id ended; one that failed throws its failure.
     */
    public boolean isCompleted(String p_id) throws pDesktop.pDesktopExecutionException {
        pConversion i_conversion = get(p_id);
        if (i_conversion.m_failure != null) {
            // A failed conversion throws its failure on every call, not only the first.
            throw i_conversion.m_failure;
        }
        return i_conversion.m_completed;
    }

    /**
     * The runnable that ran at the end of the conversion p_id (null when none was given).
     */
    public Runnable getConversionEndRunnable(String p_id) {
        // Returns the runnable given at submission, also before it has run or when the conversion
        // failed.
        return get(p_id).m_end;
    }

    /**
     * The conversions and their states, as JSON.
     */
    public pString.pHasJSONString getMediaConversions() {
        return m_json;
    }
}
