/*
 * Presents a read-only, 13-column summary of a LotInsertionTableModel by mapping each display
 * column to one or two of that model's columns by index. Row count is delegated, so display rows
 * and insertion rows stay aligned one to one. Paired columns are returned as two-element String
 * arrays for a renderer to show together. Only the "Use File" column can be edited, and it writes
 * straight back to the insertion model.
 */
package spry.filemanager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import spry.model.tables.LotInsertionTableModel;

@SuppressWarnings("serial")
public class LotDashboardTableModel extends AbstractTableModel {

	private String[] columns = {
			"Use File",
			"Part Type",
			"Program/Rev",
			"Lotid",
			"Sublotid",
			"TC/Temp",
			"TestStep",
			"Tester/Oper",
			"Handler/Card",
			"Start/Finish",
			"Parts",
			"Good Parts",
			"Yield"
	};

	private LotInsertionTableModel insertionModel = null;
	
	public LotDashboardTableModel(LotInsertionTableModel insertionModel) {
		this.insertionModel = insertionModel;
	}
	
	public int getRowCount() {
		return insertionModel.getRowCount();
	}

	public int getColumnCount() {
		return columns.length;
	}

	public String getColumnName(int column) {
		return columns[column];
	}
	
	/**
	 * These classes must agree with what getValueAt returns: columns 2, 5, 7, 8 and 9 produce
	 * two-element String arrays, and 0 is the editable Boolean checkbox.
	 */
	public Class<?> getColumnClass(int column) {
		switch (column) {
		case 10:
		case 11: return Integer.class;
		case 12: return Float.class;
		case 0: return Boolean.class;
		case 9:
		case 8:
		case 7:
		case 5:
		case 2: return String[].class;
		case 6:
		case 4:
		case 3:
		case 1: return String.class;
		
		default:
			return Object.class;
		}
	}

	public boolean isCellEditable(int row, int column) {
		if (column == 0) {
			return true;
		}
		
		return false;
	}

	/**
	 * The source indices are not in display order; for example, display column 12 (Yield) reads
	 * source column 10, while display column 10 (Parts) reads source column 11.
	 */
	public Object getValueAt(int row, int column) {
		try {
			switch (column) {
			case 0: return insertionModel.getValue(row, 0);
			case 1: return insertionModel.getValue(row, 9);
			case 2: { 
				String[] returnValue = {
						(String) insertionModel.getValue(row, 7),// job name
						(String) insertionModel.getValue(row, 8) // job rev string
						};
				return returnValue;
			}
			case 3: return insertionModel.getValue(row, 1);
			case 4: return insertionModel.getValue(row, 2);
			case 5: {
				String[] retVal = {
						(String) insertionModel.getValue(row, 15), // temperature
						(String) insertionModel.getValue(row, 32) // temperature qualifier
				};
				return retVal;
			}
			
			case 6: return insertionModel.getValue(row, 29); // test step
			case 7: { 
				String[] returnValue = {
						(String) insertionModel.getValue(row, 14),
						(String) insertionModel.getValue(row, 31)
						};
				return returnValue;
			}
			case 8: {
				Object first = insertionModel.getValue(row, 20);
				Object second = insertionModel.getValue(row, 25);
				String[] retVal = {
						first == null ? "" : first.toString(),
						second == null ? null : second.toString()
				};
				return retVal;
			}
			case 9: { 
				// A fresh formatter is built on each call, so no SimpleDateFormat instance is
				// shared, since that class is not thread-safe.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date start = (Date) insertionModel.getValue(row, 3);
				Date finish = (Date) insertionModel.getValue(row, 4);
				String[] returnValue = {
						start == null ? "" : format.format(start),// start time
						finish == null ? "" : format.format(finish)} // end time
						;
				return returnValue;
			}
			case 10: return insertionModel.getValue(row, 11);
			case 11: return insertionModel.getValue(row, 12);
			case 12: return insertionModel.getValue(row, 10); // yield
			default:
			}
		} catch (Throwable t) {
			// Any failure, including a ClassCastException from the casts above, is logged with its
			// full stack trace rather than thrown into the table's painting code.
			Logger log = Logger.getLogger("spry.filemanager");
			StringWriter sw = new StringWriter();
			PrintWriter ps = new PrintWriter(sw);
			t.printStackTrace(ps);
			log.warning(sw.toString());
		}
		// Unknown columns and failed reads both give null, which the table shows as an empty cell.
		return null;
	}

	public void setValueAt(Object newValue, int row, int column) {
		// Display column 0 and source column 0 hold the same value, so passing the column index
		// through unchanged is correct.
		if (column == 0) {
			// toggle selection
			insertionModel.setValue(newValue, row, column);
		}
	}
}
