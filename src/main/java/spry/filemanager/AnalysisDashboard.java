/*
 * AnalysisDashboard fills a shared JTable with a view of the store list's file table model, in one
 * of two layouts chosen from the USE_FILE_DASHBOARD option at construction and rebuilt whenever
 * that option changes. Each layout swaps in its own table model, sets its renderers, registers the
 * table as a listener and sets preferred widths; the lot layout also installs a case-insensitive
 * multi-key row sorter. The public methods then work on whatever layout is current:
 * changeSelectedFiles walks checked or highlighted rows for makeFileList and recreateReports,
 * redrawFileTable reapplies a row filter, and exportDashboard writes the current model to CSV.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.output.FileExportManager;
import spry.output.TableDataStreamer;
import spry.ui.QuickEditApp;
import spry.ui.QuickEditExceptionHandler;
import spry.ui.util.ColumnResizer;
import spry.ui.util.FileTableCellRenderer;
import spry.ui.util.FilteredTableModel;
import spry.ui.util.LotTableFilter;
import spry.ui.util.MultiLineTableCellRenderer;
import spry.ui.util.NumberRenderer;
import spry.util.NewOptionsManager;
import spry.util.SortUtils;

/**
 * Manages the FileTable. The FileTable has two modes - a file-based dashboard and a lot-based dashboard.
 */
public class AnalysisDashboard {
	public static final String USE_FILE_DASHBOARD = "Use File-based Dashboard";
	private DataStoreList storeList;
	private JTable fileTable;
	private Map<Integer, Integer> maxWidths = new HashMap<>();
	
