/*
 * Subtitles are handled on their own while the video is left as the parent HLS transcoding makes
 * it. Returning no file from getSubtitleFileForEncoding keeps the subtitles out of the encoded
 * picture. prepareIndexFile then converts the subtitle file to WebVTT with ffmpeg, writes a
 * one-segment playlist for it, and writes the main playlist. That main playlist declares the track
 * and points at the parent's "start.m3u8" stream.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import tv.selridor.ptools.net.pQueryParameters;

/**
 * An HLS transcoding whose subtitles are not burnt into the video but given beside it as a WebVTT
 * track ("subtitles.vtt", listed by "subtitles.m3u8" in the main playlist).
 */
public class pVideoTranscoder_HLSWebVTT extends pVideoTranscoder_HLS {
    public static final String FILE_SUBTITLES = "subtitles.vtt";

    public static final String FILE_SUBTITLES_PLAYLIST = "subtitles.m3u8";

    public pVideoTranscoder_HLSWebVTT(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception {
        super(p_id, p_manager, p_output, p_input, p_params);
    }

    @Override
    protected File getSubtitleFileForEncoding(pSubtitle p_subtitles) {
        // Returning null means the parent encodes no subtitles into the picture.
        return null;
    }

    @Override
    protected void prepareIndexFile(long p_duration, Dimension p_dimension, pSubtitle p_subtitles) throws Exception {
        // Without a readable subtitle file, the parent's plain index is written instead.
        if (p_subtitles == null || p_subtitles.m_file == null || !p_subtitles.m_file.isFile()) {
            super.prepareIndexFile(p_duration, p_dimension, p_subtitles);
            return;
        }
        ArrayList<String> i_args = new ArrayList<String>(8);
        i_args.add("-loglevel");
        i_args.add("error");
        i_args.add("-y");
        i_args.add("-i");
        i_args.add(p_subtitles.m_file.getAbsolutePath());
        i_args.add(FILE_SUBTITLES);
        // ffmpeg picks the WebVTT format from the ".vtt" extension of the output name.
        execFFMpeg(i_args, false);

        // Rounds up to whole seconds, with a minimum of 1. For example, 90500 ms gives 91 and 0 ms
        // gives 1.
        long i_seconds = Math.max(1L, (p_duration + 999L) / 1000L);
        // The subtitle playlist holds a single VOD segment that covers the whole duration.
        String i_subtitles = "#EXTM3U\n#EXT-X-TARGETDURATION:" + i_seconds + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:" + i_seconds + ",\n"
                + FILE_SUBTITLES + "\n#EXT-X-ENDLIST\n";
        Files.write(new File(getOutputFolder(), FILE_SUBTITLES_PLAYLIST).toPath(), i_subtitles.getBytes(StandardCharsets.UTF_8));

        // subtitles.LANG.ass gives the language of the track
        String i_name = p_subtitles.m_file.getName();
        String[] i_parts = i_name.split("\\.");
        // For example, "subtitles.fr.ass" gives "fr". "subtitles.2.ass" gives null because its
        // middle part is all digits, and "a.fr.forced.ass" gives null because it has four parts.
        String i_lang = (i_parts.length == 3 && !i_parts[1].chars().allMatch(Character::isDigit)) ? i_parts[1] : null;

        StringBuilder i_index = new StringBuilder();
        // The track is named after its language when one is known, and "Subtitles" otherwise.
        i_index.append("#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"").append((i_lang != null) ? i_lang : "Subtitles").append('"');
        if (i_lang != null) {
            i_index.append(",LANGUAGE=\"").append(i_lang).append('"');
        }
        // DEFAULT and FORCED copy the subtitle's own flags, and AUTOSELECT is always YES.
        i_index.append(",DEFAULT=").append(p_subtitles.isDefault() ? "YES" : "NO").append(",AUTOSELECT=YES,FORCED=").append(p_subtitles.isForced() ? "YES" : "NO");
        i_index.append(",URI=\"").append(FILE_SUBTITLES_PLAYLIST).append("\"\n");
        i_index.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2914000");
        if (p_dimension != null) {
            i_index.append(",RESOLUTION=").append(p_dimension.width).append('x').append(p_dimension.height);
        }
        // The single variant stream refers to the subtitle group "subs" and uses "start.m3u8" as
        // its media playlist.
        i_index.append(",SUBTITLES=\"subs\"\nstart.m3u8\n");
        Files.write(getOutputFilePlaylist().toPath(), i_index.toString().getBytes(StandardCharsets.UTF_8));
    }
}
