/*
 * Exercises ReportRunner, the shared instance that makes lot and sublot reports in the background
 * for files the shared manager has loaded. Each test chooses which reports are on and the output
 * layout, adds a store of two generated files, and polls the disk until the expected report files
 * appear. Deleting a lot's reports is then checked: the files must go at once, and the background
 * run must make them again.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import spry.TestStdf;
import spry.input.DataFile;

/**
 * The lot reports that the background run makes for the dashboard's lots, as ReportRunner is set from the window.
 */
class ReportJobsTest {
    @Test
    void backgroundRunWritesLotReportsAgainAfterRecreateAndAdhocReports() throws Exception {
        StdfFileManager manager = StdfFileManager.getInstance();
        ReportRunner rr = ReportRunner.getReportRunner();
        // Only the Test Fail % lot report and the Parametric Results sublot report are switched
        // on, so only their files are expected.
        rr.getAllLotReports().forEach(r -> rr.setReportState(r, r.equals("Test Fail %")));
        rr.getAllSubLotReports().forEach(r -> rr.setReportState(r, r.equals("Parametric Results")));
        // Separate folders per lot put CSV and JSL output in csv/ and jsl/ subfolders of the lot
        // folder.
        rr.setUseOneOutputDirectory(false);
        rr.setGenerateCsvFiles(true);
        rr.setGenerateJslFiles(true);
        File store = new File("target/stores/reports").getAbsoluteFile();
        // Two files of one lot with different sublots give one lot report and one sublot report
        // per file.
        TestStdf.make(new File(store, "r1.stdf"), "RPTLOT", "S1", 6);
        TestStdf.make(new File(store, "r2.stdf"), "RPTLOT", "S2", 4);
        manager.storeList.addStores(ImmutableList.of(store));

        File lotDir = rr.getLotDir("RPTLOT");
        // Spaces in the report name become underscores in the file name, so Test Fail % appears as
        // Test_Fail_%.
        File failCsv = new File(lotDir, "csv/RPTLOT_Test_Fail_%.csv");
        // Sublot reports are named after the data file, e.g. r1.stdf_Parametric_Results.csv.
        List<File> made = ImmutableList.of(failCsv, new File(lotDir, "jsl/RPTLOT_Test_Fail_%.jsl"),
                new File(lotDir, "csv/r1.stdf_Parametric_Results.csv"), new File(lotDir, "csv/r2.stdf_Parametric_Results.csv"));
        TestStdf.waitFor(() -> made.stream().allMatch(File::exists), 60, "the reports " + made);
        // Deletion is immediate, and the same file is then expected to reappear from the
        // background run with no other call.
        rr.deleteLotReports("RPTLOT");
        assertFalse(failCsv.exists());
        TestStdf.waitFor(failCsv::exists, 60, "the lot report to be made again");

        List<DataFile> files = ImmutableList.of(new DataFile(new File(store, "r1.stdf")), new DataFile(new File(store, "r2.stdf")));
        // The ad hoc report is returned as a File in the lot's csv folder, named after the first
        // of the given files.
        assertEquals(new File(lotDir, "csv/r1.stdf_Results_by_Test.csv"), rr.makeAdhocReport("RPTLOT", files, "csv", "Results by Test"));
        // An empty file list gives null.
        assertNull(rr.makeAdhocReport("RPTLOT", ImmutableList.of(), "csv", "Results by Test"));
    }

    @Test
    void recreateInOneOutputFolderDeletesOnlyThatLotsReports() throws Exception {
        ReportRunner rr = ReportRunner.getReportRunner();
        rr.getAllLotReports().forEach(r -> rr.setReportState(r, r.equals("Test Fail %")));
        // One output folder puts each report straight into getLotDir, with no csv/ subfolder.
        rr.setUseOneOutputDirectory(true);
        // TDTF output is turned on so the test can check it is deleted along with the lot's other
        // reports.
        rr.setGenerateTdtfFiles(true);
        try {
            File store = new File("target/stores/onefolder").getAbsoluteFile();
            // The lot name ONE A has a space, kept as is in file names; ONEB also starts with ONE,
            // so deleting ONE A must match the lot exactly.
            TestStdf.make(new File(store, "a.stdf"), "ONE A", "S1", 3);
            TestStdf.make(new File(store, "b.stdf"), "ONEB", "S1", 4);
            StdfFileManager.getInstance().storeList.addStores(ImmutableList.of(store));
            File a = new File(rr.getLotDir("ONE A"), "ONE A_Test_Fail_%.csv");
            File aTdtf = new File(rr.getLotDir("ONE A"), "ONE A_tdtf.tdtf");
            File b = new File(rr.getLotDir("ONEB"), "ONEB_Test_Fail_%.csv");
            TestStdf.waitFor(() -> a.exists() && aTdtf.exists() && b.exists(), 60, "both lots' reports");
            rr.deleteLotReports("ONE A");
            assertFalse(a.exists() || aTdtf.exists());
            assertTrue(b.exists());
            TestStdf.waitFor(a::exists, 60, "the lot report to be made again");
        } finally {
            // Restored in finally because ReportRunner is a shared instance that later tests use.
            rr.setUseOneOutputDirectory(false);
            rr.setGenerateTdtfFiles(false);
        }
    }
}
