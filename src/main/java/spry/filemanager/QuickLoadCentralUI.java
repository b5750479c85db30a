/*
 * Builds the main Swing window: the data-store table with its add and remove buttons and the
 * filter box on the left, the dashboard's file table in the centre, and a menu bar whose items
 * call the dashboard, the report runner, the file manager and the options store. The last filter
 * specs chosen are kept in filterSpecs, so every later redraw reuses them: a toggled option, a
 * background-processor event or the first draw. Each menu action runs through one wrapper that
 * passes any exception to the shared exception handler. A static licence prompt is also offered;
 * it does not need the window.
 */
package spry.filemanager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import spry.input.DataFile;
import spry.model.LotInsertion;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.util.license.LicenseChecker;
import spry.output.DatabaseConnectionManager;
import spry.qlc.utils.AwsS3Utils;
import spry.ui.QuickEditExceptionHandler;
import spry.ui.util.DialogUtils;
import spry.util.NewOptionsManager;

/**
 * The main window: the data stores, the filter fields and the dashboard, and the menus of what can be done with them.
 */
public class QuickLoadCentralUI {
    /**
     * The manager is a singleton, and storeList is its own field, so the store table and the
     * dashboard show the same store model the manager works with.
     */
    private final StdfFileManager manager = StdfFileManager.getInstance();
    private final DataStoreList storeList = manager.storeList;
    private final JFrame frame = new JFrame(StdfFileManager.app);
    private final JTable storeTable = new JTable(storeList);
    private final JTable fileTable = new JTable();
    private final AnalysisDashboard dashboard;
    /**
     * Starts null, so the first redraw runs before any filter has been chosen; only the filter box
     * callback changes it afterwards.
     */
    private Map<Integer, Object> filterSpecs = null;

    /**
     * Like Runnable, but run may throw checked exceptions, so handlers such as chooseDatabase and
     * showGeneratedReports can be passed to item directly.
     */
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Builds and shows the main window on the event dispatch thread.
     */
    public static void create() {
        // The constructor builds and shows Swing components, so it is run later on the event
        // dispatch thread instead of on the calling thread.
        SwingUtilities.invokeLater(QuickLoadCentralUI::new);
    }

