/*
 * One tested part as an unchangeable value: its id, x and y, hard and soft bin, pass flag and test
 * time, from which ActualLotInsertion builds its counts, bins and mean test time.
 */
package spry.model.part;

/**
 * One tested part, from its PRR.
 */
public class PartInsertion {
    public final String partId;
    public final int x;
    public final int y;
    public final int hardBin;
    public final int softBin;
    public final boolean passed;
    public final long testTime;

    public PartInsertion(String partId, int x, int y, int hardBin, int softBin, boolean passed, long testTime) {
        this.partId = partId;
        this.x = x;
        this.y = y;
        this.hardBin = hardBin;
        this.softBin = softBin;
        this.passed = passed;
        this.testTime = testTime;
    }
}
