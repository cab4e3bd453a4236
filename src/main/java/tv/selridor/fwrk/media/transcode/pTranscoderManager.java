/*
 * Finds, creates and removes ffmpeg transcodings of media files, and takes single-frame
 * screenshots. A manager exists once per absolute folder. Each transcoding gets the id returned by
 * getID, which is a hex digest of the HLS URI made from the file and its query parameters, and its
 * output goes into a subfolder of that name. getVideoTranscoder reuses a live transcoding, picks
 * up one already on disk, or rebuilds it. playEnded, removeByID and removeAll take transcodings
 * out of the map before deleting them. The default manager purges the output of a non-static
 * transcoding when its play ends; the static manager never does.
 */
package tv.selridor.fwrk.media.transcode;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.ptools.config.pConfigBooleanProperty;
import tv.selridor.ptools.config.pConfigHandler;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.config.util.pConfigUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.util.pDuration;

/**
 * Runs the transcodings of media files with ffmpeg, each in a folder of its own under the folder
 * of the manager, named after the file and the query of the transcoding. The default manager
 * keeps its transcodings in a temporary folder and removes them when their play ends; the static
 * one keeps them (an optimised copy is found again later). Also takes screenshots of videos.
 */
public class pTranscoderManager implements pString.pHasJSONString {
    /** The ffmpeg program (a path); empty: "ffmpeg" found on the PATH. */
    public static final pConfigProperty PROP_FFMPEG_EXE = pConfigProperty.inSystem(new pConfigProperty("ffmpeg.exe", "", true, true, true, false, true));

    /** Runs ffmpeg through the system shell. */
    public static final pConfigBooleanProperty PROP_FFMPEG_EXE_CMDC = pConfigProperty.inSystem(new pConfigBooleanProperty("ffmpeg.exe.cmdc", false, true, true, true, false, false));

    /** The folder of the transcodings of the default manager; empty: "transcoder" in the temporary folder. */
    public static final pConfigProperty PROP_FOLDER = pConfigProperty.inSystem(new pConfigProperty("transcoder.folder", "", true, true, true, false, false));

    /** The folder of the static transcodings; empty: "transcoder.static" in the local folder. */
    public static final pConfigProperty PROP_STATIC_FOLDER = pConfigProperty.inSystem(new pConfigProperty("transcoder.static.folder", "", true, true, true, false, false));

    /**
     * Maps an absolute folder to its only manager; guarded by synchronizing on the map itself.
     */
    private static final HashMap<File, pTranscoderManager> INSTANCES = new HashMap<File, pTranscoderManager>();

    /**
     * Set lazily while holding the class lock, and kept for the life of the process.
     */
    private static pTranscoderManager m_default;

    private static pTranscoderManager m_static;

    private final pConfigHandler m_config = new pConfigHandler(pTranscoderManager.class);

    private final File m_folder;

    private final boolean m_static_transcodings;

    /**
     * Volatile, because setPurgeEnabled may run on a thread other than the one calling playEnded.
     */
    private volatile boolean m_purge_enabled;

    /**
     * Maps the transcoding id to its transcoder, in insertion order, which append reuses when
     * listing. Every access synchronizes on this map.
     */
    private final LinkedHashMap<String, pMediaTranscoder> m_transcoders = new LinkedHashMap<String, pMediaTranscoder>();

    protected pTranscoderManager(File p_folder, boolean p_purge_enabled, boolean p_static) {
        m_folder = p_folder;
        m_purge_enabled = p_purge_enabled;
        m_static_transcodings = p_static;
    }

    /**
     * The default manager: transcodings in a temporary folder, removed when their play ends.
     */
    public static synchronized pTranscoderManager getDefaultInstance() {
        if (m_default == null) {
            // Enables purging and is not static, so playEnded removes a transcoding's output once
            // its play ends.
            m_default = getDefaultInstance(getFolder(PROP_FOLDER, pConfigUtil.getTempFolder(), "transcoder"), true, false);
        }
        return m_default;
    }

