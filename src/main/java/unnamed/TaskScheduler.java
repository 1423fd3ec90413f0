/*
 * Runs timed callbacks on one background thread. schedule stores one entry per target and id and
 * starts the thread if none is running. run checks all entries under a shared lock at least every
 * 100 ms, or sooner when notified, and calls onIdle on each expired entry. When the last ordinary
 * task is removed, the scheduler schedules itself for 5 seconds. Its onIdle then clears instance
 * if nothing else was added, which ends the thread, and a later schedule starts a new one.
 */
package unnamed;

public class TaskScheduler implements Focusable, Runnable {

  private static TaskScheduler instance;
  private static TimedEntry[] tasks = new TimedEntry[5];
  private static final Object lock = new Object();

  private TaskScheduler() {
    instance = this;
    new Thread(this).start();
  }

  public static void unschedule(Focusable target, int id) {
    synchronized (lock) {
      int slot = indexOf(target, id);
      if (slot > -1) {
        tasks[slot] = null;
        if (!(target instanceof TaskScheduler)) {
          int i = 0;
          while (i < tasks.length) {
            if (tasks[i] != null)
              return;
            i++;
          }
          // The self-entry is not persistent, and the instanceof check above stops its removal
          // from scheduling it again.
          schedule(instance, 0, null, 5000, false);
          return;
        }
      }
      return;
    }
  }

  public static void schedule(Focusable target, int id, Object payload, int ttl, boolean persistent) {
    TimedEntry entry = new TimedEntry(target, id, payload, ttl, persistent);
    synchronized (lock) {
      int slot = indexOf(target, id);
      if (slot == -1) {
        for (int i = 0; i < tasks.length; i++)
          if (tasks[i] == null) {
            slot = i;
            break;
          }

        if (slot == -1) {
          // When every slot is taken, the array grows by 5 and the entry goes into the first new
          // slot.
          TimedEntry grown[] = new TimedEntry[tasks.length + 5];
          for (int i = tasks.length - 1; i > -1; i--)
            grown[i] = tasks[i];

          slot = tasks.length;
          tasks = grown;
        }
      }
      tasks[slot] = entry;
      if (instance == null)
        new TaskScheduler();
      lock.notifyAll();
    }
  }

  public void onIdle(int type, Object payload) {
    boolean nullTasks = true;
    synchronized (lock) {
      for (int i = 0; i < tasks.length; i++)
        if (tasks[i] != null && !(tasks[i].target instanceof TaskScheduler))
          nullTasks = false;

    }
    if (nullTasks)
      instance = null;
  }

  public void run() {
    do {
      if (instance != this)
        break;
      synchronized (lock) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < tasks.length; i++) {
          TimedEntry entry = tasks[i];
          // Callbacks run while lock is held, so a slow onIdle delays all others. Persistent
          // entries restart their ttl from when the callback returns.
          if (entry != null && entry.expiresAt < now) {
            entry.target.onIdle(entry.type, entry.payload);
            if (!entry.persistent)
              unschedule(entry.target, entry.type);
            else
              entry.expiresAt = System.currentTimeMillis() + entry.ttl;
          }
        }

        try {
          lock.wait(100L);
        }
        catch (InterruptedException e) { }
      }
    } while (true);
  }

  private static int indexOf(Focusable target, int id) {
    synchronized (lock) {
      for (int i = 0; i < tasks.length; i++) {
        TimedEntry entry = tasks[i];
        if ((entry != null) && (target.equals(entry.target)) && (id == entry.type))
          return i;
      }

      return -1;
    }
  }
}
