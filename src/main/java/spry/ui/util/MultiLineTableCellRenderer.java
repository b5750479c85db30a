/*
 * Renders a cell as a JTextArea, joining a String[] value with line breaks (null elements become
 * empty lines), and makes the row tall enough for the text.
 */
package spry.ui.util;

import java.awt.Component;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a String[] as one line per element, making the row tall enough.
 */
public class MultiLineTableCellRenderer extends JTextArea implements TableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column) {
        setText(value instanceof String[] ? Arrays.stream((String[]) value).map(s -> s == null ? "" : s)
                .collect(Collectors.joining("\n")) : value == null ? "" : value.toString());
        setFont(table.getFont());
        setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        int height = getPreferredSize().height;
        // Rows are only ever made taller, so a row keeps its height after its text gets shorter.
        if (table.getRowHeight(row) < height) {
            table.setRowHeight(row, height);
        }
        // The same component is returned for every cell.
        return this;
    }
}
