/*
 * Works out which reports to write for the loaded test data files, where they go and whether they
 * are out of date, then writes them. runReports groups the table's rows by lot id and records each
 * lot's newest source-file time, then calls makeReports for each lot. makeReports runs lot-level
 * reports over all of a lot's files and sub-lot reports over each file, both through
 * innerMakeReports. innerMakeReports picks output files per extension, skips ones already newer
 * than the data, and loads a DataStore only when something must be written. Enabled reports and
 * formats come from user Preferences, cached in cachedPrefs and suffixList, so the setters that
 * change them also refresh those caches.
 */
package spry.filemanager;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import spry.input.DataFile;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.tables.TestConditionTableModel;
import spry.model.test.TestFilter;
import spry.stdf.converter.DataFileConverter;
import spry.util.NewOptionsManager;

/**
 *
 * Run reports for data files.
 */
class ReportRunner {

	// Where to generate reports
	File reportBaseDirectory = null;

	// Should all reports be in a common directory
	boolean useOneOutputDirectory = false;

	/**
	 * Messages already logged by warnIfNew; the set is never cleared, so each distinct text is
	 * logged once for the life of the runner.
	 */
	Set<String> warnings = new HashSet<>();

	List<String> parametricExtracts = Arrays.asList(new String[] {
			"File Summary",
			"Parametric Results",
			"Results by Test",
			"Parametric Test Records (PTR)",
			"Functional Test Records (FTR)",
			"Multiple Parametric Records (MPR)",
			"Test Descriptions",
			"Multiple Results by Test",
			"Test Fail %",
	});


	/**
	 * The constructor sorts this list in place, which Arrays.asList allows because sorting only
	 * sets elements; after construction it is in alphabetical order.
	 */
	public static List<String> knownExtracts = Arrays.asList(new String[] {
			"File Summary",
			"Bin % Pareto",
			"Parametric Results",
			"Results by Test",
			"Parametric Test Records (PTR)",
			"Part Result Records (PRR)",
			"Test Synopsis Records (TSR)",
			"Hardware Bin Records (HBR)",
			"Software Bin Records (SBR)",
			"Part Count Records (PCR)",
			"Pin Map Records (PMR)",
			"Datalog Text Records (DTR)",
			"Generic Data Records (GDR)",
			"Pin List Records (PLR)",
			"Functional Test Records (FTR)",
			"Multiple Parametric Records (MPR)",
			"Test Descriptions",
			"Wafer Bin Table",
			"Wafer Bin Changes",
			"Multiple Results by Test",
			"Test Fail %",
			"Bin Count Pareto",
			"Stacked Bin Map",
			"Lot Yield",
	});

	public static List<String> importantExtracts = ImmutableList.of(
			"Parametric Results"
	);

	// Reports to be generated at lot level
	List<String> defaultLotReports = new ArrayList<>();
	/**
	 * Both default lists start empty, so a report with no stored preference is disabled.
	 */
	List<String> defaultSubLotReports = new ArrayList<>();

	/**
	 * Reports run once per lot over all of its files, in this order; setupReports removes them
	 * from the sub-lot set so no name runs at both levels, and isLotReport matches file names
	 * against them.
	 */
	List<String> allLotReports = Arrays.asList(new String[] {
			"Test Fail %",
			"Bin Count Pareto",
			"Bin % Pareto",
			"Stacked Bin Map",
	});


	/**
	 * Filled by setupReports as knownExtracts minus allLotReports, kept in TreeSet alphabetical
	 * order; null until the constructor has called setupReports.
	 */
	Set<String> allSubLotReports = null;
	Preferences prefs = null;

	/**
	 * Enabled flag per report name, read once from prefs by addReports and cleared by
	 * setReportState so a changed choice is read again.
	 */
	Map<String, Boolean> cachedPrefs = new HashMap<>();


	// cached modification times of source files and report directories
	Map<File, Long> earliestFileDate = new HashMap<>();


