/*
 * Prepares an HLS stream for one input file: it writes index.m3u8 and start.m3u8 into the output
 * folder, then launches ffmpeg in the background in that folder to produce three-second mpegts
 * segments named mts-NNNNN.ts. startImpl runs the steps in a fixed order: it loads the track list,
 * picks a subtitle file to burn into the video, writes both playlists, chooses the audio track and
 * expands the argument template before running ffmpeg. m_data_last is set while start.m3u8 is
 * written and later bounds getNextFilename. getInstance picks which transcoder class to build for
 * a folder, and createURI builds the parameter set those transcoders read.
 */
package tv.selridor.fwrk.media.transcode;

import java.awt.Dimension;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.selridor.fwrk.desktop.pDesktop;
import tv.selridor.fwrk.media.data.pAudioMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrack;
import tv.selridor.fwrk.media.data.pMediaTrackList;
import tv.selridor.fwrk.media.data.pSubTitlesMediaTrack;
import tv.selridor.fwrk.swing.util.service.pFileExtractFonts;
import tv.selridor.fwrk.swing.util.service.pFileExtractSubtitlesByLang;
import tv.selridor.fwrk.swing.util.service.pFileExtractSubtitlesByTrack;
import tv.selridor.fwrk.util.pLocaleUtil;
import tv.selridor.ptools.config.pConfigProperty;
import tv.selridor.ptools.io.pOutputStreamWriter;
import tv.selridor.ptools.io.util.pCloseableUtil;
import tv.selridor.ptools.io.util.pWriterUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pLongUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.net.pQueryParameters;
import tv.selridor.ptools.net.pURIAndQueryParameters;
import tv.selridor.ptools.properties.pFilePersistentProperties;
import tv.selridor.ptools.string.pPattern;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringList;
import tv.selridor.ptools.string.pStringProviders;
import tv.selridor.ptools.string.pStringResolver_Array;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pExternalProcessResult;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHashMapUtil;
import tv.selridor.ptools.util.pListUtil;
import tv.selridor.ptools.util.pProperties;
import tv.selridor.ptools.util.pProperty;
import tv.selridor.ptools.util.pReflect;
import tv.selridor.ptools.util.pURIUtil;
import tv.selridor.ptools.util.pUseEncoding;

public class pVideoTranscoder_HLS extends pAbstractFFMPEGTranscoder {

  /**
   * Query parameter names read through getURI(); the lang and subtitle-lang lists are split on
   * commas when read, while the trackID forms name tracks directly.
   */
  public static final String OPTION_LANG = "lang";
  public static final String OPTION_LANG_TRACKID = "lang-trackID";

  public static final String OPTION_SUBTITLE_LANG = "subtitle-lang";
  public static final String OPTION_SUBTITLE_TRACKID = "subtitle-trackID";

  public static final String OPTION_MAXRATE = "maxrate";
  public static final String OPTION_SUBTITLES = "subtitles";
  public static final String DEFAULT_MAXRATE = "3000k";

  /**
   * Set by createURI from the source file, so a changed source gives a different parameter set.
   */
  public static final String OPTION_FILE_LASTMODIFIED = "file-last-modified";
  public static final String OPTION_FILE_SIZE = "file-size";

  /**
   * Property keys under which exec records the ffmpeg path and the joined argument line in the
   * transcoder properties.
   */
  private static final pProperty PROP_FFMEG_EXE = new pProperty("comdline.ffmpeg.exe", null);
  private static final pProperty PROP_FFMEG_ARGS = new pProperty("comdline.ffmpeg.args", null);
  private final static String FILE_BASENAME = "mts-";
  /**
   * The slash-prefixed form matches the names that getNextFilename receives; the names it returns
   * have no slash.
   */
  private final static String FILE_SBASENAME = "/" + FILE_BASENAME;
  private final static String FILE_EXT = ".ts";

  /**
   * The default ffmpeg argument template; tokens are split on single spaces and ${...} references
   * are expanded in startImpl. The -segment_time 3 and force_key_frames every 3 s must agree with
   * the 3-second entries in start.m3u8, and mts-%05d.ts must match the five-digit names built in
   * the static block. Depending on whether file_subtitles is set, one of the two -filter_complex
   * forms keeps the scale chain with or without the subtitles filter, and the audio arguments
   * hinge on the audio variable being "true" or empty.
   */
  private static final String DEFAULT_PROP_EXEC_ARGS = "-i ${file_input} -loglevel error -y -segment_format mpegts -f segment -segment_time 3 -flags -global_header -segment_start_number 0 -copyts -map_metadata -1 ${progress1} ${progress2} ${vcrop}-vcodec libx264 -crf 19 -pix_fmt yuv420p -maxrate ${maxrate} -bufsize 6000k -preset veryfast -x264opts cabac=0:8x8dct=1:bframes=0:subme=1:me_range=4:rc_lookahead=10:me=hex:8x8dct=0:partitions=none:bframes=3:cabac=1 -force_key_frames expr:gte(t,0+n_forced*3)" +
      " -filter_complex ${file_subtitles:-[0:v]scale=w='min(1920,iw)':h='min(1080,ih)':force_original_aspect_ratio=decrease[out]} ${file_subtitles:+[0:v]scale=w='min(1920,iw)':h='min(1080,ih)':force_original_aspect_ratio=decrease[n1];[n1]subtitles=${file_subtitles_encoding:+charenc=${file_subtitles_encoding}:}filename='${file_subtitles}'[out]}" +
      " -map [out] ${audio:+-acodec} ${audio:+aac} ${audio:+-strict} ${audio:+-2} ${audio:+-cutoff} ${audio:+15000} ${audio:+-ac} ${audio:+${ac}} ${audio:+-ab} ${audio:+${ab}k} ${audio:+-map} ${audio:+${aid}} -max_delay 5000000 mts-%05d.ts";

