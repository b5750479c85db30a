package spry.filemanager;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import spry.input.DataFile;
import spry.input.DataRecord;
import spry.model.DataStore;
import spry.model.DataStoreFactory;
import spry.model.LotInsertion;
import spry.model.MultiFileDataStore;
import spry.model.RecordBasedDataStore;
import spry.model.tables.LotInsertionTableModel;
import spry.model.tables.StatSummaryTableModel;
import spry.model.tables.TestConditionTableModel;
import spry.output.DatabaseConnectionManager;
import spry.reader.stdf.MIR;
import spry.reader.stdf.MRR;
import spry.reader.stdf.StdfLotInsertion;
import spry.reader.stdf.StdfRecordTypes;
import spry.reader.stdf.StdfUser;
import spry.util.NewOptionsManager;
import spry.util.RemoteProcessRunner;

/**
 * Scans STDF files given by their paths and saves their statistics.
 */
class DBStdfScan implements StdfUser {
	boolean finishedReading = false;
	StdfLotInsertion insertion = null;
	static Logger logger = Logger.getLogger("spry.filemanager");

	
	public DBStdfScan() {
		init();
	}

	private void init() {}

	
	/**
	 * Loads the given file and, if requested, saves its statistics.
	 * @param odf the file to load
	 * @return false if the file could not be loaded
	 */
	private boolean scanFile(DataFile odf, boolean forceProcess, boolean saveLotsInDatabase) {
		ReportRunner runner = ReportRunner.getReportRunner();
		runner.getSubLotLevelReports();
		DataStore ds = null;
		try {
			ds = DataStoreFactory.getInstance().loadDataFile(odf, null, saveLotsInDatabase ? null : runner.keepNoTestsFilter, false, false);
		} catch (IOException ioe) {
			logger.warning(ioe.toString());
		}
		if (ds == null) {
			logger.info("Null ds " + odf.toString());
			return false;
		}
		
		if (saveLotsInDatabase) {
			saveStats(ds);
		}

		List<LotInsertion> insertions = new ArrayList();
		for (LotInsertion m : ds.getLotInsertions()) {
			insertions.add(m);
			if (m.getLot() != null) {
				m.getLot().toString();
			}
		}
		logger.info("Before making LotInsertionTableModel");
		LotInsertionTableModel lotTable = new LotInsertionTableModel();
		lotTable.setLotInsertionList(insertions);
		logger.info("after calling setLotInsertionList");
		logger.info("after makeSubLotReports");
		ds.clear();
		return true;
	}

	public void finish() {
	}

	public boolean isFinished() {
		return finishedReading;
	}

	/**
	 * Reads the MIR and MRR records into the lot insertion. Reading is finished once the MRR is seen.
	 */
	public DataRecord processRecord(int position, short recTyp, short recSubTyp, ByteBuffer buf, long byteOffset) {
		byte recType = StdfRecordTypes.getId(recTyp, recSubTyp);
		if (recType == StdfRecordTypes.MIR) {
			if (insertion == null) {
				insertion = new StdfLotInsertion();
			}
			MIR mir = new MIR();
			mir.readRecord(buf);
			insertion.setMir(mir);
		} else if (recType == StdfRecordTypes.MRR) {
			MRR mrr = new MRR();
			mrr.readRecord(buf);
			insertion.setMrr(mrr);
			finishedReading = true;
		}
		return null;
	}
	
	/**
	 * Makes the stat summary and test condition tables for each record-based data store
	 * @param mainDs
	 */
	private void saveStats(DataStore mainDs) {
		DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
		if (dcm != null) {
			dcm.getCurrentConnection();
			List<DataStore> allDs = new ArrayList<>();
			if (mainDs instanceof MultiFileDataStore) {
				MultiFileDataStore mstore = (MultiFileDataStore)mainDs;
				for (DataStore ds : mstore.getDataStores()) {
					allDs.add(ds);
					System.out.println("Add " + ds);
				}
			} else {
				allDs.add(mainDs);
			}
				
			for (DataStore ds : allDs) {
				if (ds != null && ds instanceof RecordBasedDataStore) {
					RecordBasedDataStore rds = (RecordBasedDataStore)ds;
					StatSummaryTableModel.makeForDataStore(rds);
					TestConditionTableModel.makeForDataStore(rds);
				}
			}
		}
	}


	/**
	 * Scan the files in a separate JVM, falling back to this JVM if that fails
	 * @param fileList
	 * @return false if the list is null, otherwise true
	 */
	public static boolean readInSubProcess(List<File> fileList) {
		if (fileList == null) {
			return false;
		}
		
		String[] fileListNames = new String[fileList.size()];
		List<String> files = Lists.newArrayList();
		int index = 0;
		for (File f : fileList) {
			files.add(f.getAbsolutePath());
			fileListNames[index++] = f.getAbsolutePath();
		}
		boolean success = false;
		synchronized (DatabaseConnectionManager.getInstance().getCurrentConnection()) {
			try {
				success = RemoteProcessRunner.runRemoteProcess("spry.filemanager.DBStdfScan", files, logger);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return true;
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
		}
		if (!success) {
			/* The remote process call failed, so run it in this JVM as a fallback */
			scanFiles(fileListNames, false);
		}
		return true;
	}
	
	private static boolean scanFiles(String[] fileList, boolean forceProcess) {
		DBStdfScan scan = new DBStdfScan();
		boolean allRead = true;
		for (int i = 0; i < fileList.length; ++i) {
			File f = new File(fileList[i]);
			allRead = scan.scanFile(new DataFile(f), false, true) && allRead;
		}
		
		return allRead;
	}
	
	
	/**
	 * Scans the files given on the command line. Exits with status 0 on success, 1 on failure and 2 if no license is found.
	 * @param args paths of the files to scan
	 */
	public static void main(String[] args) {
		boolean exitStatus = true;
		boolean alwaysRegen = false;
		try {
			System.getProperty("user.home");
			NewOptionsManager options = NewOptionsManager.getInstance();

			boolean foundLicense = StdfFileManager.verifyLicense();
			if (!foundLicense) {
				System.exit(2);
			}
			alwaysRegen = options.optionIsTrue("Always Recreate STDF Summary Records");
			if (alwaysRegen) {
				options.setOption("Always Recreate STDF Summary Records", Boolean.FALSE);
				System.out.println("Disabled option");
			}
			exitStatus = scanFiles(args, true);
		} catch (Throwable t) {
			t.printStackTrace();
			exitStatus = false;
			return;
		} finally {
			if (alwaysRegen) {
				NewOptionsManager.getInstance().setOption("Always Recreate STDF Summary Records", Boolean.TRUE);
			}
			DatabaseConnectionManager.getInstance().close();
	
			System.exit(exitStatus ? 0 : 1);
		}
	}
}
