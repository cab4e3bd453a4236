/*
 * Stores metadata per media file in one properties file per folder and reads it back in two ways:
 * static helpers open and close the file on each call, while an instance keeps opened files for
 * reading. getConfigFile and getKey give the location and the key. update wraps a batch of writes,
 * and set is the one place that turns a played-until value into a key per user. An instance caches
 * opened properties in m_opened until clear(), and after setReadImageMetadata(true) it falls back
 * to probing the picture itself.
 */
package tv.selridor.fwrk.media.cfg;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import tv.selridor.fwrk.media.pPlayedUntil;
import tv.selridor.ptools.properties.pFilePersistentProperties;

/**
 * The metadata that the library keeps beside media files: "=Thumbs/metadata.cfg" in the folder
 * of a file, with the values of each file under "FILENAME.NAME". The time where each user
 * stopped playing ("metadata.played.until", "user:ms") is kept for each user. An instance keeps
 * the files it read open until clear(), and may read the dimension and format of pictures from
 * the pictures themselves (setReadImageMetadata).
 */
public class pMetadataConfig {
    public static final String FOLDER = "=Thumbs";

    public static final String FILE = "metadata.cfg";

    public static final String MNAME_PLAYED_UNTIL = "metadata.played.until";

    private final HashMap<File, pFilePersistentProperties> m_opened = new HashMap<File, pFilePersistentProperties>();

    private boolean m_read_image_metadata;

    /**
     * For /media/film.mkv this is /media/=Thumbs/metadata.cfg. The absolute path is taken first so
     * that a bare relative name still has a parent folder.
     */
    static File getConfigFile(File p_file) {
        return new File(new File(p_file.getAbsoluteFile().getParentFile(), FOLDER), FILE);
    }

    /**
     * Only the name is used, since the config file already fixes the folder: film.mkv with
     * metadata.title gives film.mkv.metadata.title.
     */
    static String getKey(File p_file, String p_name) {
        return p_file.getName().concat(".").concat(p_name);
    }

    /**
     * Runs p_action on the properties of the folder of p_file, saved once at the end.
     */
    static void update(File p_file, java.util.function.Consumer<pFilePersistentProperties> p_action) {
        File i_config = getConfigFile(p_file);
        // The =Thumbs folder is created before opening, so the config file has a folder to be
        // written in.
        i_config.getParentFile().mkdirs();
        pFilePersistentProperties i_props = pFilePersistentProperties.open(i_config);
        try {
            // Autosave is off while p_action makes its changes. It is turned back on in finally,
            // before close, even when p_action throws.
            i_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, false);
            p_action.accept(i_props);
        } finally {
            i_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
            pFilePersistentProperties.close(i_props);
        }
    }

    static String read(File p_file, String p_key) {
        File i_config = getConfigFile(p_file);
        if (!i_config.isFile()) {
            return null;
        }
        pFilePersistentProperties i_props = pFilePersistentProperties.open(i_config);
        try {
            return i_props.getProperty(p_key);
        } finally {
            pFilePersistentProperties.close(i_props);
        }
    }

    private static void set(pFilePersistentProperties p_props, File p_file, String p_name, String p_value) {
        String i_key = getKey(p_file, p_name);
        // A played-until value has the form user:ms and is stored under a key per user holding
        // only the time, so bob:125000 becomes film.mkv.metadata.played.until.bob = 125000.
        if (MNAME_PLAYED_UNTIL.equals(p_name) && p_value != null) {
            i_key = i_key.concat(".").concat(pPlayedUntil.getUser(p_value));
            p_value = Long.toString(pPlayedUntil.getTime(p_value));
        }
        if (p_value == null) {
            p_props.remove(i_key);
        } else {
            p_props.setProperty(i_key, p_value);
        }
    }

    /**
     * Keeps the value p_value (null removes it) of the metadata p_name of p_file.
     */
    public static void setMetadata(File p_file, String p_name, String p_value) {
        update(p_file, i_props -> set(i_props, p_file, p_name, p_value));
    }

    /**
     * Keeps the values of p_values, names and values in turn.
     */
    public static void setMetadata(File p_file, String[] p_values) {
        update(p_file, i_props -> {
            // Pairs are read two at a time, and the i + 1 bound skips a trailing name that has no
            // value. All pairs go into one update.
            for (int i = 0; i + 1 < p_values.length; i += 2) {
                set(i_props, p_file, p_values[i], p_values[i + 1]);
            }
        });
    }

    /**
     * Where p_user stopped playing p_file (ms), 0 when not known.
     */
    public static long getStartTime(File p_file, String p_user) {
        // Reads the per-user key that set writes, opening the config file afresh rather than using
        // an instance cache. A missing or non-numeric value gives 0.
        String i_value = read(p_file, getKey(p_file, MNAME_PLAYED_UNTIL).concat(".").concat(p_user));
        try {
            return (i_value != null) ? Long.parseLong(i_value.trim()) : 0L;
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /**
     * Reads also the dimension ("metadata.dimension") and format ("metadata.format") of pictures
     * from the pictures.
     */
    public synchronized void setReadImageMetadata(boolean p_set) {
        m_read_image_metadata = p_set;
    }

    /**
     * The kept value of the metadata p_name of p_file, or null.
     */
    public synchronized Object getMetadata(File p_file, String p_name) {
        File i_config = getConfigFile(p_file);
        // A config file is opened once and kept in m_opened for later calls. A folder without a
        // config file is not cached, so it is checked again on each call.
        pFilePersistentProperties i_props = m_opened.get(i_config);
        if (i_props == null && i_config.isFile()) {
            i_props = pFilePersistentProperties.open(i_config);
            m_opened.put(i_config, i_props);
        }
        String i_value = (i_props != null) ? i_props.getProperty(getKey(p_file, p_name)) : null;
        // The picture is read only when no value is kept, the flag is set and p_file is a regular
        // file. The result is always a String or null.
        if (i_value == null && m_read_image_metadata && p_file.isFile()) {
            i_value = readImageMetadata(p_file, p_name);
        }
        return i_value;
    }

    private static String readImageMetadata(File p_file, String p_name) {
        if (!"metadata.dimension".equals(p_name) && !"metadata.format".equals(p_name)) {
            return null;
        }
        try (ImageInputStream i_in = ImageIO.createImageInputStream(p_file)) {
            // A null stream, or no reader for the data, means the file is not a readable picture.
            Iterator<ImageReader> i_readers = (i_in != null) ? ImageIO.getImageReaders(i_in) : null;
            if (i_readers == null || !i_readers.hasNext()) {
                return null;
            }
            ImageReader i_reader = i_readers.next();
            try {
                // The format name is known from the reader that was found, so no setInput is
                // needed. Lower-casing with Locale.ROOT gives the same result in every default
                // locale.
                if ("metadata.format".equals(p_name)) {
                    return i_reader.getFormatName().toLowerCase(Locale.ROOT);
                }
                i_reader.setInput(i_in, true, true);
                // The dimension is the width and height of the first image, for example 1920x1080.
                return i_reader.getWidth(0) + "x" + i_reader.getHeight(0);
            } finally {
                i_reader.dispose();
            }
        } catch (java.io.IOException ex) {
            return null;
        }
    }

    /**
     * Releases the files read.
     */
    public synchronized void clear() {
        // After clear(), the next getMetadata opens each config file again.
        for (pFilePersistentProperties i_props : m_opened.values()) {
            pFilePersistentProperties.close(i_props);
        }
        m_opened.clear();
    }
}
