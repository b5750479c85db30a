/*
 * Runs as a separate process, launched by StdfScanClient with source file paths as arguments. It
 * reads each data file and writes that file's lot insertions as JSON into a preference-configured
 * directory for the parent to import. main checks the license, temporarily switches off the
 * summary-recreation option and scans every file. It always restores that option, closes the
 * database and exits with a status the parent can test. Each file goes through a full data-store
 * load when sub-lot reports are configured, and through a lighter summarizer pass otherwise.
 */
package spry.filemanager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.model.BasicSummaryList;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.model.test.TestFilter;
import spry.output.DatabaseConnectionManager;
import spry.output.JsonExport;
import spry.stdf.StdfSummarizer;
import spry.stdf.converter.FormatConverters;
import spry.ui.pro.chart.TestSelectionManager;
import spry.util.NewOptionsManager;

/**
 * A separately run data file scan that writes the lot insertions of each file as JSON.
 */
class StdfScan {
    static Logger logger = Logger.getLogger("spry.filemanager");

    boolean finishedReading = false;

    public StdfScan() {
        init();
    }

    /**
     * Touches the converter singleton at construction, before any file is read.
     */
    private void init() {
        FormatConverters.getInstance();
    }

    /**
     * Streams the file through a StdfSummarizer that writes to this file's JSON path; the result
     * is whatever readOneFile reports.
     */
    private boolean readLightweight(DataFile df, boolean identifyTestsOnly, boolean copySummaryStats) {
        File output = makeOutputFile(df);
        StdfSummarizer summarizer = new StdfSummarizer(output, copySummaryStats);
        return DataFileIterator.readOneFile(df, summarizer);
    }

    /**
     * Loads the whole file as a data store with summary-stats generation switched off globally,
     * exports its lot insertions to the JSON path and optionally builds sub-lot reports. It then
     * clears the store and removes it from the test selection manager. Returns false when loading
     * throws or yields null, or when writing the JSON fails.
     */
    private boolean readAsDs(DataFile df, TestFilter tf, boolean createReports, Collection lotLevelReports) {
        ReportRunner reportRunner = ReportRunner.getReportRunner();
        RecordBasedDataStore ds = null;
        BasicSummaryList.setUseSummaryStatsGenerator(false);
        try {
            ds = DataStoreFactory.getInstance().loadDataFile(df, null, tf, false, false);
        } catch (IOException e) {
            logger.warning(e.toString());
        }
        if (ds == null) {
            logger.fine("Null datastore");
            return false;
        }
        logger.fine("After loadDataFile in readAsDs for " + df.getSourceFile().getAbsolutePath());
        String keyPrefix = null;
        for (LotInsertion li : ds.getLotInsertions()) {
            li.getAvgTestTime();
        }
        final File output = makeOutputFile(df);
        boolean written = true;
        try (final BufferedWriter bw = new BufferedWriter(new FileWriter(output))) {
            JsonExport.exportLi(ds.getLotInsertions(), bw);
        } catch (final IOException e) {
            logger.warning(e.toString());
            written = false;
        }
        if (createReports && lotLevelReports.size() > 0) {
            reportRunner.makeSubLotReports(reportRunner.cleanLot(df, keyPrefix), df, df.getSourceFile().lastModified(), ds);
        }
        if (ds != null) {
            ds.clear();
            TestSelectionManager.getInstance().clearDataStore(ds);
        } else {
            return false;
        }
        return written;
    }

    /**
     * Any configured sub-lot level report selects the full data-store load; a null or empty list
     * selects the summarizer. On the data-store path, a true ignoreFilterForSavedReports means no
     * test filter and report generation on; false means the runner's keepNoTestsFilter and no
     * reports.
     */
    private boolean scanFile(DataFile df, boolean forceReport, boolean ignoreFilterForSavedReports, boolean copySummaryStats) {
        boolean result = true;
        ReportRunner reportRunner = ReportRunner.getReportRunner();
        //by default we will scan with minimum information
        List sublotReports = reportRunner.getSubLotLevelReports();
        boolean generateDataStoreReports = sublotReports != null && !sublotReports.isEmpty();
        if (generateDataStoreReports) {
            result = readAsDs(df,
                    (ignoreFilterForSavedReports) ? null : reportRunner.keepNoTestsFilter,
                    ignoreFilterForSavedReports, sublotReports);
        } else {
            result = readLightweight(df, ignoreFilterForSavedReports, copySummaryStats);
        }
        return result;
    }

    /**
     * Scans files in argument order; the scan call sits before && result so a failure does not
     * skip later files, and the result is true only if every file succeeded. An empty array
     * returns true.
     */
    static boolean scanFiles(final String[] args, boolean forceReport, boolean copySummaryStats) {
        boolean result = true;
        final StdfScan scan = new StdfScan();
        for (int i = 0; i < args.length; i++) {
            final File f = new File(args[i]);
            DataFile df = new DataFile(f);
            result = scan.scanFile(df, false, true, copySummaryStats) && result;
        }
        return result;
    }

    /**
     * Exit status is 2 when the license check fails, 1 when any file fails or anything is thrown,
     * and 0 otherwise. For example, args -allstats a.stdf drop the flag, scan a.stdf with summary
     * stats copied and write a.stdf.json; -allstats counts only as the first argument.
     */
    public static void main(String[] args) {
        boolean result = true;
        NewOptionsManager nom = NewOptionsManager.getInstance();
        boolean optionDisabled = false;
        try {
            if (!StdfFileManager.verifyLicense()) {
                System.exit(2);
                return;
            }
            boolean reset = nom.optionIsTrue("Always Recreate STDF Summary Records");
            // The option is cleared only for this run and set back to true in finally, even when
            // scanning throws.
            if (reset) {
                nom.setOption("Always Recreate STDF Summary Records", Boolean.FALSE);
                optionDisabled = true;
                System.out.println("Disabled option");
            }
            boolean allStats = false;
            if (args.length > 0 && args[0].equals("-allstats")) {
                allStats = true;
                args = Arrays.copyOfRange(args, 1, args.length);
            }
            result = scanFiles(args, true, allStats);
        } catch (Throwable t) {
            t.printStackTrace();
            result = false;
        } finally {
            if (optionDisabled) {
                nom.setOption("Always Recreate STDF Summary Records", Boolean.TRUE);
            }
            // The finally block always closes the database and calls System.exit, so the parent
            // learns the outcome through the exit status.
            DatabaseConnectionManager.getInstance().close();
            System.exit(result ? 0 : 1);
        }
    }

    /**
     * Path shared with StdfScanClient.makeOutputFile: the jsonDir preference under ReportRunner's
     * package node, defaulting to qc/json in the user's home, plus the source file name with .json
     * appended. The directory is created when missing.
     */
    private static File makeOutputFile(DataFile df) {
        final Preferences userPrefs = Preferences.userNodeForPackage(ReportRunner.class);
        final File defaultDir = new File(userPrefs.get("jsonDir",
                System.getProperty("user.home") + File.separator + "qc" + File.separator + "json"));
        if (!defaultDir.exists()) {
            defaultDir.mkdirs();
        }
        return new File(defaultDir, df.getSourceFile().getName() + ".json");
    }
}
