/*
 * Writes internet-shortcut (.url) files for media into the library folder and runs scheduled jobs
 * that import a folder into the library. pHandler_AddFiles builds a file path from metadata,
 * writes the URL into that file and stores the metadata with it. pHandler_AutoAddFiles keeps a
 * registered-object manager whose factory creates pDefaultAutoAddFileJob instances. Each job,
 * through pJob, schedules itself on a single-thread scheduled executor, either at a fixed rate or
 * once at a time of day. When a job runs, it resolves its folder, turns its values into import
 * flags and waits on the library's add task. pJob prevents overlapping runs with a running flag
 * held under the job's lock, and it records start and end times, which append exports as JSON.
 */
package tv.selridor.fwrk.media.library;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import tv.selridor.fwrk.backup.pHasBackup;
import tv.selridor.fwrk.file.pFrameworkObject_Folder;
import tv.selridor.fwrk.media.cfg.pMetadataLiteConfig;
import tv.selridor.fwrk.media.library.data.pAutoAddFileJob;
import tv.selridor.fwrk.media.library.data.pMediaLibrary_ObjectImages;
import tv.selridor.ptools.concurrent.util.pThreadFactory;
import tv.selridor.ptools.data.pHasSimpleAccessControl;
import tv.selridor.ptools.data.pRegisteredObject;
import tv.selridor.ptools.data.pRegisteredObjectManager;
import tv.selridor.ptools.io.util.pVolumeUtil;
import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.lang.util.pBooleanUtil;
import tv.selridor.ptools.lang.util.pCharSequenceUtil;
import tv.selridor.ptools.lang.util.pStringUtil;
import tv.selridor.ptools.string.pJSONObjectBuilder;
import tv.selridor.ptools.string.pString;
import tv.selridor.ptools.string.pStringTrimTokenizer;
import tv.selridor.ptools.trace.pStaticTraceImpl;
import tv.selridor.ptools.unix.pUnix;
import tv.selridor.ptools.util.pCalendarUtil;
import tv.selridor.ptools.util.pFileUtil;
import tv.selridor.ptools.util.pFilenameUtil;
import tv.selridor.ptools.util.pHasLastModified;
import tv.selridor.ptools.util.pMapUtil;
import tv.selridor.ptools.util.pObject;