	/**
	 * Shared by both layouts as the default renderer for Date columns; values that are not Date
	 * pass through to the plain renderer unchanged.
	 */
	private TableCellRenderer dateRenderer = new DefaultTableCellRenderer() {
		DateFormat formatter = new SimpleDateFormat("dd-MMM-yy HH:mm");

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (value instanceof Date) {
				value = formatter.format(value);
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
	};

	public AnalysisDashboard(DataStoreList storeList, JTable fileTable) {
		this.storeList = storeList;
		this.fileTable = fileTable;
				
		// Registering the option with a FALSE default before reading it means that, unless the
		// option has been set true, the table starts in the lot layout.
		NewOptionsManager.getInstance().createOption(USE_FILE_DASHBOARD, Boolean.FALSE, null);
		if (NewOptionsManager.getInstance().optionIsTrue(USE_FILE_DASHBOARD)) {
			enableFileDashboard();
		} else {
			enableLotDashboard();
		}

		// Runs on every option change; only this option is acted on, and any value other than
		// Boolean.TRUE selects the lot layout.
		NewOptionsManager.getInstance().addListener((optionName, value) -> {
			if (optionName.equals(USE_FILE_DASHBOARD)) {
				if (value.equals(Boolean.TRUE)) {
					enableFileDashboard();
				} else {
					enableLotDashboard();
				}
			}
		});
	}

	/**
	 * Configure the JTable to display data using the file-based dashboard
	 */
	private void enableFileDashboard() {
		// The file layout shows only the source columns passed to showColumn after clearColumns;
		// the indices given later to getColumnModel() are positions in the resulting table, not
		// source column numbers.
		FilteredTableModel model = new FilteredTableModel(storeList.getFileTableModel());
		model.clearColumns();
		model.showColumn(0);
		model.showColumn(1);
		model.showColumn(2);
		model.showColumn(3);
		model.showColumn(6);
		model.showColumn(33);
		model.showColumn(9);
		model.showColumn(7);
		model.showColumn(8);
		model.showColumn(11);
		model.showColumn(12);
		model.showColumn(13);
		model.showColumn(10);
		model.showColumn(24);
		model.showColumn(16);
		model.showColumn(15);
		model.showColumn(14);
		
		fileTable.setModel(model);
		
		// Seventeen columns are shown, so view indices 0 to 16 exist and 14 and 12 are in range.
		fileTable.getColumnModel().getColumn(14).setCellRenderer(NumberRenderer.getMetricUnitRenderer());
		fileTable.getColumnModel().getColumn(12).setCellRenderer(getYieldRenderer());
		FileTableCellRenderer renderer = new FileTableCellRenderer();
		renderer.setShowPath(false);
		fileTable.setDefaultRenderer(File.class, renderer);
		fileTable.setDefaultRenderer(Date.class, dateRenderer);
		
		// Removing before adding keeps the table from being registered twice when the layout is
		// switched more than once.
		storeList.getFileTableModel().removeTableModelListener(fileTable);
		storeList.getFileTableModel().addTableModelListener(fileTable);
		// Arguments are the lot, node, insertion, total devices, tested, date and raw name
		// columns; null means the layout has no such column.
		setWidths(2, 1, 4, 6, 7, 8, null);
	}
	
	private void enableLotDashboard() {		
		// Built directly over the same source model; unlike the file layout there is no column
		// selection here.
		LotDashboardTableModel model = new LotDashboardTableModel(storeList.getFileTableModel());
		fileTable.setModel(model);

		fileTable.getColumnModel().getColumn(12).setCellRenderer(getYieldRenderer());
		// make the following columns display a multi-line renderer
		fileTable.getColumnModel().getColumn(2).setCellRenderer(getMultiLineRenderer());
		fileTable.getColumnModel().getColumn(9).setCellRenderer(getMultiLineRenderer());
		fileTable.getColumnModel().getColumn(7).setCellRenderer(getMultiLineRenderer());
		fileTable.getColumnModel().getColumn(5).setCellRenderer(getMultiLineRenderer());
		fileTable.getColumnModel().getColumn(8).setCellRenderer(getMultiLineRenderer());

		fileTable.setDefaultRenderer(Date.class, dateRenderer);
		
		storeList.getFileTableModel().removeTableModelListener(fileTable);
		storeList.getFileTableModel().addTableModelListener(fileTable);
		setWidths(4, 3, null, 2, null, 1, 6);

		// set default table sorting by columns 1, 2 and 3, ignoring case for text columns
		TableRowSorter sorter = new TableRowSorter<>();
		sorter.setModel(model);
		List sortKeys = new ArrayList();
		for (Integer column : ImmutableList.of(1, 2, 3)) {
			sortKeys.add(new RowSorter.SortKey(column, SortOrder.ASCENDING));
			if (model.getColumnClass(column) == String.class) {
				// Nulls sort after every non-null value; otherwise text is compared ignoring case,
				// so "abc" against "ABD" gives a negative result and "abc" sorts first.
				sorter.setComparator(column, (o1, o2) -> {
					if (o1 == null) {
						return o2 == null ? 0 : 1;
					} else if (o2 == null) {
						return -1;
					}
					return o1.toString().compareToIgnoreCase(o2.toString());
				});
			}
		}

		sorter.setSortKeys(sortKeys);
		// Columns holding String arrays get the array comparator, which the default comparator
		// would not order meaningfully.
		for (int column = 0; column < model.getColumnCount(); column++) {
			if (model.getColumnClass(column) == String[].class) {
				sorter.setComparator(column, SortUtils.getStringArraySorter());
			}
		}
		fileTable.setRowSorter(sorter);
	}
	
	/**
	 * Set the preferred widths of some of the columns
	 */
	private void setWidths(Integer lotColumn, Integer nodeColumn, Integer insertionColumn, Integer totalDevicesColumn, Integer testedColumn, Integer dateColumn, Integer rawNameColumn) {
		// Maps column index to preferred width; lot, node, total devices and date are always put,
		// and the other three only when given.
		Map widths = new HashMap();
		widths.put(lotColumn, 50);
		if (rawNameColumn != null) {
			widths.put(rawNameColumn, 50);
		}
		widths.put(nodeColumn, 80);
		if (insertionColumn != null) {
			widths.put(insertionColumn, 100);
		}
		widths.put(totalDevicesColumn, 90);
		if (testedColumn != null) {
			widths.put(testedColumn, 50);
		}
		widths.put(dateColumn, 80);
		ColumnResizer.adjustColumnPreferredWidths(fileTable, widths);
	}
	private NumberRenderer getYieldRenderer() {
		return NumberRenderer.getYieldRenderer();
	}
	private MultiLineTableCellRenderer getMultiLineRenderer() {
		return new MultiLineTableCellRenderer();
	}

	/**
	 * Save the contents of the dashboard to a CSV file. Asks the user to choose the file.
	 */
	public void exportDashboard() {
		// The last export directory is kept in the user preferences under "SaveDirectory" and
		// reused as the chooser's start directory.
		Preferences preferences = Preferences.userNodeForPackage(QuickEditApp.class);
		String descriptor = "CSV";

		JFileChooser fc = new JFileChooser();
		fc.setMultiSelectionEnabled(false);
		fc.setDialogTitle("Export Dashboard");
		fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fc.setFileFilter(FileExportManager.getInstance().getFormat(descriptor));
		String startDirectory = preferences.get("SaveDirectory", "");
		if (startDirectory != null) {
			fc.setCurrentDirectory(new File(startDirectory));
		}

		// A cancelled dialog returns here, before any file is opened or the preference is written.
		if (fc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		
		// Try-with-resources closes the stream on every path, including when the formatter throws.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(fc.getSelectedFile()))) {
			TableDataStreamer formatter = FileExportManager.getInstance().getOutputFormatter(descriptor);
			formatter.setOutputStream(bos);
			formatter.start();
					
			// Writes the table's current model, the file or lot layout, rather than the source
			// model, so the CSV follows the active layout.
			formatter.outputTabularData(fileTable.getModel());
			
			formatter.finish(fc.getSelectedFile());
			bos.close();
			JOptionPane.showMessageDialog(null, "Exported dashboard to " + fc.getSelectedFile().getAbsolutePath(), "Export Complete",  JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException ioe) {
			StringBuffer errSb = new StringBuffer("Error saving file: ");
			errSb.append(ioe.getMessage());
			
			JOptionPane.showMessageDialog(null, errSb.toString());
			System.out.println(errSb.toString());
		} catch (Exception e) {
			QuickEditExceptionHandler.getInstance().handleException(e);
		}
		// Runs after failed exports too, so the next dialog opens in the directory the user chose.
		preferences.put("SaveDirectory", fc.getSelectedFile().getParentFile().getAbsolutePath());
	}

	/**
	 * Returns a list of all files that are checked/selected
	 * @return the source files of the checked/selected rows
	 */
	public List<DataFile> makeFileList() {
		// Rows are visited from the bottom of the view upwards, so files are added in reverse of
		// the order shown.
		LinkedList<DataFile> collection = new LinkedList<>();
		changeSelectedFiles( (i) -> {
				LotInsertion m = storeList.getFileTableModel().getRowUnit(i);	
				if (m != null) {
					collection.add(m.getSourceFile());
				}
		}, false);
		return collection;
	}
	
	/**
	 * Run some operation on all the selected (highlighted) files or checked files in the JTable. The operation runs in the given Consumer class.
	 * @param operation
	 * @param callUpdateFileTable if true, redraws the table after the operation is complete.
	 */
	public void changeSelectedFiles(Consumer<Integer> operation, boolean callUpdateFileTable) {
		// Walks view rows from last to first, so a callback that removes the current row does not
		// shift the indices of the rows still to be visited.
		for (int rowIndex = fileTable.getRowCount() - 1; rowIndex >= 0; --rowIndex) {
			// The callback receives model indices because sorting and filtering make view and
			// model row numbers differ.
			int modelIndex = fileTable.convertRowIndexToModel(rowIndex);
			
			// The row is selected if it is highlighted or it is checked.
			boolean isChecked = fileTable.getModel().getValueAt(modelIndex, 0).equals(Boolean.TRUE);
			// Column 0 holds the check state; a row counts when it is checked or highlighted, and
			// a null value in column 0 would throw.
			if (isChecked || fileTable.isRowSelected(rowIndex)) {
				operation.accept(modelIndex);
			}
		}

		// Update the table if desired
		if (callUpdateFileTable) {
			// Passing null rebuilds the row filter without filter specs.
			this.redrawFileTable(null);
		}
	}
	
	/**
	 * Updates the dashboard to show the updated file table.
	 * @param filterSpecs a set of column indices/values. Only rows matching all the specified values will be shown in the table. May be null.
	 */
	public void redrawFileTable(Map<Integer, Object> filterSpecs) {
		// Without a row sorter, only the column widths are readjusted.
		if (fileTable != null && fileTable.getRowSorter() != null) {
			List<? extends RowSorter.SortKey> sortKeys = fileTable.getRowSorter().getSortKeys();
			// The filter is built over the source model, while the sorter it is attached to works
			// on the table's current model.
			LotTableFilter filter = new LotTableFilter(filterSpecs, storeList.getFileTableModel());
			RowSorter<?> shown = fileTable.getRowSorter();
			// The current sorter is reused only when it is a TableRowSorter bound to the current
			// model, which keeps its custom comparators; a new sorter keeps only the sort keys.
			TableRowSorter sorter = shown instanceof TableRowSorter && shown.getModel() == fileTable.getModel()
					? (TableRowSorter) shown : new TableRowSorter(fileTable.getModel());
			sorter.setSortKeys(sortKeys);
			sorter.setRowFilter(filter);
			fileTable.setRowSorter(sorter);
		}
		
		ColumnResizer.adjustColumnPreferredWidths(fileTable, maxWidths);
	}
	
	/**
	 * Deletes the lot reports of all the selected rows, then redraws the table
	 */
	public void recreateReports() {
		changeSelectedFiles(rowIndex-> {
			// Source column 1 is read as the lot name; the cast throws if that column holds a
			// non-String value.
			String lotName = (String) storeList.getFileTableModel().getValueAt(rowIndex, 1);
			ReportRunner.getReportRunner().deleteLotReports(lotName);
		}, true);
	}

	/**
	 * Returns the list of DataStores for the Dashboard
	 */
	public DataStoreList getStoreList() {
		return storeList;
	}
}