  /**
   * The template actually used is read through the manager's config handler, with the default
   * above as its fallback.
   */
  private static final pConfigProperty PROP_EXEC_ARGS = new pConfigProperty("hls.exec.args", DEFAULT_PROP_EXEC_ARGS, true, false, true, false, true);

  /**
   * Subtitle picked for burning in; the name and language are kept as start/end ranges into a
   * larger string, so the request string can be reused without cutting substrings until needed.
   */
  protected static class pSubtitle {
    public File m_file;
    private String m_name;
    private int m_nstart;
    private int m_nend;
    private String m_lang;
    private int m_lstart;
    private int m_lend;
    private boolean m_default = false;
    private boolean m_forced = false;

    public void setDefault(boolean p_set) {
      m_default = p_set;
    }

    public boolean isDefault() {
      return m_default;
    }

    public boolean isForced() {
      return m_forced;
    }

    public void setForced(boolean p_set) {
      m_forced = p_set;
    }

    /**
     * Requires a prior setName; the two-argument getSubtitle never sets the name or the language.
     */
    public String getName() {
      return m_name.substring(m_nstart, m_nend);
    }

    public void setName(String p_name, int p_start, int p_end) {
      m_name = p_name;
      m_nstart = p_start;
      m_nend = p_end;
    }

    public void setName(String p_name) {
      m_name = p_name;
      m_nstart = 0;
      m_nend = p_name.length();
    }

    public String getLang() {
      return m_lang.substring(m_lstart, m_lend);
    }

    /**
     * Converts only the m_lstart..m_lend range of m_lang, without cutting a substring first.
     */
    public String getISO3Lang() {
      return pLocaleUtil.getDefaultInstance().getISO3Language(m_lang, m_lstart, m_lend);
    }

    public void setLang(String p_name, int p_start, int p_end) {
      m_lang = p_name;
      m_lstart = p_start;
      m_lend = p_end;
    }

    public void setLang(String p_name) {
      m_lang = p_name;
      m_lstart = 0;
      m_lend = p_name.length();
    }

    public void appendName(StringBuilder p_builder) {
      p_builder.append(m_name, m_nstart, m_nend);
    }

    public void appendName(OutputStreamWriter p_writer) throws IOException {
      // Writer.write takes an offset and a length, so the length is end minus start.
      p_writer.write(m_name, m_nstart, m_nend - m_nstart);
    }
  }

  /**
   * Output names for subtitle tracks 0 to 9, such as "3" mapping to subtitles.3.ass; other track
   * IDs fall back to subtitles.ass.
   */
  private static final HashMap<String, String> SUBTITLE_FILES_BY_ID = new HashMap<>(10);

  /**
   * Output names by ISO language name, such as subtitles.<iso>.ass; it is also looked up by a
   * substring range in extractSubtitles.
   */
  private static final pHashMapUtil.pHashMap_CharSequence<String> SUBTITLE_FILES_BY_LANG = new pHashMapUtil.pHashMap_CharSequence();

  /**
   * Precomputed segment names for indexes 0 to 9999, zero-padded to five digits, so 7 gives
   * mts-00007.ts and 1234 gives mts-01234.ts.
   */
  private static final String MEDIA_TS_FILES_BY_ID[] = new String[10000];

  static {

    pBaseStringBuilder i_sb = new pBaseStringBuilder(32);
    for (int i = 0; i < 10; i++) {
      SUBTITLE_FILES_BY_ID.put(pString.toString(i), pBaseStringBuilder.append(i_sb, "subtitles.", pString.toString(i), ".ass").toString());
    }
    for (pLocaleUtil.pLang i_locale : pLocaleUtil.getDefaultInstance().getAvailableLanguages()) {
      SUBTITLE_FILES_BY_LANG.put(i_locale.getISOName(), pBaseStringBuilder.append(i_sb, "subtitles.", i_locale.getISOName(), ".ass").toString());
    }
    for (int i = 0; i < MEDIA_TS_FILES_BY_ID.length; i++) {
      if (i < 10) {
        MEDIA_TS_FILES_BY_ID[i] = pBaseStringBuilder.append(i_sb, FILE_BASENAME, "0000", pString.toString(i), FILE_EXT).toString();
      } else if (i < 100) {
        MEDIA_TS_FILES_BY_ID[i] = pBaseStringBuilder.append(i_sb, FILE_BASENAME, "000", pString.toString(i), FILE_EXT).toString();
      } else if (i < 1000) {
        MEDIA_TS_FILES_BY_ID[i] = pBaseStringBuilder.append(i_sb, FILE_BASENAME, "00", pString.toString(i), FILE_EXT).toString();
      } else if (i < 10000) {
        MEDIA_TS_FILES_BY_ID[i] = pBaseStringBuilder.append(i_sb, FILE_BASENAME, "0", pString.toString(i), FILE_EXT).toString();
      }
    }
  }

