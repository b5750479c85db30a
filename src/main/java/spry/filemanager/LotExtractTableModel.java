package spry.filemanager;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

import spry.model.LotInsertion;

/**
 * This table model is for the table of extracted files.
 * 
 * It displays the paths and names of the extracted files, their extract type
 * and the lot and sublot they belong to.
 */
public class LotExtractTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = {
			"File Path",
			"File Name",
			"Extract Type",
			"Lotid",
			"Sublotid"
	};

	private static Map<String, String> extractNames = Maps.newHashMap();
	static  {
		// initialize the map with possible extract names
		// Whenever a file name contains the map key, we label it with the descriptive extract name
		for (String extractName : ReportRunner.knownExtracts) {
			String fileNameKey = extractName.replaceAll(" ", "_");
			extractNames.put(fileNameKey, extractName);
		}
		
		// JSON files
		extractNames.put(".json", "json");
	}
	
	private Map<File, LotInsertion> insertionExtracts = null;
	
	private List<File> files = null;
	private List<String> extractTypes = Lists.newArrayList();
	
	public LotExtractTableModel(Map<File, LotInsertion> insertionExtracts) {
		if (insertionExtracts == null) {
			this.insertionExtracts = new TreeMap<File, LotInsertion>();
		} else {
			this.insertionExtracts = insertionExtracts;
		}
		files = new ArrayList<File>(this.insertionExtracts.keySet());
		
		for (File file : files) {
			String name = file.getName();
			boolean found = false;
			for (String key : extractNames.keySet()) {
				if (name.contains(key)) {
					extractTypes.add(extractNames.get(key));
					found = true;
					break;
				}
			}
			if (!found) {
				extractTypes.add("");
			}
		}
	}
	
	@Override
	public int getRowCount() {
		return insertionExtracts.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}
	
	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return String.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		File file = files.get(row);
		if (file == null) return null;
		
		switch (column) {
		case 0: return file.getParent();
		case 1: return file.getName();
		case 2: return extractTypes.get(row);
		case 3: // lotid
		{
			LotInsertion lot = insertionExtracts.get(file);
			if (lot == null) return null;
			return lot.getLot() == null ? null : lot.getLot().toString(); 
		}
		case 4: // sublotid
		{
			LotInsertion lot = insertionExtracts.get(file);
			if (lot == null) return null;
			return lot.getSubLotLabel();
		}
		default:
			return null;
		}
	}
	
	public File getExtractFile(int row) {
		return files.get(row); 
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		// not used!
	}

}
