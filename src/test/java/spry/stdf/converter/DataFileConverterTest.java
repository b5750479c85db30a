/*
 * Tests report export through DataFileConverter and the ChartRunner command line. The write helper
 * builds an output file in a JUnit temp directory, writes one named report in one format, and
 * returns its lines. The tests check that every registered report gives rows, that counts match
 * the JSON summary TestStdf.make returns, that the csv, jsl and tdtf layouts are right, and that
 * command-line runs name and place their output as expected.
 */
package spry.stdf.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import spry.TestStdf;
import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.reader.stdf.StdfRecordTypes;

class DataFileConverterTest {
    @TempDir
    File dir;

    private static RecordBasedDataStore load(File f) throws Exception {
        return DataStoreFactory.getInstance().loadDataFile(new DataFile(f));
    }

    private List<String> write(DataStore ds, String report, String ext) throws Exception {
        File out = DataFileConverter.buildOutputFile("lot", report, ext, new Date(), dir, false);
        // The report list holds only the one requested report, so the file holds only that
        // report's rows.
        DataFileConverter.writeOutputFiles(ds, "lot", out, ext, List.of(report), true, dir, false, -1);
        return Files.readAllLines(out.toPath());
    }

    @SuppressWarnings("unchecked")
    @Test
    void everyKnownReportHasRows() throws Exception {
        File stdf = new File(dir, "a.stdf");
        TestStdf.make(stdf, "LOTA", "S1", 8);
        // the same die tested again with one bin changed, so that Wafer Bin Changes has a row
        RecordBasedDataStore retest = load(stdf);
        retest.getRecords().stream().filter(r -> r.getType() == StdfRecordTypes.PRR).findFirst().get().set("hard_bin", 7);
        MultiFileDataStore ds = new MultiFileDataStore();
        ds.addDataStore(load(stdf));
        ds.addDataStore(retest);
        // ReportRunner is reached by reflection and its public static knownExtracts list is read
        // with a null target, so each registered report is covered without naming it here.
        Field known = Class.forName("spry.filemanager.ReportRunner").getField("knownExtracts");
        known.setAccessible(true);
        for (String report : (List<String>) known.get(null)) {
            // More than one line means at least one data row below the header.
            assertTrue(write(ds, report, "csv").size() > 1, report);
        }
    }

    @Test
    void countsMatchTheData() throws Exception {
        File stdf = new File(dir, "a.stdf");
        JsonObject expect = TestStdf.make(stdf, "LOTA", "S1", 8);
        DataStore ds = load(stdf);
        List<String> fails = write(ds, "Test Fail %", "csv");
        for (String test : expect.getAsJsonObject("tests").keySet()) {
            JsonObject t = expect.getAsJsonObject("tests").getAsJsonObject(test);
            // Each row must end with name-led fields n, fails and the percentage in Java's double
            // formatting; for example, 2 fails out of 8 gives "8,2,25.0".
            int n = t.get("n").getAsInt(), failed = t.get("fails").getAsInt();
            assertTrue(fails.stream().anyMatch(l -> l.startsWith(test + ",") && l.endsWith("," + n + "," + failed
                    + "," + 100.0 * failed / n)), test + " in " + fails);
        }
        int parts = expect.get("parts").getAsInt(), good = expect.get("good").getAsInt();
        List<String> pareto = write(ds, "Bin Count Pareto", "csv");
        assertEquals(1, pareto.indexOf("Hard,1,PASS," + good + "," + 100.0 * good / parts), pareto.toString());
        assertEquals(2, pareto.indexOf("Hard,5,VOUT_FAIL," + (parts - good) + "," + 100.0 * (parts - good) / parts));

        String jsl = String.join("\n", write(ds, "Test Fail %", "jsl"));
        assertTrue(jsl.startsWith("New Table(\"lot Test Fail %\",") && jsl.endsWith(");"), jsl);
        assertTrue(jsl.contains("New Column(\"Test Name\", Character, Set Values({\"VDD_I\", \"VOUT\", \"FREQ\""), jsl);
        // The Fails column lists one value per test, in the same order as the Test Name column.
        assertTrue(jsl.contains("New Column(\"Fails\", Numeric, Set Values({0, 2, 0, 0, 0}))"), jsl);

        List<String> tdtf = write(ds, "tdtf", "tdtf");
        // One header line plus one line per part.
        assertEquals(parts + 1, tdtf.size());
        assertTrue(tdtf.get(0).startsWith("Part ID\tX\tY\tHard Bin\tSoft Bin\t100 VDD_I\t101 VOUT"), tdtf.get(0));
        // Split fields: index 3 is Hard Bin and index 6 is the 101 VOUT value. Every part in bin 5
        // must have 8 fields and a VOUT above 2.
        assertEquals(parts - good, tdtf.stream().skip(1).map(l -> l.split("\t")).filter(f -> f.length == 8
                && f[3].equals("5") && Double.parseDouble(f[6]) > 2).count());
    }

    @Test
    void commandLineWritesTheReport() throws Exception {
        TestStdf.make(new File(dir, "a.stdf"), "LOTA", "S1", 8);
        TestStdf.make(new File(dir, "b.stdf"), "LOTB", "S1", 4);
        File list = new File(dir, "list.txt");
        // The input list file names one STDF path per line.
        Files.writeString(list.toPath(), new File(dir, "a.stdf") + "\n" + new File(dir, "b.stdf") + "\n");
        File out = ChartRunner.processCommandLine(new String[] {"-report", "Lot Yield", "-inputfiles", list.getPath()}, 0);
        String base = new File(System.getProperty("user.home"), "qc/reports").getPath();
        // The report directory is the reportBaseDir preference if it is set, and otherwise
        // qc/reports under the user's home.
        assertEquals(new File(Preferences.userRoot().node("/spry/filemanager").get("reportBaseDir", base)), out.getParentFile());
        // The name comes from the first input file plus the report name, with its space turned
        // into an underscore.
        assertEquals("a.stdf_Lot_Yield.csv", out.getName());
        // Each lot gets its own row; yield is 6 of 8 and 3 of 4, which is 75.0 for both.
        assertEquals(List.of("Lotid,Parts,Good Parts,Yield", "LOTA,8,6,75.0", "LOTB,4,3,75.0"),
                Files.readAllLines(out.toPath()));
        assertThrows(IllegalArgumentException.class,
                () -> ChartRunner.processCommandLine(new String[] {"-report", "No Such", "-inputfiles", list.getPath()}, 0));
        // An unknown report name fails before any output file is created.
        assertFalse(new File(out.getParentFile(), "a.stdf_No_Such.csv").exists());
    }
}
