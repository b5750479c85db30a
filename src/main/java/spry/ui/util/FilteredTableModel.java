/*
 * Presents chosen columns of another table model, in the order they were added, with all of its
 * rows. Each method maps its view column through the columns list to the source column. Change
 * events from the source are sent again from this model, with the same rows and type but marked as
 * affecting all columns.
 */
package spry.ui.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Shows chosen columns of another table model, and passes on its changes.
 */
public class FilteredTableModel extends AbstractTableModel {
    private final TableModel model;
    /**
     * The list index is the view column and the value is the source column; a duplicate shows the
     * same source column twice.
     */
    private final List<Integer> columns = new ArrayList<>();

    public FilteredTableModel(TableModel model) {
        this.model = model;
        // ALL_COLUMNS is used because a source column index does not match the view's numbering.
        model.addTableModelListener(e -> fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(),
                TableModelEvent.ALL_COLUMNS, e.getType())));
    }

    public void clearColumns() {
        columns.clear();
        // A structure change makes a JTable rebuild its columns from this model.
        fireTableStructureChanged();
    }

    public void showColumn(int column) {
        columns.add(column);
        fireTableStructureChanged();
    }

    @Override
    public int getRowCount() {
        return model.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public String getColumnName(int column) {
        // A view column outside the list throws IndexOutOfBoundsException.
        return model.getColumnName(columns.get(column));
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return model.getColumnClass(columns.get(column));
    }

    @Override
    public Object getValueAt(int row, int column) {
        return model.getValueAt(row, columns.get(column));
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return model.isCellEditable(row, columns.get(column));
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        model.setValueAt(value, row, columns.get(column));
    }
}
