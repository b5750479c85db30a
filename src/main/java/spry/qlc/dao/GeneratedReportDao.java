/*
 * Records which report files have been generated, keyed by file name alone in the generated_report
 * table. The instance initializer creates the table, so each new instance makes sure it exists
 * before use. get(File) is an existence check that returns the given File when a row with its name
 * is found. save and delete use the single-statement runPreparedUpdate path of AbstractSqlDao.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import spry.output.DatabaseConnectionManager;

public class GeneratedReportDao extends AbstractSqlDao<File> {
	private static final String TABLE = "generated_report";

	{
		// Runs during construction, so building this DAO writes to the database through the
		// current connection.
		createTable();
	}

	@Override
	public void createTable() {
		runUpdate(ImmutableList.of(
				"create table if not exists " + TABLE + " (report_name varchar , primary key(report_name))"));
	}

	public Optional<File> get(File f) {
		boolean found = false;
		try {
			String sql = "select * from " + TABLE + " where report_Name=?";
			Connection con = DatabaseConnectionManager.getInstance().getCurrentConnection();
			try (PreparedStatement statement = con.prepareStatement(sql)) {
				// Only getName() is used, so files with the same name in different directories map
				// to the same row.
				statement.setString(1, f.getName());
				try (ResultSet rs = statement.executeQuery()) {
					// The loop only sets a flag; any matching row counts as found.
					while (rs.next()) {
						found = true;
					}
				}
			}
		} catch (SQLException ex) {
			throw new DaoException(ex);
		}
		if (found)
			return Optional.of(f);
		else
			return Optional.empty();
	}

	@Override
	public Optional<File> get(long id) {
		return null;
	}

	@Override
	public List<File> getAll() {
		return null;
	}

	@Override
	public void delete(File report) {
		String sql = "delete from " + TABLE + " where report_name=?";
		runPreparedUpdate(sql, report.getName());
	}

	@Override
	public boolean save(File t) {
		// The report name is the primary key, so saving a name twice leaves one row; the base
		// class absorbs the uniqueness error.
		runPreparedUpdate("insert into " + TABLE + " values(?)", t.getName());
		return true;
	}

	/**
	 * Binds each value to placeholder i+1 and adds one batch entry, so runSaveMultiple executes
	 * exactly one statement.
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

}
