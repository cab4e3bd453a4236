/*
 * Keeps one cache object per folder in a static map. Each object has an in-memory Properties index
 * that is loaded from "index.properties" when the object is made and written back after each put.
 * Each URL gets a file named by the SHA-1 of its text plus its extension, and index keys formed as
 * the URL plus ".file", ".last-modified" or ".etag". pHttpClient calls get and getValue before a
 * conditional request and calls put after a full download; get, getValue, the index update in put,
 * and append all lock the instance.
 */
package tv.selridor.fwrk.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.util.pFilenameUtil;

/**
 * Files downloaded from URLs, kept in a folder with what revalidates them (Last-Modified, ETag),
 * listed in "index.properties" of the folder.
 */
public class pURLFileCache implements pString.pHasJSONString {
    /**
     * Keys are absolute folders, so a relative and an absolute name for one folder share an
     * instance and one index.
     */
    private static final ConcurrentHashMap<File, pURLFileCache> INSTANCES = new ConcurrentHashMap<File, pURLFileCache>();

    private static final String FILE_INDEX = "index.properties";

    private final File m_folder;

    /**
     * The index is loaded once in the constructor; later reads and writes use this copy, and
     * saveIndex writes it out whole.
     */
    private final Properties m_index = new Properties();

    /**
     * The cache in the folder "url-cache" of the temporary folder.
     */
    public static pURLFileCache getDefaultInstance() {
        return getDefaultInstance(new File(pConfigUtil.getTempFolder(), "url-cache"));
    }

    /**
     * The cache kept in p_folder (one per folder).
     */
    public static pURLFileCache getDefaultInstance(File p_folder) {
        // computeIfAbsent makes at most one instance per folder, even when called from several
        // threads at once.
        return INSTANCES.computeIfAbsent(p_folder.getAbsoluteFile(), pURLFileCache::new);
    }

    private pURLFileCache(File p_folder) {
        m_folder = p_folder;
        File i_index = new File(p_folder, FILE_INDEX);
        // A missing index, as on first use, also leaves the cache empty.
        if (i_index.isFile()) {
            try (InputStream i_in = new FileInputStream(i_index)) {
                m_index.load(i_in);
            } catch (IOException ex) {
                // an unreadable index: the cache starts empty
            }
        }
    }

    public File getFolder() {
        return m_folder;
    }

    /**
     * The file that keeps the content of p_url: a digest of the URL, with its extension.
     */
    public File getFile(URL p_url) {
        String i_ext = pFilenameUtil.getExtension(p_url.getPath());
        // The extension is kept only when it is a dot followed by letters or digits, eight
        // characters at most, such as ".png"; anything else, including no extension, becomes
        // ".data".
        if (i_ext == null || i_ext.length() > 8 || !i_ext.matches("\\.[A-Za-z0-9]+")) {
            i_ext = ".data";
        }
        try {
            // The digest covers the whole URL text, query included, so URLs that differ only in
            // their query get different files.
            byte[] i_digest = MessageDigest.getInstance("SHA-1").digest(p_url.toString().getBytes(StandardCharsets.UTF_8));
            // %040x pads the positive 160-bit number to 40 hex digits and keeps leading zeros, so
            // names have a fixed length.
            return new File(m_folder, String.format("%040x", new BigInteger(1, i_digest)) + i_ext);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The cached file of p_url, or null when there is none.
     */
    public synchronized File get(URL p_url) {
        File i_file = getFile(p_url);
        // Both the index entry and the file must exist; a file deleted from disk, or one present
        // without an index entry, counts as absent.
        return (m_index.getProperty(p_url + ".file") != null && i_file.isFile()) ? i_file : null;
    }

    /**
     * The kept value p_name ("last-modified", "etag") of p_url, or null.
     */
    public synchronized String getValue(URL p_url, String p_name) {
        return m_index.getProperty(p_url + "." + p_name);
    }

    /**
     * Keeps the content p_in of p_url with its Last-Modified and ETag (null for none); returns its
     * file.
     */
    public File put(URL p_url, InputStream p_in, String p_lastmodified, String p_etag) throws IOException {
        File i_file = getFile(p_url);
        if (!m_folder.isDirectory() && !m_folder.mkdirs()) {
            throw new IOException("Cannot create folder " + m_folder);
        }
        // The content goes to a temp file in the cache folder first, so the target name is
        // replaced only once the content is complete.
        File i_temp = File.createTempFile("download", ".part", m_folder);
        try {
            // The copy runs outside the lock, so a slow download does not block other threads
            // using the cache.
            Files.copy(p_in, i_temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The move, the index changes and the save happen under one lock, so other threads
            // calling get or getValue see the file and its entries change together.
            synchronized (this) {
                Files.move(i_temp.toPath(), i_file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                m_index.setProperty(p_url + ".file", i_file.getName());
                setIndexValue(p_url + ".last-modified", p_lastmodified);
                setIndexValue(p_url + ".etag", p_etag);
                saveIndex();
            }
        } finally {
            // After a move the temp file is already gone and this does nothing; after a failed
            // copy it removes the partial file.
            Files.deleteIfExists(i_temp.toPath());
        }
        return i_file;
    }

    /**
     * A null value removes the key, so an old ETag or Last-Modified does not outlive new content
     * that arrived without one.
     */
    private void setIndexValue(String p_key, String p_value) {
        if (p_value != null) {
            m_index.setProperty(p_key, p_value);
        } else {
            m_index.remove(p_key);
        }
    }

    private void saveIndex() throws IOException {
        try (OutputStream i_out = new FileOutputStream(new File(m_folder, FILE_INDEX))) {
            m_index.store(i_out, "pURLFileCache");
        }
    }

    /**
     * Adds "folder" and "files" (each with "url", "file", "size", "lastModified").
     */
    @Override
    public synchronized void append(pJSONObjectBuilder p_builder) {
        p_builder.addMember("folder", m_folder.getAbsolutePath());
        p_builder.addArray("files");
        // TreeSet sorts the keys, so the list comes out in URL order.
        for (String i_key : new TreeSet<String>(m_index.stringPropertyNames())) {
            // Only the ".file" keys name entries; the URL is that key without its suffix.
            if (!i_key.endsWith(".file")) {
                continue;
            }
            File i_file = new File(m_folder, m_index.getProperty(i_key));
            // Entries whose file is gone from disk are left out.
            if (!i_file.isFile()) {
                continue;
            }
            p_builder.addArrayObject();
            p_builder.addMember("url", i_key.substring(0, i_key.length() - ".file".length()));
            p_builder.addMember("file", i_file.getName());
            p_builder.addMember("size", i_file.length());
            p_builder.addDateMember("lastModified", i_file.lastModified());
            p_builder.closeObject();
        }
        p_builder.closeArray();
    }

    @Override
    public String toJSONString() {
        pJSONObjectBuilder i_builder = new pJSONObjectBuilder();
        append(i_builder);
        return i_builder.toJSONString();
    }
}
