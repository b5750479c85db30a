package spry.stdf;

import java.io.File;
import java.io.FileFilter;

import spry.util.FileUtils;

/**
 * Accepts STDF files (.stdf, .std), and CSV files when asked to.
 */
public class StdfFileFilter implements FileFilter {
    private boolean includeCsv = false;

    public void setIncludeCsv(boolean includeCsv) {
        this.includeCsv = includeCsv;
    }

    @Override
    public boolean accept(File f) {
        String ext = FileUtils.getOriginalExtension(f);
        return f.isFile() && (ext.equals("stdf") || ext.equals("std") || includeCsv && ext.equals("csv"));
    }
}
