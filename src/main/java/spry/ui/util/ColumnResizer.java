/*
 * Sets each column's preferred width, either from a fixed value or from the widest of its rendered
 * header and cells.
 */
package spry.ui.util;

import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public class ColumnResizer {

    /**
     * Sets the preferred widths of the columns given in widths (by view column index); fits the others to
     * their header and content.
     */
    public static void adjustColumnPreferredWidths(JTable table, Map widths) {
        for (int c = 0; c < table.getColumnCount(); c++) {
            TableColumn column = table.getColumnModel().getColumn(c);
            // c is boxed to an Integer, so a width stored under a Long or String key is not found.
            // A value that is not a Number falls back to measuring.
            Object fixed = widths == null ? null : widths.get(c);
            int width;
            if (fixed instanceof Number) {
                width = ((Number) fixed).intValue();
            } else {
                width = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table,
                        column.getHeaderValue(), false, false, -1, c).getPreferredSize().width;
                // Every row is rendered, so the cost grows with rows times columns.
                for (int r = 0; r < table.getRowCount(); r++) {
                    width = Math.max(width, table.prepareRenderer(table.getCellRenderer(r, c), r, c).getPreferredSize().width);
                }
                // Adds the intercell spacing plus 4 pixels: a widest cell of 80 with a spacing of
                // 1 gives 85.
                width += table.getIntercellSpacing().width + 4;
            }
            column.setPreferredWidth(width);
        }
    }
}
