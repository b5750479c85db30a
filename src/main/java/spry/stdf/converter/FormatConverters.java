/*
 * Converts other test data formats to STDF through one shared instance that maps lower-case file
 * extensions to converter functions, of which only "csv" is registered. A caller looks up a
 * converter with getConverter and applies it to an input file and an output folder. The result
 * pair holds either the written DataFile or the exception that stopped the conversion. The CSV
 * converter reads and checks every row first, then writeStdf builds the records in memory in the
 * order FAR, MIR, then PIR, PTRs and PRR for each part, then HBR, SBR, PCR and MRR, and writes
 * them to disk in one call.
 */
package spry.stdf.converter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.reader.stdf.StdfRecordTypes;
import spry.util.Pair;

/**
 * Converters from other test data formats to STDF, by file extension. Each takes the input file and the folder
 * to write into, and gives the written STDF file, or null and the reason.
 */
public class FormatConverters {
    private static final FormatConverters instance = new FormatConverters();
    /**
     * Keys are lower-case extensions, because getConverter lower-cases its argument; a key put
     * with capitals would never be found.
     */
    private final Map<String, BiFunction<File, File, Pair<DataFile, Exception>>> converters = new TreeMap<>();
    private final Logger logger = Logger.getLogger("spry.stdf.converter");

    private FormatConverters() {
        converters.put("csv", this::convertCsv);
    }

    public static FormatConverters getInstance() {
        return instance;
    }

    /**
     * @return the converter for the extension, or null if there is none
     */
    public BiFunction<File, File, Pair<DataFile, Exception>> getConverter(String extension) {
        // A null extension throws NullPointerException rather than returning null.
        return converters.get(extension.toLowerCase());
    }

    /**
     * Reads a CSV file whose first row is PART_ID,HARD_BIN,SOFT_BIN then one column per test, and each later row
     * one part, and writes it as an STDF file of the lot named by the file's base name.
     */
    private Pair<DataFile, Exception> convertCsv(File csv, File outDir) {
        // Only the last extension is removed: "lot7.run2.csv" gives "lot7.run2", which names both
        // the output file and the MIR lot_id. A name without a dot is kept whole.
        String base = csv.getName().replaceFirst("\\.[^.]*$", "");
        try (BufferedReader in = Files.newBufferedReader(csv.toPath(), StandardCharsets.ISO_8859_1)) {
            String headerLine = in.readLine();
            List<String[]> rows = new ArrayList<>();
            // Blank lines are skipped. The limit of -1 keeps trailing empty fields, so "P1,1,1,,"
            // splits into five fields and its columns still line up with the header.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isBlank()) {
                    rows.add(line.split(",", -1));
                }
            }
            // An empty file and a file holding only a header both fail here.
            if (headerLine == null || rows.isEmpty()) {
                throw new IOException("No data rows in " + csv.getName());
            }
            String[] header = headerLine.split(",", -1);
            // Only the first column name is checked; the bin column names can be anything.
            if (header.length < 3 || !header[0].trim().equalsIgnoreCase("PART_ID")) {
                throw new IOException("Not a part results CSV file: " + csv.getName());
            }
            File out = new File(outDir, base + ".stdf");
            // lastModified is in milliseconds, and dividing by 1000 gives the seconds used for the
            // setup, start and finish times.
            writeStdf(out, base, header, rows, csv.lastModified() / 1000);
            return new Pair<>(new DataFile(out), null);
        } catch (Exception e) {
            logger.warning("Could not convert " + csv.getAbsolutePath() + ": " + e);
            return new Pair<>(null, e);
        }
    }

    /**
     * The bin maps count parts per bin number for the HBR and SBR records; good counts parts in
     * hard bin 1 for the PCR.
     */
    private void writeStdf(File out, String lot, String[] header, List<String[]> rows, long time) throws IOException {
        ByteOrder order = ByteOrder.LITTLE_ENDIAN;
        Map<Integer, Integer> hardBins = new TreeMap<>();
        Map<Integer, Integer> softBins = new TreeMap<>();
        int good = 0;
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) { // nothing is written if a row is bad
            DataRecord far = new DataRecord(StdfRecordTypes.FAR);
            far.set("cpu_type", 2);
            far.set("stdf_ver", 4);
            os.write(far.toBytes(order));
            DataRecord mir = new DataRecord(StdfRecordTypes.MIR);
            mir.set("setup_t", time);
            mir.set("start_t", time);
            mir.set("stat_num", 1);
            mir.set("lot_id", lot);
            os.write(mir.toBytes(order));
            for (String[] row : rows) {
                os.write(new DataRecord(StdfRecordTypes.PIR).toBytes(order));
                int tests = 0;
                // Test columns start at index 3, and test_num is c - 2, so the first test column
                // is test 1. A row shorter than the header gives fewer PTRs, and fields beyond the
                // header are ignored.
                for (int c = 3; c < header.length && c < row.length; c++) {
                    if (row[c].isBlank()) {
                        continue;
                    }
                    DataRecord ptr = new DataRecord(StdfRecordTypes.PTR);
                    ptr.set("test_num", (long) c - 2);
                    ptr.set("result", row[c]);
                    ptr.set("test_txt", header[c].trim());
                    ptr.set("opt_flag", 0xf0); // the CSV gives no limits
                    os.write(ptr.toBytes(order));
                    tests++;
                }
                // The bins are parsed after the PTRs have been buffered; a parse failure here
                // still leaves nothing on disk.
                int hardBin = Integer.parseInt(row[1].trim());
                int softBin = Integer.parseInt(row[2].trim());
                hardBins.merge(hardBin, 1, Integer::sum);
                softBins.merge(softBin, 1, Integer::sum);
                // Only hard bin 1 counts as good; any other bin sets PRR part_flg bit 3 (0x08),
                // which in STDF marks the part as failed.
                if (hardBin == 1) {
                    good++;
                }
                DataRecord prr = new DataRecord(StdfRecordTypes.PRR);
                prr.set("part_flg", hardBin == 1 ? 0 : 0x08);
                prr.set("num_test", tests);
                prr.set("hard_bin", hardBin);
                prr.set("soft_bin", softBin);
                prr.set("part_id", row[0].trim());
                os.write(prr.toBytes(order));
            }
            // TreeMap iteration writes the bin records in ascending bin number.
            writeBins(os, StdfRecordTypes.HBR, "hbin", hardBins);
            writeBins(os, StdfRecordTypes.SBR, "sbin", softBins);
            DataRecord pcr = new DataRecord(StdfRecordTypes.PCR);
            // In STDF, head number 255 marks a summary over all heads.
            pcr.set("head_num", 255);
            pcr.set("part_cnt", (long) rows.size());
            pcr.set("good_cnt", (long) good);
            os.write(pcr.toBytes(order));
            DataRecord mrr = new DataRecord(StdfRecordTypes.MRR);
            mrr.set("finish_t", time);
            os.write(mrr.toBytes(order));
            Files.write(out.toPath(), os.toByteArray());
        }
    }

    private static void writeBins(OutputStream os, int type, String prefix, Map<Integer, Integer> counts) throws IOException {
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            DataRecord r = new DataRecord(type);
            r.set("head_num", 255);
            r.set(prefix + "_num", e.getKey());
            r.set(prefix + "_cnt", (long) e.getValue());
            // This uses the same rule as the good count: bin 1 passes, and every other bin fails.
            r.set(prefix + "_pf", e.getKey() == 1 ? "P" : "F");
            os.write(r.toBytes(ByteOrder.LITTLE_ENDIAN));
        }
    }
}