  /**
   * index.m3u8 in the output folder; it is the master playlist.
   */
  private File m_data_list;

  /**
   * Segment counter advanced by prepareStartFile; it stays -1 until that runs.
   */
  private long m_data_last = -1;

  /**
   * Stays null when neither the document nor the input file gives track metadata.
   */
  private pMediaTrackList m_data_tracks;

  public pVideoTranscoder_HLS(String p_id, pTranscoderManager p_manager, File p_output, File p_input, pQueryParameters p_params) throws Exception {
    super(p_id, p_manager, p_output, p_input, p_params);
    m_data_list = new File(getOutputFolder(), "index.m3u8");
  }

  public File getOutputFilePlaylist() {
    return m_data_list;
  }

  /**
   * Puts fonts in the output folder: the input's own fonts are extracted, a fonts.conf is written
   * that points at the current directory, and Arial is copied when found. exec later runs ffmpeg
   * in that folder with the fontconfig environment set to "." and this fonts.conf.
   */
  private void prepareFonts() throws Exception {
    pFileExtractFonts.invoke(getInputFile(), getOutputFolder());
    pUnix.writeTextFile("<dir>.</dir>", new File(getOutputFolder(), "fonts.conf"));
    // A set windir variable selects the Windows fonts folder; otherwise a fixed Linux path is
    // tried and silently skipped when absent.
    String i_windir = System.getenv("windir");
    if (pString.isValid(i_windir)) {
      pUnix.copyFile(new File(new File(i_windir), "fonts/arial.ttf"), new File(getOutputFolder(), "arial.ttf"));
    } else {
      File ff = new File("/usr/share/fonts/truetype/msttcorefonts/arial.ttf");
      if (ff.exists()) {
        pUnix.copyFile(ff, new File(getOutputFolder(), "arial.ttf"));
      }
    }
  }

  /**
   * Writes the media playlist with every segment listed up front and ENDLIST at the end, so a
   * player sees the full duration before ffmpeg has written the files. Each loop pass advances
   * m_data_last by one.
   */
  private void prepareStartFile(long i_duration) throws IOException {
    pOutputStreamWriter i_writer = null;
    FileOutputStream i_fos = null;
    try {
      i_fos = new FileOutputStream(new File(getOutputFolder(), "start.m3u8"));
      i_writer = new pOutputStreamWriter(i_fos, pUseEncoding.CHARSET_UTF_8);

      i_writer.write("#EXTM3U\n");
      i_writer.write("#EXT-X-TARGETDURATION:3\n"); // maximum segment length in seconds, rounded to nearest integer
      i_writer.write("#EXT-X-ALLOW-CACHE:NO\n");
      i_writer.write("#EXT-X-MEDIA-SEQUENCE:0\n"); // media sequence number of the first segment in the list

      // Milliseconds are truncated to whole seconds, so 7999 ms counts as 7 s.
      long p_time = i_duration / 1000;
      while (p_time >= 0) {
        m_data_last++;

        // Trace for 7000 ms: 7 s gives segment 0 as 3 s, leaves 4 s, gives segment 1 as 3 s,
        // leaves 1 s, gives segment 2 as 1 s, and the loop ends with m_data_last at 2. When the
        // seconds are an exact multiple of 3, such as 6, the last pass reaches this break after
        // one more increment, so m_data_last ends at 2 with only segments 0 and 1 listed. A
        // negative duration skips the loop and leaves -1.
        if (p_time <= 0) {
          break;
        } else {
          i_writer.write("#EXTINF:");
          if (p_time >= 3) {
            i_writer.write("3");
          } else {
            i_writer.write(pString.toString(p_time));
          }
          i_writer.write(", nodesc\n");
          i_writer.write(FILE_BASENAME);
          // The padding matches the five-digit names that ffmpeg writes.
          if (m_data_last < 10) {
            i_writer.write("0000");
          } else if (m_data_last < 100) {
            i_writer.write("000");
          } else if (m_data_last < 1000) {
            i_writer.write("00");
          } else if (m_data_last < 10000) {
            i_writer.write("0");
          }
          pWriterUtil.write(i_writer, m_data_last, 10);
          i_writer.write(FILE_EXT + "\n");
        }
        p_time -= 3;
      }

      i_writer.write("#EXT-X-ENDLIST\n");
      i_writer.flush();
      i_fos.flush();
    } finally {
      if (i_writer != null) {
        i_writer.close();
      }
      if (i_fos != null) {
        i_fos.close();
      }
    }
  }

  /**
   * Writes the master playlist with one variant that points at start.m3u8; the resolution is added
   * only when the dimension is known, for example RESOLUTION=1280x720.
   */
  protected void prepareIndexFile(long i_duration, Dimension i_dimension, pSubtitle p_subtitles) throws Exception {
    pOutputStreamWriter i_writer = null;
    FileOutputStream i_fos = null;
    try {
      i_fos = new FileOutputStream(m_data_list);
      i_writer = new pOutputStreamWriter(i_fos);

      // index.m3u8
      i_writer.write("#EXTM3U\n");
      i_writer.write("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=2914000");
      if (i_dimension != null) {
        i_writer.write(",RESOLUTION=");
        pWriterUtil.write(i_writer, (long) i_dimension.getWidth(), 10);
        i_writer.write("x");
        pWriterUtil.write(i_writer, (long) i_dimension.getHeight(), 10);
      }
      i_writer.write("\nstart.m3u8\n");
      i_writer.flush();
      i_fos.flush();
    } finally {
      pCloseableUtil.close(i_writer, m_data_list);
      pCloseableUtil.close(i_fos, m_data_list);
    }
  }

