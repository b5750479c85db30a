/*
 * Maps each report name to a function that builds a table from a DataStore, and writes the
 * requested reports into one file as csv, a JSL script or tab-separated text. Record reports read
 * DataRecords by the field names that StdfRecordTypes gives. The summary, bin and wafer reports
 * first rebuild one StdfLotInsertion from all of the store's records. writeOutputFiles checks
 * every report name before it opens the file, so an unknown report creates no file. Several
 * reports are written one after another into the same file.
 */
package spry.stdf.converter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.BasicSummaryList.Summary;
import spry.model.DataStore;
import spry.model.LotInsertion;
import spry.model.bin.BinSummaryList;
import spry.model.part.PartInsertion;
import spry.output.TableDataStreamer;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfRecordTypes;

/**
 * Writes the reports of a data store as csv, jsl (a JMP script that builds the table) or tdtf (tab-delimited).
 * Each report is a table computed from the store's records and lot insertions.
 */
public class DataFileConverter {
    private static final Logger logger = Logger.getLogger("spry.stdf");
    /**
     * Keys must match the report names passed to writeOutputFiles exactly, including case and
     * spaces.
     */
    private static final Map<String, Function<DataStore, TableModel>> REPORTS = new HashMap<>();

    static {
        for (String name : new String[] {"Parametric Test Records (PTR)", "Part Result Records (PRR)",
                "Test Synopsis Records (TSR)", "Hardware Bin Records (HBR)", "Software Bin Records (SBR)",
                "Part Count Records (PCR)", "Pin Map Records (PMR)", "Datalog Text Records (DTR)",
                "Generic Data Records (GDR)", "Pin List Records (PLR)", "Functional Test Records (FTR)",
                "Multiple Parametric Records (MPR)"}) {
            // Takes the three letters inside the final parentheses, e.g. "Parametric Test Records
            // (PTR)" gives "PTR" and id 19, so every name here must end in "(XXX)".
            REPORTS.put(name, recordTable(StdfRecordTypes.getId(name.substring(name.length() - 4, name.length() - 1))));
        }
        REPORTS.put("File Summary", DataFileConverter::fileSummary);
        REPORTS.put("Bin % Pareto", DataFileConverter::binPareto);
        // Both pareto reports use the same function, so they produce the same table.
        REPORTS.put("Bin Count Pareto", DataFileConverter::binPareto);
        REPORTS.put("Parametric Results", DataFileConverter::partResults);
        // "tdtf" as a report name gives the same per-part table as "Parametric Results".
        REPORTS.put("tdtf", DataFileConverter::partResults);
        REPORTS.put("Results by Test", resultsByTest("P"));
        REPORTS.put("Multiple Results by Test", resultsByTest("M"));
        REPORTS.put("Test Descriptions", DataFileConverter::testDescriptions);
        REPORTS.put("Test Fail %", DataFileConverter::testFails);
        REPORTS.put("Wafer Bin Table", DataFileConverter::waferBins);
        REPORTS.put("Wafer Bin Changes", DataFileConverter::waferBinChanges);
        REPORTS.put("Stacked Bin Map", DataFileConverter::stackedBins);
        REPORTS.put("Lot Yield", DataFileConverter::lotYield);
    }

    /**
     * @return the file name_report.ext in dir, with the spaces of the report as _; date and the flag are not used
     */
    public static File buildOutputFile(String name, String report, String ext, Date date, File dir, boolean b) {
        // E.g. name "lot1.stdf", report "Lot Yield" and ext "csv" give lot1.stdf_Lot_Yield.csv in
        // dir; an existing file of that name is overwritten.
        return new File(dir, name + "_" + report.replace(' ', '_') + "." + ext);
    }

