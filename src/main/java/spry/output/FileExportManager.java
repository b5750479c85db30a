package spry.output;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The formats a table can be exported in; CSV is the only one.
 */
public class FileExportManager {
    private static final FileExportManager instance = new FileExportManager();

    public static FileExportManager getInstance() {
        return instance;
    }

    /**
     * @return a file chooser filter for the format's files, null for an unknown format
     */
    public FileFilter getFormat(String format) {
        return "CSV".equalsIgnoreCase(format) ? new FileNameExtensionFilter("CSV files (*.csv)", "csv") : null;
    }

    /**
     * @return a new writer of tables in the format, null for an unknown format
     */
    public TableDataStreamer getOutputFormatter(String format) {
        return "CSV".equalsIgnoreCase(format) ? new TableDataStreamer() : null;
    }
}
