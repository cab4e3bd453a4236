/*
 * Runs ffmpeg in p_folder so that the attachments it dumps land there, while "-t 0 -f null -"
 * gives it no output file to write; success is only ffmpeg's exit code.
 */
package tv.selridor.fwrk.swing.util.service;

import java.io.File;

/**
 * Extracts the files attached to a media file (the fonts of its subtitles, in a Matroska file)
 * into a folder, with ffmpeg.
 */
public class pFileExtractFonts {
    private pFileExtractFonts() {
    }

    /**
     * Writes the attachments of p_file into p_folder, under their own names.
     *
     * @return false when ffmpeg failed.
     */
    public static boolean invoke(File p_file, File p_folder) {
        return pFFMPEGRunner.run("Extracting fonts", p_folder, "-hide_banner", "-loglevel", "error", "-y", "-dump_attachment:t", "", "-i",
                p_file.getAbsolutePath(), "-t", "0", "-f", "null", "-") != null;
    }
}