    /**
     * The manager of the static transcodings, which are kept.
     */
    public static synchronized pTranscoderManager getStaticDefaultTranscoder() {
        if (m_static == null) {
            // Disables purging and is static, so playEnded leaves these transcodings running and
            // on disk.
            m_static = getDefaultInstance(getFolder(PROP_STATIC_FOLDER, pConfigUtil.getLocalFolder(), "transcoder.static"), false, true);
        }
        return m_static;
    }

    /**
     * The manager of the transcodings in p_folder (one per folder). With p_purge_enabled the
     * transcodings are removed when their play ends; p_static ones are never stopped at that end.
     */
    public static pTranscoderManager getDefaultInstance(File p_folder, boolean p_purge_enabled, boolean p_static) {
        // The absolute path is used as the key, so a relative and an absolute name of the same
        // folder share one manager. Only the first call for a folder fixes its flags; later calls
        // with other flags get that same instance unchanged.
        File i_folder = p_folder.getAbsoluteFile();
        synchronized (INSTANCES) {
            pTranscoderManager i_result = INSTANCES.get(i_folder);
            if (i_result == null) {
                i_result = new pTranscoderManager(i_folder, p_purge_enabled, p_static);
                INSTANCES.put(i_folder, i_result);
            }
            return i_result;
        }
    }

    private static File getFolder(pConfigProperty p_property, File p_parent, String p_name) {
        // Uses a fresh handler because the method is static and runs before any instance exists.
        String i_folder = new pConfigHandler(pTranscoderManager.class).getString(p_property);
        return pString.isValid(i_folder) ? new File(i_folder) : new File(p_parent, p_name);
    }

    public pConfigHandler getConfigHandler() {
        return m_config;
    }

    public File getFolder() {
        return m_folder;
    }

    public void setPurgeEnabled(boolean p_set) {
        m_purge_enabled = p_set;
    }

    /**
     * The ffmpeg program: the setting PROP_FFMPEG_EXE, else "ffmpeg" on the PATH; null when none
     * is found.
     */
    public File getFFmpeg() {
        String i_exe = m_config.getString(PROP_FFMPEG_EXE);
        if (pString.isValid(i_exe)) {
            return new File(i_exe);
        }
        // Uses a backslash separator to detect Windows, where the program file carries the ".exe"
        // suffix.
        String i_name = (File.separatorChar == '\\') ? "ffmpeg.exe" : "ffmpeg";
        String i_path = System.getenv("PATH");
        if (i_path != null) {
            // Searches the PATH entries in order, and the first executable file found wins.
            for (String i_dir : i_path.split(File.pathSeparator)) {
                File i_file = new File(i_dir, i_name);
                if (i_file.isFile() && i_file.canExecute()) {
                    return i_file;
                }
            }
        }
        // When null is returned, execFFMpeg falls back to the bare name "ffmpeg" and leaves the
        // lookup to the process launcher.
        return null;
    }

    /**
     * Runs ffmpeg with p_args and the pDesktop.EXEC_OPTION_* p_options.
     */
    public pExternalProcessResult execFFMpeg(List<String> p_args, Map<String, Object> p_options) throws pDesktop.pDesktopExecutionException {
        File i_ffmpeg = getFFmpeg();
        ArrayList<String> i_command = new ArrayList<String>(p_args.size() + 1);
        i_command.add((i_ffmpeg != null) ? i_ffmpeg.getAbsolutePath() : "ffmpeg");
        i_command.addAll(p_args);
        return pDesktop.getDefaultInstance().exec(i_command, p_options);
    }

    /**
     * The id of the transcoding of p_file with p_params: a digest of its URI.
     */
    public String getID(File p_file, pQueryParameters p_params) {
        // Because the id comes only from the URI, the same file with the same parameters always
        // maps to the same id and the same output subfolder, including across restarts.
        String i_uri = pVideoTranscoder_HLS.createURI(this, p_file, p_params).toString();
        try {
            byte[] i_digest = MessageDigest.getInstance("MD5").digest(i_uri.getBytes(StandardCharsets.UTF_8));
            // The signum 1 keeps the number positive, and %032x pads with zeros because BigInteger
            // drops the digest's leading zero bytes. The id is therefore always 32 hex digits.
            return String.format("%032x", new BigInteger(1, i_digest));
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform is required to provide MD5, so this branch only rethrows the
            // checked exception unchecked.
            throw new IllegalStateException(ex);
        }
    }

