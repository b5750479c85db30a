/*
 * Holds the dashboard rows, one per lot insertion, as arrays of 34 cells in the order of colNames.
 * toRow flattens a lot insertion into such a row, taking text columns from its STDF attributes and
 * computed columns from its getters. setLotInsertionList and saveLotInsertion store rows keyed by
 * file, lot and sublot; reload reads them back in sorted order. show swaps the whole row list on
 * the Swing event thread. getRowUnit turns a row back into a reduced ActualLotInsertion.
 */
package spry.model.tables;

import com.google.common.collect.ImmutableList;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import spry.input.DataFile;
import spry.model.ActualLotInsertion;
import spry.model.Lot;
import spry.model.LotInsertion;

/**
 * The dashboard's rows: one per lot insertion, as stored in the database.
 */
public class LotInsertionTableModel extends AbstractDataStoreBasedTableModel<LotInsertion> {
    /**
     * colNames, COLUMN_TYPES and ATTRIBUTES must stay the same length and order; the code indexes
     * them by position, e.g. 1 is Lotid, 2 Sublotid, 10 Yield, 11 Parts and 12 Good Parts.
     */
    public static final List<String> colNames = ImmutableList.of("Use File", "Lotid", "Sublotid", "Start", "Finish",
            "Disposition", "Containing File", "Program", "Revision", "Part Type", "Yield", "Parts", "Good Parts", "Tests",
            "Node Name", "Temperature", "File Size", "Tester Type", "Facility", "Description", "Handler", "Flow ID",
            "Package", "Family", "Avg Test Time", "Probe Card", "Process ID", "Mode Code", "Retest Code", "Test Code",
            "Exec Type", "Operator", "Lot Description", "Setup Time");
    private static final Class<?>[] COLUMN_TYPES = {Boolean.class, String.class, String.class, Date.class, Date.class,
            String.class, File.class, String.class, String.class, String.class, Float.class, Integer.class, Integer.class,
            Integer.class, String.class, String.class, Long.class, String.class, String.class, String.class, String.class,
            String.class, String.class, String.class, Float.class, String.class, String.class, String.class, String.class,
            String.class, String.class, String.class, String.class, Date.class};
    // the STDF field shown in each text column
    private static final String[] ATTRIBUTES = {null, null, "sblot_id", null, null, "disp_cod", null, "job_nam",
            "job_rev", "part_typ", null, null, null, null, "node_nam", "tst_temp", null, "tstr_typ", "facil_id", null,
            "hand_id", "flow_id", "pkg_typ", "famly_id", null, "card_id", "proc_id", "mode_cod", "rtst_cod", "test_cod",
            "exec_typ", "oper_nam", "usr_desc", null};
    /**
     * Index of "Containing File", the first of the three key columns with Lotid and Sublotid.
     */
    private static final int FILE = 6;
    private static final int DESCRIPTION = 19;

    /**
     * The list is swapped whole by show; cells change in place only through setValue.
     */
    private volatile List<Object[]> rows = new ArrayList<>();

    public LotInsertionTableModel() {
        makeColumnLists();
    }

    public static String getColName(int column) {
        return colNames.get(column);
    }

    @Override
    protected void makeColumnLists() {
        // The names are copied into a new array, while the type array is shared.
        columnNames = colNames.toArray(new String[0]);
        columnTypes = COLUMN_TYPES;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public Object getValue(int row, int column) {
        return rows.get(row)[column];
    }

    @Override
    public void setValue(Object value, int row, int column) {
        // Only "Use File" and "Description" accept edits; writes to any other column are ignored.
        if (isCellEditable(row, column)) {
            rows.get(row)[column] = value;
        }
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0 || column == DESCRIPTION;
    }

    @Override
    public LotInsertion getRowUnit(int row) {
        Object[] r = rows.get(row);
        // Only file, lot, sublot, part count and good count come back from the row; the other
        // fields keep their defaults.
        return new ActualLotInsertion(new DataFile((File) r[FILE]), new Lot((String) r[1]), (String) r[2],
                (Integer) r[11], (Integer) r[12]);
    }

    /**
     * Shows the lot insertions and stores them in the database.
     */
    public void setLotInsertionList(List<LotInsertion> insertions) {
        List<Object[]> made = new ArrayList<>();
        insertions.forEach(li -> made.add(toRow(li)));
        // Rows are stored before they are shown, so a DaoException from the save leaves the view
        // as it was.
        saveRows(made, FILE, 1, 2);
        show(made);
    }

    /**
     * Stores the lot insertion's row, replacing the row of the same file, lot and sublot.
     */
    public static void saveLotInsertion(LotInsertion li) {
        // A fresh model is made only to supply the column names and table name.
        new LotInsertionTableModel().saveRows(ImmutableList.of(toRow(li)), FILE, 1, 2);
    }

    private static Object[] toRow(LotInsertion li) {
        Object[] r = new Object[colNames.size()];
        for (int c = 0; c < r.length; c++) {
            // Text columns come from the STDF attributes first; the computed columns below then
            // overwrite their cells.
            r[c] = ATTRIBUTES[c] == null ? null : li.getAttribute(ATTRIBUTES[c]);
        }
        int parts = li.getPartResultCount();
        r[0] = Boolean.FALSE;
        // A missing lot is stored as the text "null".
        r[1] = li.getLot() == null ? "null" : li.getLot().getLotid();
        r[3] = li.getStart();
        r[4] = li.getFinish();
        r[FILE] = li.getSourceFile().getSourceFile();
        // Yield is the percentage of good parts, e.g. 95 good of 200 gives 47.5; with no parts it
        // is 0 rather than the NaN that 0/0 gives.
        r[10] = parts == 0 ? 0f : 100f * li.getGoodCount() / parts;
        r[11] = parts;
        r[12] = li.getGoodCount();
        r[13] = li.getTestCount();
        r[16] = li.getFileSize();
        r[DESCRIPTION] = li.getDescription();
        r[24] = li.getAvgTestTime();
        r[33] = li.getSetup();
        return r;
    }

    /**
     * Reads the rows again from the database.
     */
    public void reload() {
        createTable();
        // The order by makes rows of one file, lot and sublot appear together, in sorted order.
        show(loadRows("order by \"Containing File\", \"Lotid\", \"Sublotid\""));
    }

    private void show(List<Object[]> loaded) {
        Runnable swap = () -> {
            rows = loaded;
            fireTableDataChanged();
        };
        // Headless or already on the event thread, the swap runs now; otherwise it is queued, so
        // rows may still be the old list when show returns.
        if (GraphicsEnvironment.isHeadless() || SwingUtilities.isEventDispatchThread()) {
            swap.run();
        } else {
            SwingUtilities.invokeLater(swap);
        }
    }

    /**
     * Forgets the file: deletes its rows and its data store entry, so that it is read again when seen.
     */
    public void deleteInDb(File file) {
        // Converting with toDb gives the same path string that was stored in "Containing File", so
        // the delete matches.
        String path = (String) toDb(file);
        execute("delete from " + getTableName() + " where \"Containing File\"=?", path);
        execute("delete from datastorefile where datastorefile=?", path);
    }

    /**
     * Stores the row's value of the column.
     */
    public void updateInDb(int row, int column) {
        Object[] r = rows.get(row);
        // The row is matched by its stored file, lot and sublot; lot and sublot are passed as is
        // because they are already strings.
        execute("update " + getTableName() + " set \"" + colNames.get(column) + "\"=? where \"Containing File\"=?"
                + " and \"Lotid\"=? and \"Sublotid\"=?", toDb(r[column]), toDb(r[FILE]), r[1], r[2]);
    }
}
