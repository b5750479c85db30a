/*
 * Tests LotTableFilter as the row filter of a TableRowSorter over LotInsertionTableModel. Two lots
 * with 8 and 20 parts are loaded once, saved through the model's static saveLotInsertion, and the
 * model is reloaded. Each test then counts the visible rows for a map of column index to filter
 * value.
 */
package spry.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableRowSorter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import spry.TestStdf;
import spry.input.DataFile;
import spry.model.DataStoreFactory;
import spry.model.tables.LotInsertionTableModel;

class LotTableFilterTest {
    /**
     * The per-run suffix makes this run's lot names unique; filtering column 1 on RUN picks out
     * just these two rows from anything else the model holds.
     */
    static final String RUN = Long.toString(System.nanoTime());
    static LotInsertionTableModel model = new LotInsertionTableModel();

    @BeforeAll
    static void makeRows() throws Exception {
        for (String lot : new String[] {"ABC", "XYZ"}) {
            File f = new File("target/ltf/" + lot + RUN + ".stdf");
            TestStdf.make(f, lot + RUN, "S1", lot.equals("ABC") ? 8 : 20);
            DataStoreFactory.getInstance().loadDataFile(new DataFile(f)).getLotInsertions()
                    .forEach(LotInsertionTableModel::saveLotInsertion);
        }
        model.reload();
    }

    /** @return the rows shown for the filter values given as column, value, column, value... */
    static int shown(Object... columnsAndValues) {
        Map<Integer, Object> specs = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Arguments come in pairs of column index and value; the index must be an Integer, and
            // an odd-length array would index past the end.
            specs.put((Integer) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        TableRowSorter<LotInsertionTableModel> sorter = new TableRowSorter<>(model);
        sorter.setRowFilter(new LotTableFilter(specs, model));
        return sorter.getViewRowCount();
    }

    @Test
    void textIsACaseInsensitivePatternFoundAnywhere() {
        assertEquals(2, shown(1, RUN));
        assertEquals(1, shown(1, "abc" + RUN));
        // The * matches the characters between "X" and the last digits of RUN, so only the XYZ lot
        // matches.
        assertEquals(1, shown(1, "x*" + RUN.substring(3)));
        assertEquals(0, shown(1, "ABCX" + RUN));
        // Two specs must both match; the column 6 pattern keeps only the XYZ file.
        assertEquals(1, shown(1, RUN, 6, "xyz*.stdf"));
    }

    @Test
    void dateMatchesTheDay() {
        // The test expects both loaded lots to fall on the day of this instant, formatted as
        // MM/dd/yyyy.
        String day = new SimpleDateFormat("MM/dd/yyyy").format(new Date(1_700_001_000_000L));
        assertEquals(2, shown(1, RUN, 3, day));
        assertEquals(0, shown(1, RUN, 3, "01/01/2000"));
    }

    @Test
    void numbersAreMinimums() {
        // With 8 and 20 parts, a value of 10 keeps one lot and 8 keeps both, so the number acts as
        // an inclusive minimum; text that is not a number keeps no rows.
        assertEquals(1, shown(1, RUN, 11, "10"));
        assertEquals(2, shown(1, RUN, 11, "8"));
        assertEquals(0, shown(1, RUN, 11, "many"));
    }

    @Test
    void emptySpecsShowAllRows() {
        assertEquals(model.getRowCount(), shown());
        // Empty, null and blank values add no condition.
        assertEquals(model.getRowCount(), shown(1, "", 2, null, 6, " "));
        TableRowSorter<LotInsertionTableModel> sorter = new TableRowSorter<>(model);
        // A null spec map is also accepted and shows every row.
        sorter.setRowFilter(new LotTableFilter(null, model));
        assertEquals(model.getRowCount(), sorter.getViewRowCount());
    }
}
