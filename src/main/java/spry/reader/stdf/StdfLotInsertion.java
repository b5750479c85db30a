/*
 * Builds a lot insertion as STDF records are passed to add one at a time. Header records fill the
 * lot, program, dates and text attributes; part records add parts; bin records name bins; and test
 * records feed per-test summaries. Every test number is counted, but an optional TestFilter
 * decides which tests get summaries.
 */
package spry.reader.stdf;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.ActualLotInsertion;
import spry.model.BasicSummaryList;
import spry.model.Lot;
import spry.model.ModelClassFactory;
import spry.model.Program;
import spry.model.bin.BinSummaryList;
import spry.model.part.PartInsertion;
import spry.model.test.TestFilter;

/**
 * A lot insertion built from the records of an STDF file, from its MIR to its MRR.
 */
public class StdfLotInsertion extends ActualLotInsertion {
    /**
     * Both fields are transient, so Gson skips them, and an insertion read back through the
     * no-argument constructor has a null filter and an empty set.
     */
    private transient TestFilter filter;
    private transient Set<Long> testNumbers = new TreeSet<>();

    public StdfLotInsertion() {
    }

    /**
     * @param filter keeps the results of the tests it includes; null keeps all
     */
    public StdfLotInsertion(DataFile sourceFile, TestFilter filter) {
        this.sourceFile = sourceFile;
        this.fileSize = sourceFile.getSourceFile().length();
        this.filter = filter;
    }

    public void setMir(MIR mir) {
        copyText(mir);
        lot = new Lot(mir.getString("lot_id"));
        start = date(mir, "start_t");
        setup = date(mir, "setup_t");
        program = ModelClassFactory.getFactory(Program.class).create(
                Program.concatenateValues(mir.getString("job_nam"), mir.getString("job_rev")),
                Program::makeFromConcatenatedValues);
    }

    public void setMrr(MRR mrr) {
        copyText(mrr);
        finish = date(mrr, "finish_t");
    }

    /**
     * Adds what the record tells of this lot insertion: its header, parts, bins and test results.
     */
    public void add(DataRecord r) {
        switch (r.getType()) {
            case StdfRecordTypes.MIR:
                setMir((MIR) r);
                break;
            case StdfRecordTypes.MRR:
                setMrr((MRR) r);
                break;
            case StdfRecordTypes.SDR:
            case StdfRecordTypes.WIR:
                copyText(r);
                break;
            case StdfRecordTypes.PRR: {
                // A part counts as passed only when neither bit of 0x18 is set; for example, flags
                // 0x08 or 0x10 mark it failed.
                int flags = (int) r.getNumber("part_flg");
                addPart(new PartInsertion(r.getString("part_id"), (int) r.getNumber("x_coord"), (int) r.getNumber("y_coord"),
                        (int) r.getNumber("hard_bin"), (int) r.getNumber("soft_bin"), (flags & 0x18) == 0,
                        (long) r.getNumber("test_t")));
                break;
            }
            case StdfRecordTypes.HBR:
                nameBin(hardBins, r, "hbin");
                break;
            case StdfRecordTypes.SBR:
                nameBin(softBins, r, "sbin");
                break;
            case StdfRecordTypes.PTR:
            case StdfRecordTypes.MPR:
            case StdfRecordTypes.FTR:
                addResult(r);
                break;
            case StdfRecordTypes.TSR: {
                BasicSummaryList.Summary s = summary(r, "test_nam", r.getString("test_typ"));
                // A TSR fills the summary only when no individual results were counted for the
                // test and the summary-stats option is on, so per-result statistics take
                // precedence.
                if (s != null && s.getCount() == 0 && BasicSummaryList.isUseSummaryStatsGenerator()) {
                    s.copyTsr(r);
                }
                break;
            }
            default:
        }
    }

    private void addResult(DataRecord r) {
        // The type letter is P for a PTR, M for an MPR, and F otherwise, which here means an FTR.
        String type = r.getType() == StdfRecordTypes.PTR ? "P" : r.getType() == StdfRecordTypes.MPR ? "M" : "F";
        BasicSummaryList.Summary s = summary(r, "test_txt", type);
        if (s == null) {
            return;
        }
        int flags = (int) r.getNumber("test_flg");
        boolean failed = (flags & 0x80) != 0;
        if (type.equals("F")) {
            // A functional test carries no value, so NaN is added to still count the result and
            // its pass or fail.
            s.add(Double.NaN, failed);
            return;
        }
        // When opt_flag is absent, every bit is treated as set, which makes both limits null.
        // Otherwise a limit is kept only when its mask bits are clear (0x50 for low, 0xa0 for
        // high); for example, opt 0x10 drops only the low limit.
        int opt = r.get("opt_flag") == null ? 0xff : (int) r.getNumber("opt_flag");
        s.setLimits(r.getString("units"), (opt & 0x50) == 0 ? r.getNumber("lo_limit") : null,
                (opt & 0xa0) == 0 ? r.getNumber("hi_limit") : null);
        // Limits are recorded before this check, so a result skipped for bits 0x12 still sets its
        // test's units and limits.
        if ((flags & 0x12) != 0) {
            return;
        }
        if (type.equals("P")) {
            s.add(r.getNumber("result"), failed);
        } else if (r.get("rtn_rslt") != null) {
            // An MPR adds each returned value separately, all with the record's single failed
            // flag.
            for (Object v : (Object[]) r.get("rtn_rslt")) {
                s.add(((Number) v).doubleValue(), failed);
            }
        }
    }

    /**
     * @return the summary of the record's test, null if the filter leaves the test out
     */
    private BasicSummaryList.Summary summary(DataRecord r, String nameField, String type) {
        long number = (long) r.getNumber("test_num");
        String name = r.getString(nameField);
        // The number is counted before the filter runs, so testCount includes tests the filter
        // leaves out.
        testNumbers.add(number);
        testCount = testNumbers.size();
        if (filter != null && !filter.include(number, name)) {
            return null;
        }
        return partResultHolder.getBasicSummaryList().get(number, name, type);
    }

    private static void nameBin(BinSummaryList bins, DataRecord r, String prefix) {
        BinSummaryList.Bin bin = bins.get((int) r.getNumber(prefix + "_num"));
        bin.name = r.getString(prefix + "_nam");
        bin.passFail = r.getString(prefix + "_pf");
    }

    private void copyText(DataRecord r) {
        String[] names = r.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            // Only String values are copied, trimmed, into attributes, and a later record with the
            // same field name overwrites an earlier value.
            if (r.getValues()[i] instanceof String) {
                attributes.put(names[i], ((String) r.getValues()[i]).trim());
            }
        }
    }

    private static Date date(DataRecord r, String field) {
        double seconds = r.getNumber(field);
        // A NaN or zero time gives null. Otherwise the seconds are cut to a whole number before
        // being multiplied to milliseconds, so 1.7 gives 1000 ms.
        return Double.isNaN(seconds) || seconds == 0 ? null : new Date((long) seconds * 1000);
    }
}