public class pMediaLibrary extends pFrameworkObject_Folder
implements pHasBackup
         , pMediaLibrary_ObjectImages
         , pHasSimpleAccessControl
         , pHasLastModified
{
/**
 * Static list of value ids; append copies each of them into every job's JSON.
 */
public static final ArrayList<String>   TASK_VALUE_TECH_IDS = new ArrayList<String>();

private class pHandler_AddFiles
{
/**
 * Builds a path relative to the library folder: a "library/" or "medias/" root, the type with an
 * "s" added, a first-letter bucket, a "title (year)" folder, and a file name made of title, year,
 * first language and provider. Example: not owned, type "movie", year 1979, lang "en|fr", provider
 * "tmdb" gives medias/movies/<letter>/<title> (1979)/<title> (1979)-en-tmdb.url, with each piece
 * passed through toFilename.
 */
private File prepareMovieURLFile(pMediaLibrary p_library, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, String p_type)
{
        pBaseStringBuilder  i_filename = new pBaseStringBuilder();
        String          v = null;
        // Ownership alone picks the root; a missing owner value is passed to isOwnerID as null.
        if (p_library.isOwnerID(pString.valueOf(p_metadata.get("metadata.library.owner"),null)))
                i_filename.append("library/");
        else    i_filename.append("medias/");
        i_filename.append(p_type);
        i_filename.append("s");
        // Only the title's first character picks the bucket. Lowercase letters are shifted to
        // uppercase by offset, so 'c' becomes 'A' + ('c' - 'a') = 'C'. Uppercase letters are kept,
        // and any other character, such as a digit, goes to '#'.
        if (pString.isValid(v = pString.valueOf(p_metadata.get("metadata.title"),null)))
        {
                i_filename.append('/');
                char    c = v.charAt(0);
                if ('a' <= c && c <= 'z')
                        i_filename.append((char)( ( (int)'A') + ( ( (int)c) - ( (int)'a')) ));
                else if ('A' <= c && c <= 'Z')
                        i_filename.append(c);
                else    i_filename.append('#');
                i_filename.append('/');
                pFilenameUtil.toFilename(i_filename,v);
        }
        else    i_filename.append("M/Movie");
        // The year is added to the folder name here and added again to the file name further down.
        if (pString.isValid(v = pString.valueOf(p_metadata.get("metadata.year"),null)))
        {
                i_filename.append(' ');
                i_filename.append('(');
                pFilenameUtil.toFilename(i_filename, v);
                i_filename.append(')');
        }
        i_filename.append('/');
        if (pString.isValid(v = pString.valueOf(p_metadata.get("metadata.title"),null)))
                pFilenameUtil.toFilename(i_filename,v);
        else    i_filename.append("Movie");
        if (pString.isValid(v = pString.valueOf(p_metadata.get("metadata.year"),null)))
        {
                i_filename.append(' ');
                i_filename.append('(');
                pFilenameUtil.toFilename(i_filename, v);
                i_filename.append(')');
        }
        // Only the first entry of a '|'-separated language list is used, so "en|fr" adds "-en". A
        // missing or empty language adds nothing.
        v = pString.valueOf(p_metadata.get("metadata.lang"),null);
        if (pString.isValid(v))
                v = pStringTrimTokenizer.firstToken(v, '|');
        if (pString.isValid(v))
        {
                i_filename.append('-');
                pFilenameUtil.toFilename(i_filename, v);
        }
        // The provider part is always added; a missing provider is written as the literal text
        // "null".
        v = pString.valueOf(p_metadata.get("metadata.provider"), "null");
        i_filename.append('-');
        pFilenameUtil.toFilename(i_filename, v);
        i_filename.append(".url");
        // The relative path is resolved against the library folder, so the file always lands
        // inside it.
        return(new File(p_library.getFolder(), i_filename.toString()));
}

/**
 * A non-null p_reuse_file is written to as it is. Otherwise the name depends on the type and
 * title: TV shows use their own layout, titled items use the movie layout, and untitled items get
 * a generated unique name. The parent folders are created, a one-entry [url] section holding the
 * URL is written, and then the metadata is stored on the file.
 */
public File prepareMovieURLFile(pMediaLibrary p_library, URL p_url, pMapUtil.pReadOnlyMap<CharSequence,Object> p_metadata, File p_reuse_file, String p_type)
throws Exception
{
        File        i_file_url = null;
        if (p_reuse_file != null)               i_file_url = p_reuse_file;
        if (i_file_url == null)
        {
                String  i_title = pString.valueOf(p_metadata.get("metadata.title"),"");
                String  i_type = (String)p_metadata.get("metadata.type");
                // TV shows are matched by the exact type "TV Show" before the title is checked, so
                // a titled show still gets the TV show layout.
                if (pString.equals(i_type,"TV Show"))
                        i_file_url = prepareTVShowURLFile(p_library, p_metadata);
                else if (pString.isValid(i_title))
                        i_file_url = prepareMovieURLFile(p_library, p_metadata, p_type);
                else
                {
                        // The temporary file only provides a unique name
                        i_file_url = File.createTempFile("url", ".url");
                        // Deleting the file at once keeps only its generated name, which is then
                        // reused under medias/<type>s/ in the library folder.
                        i_file_url.delete();
                        i_file_url = new File(p_library.getFolder(), pStringUtil.concat("medias/", p_type, "s/", i_file_url.getName()));
                }
        }
        // The parent folders must exist before the text file can be written into them.
        pUnix.createFileFolder(i_file_url);
        pUnix.writeTextFile("[url]\nURL=",p_url.toString(),i_file_url);
        // Reinject the metadata to be sure!
        pMetadataLiteConfig.setMetadata(i_file_url, p_metadata);
        return(i_file_url);
}
} // pHandler_AddFiles

/*
 Class used for auto add files jobs 
 */
/* package */ static class pHandler_AutoAddFiles implements pObject.pCanDispose
{
/**
 * Holds this library's jobs; its factory override is the only place in this code where jobs are
 * created.
 */
private pRegisteredObjectManager        m_manager;
private pMediaLibrary                   m_library;

pHandler_AutoAddFiles()
{
        // The anonymous subclass makes the manager build a pDefaultAutoAddFileJob for each id it
        // registers, and that job copies the manager's component and user properties.
        m_manager = new pRegisteredObjectManager("tasks", "Scheduled Tasks for this library")
        {
                public pRegisteredObject newRegisteredObject(String p_id)
                {
                        return(new pDefaultAutoAddFileJob(this, p_id));
                }
        };
}

class pDefaultAutoAddFileJob extends pFolderJob implements pString.pHasJSONString
{
public pDefaultAutoAddFileJob(pRegisteredObjectManager p_manager, String p_id)
{
        super(p_manager, p_id);
        setComponentProperties(p_manager.getComponentProperties());
        setUserProperties(p_manager.getUserProperties());
}

/**
 * Resolves the target folder, maps job values to import flags and passes the folder to the
 * library's add. It then blocks on the returned task, so running() stays true until the import
 * finishes.
 */
protected void runImpl(boolean p_user)
{
        File        i_file = getFolder();
        boolean i_resolve = pBooleanUtil.convert(getValue("resolve"));
        String  i_volume = pString.valueOf(getValue("volume.name"),null);
        // With "resolve" set, the candidates from extrapolateFileDrive are tried in order and the
        // first one that exists wins. If a volume name is configured, the candidate's volume must
        // also match it, ignoring case. If no candidate qualifies, the configured folder is kept.
        if (i_resolve)
        {
                for (File i_rfile : pFileUtil.extrapolateFileDrive(i_file))
                {
                        if (i_rfile.exists())
                        {
                                if (pString.isValid(i_volume))
                                {
                                        String  i_real_volume = pVolumeUtil.getVolumeName(i_rfile);
                                        if (pString.equalsIgnoreCase(i_real_volume, i_volume))
                                                { i_file = i_rfile; break; }
                                }
                                else    { i_file = i_rfile; break; }
                        }
                }
        }
        // A missing "folder" value, or a folder that does not exist, ends the run quietly; execute
        // still records the start and end times.
        if (i_file == null)
        {
                return;
        }
        if (!i_file.exists())
        {
                return;
        }
        // Each option is switched on only by its own value. Re-import is set to false explicitly
        // before its value is checked.
        pFlags_AddFiles i_flags = new pFlags_AddFiles(false);
        if (pBooleanUtil.convert(getValue("import.files.playlist.files")))
                i_flags.setImportPlaylistFiles(true);
        i_flags.setReImportFiles(false);
        if (pBooleanUtil.convert(getValue("import.files.imported")))
                i_flags.setReImportFiles(true);
        if (pBooleanUtil.convert(getValue("import.folders.pictures.only")))
                i_flags.setOnlyPictureFolders(true);
        // Each media list id can be switched off by a value named "disable.<id>".
        for (String i_lid : pMediaLibraryConstants.LISTIDS_FOR_MEDIAS)
                if (pBooleanUtil.convert(getValue("disable.".concat(i_lid))))
                        i_flags.disableListID(i_lid);
        if (pBooleanUtil.convert(getValue("import.videos.as.home.videos")))
                i_flags.setImportVideosAsHomeVideos(true);
        pMediaLibrary_FutureTask i_task = m_library.add(i_file, null, i_flags);
        try
        {
                // Import failures reach this point through get; they are traced and not rethrown.
                i_task.get();
        }
        catch (Exception ex)
        {
                if (pStaticTraceImpl.isErrorEnabled()) pStaticTraceImpl.error("Object","Failed to execute job: ",toString(),ex);
        }
                
}

public void delete()
{
        // Read-only jobs stay registered; any other job is removed from its owning manager.
        if (readonly())                 return;
        m_manager.removeRegisteredObject(this);
}

public String toJSONString()
{
        pJSONObjectBuilder      i_result = new pJSONObjectBuilder();
        append(i_result);
        return(i_result.toJSONString());
}

/**
 * Writes settings, schedule and status as JSON. "next" appears only once a run is scheduled (above
 * 0), and last start and end appear only after a first start, so last_end can be 0 while the first
 * run is still in progress.
 */
public void append(pJSONObjectBuilder p_builder)
{
        p_builder.addMember("id", getID());
        p_builder.addMember("display_name", getFullName());
        p_builder.addMember("description", getValue("description"));
        p_builder.addMember("folder", getFolder());
        p_builder.addMember("enabled", isEnabled());
        p_builder.addMember("readonly", readonly());
        p_builder.addMember("delete_enabled", getValue("delete.enabled"));
        p_builder.addMember("repeats", getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_REPEATS));
        p_builder.addMember("timer_ms", getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS));
        p_builder.addMember("delay_ms", getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS));
        p_builder.addMember("start_ms", getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_START_MS));
        long i_v = getNextExecution();
        if (i_v > 0L)   p_builder.addMember("next", i_v);
        i_v = getLastExecutionStart();
        if (i_v > 0L)
        {
                p_builder.addMember("last_start", i_v);
                p_builder.addMember("last_end", getLastExecutionEnd());
        }
        // Each extra value id is exported with dots replaced by underscores, so "a.b.c" becomes
        // "a_b_c".
        for (String i_id : TASK_VALUE_TECH_IDS)
                p_builder.addMember(i_id.replace('.', '_'), getValue(i_id));
        p_builder.addArray("ui_options");
        // "ui-options" is a comma-separated list. An entry "hr" becomes a plain "hr" array value.
        // Any other id becomes an object built from the values "ui-option.<id>.text",
        // ".description", ".radio", ".name" and ".value", with "ui-option.<id>" itself giving
        // "selected".
        String  i_options = pString.valueOf(getValue("ui-options"), null);
        if (pString.isValid(i_options))
        {
                int[]   i_data = pStringTrimTokenizer.nextSubstringData();
                // i_data is refilled for each token, and i_data[1] and i_data[2] are passed on as
                // the token's range within i_options, so no substring is created.
                while (pStringTrimTokenizer.nextSubstring(i_options, ',', i_data))
                if (pString.equals(i_options, i_data[1], i_data[2], "hr"))
                        p_builder.addArrayValue("hr");
                else
                {
                        p_builder.addArrayObject();
                        p_builder.addMember("id", i_options, i_data[1], i_data[2]);
                        p_builder.addMember("text", pString.valueOf(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".text", p_builder.getHelperStringBuilder()), true), ""));
                        p_builder.addMember("description", pString.valueOf(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".description", p_builder.getHelperStringBuilder()), true), ""));
                        // The conversion for "selected" is given true as its second argument and
                        // "radio" is given false, so these two fields are converted differently.
                        p_builder.addMember("selected", pBooleanUtil.convertXMLvalue(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], p_builder.getHelperStringBuilder())), true));
                        p_builder.addMember("radio", pBooleanUtil.convertXMLvalue(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".radio", p_builder.getHelperStringBuilder()), true), false));
                        p_builder.addMember("name", pString.valueOf(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".name", p_builder.getHelperStringBuilder()), true), ""));
                        p_builder.addMember("value", pString.valueOf(getValue(pCharSequenceUtil.concat("ui-option.", i_options, i_data[1], i_data[2], ".value", p_builder.getHelperStringBuilder()), true), ""));
                        p_builder.closeObject();
                }
        }
        p_builder.closeArray();
        p_builder.addMember("running", running());
}
} // pDefaultAutoAddFileJob

