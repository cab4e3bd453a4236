/*
 * Builds the ffmpeg command for a single-file MP4 transcoding and runs it. The superclass calls
 * startImpl with the probed duration and frame size.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;

import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pProperties;

/**
 * Transcodes a video into one MP4 file (H.264 and AAC, "faststart"), in the background; the query
 * option "maxrate" limits the video rate.
 */
public class pVideoTranscoder extends pAbstractFFMPEGTranscoder implements pHasOutputFile {
    public static final String FILE_OUTPUT = "video.mp4";

    public pVideoTranscoder(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception {
        super(p_id, p_manager, p_output, p_input, p_params);
    }

    @Override
    public File getOutputFile() {
        // Points at the same name that startImpl passes to ffmpeg as the output.
        return new File(getOutputFolder(), FILE_OUTPUT);
    }

    @Override
    protected void startImpl(pProperties p_props, long p_duration, Dimension p_dimension) throws Throwable {
        ArrayList<String> i_args = new ArrayList<String>(32);
        i_args.add("-loglevel");
        i_args.add("error");
        i_args.add("-y");
        i_args.add("-i");
        i_args.add(getInputFile().getAbsolutePath());
        // The progress arguments come right after the input, so they apply to the output that
        // follows.
        for (String i_arg : prepareProgressServer()) {
            i_args.add(i_arg);
        }
        String i_crop = pFFMPEGUtil.getCroppingArg("", p_dimension);
        // The crop filter is added only when pFFMPEGUtil returns one for this frame size.
        if (pString.isValid(i_crop)) {
            i_args.add("-filter:v");
            i_args.add(i_crop.trim());
        }
        i_args.add("-map");
        // Maps the first video stream of the input.
        i_args.add("0:v:0");
        i_args.add("-map");
        // The trailing "?" makes the audio map optional, so a video without audio still transcodes
        // instead of failing.
        i_args.add("0:a:0?");
        i_args.add("-c:v");
        i_args.add("libx264");
        i_args.add("-preset");
        i_args.add("veryfast");
        i_args.add("-crf");
        i_args.add("21");
        i_args.add("-pix_fmt");
        i_args.add("yuv420p");
        i_args.add("-maxrate");
        // The query option wins; without it, the HLS default rate is used.
        i_args.add(getURI().getQueryParameter(pVideoTranscoder_HLS.OPTION_MAXRATE, pVideoTranscoder_HLS.DEFAULT_MAXRATE));
        i_args.add("-bufsize");
        i_args.add("6000k");
        i_args.add("-c:a");
        i_args.add("aac");
        i_args.add("-ac");
        i_args.add("2");
        i_args.add("-movflags");
        i_args.add("+faststart");
        i_args.add(FILE_OUTPUT);
        execFFMpeg(i_args, true);
    }
}
