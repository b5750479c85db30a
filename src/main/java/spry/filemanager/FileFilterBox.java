package spry.filemanager;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JTextField;

import spry.model.tables.LotInsertionTableModel;

/**
 * Builds a box of search/filter fields for the file list
 *
 */
public class FileFilterBox {
    private Box box;
    private Map<Integer, JTextField> searchBoxes = new HashMap<>();

    public static Box getFileFilterBox() {
        return new FileFilterBox().box;
    }

    private FileFilterBox() {
        init();
    }

    private void init() {
        box = Box.createVerticalBox();
        addBox(searchBoxes, LotInsertionTableModel.colNames.get(9), 25, 9);
        addBox(searchBoxes, LotInsertionTableModel.colNames.get(1), 25, 1);
        addBox(searchBoxes, LotInsertionTableModel.colNames.get(2), 25, 2);
        addBox(searchBoxes, LotInsertionTableModel.colNames.get(7), 25, 7);
        addBox(searchBoxes, LotInsertionTableModel.colNames.get(8), 25, 8);
        addBox(searchBoxes, LotInsertionTableModel.getColName(3) + " (MM/dd/yyyy)", 25, 3);
        addBox(searchBoxes, LotInsertionTableModel.getColName(4) + " (MM/dd/yyyy)", 25, 4);
        addBox(searchBoxes, "File Name (or Folder)", 25, 6);
        addBox(searchBoxes, "Min Test Count", 25, 13);
        addBox(searchBoxes, "Min Part Count", 25, 11);
        addBox(searchBoxes, "Min File Size", 25, 16);
        addBox(searchBoxes, LotInsertionTableModel.getColName(14), 25, 14);
        addBox(searchBoxes, LotInsertionTableModel.colNames.get(15), 25, 15);
    }

    private Box addBox(Map<Integer, JTextField> searchBoxes, String span, int columns, int key) {
        Box box = Box.createHorizontalBox();
        return box;
    }
}