/**
 * Base for scheduled jobs: it holds the executor, the current task, the run timestamps and the
 * running flag, and subclasses supply runImpl.
 */
abstract class pJob extends pRegisteredObject implements pAutoAddFileJob
{
/**
 * Runnable with a cancel flag. The tasks created in update check this flag before each run,
 * because cancel() only sets the flag.
 */
public class pTimerTask implements Runnable
{
private boolean m_flag_cancelled = false;

public void cancel()
        { m_flag_cancelled = true; }

public boolean isCancelled()
        { return(m_flag_cancelled); }

public void run()
{
}
}; // pTimerTask

/**
 * stop() clears it during a run and execute sets it again before each run; runImpl code can poll
 * it to end early.
 */
protected final AtomicBoolean           i_continue = new AtomicBoolean(true);
private ScheduledExecutorService        m_timer;
/**
 * True only when update created the executor, so dispose shuts down only an executor this job made
 * itself.
 */
private boolean                         m_dispose_timer = false;
private pTimerTask                      m_task;
protected long                          m_last_start = 0L;
protected long                          m_last_end = 0L;
/**
 * Epoch millis of the next planned run, 0 until update schedules one.
 */
long                                    m_next = 0L;
private boolean                         m_flag_running = false;

public pJob(pRegisteredObjectManager p_manager, String p_id)
{
        super(p_manager, p_id);
        setComponentProperties(p_manager.getComponentProperties());
        setUserProperties(p_manager.getUserProperties());
}

public void dispose()
{
        // Cancelling first means any firing still pending does nothing once the job is disposed.
        cancel();
        if (m_dispose_timer && m_timer != null) { m_timer.shutdown(); m_timer = null; m_dispose_timer = false; }
        super.dispose();
}

public boolean running()
        { return(m_flag_running); }

protected void setRunning(boolean p_set)
        { m_flag_running = p_set; }

public long getNextExecution()
        { return(m_next); }

public long getLastExecutionStart()
        { return(m_last_start); }

public long getLastExecutionEnd()
        { return(m_last_end); }

/**
 * Cancels the current task first. When a different executor was set before, ownership is cleared,
 * so dispose will not shut down the executor handed in here.
 */
public void setTimer(ScheduledExecutorService p_timer)
{
        cancel();
        if (m_timer != p_timer && m_timer != null)
                { m_timer = null; m_dispose_timer = false; }
        m_timer = p_timer;
}

public boolean isEnabled()
        { return(pBooleanUtil.convert(getValue("enabled"))); }

public void setEnabled(boolean p_set)
{
        putValue("enabled", Boolean.toString(p_set));
}

public boolean isVisible()
        { return(pBooleanUtil.convert(getValue("visible"),true)); }

public boolean readonly()
        { return(false); }

public void cancel()
{
        // Acts only when both an executor and a task exist. The task is flagged rather than
        // removed from the executor, so later firings return at once.
        if (m_timer != null && m_task != null)
                { m_task.cancel(); m_task = null; }
}

/**
 * Reschedules from the current values. It cancels any task, creates and owns an executor if there
 * is none, then picks a mode from REPEATS: 1 runs after DELAY_MS and then every TIMER_MS, and 2
 * runs once at a START_MS time of day. Any other value schedules nothing. A disabled job drops its
 * executor reference.
 */
public void update()
{
        cancel();
        if (isEnabled())
        {
                if (m_timer == null)
                        { m_timer = Executors.newSingleThreadScheduledExecutor(new pThreadFactory(getValue("thread.name") + m_library.getName(), true)); m_dispose_timer = true; }
                switch(getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_REPEATS))
                {
                case 1:
                        m_task = new pTimerTask()
                                {
                                public void run()
                                        { if (!isCancelled()) execute(false); }
                                };
                        // Example: a delay of 60000 and a timer of 3600000 give a first run one
                        // minute from now, then one every hour; m_next records only that first
                        // run.
                        long i_delay = getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS);
                        m_next = System.currentTimeMillis() + i_delay;
                        m_timer.scheduleAtFixedRate(
                                          m_task
                                        , i_delay
                                        , getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS)
                                        , TimeUnit.MILLISECONDS
                                        );
                        if (pStaticTraceImpl.isInfoEnabled())
                                pStaticTraceImpl.info(
                                          "Object"
                                        , "Job '"
                                        , getName()
                                        , "' scheduled in: "
                                        , pString.toString(getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_DELAY_MS))
                                        , " ms, every "
                                        , pString.toString(getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_TIMER_MS))
                                        , " ms");
                        break;
                case 2:
                        // START_MS is treated as a time of day. If today's time has already
                        // passed, tomorrow's is used, so 02:00 requested at 10:00 is scheduled
                        // about 16 hours ahead. The task runs once and is not rescheduled here.
                        long i_time = getValue(pMediaLibraryConstants.PROP_LIBRARY_JOB_START_MS);
                        Calendar        i_next = pCalendarUtil.today(i_time);
                        if (i_next.getTimeInMillis() < System.currentTimeMillis())
                                i_next = pCalendarUtil.tomorrow(i_time);
                        m_task = new pTimerTask()
                                {
                                public void run()
                                        { if (!isCancelled()) execute(false); }
                                };
                        m_next = i_next.getTimeInMillis();
                        Date    i_date = new Date(i_next.getTimeInMillis());
                        m_timer.schedule(m_task, i_next.getTimeInMillis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                        if (pStaticTraceImpl.isInfoEnabled())
                                pStaticTraceImpl.info(
                                                  "Object"
                                                , "Job '"
                                                , getName()
                                                , "' scheduled at: "
                                                , i_date.toString());
                        break;
                }
        }
        else    m_timer = null;
}

