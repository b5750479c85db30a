/*
 * Receives each raw record through processRecord, decodes it and routes it. Each MIR starts a new
 * StdfLotInsertion that takes that MIR and every later record until the next MIR, so one file can
 * yield several insertions. The same decoded record may also be kept in the record list and handed
 * to the listener. isFinished never reports completion, and finish does nothing.
 */
package spry.model;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.test.TestFilter;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.StdfUser;

/**
 * The records of one STDF file and its lot insertions, one per MIR.
 */
public class RecordBasedDataStore implements DataStore, StdfUser {
    private final DataFile dataFile;
    private final Consumer<DataRecord> recordListener;
    private final TestFilter filter;
    private final boolean keepRecords;
    private final List<DataRecord> records = new ArrayList<>();
    private final List<LotInsertion> lotInsertions = new ArrayList<>();
    /**
     * The insertion now receiving records; null before the first MIR, so records ahead of it join
     * no insertion.
     */
    private StdfLotInsertion current;

    /**
     * @param recordListener is handed each record read; may be null
     * @param filter keeps the results of the tests it includes; null keeps all
     * @param keepRecords whether getRecords holds the records read
     */
    public RecordBasedDataStore(DataFile dataFile, Consumer<DataRecord> recordListener, TestFilter filter, boolean keepRecords) {
        this.dataFile = dataFile;
        this.recordListener = recordListener;
        this.filter = filter;
        this.keepRecords = keepRecords;
    }

    @Override
    public DataRecord processRecord(int position, short recTyp, short recSubTyp, ByteBuffer buf, long byteOffset) {
        DataRecord r = DataRecord.read(recTyp, recSubTyp, buf);
        // A record that does not decode is dropped entirely: no insertion, record list or listener
        // sees it.
        if (r == null) {
            return null;
        }
        // The new insertion is made before the add below, so the MIR itself is its first record.
        if (r.getType() == StdfRecordTypes.MIR) {
            current = new StdfLotInsertion(dataFile, filter);
            lotInsertions.add(current);
        }
        if (current != null) {
            // The filter passed to each insertion decides which test results it keeps; the record
            // list and listener still get every record.
            current.add(r);
        }
        if (keepRecords) {
            records.add(r);
        }
        if (recordListener != null) {
            recordListener.accept(r);
        }
        return r;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    @Override
    public void finish() {
    }

    public DataFile getDataFile() {
        return dataFile;
    }

    @Override
    public List<LotInsertion> getLotInsertions() {
        return lotInsertions;
    }

    @Override
    public List<DataRecord> getRecords() {
        return records;
    }

    @Override
    public void clear() {
        records.clear();
        lotInsertions.clear();
    }
}
