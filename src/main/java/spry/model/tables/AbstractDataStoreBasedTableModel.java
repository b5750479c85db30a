/*
 * Bridges a Swing table model and a database table of the same shape. Subclasses fill columnNames
 * and columnTypes, in step, and supply cell access; the table is named after the concrete class.
 * createTable makes the table and adds any missing columns. saveRows deletes stored rows by key
 * and inserts the new ones in one commit, and loadRows reads rows back. toDb and fromDb convert
 * cell values to and from the SQL types chosen by sqlType. Every statement runs while holding the
 * lock of the shared connection, so work from different threads on that connection does not
 * interleave.
 */
package spry.model.tables;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.qlc.dao.DaoException;
import spry.qlc.model.FileStore;

/**
 * A table model whose rows can be stored in the database, in a table named after the class with a column
 * for each of its column names.
 */
public abstract class AbstractDataStoreBasedTableModel<T> extends AbstractTableModel {
    /**
     * Both arrays must have the same length and order; saveToDb treats the first getKeyColumnCount
     * names as the row key.
     */
    protected String[] columnNames = new String[0];
    protected Class[] columnTypes = new Class[0];

    protected abstract Object getValue(int row, int column);

    protected abstract void setValue(Object value, int row, int column);

    public abstract T getRowUnit(int row);

    protected abstract void makeColumnLists();

