/*
 * Builds a vertical Swing box of labelled text fields, each keyed to a LotInsertionTableModel
 * column index. Any insert, removal or attribute change in any field rebuilds a map from column
 * index to trimmed text, covering only the non-blank fields, and passes it to the onChange
 * consumer.
 */
package spry.filemanager;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import spry.model.tables.LotInsertionTableModel;

/**
 * Builds a box of search/filter fields for the file list
 *
 */
public class FileFilterBox {
    private Box box;
    private Map<Integer, JTextField> searchBoxes = new HashMap<>();
    /**
     * A no-op default lets filterChanged call it without a null check when no consumer is given.
     */
    private Consumer<Map<Integer, Object>> onChange = specs -> { };

    /**
     * Edits in this box reach only the no-op consumer.
     */
    public static Box getFileFilterBox() {
        return new FileFilterBox().box;
    }

    /**
     * @param onChange is handed the non-empty field texts, keyed by LotInsertionTableModel column, on each change
     */
    public static Box getFileFilterBox(Consumer<Map<Integer, Object>> onChange) {
        FileFilterBox filterBox = new FileFilterBox();
        filterBox.onChange = onChange;
        return filterBox.box;
    }

    private FileFilterBox() {
        init();
    }

    /**
     * The order of addBox calls sets the on-screen order; the last argument is the map key, e.g.
     * "Min Part Count" is reported under 11. Date fields only show the MM/dd/yyyy hint, and their
     * text is passed on unparsed.
     */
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

    /**
     * The 170-pixel label width lines the fields up, and capping the field at its preferred size
     * keeps BoxLayout from stretching it. Each field is added to the shared map and its row to the
     * outer box.
     */
    private Box addBox(Map<Integer, JTextField> searchBoxes, String labelText, int columns, int key) {
        Box box = Box.createHorizontalBox();
        JLabel label = new JLabel(labelText);
        label.setPreferredSize(new Dimension(170, 20));
        box.add(label);
        JTextField field = new JTextField(columns);
        field.setMaximumSize(field.getPreferredSize());
        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                filterChanged();
            }

            public void removeUpdate(DocumentEvent e) {
                filterChanged();
            }

            public void changedUpdate(DocumentEvent e) {
                filterChanged();
            }
        });
        box.add(field);
        searchBoxes.put(key, field);
        this.box.add(box);
        return box;
    }

    /**
     * The whole map is rebuilt from every field on each keystroke; e.g. "  50 " in Min Test Count
     * gives {13: "50"}. Whitespace-only fields are left out, and clearing every field still sends
     * an empty map.
     */
    private void filterChanged() {
        Map<Integer, Object> specs = new HashMap<>();
        searchBoxes.forEach((key, field) -> {
            if (!field.getText().trim().isEmpty()) {
                specs.put(key, field.getText().trim());
            }
        });
        onChange.accept(specs);
    }
}
