/*
 * Stores DataFile records as (absolute source path, standard name) rows in the datafile table.
 * getAll reads the rows directly and rebuilds DataFile objects. save and delete go through
 * runPreparedUpdate, so parameter binding, connection locking, commit and tolerance of uniqueness
 * errors all come from AbstractSqlDao.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import spry.input.DataFile;
import spry.output.DatabaseConnectionManager;

public class DataFileDao extends AbstractSqlDao<DataFile> {

	private static final String TABLE = "datafile";

	@Override
	public Optional<DataFile> get(long id) {
		return null;
	}

	@Override
	public List<DataFile> getAll() {
		List<DataFile> retList = Lists.newArrayList();
		try {
			Connection con = DatabaseConnectionManager.getInstance().getCurrentConnection();
			try (Statement statement = con.createStatement()) {
				try (ResultSet rs = statement.executeQuery("select " +
						"source_file,standard_name from " + TABLE
						+ " order by source_file,standard_name")) {
					// Rows come back sorted by source path and then standard name, so the returned
					// list keeps that order.
					while (rs.next()) {
						String sourceFile = rs.getString(1);
						String stdFile = rs.getString(2);
						DataFile dataFile = new DataFile(new File(sourceFile), stdFile);
						retList.add(dataFile);
					}
				}
			}
		} catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
		return retList;
	}

	@Override
	public boolean save(DataFile t) {
		// Values are positional and follow the createTable column order (source_file,
		// standard_name). The method returns true even when the base class absorbed a uniqueness
		// error from the insert.
		runPreparedUpdate("insert into " + TABLE + " values (?,?)", t.getSourceFile().getAbsolutePath(),
				t.getStdfFile());
		return true;
	}

	@Override
	public void delete(DataFile t) {
		// Matches on both columns, so every row with this exact pair is removed.
		runPreparedUpdate("delete from " + TABLE + " where source_file=? and standard_name=?",
				t.getSourceFile().getAbsolutePath(), t.getStdfFile());
	}

	/**
	 * The varargs array becomes the only list item, so runSaveMultiple executes one statement. The
	 * lambda binds values[i] to JDBC's 1-based placeholder i+1; for example, ("/a/x", "std") sets
	 * parameter 1 to "/a/x" and parameter 2 to "std". Because a BiConsumer cannot throw checked
	 * exceptions, binding errors are wrapped.
	 */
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

	@Override
	public void createTable() {
		// "if not exists" makes repeated calls harmless.
		runUpdate(ImmutableList
				.of("create table if not exists " + TABLE + "(source_file varchar(255), standard_name varchar(255))"));
	}

}
