/*
 * Row filter built once from a map of column specs. The constructor sorts each non-blank spec into
 * a numeric minimum, a case-insensitive whole-value regex, or, for column 6, a PathComparer.
 * include reads values from the given LotInsertionTableModel by row identifier, so it uses that
 * model's column numbers even when the table shows another model. A row passes only if every spec
 * matches.
 */
package spry.ui.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.RowFilter;

import spry.filemanager.PathComparer;
import spry.model.tables.LotInsertionTableModel;

/**
 * Keeps the rows matching all filter values, keyed by LotInsertionTableModel column (the table may show another
 * model of the same rows): text is found anywhere in the value (case-insensitive, * for any text; dates 3, 4 as
 * MM/dd/yyyy), 6 takes a file name or folder pattern, 11, 13 and 16 a minimum. Empty values are ignored.
 */
public class LotTableFilter extends RowFilter<LotInsertionTableModel, Integer> {
    private final SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
    private final Map<Integer, Object> specs = new HashMap<>();
    private final LotInsertionTableModel model;
    private PathComparer paths;

    public LotTableFilter(Map<Integer, Object> filterSpecs, LotInsertionTableModel model) {
        this.model = model;
        if (filterSpecs == null) {
            return;
        }
        for (Map.Entry<Integer, Object> spec : filterSpecs.entrySet()) {
            int column = spec.getKey();
            // A spec is trimmed first, so whitespace alone counts as empty.
            String text = spec.getValue() == null ? "" : spec.getValue().toString().trim();
            if (text.isEmpty()) {
                continue;
            } else if (column == 6) {
                paths = new PathComparer(Map.of(6, regex(text)));
            } else if (column == 11 || column == 13 || column == 16) {
                // Accepts an optional minus, digits and an optional fraction, such as "12" or
                // "-0.5". Text like "1e3" or ".5" becomes NaN, and because every comparison with
                // NaN is false, such a spec rejects every row.
                specs.put(column, text.matches("-?\\d+(\\.\\d*)?") ? Double.valueOf(text) : Double.NaN);
            } else {
                specs.put(column, Pattern.compile(regex(text)));
            }
        }
    }

    private static String regex(String pattern) {
        // "ab*c" splits into "ab" and "c", each quoted, giving (?i).*\Qab\E.*\Qc\E.* as a match
        // anywhere. A lone "*" gives two empty quoted parts and matches any text.
        return Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote)
                .collect(Collectors.joining(".*", "(?i).*", ".*"));
    }

    @Override
    public boolean include(Entry<? extends LotInsertionTableModel, ? extends Integer> entry) {
        for (Map.Entry<Integer, Object> spec : specs.entrySet()) {
            Object value = model.getValueAt(entry.getIdentifier(), spec.getKey());
            // Number specs need a Number value at or above the minimum. Dates are formatted as
            // MM/dd/yyyy before matching, other values use toString, and a null value fails.
            boolean match = spec.getValue() instanceof Double
                    ? value instanceof Number && ((Number) value).doubleValue() >= (Double) spec.getValue()
                    : value != null && ((Pattern) spec.getValue())
                            .matcher(value instanceof Date ? day.format(value) : value.toString()).matches();
            if (!match) {
                return false;
            }
        }
        // The path spec runs last, after every other spec has passed. It gets an Entry that reads
        // the same model by row identifier.
        return paths == null || paths.include(new Entry<LotInsertionTableModel, Integer>() {
            @Override
            public LotInsertionTableModel getModel() {
                return model;
            }

            @Override
            public int getValueCount() {
                return model.getColumnCount();
            }

            @Override
            public Object getValue(int index) {
                return model.getValueAt(entry.getIdentifier(), index);
            }

            @Override
            public Integer getIdentifier() {
                return entry.getIdentifier();
            }
        });
    }
}
