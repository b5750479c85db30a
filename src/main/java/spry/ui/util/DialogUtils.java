package spry.ui.util;

import java.io.File;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

public class DialogUtils {

    /**
     * Asks for one or more folders, starting in start, and hands the chosen ones to chosen (not called on cancel).
     */
    public static void getDirectoryPreference(File start, String title, Consumer<File[]> chosen) {
        JFileChooser fc = new JFileChooser(start);
        fc.setDialogTitle(title);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setMultiSelectionEnabled(true);
        if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            File[] dirs = fc.getSelectedFiles();
            chosen.accept(dirs.length > 0 ? dirs : new File[] {fc.getSelectedFile()});
        }
    }
}
