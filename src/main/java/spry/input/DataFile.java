/*
 * Pairs a file as found with the path of the STDF file holding its data, and orders and compares
 * them by source file, then by that path.
 */
package spry.input;

import java.io.File;

/**
 * A test data file: the file as found, and the STDF file that holds its data (the same file unless it was converted).
 */
public class DataFile implements Comparable<DataFile> {
    private final File sourceFile;
    private final String stdfFile;

    public DataFile(File sourceFile) {
        // With no converted file, the source file's absolute path stands as the STDF path.
        this(sourceFile, sourceFile.getAbsolutePath());
    }

    public DataFile(File sourceFile, String stdfFile) {
        this.sourceFile = sourceFile;
        this.stdfFile = stdfFile;
    }

    public static String getTableCreate() {
        return "create table if not exists datafile (source_file varchar(255), standard_name varchar(255))";
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public String getStdfFile() {
        return stdfFile;
    }

    public String getName() {
        return sourceFile.getName();
    }

    @Override
    public int compareTo(DataFile o) {
        int c = sourceFile.compareTo(o.sourceFile);
        // String.valueOf lets a null STDF path compare as text instead of throwing.
        return c != 0 ? c : String.valueOf(stdfFile).compareTo(String.valueOf(o.stdfFile));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataFile && compareTo((DataFile) o) == 0;
    }

    @Override
    public int hashCode() {
        // Hashing on the source file alone agrees with equals, because equal objects always share
        // their source file.
        return sourceFile.hashCode();
    }

    @Override
    public String toString() {
        return sourceFile.getPath();
    }
}