  /**
   * Both getSubtitle forms prepare the fonts only once a subtitle is found, and record the file's
   * absolute path as subtitles.file in the properties.
   */
  private pSubtitle getSubtitle(pProperties p_props, File i_ofile) throws Exception {
    prepareFonts();
    pSubtitle i_subtitle = new pSubtitle();
    i_subtitle.m_file = i_ofile;
    p_props.setProperty("subtitles.file", i_ofile.getAbsolutePath());
    return i_subtitle;
  }

  /**
   * The language and the display name are set to the same range of the request string, for example
   * the "eng" slice of "fre,eng".
   */
  private pSubtitle getSubtitle(pProperties p_props, File i_ofile, String i_lang, int i_lstart, int i_lend) throws Exception {
    prepareFonts();
    pSubtitle i_subtitle = new pSubtitle();
    i_subtitle.m_file = i_ofile;
    i_subtitle.setLang(i_lang, i_lstart, i_lend);
    i_subtitle.setName(i_lang, i_lstart, i_lend);    
    p_props.setProperty("subtitles.file", i_ofile.getAbsolutePath());
    return i_subtitle;
  }

  /**
   * Tries three sources in order and returns the first usable file, or null. When track metadata
   * exists it uses subtitle-trackID. When the document has subtitle languages it uses
   * subtitle-lang and extracts by language. Otherwise it looks for sidecar .ass files next to the
   * input. Each of the first two branches returns null on its own when nothing matches, so later
   * sources are not tried.
   */
  protected pSubtitle extractSubtitles(pProperties p_props) throws Exception {
    File i_parent = getInputFile().getParentFile();

    // startImpl stores metadata.tracks before calling this, and builds getTrackList() from the
    // same value.
    String i_tracks = p_props.getProperty("metadata.tracks");
    if (pString.isValid(i_tracks)) {
      String i_subtitles = getURI().getQueryParameter(OPTION_SUBTITLE_TRACKID, "");
      if (pString.isValid(i_subtitles)) {
        String i_id = null;
        int i_data[] = new int[1];
        // i_data holds the tokenizer position between calls; the comma-separated IDs are tried in
        // order.
        while ((i_id = pStringTrimTokenizer.nextToken(i_subtitles, ',', i_data)) != null) {
          String i_filename = null;
          File i_file = null;
          pMediaTrack i_t = getTrackList().getTrackByID(i_id);
          if (i_t instanceof pSubTitlesMediaTrack) {
            i_filename = i_t.getString("filename");
            if (pString.isValid(i_filename)) {
              i_file = new File(i_parent, i_filename);

              //copy to the transcoder directory
              if (i_file.exists()) {
                try {
                  // The copy gets the same file name inside the output folder because ffmpeg runs
                  // there and gets only getName() of the returned file.
                  pUnix.copyFile(i_file, new File(getOutputFolder(), i_filename));
                  return getSubtitle(p_props, i_file);
                } catch (Exception ex) {
                  if (pStaticTraceImpl.isErrorEnabled()) {
                    pStaticTraceImpl.error("Transcoder", "Failed to extract subtitles from file: ", i_file.getAbsolutePath(), ex);
                  }
                  // A copy failure ends the whole search instead of trying the next ID.
                  return (null);
                }
              }
            }
          }

          // Tracks without an external file are extracted from the input container; the extraction
          // must report success and leave the file in place.
          i_filename = SUBTITLE_FILES_BY_ID.get(i_id);

          File i_ofile = new File(getOutputFolder(), i_filename != null ? i_filename : "subtitles.ass");

          if (pFileExtractSubtitlesByTrack.invoke(getInputFile(), i_ofile, i_id)) {
            if (i_ofile.exists()) {
              return getSubtitle(p_props, i_ofile);
            }
          }
        }
      }
      return null;
    }

    // The value is read from the document and stored in the properties even when empty.
    String i_lang_subtitles = pStringProviders.getDefaultInstance("metadata.lang.subtitles", false).toString(getDocument());
    p_props.setProperty("metadata.lang.subtitles", i_lang_subtitles);

    //subtitles.LANG.ass
    if (pString.isValid(i_lang_subtitles)) {
      String i_subtitles = getURI().getQueryParameter(OPTION_SUBTITLE_LANG, "");
      if (pString.isValid(i_subtitles)) {
        String i_lang = null;
        int i_data[] = new int[1];
        while ((i_lang = pStringTrimTokenizer.nextToken(i_subtitles, ',', i_data)) != null) {
          // An unknown language has no entry, so its output goes to subtitles.ass.
          String i_filename = SUBTITLE_FILES_BY_LANG.get(i_lang);
          File i_ofile = new File(getOutputFolder(), i_filename != null ? i_filename : "subtitles.ass");
          if (pFileExtractSubtitlesByLang.invoke(getInputFile(), i_ofile, i_lang) && i_ofile.exists()) {
            return getSubtitle(p_props, i_ofile);
          }
        }
      }
      return null;
    }

    //copy subtitles
    //subtitle undefined, find languages in filename
    String i_subtitles = getURI().getQueryParameter(OPTION_SUBTITLE_LANG, "");
    if (pString.isValid(i_subtitles)) {
      // The sidecar name is built from the input's base name without its extension, or from the
      // whole name when there is none.
      String i_fname = getInputFile().getName();
      int i_ext = pFilenameUtil.indexOfExtension(i_fname);
      if (i_ext < 0) {
        i_ext = i_fname.length();
      }
      File i_file;
      int[] i_data = pStringTrimTokenizer.nextSubstringData();
            while (pStringTrimTokenizer.nextSubstring(i_subtitles, ',', i_data)) {
        // For movie.mkv and subtitle-lang "fre,eng" this checks movie.fre.ass, then movie.eng.ass.
        i_file = new File(i_parent, pStringUtil.concat(i_fname, 0, i_ext, ".", i_subtitles, i_data[1], i_data[2], ".ass"));
        // The language text comes from the request, so the joined name must resolve to a file
        // directly in the input's folder; names carrying separators or ".." are rejected here.
        if (isDirectChild(i_parent, i_file) && i_file.exists() && i_file.isFile() && i_file.canRead()) {
          String i_filename = SUBTITLE_FILES_BY_LANG.get(i_subtitles, i_data[1], i_data[2]);
          File i_ofile = new File(getOutputFolder(), i_filename != null ? i_filename : "subtitles.ass");
          pUnix.copyFile(i_file, i_ofile);
          return getSubtitle(p_props, i_ofile, i_subtitles, i_data[1], i_data[2]);
        }
      }
            // The second pass checks the plain <base>.ass file; the path does not depend on the
            // token, so when the file exists the first listed language is the one recorded.
            int[] i_data1 = pStringTrimTokenizer.nextSubstringData();
            while (pStringTrimTokenizer.nextSubstring(i_subtitles, ',', i_data1)) {
        i_file = new File(i_parent, pStringUtil.concat(i_fname, 0, i_ext, ".ass"));
        if (i_file.exists() && i_file.isFile() && i_file.canRead()) {
          String i_filename = SUBTITLE_FILES_BY_LANG.get(i_subtitles, i_data1[1], i_data1[2]);
          File i_ofile = new File(getOutputFolder(), i_filename != null ? i_filename : "subtitles.ass");
          pUnix.copyFile(i_file, i_ofile);
          return getSubtitle(p_props, i_ofile, i_subtitles, i_data1[1], i_data1[2]);
        }
      }
    }

    return null;

  }

