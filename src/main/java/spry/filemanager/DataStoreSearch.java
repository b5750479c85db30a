package spry.filemanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import spry.ui.QuickEditApp;
import spry.ui.util.DialogUtils;

/**
 * A helper class for selecting directories to scan for parametric test data in order to populate
 * a DataStoreList instance
 * 
 */
public class DataStoreSearch
{
    /**
     * method to select directory for folder that includes the new stdf and adds it to stored list.
     */
    public static void chooseNewStore(DataStoreList dsl)
    {
        Preferences prefs = Preferences.userNodeForPackage(QuickEditApp.class);
        String title = "Choose a folder with STDFs to be included on the dashboard.";
        String currentDir = prefs.get("SaveDirectory", "");
        File current = currentDir == null ? null : new File(currentDir);

        DialogUtils.getDirectoryPreference(current, title, cs -> {
            if (cs.length > 0) {
                prefs.put("SaveDirectory", cs[0].getAbsolutePath());
                List<File> stores = new ArrayList<File>();
                for (File f : cs) {
                    stores.add(f);
                }
                dsl.addStores(stores);
            }
        });
    }
}
