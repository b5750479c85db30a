/*
 * Filters LotInsertionTableModel rows by matching the canonical path of the File in model column 6
 * against a regex stored under key 6 of a shared filter map.
 */
package spry.filemanager;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.RowFilter;

import spry.model.tables.LotInsertionTableModel;

public class PathComparer extends RowFilter<LotInsertionTableModel, Integer> {
	
	private Map<Integer, Object> currentFilter;

	public PathComparer(Map<Integer, Object> currentFilter) {
		this.currentFilter = currentFilter;

	}
	
	@Override
	public boolean include(Entry<? extends LotInsertionTableModel, ? extends Integer> entry) {
		// A row with no file is tested as "", so it passes only a filter regex that matches empty
		// text.
		File file = (File) entry.getModel().getValueAt(entry.getIdentifier(), 6);
		String path = "";
		if (file != null) {
			try {
				path = file.getCanonicalPath();
			} catch (IOException e) {
				return false; // exclude rows whose path can't be resolved
			}
		}
		String filter = currentFilter == null ? null : (String) currentFilter.get(6);
		System.out.format("%s %s\n", path, filter);
		// String.matches must match the whole path; with no filter, every resolvable row is kept.
		if (filter != null && !path.matches(filter)) {
			return false;
		}
		return true;
	}
}