    public pMediaTranscoder getVideoTranscoder(File p_file, pQueryParameters p_params) throws Exception {
        return getVideoTranscoder(p_file, p_params, true);
    }

    /**
     * The transcoding of p_file with p_params: the running one, else a completed one found in the
     * folder, else (with p_create) a new one, not started yet. Null when there is none.
     */
    public pMediaTranscoder getVideoTranscoder(File p_file, pQueryParameters p_params, boolean p_create) throws Exception {
        // The id is computed outside the lock because it only reads the file and the parameters.
        String i_id = getID(p_file, p_params);
        synchronized (m_transcoders) {
            pMediaTranscoder i_result = m_transcoders.get(i_id);
            // A deleted or failed transcoder is not returned; it is rebuilt below and replaces the
            // old entry under the same id.
            if (i_result != null && !i_result.deleted() && !i_result.failed()) {
                return i_result;
            }
            File i_output = new File(m_folder, i_id);
            // Without p_create, a transcoder is only built for an output folder that already
            // exists, so this method never starts new work in that case.
            if (!p_create && !i_output.exists()) {
                return null;
            }
            i_result = pVideoTranscoder_HLS.getInstance(i_id, this, i_output, p_file, p_params);
            // When the first attempt gives null and creation is allowed, the folder is wiped and a
            // single retry is made. A second null is returned as it is and is not stored.
            if (i_result == null && p_create) {
                // an unfinished transcoding of an earlier run is made again
                pDefaultMediaTranscoder.deleteFolder(i_output);
                i_result = pVideoTranscoder_HLS.getInstance(i_id, this, i_output, p_file, p_params);
            }
            if (i_result != null) {
                m_transcoders.put(i_id, i_result);
            }
            return i_result;
        }
    }

    /**
     * The play p_play_id of p_transcoder ended: a transcoding that is not static stops, and is
     * removed while purging is enabled.
     */
    public void playEnded(pMediaTranscoder p_transcoder, String p_play_id) {
        if (pStaticTraceImpl.isInfoEnabled()) {
            pStaticTraceImpl.info("Transcoder", "Play ended: ", p_play_id, " ", p_transcoder.getInputFile().getAbsolutePath());
        }
        // The play end is still traced, but static transcodings keep both their process and their
        // output.
        if (m_static_transcodings) {
            return;
        }
        if (m_purge_enabled) {
            remove(p_transcoder);
        } else {
            p_transcoder.stop();
        }
    }

    /**
     * The entry leaves the map while the lock is held, but delete() runs after the lock is
     * released, so stopping the process never blocks other lookups.
     */
    private void remove(pMediaTranscoder p_transcoder) {
        synchronized (m_transcoders) {
            m_transcoders.remove(p_transcoder.getID());
        }
        p_transcoder.delete();
    }

    /**
     * Stops and removes every transcoding; false when there was none.
     */
    public boolean removeAll() {
        ArrayList<pMediaTranscoder> i_list;
        synchronized (m_transcoders) {
            // Copies the list under the lock so that remove, which takes the lock again for each
            // entry, can run over the copy.
            i_list = new ArrayList<pMediaTranscoder>(m_transcoders.values());
        }
        for (pMediaTranscoder i_transcoder : i_list) {
            remove(i_transcoder);
        }
        return !i_list.isEmpty();
    }

    /**
     * Stops and removes the transcoding p_id; false when there is none.
     */
    public boolean removeByID(String p_id) {
        pMediaTranscoder i_transcoder;
        synchronized (m_transcoders) {
            // Only the lookup is locked. A concurrent remove of the same id may therefore call
            // delete() on that transcoder a second time.
            i_transcoder = m_transcoders.get(p_id);
        }
        if (i_transcoder == null) {
            return false;
        }
        remove(i_transcoder);
        return true;
    }

    @Override
    public String toJSONString() {
        pJSONObjectBuilder i_result = new pJSONObjectBuilder();
        append(i_result);
        return i_result.toJSONString();
    }

