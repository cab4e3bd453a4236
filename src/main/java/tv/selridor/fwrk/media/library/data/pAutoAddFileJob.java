/*
 * Declares what a folder-import task offers: an id, visibility, an enabled flag, and calls to run
 * it synchronously, ask it to stop, reschedule it and delete it. Callers change the values first
 * and then call update, so that the new schedule takes effect.
 */
package tv.selridor.fwrk.media.library.data;

/**
 * A scheduled task of a library that imports the files of a folder. The library keeps its
 * tasks; a viewer lists, runs, stops, changes and deletes them.
 */
public interface pAutoAddFileJob {
    public String getID();

    /**
     * Hidden tasks are not offered to users.
     */
    public boolean isVisible();

    public boolean isEnabled();

    public void setEnabled(boolean p_set);

    /**
     * Runs the task now, in the calling thread.
     *
     * @return {@code false} when the task is already running.
     */
    public boolean execute(boolean p_user);

    /**
     * Asks a running task to stop.
     */
    public void stop();

    /**
     * Schedules the task again after its values changed.
     */
    public void update();

    public void delete();
}
