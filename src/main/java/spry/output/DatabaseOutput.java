package spry.output;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DatabaseOutput {
    private final Connection con;

    public DatabaseOutput(Connection con) {
        this.con = con;
    }

    /**
     * Adds to the table each of the columns that it lacks, with its type from types (varchar where none is given).
     */
    public void addMissingColumns(Collection<String> columns, String table, Map<String, String> types) throws SQLException {
        Set<String> have = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try (Statement st = con.createStatement()) {
            ResultSetMetaData md = st.executeQuery("select * from " + table + " where 1=0").getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                have.add(md.getColumnName(i));
            }
            for (String column : columns) {
                if (!have.contains(column)) {
                    String type = types == null ? null : types.get(column);
                    st.executeUpdate("alter table " + table + " add column \"" + column + "\" "
                            + (type == null ? "varchar" : type));
                }
            }
        }
        if (!con.getAutoCommit()) {
            con.commit();
        }
    }

    /**
     * @return true if the exception reports a row whose key is already stored
     */
    public static boolean isDuplicateEntry(SQLException e) {
        return "23505".equals(e.getSQLState()) || e.getErrorCode() == 19;
    }
}
