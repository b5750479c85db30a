/*
 * Pairs a file with the data store it was found in; both are fixed when the object is built.
 */
package spry.qlc.model;

import java.io.File;

/**
 * A file found in a data store.
 */
public class FileStoreFile {
    private final FileStore fileStore;
    private final File file;

    public FileStoreFile(FileStore fileStore, File file) {
        this.fileStore = fileStore;
        this.file = file;
    }

    public FileStore getFileStore() {
        return fileStore;
    }

    public File getFile() {
        return file;
    }
}