	/**
	 * Only the enabled lot-level names, in allLotReports order.
	 */
	public List<String> getLotLevelReports() {
		return addReports(defaultLotReports, allLotReports);
	}

	/**
	 * Only the enabled sub-lot names, in alphabetical order because allSubLotReports is a TreeSet.
	 */
	public List<String> getSubLotLevelReports() {
		return addReports(defaultSubLotReports, allSubLotReports);
	}

	public List<String> getAllLotReports() {
		return allLotReports;
	}

	public Set<String> getAllSubLotReports() {
		return allSubLotReports;
	}

	/**
	 * Extensions innerMakeReports writes, rebuilt from three preferences by updateSuffixList; with
	 * default preferences it is [csv, jsl], since tdtf defaults to off.
	 */
	List<String> suffixList;

	/**
	 * The order is fixed as csv, jsl, tdtf for whichever flags are on; each generate setter calls
	 * this so the list follows the stored flags.
	 */
	private void updateSuffixList() {
		suffixList = new ArrayList<>();
		if (isGenerateCsvFiles()) suffixList.add("csv");
		if (isGenerateJslFiles()) suffixList.add("jsl");
		if (isGenerateTdtfFiles()) suffixList.add("tdtf");
	}

	/**
	 * Get the reports from given that are enabled in the preferences.
	 *
	 * @param defaults reports enabled when no preference is stored
	 * @param given What is listed as defaults, and is definitive in order.
	 * @return list of enabled reports from given
	 */
	private synchronized List<String> addReports(List<String> defaults, Collection<String> given) {
		List<String> use = new ArrayList<String>();
		for (String tryIt : given) {
			// The cache avoids a Preferences read for every name on every background pass;
			// synchronized because setReportState clears the same map.
			Boolean result = cachedPrefs.get(tryIt);
			if (result == null) {
				// default to if it exists in default
				result = prefs.getBoolean(tryIt, defaults.contains(tryIt));
				cachedPrefs.put(tryIt, result);
			}
			if (result) use.add(tryIt);
		}
		return use;
	}

	/**
	 * Must run before getSubLotLevelReports, which iterates allSubLotReports; the constructor
	 * calls it.
	 */
	public void setupReports() {
		allSubLotReports = new TreeSet<String>();
		allSubLotReports.addAll(knownExtracts);
		for (String remove : allLotReports) {
			allSubLotReports.remove(remove);
		}
	}

	/**
	 * Returns the single instance built during class initialization.
	 */
	public static ReportRunner getReportRunner() {
		return instance;
	}

	private Logger logger = Logger.getLogger("spry.filemanager");
	/**
	 * Built during static initialization after knownExtracts, which the constructor sorts; moving
	 * this line above that field would hand the constructor a null list.
	 */
	private static ReportRunner instance = new ReportRunner();
	/**
	 * fixFileName truncates names longer than this.
	 */
	private static int MAX_NAME_LENGTH = 100;

	// filter that rejects every test
	public TestFilter keepNoTestsFilter = (first, second) -> false;


	/**
	 * Each output option is created only when missing, so building the runner leaves existing
	 * option entries as they are.
	 */
	private ReportRunner() {
		NewOptionsManager opts = NewOptionsManager.getInstance();

		if (opts.getOption("CsvOutput") == null) {
			opts.createOption("CsvOutput", "spry.output.CsvOutput", null);
		}

		if (opts.getOption("JSLOutput") == null) {
			opts.createOption("JSLOutput", "spry.output.JSLOutput", null);
		}

		if (opts.getOption("XlsOutput") == null) {
			opts.createOption("XlsOutput", "spry.ui.pro.XlsOutput", null);
		}

		if (opts.getOption("XMLOutput") == null) {
			opts.createOption("XMLOutput", "spry.output.XMLOutput", null);
		}
		// prefs must be set before updateSuffixList, whose getters read it.
		prefs = Preferences.userNodeForPackage(ReportRunner.class);
        updateSuffixList();
        setupReports();

		// The default base is qc/reports under the user's home, used only when no reportBaseDir
		// preference is stored; the chosen path is not written back here.
		File supportdir = new File(System.getProperty("user.home"), "qc");
		File defaultReportDir = new File(supportdir, "reports");
		String potential = prefs.get("reportBaseDir", null);
		setReportBaseDirectory(potential == null ? defaultReportDir.getAbsolutePath() : potential);
		useOneOutputDirectory = prefs.getBoolean("useOneOutputDirectory", true);

		Collections.sort(knownExtracts);
	}

