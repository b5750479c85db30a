/*
 * Parent-side half of the scan: runs StdfScan as a child process over a list of files, then
 * imports the JSON each child wrote back into the database through the table models and the
 * program DAO. Both sides must agree on the JSON directory and naming; here the directory is read
 * from preferences once, when the class loads. The child process and the import run while holding
 * the lock of the current database connection object, so they never overlap with other code that
 * locks the same object.
 */
package spry.filemanager;

import com.google.common.collect.Lists;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.Lot;
import spry.model.LotInsertion;
import spry.model.bin.BinSummaryList;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.util.BinSummaryListGsonAdapter;
import spry.model.util.DataFileTypeAdapter;
import spry.model.util.DefaultPartResultHolderTypeAdapter;
import spry.model.util.PartInsertionTypeAdapter;
import spry.output.DatabaseConnectionManager;
import spry.util.RemoteProcessRunner;

//for ActualLotInsertion only
public class StdfScanClient {
    private static Logger log = Logger.getLogger("spry.filemanager");
    /**
     * Read once at class load, so a later change to the jsonDir preference is not seen here, while
     * StdfScan reads it on each call.
     */
    static Preferences prefs = Preferences.userNodeForPackage(ReportRunner.class);
    static File jsonDir = new File(prefs.get("jsonDir",
            System.getProperty("user.home") + File.separator + "qc" + File.separator + "json"));

    /**
     * Reads the lot insertions of a json file into the database. Deletes the file after reading.
     * Can only be Actual insertions
     *
     * @param jsonFile
     * @param sourceFile
     */
    public static void readJsonFile(final File jsonFile, File sourceFile) {
        // Returns quietly when the JSON is absent; otherwise Gson is built with adapters for the
        // types stored in custom form and parses the whole file as an array of ActualLotInsertion.
        try {
            if (!jsonFile.exists()) {
                return;
            }
            Gson gson = new GsonBuilder().registerTypeAdapter(BinSummaryList.class, new BinSummaryListGsonAdapter())
                    .registerTypeAdapter(DefaultPartResultHolder.class, new DefaultPartResultHolderTypeAdapter())
                    .registerTypeAdapter(PartInsertion.class, new PartInsertionTypeAdapter())
                    .registerTypeAdapter(DataFile.class, new DataFileTypeAdapter())
                    .serializeSpecialFloatingPointValues()
                    .create();
            BufferedReader br = new BufferedReader(new FileReader(jsonFile));
            try {
                ActualLotInsertion[] lis = gson.fromJson(br, ActualLotInsertion[].class);
                // The reader is closed and nulled right after parsing so the finally block does
                // not close it a second time.
                br.close();
                br = null;
                // Insertions with no source file are skipped with a warning; a missing lot, or a
                // lot without an id, gets the literal id null.
                for (LotInsertion lid : lis) {
                    if (lid.getSourceFile() == null || lid.getSourceFile().getSourceFile() == null) {
                        log.warning("File " + sourceFile.getAbsolutePath() + " did not read as a valid file, ignorning");
                        continue;
                    }
                    if (lid.getLot() == null) {
                        lid.setLot(new Lot("null"));
                    } else if (lid.getLot().getLotid() == null) {
                        lid.getLot().setLotid("null");
                    }
                    // For each insertion this saves the insertion, then its program through the
                    // shared DAO manager, then the combined stat summaries keyed by the source
                    // file's absolute path.
                    LotInsertionTableModel.saveLotInsertion(lid);
                    if (lid.getProgram().getId() != null) {
                        log.info("Already know about program ");
                    }
                    StdfFileManager.getInstance().getDaoManager().getProgramDao().save(lid.getProgram());
                    StatSummaryTableModel stm = new StatSummaryTableModel(true);
                    stm.setSummaries(lid.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values(), sourceFile.getAbsolutePath());
                    stm.saveToDb();
                    if (lid.getLot() == null) {
                        log.warning("Lotid is null for " + sourceFile.getName());
                    }
                }
                // The JSON is deleted only after every insertion was processed. On a parse or
                // state error the file stays on disk and the exception is rethrown to the caller,
                // while an IOException is printed and swallowed.
                jsonFile.delete();
            } catch (final StackOverflowError so) {
                so.printStackTrace();
                throw so;
            } catch (final JsonSyntaxException jse) {
                log.warning("Json exception reading " + jsonFile.getAbsolutePath());
                log.warning(jse.toString());
                throw jse;
            } catch (final IllegalStateException ise) {
                log.warning("IllegalStateException exception reading " + jsonFile.getAbsolutePath());
                throw ise;
            } finally {
                if (br != null) br.close();
            }
        } catch (IOException io) {
            io.printStackTrace();
        }
    }

    /**
     * Returns false for null input. Absolute paths become the child's arguments, and DataFile
     * wrappers locate each expected JSON afterwards; imports happen only when the child reports
     * success. A missing JSON is reported on stderr without changing the result, and an
     * interruption or any other throwable makes the result false.
     */
    public static boolean readInSubProcess(final List<File> files) {
        if (files == null) return false;
        final List<String> argl = Lists.newArrayList();
        List<DataFile> dfs = new ArrayList<>();
        for (File f : files) {
            argl.add(f.getAbsolutePath());
            dfs.add(new DataFile(f));
        }
        boolean result = false;
        synchronized (DatabaseConnectionManager.getInstance().getCurrentConnection()) {
            try {
                result = RemoteProcessRunner.runRemoteProcess("spry.filemanager.StdfScan", argl, log);
                if (result) {
                    for (DataFile df : dfs) {
                        if (df == null) {
                            log.info("Null DataFile in StdfScanClient");
                            continue;
                        }
                        final File jsonFile = makeOutputFile(df);
                        if (jsonFile.exists()) {
                            readJsonFile(jsonFile, df.getSourceFile());
                        } else {
                            System.err.format("Expected file %s does not exist\n", jsonFile.getAbsolutePath());
                        }
                    }
                }
            } catch (InterruptedException ie) {
                //cancel
            } catch (Throwable t) {
                t.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Same naming as StdfScan.makeOutputFile, but under the directory read at class load.
     */
    private static File makeOutputFile(DataFile df) {
        if (!jsonDir.exists()) {
            jsonDir.mkdirs();
        }
        return new File(jsonDir, df.getSourceFile().getName() + ".json");
    }

    /**
     * Exclusion strategy that excludes no class and no field.
     */
    private static class LoggingStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipClass(Class<?> aClass) {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            return false;
        }
    }
}
