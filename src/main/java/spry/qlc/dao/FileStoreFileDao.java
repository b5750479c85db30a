/*
 * Links each file to the store that contains it in the datastorefile table, whose primary key is
 * the (store, file) pair. getAll rebuilds FileStoreFile objects and shares one FileStore object
 * across consecutive rows of the same store. save does its own locked insert and commit instead of
 * using the base helpers, so it can report a duplicate pair by returning false.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Optional;

import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;
import spry.qlc.model.FileStore;
import spry.qlc.model.FileStoreFile;

public class FileStoreFileDao extends AbstractSqlDao<FileStoreFile> {

	private static final String TABLE = "datastorefile";

	@Override
	public Optional<FileStoreFile> get(long id) {
		return null;
	}

	@Override
	public List<FileStoreFile> getAll() {
		List<FileStoreFile> retList = Lists.newArrayList();
		try {
			Connection con = DatabaseConnectionManager.getInstance().getCurrentConnection();
			try (Statement statement = con.createStatement()) {
				try (ResultSet rs = statement.executeQuery("select datastore,datastorefile from " + TABLE
						+ " order by datastore")) {
					FileStore lastfs = null;
					while (rs.next()) {
						String filestore = rs.getString(1);
						String file = rs.getString(2);
						FileStore fs = lastfs;
						// A new FileStore is created only when the store path changes. Because
						// rows are ordered by datastore, rows (s1,a), (s1,b), (s2,c) yield two
						// FileStore objects, the first shared by a and b.
						if (lastfs == null || !lastfs.getStore().getAbsolutePath().equals(filestore))
							fs = new FileStore(new File(filestore));
						lastfs = fs;

						FileStoreFile fsf = new FileStoreFile(fs, new File(file));
						retList.add(fsf);
					}
				}
			}
		} catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
		return retList;
	}

	@Override
	public boolean save(FileStoreFile t) {
		try {
			Connection con = DatabaseConnectionManager.getInstance().getCurrentConnection();
			synchronized (con) {
				// The two placeholders are the store and file paths; read_success starts at 0 and
				// test_result_table at an empty string, following the createTable column order.
				String sql = "insert into " + TABLE + " values(?,?,0, '')";
				try (PreparedStatement stmt = con.prepareStatement(sql)) {
					stmt.setString(1, t.getFileStore().getStore().getCanonicalPath());
					stmt.setString(2, t.getFile().getCanonicalPath());
					try {
						stmt.executeUpdate();
						con.commit();
					} catch (SQLException sqlE) {
						// A duplicate (store, file) pair returns false without an exception. Other
						// SQL errors are logged, rethrown and wrapped below. Returning here still
						// closes the statement and releases the lock.
						if (DatabaseOutput.isDuplicateEntry(sqlE)) {
							return false;
						} else {
							logger.warning(sqlE.toString());
							throw sqlE;
						}
					}
				}
			}
		} catch (SQLException sqle) {
			throw new DaoException(sqle);
		} catch (IOException e) {
			throw new DaoException(e);
		}
		return true;
	}

	@Override
	public void delete(FileStoreFile t) {
	}

	@Override
	public void createTable() {
		// The composite primary key lets one file path be recorded under several stores, but only
		// once per store.
		runUpdate(
				ImmutableList.of("create table if not exists " + TABLE + "(datastore varchar,datastorefile varchar, read_success int, test_result_table varchar, primary key(datastore,datastorefile))"));
	}

}
