package spry.ui.pro.chart;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import spry.model.DataStore;

/**
 * Remembers which tests are chosen for charts in each data store.
 */
public class TestSelectionManager {
    private static final TestSelectionManager instance = new TestSelectionManager();
    private final Map<DataStore, Set<Long>> selections = new WeakHashMap<>();

    public static TestSelectionManager getInstance() {
        return instance;
    }

    public synchronized void clearDataStore(DataStore ds) {
        selections.remove(ds);
    }
}
