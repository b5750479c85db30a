package spry.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs the main method of a class of this program in a new JVM on the same class path.
 */
public class RemoteProcessRunner {
    private static final String[] PASSED_PROPERTIES = {"qc.appdir", "user.home", "java.awt.headless"};

    /**
     * @return true if the process exits with status 0
     */
    public static boolean runRemoteProcess(String className, List<String> args, Logger log)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        for (String property : PASSED_PROPERTIES) {
            if (System.getProperty(property) != null) {
                command.add("-D" + property + "=" + System.getProperty(property));
            }
        }
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(className);
        command.addAll(args);
        Process process = new ProcessBuilder(command).inheritIO().start();
        int status = process.waitFor();
        if (status != 0) {
            log.info(className + " exited with status " + status);
        }
        return status == 0;
    }
}
