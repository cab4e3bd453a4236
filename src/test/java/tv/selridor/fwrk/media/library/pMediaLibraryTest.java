/*
 * Checks end to end that a media library built from three generated MP3 files groups them by
 * album, artist and genre, keeps those groups after it is closed and reopened from the same
 * folder, and drops an album once its only song is removed. prepare runs once; it points the
 * program's folders at a fresh temporary directory and writes the songs with ffmpeg, which must be
 * on the path. The single test then opens, adds, closes, waits, reopens and removes, in that
 * order, and each step relies on the state the step before it left in the library folder.
 */
package tv.selridor.fwrk.media.library;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A library groups the songs that are added to it by album, artist and genre, keeps those groups
 * when it is opened again, and drops an album when its last song is removed.
 */
public class pMediaLibraryTest {
    private static File m_folder;

    private static File m_media;

    @BeforeAll
    static void prepare() throws Exception {
        Path i_root = Files.createTempDirectory("library-test");
        // These are set before any library is opened, so the conf, local and temp folders all lie
        // under the one temporary root.
        System.setProperty("tv.selridor.conf.folder", i_root.resolve("conf").toString());
        System.setProperty("tv.selridor.local.folder", i_root.resolve("local").toString());
        System.setProperty("tv.selridor.temp.folder", i_root.resolve("temp").toString());
        m_folder = i_root.resolve("library").toFile();
        m_media = i_root.resolve("media").toFile();
        m_media.mkdirs();
        // All three songs share one artist and one genre, and two of them share an album, so the
        // expected groups are two albums, one artist and one genre.
        song("one.mp3", "One", "First Album");
        song("two.mp3", "Two", "First Album");
        song("three.mp3", "Three", "Second Album");
    }

    private static void song(String p_name, String p_title, String p_album) throws Exception {
        // This writes one second of generated sine tone with the given tags, and -y overwrites a
        // file that is already there. A non-zero exit code fails the setup, and start() throws if
        // ffmpeg cannot be found.
        Process i_ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "sine=duration=1",
                "-metadata", "title=" + p_title, "-metadata", "artist=Some Artist", "-metadata", "album=" + p_album,
                "-metadata", "genre=Rock", new File(m_media, p_name).getPath()).inheritIO().start();
        assertEquals(0, i_ffmpeg.waitFor());
    }

    private static TreeSet<String> names(pMediaLibrary p_library, String p_list) {
        TreeSet<String> i_names = new TreeSet<String>();
        // The names go into a TreeSet, so the comparisons below ignore order and duplicates.
        for (Object i_object : p_library.getList(p_list).getObjectList()) {
            i_names.add(((pMediaLibrary.pMediaLibrary_Object) i_object).getName());
        }
        return i_names;
    }

    @Test
    void groupsSongsAndKeepsTheGroups() throws Throwable {
        pMediaLibrary i_library = pMediaLibrary.openLibrary(m_folder, this, true);
        // The test blocks on get() so the counts below see the finished add.
        i_library.add(m_media).get();
        assertEquals(3, i_library.getList("music.medias").getObjectList().length);
        assertEquals(new TreeSet<String>(Arrays.asList("First Album", "Second Album")), names(i_library, "music.albums"));
        assertEquals(new TreeSet<String>(Arrays.asList("Some Artist")), names(i_library, "music.artists"));
        assertEquals(new TreeSet<String>(Arrays.asList("Rock")), names(i_library, "music.genres"));
        // the tasks that the add started (finding metadata) hold the library until they end
        String i_id = i_library.getID();
        pMediaLibrary.closeLibrary(i_library, this);
        // This polls the cache by ID every 100 ms for at most 10 s; if the cache still holds the
        // library after that, the test carries on regardless.
        for (int i = 0; i < 100 && pMediaLibrary.CACHE.getLibraryByID(i_id) != null; i++) {
            Thread.sleep(100);
        }

        i_library = pMediaLibrary.openLibrary(m_folder, this, true);
        assertEquals(new TreeSet<String>(Arrays.asList("First Album", "Second Album")), names(i_library, "music.albums"));
        assertEquals(new TreeSet<String>(Arrays.asList("Rock")), names(i_library, "music.genres"));

        for (Object i_song : i_library.getList("music.medias").getObjectList()) {
            if (((pMediaLibrary.pMediaDocument) i_song).getFile().getName().equals("three.mp3")) {
                // The test waits for the removal to finish before it counts what is left.
                i_library.remove(i_song, false, false, false).get();
            }
        }
        assertEquals(2, i_library.getList("music.medias").getObjectList().length);
        // Second Album held only three.mp3, so removing that song leaves First Album alone.
        assertEquals(new TreeSet<String>(Arrays.asList("First Album")), names(i_library, "music.albums"));
        pMediaLibrary.closeLibrary(i_library, this);
    }
}