	/**
	 * Null leaves the current directory unchanged; a missing directory is created with its
	 * parents, and the result of mkdirs is not checked.
	 */
	public void setReportBaseDirectory(String potential) {
		if (potential == null) return;
		this.reportBaseDirectory = new File(potential);
		if (!reportBaseDirectory.exists()) {
			reportBaseDirectory.mkdirs();
		}
	}

	/**
	 *
	 * @return if JMP should aggregate into a single output directory
	 */
	public boolean isUseOneOutputDirectory() {
		// Reads the stored preference on each call, whereas getLotDir and makeReportDir read the
		// field; setUseOneOutputDirectory keeps the two in step.
		return prefs.getBoolean("useOneOutputDirectory", true);
	}

	public void setUseOneOutputDirectory(Boolean fl) {
		useOneOutputDirectory = fl;
		prefs.putBoolean("useOneOutputDirectory", fl);
	}

	/**
	 * Each generate flag is read from prefs on every call; JSL and CSV default to on, TDTF to off.
	 */
	public boolean isGenerateJslFiles() {
		return prefs.getBoolean("generateJsl", true);
	}

	/**
	 * Each generate setter rebuilds suffixList right after storing, so the next innerMakeReports
	 * call uses the new set of extensions.
	 */
	public void setGenerateJslFiles(Boolean fl) {
		prefs.putBoolean("generateJsl", fl);
		updateSuffixList();

	}

	public boolean isGenerateCsvFiles() {
		return prefs.getBoolean("generateCsv", true);
	}

	public void setGenerateCsvFiles(boolean fl) {
		prefs.putBoolean("generateCsv", fl);
		updateSuffixList();
	}

	public boolean isGenerateTdtfFiles() {
		return prefs.getBoolean("generateTdtf", false);
	}

	public void setGenerateTdtfFiles(boolean fl) {
		prefs.putBoolean("generateTdtf", fl);
		updateSuffixList();
	}

