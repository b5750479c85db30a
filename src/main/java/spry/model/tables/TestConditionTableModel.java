package spry.model.tables;

import spry.model.BasicSummaryList.Summary;
import spry.model.RecordBasedDataStore;

/**
 * The conditions each test of a file runs under: its type, units and limits, stored by file.
 */
public class TestConditionTableModel extends StatSummaryTableModel {

    public TestConditionTableModel() {
        super(true);
    }

    @Override
    public void makeColumnLists() {
        columnNames = new String[] {"File", "Test Number", "Test Name", "Test Type", "Units", "Low Limit", "High Limit"};
        columnTypes = new Class[] {String.class, Long.class, String.class, String.class, String.class, Double.class,
                Double.class};
    }

    @Override
    protected Object[] makeRow(String file, Summary s) {
        return new Object[] {file, s.getTestNumber(), s.getName(), s.getType(), s.getUnits(), s.getLowLimit(),
                s.getHighLimit()};
    }

    /**
     * Makes the conditions of the data store's tests and stores them.
     */
    public static TestConditionTableModel makeForDataStore(RecordBasedDataStore rds) {
        TestConditionTableModel model = new TestConditionTableModel();
        model.addDataStore(rds);
        model.saveToDb();
        return model;
    }
}
