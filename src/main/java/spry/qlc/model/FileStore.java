package spry.qlc.model;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A data store: a folder whose STDF files are shown on the dashboard. Equal by canonical path.
 */
public class FileStore implements Comparable<FileStore> {
    private final File store;
    private final String path;

    public FileStore(File store) {
        this.store = store;
        this.path = canonical(store);
    }

    public File getStore() {
        return store;
    }

    /**
     * @return true if the file is not among those already read (keyed by canonical path)
     */
    public boolean checkFileInStore(File f, Map<String, File> alreadyHave) {
        return !alreadyHave.containsKey(canonical(f));
    }

    public static String canonical(File f) {
        try {
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    @Override
    public int compareTo(FileStore o) {
        return path.compareTo(o.path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FileStore && path.equals(((FileStore) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
