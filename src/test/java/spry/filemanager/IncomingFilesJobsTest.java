/*
 * Checks three ways files reach the dashboard other than plain folders. The socket file listener
 * saves files into server_incoming in the app dir. CSV files in a store are converted to STDF when
 * the CSV watch option is on. S3 buckets appear under the app dir. Each test feeds files in, then
 * polls the shared manager's dashboard through DataStoreJobsTest.rows for rows under the folder
 * where the files end up. Options and the listener are turned back off in finally blocks.
 */
package spry.filemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import spry.TestStdf;
import spry.qlc.utils.AwsS3Utils;
import spry.stdf.converter.FormatConverters;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;

/**
 * Files that come in through the file listener, CSV conversion and S3 stores, as the program joins them.
 */
class IncomingFilesJobsTest {
    static final StdfFileManager manager = StdfFileManager.getInstance();

    /**
     * Rows are looked up by local folder, so listener and S3 files are matched by where they are
     * kept, not by where they came from.
     */
    static List<Object[]> rows(File store) {
        return DataStoreJobsTest.rows(manager.storeList.getFileTableModel(), store);
    }

    @Test
    void fileListenerSavesSentFilesIntoItsStoreSkipsBadNamesAndClosesWhenOff() throws Exception {
        File sent = new File("target/incoming/sent.stdf");
        TestStdf.make(sent, "LISTEN1", "L1", 3);
        // The listener's store; files it accepts are expected in the dashboard under this folder.
        File incoming = new File(FileUtils.getAppDir(), "server_incoming");
        manager.enableFileListener();
        try {
            // Retried for up to 10 s because the listener may not be accepting yet; a refused
            // connection returns false, and both sends are tried again.
            TestStdf.waitFor(() -> {
                try (Socket bad = new Socket("localhost", 26094); OutputStream os = bad.getOutputStream()) {
                    os.write("bad\0name\nabc".getBytes()); // a name the file system refuses is dropped
                } catch (IOException e) {
                    return false;
                }
                // The file is sent as its name ending in a newline, followed by the file's raw
                // bytes.
                try (Socket s = new Socket("localhost", 26094); OutputStream os = s.getOutputStream()) {
                    os.write("sent.stdf\n".getBytes());
                    os.write(Files.readAllBytes(sent.toPath()));
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }, 10, "the listener");
            // Exactly one row, so the file with the bad name must not have been saved.
            TestStdf.waitFor(() -> rows(incoming).size() == 1, 60, "the sent file's row");
            assertEquals("LISTEN1", rows(incoming).get(0)[1]);
        } finally {
            // Turned off in finally so a failed assertion does not leave the port open for other
            // tests.
            manager.disableFileListener();
        }
        TestStdf.waitFor(() -> { // the socket closes once its accepting thread wakes
            try (Socket s = new Socket("localhost", 26094)) {
                // A connection that succeeds means the port is still open, so the wait goes on.
                return false;
            } catch (IOException e) {
                return true;
            }
        }, 10, "the port to refuse connections");
    }

    @Test
    void csvFilesBecomeStdfAndEmptyOrMalformedOnesAreNot() throws Exception {
        // Absolute because row[6] is compared with a canonical path below.
        File store = new File("target/stores/csv").getAbsoluteFile();
        store.mkdirs();
        // CSV conversion is expected only while this option is set; it is cleared in finally even
        // if the wait times out.
        NewOptionsManager.getInstance().setOption(DataStoreList.WATCH_FOR_CSV, true);
        try {
            // Header only, no parts: expected to be left alone and to produce no STDF.
            Files.writeString(new File(store, "EMPTY.csv").toPath(), "PART_ID,HARD_BIN,SOFT_BIN,VDD\n");
            // Three parts, the third with an empty IDD value, and all three are expected to count.
            Files.writeString(new File(store, "CSVLOT.csv").toPath(),
                    "PART_ID,HARD_BIN,SOFT_BIN,VDD,IDD\n1,1,1,1.2,0.5\n2,5,7,1.1,0.9\n3,1,1,1.3,\n");
            manager.storeList.addStores(ImmutableList.of(store));
            // One row only, from CSVLOT; EMPTY.csv gives none.
            TestStdf.waitFor(() -> rows(store).size() == 1, 60, "the converted file's row");
        } finally {
            NewOptionsManager.getInstance().setOption(DataStoreList.WATCH_FOR_CSV, false);
        }
        Object[] row = rows(store).get(0);
        // The CSV has no lot column, so the lot CSVLOT comes from the file name; column 11 holds 3
        // and column 12 holds 2.
        assertEquals(ImmutableList.of("CSVLOT", 3, 2), ImmutableList.of(row[1], row[11], row[12]));
        // The converted STDF goes to a generated_stdf subfolder of the store, and the source CSV
        // is renamed with a _processed suffix.
        assertEquals(new File(store, "generated_stdf/CSVLOT.stdf").getCanonicalPath(), ((File) row[6]).getPath());
        assertTrue(new File(store, "CSVLOT.csv_processed").exists());
        assertTrue(new File(store, "EMPTY.csv").exists());
        assertFalse(new File(store, "generated_stdf/EMPTY.stdf").exists());

        // Outside the store, so only the direct converter call below handles it.
        File bad = new File(store.getParentFile(), "BADROW.csv");
        Files.writeString(bad.toPath(), "PART_ID,HARD_BIN,SOFT_BIN,VDD\n1,1,1,1.2\n2,x,1,1.1\n");
        // The converter returns a Pair, and a non-null second element is expected for the row with
        // "x" in HARD_BIN; no BADROW.stdf may be written.
        assertTrue(FormatConverters.getInstance().getConverter("csv").apply(bad, bad.getParentFile()).second != null);
        assertFalse(new File(store.getParentFile(), "BADROW.stdf").exists());
    }

    /** Runs when QC_TEST_S3_ENDPOINT names a fake S3 server (stubs/) whose bucket "qc-test" is empty or missing. */
    @Test
    void s3StoresListTheirObjects() throws Exception {
        String endpoint = System.getenv("QC_TEST_S3_ENDPOINT");
        // Skipped rather than failed when no fake S3 endpoint is given.
        Assumptions.assumeTrue(endpoint != null);
        TestStdf.make(new File("target/s3/one.stdf"), "S3LOT1", "A", 2);
        TestStdf.make(new File("target/s3/two.stdf"), "S3LOT2", "B", 3);
        // Creates the bucket, then puts one object under lots/ and one under lots/sub/, so the
        // store must list nested keys.
        for (String cmd : new String[] {"-X PUT " + endpoint + "/qc-test",
                "-X PUT --data-binary @target/s3/one.stdf " + endpoint + "/qc-test/lots/one.stdf",
                "-X PUT --data-binary @target/s3/two.stdf " + endpoint + "/qc-test/lots/sub/two.stdf"}) {
            // Split on spaces, so the endpoint and paths must not contain spaces; curl -f turns
            // HTTP errors into a non-zero exit.
            assertEquals(0, new ProcessBuilder(("curl -sf " + cmd).split(" ")).start().waitFor(), cmd);
        }
        NewOptionsManager.getInstance().setOption(AwsS3Utils.S3_ENDPOINT, endpoint);
        File local = new File(FileUtils.getAppDir(), "s3/qc-test");
        manager.storeList.addStores(ImmutableList.of(new File("s3://qc-test/lots")));
        TestStdf.waitFor(() -> rows(local).size() == 2, 60, "the S3 files' rows");
        // Rows are sorted by lot, so index 1 is S3LOT2.
        assertEquals("S3LOT2", rows(local).get(1)[1]);
        // Puts a third object after the store was added, with one.stdf's content, to show objects
        // added later are picked up.
        String put = "curl -sf -X PUT --data-binary @target/s3/one.stdf " + endpoint + "/qc-test/lots/three.stdf";
        assertEquals(0, new ProcessBuilder(put.split(" ")).start().waitFor());
        TestStdf.waitFor(() -> rows(local).size() == 3, 60, "the row of the object put in later");
    }
}
