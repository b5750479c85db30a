/*
 * Lets the user type STDF header values in a dialog and writes them into every selected file. Each
 * non-blank field becomes a ReplaceFilter on an MIR field, or on both WIR and WRR for the wafer
 * ID. StdfFixer rewrites each file, after which its database row is deleted, the file is re-read
 * in a subprocess and the file list reloaded; the reports are recreated once at the end. A static
 * helper edits the description column of the selected rows.
 */
package spry.filemanager;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import spry.input.DataFile;
import spry.input.ReplaceFilter;
import spry.stdf.converter.StdfFixer;

/**
 * For editing key parameters of a list of parametric data files 
 */
public class LotAttributeEditor
{
    private DataStoreList storeList;
    private List<DataFile> fileList;
    private AnalysisDashboard dashboard;
    private Logger logger = Logger.getLogger("spry.filemanager"); 
    
        /**
         * The file list may be null or empty; run checks it before showing anything.
         */
        public LotAttributeEditor(List<DataFile> fileList,  DataStoreList dsl, AnalysisDashboard dashboard) {
        storeList = dsl;
        this.fileList = fileList;
        this.dashboard = dashboard;
    }

    /**
     * Fields are stored in the map under their label text, and editValues looks them up by the
     * same strings, so a label and its lookup must match exactly.
     */
    public void run() {
        
        if (fileList == null || fileList.size() == 0) {
            JOptionPane.showMessageDialog(null, "Select some files before editing attributes");
            return;
        }
        JDialog fileDialog = new JDialog();
        fileDialog.setTitle("Edit Lot Attributes");
        Map<String, JTextField> editFields = new TreeMap<>();

        JPanel p = new JPanel();
        Box box = Box.createVerticalBox();
        Box row = Box.createHorizontalBox();
        p.add(box);
        box.add(row);

        row.add(new JLabel("Values Set Here Will Be Applied To All Selected Files"));
        box.add(makeEditField("Lot ID", editFields));
        box.add(makeEditField("Sublot ID", editFields));
        box.add(makeEditField("Testcode", editFields));
        box.add(makeEditField("Wafer ID", editFields));
        box.add(makeEditField("User Text", editFields));
        box.add(makeEditField("Flow ID", editFields));
        box.add(makeEditField("Proc ID", editFields));
        box.add(makeEditField("Mode Code", editFields));
        box.add(makeEditField("Retest Code", editFields));
        box.add(makeEditField("Temperature", editFields));
        
        box.add(makeEditField("Part Type", editFields));

        box.add(makeEditField("Test Program Name", editFields));
        box.add(makeEditField("Test Program Revision", editFields));
        
        Box checkBoxRow = Box.createHorizontalBox();
        box.add(checkBoxRow);
        // The selection is passed to StdfFixer and is also noted in the edit description.
        JCheckBox wrrCheckBox = new JCheckBox("Insert WRR If Missing");
        checkBoxRow.add(wrrCheckBox);

        Box buttonBox = Box.createHorizontalBox();
        box.add(buttonBox);
        buttonBox.add(new JButton(new AbstractAction("OK") {

            @Override
            public void actionPerformed(ActionEvent e) {

                // Runs on the Swing event thread, so the dialog stays open until every file has
                // been rewritten and re-read.
                editValues(fileList, editFields, wrrCheckBox);

                fileDialog.dispose();
            }
        }));
        buttonBox.add(new JButton(new AbstractAction("Cancel") {

            @Override
            public void actionPerformed(ActionEvent ae) {
                fileDialog.dispose();
            }
        }));

        fileDialog.getContentPane().add(p);
        fileDialog.pack();
        fileDialog.show();
    }

    /**
     * Adds the field to the map under its label and returns a row with a right-aligned 140-pixel
     * label, spacing struts and a field capped at its preferred size.
     */
    private Box makeEditField(String field, Map<String, JTextField> fields) {
        Box box = Box.createHorizontalBox();

        box.add(Box.createHorizontalStrut(40));

        JLabel label = new JLabel();
        label.setText(field);
        label.setPreferredSize(new Dimension(140, 20));
        label.setHorizontalAlignment(JLabel.RIGHT);
        box.add(label);
        box.add(Box.createHorizontalStrut(20));
        box.add(Box.createHorizontalStrut(20));

        JTextField tf = new JTextField();

        tf.setColumns(30);
        box.add(tf);
        box.add(Box.createHorizontalGlue());
        fields.put(field, tf);

        tf.setMaximumSize(tf.getPreferredSize());
        return box;
    }

