package spry.model.tables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import spry.input.DataFile;
import spry.model.BasicSummaryList.Summary;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.RecordBasedDataStore;
import spry.qlc.model.FileStore;

/**
 * Per-test statistics of data files, a row per file and test, stored by file.
 */
public class StatSummaryTableModel extends AbstractDataStoreBasedTableModel<Object[]> {
    protected final List<Object[]> rows = new ArrayList<>();
    private boolean detailed;
    private Collection<DataFile> files = new ArrayList<>();

    /**
     * @param detailed whether the model holds the statistics of all its files
     */
    public StatSummaryTableModel(boolean detailed) {
        this.detailed = detailed;
        makeColumnLists();
    }

    @Override
    public void makeColumnLists() {
        columnNames = new String[] {"File", "Test Number", "Test Name", "Units", "Low Limit", "High Limit", "Count",
                "Fails", "Mean", "Min", "Max", "Sigma"};
        columnTypes = new Class[] {String.class, Long.class, String.class, String.class, Double.class, Double.class,
                Integer.class, Integer.class, Double.class, Double.class, Double.class, Double.class};
    }

    protected Object[] makeRow(String file, Summary s) {
        return new Object[] {file, s.getTestNumber(), s.getName(), s.getUnits(), s.getLowLimit(), s.getHighLimit(),
                s.getCount(), s.getFails(), s.getMean(), s.getMin(), s.getMax(), s.getSigma()};
    }

    /**
     * Replaces the rows of the file with a row for each summary.
     */
    public void setSummaries(Collection<Summary> summaries, String file) {
        rows.removeIf(r -> r[0].equals(file));
        summaries.forEach(s -> rows.add(makeRow(file, s)));
        fireTableDataChanged();
    }

    protected void addDataStore(RecordBasedDataStore rds) {
        List<Summary> all = new ArrayList<>();
        for (LotInsertion li : rds.getLotInsertions()) {
            all.addAll(li.getPartResultHolder().getBasicSummaryList().getCombinedSummaries().values());
        }
        setSummaries(all, FileStore.canonical(rds.getDataFile().getSourceFile()));
    }

    /**
     * Makes the statistics of the data store's tests and stores them.
     */
    public static StatSummaryTableModel makeForDataStore(RecordBasedDataStore rds) {
        StatSummaryTableModel model = new StatSummaryTableModel(true);
        model.addDataStore(rds);
        model.saveToDb();
        return model;
    }

    /**
     * @param recompute whether to compute the statistics from the files at once
     * @param useDatabase whether to take the statistics stored for the files
     */
    public static StatSummaryTableModel loadForFiles(Collection<DataFile> files, boolean recompute, boolean useDatabase)
            throws IOException {
        StatSummaryTableModel model = new StatSummaryTableModel(false);
        model.files = files;
        if (useDatabase) {
            model.createTable();
            boolean all = true;
            for (DataFile df : files) {
                List<Object[]> stored = model.loadRows("where \"File\"=? order by \"Test Number\"",
                        FileStore.canonical(df.getSourceFile()));
                all &= !stored.isEmpty();
                model.rows.addAll(stored);
            }
            model.detailed = all;
        }
        if (recompute) {
            model.updateAllStats(null);
        }
        return model;
    }

    public boolean hasDetailedStats() {
        return detailed;
    }

    /**
     * Computes the statistics of the files from their results and stores them.
     *
     * @param which the files to compute, null for all the model's files
     */
    public void updateAllStats(Collection<DataFile> which) throws IOException {
        for (DataFile df : which == null ? files : which) {
            addDataStore(DataStoreFactory.getInstance().loadDataFile(df, null, null, false, true));
        }
        saveToDb();
        detailed = true;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    protected Object getValue(int row, int column) {
        return rows.get(row)[column];
    }

    @Override
    protected void setValue(Object value, int row, int column) {
        rows.get(row)[column] = value;
    }

    @Override
    public Object[] getRowUnit(int row) {
        return rows.get(row);
    }
}