	/**
	 * Returns the number of report files written across all lots, or 0 at once when no lot or
	 * sub-lot report and no TDTF output is enabled; TDTF alone is enough because innerMakeReports
	 * writes a tdtf file under its own name.
	 */
	public int runReports(LotInsertionTableModel dataFileModel) {
		int made = 0;
		Collection<String> lotlevel = this.getLotLevelReports();
		Collection<String> sublotlevel = this.getSubLotLevelReports();
		if ((lotlevel == null || lotlevel.isEmpty()) && (sublotlevel == null || sublotlevel.isEmpty())
			&& !isGenerateTdtfFiles()) {
			logger.fine("No batch reports are set to create");
			return 0;
		}

		// TreeMultimap keeps lot ids sorted and each lot's DataFiles in natural order, and a file
		// added twice to one lot is kept once.
		Multimap<String, DataFile> toCreate = TreeMultimap.create();
		Map<String, Long> fileDates = new HashMap<>();
		for (int i = dataFileModel.getRowCount() - 1; i >= 0; i--) {
            LotInsertion unit = dataFileModel.getRowUnit(i);
			// Rows with no part results are left out of every report.
			if (unit.getPartResultCount() == 0) continue;
			String lotid = null;
			if (unit != null && unit.getLot() != null)
				lotid = unit.getLot().getLotid();
			if (lotid == null) {
				// When the row has no lot id, the value in column 6 is cast to File and its name
				// used as the lot id.
				File srcDir = (File) dataFileModel.getValueAt(i, 6);
				lotid = srcDir.getName();
			}
			File src = unit.getSourceFile().getSourceFile();
			toCreate.put(lotid, unit.getSourceFile());
			// Times are cached per source file across passes; deleteLotReports and
			// setReportState(…, true) reset the cache, and until then a cached time is reused as
			// is.
			Long updateTime = earliestFileDate.get(src);

			if (updateTime == null) {
				updateTime = src.lastModified();
				earliestFileDate.put(src, updateTime);
			}
			if (updateTime != null) {
				Long earliestAcceptedTime = fileDates.get(lotid);
				// Keeps the largest time, so the lot's date is its newest file: times 100, 300 and
				// 200 leave 300.
				if (earliestAcceptedTime == null || updateTime > earliestAcceptedTime) {
					fileDates.put(lotid, updateTime);
				}
			}
		}

		for (String job : toCreate.keySet()) {
			Long updateTime = fileDates.get(job);
			int toAdd = makeReports(job, toCreate.get(job), updateTime);
			if (toAdd > 0) {
				System.gc();
				made += toAdd;
			}
			// Counts accumulate across lots, e.g. 15 then 8 gives 23 and stops the loop; lots not
			// reached are handled on a later call.
			if (made > 20) break;
		}
		logger.fine("Finished checking reports");
		return made;
	}

	/**
	 * Get the main directory for a given lot
	 * @param lot lot id
	 * @return directory where reports belong
	 */
	public File getLotDir(String lot) {
		// With one output directory every lot shares the base directory; otherwise each lot gets a
		// subdirectory named by fixFileName.
		if (useOneOutputDirectory) return reportBaseDirectory;
		String toUse = fixFileName(lot);
		return new File(reportBaseDirectory, toUse);
	}

	public String fixFileName(String str) {
		// Backslash, <, >, /, : and space all become underscores; a 130-character result is cut to
		// its first 100 characters with "130" appended.
		String toUse = str.replaceAll("\\\\", "_").replaceAll("[<>/:]", "_").replaceAll(" ", "_");
		if (toUse.length() > MAX_NAME_LENGTH) {
			int oldLength = toUse.length();
			toUse = toUse.substring(0, MAX_NAME_LENGTH);
			toUse = toUse + Integer.toString(oldLength);
		}
		return toUse;
	}

	/**
	 *
	 * @param lot lot id
	 * @param prefix subdirectory name
	 * @return null if cannot create dir
	 */
	private File makeReportDir(String lot, String prefix) {
		// The prefix argument is an extension in both callers, giving base/lot/extension; returns
		// null, with a one-time warning, when the lot directory cannot be made, and null without a
		// warning when the subdirectory cannot.
		if (useOneOutputDirectory) return reportBaseDirectory;
		File lotDir = getLotDir(lot);
		File reportDir = new File(lotDir, prefix);
		if (reportDir.exists()) return reportDir;
		if (!lotDir.exists()) {
			if (!lotDir.mkdirs()) {
				warnIfNew("Cannot make report dir " + lotDir.getAbsolutePath()
						+ " for lot " + lot + " and subdir " + prefix);
				return null;
			}
		}
		if (reportDir.mkdir()) {
			return reportDir;
		} else {
			return null;
		}
	}

	/**
	 * Each distinct text is logged once; later repeats are only added to the set again.
	 */
	private void warnIfNew(String warnMessage) {
		if (!warnings.contains(warnMessage)) {
			logger.warning(warnMessage);
		}
		warnings.add(warnMessage);
	}

