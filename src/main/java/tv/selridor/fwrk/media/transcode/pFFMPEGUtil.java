/*
 * Runs ffmpeg with only an input file and parses its text report into a pProbe. parse() walks the
 * lines of the first input, reading the duration, the format, the overall bit rate, indented tag
 * blocks and one pStream per stream line. probe() keeps results in a shared, access-ordered map of
 * at most 128 entries, keyed by path and checked against the file's time of last change.
 * readAttachedPicture() builds on probe() to find a cover stream and copies it out with a second
 * ffmpeg run. getCroppingArg() stands apart and turns a dimension into a crop filter.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.ptools.io.pTempFile;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pDuration;
import tv.selridor.ptools.util.pFileUtil;

/**
 * Helpers for the command lines of ffmpeg, and what ffmpeg tells of a media file.
 */
public class pFFMPEGUtil {
    /**
     * Matches "Duration: 01:02:03.50": hours of any length, then two-digit minutes, then seconds
     * with an optional fraction.
     */
    private static final Pattern PATTERN_DURATION = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");

    /**
     * Takes the first name of the format list: "Input #0, mov,mp4,m4a, from '..." gives "mov".
     */
    private static final Pattern PATTERN_INPUT = Pattern.compile("Input #0, ([^,]+).*, from '");

    /**
     * The overall bit rate on the Duration line, as in "bitrate: 320 kb/s".
     */
    private static final Pattern PATTERN_BITRATE = Pattern.compile("bitrate: (\\d+) kb/s");

    /**
     * A stream's bit rate, searched only in the text after the stream's codec.
     */
    private static final Pattern PATTERN_BITRATE_STREAM = Pattern.compile(", (\\d+) kb/s");

    /**
     * Groups are the index, the optional language in parentheses, the kind, the codec and the rest
     * of the line; an optional bracketed part between the index and the language is skipped.
     */
    private static final Pattern PATTERN_STREAM = Pattern.compile("Stream #0:(\\d+)(?:\\[[^\\]]*\\])?(?:\\(([^)]*)\\))?: (\\w+): (\\w+)(.*)");

    /**
     * A size such as ", 1920x1080", with 2 to 5 digits on each side, right after a comma and a
     * space.
     */
    private static final Pattern PATTERN_SIZE = Pattern.compile(", (\\d{2,5})x(\\d{2,5})");

    private static final Pattern PATTERN_FPS = Pattern.compile(", (\\d+(?:\\.\\d+)?) fps");

    /**
     * A sample rate and the channel layout after it: ", 44100 Hz, stereo" gives 44100 and
     * "stereo".
     */
    private static final Pattern PATTERN_HZ = Pattern.compile(", (\\d+) Hz, ([^,]+)");

