/*
 * Runs ffmpeg once on the input and keeps only its first video frame, at quality level 2,
 * overwriting any earlier result. The frame is written as image.<format> in the output folder, and
 * the extension of that name also picks the image format ffmpeg writes.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;

import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.util.pProperties;

/**
 * Converts a picture (or the first picture of a video) into the image format of the query option
 * "format" ("jpg" by default), at once.
 */
public class pImageTranscoder extends pAbstractFFMPEGTranscoder implements pHasOutputFile {
    public static final String OPTION_FORMAT = "format";

    public pImageTranscoder(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception {
        super(p_id, p_manager, p_output, p_input, p_params);
    }

    @Override
    public File getOutputFile() {
        // The option "png" gives image.png; with no option the name is image.jpg.
        return new File(getOutputFolder(), "image.".concat(getURI().getQueryParameter(OPTION_FORMAT, "jpg")));
    }

    @Override
    protected void startImpl(pProperties p_props, long p_duration, Dimension p_dimension) throws Throwable {
        ArrayList<String> i_args = new ArrayList<String>(12);
        i_args.add("-loglevel");
        i_args.add("error");
        i_args.add("-y");
        i_args.add("-i");
        i_args.add(getInputFile().getAbsolutePath());
        i_args.add("-frames:v");
        i_args.add("1");
        i_args.add("-q:v");
        i_args.add("2");
        // Only the file name is passed, not the folder's path.
        i_args.add(getOutputFile().getName());
        execFFMpeg(i_args, false);
    }
}