	File getReportFile(String lot, String prefix, String extension, DataFile src) {
		// The extension, not the report prefix, names the subdirectory; the file name itself comes
		// from buildOutputFile with no date.
		File out = makeReportDir(lot, extension);
		if (out == null) return null;
		String file = getReportFileBase(src, lot, prefix);
		return DataFileConverter.buildOutputFile(fixFileName(file),
				prefix, extension, null, out, false);
	}

	public void deleteLotReports(String forLot) {
		if (forLot == null) return;
		File dir = getLotDir(forLot);
		if (!dir.exists()) return;
		// In a shared directory only files that isLotReport matches are deleted, since other lots'
		// reports sit beside them.
		if (useOneOutputDirectory) {
			for (File f : dir.listFiles(f -> isLotReport(f, forLot))) {
				f.delete();
			}
			earliestFileDate = new HashMap<>();
			return;
		}
		// Reverse ordering puts children before parents, e.g. lot/csv/a.csv, then lot/csv, then
		// lot, so each directory is empty when its delete runs.
		try (Stream<Path> walk = Files.walk(dir.toPath())) {
			walk
				.sorted(Comparator.reverseOrder())
				.map(Path::toFile)
				.forEach(File::delete);
		} catch (IOException e) {
			this.logger.warning(e.toString());
		}
		// forget the cached times.
		earliestFileDate = new HashMap<>();
	}

	/**
	 * True if the file is a lot report of this lot, lot_report.ext: the background run names it by the lot as it is,
	 * an adhoc report by fixFileName(lot), and its tdtf file has the report name tdtf
	 */
	public boolean isLotReport(File file, String lot) {
		// For lot "A B" and report "Bin % Pareto", both "A B_Bin_%_Pareto.csv" and
		// "A_B_Bin_%_Pareto.csv" match; sub-lot report names never match.
		return Stream.concat(getAllLotReports().stream(), Stream.of("tdtf")).anyMatch(r -> Stream.of(lot, fixFileName(lot))
				.anyMatch(name -> file.getName().startsWith(name + "_" + r.replace(' ', '_') + ".")));
	}

	/**
	 *  Create one adhoc report, do not worry about a date
	 *
	 * @param lot job/lot name
	 * @param description data files to use in report
	 * @param extension out file extension
	 * @param prefix report type
	 * @return File made, or null
	 */
	public File makeAdhocReport(String lot, List<DataFile> description, String extension, String prefix) {
		// Null or empty arguments give null, and nothing is written.
		if (description == null || lot == null || prefix == null || description.size() == 0) {
			return null;
		}
		DataFile src = description.get(0);
		String base = getReportFileBase(src, lot, prefix);
		base = fixFileName(base);
		// getReportFile also creates the output subdirectory; a null here means it could not, and
		// no report is written.
		File report = getReportFile(lot, prefix, extension, src);
		if (report != null) {
			// forAdhoc true makes innerMakeReports write the report even when an output file newer
			// than the source already exists.
			innerMakeReports(lot, description, src.getSourceFile().lastModified(), ImmutableList.of(prefix), base,
					ImmutableList.of(extension), true, null);
		}
		return report;
	}

	/**
	 * Create all the sub and top level relevant reports for this job
	 * @param job lot id
	 * @param files data files of the lot
	 * @param latest latest modification time of the files
	 * @return number of reports made
	 */
	int makeReports(String job, Collection<DataFile> files, Long latest) {
		// An empty collection is logged and counted as zero reports.
		if (files.size() < 1) {
			logger.info("Ignore empty file list for lot " + job);
			return 0;
		}
		int made = 0;

		DataFile first = (files == null || files.size() == 0) ? null
				: files.iterator().next();

		// A blank lot id is replaced by the first file's STDF name before any directory or file
		// name is built from it.
		job = cleanLot(first, job);

		// Lot-level reports cover every file of the lot and are named by the lot id.
		made += innerMakeReports(job, files, latest, getLotLevelReports(), job, suffixList, false, null);


		// Each file's sub-lot reports are named by its own name but compared against the lot's
		// newest time, not the file's own time.
		for (DataFile dataFile : files) {
			made += makeSubLotReports(job, dataFile, latest, null);
		}
		return made;
	}

