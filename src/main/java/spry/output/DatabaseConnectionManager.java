/*
 * Lazily opens one shared JDBC connection, at the "DatabaseLoc" URL or else a SQLite file in the
 * app folder, and supplies SQL fragments that differ for PostgreSQL. A listener on that option
 * closes the connection when the location changes and passes the change on to registered
 * listeners, so the next getCurrentConnection opens the new database. Auto-commit is off, so
 * callers commit their own work, and close commits whatever is still pending.
 */
package spry.output;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import spry.util.FileUtils;
import spry.util.NewOptionsManager;

/**
 * Holds the program's one database connection (auto-commit off). The setting "DatabaseLoc" holds a
 * JDBC URL; when it is empty the database is the SQLite file qlc.db in the app folder.
 */
public class DatabaseConnectionManager {
    public static final String LOCATION = "DatabaseLoc";
    private static DatabaseConnectionManager instance;
    /**
     * Copy-on-write lets a listener be added while a change is being delivered, without a
     * concurrent modification error.
     */
    private final List<PreferenceChangeListener> listeners = new CopyOnWriteArrayList<>();
    private Connection connection;

    public static synchronized DatabaseConnectionManager getInstance() {
        if (instance == null) {
            instance = new DatabaseConnectionManager();
        }
        return instance;
    }

    private DatabaseConnectionManager() {
        NewOptionsManager options = NewOptionsManager.getInstance();
        options.createOption(LOCATION, "", null);
        // The connection is closed before listeners are notified, so a listener that queries the
        // database gets a connection to the new location.
        options.addListener((name, value) -> {
            if (LOCATION.equals(name)) {
                close();
                PreferenceChangeEvent event = new PreferenceChangeEvent(
                        Preferences.userNodeForPackage(NewOptionsManager.class), LOCATION, String.valueOf(value));
                listeners.forEach(l -> l.preferenceChange(event));
            }
        });
    }

    /**
     * @return the JDBC URL of the database in use
     */
    public String getLocationValue() {
        Object location = NewOptionsManager.getInstance().getOption(LOCATION);
        // A null or blank option, including the "" value the option is created with, falls back to
        // the SQLite file.
        if (location == null || location.toString().isBlank()) {
            return "jdbc:sqlite:" + new File(FileUtils.getAppDir(), "qlc.db").getAbsolutePath();
        }
        return location.toString().trim();
    }

    public boolean isPostgres() {
        return getLocationValue().startsWith("jdbc:postgresql:");
    }

    public synchronized Connection getCurrentConnection() {
        if (connection == null) {
            Properties props = new Properties();
            // The driver properties differ by URL: a PostgreSQL URL gets autosave, and any other
            // URL gets the SQLite journal mode and lock-wait timeout.
            if (isPostgres()) {
                props.setProperty("autosave", "always");
            } else {
                props.setProperty("journal_mode", "WAL");
                props.setProperty("busy_timeout", "30000");
            }
            try {
                connection = DriverManager.getConnection(getLocationValue(), props);
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                // A failure to open becomes an unchecked exception that names the URL and keeps
                // the SQLException as its cause.
                throw new IllegalStateException("Cannot open database " + getLocationValue() + ": " + e.getMessage(), e);
            }
        }
        return connection;
    }

    /**
     * The listener is told, with key "DatabaseLoc", when the database location changes.
     */
    public void addDbChangeListener(PreferenceChangeListener listener) {
        listeners.add(listener);
    }

    public String getPrimaryKeyLine() {
        return isPostgres() ? "id serial primary key" : "id integer primary key autoincrement";
    }

    public String getUniqueConstraint(List<String> columns) {
        return "unique (" + String.join(", ", columns) + ")";
    }

    public String getForeignKeyLine(String table, String column, String refTable, String refColumn) {
        return "constraint fk_" + table + "_" + column + " foreign key (" + column + ") references "
                + refTable + "(" + refColumn + ") on delete cascade";
    }

    public synchronized void close() {
        if (connection != null) {
            try {
                // Committing first keeps pending work from being lost when the location changes.
                // The field is reset even if close fails, so a later call reopens the connection.
                if (!connection.getAutoCommit()) {
                    connection.commit();
                }
                connection.close();
            } catch (SQLException e) {
                Logger.getLogger("spry.output").warning(e.toString());
            }
            connection = null;
        }
    }
}