public void run()
        { execute(false); }

protected abstract void runImpl(boolean p_user);

public void stop()
{
        // This only signals the run, which ends early only if runImpl checks i_continue; it uses
        // the same lock that execute uses for the running flag.
        synchronized(this)
        {
                if (running())
                        i_continue.set(false);
        }
}

/**
 * Returns false without running when a run is already in progress; the check and the set happen
 * under the job's lock, so two callers cannot both start. runImpl errors are printed rather than
 * thrown, and the finally clears the flag, so a failed run does not block later runs.
 */
public boolean execute(boolean p_user)
{
        synchronized(this)
        {
                if (running())
                {
                        if (pStaticTraceImpl.isWarningEnabled())
                                pStaticTraceImpl.warn("Object","This task is already running...");
                        return(false);
                }
                setRunning(true);
        }
        m_last_start = System.currentTimeMillis();
        try
        {
                try
                {
                        // Reset before each run so that a stop sent during an earlier run does not
                        // cut this one short.
                        i_continue.set(true);
                        runImpl(p_user);
                }
                catch (Throwable t)
                {
                        t.printStackTrace();
                }
        }
        finally
        {
                m_last_end = System.currentTimeMillis();
                synchronized (this)
                        { setRunning(false); }
        }
        return(true);
}
} // pJob

/**
 * Adds a folder setting kept as a path string in the "folder" value.
 */
private abstract class pFolderJob extends pJob
{
public pFolderJob(pRegisteredObjectManager p_manager, String p_id)
{
        super(p_manager, p_id);
}

/**
 * A relative path is resolved against the library folder, so "in/new" becomes <library
 * folder>/in/new. An absolute path is used as it is, and a missing or empty value gives null.
 */
public File getFolder()
{
        String  i_path = pString.valueOf(getValue("folder"),null);
        if (!pString.isValid(i_path))
                return(null);
        File    i_result = new File(i_path);
        if (!i_result.isAbsolute())
                i_result = new File(m_library.getFolder(), i_path);
        return(i_result);
}

public void setFolder(File p_folder)
{
        // Stored as an absolute path, which for a relative File means resolved against the process
        // working directory, so getFolder returns it without using the library folder.
        putValue("folder", p_folder.getAbsolutePath());
}
} // pFolderJob
}

}