    /**
     * Writes the reports of the data store into outFile in the format ext (csv, jsl or tdtf).
     * The flags, outDir and n are not used.
     */
    public static void writeOutputFiles(DataStore ds, String dsDesc, File outFile, String ext, List<String> reports,
            boolean b, File outDir, boolean b2, int n) {
        // All names are checked before the output file is opened.
        for (String report : reports) {
            if (!REPORTS.containsKey(report)) {
                throw new IllegalArgumentException("Unknown report " + report);
            }
        }
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
            // This writer carries only jsl and tdtf output; csv goes straight to os through
            // TableDataStreamer, and w is flushed before os is closed.
            PrintWriter w = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            for (String report : reports) {
                TableModel table = REPORTS.get(report).apply(ds);
                // An unknown format throws IllegalArgumentException only after the output file has
                // been opened, so an empty file is left behind.
                switch (ext.toLowerCase()) {
                    case "csv":
                        TableDataStreamer streamer = new TableDataStreamer();
                        streamer.setOutputStream(os);
                        streamer.start();
                        streamer.outputTabularData(table);
                        streamer.finish(outFile);
                        break;
                    case "jsl":
                        writeJsl(table, dsDesc + " " + report, w);
                        break;
                    case "tdtf":
                        writeTabbed(table, w);
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown format " + ext);
                }
            }
            w.flush();
        } catch (IOException e) {
            logger.warning("Cannot write " + outFile + ": " + e);
        }
    }

    private static void writeJsl(TableModel t, String name, PrintWriter w) {
        w.print("New Table(" + jslText(name));
        for (int c = 0; c < t.getColumnCount(); c++) {
            // A column is Numeric only when the table has rows and every value is null or a
            // Number; an empty table yields Character columns.
            boolean numeric = t.getRowCount() > 0;
            for (int r = 0; r < t.getRowCount(); r++) {
                Object v = t.getValueAt(r, c);
                numeric &= v == null || v instanceof Number;
            }
            StringJoiner values = new StringJoiner(", ");
            for (int r = 0; r < t.getRowCount(); r++) {
                Object v = t.getValueAt(r, c);
                // In a Numeric column, null is written as "."; Character values are turned into
                // text and then quoted.
                values.add(!numeric ? jslText(TableDataStreamer.text(v)) : v == null ? "." : v.toString());
            }
            w.print(",\n    New Column(" + jslText(t.getColumnName(c)) + ", " + (numeric ? "Numeric" : "Character")
                    + ", Set Values({" + values + "}))");
        }
        w.println("\n);");
    }

    private static String jslText(String s) {
        // Backslashes are escaped before quotes, since the other order would escape again the
        // backslashes added for quotes; e.g. a"b becomes "a\!"b".
        return "\"" + s.replace("\\", "\\!\\").replace("\"", "\\!\"") + "\"";
    }

    private static void writeTabbed(TableModel t, PrintWriter w) {
        // Row -1 writes the header of column names before the data rows.
        for (int r = -1; r < t.getRowCount(); r++) {
            StringJoiner line = new StringJoiner("\t");
            for (int c = 0; c < t.getColumnCount(); c++) {
                line.add(r < 0 ? t.getColumnName(c) : TableDataStreamer.text(t.getValueAt(r, c)));
            }
            w.println(line);
        }
    }

    private static DefaultTableModel table(String... columns) {
        return new DefaultTableModel(columns, 0);
    }

    private static Double number(double d) {
        // NaN becomes null, so an undefined mean or sigma gives an empty cell rather than "NaN".
        return Double.isNaN(d) ? null : d;
    }

    private static Double percent(int part, int whole) {
        // An empty whole gives null rather than a division by zero; e.g. 3 of 4 gives 75.0.
        return whole == 0 ? null : 100.0 * part / whole;
    }

    /**
     * @return one lot insertion made from all the records of the store: its parts, bins and test summaries
     */
    private static LotInsertion combined(DataStore ds) {
        // The DataFile wraps an empty path, so all content comes from the records added; every
        // report that calls this rereads all records of the store.
        StdfLotInsertion all = new StdfLotInsertion(new DataFile(new File("")), null);
        ds.getRecords().forEach(all::add);
        return all;
    }

    private static Function<DataStore, TableModel> recordTable(int type) {
        return ds -> {
            // The columns are the record type's field names, and each row holds the values of one
            // record of that type, passed through cell.
            DefaultTableModel t = table(StdfRecordTypes.getFieldNames(type));
            for (DataRecord r : ds.getRecords()) {
                if (r.getType() == type) {
                    t.addRow(Arrays.stream(r.getValues()).map(DataFileConverter::cell).toArray());
                }
            }
            return t;
        };
    }

    private static Object cell(Object v) {
        // Byte arrays become hex strings.
        if (v instanceof byte[]) {
            return HexFormat.of().formatHex((byte[]) v);
        }
        if (v instanceof Object[]) {
            // An array field becomes comma-joined text; an element that is itself an array
            // contributes only its second element.
            return Arrays.stream((Object[]) v).map(e -> TableDataStreamer.text(e instanceof Object[] ? ((Object[]) e)[1] : e))
                    .collect(Collectors.joining(","));
        }
        return v;
    }

    private static TableModel fileSummary(DataStore ds) {
        DefaultTableModel t = table("File", "Lotid", "Sublotid", "Program", "Parts", "Good Parts", "Yield", "Tests",
                "Start", "Finish");
        for (LotInsertion li : ds.getLotInsertions()) {
            // Yield is the good count over the part result count, null when there are no parts; a
            // missing program gives a null name.
            t.addRow(new Object[] {li.getSourceFile().getName(), li.getLot(), li.getSubLotLabel(),
                li.getProgram() == null ? null : li.getProgram().getName(), li.getPartResultCount(), li.getGoodCount(),
                percent(li.getGoodCount(), li.getPartResultCount()), li.getTestCount(), li.getStart(), li.getFinish()});
        }
        return t;
    }

    private static TableModel binPareto(DataStore ds) {
        DefaultTableModel t = table("Bin Type", "Bin", "Name", "Count", "Percent");
        LotInsertion all = combined(ds);
        for (BinSummaryList bins : List.of(all.getHardBins(), all.getSoftBins())) {
            // The total includes bins with a zero count, but those bins get no row; rows are
            // sorted by count, highest first.
            int total = bins.getBins().values().stream().mapToInt(bin -> bin.count).sum();
            // Hard or Soft is chosen by identity comparison with the hard-bin list.
            bins.getBins().values().stream().filter(bin -> bin.count > 0).sorted((x, y) -> y.count - x.count)
                    .forEach(bin -> t.addRow(new Object[] {bins == all.getHardBins() ? "Hard" : "Soft", bin.number,
                        bin.name, bin.count, percent(bin.count, total)}));
        }
        return t;
    }

    /**
     * A row per part with its parametric results; a part's results are those between its PIR and PRR on its head/site.
     */
    private static TableModel partResults(DataStore ds) {
        Map<Long, String> tests = new TreeMap<>();
        Map<Integer, Map<Long, Object>> open = new HashMap<>();
        List<Object[]> parts = new ArrayList<>();
        for (DataRecord r : ds.getRecords()) {
            // Combines head and site into one key, e.g. head 1 and site 3 give 259; site_num is a
            // U1, so no two head/site pairs collide.
            int site = (int) r.getNumber("head_num") * 256 + (int) r.getNumber("site_num");
            if (r.getType() == StdfRecordTypes.PIR) {
                // A PIR starts an empty result map, discarding any results still open on that
                // head/site.
                open.put(site, new HashMap<>());
            } else if (r.getType() == StdfRecordTypes.PTR) {
                long test = (long) r.getNumber("test_num");
                // The first non-empty test text becomes the test's name.
                tests.merge(test, r.getString("test_txt"), (old, name) -> old.isEmpty() ? name : old);
                // The result is kept only when bits 0x02 and 0x10 of test_flg are both clear;
                // otherwise the cell is null.
                boolean valid = ((int) r.getNumber("test_flg") & 0x12) == 0;
                // A PTR with no open PIR still gets a map, and a repeated test within one part
                // keeps only its last result.
                open.computeIfAbsent(site, s -> new HashMap<>()).put(test, valid ? r.get("result") : null);
            } else if (r.getType() == StdfRecordTypes.PRR) {
                // A PRR closes its head/site's part; with no open map, the part gets an empty map
                // and all its test cells are null.
                Map<Long, Object> results = open.remove(site);
                parts.add(new Object[] {r, results == null ? Map.of() : results});
            }
        }
        List<String> columns = new ArrayList<>(List.of("Part ID", "X", "Y", "Hard Bin", "Soft Bin"));
        // The TreeMap orders the test columns by test number, each headed by the number and name,
        // e.g. "100 Vdd".
        tests.forEach((test, name) -> columns.add(test + " " + name));
        DefaultTableModel t = table(columns.toArray(new String[0]));
        for (Object[] part : parts) {
            DataRecord prr = (DataRecord) part[0];
            List<Object> row = new ArrayList<>(List.of(prr.getString("part_id"), prr.get("x_coord"), prr.get("y_coord"),
                    prr.get("hard_bin"), prr.get("soft_bin")));
            // A test that the part did not run gives a null cell.
            tests.keySet().forEach(test -> row.add(((Map<?, ?>) part[1]).get(test)));
            t.addRow(row.toArray());
        }
        return t;
    }

    private static Function<DataStore, TableModel> resultsByTest(String type) {
        return ds -> {
            DefaultTableModel t = table("Test Number", "Test Name", "Units", "Low Limit", "High Limit", "Count",
                    "Fails", "Mean", "Sigma", "Min", "Max");
            for (Summary s : combined(ds).getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values()) {
                // Only summaries whose type equals "P" or "M", as chosen by the caller, get rows.
                if (type.equals(s.getType())) {
                    t.addRow(new Object[] {s.getTestNumber(), s.getName(), s.getUnits(), s.getLowLimit(),
                        s.getHighLimit(), s.getCount(), s.getFails(), number(s.getMean()), number(s.getSigma()),
                        number(s.getMin()), number(s.getMax())});
                }
            }
            return t;
        };
    }

    private static TableModel testDescriptions(DataStore ds) {
        DefaultTableModel t = table("Test Number", "Test Name", "Type", "Units", "Low Limit", "High Limit");
        for (Summary s : combined(ds).getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values()) {
            t.addRow(new Object[] {s.getTestNumber(), s.getName(), s.getType(), s.getUnits(), s.getLowLimit(),
                s.getHighLimit()});
        }
        return t;
    }

    /**
     * Executions and fails of each test, counted from its PTR, MPR and FTR records.
     */
    private static TableModel testFails(DataStore ds) {
        Map<Long, Object[]> tests = new TreeMap<>();
        for (DataRecord r : ds.getRecords()) {
            int type = r.getType();
            if (type == StdfRecordTypes.PTR || type == StdfRecordTypes.MPR || type == StdfRecordTypes.FTR) {
                long test = (long) r.getNumber("test_num");
                Object[] row = tests.computeIfAbsent(test, k -> new Object[] {k, "", 0, 0, null});
                // The name stays empty until a record brings non-empty test text.
                row[1] = row[1].equals("") ? r.getString("test_txt") : row[1];
                row[2] = (int) row[2] + 1;
                // A record counts as a fail when bit 0x80 of its test_flg is set.
                row[3] = (int) row[3] + (((int) r.getNumber("test_flg") & 0x80) != 0 ? 1 : 0);
                // The percentage is recomputed on each record, so it reflects the final counts;
                // e.g. 1 fail in 3 executions gives 33.33.
                row[4] = percent((int) row[3], (int) row[2]);
            }
        }
        DefaultTableModel t = table("Test Number", "Test Name", "Executions", "Fails", "Fail %");
        tests.values().forEach(t::addRow);
        return t;
    }

    private static TableModel waferBins(DataStore ds) {
        DefaultTableModel t = table("X", "Y", "Hard Bin", "Soft Bin");
        for (PartInsertion p : combined(ds).getPartResultHolder().getParts()) {
            t.addRow(new Object[] {p.x, p.y, p.hardBin, p.softBin});
        }
        return t;
    }

    /**
     * The die whose bin differs from the one it had when it was last tested at the same x,y.
     */
    private static TableModel waferBinChanges(DataStore ds) {
        DefaultTableModel t = table("X", "Y", "Old Hard Bin", "Old Soft Bin", "New Hard Bin", "New Soft Bin");
        Map<String, PartInsertion> last = new HashMap<>();
        for (PartInsertion p : combined(ds).getPartResultHolder().getParts()) {
            // Dies are keyed by "x,y"; put returns the part last seen at that die, so each part is
            // compared with the one just before it, in getParts order.
            PartInsertion old = last.put(p.x + "," + p.y, p);
            if (old != null && (old.hardBin != p.hardBin || old.softBin != p.softBin)) {
                t.addRow(new Object[] {p.x, p.y, old.hardBin, old.softBin, p.hardBin, p.softBin});
            }
        }
        return t;
    }

    private static TableModel stackedBins(DataStore ds) {
        Map<String, Object[]> die = new LinkedHashMap<>();
        for (PartInsertion p : combined(ds).getPartResultHolder().getParts()) {
            // The LinkedHashMap keeps dies in the order they are first seen; each part adds one to
            // Parts, and to Failing Parts when it did not pass.
            Object[] row = die.computeIfAbsent(p.x + "," + p.y, k -> new Object[] {p.x, p.y, 0, 0});
            row[2] = (int) row[2] + 1;
            row[3] = (int) row[3] + (p.passed ? 0 : 1);
        }
        DefaultTableModel t = table("X", "Y", "Parts", "Failing Parts");
        die.values().forEach(t::addRow);
        return t;
    }

    private static TableModel lotYield(DataStore ds) {
        Map<String, int[]> lots = new TreeMap<>();
        for (LotInsertion li : ds.getLotInsertions()) {
            // String.valueOf turns a null lot into "null", so all lotless insertions are grouped
            // together; the TreeMap sorts the lots by name.
            int[] counts = lots.computeIfAbsent(String.valueOf(li.getLot()), k -> new int[2]);
            counts[0] += li.getPartResultCount();
            counts[1] += li.getGoodCount();
        }
        DefaultTableModel t = table("Lotid", "Parts", "Good Parts", "Yield");
        lots.forEach((lot, c) -> t.addRow(new Object[] {lot, c[0], c[1], percent(c[1], c[0])}));
        return t;
    }
}
