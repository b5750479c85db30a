/*
 * Keeps the watched file-store directories as a one-column table of FileStore rows, saved through
 * the FileStore DAO, and feeds the files found in them into the shared DataStoreFileList. A new
 * store is saved and then scanned on its own thread, where one StdfMonitor per store registers
 * directories and passes each found file to sendAddAction. That method records the path in
 * triedThisTime and queues addFile on the StdfBackgroundProcessor, which converts a CSV or adds
 * the file to the list. Removing a store is a queued priority action, and a database location
 * change reloads both stores and files.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.TreeMultimap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.tables.AbstractDataStoreBasedTableModel;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.qlc.dao.Dao;
import spry.qlc.dao.DaoSingletonManager;
import spry.qlc.model.FileStore;
import spry.qlc.utils.AwsS3Utils;
import spry.stdf.StdfFileFilter;
import spry.stdf.converter.FormatConverters;
import spry.stdf.converter.StdfMonitor;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.Pair;

/**
 * This class keeps a list of directories on the file system that hold STDF files. It keeps them in
 * the database, and has a table implementation for putting a list of data stores in a JTable
 * instance. It will also scan these directories for STDF files and keep a list of these files in an
 * internal list, which it can return to a LotInsertionTableModel instance to be placed in the
 * display window.
 *
 */
class DataStoreList extends AbstractDataStoreBasedTableModel<FileStore> {

    /**
     * Option names registered in NewOptionsManager; WATCH_FOR_CSV is read by addFile, which
     * chooses conversion, and by findFilesInStore, which sets the monitor filter.
     */
    public static final String PREGENERATE_STATS = "Pregenerate File Statistics";
    public static final String OLD_WATCH_FOR_CSV = "Convert File Store CSV to STDF";
    public static final String WATCH_FOR_CSV = "Convert File Store CSV and WAT to STDF";
    /**
     * Compared in the scan loop of findFilesInStore against the number of files sent from S3
     * listings.
     */
    private static final int MAX_ADDS = 100;

    /**
     * Row index in the table equals position in this list; it is read by the table methods and
     * changed from scan threads and background-processor actions, hence the synchronized wrapper.
     */
    private List<FileStore> dataStores = Collections.synchronizedList(new ArrayList<>());
    DataStoreFileList dataStoreFiles = DataStoreFileList.getInstance();
    /**
     * TreeMap without a comparator needs FileStore to be Comparable, as Collections.sort in
     * addStores also does.
     */
    Map<FileStore, StdfMonitor> monitors = Collections.synchronizedMap(new TreeMap<>()); //keyed to FileStore instance
    boolean keepRunning = true;
    StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();

    private Logger logger;

    /**
     * Canonical paths handed to sendAddAction, grouped by store; TreeMultimap keeps each path once
     * per store, so rescanning the same file adds no duplicate.
     */
    Multimap<FileStore, String> triedThisTime = Multimaps.synchronizedMultimap(TreeMultimap.create());

    /**
     * pair is <FileStore, File>
     */
    Consumer<Pair<FileStore, File>> addFile = pair -> {
        // Runs later on the background processor, so the store may have been removed since the
        // file was queued; such files are only logged.
        FileStore fs = pair.first;
        File f = pair.second;
        if (!dataStores.contains(fs)) {
            logger.info("Ignore " + f.getName() + " from missing data store ");
            return;
        }
        // Conversion or add failures are logged here and never reach whoever queued the action.
        try{
            if (NewOptionsManager.getInstance().optionIsTrue(WATCH_FOR_CSV)
                    && FileUtils.getOriginalExtension(f).equals("csv")) {
                makeStdfFromCsv(pair);
            } else {
                dataStoreFiles.addFile(f, fs);
            }
        } catch (Exception e) {
            logger.warning(e.toString());
        }
    };

