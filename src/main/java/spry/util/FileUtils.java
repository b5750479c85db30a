package spry.util;

import java.io.File;

public class FileUtils {

    /**
     * @return the folder holding the program's database and downloads: ~/qc, or the folder named by
     *         the system property qc.appdir
     */
    public static File getAppDir() {
        File dir = new File(System.getProperty("qc.appdir", System.getProperty("user.home") + File.separator + "qc"));
        dir.mkdirs();
        return dir;
    }

    /**
     * @return the lower-case extension of the file name, without the dot, or "" if it has none
     */
    public static String getOriginalExtension(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
    }
}