	public String cleanLot(DataFile sample, String job) {
		// A null or blank job becomes the sample's STDF file name; with a null sample the job is
		// returned unchanged.
		if (job == null || job.trim().length() == 0) {
			if (sample != null) {
				job = sample.getStdfFile();
			}
			logger.fine("File " + sample + " has null lotid, using file name as lotid");
		}
		return job;
	}

	/**
	 * A non-null DataStore is used instead of loading the file again; makeReports passes null.
	 */
	int makeSubLotReports(String job, DataFile df, long fileCompareDate, DataStore ds) {
		return innerMakeReports(job, ImmutableList.of(df), fileCompareDate,
				getSubLotLevelReports(), df.getName(), suffixList, false, ds);

	}

	/**
	 * Works in two phases: first choose, per extension, which report files need writing; then load
	 * the data once and write them all. Existing output counts as current when its time is at
	 * least latest, unless forAdhoc: with latest 1000, a file at 1200 is skipped and one at 900 is
	 * rewritten.
	 */
	private int innerMakeReports(String job, Collection<DataFile> files, Long latest, Collection<String> reportNames,
			String dsDesc, Collection<String> exts, boolean forAdhoc, DataStore passedIn) {
	  if (NewOptionsManager.getInstance().optionIsTrue(StdfFileManager.REPORT_LOGGING)) {
	  	logger.info("In innerMakeReports " + dsDesc);
		}

		Map<String, Map<String, File>> mapOfCons = new HashMap<>();
		Map<String, File> outFiles = new HashMap<>();
		int made = 0;
		for (String ext : exts) {
			Map<String, File> consumers = new HashMap<>();
			File out = makeReportDir(job, ext);
			// A directory failure for any extension returns 0 for the whole call, even when
			// earlier extensions had usable directories.
			if (out == null) return 0;
			outFiles.put(ext, out);
			Collection<String> keep = reportNames;
			// The tdtf extension always writes one file under the name "tdtf", whatever report
			// names were passed.
			if (ext.equalsIgnoreCase("tdtf")) {
				keep = ImmutableList.of("tdtf");
			}
			for (String report : keep) {
				// The output name includes the latest data time as a date, built by
				// DataFileConverter.
				File maybe = DataFileConverter.buildOutputFile(dsDesc, report, ext,
						new Date(latest.longValue()), out, false);
				if (NewOptionsManager.getInstance().optionIsTrue(StdfFileManager.REMEMBER_GENERATED)
						&& alreadyGenerated(maybe)) {
					logger.info("Do not regenerate " + maybe.getName());
					continue;
				}
				boolean toGen = true;
				logger.fine("output file is " + maybe.getAbsolutePath());
				boolean exists = maybe.exists();
			  if (exists) {
					if (maybe.lastModified() >= latest && !forAdhoc) {
						toGen = false;
						if (NewOptionsManager.getInstance().optionIsTrue(StdfFileManager.REPORT_LOGGING)) {
							logger.info(maybe.getAbsolutePath() + " already exists");
						}
					}
				}
				if (toGen) {
	          consumers.put(report, maybe);
	          if (NewOptionsManager.getInstance().optionIsTrue(StdfFileManager.REPORT_LOGGING)) {
	          	logger.info("need to create " + maybe);
	          }
				}
			}
			if (consumers.isEmpty()) continue;
	    mapOfCons.put(ext, consumers);

		}
		// Nothing to write means no DataStore is loaded.
		if (mapOfCons.isEmpty()) {
			return made;
		}

		DataStore ds = passedIn;
		if (ds == null)
		  ds = makeDataStore(files);
	  if (ds != null) {
			for (String extension : mapOfCons.keySet()) {
			  Map<String, File> consumers = mapOfCons.get(extension);
			  File out = outFiles.get(extension);
			  made += makeReport(extension, ds, consumers, out, dsDesc);
			  // Caches the output directory's time after writing, in the same map as the source
			  // file times.
			  earliestFileDate.put(out, out.lastModified());
			}
	  	// Clears the store after all extensions, including a store passed in by the caller.
	  	ds.clear();
		  logger.fine("DS was not null, made any reports");
		} else {
		  logger.info("Datastore is null");
		}
	  return made;
	}

