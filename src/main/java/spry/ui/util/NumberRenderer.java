/*
 * Right-aligned table renderer whose text comes from a formatting function supplied by one of two
 * factories: metric prefixes or a one-decimal percentage. Values that are not Numbers pass through
 * unchanged.
 */
package spry.ui.util;

import java.text.DecimalFormat;
import java.util.function.Function;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows numbers right-aligned in a given format.
 */
public class NumberRenderer extends DefaultTableCellRenderer {
    /**
     * Index e + 4 picks the prefix for a factor of 1000^e: 0 gives 'p' for e = -4, and 4 gives the
     * blank for e = 0, which trim removes.
     */
    private static final String PREFIXES = "pnµm kMGT";
    private final Function<Number, String> format;

    private NumberRenderer(Function<Number, String> format) {
        this.format = format;
        setHorizontalAlignment(RIGHT);
    }

    @Override
    protected void setValue(Object value) {
        super.setValue(value instanceof Number ? format.apply((Number) value) : value);
    }

    /** Shows e.g. 0.0123 as 12.3m and 45600 as 45.6k. */
    public static NumberRenderer getMetricUnitRenderer() {
        return new NumberRenderer(n -> {
            double v = n.doubleValue();
            // For 0.0123, log10 is about -1.91, which over 3 is about -0.64 and floors to -1, so
            // the value is multiplied by 1000 to give 12.3 and 'm'. Zero, NaN and infinity use e =
            // 0.
            int e = v == 0 || !Double.isFinite(v) ? 0 : (int) Math.floor(Math.log10(Math.abs(v)) / 3);
            // Clamped to the prefix range, so 1e15 gives e = 5, which becomes 4 and shows as
            // "1000T".
            e = Math.max(-4, Math.min(4, e));
            return (new DecimalFormat("0.###").format(v / Math.pow(1000, e)) + PREFIXES.charAt(e + 4)).trim();
        });
    }

    /** Shows a yield percentage, e.g. 95.0%. */
    public static NumberRenderer getYieldRenderer() {
        // The value is taken as a percentage already: 95 shows as "95.0%", and 0.95 as "1.0%".
        return new NumberRenderer(n -> String.format("%.1f%%", n.doubleValue()));
    }
}
