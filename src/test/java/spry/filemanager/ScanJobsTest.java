/*
 * Calls the scan entry points directly in this JVM. StdfScan.scanFiles writes a JSON summary of
 * each file into StdfScanClient.jsonDir, and StdfScanClient.readJsonFile loads that summary into
 * the database and deletes it. Results are checked by reloading LotInsertionTableModel from the
 * database, where column 6 holds each file. Other tests cover a scan with a bad file, a JSON
 * folder that does not exist yet, a truncated JSON, the database scan's fallback, and the scan
 * mains run as new JVMs while the licence is refused.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import spry.TestStdf;
import spry.input.DataFile;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.qlc.dao.ProgramDao;
import spry.qlc.model.FileStore;
import spry.util.NewOptionsManager;

/**
 * The sub-process scans, run in this JVM as their mains would after a good licence.
 */
class ScanJobsTest {
    static final File DIR = new File("target/scans").getAbsoluteFile();
    static final StdfFileManager manager = StdfFileManager.getInstance();
    /**
     * Name of the option the last test sets before running the mains and expects to be still set
     * afterwards.
     */
    static final String RECREATE = "Always Recreate STDF Summary Records";

    static long storedRows(File f) {
        // A fresh model reloaded from the database, so the count reflects stored rows rather than
        // the live dashboard.
        LotInsertionTableModel stored = new LotInsertionTableModel();
        stored.reload();
        // Counts rows whose column 6 equals a File built from the canonical path, so f may be
        // given as a relative or absolute path.
        return java.util.stream.IntStream.range(0, stored.getRowCount())
                .filter(r -> stored.getValue(r, 6).equals(new File(FileStore.canonical(f)))).count();
    }

    static File json(File f) {
        // Where scanFiles is expected to put the summary of f: its file name plus .json in the
        // current JSON folder.
        return new File(StdfScanClient.jsonDir, f.getName() + ".json");
    }

    @Test
    void scanJsonIsReadBackIntoTheDatabase() throws Exception {
        // Runs once with the Parametric Results sublot report off and once with it on; each pass
        // has its own file, lot and program name.
        for (boolean sublotReports : new boolean[] {false, true}) {
            File f = new File(DIR, "scan" + sublotReports + ".stdf");
            TestStdf.make(f, "SCAN" + sublotReports, "S", 6, "JOB_" + sublotReports);
            ReportRunner.getReportRunner().setReportState("Parametric Results", sublotReports);
            // The scan must also write the sublot report when that report is on, as the check two
            // lines down shows.
            assertTrue(StdfScan.scanFiles(new String[] {f.getPath()}, true, false));
            assertTrue(json(f).exists());
            DataFile df = new DataFile(f);
            ReportRunner rr = ReportRunner.getReportRunner();
            assertEquals(sublotReports, rr.getReportFile(rr.cleanLot(df, null), "Parametric Results", "csv", df).exists());

            ProgramDao programs = manager.getDaoManager().getProgramDao();
            // The program records are deleted first, so finding them after readJsonFile shows the
            // read recreated them.
            programs.get("JOB_" + sublotReports).forEach(programs::delete);

            // Reading consumes the JSON: it is deleted, and exactly one row is stored.
            StdfScanClient.readJsonFile(json(f), f);
            assertFalse(json(f).exists());
            assertEquals(1, storedRows(f));
            assertFalse(programs.get("JOB_" + sublotReports).isEmpty());
            StatSummaryTableModel stats = StatSummaryTableModel.loadForFiles(ImmutableList.of(new DataFile(f)), false, true);
            // Detailed statistics and five test rows are expected from the stored results.
            assertTrue(stats.hasDetailedStats());
            assertEquals(5, stats.getRowCount());
        }
        // Turns the sublot report back off for other tests.
        ReportRunner.getReportRunner().setReportState("Parametric Results", false);
    }

    @Test
    void aScanFailsWhenAnyFileFailsAndMakesTheJsonFolder() throws Exception {
        File good = new File(DIR, "good.stdf");
        TestStdf.make(good, "GOOD", "S", 2);
        Files.writeString(new File(DIR, "bad.stdf").toPath(), "not an stdf file");
        // The bad file is listed first, and the scan returns false even though the good file after
        // it is valid.
        assertFalse(StdfScan.scanFiles(new String[] {new File(DIR, "bad.stdf").getPath(), good.getPath()}, true, false));

        // nanoTime gives a folder that does not exist yet, two levels deep, so the scan must
        // create it.
        File nested = new File(DIR, "new" + System.nanoTime() + "/json");
        // The jsonDir preference sits in the user node of ReportRunner's package and sets the JSON
        // folder while it is present.
        Preferences prefs = Preferences.userNodeForPackage(ReportRunner.class);
        prefs.put("jsonDir", nested.getPath());
        try {
            assertTrue(StdfScan.scanFiles(new String[] {good.getPath()}, true, false));
            assertTrue(new File(nested, "good.stdf.json").exists());
        } finally {
            // Removed in finally so later scans use the usual folder again.
            prefs.remove("jsonDir");
        }
    }

    @Test
    void brokenJsonIsReportedAndNothingSaved() throws Exception {
        File f = new File(DIR, "broken.stdf");
        TestStdf.make(f, "BROKEN", "S", 2);
        // The scan result is not checked; only the JSON it leaves matters here.
        StdfScan.scanFiles(new String[] {f.getPath()}, true, false);
        // Keeps the first 100 characters, cutting the JSON mid-document so parsing fails; the JSON
        // must be longer than 100 characters, or substring throws.
        Files.writeString(json(f).toPath(), Files.readString(json(f).toPath()).substring(0, 100));
        assertThrows(JsonSyntaxException.class, () -> StdfScanClient.readJsonFile(json(f), f));
        // Nothing from a broken summary may reach the database.
        assertEquals(0, storedRows(f));
    }

    @Test
    void dbScanFallsBackToThisJvmWhenTheSubProcessIsRefused() throws Exception {
        File f = new File(DIR, "db.stdf");
        TestStdf.make(f, "DBSCAN", "S", 3);
        // Expected to return true and store the row, even though the scan mains run as new JVMs
        // exit with status 2, as the last test shows.
        assertTrue(DBStdfScan.readInSubProcess(List.of(f)));
        assertEquals(1, storedRows(f));
    }

    @Test
    void theScanMainsExitWithTwoWhileTheLicenceIsRefused() throws Exception {
        // Set before the mains run, so the check below shows that they leave it set.
        NewOptionsManager.getInstance().setOption(RECREATE, true);
        for (Class<?> main : new Class<?>[] {StdfScan.class, DBStdfScan.class, QLCChartRunner.class}) {
            // Same user.home as this JVM, so the child processes see the same user preferences.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                    main.getName(), "x.stdf").inheritIO().start();
            // Each main must exit with status 2 while the licence is refused.
            assertEquals(2, p.waitFor(), main.getName());
        }
        Preferences options = Preferences.userNodeForPackage(NewOptionsManager.class);
        // Reloads preferences that the child processes may have written.
        options.sync();
        options.sync(); // the JDK reads another process's preferences on the second sync
        // The option must still be set after all three runs.
        assertTrue(NewOptionsManager.getInstance().optionIsTrue(RECREATE));
        NewOptionsManager.getInstance().setOption(RECREATE, false);
    }
}
