package spry.model;

import java.util.Map;
import java.util.TreeMap;

import spry.input.DataRecord;

/**
 * The per-test summaries of a lot insertion, by test number.
 */
public class BasicSummaryList {
    private static volatile boolean useSummaryStatsGenerator = true;
    private final Map<Long, Summary> summaries = new TreeMap<>();

    /**
     * @param use when true, a test without results of its own takes its summary from the file's TSR
     */
    public static void setUseSummaryStatsGenerator(boolean use) {
        useSummaryStatsGenerator = use;
    }

    public static boolean isUseSummaryStatsGenerator() {
        return useSummaryStatsGenerator;
    }

    public Map<Long, Summary> getCombinedSummaries() {
        return summaries;
    }

    /**
     * @return the summary of the test, made with the given name and type if it is new
     */
    public Summary get(long testNumber, String name, String type) {
        Summary s = summaries.computeIfAbsent(testNumber, n -> new Summary(n, type));
        if ((s.name == null || s.name.isEmpty()) && name != null) {
            s.name = name;
        }
        return s;
    }

    public static class Summary {
        long testNumber;
        String name;
        String type;
        String units;
        Double lowLimit;
        Double highLimit;
        int count;
        int fails;
        double sum;
        double sumOfSquares;
        double min = Double.NaN;
        double max = Double.NaN;

        Summary(long testNumber, String type) {
            this.testNumber = testNumber;
            this.type = type;
        }

        /**
         * Adds one execution of the test; value is NaN for a functional test.
         */
        public void add(double value, boolean failed) {
            count++;
            if (failed) {
                fails++;
            }
            if (!Double.isNaN(value)) {
                sum += value;
                sumOfSquares += value * value;
                min = Double.isNaN(min) ? value : Math.min(min, value);
                max = Double.isNaN(max) ? value : Math.max(max, value);
            }
        }

        /**
         * Takes count, fails, min, max, sums and squares from a TSR.
         */
        public void copyTsr(DataRecord tsr) {
            count = (int) tsr.getNumber("exec_cnt");
            fails = (int) tsr.getNumber("fail_cnt");
            min = tsr.getNumber("test_min");
            max = tsr.getNumber("test_max");
            sum = tsr.getNumber("tst_sums");
            sumOfSquares = tsr.getNumber("tst_sqrs");
        }

        public void setLimits(String units, Double lowLimit, Double highLimit) {
            if (this.units == null || this.units.isEmpty()) {
                this.units = units;
            }
            if (this.lowLimit == null) {
                this.lowLimit = lowLimit;
            }
            if (this.highLimit == null) {
                this.highLimit = highLimit;
            }
        }

        public long getTestNumber() {
            return testNumber;
        }

        public String getName() {
            return name;
        }

        /**
         * @return P (parametric), M (multiple-result) or F (functional)
         */
        public String getType() {
            return type;
        }

        public String getUnits() {
            return units;
        }

        public Double getLowLimit() {
            return lowLimit;
        }

        public Double getHighLimit() {
            return highLimit;
        }

        public int getCount() {
            return count;
        }

        public int getFails() {
            return fails;
        }

        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }

        public double getMean() {
            return count == 0 || Double.isNaN(min) ? Double.NaN : sum / count;
        }

        /**
         * @return the sample standard deviation, NaN with fewer than two values
         */
        public double getSigma() {
            if (count < 2 || Double.isNaN(min)) {
                return Double.NaN;
            }
            return Math.sqrt(Math.max(0, (sumOfSquares - sum * sum / count) / (count - 1)));
        }
    }
}
