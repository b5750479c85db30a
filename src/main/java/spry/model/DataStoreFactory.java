package spry.model;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import spry.input.DataFile;
import spry.input.DataFileIterator;
import spry.input.DataRecord;
import spry.model.test.TestFilter;

public class DataStoreFactory {
    private static final DataStoreFactory instance = new DataStoreFactory();

    public static DataStoreFactory getInstance() {
        return instance;
    }

    /**
     * @return all the records and lot insertions of the file
     * @throws IOException if it is not a readable STDF file
     */
    public RecordBasedDataStore loadDataFile(DataFile df) throws IOException {
        return loadDataFile(df, null, null, true, true);
    }

    /**
     * @param recordListener is handed each record read; may be null
     * @param filter keeps the results of the tests it includes; null keeps all
     * @param keepRecords whether the data store holds the records as well as the lot insertions
     * @param throwIfInvalid whether a file that is not STDF raises an IOException, else null is returned
     */
    public RecordBasedDataStore loadDataFile(DataFile df, Consumer<DataRecord> recordListener, TestFilter filter,
            boolean keepRecords, boolean throwIfInvalid) throws IOException {
        RecordBasedDataStore ds = new RecordBasedDataStore(df, recordListener, filter, keepRecords);
        if (DataFileIterator.readOneFile(df, ds)) {
            return ds;
        }
        if (throwIfInvalid) {
            throw new IOException(df + " is not a readable STDF file");
        }
        return null;
    }

    /**
     * @return true for a data store path s3://bucket/prefix (which File shortens to s3:/bucket/prefix)
     */
    public static boolean isS3Path(File f) {
        String path = f.getPath();
        return path.startsWith("s3:") || path.contains(File.separator + "s3:" + File.separator);
    }
}
