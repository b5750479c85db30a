/*
 * Presents several data stores as one: each call builds a fresh list by concatenating the stores'
 * lists in the order the stores were added, and clear empties every store before dropping them.
 */
package spry.model;

import java.util.ArrayList;
import java.util.List;

import spry.input.DataRecord;

/**
 * The data of several files taken together.
 */
public class MultiFileDataStore implements DataStore {
    private final List<DataStore> dataStores = new ArrayList<>();

    public void addDataStore(DataStore ds) {
        // A null store, such as loadDataFile returns for an unreadable file when it is told not to
        // throw, is skipped.
        if (ds != null) {
            dataStores.add(ds);
        }
    }

    public List<DataStore> getDataStores() {
        return dataStores;
    }

    @Override
    public List<LotInsertion> getLotInsertions() {
        // A new list on each call, so adding to or removing from it leaves the stores unchanged.
        List<LotInsertion> all = new ArrayList<>();
        dataStores.forEach(ds -> all.addAll(ds.getLotInsertions()));
        return all;
    }

    @Override
    public List<DataRecord> getRecords() {
        List<DataRecord> all = new ArrayList<>();
        dataStores.forEach(ds -> all.addAll(ds.getRecords()));
        return all;
    }

    @Override
    public void clear() {
        dataStores.forEach(DataStore::clear);
        dataStores.clear();
    }
}
