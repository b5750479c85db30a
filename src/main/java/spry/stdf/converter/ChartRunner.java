package spry.stdf.converter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.MultiFileDataStore;

/**
 * Makes a report from the command line: -report NAME -inputfiles LISTFILE, the list file holding one data file per line.
 */
public class ChartRunner {

    /**
     * Writes the report of the listed files as csv into the report folder of the report settings.
     *
     * @param code the caller's code, not used
     * @return the file written
     */
    public static File processCommandLine(String[] args, int code) throws IOException {
        String report = null;
        File listFile = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-report")) {
                report = args[i + 1];
            } else if (args[i].equals("-inputfiles")) {
                listFile = new File(args[i + 1]);
            }
        }
        if (report == null || listFile == null) {
            throw new IllegalArgumentException("usage: -report NAME -inputfiles LISTFILE");
        }
        List<File> files = Files.readAllLines(listFile.toPath()).stream().filter(line -> !line.isBlank())
                .map(line -> new File(line.trim())).toList();
        if (files.isEmpty()) {
            throw new IllegalArgumentException(listFile + " lists no files");
        }
        DataStore ds = DataStoreFactory.getInstance().loadDataFile(new DataFile(files.get(0)));
        if (files.size() > 1) {
            MultiFileDataStore multi = new MultiFileDataStore();
            multi.addDataStore(ds);
            for (File f : files.subList(1, files.size())) {
                multi.addDataStore(DataStoreFactory.getInstance().loadDataFile(new DataFile(f)));
            }
            ds = multi;
        }
        String defaultDir = new File(System.getProperty("user.home"), "qc/reports").getPath();
        File dir = new File(Preferences.userRoot().node("/spry/filemanager").get("reportBaseDir", defaultDir));
        dir.mkdirs();
        String name = files.get(0).getName();
        File out = DataFileConverter.buildOutputFile(name, report, "csv", new Date(), dir, false);
        DataFileConverter.writeOutputFiles(ds, name, out, "csv", List.of(report), true, dir, false, -1);
        return out;
    }
}
