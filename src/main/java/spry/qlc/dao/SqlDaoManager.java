/*
 * Builds one instance of each DAO when constructed and returns the same instances from its
 * getters. Fields are initialized in declaration order, so ProgramDao's table creation, factory
 * registration and cleanup run before GeneratedReportDao creates its table. ProgramDao.createTable
 * calls methods on the connection manager directly, so a DatabaseConnectionManager instance must
 * exist before this class is constructed.
 */
package spry.qlc.dao;

public class SqlDaoManager implements DaoSingletonManager {

	private FileStoreDao fileStoreDao = new FileStoreDao();
	private DataFileDao dataFileDao = new DataFileDao();
	private FileStoreFileDao fileStoreFileDao = new FileStoreFileDao();
	private ProgramDao programDao = new ProgramDao();
	private GeneratedReportDao generatedReportDao = new GeneratedReportDao();
	
	@Override
	public FileStoreDao getFileStoreDao() {
		return fileStoreDao;
	}

	@Override
	public DataFileDao getDataFileDao() {
		return dataFileDao;
	}

	@Override
	public FileStoreFileDao getFileStoreFileDao() {
		return fileStoreFileDao;
	}

	@Override
	public ProgramDao getProgramDao() {
		return programDao;
	}

	@Override
	public GeneratedReportDao getGeneratedReportDao() {
		return generatedReportDao;
	}

}
