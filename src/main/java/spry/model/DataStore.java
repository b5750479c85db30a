package spry.model;

import java.util.List;

import spry.input.DataRecord;

/**
 * The data of one or more test data files.
 */
public interface DataStore {
    List<LotInsertion> getLotInsertions();

    /**
     * @return the records kept, in file order
     */
    List<DataRecord> getRecords();

    /**
     * Lets go of the records and lot insertions.
     */
    void clear();
}
