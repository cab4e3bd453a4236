/*
 * Builds an ffmpeg command that copies the first audio stream of the input into FILE_OUTPUT
 * without re-encoding it. The copy has no metadata, no ID3v2 tag and no Xing header. The command
 * runs in the foreground, so startImpl() returns only once ffmpeg has ended.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;

import tv.selridor.ptools.io.pHasOutputFile;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.util.pProperties;

/**
 * Copies the audio of an MP3 file without its tags and pictures ("trimmed"), as players that
 * stream MP3 expect it.
 */
public class pAudioTranscoder_TrimmedMP3 extends pAbstractFFMPEGTranscoder implements pHasOutputFile {
    public static final String FILE_OUTPUT = "audio.mp3";

    public pAudioTranscoder_TrimmedMP3(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception {
        super(p_id, p_manager, p_output, p_input, p_params);
    }

    @Override
    public File getOutputFile() {
        return new File(getOutputFolder(), FILE_OUTPUT);
    }

    @Override
    protected void startImpl(pProperties p_props, long p_duration, Dimension p_dimension) throws Throwable {
        ArrayList<String> i_args = new ArrayList<String>(16);
        i_args.add("-loglevel");
        i_args.add("error");
        i_args.add("-y");
        i_args.add("-i");
        i_args.add(getInputFile().getAbsolutePath());
        i_args.add("-map");
        // Only the first audio stream is kept, which drops attached cover pictures, since ffmpeg
        // treats them as video streams.
        i_args.add("0:a:0");
        i_args.add("-c:a");
        i_args.add("copy");
        i_args.add("-map_metadata");
        i_args.add("-1");
        i_args.add("-id3v2_version");
        i_args.add("0");
        i_args.add("-write_xing");
        i_args.add("0");
        // A relative name: execFFMpeg() runs ffmpeg in the output folder, so this is the file that
        // getOutputFile() returns.
        i_args.add(FILE_OUTPUT);
        execFFMpeg(i_args, false);
    }
}