    private QuickLoadCentralUI() {
        // Clicking a column header sorts the view, so the view row order can differ from the model
        // row order.
        fileTable.setAutoCreateRowSorter(true);
        // The dashboard is created here, not at its field, because it needs fileTable; it is then
        // drawn once with the still-null filterSpecs.
        dashboard = new AnalysisDashboard(storeList, fileTable);
        dashboard.redrawFileTable(filterSpecs);
        // With single selection, getSelectedRow gives one store index, or -1 when nothing is
        // selected; that value is passed straight to removeStore.
        storeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel buttons = new JPanel();
        JButton add = new JButton("Add Data Store");
        add.addActionListener(e -> DataStoreSearch.chooseNewStore(storeList));
        buttons.add(add);
        JButton remove = new JButton("Remove Data Store");
        remove.addActionListener(e -> storeList.removeStore(storeTable.getSelectedRow()));
        buttons.add(remove);
        JScrollPane stores = new JScrollPane(storeTable);
        stores.setPreferredSize(new Dimension(420, 150));
        JPanel side = new JPanel(new BorderLayout());
        side.add(stores, BorderLayout.NORTH);
        side.add(buttons, BorderLayout.CENTER);
        // The callback stores the specs before redrawing, so redraws triggered elsewhere later use
        // the same filter.
        side.add(FileFilterBox.getFileFilterBox(specs -> {
            filterSpecs = specs;
            dashboard.redrawFileTable(specs);
        }), BorderLayout.SOUTH);
        // Putting side at NORTH of another BorderLayout panel keeps it at its preferred height
        // instead of stretching to the full window height.
        JPanel west = new JPanel(new BorderLayout());
        west.add(side, BorderLayout.NORTH);
        frame.add(west, BorderLayout.WEST);
        frame.add(new JScrollPane(fileTable), BorderLayout.CENTER);
        frame.setJMenuBar(makeMenus());

        // The listener may be called from a background thread, so the redraw is moved to the event
        // dispatch thread.
        StdfBackgroundProcessor.getInstance().addListener(
                () -> SwingUtilities.invokeLater(() -> dashboard.redrawFileTable(filterSpecs)));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(1400, 800);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private JMenuBar makeMenus() {
        JMenuBar bar = new JMenuBar();
        JMenu file = menu(bar, "File");
        item(file, "Export Dashboard", dashboard::exportDashboard);
        item(file, "Exit", () -> System.exit(0));

        JMenu edit = menu(bar, "Edit");
        // The file list is taken from the dashboard at the moment of the click, not when the menu
        // is built.
        item(edit, "Edit Lot Attributes", () -> new LotAttributeEditor(dashboard.makeFileList(), storeList, dashboard).run());
        item(edit, "Add File Comment", () -> LotAttributeEditor.addFileComment(dashboard));
        item(edit, "Recreate Reports", dashboard::recreateReports);

        JMenu reports = menu(bar, "Reports");
        item(reports, "Make Report for Selected Files", this::makeReport);
        // chooseReport gives null when the dialog is cancelled, and then no report is started.
        item(reports, "Run Report", () -> {
            String report = chooseReport();
            if (report != null) {
                QLCChartRunner.startOnNewThread(report, dashboard.makeFileList());
            }
        });
        item(reports, "Generated Reports of Selected Lots", this::showGeneratedReports);
        item(reports, "Report Settings", this::reportSettings);

        JMenu tools = menu(bar, "Tools");
        item(tools, "File Statistics", () -> {
            List<DataFile> files = dashboard.makeFileList();
            // getStatsModel is not called for an empty selection; its null result and an empty
            // selection both lead to the same message.
            StatSummaryTableModel stats = files.isEmpty() ? null : manager.getStatsModel(files);
            if (stats == null) {
                message("Select some readable files first");
            } else {
                showTable("File Statistics", stats);
            }
        });
        tools.add(onToggle(new JCheckBoxMenuItem("Batch Processing", manager.getBatchProcessingEnabled()),
                manager::setBatchProcessingEnabled));
        // Each click enables or disables the file listener according to the checkbox's new state.
        tools.add(onToggle(new JCheckBoxMenuItem("File Listener"), on -> {
            if (on) {
                manager.enableFileListener();
            } else {
                manager.disableFileListener();
            }
        }));
        item(tools, "Database Location...", this::chooseDatabase);
        item(tools, "S3 Endpoint...", () -> {
            // Cancelling gives null and changes nothing; any other text, even empty, is stored
            // after trimming.
            String url = JOptionPane.showInputDialog(frame, "S3 endpoint URL (empty for AWS):", AwsS3Utils.getEndpoint());
            if (url != null) {
                NewOptionsManager.getInstance().setOption(AwsS3Utils.S3_ENDPOINT, url.trim());
            }
        });

        JMenu options = menu(bar, "Options");
        // The Options menu is filled once, here, with a checkbox for each option whose current
        // value is a Boolean. Toggling one saves it and then redraws the dashboard with the
        // current filter.
        NewOptionsManager.getInstance().getOptions().forEach((name, value) -> {
            if (value instanceof Boolean) {
                options.add(onToggle(new JCheckBoxMenuItem(name, (Boolean) value), on -> {
                    NewOptionsManager.getInstance().setOption(name, on);
                    dashboard.redrawFileTable(filterSpecs);
                }));
            }
        });

        JMenu help = menu(bar, "Help");
        item(help, "About", () -> JOptionPane.showMessageDialog(frame, manager.getAboutString(), "About " + StdfFileManager.app,
                JOptionPane.INFORMATION_MESSAGE));
        return bar;
    }

    private static JMenu menu(JMenuBar bar, String name) {
        JMenu menu = new JMenu(name);
        bar.add(menu);
        return menu;
    }

    /**
     * Any exception from the action, checked or not, is passed to the shared handler rather than
     * to the Swing event thread.
     */
    private static void item(JMenu menu, String name, Action action) {
        JMenuItem item = new JMenuItem(name);
        item.addActionListener(e -> {
            try {
                action.run();
            } catch (Exception ex) {
                QuickEditExceptionHandler.getInstance().handleException(ex);
            }
        });
        menu.add(item);
    }

    /**
     * Returns the same button, so it can be made, wired and added in one expression; the consumer
     * receives isSelected as it stands after the click.
     */
    private static <T extends AbstractButton> T onToggle(T button, Consumer<Boolean> onChange) {
        button.addActionListener(e -> onChange.accept(button.isSelected()));
        return button;
    }

    private void message(String text) {
        JOptionPane.showMessageDialog(frame, text);
    }

    private void showTable(String title, TableModel model) {
        JDialog dialog = new JDialog(frame, title);
        JTable table = new JTable(model);
        table.setAutoCreateRowSorter(true);
        dialog.add(new JScrollPane(table));
        dialog.setSize(900, 400);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    /**
     * @return the model rows of the selected or checked dashboard rows, in the order of makeFileList
     */
    private List<Integer> selectedRows() {
        List<Integer> rows = new ArrayList<>();
        // The dashboard calls rows::add for each selected or checked model row, collecting them in
        // order.
        dashboard.changeSelectedFiles(rows::add, false);
        return rows;
    }

    private String chooseReport() {
        // Passing an array of choices makes the dialog show a list; the result is the chosen
        // element, or null on cancel.
        return (String) JOptionPane.showInputDialog(frame, "Report:", "Choose a Report", JOptionPane.QUESTION_MESSAGE,
                null, ReportRunner.knownExtracts.toArray(), null);
    }

    private void makeReport() {
        // An empty selection stops before the report dialog is shown.
        List<Integer> rows = selectedRows();
        if (rows.isEmpty()) {
            message("Select some files before making a report");
            return;
        }
        String report = chooseReport();
        if (report == null) {
            return;
        }
        // The lot is read from column 1 of the first row only; for selected rows [4, 7] it comes
        // from model row 4, while files covers the whole selection.
        String lot = (String) storeList.getFileTableModel().getValueAt(rows.get(0), 1);
        List<DataFile> files = dashboard.makeFileList();
        // The report is made on a new thread so the window stays responsive; the resulting message
        // is posted back to the event dispatch thread.
        new Thread(() -> {
            File made = ReportRunner.getReportRunner().makeAdhocReport(lot, files, "csv", report);
            SwingUtilities.invokeLater(() -> message(made != null && made.exists()
                    ? "Report written to " + made.getAbsolutePath() : "No report was made"));
        }).start();
    }

    private void showGeneratedReports() throws Exception {
        // A TreeMap orders the reports by file path; a file reached from two selected rows keeps
        // the LotInsertion of the later row.
        Map<File, LotInsertion> made = new TreeMap<>();
        LotInsertionTableModel model = storeList.getFileTableModel();
        ReportRunner rr = ReportRunner.getReportRunner();
        for (int row : selectedRows()) {
            LotInsertion li = model.getRowUnit(row);
            String lot = (String) model.getValueAt(row, 1);
            File dir = rr.getLotDir(lot);
            // A lot with no report directory adds nothing.
            if (dir.isDirectory()) {
                // Files.walk opens directory handles, so its stream is closed by
                // try-with-resources.
                try (Stream<Path> paths = Files.walk(dir.toPath())) {
                    paths.filter(Files::isRegularFile).map(Path::toFile)
                            .filter(f -> !rr.useOneOutputDirectory || rr.isLotReport(f, lot)).forEach(f -> made.put(f, li));
                }
            }
        }
        showTable("Generated Reports", new LotExtractTableModel(made));
    }

    private void reportSettings() {
        ReportRunner rr = ReportRunner.getReportRunner();
        // Zero rows and two columns lets the grid grow by rows; each heading is paired with an
        // empty label so it fills a whole row.
        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.add(new JLabel("Lot reports:"));
        panel.add(new JLabel());
        for (String name : rr.getAllLotReports()) {
            // Each checkbox writes its state to the report runner as soon as it is clicked, so
            // closing the dialog in any way keeps the changes.
            panel.add(onToggle(new JCheckBox(name, rr.getLotLevelReports().contains(name)), on -> rr.setReportState(name, on)));
        }
        panel.add(new JLabel("Sublot reports:"));
        panel.add(new JLabel());
        for (String name : rr.getAllSubLotReports()) {
            panel.add(onToggle(new JCheckBox(name, rr.getSubLotLevelReports().contains(name)),
                    on -> rr.setReportState(name, on)));
        }
        Box box = Box.createVerticalBox();
        box.add(panel);
        box.add(onToggle(new JCheckBox("Generate CSV files", rr.isGenerateCsvFiles()), rr::setGenerateCsvFiles));
        box.add(onToggle(new JCheckBox("Generate JSL files", rr.isGenerateJslFiles()), rr::setGenerateJslFiles));
        box.add(onToggle(new JCheckBox("Generate TDTF files", rr.isGenerateTdtfFiles()), rr::setGenerateTdtfFiles));
        box.add(onToggle(new JCheckBox("Use One Output Directory", rr.useOneOutputDirectory),
                rr::setUseOneOutputDirectory));
        JButton folder = new JButton("Report Folder: " + rr.reportBaseDirectory);
        folder.addActionListener(e -> DialogUtils.getDirectoryPreference(rr.reportBaseDirectory, "Choose the report folder",
                dirs -> {
                    // Only the first chosen directory is used; it is set on the runner, saved in
                    // the preferences and shown on the button.
                    rr.setReportBaseDirectory(dirs[0].getAbsolutePath());
                    Preferences.userNodeForPackage(ReportRunner.class).put("reportBaseDir", dirs[0].getAbsolutePath());
                    folder.setText("Report Folder: " + rr.reportBaseDirectory);
                }));
        box.add(folder);
        JOptionPane.showMessageDialog(frame, box, "Report Settings", JOptionPane.PLAIN_MESSAGE);
    }

    private void chooseDatabase() throws Exception {
        String url = JOptionPane.showInputDialog(frame, "JDBC URL of the database (empty for the SQLite default):",
                NewOptionsManager.getInstance().getOption(DatabaseConnectionManager.LOCATION));
        if (url == null) {
            return;
        }
        // A non-blank URL is opened and closed first; if that throws, the exception reaches the
        // item wrapper and the option is left unchanged. A blank entry skips the test and is
        // stored as an empty string.
        if (!url.isBlank()) {
            DriverManager.getConnection(url.trim()).close(); // refuse a database that cannot be opened
        }
        NewOptionsManager.getInstance().setOption(DatabaseConnectionManager.LOCATION, url.trim());
    }

    /**
     * Tells that the licence was not found or is not valid, and asks for a serial number.
     *
     * @return whether validationCall accepted the serial number entered
     */
    public static boolean showLicenseErrorDialog(Function<BigInteger, Boolean> validationCall) {
        String serial = JOptionPane.showInputDialog(null, "No valid " + StdfFileManager.app
                + " licence was found.\nEnter your serial number:", "Licence", JOptionPane.ERROR_MESSAGE);
        // The trimmed entry must be digits only, so " 12345 " is tried as 12345 while "12-345"
        // fails without calling validationCall. BigInteger accepts numbers of any length, and
        // Boolean.TRUE.equals counts a null result as a refusal.
        boolean valid = serial != null && serial.trim().matches("\\d+")
                && Boolean.TRUE.equals(validationCall.apply(new BigInteger(serial.trim())));
        if (valid) {
            // Only an accepted serial is saved, trimmed, under the application's licence name
            // followed by ".serial".
            Preferences.userNodeForPackage(LicenseChecker.class).put(StdfFileManager.appNameForLicense + ".serial",
                    serial.trim());
        } else {
            // A cancelled dialog also ends here, because serial is null; the method only reports
            // this and leaves closing to its caller.
            JOptionPane.showMessageDialog(null, "The serial number was not accepted. " + StdfFileManager.app
                    + " will close.", "Licence", JOptionPane.ERROR_MESSAGE);
        }
        return valid;
    }
}