    private ReplaceFilter makeOneEditField(JTextField field, 
            String recordType, String fieldType) 
    {
        // Empty text gives no filter; the text is not trimmed, so a single space still counts as a
        // value.
        if (field == null || field.getText().isEmpty()) {
            return null;
        }
        return new ReplaceFilter(recordType, fieldType, field.getText());
    }

    /**
     * The Wafer ID field feeds two filters, for WIR and WRR. Null entries are dropped, and the
     * description joins the remaining filters' toString() with single spaces. If every field is
     * blank and the box is unchecked, filterFile is still called on each file with an empty filter
     * list.
     */
    private void editValues(List<DataFile> files,
                            final Map<String, JTextField> editFields,
                            final JCheckBox wrrCheckBox)
    {
        List<ReplaceFilter> filters = new ArrayList<>();
        filters.add(makeOneEditField(editFields.get("Lot ID"), "MIR", "lot_id"));
        filters.add(makeOneEditField(editFields.get("Sublot ID"), "MIR", "sblot_id"));
        filters.add(makeOneEditField(editFields.get("Testcode"), "MIR", "test_cod"));
        filters.add(makeOneEditField(editFields.get("Wafer ID"), "WIR", "wafer_id"));
        filters.add(makeOneEditField(editFields.get("Wafer ID"), "WRR", "wafer_id"));
        filters.add(makeOneEditField(editFields.get("User Text"), "MIR", "user_txt"));
        filters.add(makeOneEditField(editFields.get("Flow ID"), "MIR", "flow_id"));
        filters.add(makeOneEditField(editFields.get("Proc ID"), "MIR", "proc_id"));
        filters.add(makeOneEditField(editFields.get("Mode Code"), "MIR", "mode_cod"));
        filters.add(makeOneEditField(editFields.get("Retest Code"), "MIR", "rtst_cod"));
        filters.add(makeOneEditField(editFields.get("Temperature"), "MIR", "tst_temp"));
        filters.add(makeOneEditField(editFields.get("Part Type"), "MIR", "part_typ"));
        filters.add(makeOneEditField(editFields.get("Test Program Name"), "MIR", "job_nam"));
        filters.add(makeOneEditField(editFields.get("Test Program Revision"), "MIR", "job_rev"));

        List<ReplaceFilter> nFilters = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (ReplaceFilter f : filters) {
            if (f != null) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                nFilters.add(f);
                sb.append(f.toString());
            }
        }

        if (wrrCheckBox.isSelected()) {
            sb.append(" ").append("Append WRR if missing");
        }

        for (DataFile f : files) {
            // The database row is removed before the re-read so the file is read in again from its
            // rewritten contents.
            StdfFixer.filterFile(nFilters, f.getSourceFile(), sb.toString(), wrrCheckBox.isSelected(), false);
            storeList.getFileTableModel().deleteInDb(f.getSourceFile());

            List<File> readList = new ArrayList<>(1);
            readList.add(f.getSourceFile());
            StdfScanClient.readInSubProcess(readList);
            storeList.reload();
        }
        // Called once after all files, not per file.
        dashboard.recreateReports();
    }

    /**
     * For each selected row it shows the name of the File in column 6 as the default text;
     * cancelling returns null and leaves that row alone. Otherwise the text is set in column 19
     * and that cell is written to the database.
     */
    public static void addFileComment(AnalysisDashboard dashboard) {
        dashboard.changeSelectedFiles(row -> {
            DataStoreList storeList = dashboard.getStoreList();
            String oldVal = ((File) storeList.getFileTableModel().getValueAt(row, 6)).getName();

            String newVal = JOptionPane.showInputDialog(null, "New file description:", oldVal, JOptionPane.QUESTION_MESSAGE);
            if (newVal == null) {
                return;
            }

            storeList.getFileTableModel().setValueAt(newVal, row, 19);
            storeList.getFileTableModel().updateInDb(row, 19);
        }, true);
    }
}
