package tv.selridor.fwrk.media.transcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import tv.selridor.ptools.net.pDefaultQueryParameters;

/**
 * A short video made with ffmpeg is turned into an HLS playlist and its segments, through the
 * transcoder manager as the play handler asks it.
 */
public class pVideoTranscoder_HLSTest {
    @Test
    void makesAPlaylistAndItsSegments() throws Exception {
        Path i_root = Files.createTempDirectory("hls-test");
        System.setProperty("tv.selridor.conf.folder", i_root.resolve("conf").toString());
        System.setProperty("tv.selridor.local.folder", i_root.resolve("local").toString());
        System.setProperty("tv.selridor.temp.folder", i_root.resolve("temp").toString());
        File i_video = i_root.resolve("clip.mp4").toFile();
        Process i_ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=5:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=5",
                "-pix_fmt", "yuv420p", "-shortest", i_video.getPath()).inheritIO().start();
        assertEquals(0, i_ffmpeg.waitFor());

        pMediaTranscoder i_transcoder = pTranscoderManager.getDefaultInstance().getVideoTranscoder(i_video, new pDefaultQueryParameters());
        i_transcoder.start();
        for (int i = 0; i < 300 && !i_transcoder.completed() && !i_transcoder.failed(); i++) {
            Thread.sleep(100);
        }
        assertTrue(i_transcoder.completed(), "the transcoding completes");

        File i_folder = i_transcoder.getOutputFolder();
        String i_start = Files.readString(new File(i_folder, "start.m3u8").toPath());
        assertTrue(i_start.contains("mts-00000.ts") && i_start.contains("#EXT-X-ENDLIST"), i_start);
        assertTrue(new File(i_folder, "mts-00001.ts").length() > 0, "the video is cut into segments");
        assertTrue(Files.readString(new File(i_folder, "index.m3u8").toPath()).contains("start.m3u8"));
    }
}
