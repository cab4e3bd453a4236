package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pDuration;

/**
 * Helpers for the command lines of ffmpeg, and what ffmpeg tells of a media file.
 */
public class pFFMPEGUtil {
    private static final Pattern PATTERN_DURATION = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");

    private static final Pattern PATTERN_VIDEO = Pattern.compile("Stream #\\S+.*?: Video: .*?, (\\d{2,5})x(\\d{2,5})");

    /**
     * The duration and the video dimension of a media file, as ffmpeg reads them.
     */
    public static class pProbe {
        public pDuration m_duration;

        public Dimension m_dimension;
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
        return p_prefix + "crop=" + (p_dimension.width & ~1) + ":" + (p_dimension.height & ~1) + " ";
    }

    /**
     * Reads the duration and video dimension of p_file with ffmpeg; null when ffmpeg can not
     * read the file.
     */
    public static pProbe probe(pTranscoderManager p_manager, File p_file) {
        ArrayList<String> i_args = new ArrayList<String>(4);
        i_args.add("-hide_banner");
        i_args.add("-i");
        i_args.add(p_file.getAbsolutePath());
        try {
            pExternalProcessResult i_result = p_manager.execFFMpeg(i_args, new HashMap<String, Object>(1));
            i_result.waitFor();
            return parse(i_result.getOutput());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (pDesktop.pDesktopExecutionException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Transcoder", "Failed to read: ", p_file.getAbsolutePath(), ex);
            }
        }
        return null;
    }

    static pProbe parse(String p_output) {
        pProbe i_probe = new pProbe();
        Matcher i_matcher = PATTERN_DURATION.matcher(p_output);
        if (i_matcher.find()) {
            long i_ms = Long.parseLong(i_matcher.group(1)) * 3600000L + Long.parseLong(i_matcher.group(2)) * 60000L
                    + Math.round(Double.parseDouble(i_matcher.group(3)) * 1000.0);
            i_probe.m_duration = pDuration.getInstance(i_ms);
        }
        i_matcher = PATTERN_VIDEO.matcher(p_output);
        if (i_matcher.find()) {
            i_probe.m_dimension = new Dimension(Integer.parseInt(i_matcher.group(1)), Integer.parseInt(i_matcher.group(2)));
        }
        return (i_probe.m_duration != null || i_probe.m_dimension != null) ? i_probe : null;
    }
}