	private boolean alreadyGenerated(File file) {
		// A file that does not exist on disk never counts as generated; otherwise the
		// generated-report DAO decides.
		if (file != null && !file.exists()) return false;
		return StdfFileManager.getInstance().getDaoManager().getGeneratedReportDao().get(file).isPresent();
	}

	private void saveGenerated(File file) {
		StdfFileManager.getInstance().getDaoManager().getGeneratedReportDao().save(file);
	}

	/**
	 * Several files give a MultiFileDataStore holding those that loaded, with each failure logged
	 * and skipped; one file gives its own store with summary and condition table models built; an
	 * empty collection gives null.
	 */
	private DataStore makeDataStore(Collection<DataFile> files) {
		DataStore ds = null;
		if (files.size() > 1) {
	  	MultiFileDataStore mds = new MultiFileDataStore();
			ds = mds;
	  	files.forEach(id -> {
	  		logger.info("Read " + id + " for reports ");
					try {
						mds.addDataStore(DataStoreFactory.getInstance().loadDataFile(id));
					} catch (IOException e) {
						logger.warning(e.toString());
					}
			});
		} else {
	  	if (files.size() == 1) {
				try {
					RecordBasedDataStore rds = DataStoreFactory.getInstance().loadDataFile(files.iterator().next());
					ds = rds;
					if (rds != null) {
						StatSummaryTableModel.makeForDataStore(rds);
						TestConditionTableModel.makeForDataStore(rds);
					} else {
						logger.fine("DataStore was null for " + files.iterator().next());
					}
				} catch (IOException e) {
					logger.warning(e.toString());
				}
			}
		}
		return ds;
	}

	private String getReportFileBase(DataFile src, String lot, String prefix) {
		// An STDF path that exists on disk is reduced to its file name; enabled lot-level reports
		// use the lot id instead.
		String stdfName = src.getStdfFile();
		File asFile = new File(stdfName);
		if (asFile.exists()) {
			stdfName = asFile.getName();
		}
		if (getLotLevelReports().contains(prefix)) {
			stdfName = lot;
		}
		return stdfName;
	}

	/**
	 * Writes each consumer file separately with a single report name and counts it whether or not
	 * the file appears; only files that exist are recorded as generated.
	 */
	private int makeReport(String shortName, DataStore ds, Map<String, File> consumers, File out, String dsDesc) {
	  int made = 0;
	  for (Map.Entry<String, File> each : consumers.entrySet()) {
	    DataFileConverter.writeOutputFiles(ds, dsDesc, each.getValue(), shortName,
	      ImmutableList.of(each.getKey()), true, out, false, -1);
	    if (NewOptionsManager.getInstance().optionIsTrue(StdfFileManager.REMEMBER_GENERATED)
	      && each.getValue().exists()) {
	      saveGenerated(each.getValue());
	    }
	    made++;
	  }
		return made;
	}

	public List<String> getKnownExtracts() {
		return knownExtracts;
	}

  /**
   * Stores the choice and drops cached flags so it takes effect on the next pass; turning a report
   * on also drops cached times so they are read again from disk.
   */
  synchronized void setReportState(String text, boolean selected) {
    prefs.putBoolean(text, selected);
    this.cachedPrefs.clear();
    if (selected) this.earliestFileDate.clear();
  }

}
