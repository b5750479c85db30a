/*
 * Table cell renderer that shows File values as their full path or, after setShowPath(false), as
 * their name only; other values are shown as the base renderer shows them.
 */
package spry.ui.util;

import java.io.File;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a File by its name, or by its path.
 */
public class FileTableCellRenderer extends DefaultTableCellRenderer {
    private boolean showPath = true;

    public void setShowPath(boolean showPath) {
        this.showPath = showPath;
    }

    @Override
    protected void setValue(Object value) {
        if (value instanceof File) {
            value = showPath ? ((File) value).getPath() : ((File) value).getName();
        }
        super.setValue(value);
    }
}