    /**
     * Reads counts such as "5.1(side)" (5 and 1) or "6 channels" (6).
     */
    private static final Pattern PATTERN_CHANNELS = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?: channels)?(?:\\(.*\\))?");

    /**
     * A tag line is made of leading spaces (its indent), a name that may be empty, and the value
     * after the colon: "    title           : My Song" gives 4, "title" and "My Song".
     */
    private static final Pattern PATTERN_TAG = Pattern.compile("( +)(\\S[^:]*?|) *: ?(.*)");

    private static final int CACHE_SIZE = 128;

    /** The last probes, by file path: {time of last change of the file, pProbe or null}. */
    private static final LinkedHashMap<String, Object[]> CACHE = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> p_eldest) {
            return size() > CACHE_SIZE;
        }
    };

    /**
     * What ffmpeg reads of a media file: its duration, the dimension of its video, its container
     * format, bit rate and tags, and its streams.
     */
    public static class pProbe {
        /**
         * Duration from the first "Duration:" match, in ms; null when there is none.
         */
        public pDuration m_duration;

        /** The dimension of the first video stream that is no attached picture (cover). */
        public Dimension m_dimension;

        /** The first name of the container format ("mp3", "mov", "matroska"...). */
        public String m_format;

        /** The bit rate of the whole file in bit/s, 0 when not known. */
        public long m_bitrate;

        /** The tags of the file, by lower-case name ("title", "album_artist"...). */
        public final HashMap<String, String> m_tags = new HashMap<String, String>();

        /** The streams, in the order of their index. */
        public final ArrayList<pStream> m_streams = new ArrayList<pStream>();

        /**
         * The first stream of p_type ('v', 'a', 's'), pictures attached as covers left out; null
         * when there is none.
         */
        public pStream getFirstStream(char p_type) {
            for (pStream i_stream : m_streams) {
                if (i_stream.m_type == p_type && !i_stream.m_attached_pic) {
                    return i_stream;
                }
            }
            return null;
        }
    }

    /**
     * One stream of a media file, as ffmpeg lists it: "Stream #0:1(eng): Audio: aac (LC), 44100
     * Hz, stereo, fltp, 128 kb/s".
     */
    public static class pStream {
        /** The index of the stream in the file, as "-map 0:INDEX" takes it. */
        public int m_index;

        /** 'v' (video), 'a' (audio), 's' (subtitles), 'd' (data) or 't' (attachment). */
        public char m_type;

        public String m_codec;

        /** The language ("eng", "fre"...), null when not known. */
        public String m_lang;

        /** The title of the stream, null when it has none. */
        public String m_title;

        /** Whether this video stream is a picture attached to the file (a cover). */
        public boolean m_attached_pic;

        public Dimension m_dimension;

        /** The frame rate of a video ("25", "23.98"), null when not known. */
        public String m_fps;

        /** The sample rate of an audio stream in Hz, 0 when not known. */
        public int m_samplerate;

        /** The channels of an audio stream, 0 when not known. */
        public int m_channels;

        /** The bit rate in bit/s, 0 when not known. */
        public long m_bitrate;
    }

    private pFFMPEGUtil() {
    }

    /**
     * The video filter (after p_prefix, and followed by a space) that crops a video whose width or
     * height is odd to even ones, as the H.264 encoder needs; null when p_dimension needs none.
     */
    public static String getCroppingArg(String p_prefix, Dimension p_dimension) {
        if (p_dimension == null || ((p_dimension.width % 2) == 0 && (p_dimension.height % 2) == 0)) {
            return null;
        }
        // Example: 1921x1080 gives "crop=1920:1080 " after the prefix, because & ~1 clears the
        // lowest bit and rounds an odd size down by one.
        return p_prefix + "crop=" + (p_dimension.width & ~1) + ":" + (p_dimension.height & ~1) + " ";
    }

    /**
     * Reads p_file with ffmpeg; null when ffmpeg can not read the file. ffmpeg runs once for a
     * file as long as it is not changed: the probe is kept by path and time of last change.
     */
    public static pProbe probe(pTranscoderManager p_manager, File p_file) {
        String i_path = p_file.getAbsolutePath();
        Long i_modified = Long.valueOf(p_file.lastModified());
        // The lock is held only to read the map, not while ffmpeg runs, so two threads probing the
        // same file may both run it, and the later put wins. An entry counts only if its saved
        // time equals the file's current lastModified(), so a changed file is read again.
        synchronized (CACHE) {
            Object[] i_entry = CACHE.get(i_path);
            if (i_entry != null && i_entry[0].equals(i_modified)) {
                return (pProbe) i_entry[1];
            }
        }
        ArrayList<String> i_args = new ArrayList<String>(4);
        i_args.add("-hide_banner");
        i_args.add("-i");
        i_args.add(p_file.getAbsolutePath());
        try {
            // ffmpeg gets an input and no output, so it only reports on the file; parse() reads
            // the text it returned.
            pExternalProcessResult i_result = p_manager.execFFMpeg(i_args, new HashMap<String, Object>(1));
            i_result.waitFor();
            pProbe i_probe = parse(i_result.getOutput());
            synchronized (CACHE) {
                // A null probe is cached too, so an unreadable file is not run again until it
                // changes; interrupted or failed runs cache nothing.
                CACHE.put(i_path, new Object[] { i_modified, i_probe });
            }
            return i_probe;
        } catch (InterruptedException ex) {
            // Restoring the interrupt flag lets the caller see the interrupt; the method then
            // returns null, as for any failure.
            Thread.currentThread().interrupt();
        } catch (pDesktop.pDesktopExecutionException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Transcoder", "Failed to read: ", p_file.getAbsolutePath(), ex);
            }
        }
        return null;
    }

    /**
     * The picture attached to p_file as its cover (an MP3 or MP4 file's artwork), copied out with
     * ffmpeg; null when it has none or ffmpeg fails.
     */
    public static byte[] readAttachedPicture(pTranscoderManager p_manager, File p_file) {
        pProbe i_probe = probe(p_manager, p_file);
        pStream i_picture = null;
        if (i_probe != null) {
            for (pStream i_stream : i_probe.m_streams) {
                // The first attached picture is taken, wherever it sits among the streams.
                if (i_stream.m_attached_pic) {
                    i_picture = i_stream;
                    break;
                }
            }
        }
        if (i_picture == null) {
            return null;
        }
        // A png cover gets a .png name; every other codec gets .jpg.
        pTempFile i_file = pFileUtil.createTempFile("art", "png".equals(i_picture.m_codec) ? ".png" : ".jpg");
        ArrayList<String> i_args = new ArrayList<String>(14);
        i_args.add("-hide_banner");
        i_args.add("-loglevel");
        i_args.add("error");
        // -y lets ffmpeg overwrite an existing output file, -map 0:INDEX selects only the cover
        // stream, and -c copy writes its bytes without re-encoding.
        i_args.add("-y");
        i_args.add("-i");
        i_args.add(p_file.getAbsolutePath());
        i_args.add("-map");
        i_args.add("0:" + i_picture.m_index);
        i_args.add("-c");
        i_args.add("copy");
        i_args.add("-frames:v");
        i_args.add("1");
        i_args.add("-f");
        i_args.add("image2");
        i_args.add(i_file.getAbsolutePath());
        try {
            pExternalProcessResult i_result = p_manager.execFFMpeg(i_args, new HashMap<String, Object>(1));
            // Bytes are returned only when ffmpeg exits with 0 and wrote a non-empty file; the
            // finally block deletes the temp file on every path.
            if (i_result.waitFor() == 0 && i_file.length() > 0L) {
                return Files.readAllBytes(i_file.toPath());
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (pDesktop.pDesktopExecutionException | IOException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Transcoder", "Failed to read the artwork of: ", p_file.getAbsolutePath(), ex);
            }
        } finally {
            i_file.delete();
        }
        return null;
    }

    /**
     * Returns null when the text has neither a duration nor a stream line.
     */
    static pProbe parse(String p_output) {
        pProbe i_probe = new pProbe();
        Matcher i_matcher = PATTERN_DURATION.matcher(p_output);
        if (i_matcher.find()) {
            // Example: "01:02:03.50" gives 1 × 3600000 + 2 × 60000 + round(3.5 × 1000) = 3723500
            // ms.
            long i_ms = Long.parseLong(i_matcher.group(1)) * 3600000L + Long.parseLong(i_matcher.group(2)) * 60000L
                    + Math.round(Double.parseDouble(i_matcher.group(3)) * 1000.0);
            i_probe.m_duration = pDuration.getInstance(i_ms);
        }
        // True while the lines belong to the first input; lines before it, and lines of other
        // inputs or outputs, are skipped.
        boolean i_input = false;
        // the stream whose lines are read, null for the lines of the file or of a chapter
        pStream i_stream = null;
        // the tags read, with the indent of their lines (the metadata of chapters are skipped)
        Map<String, String> i_tags = null;
        // i_indent is the column where names in the current tag block start, and i_key is the last
        // name read there, kept for continuation lines.
        int i_indent = 0;
        String i_key = null;
        for (String i_line : p_output.split("\\r?\\n")) {
            if (i_tags != null) {
                Matcher i_tag = PATTERN_TAG.matcher(i_line);
                // A line stays in the block when its indent equals the block's, or when it has no
                // name and is indented deeper, which marks a continued value.
                if (i_tag.matches() && (i_tag.group(1).length() == i_indent
                        || (i_tag.group(2).isEmpty() && i_tag.group(1).length() > i_indent))) {
                    if (i_tag.group(2).isEmpty()) {
                        // a value of several lines goes on after an empty name
                        if (i_key != null) {
                            i_tags.put(i_key, i_tags.get(i_key) + "\n" + i_tag.group(3));
                        }
                    } else {
                        i_key = i_tag.group(2).toLowerCase(Locale.ROOT);
                        i_tags.put(i_key, i_tag.group(3).trim());
                    }
                    continue;
                }
                // Any other line ends the block: a stream's own map yields the stream's title, and
                // the line then goes through the checks below.
                if (i_stream != null && i_tags != i_probe.m_tags) {
                    i_stream.m_title = i_tags.get("title");
                }
                i_tags = null;
            }
            String i_trimmed = i_line.trim();
            if (i_line.startsWith("Input #") || i_line.startsWith("Output #")) {
                // only the first input is read
                i_input = i_line.startsWith("Input #0,");
                Matcher i_format = PATTERN_INPUT.matcher(i_line);
                if (i_input && i_format.find()) {
                    i_probe.m_format = i_format.group(1).trim();
                }
            } else if (!i_input) {
                continue;
            } else if (i_trimmed.startsWith("Duration:")) {
                Matcher i_rate = PATTERN_BITRATE.matcher(i_trimmed);
                if (i_rate.find()) {
                    i_probe.m_bitrate = Long.parseLong(i_rate.group(1)) * 1000L;
                }
            } else if (i_trimmed.equals("Metadata:")) {
                // The tag indent is two columns past the "M": "  Metadata:" gives 4 and fills the
                // file's tags, while "    Metadata:" gives 6 and opens a fresh map only when a
                // stream line came before. Any other indent, and tags that follow a chapter line,
                // are skipped.
                i_indent = i_line.indexOf('M') + 2;
                i_key = null;
                if (i_indent == 4) {
                    i_tags = i_probe.m_tags;
                } else if (i_indent == 6 && i_stream != null) {
                    i_tags = new HashMap<String, String>();
                }
            } else if (i_trimmed.startsWith("Chapter #")) {
                // Clearing the stream keeps a chapter's indented metadata from being taken for the
                // previous stream's.
                i_stream = null;
            } else {
                Matcher i_smatcher = PATTERN_STREAM.matcher(i_trimmed);
                if (i_smatcher.matches()) {
                    i_stream = parseStream(i_smatcher);
                    i_probe.m_streams.add(i_stream);
                }
            }
        }
        // The output may end inside a stream's tag block, so the title is taken here as well.
        if (i_stream != null && i_tags != null && i_tags != i_probe.m_tags) {
            i_stream.m_title = i_tags.get("title");
        }
        // A file whose only video stream is a cover picture therefore gets no dimension.
        pStream i_video = i_probe.getFirstStream('v');
        if (i_video != null) {
            i_probe.m_dimension = i_video.m_dimension;
        }
        return (i_probe.m_duration != null || !i_probe.m_streams.isEmpty()) ? i_probe : null;
    }

    private static pStream parseStream(Matcher p_matcher) {
        pStream i_stream = new pStream();
        i_stream.m_index = Integer.parseInt(p_matcher.group(1));
        String i_lang = p_matcher.group(2);
        // An empty or "und" language becomes null.
        i_stream.m_lang = (i_lang != null && !i_lang.isEmpty() && !i_lang.equals("und")) ? i_lang : null;
        String i_kind = p_matcher.group(3);
        // Attachment gets 't' because its first letter would clash with Audio's 'a'; other kinds
        // give their lower-cased first letter, such as 'v', 's' or 'd'.
        i_stream.m_type = i_kind.equals("Attachment") ? 't' : Character.toLowerCase(i_kind.charAt(0));
        i_stream.m_codec = p_matcher.group(4);
        String i_rest = p_matcher.group(5);
        // Example: the rest " (LC), 44100 Hz, stereo, fltp, 128 kb/s" has no size or fps, and
        // gives a sample rate of 44100, 2 channels and a bit rate of 128000.
        Matcher i_matcher = PATTERN_SIZE.matcher(i_rest);
        if (i_matcher.find()) {
            i_stream.m_dimension = new Dimension(Integer.parseInt(i_matcher.group(1)), Integer.parseInt(i_matcher.group(2)));
        }
        i_matcher = PATTERN_FPS.matcher(i_rest);
        if (i_matcher.find()) {
            i_stream.m_fps = i_matcher.group(1);
        }
        i_matcher = PATTERN_HZ.matcher(i_rest);
        if (i_matcher.find()) {
            i_stream.m_samplerate = Integer.parseInt(i_matcher.group(1));
            i_stream.m_channels = getChannels(i_matcher.group(2).trim());
        }
        i_matcher = PATTERN_BITRATE_STREAM.matcher(i_rest);
        if (i_matcher.find()) {
            i_stream.m_bitrate = Long.parseLong(i_matcher.group(1)) * 1000L;
        }
        i_stream.m_attached_pic = i_rest.contains("(attached pic)");
        return i_stream;
    }

    /**
     * The channels of an audio layout as ffmpeg names it: "mono", "stereo", "quad", "5.1(side)",
     * "6 channels"...; 0 when not known.
     */
    private static int getChannels(String p_layout) {
        // Named layouts whose text holds no count are mapped directly.
        switch (p_layout) {
        case "mono":
            return 1;
        case "stereo":
        case "downmix":
            return 2;
        case "quad":
            return 4;
        case "hexagonal":
            return 6;
        case "octagonal":
            return 8;
        default:
            Matcher i_matcher = PATTERN_CHANNELS.matcher(p_layout);
            if (!i_matcher.matches()) {
                return 0;
            }
            // Example: "5.1(side)" gives 5 + 1 = 6, "7.1" gives 8 and "6 channels" gives 6; a
            // layout that matches neither a name nor the pattern gives 0.
            return Integer.parseInt(i_matcher.group(1)) + ((i_matcher.group(2) != null) ? Integer.parseInt(i_matcher.group(2)) : 0);
        }
    }
}
