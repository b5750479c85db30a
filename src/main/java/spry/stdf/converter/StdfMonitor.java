/*
 * Watches folders with a java.nio WatchService and turns their events into calls on the three
 * callbacks. registerDir watches a folder and hands its current entries to addFunction. run then
 * polls every half second, routes events through handle, and passes each file in pending to
 * addFunction once its last event is at least QUIET_MILLIS old. New subfolders are only handed to
 * addFunction; they are watched only if something calls registerDir for them. endLoop stops the
 * loop from another thread by clearing keepRunning and closing the service.
 */
package spry.stdf.converter;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;

import spry.stdf.StdfFileFilter;

/**
 * Watches the folders of a data store. Folders and accepted files that appear are handed to the add
 * function once they have stopped changing for a second; deleted paths go to the delete consumer.
 */
public class StdfMonitor {
    private static final long QUIET_MILLIS = 1000;
    private final Logger logger = Logger.getLogger("spry.stdf");
    private final Path root;
    private final Function<Path, Boolean> addFunction;
    private final Function<Path, Boolean> modifyFunction;
    private final Consumer<Path> deleteConsumer;
    /**
     * Maps each key to its folder, because events carry paths relative to the watched folder.
     */
    private final Map<WatchKey, Path> watched = new ConcurrentHashMap<>();
    /**
     * Maps each file still being written to the time of its last create or modify event.
     */
    private final Map<Path, Long> pending = new ConcurrentHashMap<>();
    private volatile FileFilter filter = new StdfFileFilter();
    private volatile boolean keepRunning = true;
    /**
     * Stays null if the service could not be created; registerDir and run then do nothing.
     */
    private WatchService watcher;

    /**
     * @param modifyFunction is handed files that change after they were handed on; may be null
     */
    public StdfMonitor(Path root, Function<Path, Boolean> addFunction, Function<Path, Boolean> modifyFunction,
            Consumer<Path> deleteConsumer) {
        this.root = root;
        this.addFunction = addFunction;
        this.modifyFunction = modifyFunction;
        this.deleteConsumer = deleteConsumer;
        try {
            watcher = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            logger.warning("Cannot watch " + root + ": " + e);
        }
    }

    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    public boolean watchingPath(Path dir) {
        // containsValue scans every watched folder.
        return watched.containsValue(dir);
    }

    /**
     * Watches the folder, and hands on the folders and accepted files already in it.
     */
    public void registerDir(Path dir) {
        if (watcher == null || watchingPath(dir)) {
            return;
        }
        try {
            watched.put(dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY), dir);
        } catch (IOException | ClosedWatchServiceException e) {
            logger.warning("Cannot watch " + dir + ": " + e);
            return;
        }
        File[] entries = dir.toFile().listFiles();
        if (entries != null) {
            for (File f : entries) {
                // Entries already present are handed on at once, with no quiet wait.
                if (f.isDirectory() || filter.accept(f)) {
                    addFunction.apply(f.toPath());
                }
            }
        }
    }

    /**
     * Hands on the changes in the watched folders until endLoop is called.
     */
    public void run() {
        while (keepRunning && watcher != null) {
            try {
                // Polling at half the quiet time means a file is handed on within about 1.5
                // seconds of its last event.
                WatchKey key = watcher.poll(QUIET_MILLIS / 2, TimeUnit.MILLISECONDS);
                if (key != null) {
                    Path dir = watched.get(key);
                    for (WatchEvent<?> event : key.pollEvents()) {
                        // Overflow events are skipped, so changes lost to an overflow are not
                        // picked up. dir is null for a key that has already been removed.
                        if (dir != null && event.kind() != StandardWatchEventKinds.OVERFLOW) {
                            handle(event.kind(), dir.resolve((Path) event.context()));
                        }
                    }
                    // A false reset means the folder can no longer be watched, for example because
                    // it was deleted; dropping the key makes watchingPath false for it.
                    if (!key.reset()) {
                        watched.remove(key);
                    }
                }
                handOnQuietFiles();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                break;
            }
        }
        logger.fine("Stopped watching " + root);
    }

    private void handle(WatchEvent.Kind<?> kind, Path path) {
        if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
            // Removing the file from pending means a file deleted while still being written is
            // never handed to addFunction. Deletes come first because a deleted path can no longer
            // be tested for being a folder.
            pending.remove(path);
            deleteConsumer.accept(path);
        } else if (path.toFile().isDirectory()) {
            if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                addFunction.apply(path);
            }
        } else if (kind == StandardWatchEventKinds.ENTRY_CREATE || pending.containsKey(path)) {
            pending.put(path, System.currentTimeMillis());
        } else if (modifyFunction != null && filter.accept(path.toFile())) {
            modifyFunction.apply(path);
        }
    }

    private void handOnQuietFiles() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<Path, Long>> it = pending.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Path, Long> e = it.next();
            // For example, a last event at t=1000 is handed on at the first check at or after
            // t=2000.
            if (now - e.getValue() >= QUIET_MILLIS) {
                it.remove();
                // The filter used is the one current at hand-on time, which setFilter may have
                // changed since the event.
                if (filter.accept(e.getKey().toFile())) {
                    addFunction.apply(e.getKey());
                }
            }
        }
    }

    public void endLoop() {
        keepRunning = false;
        try {
            if (watcher != null) {
                watcher.close();
            }
        } catch (IOException e) {
            logger.warning(e.toString());
        }
    }
}