  /**
   * Called with the media duration in milliseconds and the frame size, which may be null. The
   * order matters: the track list must exist before extractSubtitles, and both playlists and
   * m_data_last must be ready before ffmpeg starts. Each step's end time is stored in i_times for
   * writeTimers.
   */
  @Override
  protected void startImpl(pProperties p_props, long i_duration, Dimension i_dimension) throws Throwable {
    long i_times[] = new long[16], i_last;
    // Autosave is off during setup so the many property writes are not each saved; it is turned
    // back on after exec returns.
    p_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, false);

    // Track metadata comes from the document, with the input file as the fallback source.
    String i_tracks = pStringProviders.getDefaultInstance("metadata.tracks", false).toString(getDocument());
    if (!pString.isValid(i_tracks)) {
      i_tracks = pStringProviders.getDefaultInstance("metadata.tracks", false).toString(getInputFile());
    }
    p_props.setProperty("metadata.tracks", i_tracks);

    if (pString.isValid(i_tracks)) {
      m_data_tracks = new pMediaTrackList(i_tracks);
    }

    i_last = System.currentTimeMillis();
    i_times[0] = i_last;

    //prepare subtitles
    final pSubtitle i_subtitles = extractSubtitles(p_props);

    i_last = System.currentTimeMillis();
    i_times[1] = i_last;

    //prepare index
    i_last = System.currentTimeMillis();
    i_times[2] = i_last;

    prepareIndexFile(i_duration, i_dimension, i_subtitles);

    i_last = System.currentTimeMillis();
    i_times[3] = i_last;

    i_last = System.currentTimeMillis();
    i_times[4] = i_last;

    prepareStartFile(i_duration);

    i_last = System.currentTimeMillis();
    i_times[5] = i_last;

    i_last = System.currentTimeMillis();
    i_times[6] = i_last;

    // The two entries become the progress1 and progress2 variables; a null result expands both to
    // empty.
    final String[] i_args_progress = prepareProgressServer();

    i_last = System.currentTimeMillis();
    i_times[7] = i_last;

    i_last = System.currentTimeMillis();
    i_times[8] = i_last;