    /**
     * @return how many leading columns identify the rows that saveToDb replaces
     */
    public int getKeyColumnCount() {
        return 1;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columnTypes[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        return getValue(row, column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        setValue(value, row, column);
        // The edit is applied first, then listeners are told that only this row changed.
        fireTableRowsUpdated(row, row);
    }

    protected String getTableName() {
        // The concrete class's simple name, e.g. LotInsertionTableModel, is the SQL table name.
        return getClass().getSimpleName();
    }

    protected static Connection connection() {
        return DatabaseConnectionManager.getInstance().getCurrentConnection();
    }

    /**
     * Makes the table, and adds the columns it lacks.
     */
    public void createTable() {
        Map<String, String> types = new TreeMap<>();
        StringBuilder sql = new StringBuilder("create table if not exists " + getTableName() + " (");
        for (int c = 0; c < columnNames.length; c++) {
            types.put(columnNames[c], sqlType(columnTypes[c]));
            // Each column name is double-quoted so names with spaces, such as "Containing File",
            // are valid identifiers.
            sql.append(c == 0 ? "" : ", ").append('"').append(columnNames[c]).append("\" ").append(sqlType(columnTypes[c]));
        }
        execute(sql + ")");
        Connection con = connection();
        synchronized (con) {
            try {
                // "create table if not exists" leaves an existing table as it is, so columns it
                // lacks are added here from the same name-to-type map.
                new DatabaseOutput(con).addMissingColumns(Arrays.asList(columnNames), getTableName(), types);
            } catch (SQLException e) {
                throw new DaoException(e);
            }
        }
    }

    /**
     * Replaces the stored rows that share the key columns of this model's rows with its rows.
     */
    public void saveToDb() {
        List<Object[]> rows = new ArrayList<>();
        for (int r = 0; r < getRowCount(); r++) {
            Object[] row = new Object[columnNames.length];
            for (int c = 0; c < row.length; c++) {
                // Cell values are copied through getValue, the same source the table view reads.
                row[c] = getValue(r, c);
            }
            rows.add(row);
        }
        int[] keys = new int[getKeyColumnCount()];
        // Key columns are the leading indices, e.g. a key count of 1 gives {0}.
        Arrays.setAll(keys, i -> i);
        saveRows(rows, keys);
    }

    protected void saveRows(List<Object[]> rows, int... keyColumns) {
        // The table is made or widened first, so the delete and insert below find every column.
        createTable();
        // "1=1" lets each key add " and ..." the same way; keys FILE, 1 and 2 give: delete from T
        // where 1=1 and "Containing File"=? and "Lotid"=? and "Sublotid"=?.
        StringBuilder delete = new StringBuilder("delete from " + getTableName() + " where 1=1");
        for (int key : keyColumns) {
            delete.append(" and \"").append(columnNames[key]).append("\"=?");
        }
        // Each key tuple is converted with toDb like the inserted values, so it matches the stored
        // form; the set keeps one delete per distinct key, in first-seen order.
        Set<List<Object>> keyValues = new LinkedHashSet<>();
        for (Object[] row : rows) {
            List<Object> values = new ArrayList<>();
            for (int key : keyColumns) {
                values.add(toDb(row[key]));
            }
            keyValues.add(values);
        }
        // One placeholder per column, e.g. three columns give "?, ?, ?"; at least one column is
        // needed, as repeat throws on a negative count.
        String insert = "insert into " + getTableName() + " (\"" + String.join("\", \"", columnNames) + "\") values ("
                + "?, ".repeat(columnNames.length - 1) + "?)";
        Connection con = connection();
        synchronized (con) {
            try {
                // All deletes run before any insert, so rows of this batch that share a key do not
                // remove each other; one commit covers both, and an SQLException skips the commit
                // and surfaces as DaoException.
                for (List<Object> values : keyValues) {
                    run(con, delete.toString(), values.toArray());
                }
                for (Object[] row : rows) {
                    run(con, insert, Arrays.stream(row).map(AbstractDataStoreBasedTableModel::toDb).toArray());
                }
                con.commit();
            } catch (SQLException e) {
                throw new DaoException(e);
            }
        }
    }

    /**
     * @return the stored rows that the SQL clause (e.g. a where or order by clause) selects
     */
    protected List<Object[]> loadRows(String clause, Object... params) {
        List<Object[]> rows = new ArrayList<>();
        // The clause follows the table name, and the params fill its placeholders in order.
        String sql = "select \"" + String.join("\", \"", columnNames) + "\" from " + getTableName() + " " + clause;
        Connection con = connection();
        synchronized (con) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Object[] row = new Object[columnNames.length];
                        for (int c = 0; c < row.length; c++) {
                            // Columns are read by position, in the order of columnNames, and each
                            // value is converted to its column's type.
                            row[c] = fromDb(rs.getObject(c + 1), columnTypes[c]);
                        }
                        rows.add(row);
                    }
                }
                con.commit();
            } catch (SQLException e) {
                throw new DaoException(e);
            }
        }
        return rows;
    }

    /**
     * Runs an update with the given values and commits it.
     */
    protected static void execute(String sql, Object... params) {
        Connection con = connection();
        synchronized (con) {
            try {
                // Commits at once after the single statement, unlike saveRows, which commits a
                // whole batch.
                run(con, sql, params);
                con.commit();
            } catch (SQLException e) {
                throw new DaoException(e);
            }
        }
    }

    private static void run(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1.
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    private static String sqlType(Class<?> type) {
        // Dates are stored as epoch milliseconds in bigint, booleans as 0 or 1 in integer; any
        // type not listed, such as String or File, is stored as varchar.
        if (type == Date.class || type == Long.class) {
            return "bigint";
        }
        if (type == Integer.class || type == Boolean.class) {
            return "integer";
        }
        return type == Float.class || type == Double.class ? "double precision" : "varchar";
    }

    protected static Object toDb(Object value) {
        // Dates become milliseconds, Files a canonical path string, booleans 1 or 0, and a float
        // or double becomes a double, e.g. 2.5f gives 2.5; other values pass unchanged.
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof File) {
            return FileStore.canonical((File) value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            // NaN is stored as SQL null, so it reads back through fromDb as null rather than NaN.
            return Double.isNaN(d) ? null : d;
        }
        return value;
    }

    private static Object fromDb(Object value, Class<?> type) {
        if (value == null) {
            // A null reads as false in a Boolean column and as null in any other column.
            return type == Boolean.class ? Boolean.FALSE : null;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == File.class) {
            return new File(value.toString());
        }
        // Every remaining column type is numeric, so the value must be a Number here.
        Number n = (Number) value;
        if (type == Date.class) {
            return new Date(n.longValue());
        }
        if (type == Boolean.class) {
            return n.intValue() != 0;
        }
        if (type == Integer.class) {
            return n.intValue();
        }
        if (type == Long.class) {
            return n.longValue();
        }
        return type == Float.class ? (Object) n.floatValue() : (Object) n.doubleValue();
    }
}
