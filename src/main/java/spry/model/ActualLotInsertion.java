/*
 * Holds one lot insertion's identity, counts, timings, text attributes, parts and bin tallies,
 * filled either field by field or through the dashboard constructor, which sets only the file,
 * lot, sublot and the two counts. Text fields live in a map keyed by STDF field name, and the
 * sublot label is read from that map. addPart keeps the part list, both counts and both bin lists
 * in step. getAvgTestTime recomputes the mean from the held parts whenever there are any, and
 * otherwise returns the stored value.
 */
package spry.model;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import spry.input.DataFile;
import spry.model.bin.BinSummaryList;
import spry.model.part.DefaultPartResultHolder;
import spry.model.part.PartInsertion;

/**
 * A lot insertion as it is stored and sent between processes.
 */
public class ActualLotInsertion implements LotInsertion {
    protected DataFile sourceFile;
    protected Lot lot;
    protected Program program;
    protected Date start;
    protected Date finish;
    protected Date setup;
    protected int partCount;
    protected int goodCount;
    protected int testCount;
    protected float avgTestTime;
    protected long fileSize;
    protected String description = "";
    /**
     * Keyed by STDF field name and sorted by key; a missing key reads as "" through getAttribute.
     */
    protected Map<String, String> attributes = new TreeMap<>();
    protected DefaultPartResultHolder partResultHolder = new DefaultPartResultHolder();
    protected BinSummaryList hardBins = new BinSummaryList();
    protected BinSummaryList softBins = new BinSummaryList();

    public ActualLotInsertion() {
    }

    /**
     * A lot insertion as the dashboard shows it, without its parts.
     */
    public ActualLotInsertion(DataFile sourceFile, Lot lot, String subLot, int partCount, int goodCount) {
        this.sourceFile = sourceFile;
        this.lot = lot;
        // The sublot is kept as an attribute, not a field, so getSubLotLabel and
        // getAttribute("sblot_id") return the same value; a null subLot is stored as is, and
        // getOrDefault then returns null rather than "".
        this.attributes.put("sblot_id", subLot);
        this.partCount = partCount;
        this.goodCount = goodCount;
    }

    @Override
    public DataFile getSourceFile() {
        return sourceFile;
    }

    @Override
    public Lot getLot() {
        return lot;
    }

    @Override
    public void setLot(Lot lot) {
        this.lot = lot;
    }

    @Override
    public String getSubLotLabel() {
        return getAttribute("sblot_id");
    }

    @Override
    public Program getProgram() {
        return program;
    }

    @Override
    public Date getStart() {
        return start;
    }

    @Override
    public Date getFinish() {
        return finish;
    }

    @Override
    public Date getSetup() {
        return setup;
    }

    @Override
    public int getPartResultCount() {
        return partCount;
    }

    @Override
    public int getGoodCount() {
        return goodCount;
    }

    @Override
    public int getTestCount() {
        return testCount;
    }

    @Override
    public float getAvgTestTime() {
        // The mean of the parts' test times replaces the stored field, e.g. times 10, 20 and 30
        // give 20.0; with no parts the field is returned unchanged, 0 unless it was set.
        if (!partResultHolder.getParts().isEmpty()) {
            avgTestTime = (float) partResultHolder.getParts().stream().mapToLong(p -> p.testTime).average().orElse(0);
        }
        return avgTestTime;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public String getAttribute(String stdfField) {
        return attributes.getOrDefault(stdfField, "");
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public DefaultPartResultHolder getPartResultHolder() {
        return partResultHolder;
    }

    @Override
    public BinSummaryList getHardBins() {
        return hardBins;
    }

    @Override
    public BinSummaryList getSoftBins() {
        return softBins;
    }

    /**
     * Each part adds 1 to partCount, adds 1 to goodCount when it passed, and adds 1 to the count
     * of its hard bin and of its soft bin, making a bin on first use; the counts grow from
     * whatever values they already hold.
     */
    protected void addPart(PartInsertion part) {
        partResultHolder.getParts().add(part);
        partCount++;
        if (part.passed) {
            goodCount++;
        }
        hardBins.get(part.hardBin).count++;
        softBins.get(part.softBin).count++;
    }

    @Override
    public String toString() {
        return lot + "/" + getSubLotLabel() + " in " + sourceFile;
    }
}
