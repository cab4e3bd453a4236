/*
 * Extends ThreadPoolExecutor with bookkeeping for each task's life. execute() registers a task (an
 * optional id, the all list and the waiting list) before handing it to schedule(). beforeExecute()
 * moves it from waiting to running once any pause is over, and afterExecute() or a removal calls
 * forget() to drop every trace. Tasks are matched by identity throughout, so remove() needs the
 * very object that was executed. Pausing holds workers inside beforeExecute(), which is why a task
 * already taken from the queue can still be cancelled by cancelTaken().
 */
package tv.selridor.fwrk.concurrent.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import tv.selridor.ptools.util.pSimpleList;
import tv.selridor.ptools.util.pSimpleListListener;

/**
 * A thread pool that keeps its tasks in view: the list of all its tasks (waiting and running)
 * and the list of its waiting tasks, both observable; tasks can be given an id, found and removed
 * by it; the pool can be paused (no task starts) and resumed.
 */
public class pManagedThreadPoolExecutor extends ThreadPoolExecutor {
    /**
     * A list of tasks of the executor that tells its listeners about tasks added and removed.
     */
    static class pTaskList implements pSimpleList<Runnable> {
        /**
         * Every access synchronizes on this list.
         */
        private final ArrayList<Runnable> m_tasks = new ArrayList<Runnable>();

        /**
         * Copy-on-write, so listeners may be added or removed while a notification is running;
         * each notification loops over a snapshot.
         */
        private final CopyOnWriteArrayList<pSimpleListListener> m_listeners = new CopyOnWriteArrayList<pSimpleListListener>();

        void add(Runnable p_task) {
            synchronized (m_tasks) {
                m_tasks.add(p_task);
            }
            // Listeners are called after the lock is released. A listener that reads the list
            // cannot deadlock on it, but may already see later changes.
            for (pSimpleListListener i_listener : m_listeners) {
                i_listener.added(this, p_task);
            }
        }

        boolean remove(Runnable p_task) {
            synchronized (m_tasks) {
                // The lookup and removal sit in one lock, so two threads removing the same task
                // cannot both succeed. Only the successful one notifies.
                int i_index = indexOf(p_task);
                if (i_index < 0) {
                    return false;
                }
                m_tasks.remove(i_index);
            }
            for (pSimpleListListener i_listener : m_listeners) {
                i_listener.removed(this, p_task);
            }
            return true;
        }

        /**
         * The index of p_task itself (tasks are told apart by identity).
         */
        private int indexOf(Runnable p_task) {
            for (int i = 0; i < m_tasks.size(); i++) {
                if (m_tasks.get(i) == p_task) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Tells the listeners that the list will not change any more, and drops them.
         */
        void close() {
            for (pSimpleListListener i_listener : m_listeners) {
                i_listener.closed(this);
            }
            // Later add() and remove() calls still change the list, but no one is told.
            m_listeners.clear();
        }

        @Override
        public int size() {
            synchronized (m_tasks) {
                return m_tasks.size();
            }
        }

        @Override
        public Object[] getObjectList() {
            synchronized (m_tasks) {
                return m_tasks.toArray();
            }
        }

        @Override
        public List<Object> getObjectList(Comparator<? super Object> p_comparator) {
            // Sorts a fresh copy of a snapshot, so the list itself keeps its order.
            ArrayList<Object> i_result = new ArrayList<Object>(Arrays.asList(getObjectList()));
            if (p_comparator != null) {
                i_result.sort(p_comparator);
            }
            return i_result;
        }

        @Override
        public void addSimpleListListener(pSimpleListListener p_listener) {
            if (p_listener != null) {
                // addIfAbsent keeps a listener from being told twice about one change.
                m_listeners.addIfAbsent(p_listener);
            }
        }

        @Override
        public void removeSimpleListListener(pSimpleListListener p_listener) {
            m_listeners.remove(p_listener);
        }
    }

    private final String m_id;

    private final pTaskList m_list_all = new pTaskList();

    private final pTaskList m_list_waiting = new pTaskList();

    /**
     * Identity-based, like the task lists, and wrapped in a synchronized set because workers
     * change it concurrently.
     */
    private final Set<Runnable> m_executing = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Runnable, Boolean>()));

