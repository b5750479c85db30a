/*
 * Checks that options are kept in user preferences across JVMs, using OptionProbe run through
 * RemoteProcessRunner. A second test checks that the database location option moves the shared
 * manager's data stores to a PostgreSQL server and back. The PostgreSQL test is skipped unless
 * QC_TEST_POSTGRES_URL is set.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import spry.TestStdf;
import spry.output.DatabaseConnectionManager;
import spry.qlc.model.FileStore;
import spry.util.NewOptionsManager;
import spry.util.RemoteProcessRunner;

/**
 * Options that last across runs, and the database setting.
 */
class SettingsJobsTest {

    /** Run in a new JVM: exits 0 when the option named by its argument is set. */
    public static class OptionProbe {
        public static void main(String[] args) {
            // The exit status carries the answer, 0 when set and 1 otherwise, and runRemoteProcess
            // turns it into true or false.
            System.exit(NewOptionsManager.getInstance().optionIsTrue(args[0]) ? 0 : 1);
        }
    }

    @Test
    void anOptionSetInOneRunIsSetInTheNext() throws Exception {
        NewOptionsManager options = NewOptionsManager.getInstance();
        try {
            // Set before the child starts; the child shares user.home through RemoteProcessRunner
            // and reads the option from the same preferences.
            options.setOption(AnalysisDashboard.USE_FILE_DASHBOARD, true);
            assertTrue(RemoteProcessRunner.runRemoteProcess(OptionProbe.class.getName(),
                    ImmutableList.of(AnalysisDashboard.USE_FILE_DASHBOARD), Logger.getLogger("test")));
        } finally {
            // Cleared in finally, so the second run below must see the option off.
            options.setOption(AnalysisDashboard.USE_FILE_DASHBOARD, false);
        }
        assertFalse(RemoteProcessRunner.runRemoteProcess(OptionProbe.class.getName(),
                ImmutableList.of(AnalysisDashboard.USE_FILE_DASHBOARD), Logger.getLogger("test")));
    }

    /**
     * True when any row of the store list equals a FileStore of the folder.
     */
    static boolean lists(DataStoreList stores, File store) {
        for (int r = 0; r < stores.getRowCount(); r++) {
            if (stores.getRowUnit(r).equals(new FileStore(store))) {
                return true;
            }
        }
        return false;
    }

    /** Needs a PostgreSQL server: .ci/run starts one and names it in QC_TEST_POSTGRES_URL. */
    @Test
    void storesAreKeptInPostgresWhenTheSettingPointsThere() throws Exception {
        String url = System.getenv("QC_TEST_POSTGRES_URL");
        assumeTrue(url != null, "no PostgreSQL server");
        StdfFileManager manager = StdfFileManager.getInstance();
        // nanoTime gives a new store folder each run.
        File store = new File("target/stores/pg" + System.nanoTime()).getAbsoluteFile();
        TestStdf.make(new File(store, "pg.stdf"), "PGLOT", "S", 4);
        try {
            // Points the database at the server before adding the store, so the store and its row
            // are written there.
            NewOptionsManager.getInstance().setOption(DatabaseConnectionManager.LOCATION, url);
            assertEquals(url, DatabaseConnectionManager.getInstance().getLocationValue());
            manager.storeList.addStores(ImmutableList.of(store));
            TestStdf.waitFor(() -> DataStoreJobsTest.rows(manager.storeList.getFileTableModel(), store).size() == 1,
                    60, "the row from PostgreSQL");
        } finally {
            // The location option is changed back in finally even if the wait fails.
            NewOptionsManager.getInstance().setOption(DatabaseConnectionManager.LOCATION, "");
        }
        // With the location changed back, the store must no longer be listed, so the list follows
        // the configured database.
        assertFalse(lists(manager.storeList, store));
        // Queries the server directly, using the table name and quoted Lotid column the program is
        // expected to create there; exactly one PGLOT row must exist.
        try (Connection pg = DriverManager.getConnection(url);
                ResultSet rs = pg.createStatement().executeQuery("select count(*) from lotinsertiontablemodel"
                        + " where \"Lotid\"='PGLOT'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
        // Pointing at the server again must bring the store back into the list.
        NewOptionsManager.getInstance().setOption(DatabaseConnectionManager.LOCATION, url);
        try {
            assertTrue(lists(manager.storeList, store));
        } finally {
            NewOptionsManager.getInstance().setOption(DatabaseConnectionManager.LOCATION, "");
        }
    }
}
