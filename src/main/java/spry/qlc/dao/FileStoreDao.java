/*
 * Stores file-store root directories as canonical paths in the datastore table. Deleting a store
 * removes dependent data table by table, in an order the SQL relies on. First, lot insertion rows
 * for the store's files are removed, found through datastorefile. Next, the store's datastorefile
 * rows and its datastore row are removed. Last, StatSummaryTableModel rows whose file no longer
 * appears in datastorefile are removed.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import spry.output.DatabaseConnectionManager;
import spry.qlc.model.FileStore;

public class FileStoreDao extends AbstractSqlDao<FileStore> {

	@Override
	public Optional<FileStore> get(long id) {
		return null;
	}

	@Override
	public List<FileStore> getAll() {
		List<FileStore> retList = Lists.newArrayList();
		try {
			Connection con = DatabaseConnectionManager.getInstance().getCurrentConnection();
			try (Statement statement = con.createStatement()) {
				// Only the first column, the stored path, is read for each row.
				try (ResultSet rs = statement.executeQuery("select * from datastore")) {
					while (rs.next()) {
						String file = rs.getString(1);
						FileStore fs = new FileStore(new File(file));
						retList.add(fs);
					}
				}
			}
		} catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
		return retList;
	}

	@Override
	public boolean save(FileStore t) {
		try {
			// Saving the canonical path means save and delete match on the same string for a given
			// directory.
			runPreparedUpdate("insert into datastore values(?)", t.getStore().getCanonicalPath());
		} catch (IOException e) {
			throw new DaoException(e);
		}
		return true;
	}

	@Override
	public void delete(FileStore t) {
		try {
			String storePath = t.getStore().getCanonicalPath();
			// Must run while the store's datastorefile rows still exist, because the subquery uses
			// them to find the store's files. The second condition also removes lot insertion rows
			// whose containing file belongs to no store.
			runPreparedUpdate("delete from lotinsertiontablemodel where exists (select * from datastorefile where datastore=?"
					+ " and datastorefile.datastorefile=lotinsertiontablemodel.\"Containing File\") "
					+ "or not exists (select 1 from datastorefile df2 where df2.datastorefile=lotinsertiontablemodel.\"Containing File\")",
					storePath);
			runPreparedUpdate("delete from datastorefile where datastore=?", storePath);
			runPreparedUpdate("delete from datastore where \"DataStore\"=?", storePath);
			List<String> sqls = Lists.newArrayList();
			// Runs after the datastorefile rows are removed, so summary rows for this store's
			// files now count as orphans and are removed too.
			sqls.add("delete from StatSummaryTableModel"
					+ " where not exists (select 1 from datastorefile d where d.datastorefile=\"File\")");
			runUpdate(sqls);
		} catch (IOException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public void createTable() {
		// Making the path the primary key means a second save of the same store raises a
		// uniqueness error instead of adding a duplicate row.
		runUpdate(ImmutableList.of("create table if not exists datastore " + "(datastore varchar , primary key(datastore))"));
	}

	private void runPreparedUpdate(String sql, Object... params) {
		runSaveMultiple(Collections.singletonList(params), null, sql, (ps, values) -> {
			try {
				for (int i = 0; i < values.length; i++)
					ps.setObject(i + 1, values[i]);
				ps.addBatch();
			} catch (SQLException e) {
				throw new DaoException(e);
			}
		});
	}

}