    /**
     * Together with m_ids, which maps back from task to id; both maps change only under the lock
     * of this one.
     */
    private final HashMap<String, Runnable> m_tasks_by_id = new HashMap<String, Runnable>();

    private final IdentityHashMap<Runnable, String> m_ids = new IdentityHashMap<Runnable, String>();

    private final ReentrantLock m_pause_lock = new ReentrantLock();

    private final Condition m_resumed = m_pause_lock.newCondition();

    /**
     * Read and written only while m_pause_lock is held.
     */
    private boolean m_paused;

    public pManagedThreadPoolExecutor(String p_id, int p_core_size, int p_max_size, long p_keep_alive, TimeUnit p_unit,
            BlockingQueue<Runnable> p_queue) {
        super(p_core_size, p_max_size, p_keep_alive, p_unit, p_queue);
        m_id = p_id;
    }

    /**
     * The id of the pool with its counts of waiting and running tasks.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + '(' + m_id + ")[" + m_list_waiting.size() + " waiting, " + m_executing.size()
                + " running]";
    }

    @Override
    public void execute(Runnable p_task) {
        // submit() calls execute(), so submitted FutureTasks are registered here too, without an
        // id.
        execute(p_task, null);
    }

    /**
     * Runs p_task, known by the id p_id (none when null) until it ends or is removed.
     */
    public void execute(Runnable p_task, String p_id) {
        synchronized (m_tasks_by_id) {
            if (p_id != null) {
                // Reusing an id points it to the new task. forget() of the older task then leaves
                // the newer mapping alone, thanks to the check it makes.
                m_tasks_by_id.put(p_id, p_task);
                m_ids.put(p_task, p_id);
            }
        }
        // Registration comes before schedule(), because a worker may run and finish the task
        // before schedule() returns. Registering afterwards would leave a finished task in the
        // lists.
        m_list_all.add(p_task);
        m_list_waiting.add(p_task);
        try {
            schedule(p_task);
        } catch (RejectedExecutionException ex) {
            // A rejected task is unregistered again before the caller sees the exception.
            forget(p_task);
            throw ex;
        }
    }

    /**
     * Hands the registered task p_task to the pool (a subclass may hold it back for a while).
     */
    protected void schedule(Runnable p_task) {
        // super.execute() is the ThreadPoolExecutor's, not this class's execute(Runnable), which
        // would register the task a second time.
        super.execute(p_task);
    }

    /**
     * Whether a task with the id p_id waits or runs.
     */
    public boolean contains(String p_id) {
        synchronized (m_tasks_by_id) {
            return (p_id != null) && m_tasks_by_id.containsKey(p_id);
        }
    }

    /**
     * Removes the waiting task with the id p_id (a running task goes on); returns whether one was
     * removed.
     */
    public boolean remove(String p_id) {
        Runnable i_task;
        synchronized (m_tasks_by_id) {
            // Only the lookup is locked, so the task may start before remove(i_task) runs, which
            // then returns false.
            i_task = (p_id != null) ? m_tasks_by_id.get(p_id) : null;
        }
        return (i_task != null) && remove(i_task);
    }

    /**
     * Removes the task p_task that has not started yet, wherever the pool holds it; a removed
     * Future is cancelled, so that its waiters go on.
     */
    @Override
    public boolean remove(Runnable p_task) {
        // The pool's own remove() sees only the queue. A task a worker has already taken, but
        // holds in beforeExecute() while paused, is found by cancelTaken() instead.
        return removeQueued(p_task) || cancelTaken(p_task);
    }

    /**
     * Removes p_task from the queue of the pool; returns whether it was there.
     */
    protected boolean removeQueued(Runnable p_task) {
        if (!super.remove(p_task)) {
            return false;
        }
        removed(p_task);
        return true;
    }