    @Override
    public void append(pJSONObjectBuilder p_builder) {
        // Produces {"folder":..., "static":..., "transcodings":[...]}. A pDefaultMediaTranscoder
        // writes its own members into its object; any other transcoder gets only its id.
        p_builder.addMember("folder", m_folder.getAbsolutePath());
        p_builder.addMember("static", m_static_transcodings);
        p_builder.addArray("transcodings");
        ArrayList<pMediaTranscoder> i_list;
        synchronized (m_transcoders) {
            i_list = new ArrayList<pMediaTranscoder>(m_transcoders.values());
        }
        for (pMediaTranscoder i_transcoder : i_list) {
            p_builder.addArrayObject();
            if (i_transcoder instanceof pDefaultMediaTranscoder) {
                ((pDefaultMediaTranscoder) i_transcoder).append(p_builder);
            } else {
                p_builder.addMember("id", i_transcoder.getID());
            }
            p_builder.closeObject();
        }
        p_builder.closeArray();
    }

    /**
     * Writes into p_target a JPEG picture of the video p_file at p_ms (ms); a negative p_ms takes
     * the picture at a third of the video (of p_fragment, a pFragmentPosition, when given).
     * Returns false, after tracing it, when ffmpeg could not make it.
     */
    public static boolean screenshot(File p_file, long p_ms, File p_target, pDuration p_duration, Object p_fragment) {
        pTranscoderManager i_manager = getDefaultInstance();
        long i_ms = p_ms;
        if (i_ms < 0L) {
            long i_start = 0L;
            long i_length = -1L;
            // Positions are read through String.valueOf and parseLong, so they must print as whole
            // milliseconds; anything else throws NumberFormatException.
            if (p_fragment instanceof tv.selridor.fwrk.document.pFragmentPosition) {
                tv.selridor.fwrk.document.pFragmentPosition i_fragment = (tv.selridor.fwrk.document.pFragmentPosition) p_fragment;
                i_start = Long.parseLong(String.valueOf(i_fragment.getStartPosition()));
                i_length = Long.parseLong(String.valueOf(i_fragment.getEndPosition())) - i_start;
            } else if (p_duration != null) {
                i_length = p_duration.getMilliseconds();
            } else {
                // Probing is the last resort. When the probe gives no duration, i_length stays -1
                // and the picture is taken at i_start.
                pFFMPEGUtil.pProbe i_probe = pFFMPEGUtil.probe(i_manager, p_file);
                if (i_probe != null && i_probe.m_duration != null) {
                    i_length = i_probe.m_duration.getMilliseconds();
                }
            }
            // For example, a 90000 ms video gives 30000 ms. A fragment from 60000 to 150000 gives
            // 60000 + 90000 / 3 = 90000 ms.
            i_ms = i_start + ((i_length > 0L) ? i_length / 3L : 0L);
        }
        ArrayList<String> i_args = new ArrayList<String>(12);
        i_args.add("-loglevel");
        i_args.add("error");
        i_args.add("-y");
        // Placing -ss before -i seeks in the input before decoding, and exactly one frame is then
        // written.
        i_args.add("-ss");
        // Locale.ROOT keeps the decimal point a dot in every locale; for example 90000 ms becomes
        // "90.000".
        i_args.add(String.format(java.util.Locale.ROOT, "%.3f", i_ms / 1000.0));
        i_args.add("-i");
        i_args.add(p_file.getAbsolutePath());
        i_args.add("-frames:v");
        i_args.add("1");
        i_args.add("-f");
        i_args.add("image2");
        i_args.add(p_target.getAbsolutePath());
        HashMap<String, Object> i_options = new HashMap<String, Object>(2);
        i_options.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);
        try {
            // The old picture is removed first, so only a non-empty file written by this run
            // counts as success.
            p_target.delete();
            i_manager.execFFMpeg(i_args, i_options);
            return p_target.length() > 0L;
        } catch (pDesktop.pDesktopExecutionException ex) {
            if (pStaticTraceImpl.isErrorEnabled()) {
                pStaticTraceImpl.error("Transcoder", "Failed to take a screenshot of ", p_file.getAbsolutePath(), ex);
            }
            return false;
        }
    }
}