    pAudioMediaTrack i_track_audio;
    // An explicit lang-trackID takes priority over matching by language.
    String i_audio_id = getURI().getQueryParameter(OPTION_LANG_TRACKID);
    if (i_audio_id == null) {
      pListUtil.pListIterator<String> i_langs = pStringTrimTokenizer.split(getURI().getQueryParameter(OPTION_LANG, ""), ',');

      i_track_audio = null;
      // i_best holds the rank of the best matching language seen so far; the inner loop only scans
      // ranks below it, so a later track replaces the pick only for a better-ranked language.
      // Example: with lang "fre,eng", an English track at position 1 sets rank 1, and a French
      // track at position 3 then matches rank 0 and wins. For equal ranks the first track is kept.
      int i_best = Integer.MAX_VALUE;
      if (i_langs.size() > 0 && m_data_tracks != null) {
        for (int i = 0, i_len = m_data_tracks.size(); i < i_len; i++) {
          pMediaTrack i_track = m_data_tracks.get(i);
          if (i_track instanceof pAudioMediaTrack) {
            String i_track_lang = i_track.getString("metadata.lang");
            if (pString.isValid(i_track_lang)) {
              i_track_lang = pLocaleUtil.getDefaultInstance().getISOLanguage(i_track_lang);
              if (pString.isValid(i_track_lang)) {
                for (int l = 0, i_llen = Math.min(i_langs.size(), i_best); l < i_llen; l++) {
                  String i_pre_lang = i_langs.get(l);
                  if (pString.equals(i_track_lang, pLocaleUtil.getDefaultInstance().getISOLanguage(i_pre_lang))) {
                    // In this branch the track's own id string is used in the -map value.
                    i_audio_id = i_track.getString("id");
                    i_track_audio = (pAudioMediaTrack) i_track;
                    i_best = l;
                    break; // preference
                  }
                }
              }
            }
          }
        }
      }
    } else {
      // With an explicit ID, the ID is swapped for the track's position in the whole track list,
      // not its position among the audio tracks. i_track_audio stays null here and is set from the
      // first audio track below, which only drives the audio flag.
      i_track_audio = null;
      if (m_data_tracks != null) {
        for (int i = 0, i_len = m_data_tracks.size(); i < i_len; i++) {
          pMediaTrack i_track = m_data_tracks.get(i);
          if (i_track instanceof pAudioMediaTrack) {
            if (pMediaTrack.getID(i_track).equals(i_audio_id)) {
              i_audio_id = pString.toString(i);
              break;
            }
          }
        }
      }
    }

    if (i_track_audio == null) {
      if (m_data_tracks != null) {
        i_track_audio = m_data_tracks.getFirstAudioTrack();
      }
    }

    // With exactly one audio track, the specific ID is dropped and the map falls back to all
    // audio, 0:a.
    if (m_data_tracks != null && m_data_tracks.countAudioMediaTrack() == 1) {
      i_audio_id = null;
    }
    i_audio_id = i_audio_id != null ? "0:" + i_audio_id : "0:a";

    // These become -ac 2 and -ab 281k in the expanded arguments.
    int i_ab = 281, i_ac = 2;

    i_times[9] = System.currentTimeMillis();

    i_last = System.currentTimeMillis();
    i_times[10] = i_last;

    // Subclasses can swap the file passed to ffmpeg; here it is the selected subtitle's file.
    File i_file_subtitles = getSubtitleFileForEncoding(i_subtitles);

    i_last = System.currentTimeMillis();
    i_times[11] = i_last;

    i_last = System.currentTimeMillis();
    i_times[12] = i_last;

    // The template is split on single spaces, so one token may hold a whole ${...} expression;
    // this works only while expanded values appear inside a single token.
    final ArrayList<String> i_args = pStringList.split(getManager().getConfigHandler().getString(PROP_EXEC_ARGS), " ");

    String i_crop = pFFMPEGUtil.getCroppingArg("-filter:v ", i_dimension);

    // Name/value pairs for the resolver. The subtitle file is given by name only because ffmpeg
    // runs inside the output folder, and .srt files get an iso-8859-1 character encoding.
    String[] i_vars = {
        "file_input", getInputFile().getAbsolutePath(),
        "progress1", i_args_progress != null ? i_args_progress[0] : "",
        "progress2", i_args_progress != null ? i_args_progress[1] : "",
        "maxrate", getURI().getQueryParameter(OPTION_MAXRATE, DEFAULT_MAXRATE),
        "file_subtitles", i_file_subtitles != null ? i_file_subtitles.getName() : "",
        "file_subtitles_encoding", (i_file_subtitles != null && pFilenameUtil.extensionMatches(i_file_subtitles, ".srt")) ? "iso-8859-1" : null,
        "audio", i_track_audio != null ? "true" : "",
        "ac", pString.toString(i_ac),
        "ab", pString.toString(i_ab),
        "aid", i_audio_id,
        "vcrop", pString.isValid(i_crop) ? i_crop : ""
    };

    // Each token is expanded in place; tokens whose variable is empty become empty strings.
    int i = 0;
    pStringResolver_Array i_resolver = new pStringResolver_Array(i_vars);
    for (int i_len = i_args.size(); i < i_len; i++) {
      String i_arg = i_args.get(i);
      i_arg = i_resolver.expand(i_arg).toString();
      i_args.set(i, i_arg);
    }

    // drop arguments that expanded to nothing
    for (i = 0; i < i_args.size(); i++) {
      // After a removal the following entries shift down one place, so the index is stepped back
      // to check the same position again.
      if (!pString.isValid(i_args.get(i))) {
        i_args.remove(i);
        i--;
      }
    }

