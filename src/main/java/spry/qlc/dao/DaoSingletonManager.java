/*
 * Single access point that hands out one instance of each of the five concrete DAO types.
 */
package spry.qlc.dao;

public interface DaoSingletonManager {

	FileStoreDao getFileStoreDao();
	DataFileDao getDataFileDao();
	FileStoreFileDao getFileStoreFileDao();
	ProgramDao getProgramDao();
	GeneratedReportDao getGeneratedReportDao();
	
}
