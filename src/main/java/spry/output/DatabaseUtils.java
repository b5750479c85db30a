/*
 * Checks through JDBC metadata whether a table exists in the current database, and reports false
 * when the lookup fails.
 */
package spry.output;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseUtils {

    public static boolean tableExists(String table) {
        DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
        Connection con = dcm.getCurrentConnection();
        // PostgreSQL stores unquoted names in lower case, so the name is lowered only for it.
        try (ResultSet rs = con.getMetaData().getTables(null, null, dcm.isPostgres() ? table.toLowerCase() : table, null)) {
            return rs.next();
        } catch (SQLException e) {
            return false;
        }
    }
}
