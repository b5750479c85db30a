/*
 * Runs queued work and a periodic scan on one worker thread started by runInBackground. addAction
 * and addPriorityAction queue a target with the action to apply to it and wake the worker;
 * priority items are taken first, and adding one drops queued normal items for the same target.
 * When both queues are empty, the worker tells listeners once that work finished, scans for new
 * files, runs reports through ReportRunner and waits up to 2 or 5 seconds unless woken. init must
 * be called before the first idle pass, which uses dataStoreList.
 */
package spry.filemanager;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.logging.Logger;

class StdfBackgroundProcessor {

  private static Vector<Long> keys = new Vector<Long>();

  static {
    keys.add(Long.valueOf(553614283));
  }

  List<DataStoreAction<?>> actionList = Collections.synchronizedList(Lists.newArrayList());
  List<DataStoreAction<?>> priorityActionList = Collections.synchronizedList(Lists.newArrayList());
  private DataStoreList dataStoreList;
  List<BackgroundTaskListener> listeners = new ArrayList<BackgroundTaskListener>();
  Logger log = Logger.getLogger("spry.filemanager");
  private static StdfBackgroundProcessor instance = new StdfBackgroundProcessor();
  /**
   * Volatile so the worker sees a change made from another thread; while true the worker runs
   * nothing.
   */
  private volatile boolean waitForUserAction = false;

  public static StdfBackgroundProcessor getInstance() {
    return instance;
  }

  private StdfBackgroundProcessor() {
  }

  /**
   * Synchronized so notify holds the monitor the worker waits on.
   */
  public synchronized <T> void addAction(T target, Consumer<T> act) {
    DataStoreAction<T> a = new DataStoreAction<T>();
    a.target = target;
    a.action = act;
    actionList.add(a);
    log.info("Added " + target + " to list");
    notify();
    log.fine("Notified");
  }


  public synchronized <T> void addPriorityAction(T target, Consumer<T> act) {
    DataStoreAction<T> a = new DataStoreAction<T>();
    a.target = target;
    a.action = act;
    priorityActionList.add(a);
    try {
      ArrayList<DataStoreAction<?>> newArrayList = Lists.newArrayList();
      actionList.forEach(oldAction -> {
        // Drops queued items whose target is this same object, or an array whose first element
        // equals it, since the priority copy will run first.
        if (oldAction.target != null &&
                (oldAction.target == target
                        || oldAction.target.getClass().isArray()
                        && ((Object[]) oldAction.target)[0].equals(target))) {
          log.info("Remove from queue " + oldAction.target);
        } else {
          newArrayList.add(oldAction);
        }
      });
      actionList = newArrayList;
    } catch (Throwable t) {
      t.printStackTrace();
    }
    notify();
    log.fine("Notified in priority");
  }

  public void init(DataStoreList dataStoreList) {
    this.dataStoreList = dataStoreList;
  }

  public void setWaitForUserAction(boolean fl) {
    this.waitForUserAction = fl;
  }

  public void addListener(BackgroundTaskListener lis) {
    this.listeners.add(lis);
  }

  public void stop() {
    // we just go until the app exits.
  }

  public void start() {
  }

  /**
   * Start a thread that runs queued actions and periodically looks for new files and reports to make.
   */
  public void runInBackground() {
    Runnable run = () -> {
      // Set to 1 after an action runs so the next idle pass notifies listeners and waits only 2
      // seconds instead of 5.
      int notifiesSinceWait = 0;
      ReportRunner rr = ReportRunner.getReportRunner();
      ActivationState activation = new ActivationState();
      while (activation.keepRunning) {
        try {
        	if (waitForUserAction) {
        		log.info("WaitForUserAction");
						try {
							Thread.sleep(15000);
						} catch (InterruptedException e1) {
							continue;
						}
        		continue;
        	}

          DataStoreAction a = null;
          // Takes from the priority queue first, under the lock that add methods hold.
          synchronized (this) {
            if (priorityActionList.size() > 0) {
              a = priorityActionList.remove(0);
            } else if (actionList.size() > 0) {
              a = actionList.remove(0);
            }
          }
          if (a != null) {
            try {
              log.fine("Starting " + a.target);
              a.action.accept(a.target);
              notifiesSinceWait = 1;
              log.info("Finished " + a.target + ", " + (priorityActionList.size() + actionList.size())
                      + " actions remain in list");
            } catch (Throwable t) {
              t.printStackTrace();
              // A failed action is logged and the loop goes on to the next one without changing
              // notifiesSinceWait.
              continue;
            }
          } else {
            try {
              if (notifiesSinceWait != 0) {
                listeners.forEach(li -> {
                  log.fine("Notifying for updates");
                  li.notifyUpdatesAreFinished();
                });
                notifiesSinceWait = 0;
              }
              if (activation.keepRunning) {
                // pick up new files and generate any pending reports
                dataStoreList.addNewFilesInAllStores();
                // Listeners are notified again only when this pass wrote at least one report.
                int made = rr.runReports(dataStoreList.getFileTableModel());
                listeners.forEach(li -> {
                  if (made > 0) li.notifyUpdatesAreFinished();
                });
              }
            } catch (Throwable t) {
              t.printStackTrace();
            }
            synchronized (this) {
              // Rechecks the queues under the lock, so an action added during the scan is run at
              // once instead of after the timeout.
              if (actionList.isEmpty() && priorityActionList.isEmpty()) {
                try {
                  if (notifiesSinceWait != 0) {
                    wait(2000);
                  } else {
                    wait(5000);
                  }
                } catch (InterruptedException ie) {
                  // notified, not an error
                  log.fine("Hit ie");
                }
                log.fine("Finished wait loop");
              }
            }
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    };
    Thread t = new Thread(run);
    t.start();
  }

  private class ActivationState {
    /**
     * Nothing shown sets this false, so the loop runs until the application exits.
     */
    boolean keepRunning = true;
  }


}