    /**
     * Cancels p_task, a Future that a worker took from the queue but did not start (it waits there
     * while the pool is paused): the worker then ends it without running it.
     */
    protected boolean cancelTaken(Runnable p_task) {
        // Only a Future can be told not to run; a plain Runnable taken by a worker will run.
        if (!(p_task instanceof Future)) {
            return false;
        }
        // beforeExecute() moves a task into m_executing under this same lock. The check here
        // therefore sees either a task that has started, or one that will start already cancelled.
        m_pause_lock.lock();
        try {
            if (m_executing.contains(p_task) || !m_list_waiting.remove(p_task)) {
                return false;
            }
            removed(p_task);
            return true;
        } finally {
            m_pause_lock.unlock();
        }
    }

    /**
     * Forgets p_task, taken out before it ran, and cancels it when it is a Future.
     */
    protected void removed(Runnable p_task) {
        // cancel(false) needs no interrupt, as the task has not started, and it releases threads
        // waiting on the Future.
        forget(p_task);
        if (p_task instanceof Future) {
            ((Future<?>) p_task).cancel(false);
        }
    }

    private void forget(Runnable p_task) {
        synchronized (m_tasks_by_id) {
            String i_id = m_ids.remove(p_task);
            // The id mapping is removed only while it still points to this task, so a newer task
            // that reused the id stays findable.
            if ((i_id != null) && (m_tasks_by_id.get(i_id) == p_task)) {
                m_tasks_by_id.remove(i_id);
            }
        }
        m_list_waiting.remove(p_task);
        m_list_all.remove(p_task);
    }

    /**
     * Waits while the pool is paused, then marks p_task as running.
     */
    @Override
    protected void beforeExecute(Thread p_thread, Runnable p_task) {
        super.beforeExecute(p_thread, p_task);
        m_pause_lock.lock();
        try {
            // Loops, since await() may return without a signal.
            while (m_paused) {
                m_resumed.await();
            }
        } catch (InterruptedException ex) {
            // The flag is set again because await() cleared it. The task still runs afterwards and
            // can check it, for example through pThread.isAborted().
            p_thread.interrupt();
        } finally {
            // Runs even after an interrupt, so every task reaching afterExecute() has been moved
            // to running.
            m_list_waiting.remove(p_task);
            m_executing.add(p_task);
            m_pause_lock.unlock();
        }
    }

    @Override
    protected void afterExecute(Runnable p_task, Throwable p_error) {
        super.afterExecute(p_task, p_error);
        m_executing.remove(p_task);
        // Removes the finished task from the lists and, when the id still points to it, from the
        // id map.
        forget(p_task);
    }

    /**
     * All the tasks of the pool, waiting or running, in the order they came.
     */
    public pSimpleList<Runnable> getAllList() {
        return m_list_all;
    }

    /**
     * The tasks of the pool that have not started yet.
     */
    public pSimpleList<Runnable> getWaitingList() {
        return m_list_waiting;
    }

    /**
     * Whether p_task is running now.
     */
    public boolean isExecuted(Runnable p_task) {
        return m_executing.contains(p_task);
    }

    /**
     * No task starts until resume() (running tasks go on).
     */
    public void pause() {
        m_pause_lock.lock();
        try {
            m_paused = true;
        } finally {
            m_pause_lock.unlock();
        }
    }

    public void resume() {
        m_pause_lock.lock();
        try {
            m_paused = false;
            // Wakes every worker waiting in beforeExecute(), not just one.
            m_resumed.signalAll();
        } finally {
            m_pause_lock.unlock();
        }
    }

    public boolean paused() {
        m_pause_lock.lock();
        try {
            return m_paused;
        } finally {
            m_pause_lock.unlock();
        }
    }

    /**
     * Lets the pool go: its lists are closed for their listeners, and a paused pool resumes so
     * that it can finish what shutdown() left it.
     */
    public void dispose() {
        // Resuming first lets workers held in beforeExecute() go on. The lists are closed
        // afterwards, and the pool itself is not shut down here.
        resume();
        m_list_waiting.close();
        m_list_all.close();
    }
}
