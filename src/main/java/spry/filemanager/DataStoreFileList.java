package spry.filemanager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseUtils;
import spry.qlc.dao.FileStoreFileDao;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;
import spry.util.NewOptionsManager;

/**
 * The files of all data stores, and the dashboard's table of their lot insertions.
 */
class DataStoreFileList {
    static final String REMOVE_DELETED = "Remove Deleted Files From Dashboard";
    private static DataStoreFileList instance;
    private final Logger logger = Logger.getLogger("spry.filemanager");
    private final LotInsertionTableModel fileTableModel = new LotInsertionTableModel();
    private final FileStoreFileDao fileDao = new FileStoreFileDao();
    private final Set<String> ignoreFiles = ConcurrentHashMap.newKeySet();

    static synchronized DataStoreFileList getInstance() {
        if (instance == null) {
            instance = new DataStoreFileList();
        }
        return instance;
    }

    private DataStoreFileList() {
        createTables();
        DatabaseConnectionManager.getInstance().addDbChangeListener(pce -> createTables());
        fileTableModel.reload();
    }

    /**
     * Makes the tables that the data store SQL refers to, in the database in use.
     */
    private void createTables() {
        fileDao.createTable();
        fileTableModel.createTable();
        new StatSummaryTableModel(true).createTable();
    }

    LotInsertionTableModel getFileTableModel() {
        return fileTableModel;
    }

    /**
     * Reads a file of the store that is not known yet, and shows its lot insertions.
     */
    void addFile(File f, FileStore fs) {
        if (ignoreFiles.contains(FileStore.canonical(f))) {
            return;
        }
        if (!StdfFileManager.getInstance().getDaoManager().getFileStoreFileDao().save(new FileStoreFile(fs, f))) {
            logger.fine("Already have " + f);
            return;
        }
        DBStdfScan.readInSubProcess(ImmutableList.of(f));
        reload();
    }

    /**
     * Forgets the files of stores that are no longer listed, and, when the option is on, the files no longer on disk.
     */
    void removeDeletedFiles(List<FileStore> stores, Multimap<FileStore, String> triedThisTime) {
        boolean removeMissing = NewOptionsManager.getInstance().optionIsTrue(REMOVE_DELETED);
        for (FileStoreFile fsf : fileDao.getAll()) {
            if (!stores.contains(fsf.getFileStore()) || removeMissing && !fsf.getFile().exists()) {
                fileTableModel.deleteInDb(fsf.getFile());
                triedThisTime.remove(fsf.getFileStore(), FileStore.canonical(fsf.getFile()));
            }
        }
    }

    /**
     * Drops the files, and their rows, of stores that were deleted.
     */
    void removeDeletedStoreFiles(Statement st) throws SQLException {
        if (DatabaseUtils.tableExists("datastore")) {
            st.executeUpdate("delete from datastorefile where datastore not in (select datastore from datastore)");
            st.executeUpdate("delete from lotinsertiontablemodel where \"Containing File\" not in"
                    + " (select datastorefile from datastorefile)");
        }
    }

    void reload() {
        fileTableModel.reload();
    }

    /**
     * @return the files already read, by canonical path
     */
    Map<String, File> getAlreadyHaveFileList() {
        Map<String, File> have = new TreeMap<>();
        fileDao.getAll().forEach(fsf -> have.put(FileStore.canonical(fsf.getFile()), fsf.getFile()));
        return have;
    }

    /**
     * A file was deleted from disk: drops its rows when the option is on.
     */
    void addDelete(File f) {
        if (NewOptionsManager.getInstance().optionIsTrue(REMOVE_DELETED)) {
            fileTableModel.deleteInDb(f);
            reload();
        }
    }

    /**
     * The file is not to be read, e.g. a CSV file that could not be converted.
     */
    void setIgnoreFile(File f) {
        ignoreFiles.add(FileStore.canonical(f));
    }
}
