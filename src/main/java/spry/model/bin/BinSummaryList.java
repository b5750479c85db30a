package spry.model.bin;

import java.util.Map;
import java.util.TreeMap;

/**
 * Part counts by bin number, with the bin names and pass/fail flags from HBR or SBR.
 */
public class BinSummaryList {
    private final Map<Integer, Bin> bins = new TreeMap<>();

    public Bin get(int number) {
        return bins.computeIfAbsent(number, Bin::new);
    }

    public Map<Integer, Bin> getBins() {
        return bins;
    }

    public static class Bin {
        public final int number;
        public String name = "";
        public String passFail = "";
        public int count;

        public Bin(int number) {
            this.number = number;
        }
    }
}
