/*
 * Drives the shared StdfFileManager instance through the life of one data store under
 * target/stores/jobs. The tests add the store with good, nested and bad STDF files, read one
 * file's statistics, export and sort the dashboard, pick up a copied file and a deleted one,
 * reload the store list, and remove the store. The tests run in @Order order and depend on each
 * other. The store added by order 1, and the generator output kept in first, are used by later
 * tests. Rows are found by polling the dashboard model, because the manager fills it in the
 * background.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import spry.TestStdf;
import spry.input.DataFile;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.output.TableDataStreamer;
import spry.qlc.model.FileStore;

/**
 * A data store's files on the dashboard, from StdfFileManager as main starts it after a good licence.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataStoreJobsTest {
    /**
     * Absolute path of the store; rows compares file paths against its canonical form.
     */
    static final File STORE = new File("target/stores/jobs").getAbsoluteFile();
    static final StdfFileManager manager = StdfFileManager.getInstance();
    /**
     * Expected values printed by the generator for a.stdf, set by the order-1 test and read by the
     * statistics test.
     */
    static JsonObject first;

    /** The rows of the dashboard model, or of the database when model is a fresh one, whose file lies in the store. */
    static List<Object[]> rows(LotInsertionTableModel model, File store) {
        List<Object[]> found = new ArrayList<>();
        for (int r = 0; r < model.getRowCount(); r++) {
            // Column 6 holds the row's File, and its path is compared as text with the store's
            // canonical path, so files in subfolders of the store match too.
            if (((File) model.getValue(r, 6)).getPath().startsWith(FileStore.canonical(store))) {
                // Copies all 34 columns through getValue, so assertions index a snapshot rather
                // than the live model.
                Object[] row = new Object[34];
                for (int c = 0; c < 34; c++) {
                    row[c] = model.getValue(r, c);
                }
                found.add(row);
            }
        }
        // Sorted by the text of column 1, the lot in the tests' assertions, so index 0 is LOT1 and
        // 1 is LOT2 whatever order the model loaded them in.
        found.sort((a, b) -> a[1].toString().compareTo(b[1].toString()));
        return found;
    }

    static List<Object[]> dashboardRows() {
        // The live dashboard model of the shared manager, limited to this test's store.
        return rows(manager.storeList.getFileTableModel(), STORE);
    }

    @Test
    @Order(1)
    void addingAStoreShowsARowPerLotInsertionAndSkipsBadFiles() throws Exception {
        // a.stdf sits at the top of the store and b.std in a subfolder with another extension, and
        // both must give a row; bad.stdf is plain text and must give none, so the wait for exactly
        // two rows covers all three files.
        first = TestStdf.make(new File(STORE, "a.stdf"), "LOT1", "S1", 8);
        TestStdf.make(new File(STORE, "sub/b.std"), "LOT2", "S2", 5);
        Files.writeString(new File(STORE, "bad.stdf").toPath(), "not an stdf file");
        // Adding the store starts background work; the wait below polls every 200 ms for up to 60
        // s.
        manager.storeList.addStores(ImmutableList.of(STORE));
        TestStdf.waitFor(() -> dashboardRows().size() == 2, 60, "two rows");

        Object[] row = dashboardRows().get(0);
        File a = new File(STORE, "a.stdf");
        assertEquals("LOT1", row[1]);
        assertEquals("S1", row[2]);
        // Columns 3 and 4 are Dates matched against fixed times expected from the generated file.
        assertEquals(new Date(1700001000000L), row[3]);
        assertEquals(new Date(1700001600000L), row[4]);
        // Column 6 holds the canonical path, not the relative one passed to make.
        assertEquals(FileStore.canonical(a), ((File) row[6]).getPath());
        assertEquals(ImmutableList.of("PROG_A", "REV1", "PARTX"), ImmutableList.of(row[7], row[8], row[9]));
        // The yield column is a Float checked against the generator's yield within 0.01.
        assertEquals(first.get("yield").getAsFloat(), (Float) row[10], 0.01);
        assertEquals(ImmutableList.of(8, 6, 5), ImmutableList.of(row[11], row[12], row[13]));
        assertEquals("TESTER1", row[14]);
        // Column 16 must equal the file's byte length on disk.
        assertEquals(a.length(), row[16]);
        // The second row by lot is LOT2 from the subfolder, with its 5 parts in column 11.
        assertEquals("LOT2", dashboardRows().get(1)[1]);
        assertEquals(5, dashboardRows().get(1)[11]);
    }

    @Test
    @Order(2)
    void fileStatisticsComeFromTheResults() {
        // Statistics are computed for a.stdf alone, the file whose expected values are in first.
        StatSummaryTableModel stats = manager.getStatsModel(ImmutableList.of(new DataFile(new File(STORE, "a.stdf"))));
        JsonObject vout = first.getAsJsonObject("tests").getAsJsonObject("101");
        for (int r = 0; r < stats.getRowCount(); r++) {
            // Column 1 holds the test number as a Long, so it is compared with 101L; an Integer
            // 101 would not be equal.
            if (stats.getValueAt(r, 1).equals(101L)) {
                assertEquals(vout.get("n").getAsInt(), stats.getValueAt(r, 6));
                assertEquals(vout.get("fails").getAsInt(), stats.getValueAt(r, 7));
                assertEquals(vout.get("mean").getAsDouble(), (Double) stats.getValueAt(r, 8), 1e-5);
                assertEquals(vout.get("min").getAsDouble(), (Double) stats.getValueAt(r, 9), 1e-5);
                assertEquals(vout.get("max").getAsDouble(), (Double) stats.getValueAt(r, 10), 1e-5);
                // Column 11 is only required to be positive, not matched to a generated value.
                assertTrue((Double) stats.getValueAt(r, 11) > 0);
                return;
            }
        }
        // Reached only when no row has test number 101.
        throw new AssertionError("no statistics of test 101");
    }

    @Test
    @Order(2)
    void exportedDashboardJoinsTheTwoLineCells() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TableDataStreamer streamer = new TableDataStreamer();
        streamer.setOutputStream(out);
        // LotDashboardTableModel wraps the same live model; its export is expected to put program
        // and revision in one cell, and start and finish in another, each pair joined by a slash.
        streamer.outputTabularData(new LotDashboardTableModel(manager.storeList.getFileTableModel()));
        streamer.finish(null);
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Object[] row = dashboardRows().get(0);
        // Built from the first row's Date columns with the pattern the export is expected to use,
        // giving two yyyy-MM-dd HH:mm:ss times joined by "/".
        String startFinish = format.format(row[3]) + "/" + format.format(row[4]);
        // The commas on both sides make sure PROG_A/REV1 is a whole CSV cell; the full output is
        // the failure message.
        assertTrue(out.toString().contains(",PROG_A/REV1,") && out.toString().contains(startFinish), out.toString());
    }

    @Test
    @Order(2)
    void aClickOnALotDashboardHeaderSortsByThatColumn() {
        JTable table = new JTable();
        // Relies on redrawFileTable to give the table its model and row sorter, which the loop
        // below uses.
        new AnalysisDashboard(manager.storeList, table).redrawFileTable(null);
        // The first toggle on column 4 sorts ascending and the second descending, matching order 1
        // then -1.
        for (int order : new int[] {1, -1}) {
            table.getRowSorter().toggleSortOrder(4);
            for (int r = 1; r < table.getRowCount(); r++) {
                String before = String.valueOf(table.getValueAt(r - 1, 4));
                String after = String.valueOf(table.getValueAt(r, 4));
                // Multiplying by order flips the check: ascending needs before <= after by
                // Collator, and descending needs before >= after.
                assertTrue(order * Collator.getInstance().compare(before, after) <= 0, before + " then " + after);
            }
        }
    }

    @Test
    @Order(3)
    void filesCopiedInAppearAndDeletedOnesGo() throws Exception {
        File c = new File(STORE, "sub/c.stdf");
        // Made outside the store and then moved in, so the store only sees the file once it is
        // complete.
        TestStdf.make(new File("target/stores/c.stdf"), "LOT3", "S3", 4);
        Files.move(new File("target/stores/c.stdf").toPath(), c.toPath());
        // Three rows: the two from order 1 plus the copied file.
        TestStdf.waitFor(() -> dashboardRows().size() == 3, 60, "the copied file's row");
        // Deleting the file must drop its row again, back to two.
        assertTrue(c.delete());
        TestStdf.waitFor(() -> dashboardRows().size() == 2, 60, "the deleted file's row to go");
    }

    @Test
    @Order(4)
    void storesAreListedAgainAfterARestart() {
        // A new list built from the same DAO manager reads the stores back from the database, as a
        // new run would.
        DataStoreList restarted = new DataStoreList(manager.getDaoManager());
        boolean listed = false;
        for (int r = 0; r < restarted.getRowCount(); r++) {
            // A row counts as listed when it equals a FileStore of the same folder; |= keeps the
            // result true once any row matches.
            listed |= restarted.getRowUnit(r).equals(new FileStore(STORE));
        }
        assertTrue(listed);
    }

    @Test
    @Order(5)
    void removingTheStoreDropsItsRowsFromDashboardAndDatabase() throws Exception {
        DataStoreList stores = manager.storeList;
        // Every row equal to this store is removed.
        for (int r = 0; r < stores.getRowCount(); r++) {
            if (stores.getRowUnit(r).equals(new FileStore(STORE))) {
                stores.removeStore(r);
            }
        }
        // The dashboard is polled first; then a fresh model reloaded from the database must also
        // have no rows under the store, so removal reaches the stored data and not only the view.
        TestStdf.waitFor(() -> dashboardRows().isEmpty(), 30, "rows to go");
        LotInsertionTableModel stored = new LotInsertionTableModel();
        stored.reload();
        assertEquals(0, rows(stored, STORE).size());
    }
}
