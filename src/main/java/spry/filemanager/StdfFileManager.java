/*
 * Starts the central application: the license check in main decides whether a lazily built
 * singleton is created. That singleton's constructor registers its options, builds the SQL DAO
 * manager, hands a DataStoreList built on it to the background processor and starts that
 * processor. A -headless argument decides whether the Swing UI is created. The separate scan
 * process reuses the same license check, key set and blacklist through verifyLicense. The instance
 * can later toggle batch processing, stored as a user preference, and a socket listener that drops
 * received files into a directory added to the store list.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import spry.input.DataFile;
import spry.model.tables.StatSummaryTableModel;
import spry.model.util.license.LicenseChecker;
import spry.output.DatabaseConnectionManager;
import spry.qlc.dao.DaoSingletonManager;
import spry.qlc.dao.SqlDaoManager;
import spry.server.ListenServer;
import spry.util.FileUtils;
import spry.util.NewOptionsManager;
import spry.util.VersionFile;

public class StdfFileManager {
    public static final String appNameForLicense = "QuickLoadCentral";
    public static final String app = "QuickLoad-Central";
    private static final int SERVER_PORT = 26094;
    public static final int debug = 0;
    public static final String ONLY_SHOW_FILTERED = "Only Show Files When Filter is Set";
    public static final String YIELD_TOOL_MODE = "Save All Data in DB (Postgres Only)";
    public static final String REPORT_LOGGING = "Extra Logging of Report Generation";
    /**
     * Key set passed to every serial-number check; it is filled by the static block below at class
     * load.
     */
    private static Set<Long> keys = new TreeSet<>();
    private static StdfFileManager instance = null;
    DataStoreList storeList;
    Logger logger = Logger.getLogger("spry.filemanager");
    StdfBackgroundProcessor sbp = StdfBackgroundProcessor.getInstance();
    ReportRunner reportRunner = ReportRunner.getReportRunner();
    private static Function<BigInteger, Boolean> validationCall;
    private DaoSingletonManager daoManager = null;
    private static final long apiKey = 427817604796220L;
    public static final String REMEMBER_GENERATED = "Remember Generated Files";

    static {
        keys.add(666808669L);
        keys.add(800974417L);
        keys.add(334183479734409L);
        keys.add(426635154782039L);
        keys.add(346992021571266L);
        keys.add(399468994638498L);
        keys.add(499904201081393L);
    }

    /**
     * Serial numbers passed as the blacklist alongside keys; the block below also builds
     * validationCall, which gives the license error dialog the same check inputs as verifyLicense.
     */
    static Set<BigInteger> blackList = new TreeSet<>();

    static {
        blackList.add(BigInteger.valueOf(287464175233613L));
        blackList.add(BigInteger.valueOf(116742323917899L));
        validationCall = (integer) -> LicenseChecker.VerifyValidSerialNumber(integer, keys, blackList, apiKey);
    }

    /**
     * Private so instances come only from getInstance. Order matters: the DAO manager must exist
     * before DataStoreList is built on it, and the store list must be handed to the background
     * processor before runInBackground starts it.
     */
    private StdfFileManager() {
        NewOptionsManager.getInstance().createOption(DataStoreFileList.REMOVE_DELETED, true, null);
        NewOptionsManager.getInstance().createOption(YIELD_TOOL_MODE, Boolean.FALSE, null);
        NewOptionsManager.getInstance().createOption(REPORT_LOGGING, Boolean.FALSE, null);
        NewOptionsManager.getInstance().createOption(REMEMBER_GENERATED, true, null);
        initializeDaos();
        this.storeList = new DataStoreList(daoManager);
        sbp.init(storeList);
        sbp.runInBackground();
        storeList.logCounts();
    }

    /**
     * Runs the listen server on the fixed port, writing received files into server_incoming under
     * the app directory, and registers that directory as a data store so its files join the store
     * list.
     */
    void enableFileListener() {
        final File appDir = FileUtils.getAppDir();
        final File dataDir = new File(appDir, "server_incoming");
        // A plain file occupying the directory name is removed first, otherwise mkdir below would
        // fail and the server would have no directory to write into.
        if (dataDir.exists() && !dataDir.isDirectory()) {
            dataDir.delete();
        }
        if (!dataDir.exists()) {
            dataDir.mkdir();
        }
        ListenServer.getInstance().run(dataDir, SERVER_PORT);
        this.storeList.addStores(ImmutableList.of(
                dataDir
        ));
    }


    void disableFileListener() {
        ListenServer.getInstance().stop();
    }

    /**
     * Called from the constructor; calling it again replaces the field, but objects already handed
     * the old manager, such as the store list, still hold that reference.
     */
    public void initializeDaos() {
        daoManager = new SqlDaoManager();
    }

    /**
     * Builds the multi-line About text from the version resource, the jar timestamp, the current
     * database location, JVM and OS system properties and the license serial. A missing serial
     * prints as Unknown, and the temporary-expiration sentence appears only when LicenseChecker
     * returns an expiration date.
     */
    public String getAboutString() {
        final String vmVersion = System.getProperty("java.vm.version");
        final String javaVersion = System.getProperty("java.version");
        final String javaHome = System.getProperty("java.home");
        final BigInteger serialNo = LicenseChecker.findSerialNumber(appNameForLicense);

        final String lineSeparator = System.getProperty("line.separator");
        final StringBuilder sb = new StringBuilder();
        sb.append(app);
        sb.append(" version ");
        sb.append(getVersion());
        sb.append(lineSeparator);
        sb.append("Copyright Acme Corp, 2012-2025");
        sb.append(lineSeparator);
        sb.append("Built ");
        sb.append(makeBuildDate());
        sb.append(lineSeparator);

        final DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
        sb.append("Current database ");
        sb.append(dcm.getLocationValue());
        sb.append(lineSeparator);

        sb.append("Java VM version ").append(vmVersion)
                .append(lineSeparator);
        sb.append("Java version: ").append(javaVersion)
                .append(lineSeparator);
        sb.append("Java Home ").append(javaHome)
                .append(lineSeparator);
        sb.append("OS").append(": ").append(System.getProperty("os.name"))
                .append(" Version ").append(System.getProperty("os.version"))
                .append(lineSeparator);
        sb.append(lineSeparator);
        sb.append("License ").append(serialNo == null ? "Unknown" : serialNo.toString()).append(lineSeparator);

        Date expiration = LicenseChecker.getExpiration(serialNo);
        if (expiration != null) {
            DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            sb.append("Temporary license will expire on ").append(df.format(expiration)).append(".");
        }
        sb.append(lineSeparator);


        sb.append("Includes components developed by the Apache Commons project");
        sb.append(lineSeparator);
        sb.append("Includes components developed by JIDE Software, Yuvi Masonry, Google, JFree.org, Qoppa Software and the Apache Commons project\n");
        sb.append("See https://github.com/ymasory/OrangeExtensions/blob/master/LICENSE for Yuvi Masonry copyright information\n");
        sb.append("See http://www.apache.org/licenses/ for Apache Commons license and copyright information\n");
        sb.append("PDF Technology by Qoppa Software, LLC www.qoppa.com\n");
        sb.append("See http://commons.apache.org/ for information about the Apache Commons project\n");
        sb.append("The Google Guava libary is used under the Apache license. \n");
        sb.append("See https://code.google.com/p/guava-libraries/source/checkout for source information\n");
        sb.append("See http://www.jfree.org/index.html for information about the JFreeChart and JCommon libraries \n" +
                "\tpublished by JFree.org under the LGPL.  LGPL information is available at http://www.gnu.org/licenses/lgpl.html\n");
        sb.append("Custom modifications to JFreeChart are published at https://git.example/jfreechart-quickeditmods\n");
        return sb.toString();
    }

    /**
     * Loads stat summaries for the given files and computes detailed stats only when the loaded
     * model lacks them; an IOException is logged and yields null, so callers must handle a null
     * model.
     */
    public StatSummaryTableModel getStatsModel(Collection<DataFile> files) {
        StatSummaryTableModel stm = null;
        try {
            stm = StatSummaryTableModel.loadForFiles(files, false, true);
            if (!stm.hasDetailedStats()) {
                stm.updateAllStats(null);
            }
        } catch (IOException e) {
            logger.warning(e.toString());
            return null;
        }
        return stm;
    }

    /**
     * Read from the user preference node of this package; with no stored value, batch processing
     * counts as enabled.
     */
    public boolean getBatchProcessingEnabled() {
        final Preferences optionPrefs = Preferences.userNodeForPackage(this.getClass());
        return optionPrefs.getBoolean("BatchProcessingEnabled", true);

    }

    /**
     * Starts or stops the background processor before storing the new value, so the stored
     * preference matches the processor's requested state.
     */
    public void setBatchProcessingEnabled(final boolean enabled) {
        final Preferences optionPrefs = Preferences.userNodeForPackage(this.getClass());
        if (reportRunner != null) {
            if (enabled) {
                sbp.start();
            } else {
                sbp.stop();
            }
        }
        optionPrefs.putBoolean("BatchProcessingEnabled", enabled);
    }

    /**
     * Lazily creates the single instance under the class lock, so concurrent first calls build it
     * only once; the heavy constructor runs on whichever thread calls first.
     */
    static StdfFileManager getInstance() {
        synchronized (StdfFileManager.class) {
            if (instance == null) {
                instance = new StdfFileManager();
            }
        }
        return instance;
    }

    /**
     * Reads the version from a resource found through this class's loader; a null, empty or
     * Unknown result falls back to a fixed default string.
     */
    public String getVersion() {
        final String myVersion = "/spry/filemanager/QuickLoad-Central.version";
        final String vv = VersionFile.getVersionFromLoader(this.getClass().getClassLoader(), myVersion);
        if (vv == null || vv.isEmpty() || vv.equals("Unknown")) {
            return "1.4.99";
        }
        return vv;
    }

    /**
     * @return the buildDate
     */
    public String makeBuildDate() {
        // Uses the last-modified time of a jar in the working directory, trying the first name and
        // then the second; when neither exists the result is Unknown.
        String name = null;
        File base = new File("quickEditPro.jar");
        if (!base.exists()) base = new File("QuickEdit.jar");
        if (base.exists()) {
            Date buildTime = new Date(base.lastModified());
            SimpleDateFormat footerDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
            name = footerDateFormat.format(buildTime);
        }
        if (name == null) {
            return "Unknown";
        }
        return name;
    }

    public DaoSingletonManager getDaoManager() {
        return daoManager;
    }

    public void setDaoManager(DaoSingletonManager daoManager) {
        this.daoManager = daoManager;
    }

    /**
     * Exposes the same check that main passes to the license error dialog.
     */
    protected static Function<BigInteger, Boolean> getValidation() {
        return validationCall;
    }

    /**
     * Looks up the stored serial for the license app name and checks it against keys, blackList
     * and apiKey; StdfScan.main also calls this before doing any work.
     */
    protected static boolean verifyLicense() {
        final BigInteger serverNo = LicenseChecker.findSerialNumber(appNameForLicense);
        return LicenseChecker.VerifyValidSerialNumber(serverNo, keys,
                blackList, apiKey);
    }

    /**
     * With a valid license the instance is created before the UI, so the background processor runs
     * even when -headless, matched at any position in args, suppresses the UI. With an invalid
     * license the error dialog's result decides whether the instance starts, and no UI is created
     * on that path.
     */
    public static void main(final String[] args) {
        try {
            if (verifyLicense()) {
                StdfFileManager.getInstance();
                boolean headless = false;
                if (args.length > 0) {
                    for (int i = 0; i < args.length; i++) {
                        if (args[i].equals("-headless")) {
                            headless = true;
                        }
                    }
                }
                if (!headless) {
                    QuickLoadCentralUI.create();
                }
            } else {
                if (QuickLoadCentralUI.showLicenseErrorDialog(validationCall)) {
                    StdfFileManager.getInstance();
                }

            }
        } catch (Throwable t) {
            // Any startup failure is printed and then shown in two dialogs, the second holding the
            // full stack trace; failures of the dialogs themselves are swallowed so main ends
            // without a further throw.
            t.printStackTrace();
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            try {
                JOptionPane.showMessageDialog(null, "Error starting up: " + t.toString() + ", please report this to technical support");
                JOptionPane.showMessageDialog(null, "More details for tech support: " + sw.toString());
            } catch (Throwable tt) {
                //nothing to do here
            }
        }
    }
}