    /**
     * Runs as a priority action on the background processor. The store leaves dataStores first, so
     * addFile calls still queued for it are ignored; then its monitor loop is ended and its
     * database row deleted.
     */
    private Consumer<FileStore> removeStoreOffline = ds -> {
        dataStores.remove(ds);
        StdfMonitor mon = monitors.remove(ds);
        if (mon != null) {
            mon.endLoop();
        }

        StdfFileManager.getInstance().getDaoManager().getFileStoreDao().delete(ds);
        // Called once the store is out of dataStores but before its seen paths are dropped, so it
        // gets the reduced store list together with the old paths.
        DataStoreFileList.getInstance().removeDeletedFiles(dataStores, triedThisTime);

        Collection c = triedThisTime.removeAll(ds);
        logger.fine(String.format("Removed %d values from seen list", c.size()));

        dataStoreFiles.reload();
        refreshStores();
        logger.info("Removed datastore " + ds);
        logCounts();
    };


    /**
     * Needs a DatabaseConnectionManager; without one only the options and column layout are set up
     * and no stores are loaded. SQL failures during setup are logged and the listener is still
     * registered.
     */
    DataStoreList(DaoSingletonManager daoManager) {
        logger = Logger.getLogger("spry.filemanager");

        NewOptionsManager.getInstance().createOption(PREGENERATE_STATS, false, null);
        NewOptionsManager.getInstance().createOption(WATCH_FOR_CSV, false, null);

        makeColumnLists();
        DatabaseConnectionManager dm = DatabaseConnectionManager.getInstance();
        if (dm != null) {
            Connection con = getConnection();
            try {
                StatSummaryTableModel ssb = new StatSummaryTableModel(true);
                ssb.makeColumnLists();
                ssb.saveToDb();
                try (Statement st = con.createStatement()) {
                    String s = DataFile.getTableCreate();
                    st.executeUpdate(s);

                    dataStoreFiles.removeDeletedStoreFiles(st); //drop files of stores that were deleted
                }
                // JDBC throws on commit() for an auto-commit connection, so it is only called when
                // auto-commit is off.
                if (!con.getAutoCommit()) {
                    con.commit();
                }

                DatabaseOutput view = new DatabaseOutput(con);
                reloadTable(view, daoManager);
                dataStoreFiles.removeDeletedFiles(dataStores, triedThisTime);
            } catch (SQLException se) {
                logger.warning(se.toString());
            }
            // On a LOCATION change the DAOs are re-initialized before reloadTable, so the store
            // list is read from the new database rather than the old one.
            DatabaseConnectionManager.getInstance().addDbChangeListener(pce -> {
                if (pce.getKey().equals(DatabaseConnectionManager.LOCATION)) {
                    Connection c = getConnection();
                    DatabaseOutput view = new DatabaseOutput(c);
                    StdfFileManager.getInstance().initializeDaos();
                    reloadTable(view, StdfFileManager.getInstance().getDaoManager());
                    dataStoreFiles.reload();
                    refreshStores();
                }
            });
        } else {
            logger.info("Could not connecton manager in DataStoreList");
        }
    }

    /**
     * Creates the FileStore table if needed and replaces the list contents with every stored row,
     * in the order the DAO returns them; column repair errors are logged, not thrown.
     */
    private void reloadTable(DatabaseOutput view, DaoSingletonManager daoManager) {
        Dao<FileStore> dao = daoManager.getFileStoreDao();
        dao.createTable();
        dataStores.clear();
        dataStores.addAll(dao.getAll());

        Set<String> tables = new TreeSet<String>();
        tables.add("datastore");
        tables.add("datastorefile");
        tables.add("read_success");
        tables.add("test_result_table");
        try {
            view.addMissingColumns(tables, "datastorefile", null);
        } catch (SQLException se) {
            logger.warning(se.toString());
        }
    }

