/*
 * Declares a task whose sequencing identifier groups it with tasks that must run one at a time.
 */
package tv.selridor.ptools.data;

/**
 * A task that carries a sequencing identifier: tasks with the same one are run one after the
 * other. Null when the task may run with any other.
 */
public interface pHasSequencingID {
    public String getSequencingID();
}