    i_last = System.currentTimeMillis();
    i_times[13] = i_last;

    i_last = System.currentTimeMillis();
    i_times[14] = i_last;

    // Runs in the background, so this returns once ffmpeg is launched, not once it finishes.
    exec(p_props, i_args);

    i_times[15] = System.currentTimeMillis();

    writeTimers(p_props, i_times);

    p_props.setProperty(pFilePersistentProperties.PROP_AUTOSAVE, true);
  }

  /**
   * True only when p_file's normalized absolute parent equals the normalized absolute folder; a
   * null folder means the current directory.
   */
  private static boolean isDirectChild(File p_folder, File p_file) {
    Path i_base = (p_folder != null ? p_folder : new File("")).getAbsoluteFile().toPath().normalize();
    Path i_parent = p_file.getAbsoluteFile().toPath().normalize().getParent();
    return i_parent != null && i_parent.equals(i_base);
  }

  protected File getSubtitleFileForEncoding(pSubtitle p_subtitles) {
    return p_subtitles != null ? p_subtitles.m_file : null;
  }

  /**
   * Starts ffmpeg through the manager with the output folder as working directory, output tracing,
   * a zero return code check and the process observer. It records the executable path and the
   * joined arguments in the properties, and keeps the options and the process for the base class.
   */
  private pExternalProcessResult exec(pProperties p_props, List<String> p_args) throws Throwable {
    HashMap<String, Object> i_options = new HashMap<>(11);
    i_options.put(pDesktop.EXEC_OPTION_BACKGROUND.getName(), true);
    i_options.put(pDesktop.EXEC_OPTION_CMD_C.getName(), getManager().getConfigHandler().getBoolean(pTranscoderManager.PROP_FFMPEG_EXE_CMDC));

    i_options.put(pDesktop.EXEC_OPTION_DIRECTORY.getName(), getOutputFolder());
    i_options.put(pDesktop.EXEC_OPTION_TRACE_OUTPUT.getName(), true);
    i_options.put(pDesktop.EXEC_OPTION_CHECK_ZERO_RETURN_CODE.getName(), true);
    // These environment values make fontconfig read the fonts.conf and fonts that prepareFonts put
    // in the working directory.
    i_options.put("env.FC_CONFIG_DIR", ".");
    i_options.put("env.FC_CONFIG_FILE", "./fonts.conf");
    i_options.put("env.FONTCONFIG_FILE", "fonts.conf");
    i_options.put("env.FONTCONFIG_PATH", ".");
    i_options.put("env.AV_LOG_FORCE_NOCOLOR", "x");

    i_options.put(pDesktop.EXEC_OPTION_OBSERVER.getName(), getProcessObserver());

    File i_ffmpeg = getManager().getFFmpeg();
    if (i_ffmpeg != null) {
      p_props.setProperty(PROP_FFMEG_EXE, m_ffmpeg = i_ffmpeg.getAbsolutePath());
    }
    this.m_ffargs = p_args;
    p_props.setProperty(PROP_FFMEG_ARGS, pStringList.toString(m_ffargs, " ", false));

    pExternalProcessResult i_pr = getManager().execFFMpeg(m_ffargs, m_desktop_options = i_options);
    setProcess(i_pr.getProcess());
    return i_pr;
  }

  /**
   * Given a requested segment path like /mts-00004.ts, returns the next segment's name, or null
   * when the index has reached m_data_last. Names that do not fit the pattern restart at
   * mts-00000.ts. Example with m_data_last 2: /mts-00001.ts gives mts-00002.ts and /mts-00002.ts
   * gives null.
   */
  public String getNextFilename(String p_name) {
    if (!p_name.startsWith(FILE_SBASENAME)) {
      return MEDIA_TS_FILES_BY_ID[0];
    }
    if (!p_name.endsWith(FILE_EXT)) {
      return MEDIA_TS_FILES_BY_ID[0];
    }
    try {
      // Only the digits between the "/mts-" prefix and the ".ts" suffix are parsed; a parse
      // failure is caught below as NumberFormatException and restarts at the first segment.
      long i_index = pLongUtil.parsePositiveLong(p_name, FILE_SBASENAME.length(), p_name.length() - FILE_EXT.length(), 10);
      if (i_index >= m_data_last) {
        return null; // not transcoded yet
      }
      i_index++;
      if (i_index < MEDIA_TS_FILES_BY_ID.length) {
        return MEDIA_TS_FILES_BY_ID[(int) i_index];
      }
      // Indexes past the table are written with their digits as is, so 12345 gives mts-12345.ts.
      pBaseStringBuilder i_n = new pBaseStringBuilder(12); // mts-00001.ts
      i_n.append(FILE_BASENAME);
      if (i_index < 10) {
        i_n.append("0000");
      } else if (i_index < 100) {
        i_n.append("000");
      } else if (i_index < 1000) {
        i_n.append("00");
      } else if (i_index < 10000) {
        i_n.append('0');
      }
      i_n.append(i_index);
      i_n.append(FILE_EXT);
      return i_n.toString();
    } catch (NumberFormatException ex) {
      return MEDIA_TS_FILES_BY_ID[0];
    }
  }

  public pMediaTrackList getTrackList() {
    return m_data_tracks;
  }

  /**
   * Builds the transcoder for an output folder. If the folder exists, the class named in its
   * transcoder.cfg is built by reflection with the five-argument constructor; on failure the stack
   * trace is printed and the choice falls back to the type parameter. A new folder returns its
   * transcoder unless it has already failed. An existing folder returns one only when completed
   * and not failed, otherwise null.
   */
  public static synchronized pMediaTranscoder getInstance(String p_id,
                                                          pTranscoderManager p_manager,
                                                          File p_output,
                                                          File p_file,
                                                          pQueryParameters p_params)
                                                        throws Exception {
    pMediaTranscoder i_result = null;
    boolean i_output_exists = p_output.exists();
    if (i_output_exists) {
      pFilePersistentProperties i_props = pFilePersistentProperties.open(new File(p_output, "transcoder.cfg"));

      String i_classname = pDefaultMediaTranscoder.PROP_CLASSNAME.getValue(i_props);
      if (pString.isValid(i_classname)) {
        try {
          final Class<?> i_class = pReflect.loadClass(i_classname);
          final Object i_instance = pReflect.newInstance(i_class, new Class[] {String.class, pTranscoderManager.class, File.class, File.class, pQueryParameters.class},
              new Object[] {p_id, p_manager, p_output, p_file, p_params});

          if (i_instance instanceof pMediaTranscoder) {
            i_result = (pMediaTranscoder) i_instance;
          }
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
    }
    if (i_result == null) {
      // The mode defaults to hls; img and mp4 pick their own classes, and an .mp3 input in any
      // other mode gets the MP3 transcoder.
      final String i_mode = (p_params != null ? p_params.getQueryParameter("type", "hls") : "hls");
      if (pString.equals(i_mode, "img")) {
        i_result = new pImageTranscoder(p_id, p_manager, p_output, p_file, p_params);
      } else if (pString.equals(i_mode, "mp4")) {
        i_result = new pVideoTranscoder(p_id, p_manager, p_output, p_file, p_params);
      } else if (p_file != null && pFilenameUtil.extensionMatches(p_file, ".mp3")) {
        i_result = new pAudioTranscoder_TrimmedMP3(p_id, p_manager, p_output, p_file, p_params);
      } else {
        String i_mode_subtitles = p_params != null ? p_params.getQueryParameter(OPTION_SUBTITLES, null) : null;
        final boolean i_webvtt = pString.equalsIgnoreCase(i_mode_subtitles, "webvtt");
        // WebVTT output is chosen only for a new folder; an existing folder without a readable
        // class name falls back to plain HLS.
        if (!i_output_exists && i_webvtt) {
          i_result = new pVideoTranscoder_HLSWebVTT(p_id, p_manager, p_output, p_file, p_params);
        } else {
          i_result = new pVideoTranscoder_HLS(p_id, p_manager, p_output, p_file, p_params);
        }
      }
    }
    if (!i_output_exists || i_result.completed()) {
      return i_result.failed() ? null : i_result;
    } else {
      return null;
    }
  }

  /**
   * Builds the URI that identifies a transcode: the file's URI with spaces as %20, the caller's
   * parameters except v and playid, and filled-in defaults. The source file's modification time
   * and size are included, so a changed file gives a different parameter set.
   */
  public static pURIAndQueryParameters createURI(pTranscoderManager p_manager, File p_file, pQueryParameters p_params) {
    pURIAndQueryParameters i_uri = new pURIAndQueryParameters(pPattern.replaceSpace(pURIUtil.toURI(p_file, false, true).toString(), "%20"));
    if (p_params != null) {
      for (int i = 0, i_len = p_params.getQueryParameterCount(); i < i_len; i++) {
        String i_name = p_params.getQueryParameterName(i);
        switch (i_name) {
        case "v":
        case "playid":
          break;
        default:
          i_uri.putValue(i_name, p_params.getQueryParameterValue(i));
        }
      }
    }
    // The preferred languages joined with "|" are the default for both lang and subtitle-lang;
    // both lists are canonicalized.
    final String i_langs = pStringList.toString(pLocaleUtil.getDefaultInstance().getPreferredLanguages(p_manager), "|", true);
    i_uri.putValue("lang", pLocaleUtil.getDefaultInstance().canonicalizeLanguageList(i_uri.getQueryParameter(OPTION_LANG, i_langs)));
    String i_slang = i_uri.getQueryParameter(OPTION_SUBTITLE_LANG, i_langs);
    // The literal value none is kept uncanonicalized.
    if (!pString.equals(i_slang, "none")) {
      i_slang = pLocaleUtil.getDefaultInstance().canonicalizeLanguageList(i_slang);
    }
    i_uri.putValue(OPTION_SUBTITLE_LANG, i_slang);
    i_uri.putValue(OPTION_MAXRATE, i_uri.getQueryParameter(OPTION_MAXRATE, DEFAULT_MAXRATE));
    i_uri.putValue(OPTION_FILE_LASTMODIFIED, Long.toString(p_file.lastModified()));
    i_uri.putValue(OPTION_FILE_SIZE, Long.toString(p_file.length()));
    i_uri.putValue("transcode", "1");
    if (!pString.isValid(i_uri.getQueryParameter("type"))) {
      i_uri.putValue("type", "hls");
    }
    return i_uri;
  }
}