    @Override
    protected FileStore getValue(int row, int column) {
        return dataStores.get(row);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    protected void setValue(Object value, int row, int column) {
        if (column == 0 && value != null ) {
            addStores(ImmutableList.of(new File((String) value)));
        }
    }

    @Override
    public int getKeyColumnCount() {
        return 1;
    }

    @Override
    public FileStore getRowUnit(int row) {
        logger.info("row unit for " + row + " is " + dataStores.get(row));
        return dataStores.get(row);
    }

    public int getRowCount() {
        return dataStores.size();
    }

    @Override
    protected void makeColumnLists(){
        columnNames = new String[1];
        columnNames[0] = "DataStore";

        columnTypes = new Class[1];
        columnTypes[0] = FileStore.class;
    }


    public LotInsertionTableModel getFileTableModel() {
        return dataStoreFiles.getFileTableModel();
    }

    private void refreshStores() {
        fireTableDataChanged();
    }


    /**
     * Each File becomes a FileStore; one equal to an existing store is skipped. The list is
     * re-sorted after each add, so row order follows FileStore ordering, not insertion order.
     * Scanning runs on a new thread so the caller is not blocked, and the table is refreshed once
     * at the end even if nothing was added.
     */
    void addStores(List<File> stores) {
        for (File f : stores){
            FileStore ds = new FileStore(f);
            if (! dataStores.contains(ds)) {
                dataStores.add(ds);
                Collections.sort(dataStores);
                StdfFileManager.getInstance().getDaoManager().getFileStoreDao().save(ds);

                new Thread(() -> findFilesInStore(ds, addFile)).start();
                try {
                    logger.info("add data store " + f.getCanonicalPath());
                } catch (IOException e) {
                    logger.warning(e.toString());
                }
            }
        }
        refreshStores();
    }

    /**
     * Negative or past-end rows are ignored; the store is looked up now, but removal happens later
     * on the background processor.
     */
    public void removeStore(Integer row) {
        if (row < 0 || row >= dataStores.size()) {
            return;
        }
        sbp.addPriorityAction(dataStores.get(row), removeStoreOffline);
    }

    /**
     * Scans on the calling thread, one store after another, reusing existing monitors.
     */
    public void addNewFilesInAllStores() {
        for (FileStore ds : dataStores) {
            findFilesInStore(ds, addFile);
        }
    }

    /**
     * Synchronized, so scans of different stores run one at a time. Any Throwable is printed and
     * not rethrown.
     */
    private synchronized void findFilesInStore(FileStore ds, Consumer<Pair<FileStore,File>> action) {
        try {
            if (ds == null || action == null) {
                return;
            }
            logger.fine("Read store " + ds);

            StdfMonitor monitor;

            if (monitors.containsKey(ds)) {
                monitor = monitors.get(ds);
            } else {
                // The add callback registers new directories with this monitor and sends files to
                // sendAddAction; the delete callback reports removed paths to DataStoreFileList.
                monitor = new StdfMonitor(ds.getStore().toPath(),
                        (path) -> {
                            File pathFile = path.toFile();
                            if (pathFile.isDirectory()) {
                                addDirMonitor(pathFile, ds);
                            } else {
                                sendAddAction(pathFile.getAbsoluteFile(), ds, action);
                            }
                            return false;
                        },
                        null,
                        (path) -> {
                            DataStoreFileList.getInstance().addDelete(path.toFile());
                        });

                // Stored before the thread starts, so addDirMonitor, called from the monitor's
                // callback, always finds it.
                monitors.put(ds, monitor);
                Thread thread = new Thread(() -> {
                    monitor.run();
                });
                thread.start();
            }


            ArrayDeque<File> startDirs = new ArrayDeque<>();
            startDirs.add(ds.getStore());

            //let the monitor pick up CSV files as well
            if (NewOptionsManager.getInstance().optionIsTrue(WATCH_FOR_CSV)) {
                StdfFileFilter filter = new StdfFileFilter();
                filter.setIncludeCsv(true);
                monitor.setFilter(filter);
            }

            int added = 0;
            while (startDirs.size() > 0 && added <= MAX_ADDS) {
                File d = startDirs.removeFirst();
                // A path that does not exist locally but is an S3 path is listed from its bucket;
                // files that checkFileInStore rejects against the already-known list are skipped,
                // and a failure on one file is logged without stopping the rest.
                if (!d.exists() && DataStoreFactory.isS3Path(d)) {
                    //if s3 path
                    Map<String, File> alreadyHaveFileList = dataStoreFiles.getAlreadyHaveFileList();
                    for (File f : AwsS3Utils.getFilesInBucket(d)) {
                        try {
                            if (ds.checkFileInStore(f, alreadyHaveFileList)) {
                                sendAddAction(f, ds, action);
                                ++added;
                            }
                        } catch (Throwable ex) {
                            logger.warning("Possible problem with " + f.getName() + ": " + ex.toString());
                        }
                    }
                }
                //lets not worry about watching s3 currently.
                if (d.isDirectory() && !monitor.watchingPath(d.getAbsoluteFile().toPath())) {
                    monitor.registerDir(d.getAbsoluteFile().toPath());
                }
            }
            logger.fine("Finished trying " + ds);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Registers dir with the monitor of ds unless it is already watched.
     */
    private void addDirMonitor(File dir, FileStore ds) {
        // Logs and returns when the store has no monitor, for example after removeStoreOffline
        // took it out.
        StdfMonitor mon = monitors.get(ds);
        if (mon == null) {
            logger.info("Unexpected missing monitor for " + ds);
            return;
        }
        if (! mon.watchingPath(dir.getAbsoluteFile().toPath())) {
            mon.registerDir(dir.getAbsoluteFile().toPath());
        }
    }

    /**
     * Converts into a generated_stdf folder beside the CSV, using the converter chosen by the
     * file's original extension. If no DataFile comes back, either because the pair or its first
     * element is null, the source is marked ignored. On success it is renamed in place, e.g.
     * lot1.csv becomes lot1.csv_processed; a failed move is logged and the source stays.
     */
    private void makeStdfFromCsv(Pair<FileStore,File> p) {
        File f = p.second;
        File generatedDir = new File(f.getParent(), "generated_stdf");
        if (!generatedDir.exists()) {
            generatedDir.mkdir();
        }
        logger.info("Generate dir is " + generatedDir.getAbsolutePath());
        Pair<DataFile, Exception> pair = FormatConverters.getInstance()
                .getConverter(FileUtils.getOriginalExtension(f)).apply(f, generatedDir);
        DataFile stdF = null;
        if (pair != null) {
            stdF = pair.first;
        }
        if (stdF == null) {
            dataStoreFiles.setIgnoreFile(f);
            return;
        }
        logger.info("Need to make stdf from " + f.getAbsolutePath() + " here");
        logger.info("Made " + stdF.getSourceFile().getAbsolutePath());
        {
            File processedFile = new File(f.getParent(), f.getName() + "_processed");
            try {
                Files.move(f, processedFile);
                logger.info("Moved " + f.getAbsolutePath() + " to " + processedFile.getAbsolutePath());
            } catch (IOException ie) {
                logger.warning(ie.toString());
            }
        }
    }

    private void sendAddAction(File f, FileStore ds, Consumer<Pair<FileStore,File>> action) {
        logger.info("Add " + f);
        try {
            // The path is recorded before queuing; if the canonical path cannot be resolved,
            // nothing is recorded or queued.
            triedThisTime.put(ds, f.getCanonicalPath());
            Pair<FileStore,File> pair = new Pair<>(ds, f);
            sbp.addAction(pair, action);
        } catch (IOException e) {
            logger.warning(e.toString());
        }
    }

    void logCounts() {
    }

    /**
     * Reloads only the file list; the store rows are left as they are.
     */
    public void reload() {
        dataStoreFiles.reload();
    }

    /**
     * Fetched on every call because the current connection changes when the database location
     * changes.
     */
    private Connection getConnection() {
        return DatabaseConnectionManager.getInstance().getCurrentConnection();
    }
}
