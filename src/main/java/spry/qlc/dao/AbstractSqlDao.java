/*
 * Shared JDBC helpers for the concrete DAOs. Each helper takes the current connection from the
 * DatabaseConnectionManager singleton and does nothing (or returns an empty list) when there is no
 * manager instance. It locks on the connection object so that DAO calls sharing that connection
 * run one at a time, and wraps failures in the unchecked DaoException. Write helpers commit only
 * when auto-commit is off, and they skip errors that isUniquenessError accepts, so repeated
 * inserts of an existing key leave the data unchanged.
 */
package spry.qlc.dao;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Logger;

import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseOutput;

public abstract class AbstractSqlDao<T> implements Dao<T> {
	static Logger logger = Logger.getLogger("spry.dao");

	/**
	 * Runs the statements in list order on one Statement. An accepted uniqueness error skips only
	 * that statement. Any other SQLException is logged and rethrown, which also skips the later
	 * statements and the commit. For example, with [create, duplicate insert with code 19,
	 * insert], the third statement still runs.
	 */
	protected void runUpdate(List<String> sqls) {
		DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
		if (dcm == null)
			return;
		Connection connection = dcm.getCurrentConnection();
		synchronized (connection) {
			try (Statement statement = connection.createStatement()) {
				for (String sql : sqls)
					try {
						statement.execute(sql);
					} catch (SQLException sqle) {
						if (!isUniquenessError(sqle)) {
							logger.warning("sql error " + sqle.getErrorCode() + " " + sqle.getMessage());
							throw sqle;
						}
					}
				if (!connection.getAutoCommit()) {
					connection.commit();
				}
			} catch (Exception e) {
				throw new DaoException(e);
			}
		}
	}

	/**
	 * The callback is expected to bind one item's parameters and add it to the batch. executeBatch
	 * is then called once per item, so each item succeeds or fails on its own. A DaoException
	 * thrown by the callback is not a SQLException, so it reaches the outer catch and is wrapped
	 * again.
	 */
	protected <A> void runSaveMultiple(List<A> param, Long id, String insertStatement,
			BiConsumer<PreparedStatement, A> psCallback) {
		DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
		if (dcm == null)
			return;
		Connection connection = dcm.getCurrentConnection();
		synchronized (connection) {
			try (PreparedStatement ps = connection.prepareStatement(insertStatement)) {
				for (A item : param) {
					try {
						psCallback.accept(ps, item);
						ps.executeBatch();
					} catch (SQLException sqle) {
						if (!isUniquenessError(sqle)) {
							logger.warning("sql error " + sqle.getErrorCode() + " " + sqle.getMessage());
							throw sqle;
						}
					}
				}
				if (!connection.getAutoCommit())
					connection.commit();
			} catch (Exception e) {
				e.printStackTrace();
				throw new DaoException(e);
			}
		}
	}

	/**
	 * Only the vendor error codes 0 and 19 are treated as ignorable; every other code counts as a
	 * real failure.
	 */
	private boolean isUniquenessError(SQLException e) {
		return (e.getErrorCode() == 0 || e.getErrorCode() == 19);
	}

	/**
	 * Map keys are the column names and map values their types; DatabaseOutput adds any that the
	 * table lacks. Unlike the write helpers, this does not commit.
	 */
	protected void addColumnsIfMissing(String table, Map<String, String> colNameTypeMap) {
		DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
		if (dcm == null)
			return;
		Connection connection = dcm.getCurrentConnection();
		DatabaseOutput dbo = new DatabaseOutput(connection);
		synchronized (connection) {
			try {
				dbo.addMissingColumns(colNameTypeMap.keySet(), table, colNameTypeMap);
			} catch (SQLException e) {
				logger.warning("sql error " + e.getErrorCode() + " " + e.getMessage());
				throw new DaoException(e);
			}
		}
	}
	
	/**
	 * Rows for which rowMapper returns null are dropped. On any failure, the SQL text is logged at
	 * info level before the wrapped exception is thrown.
	 */
	protected List<T> retrieve(String sql, Function<ResultSet,T> rowMapper) {
		List<T> retVal = Lists.newArrayList();
		DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
		if (dcm == null)
			return retVal;
		Connection connection = dcm.getCurrentConnection();
		synchronized (connection) {
			try (Statement statement = connection.createStatement()) {
				try (ResultSet rs = statement.executeQuery(sql)) {
					while (rs.next()) {
						T t = rowMapper.apply(rs);
						if (t != null)
							retVal.add(t);
					}
				}
			} catch (Exception ex) {
				logger.info(sql);
				throw new DaoException(ex);
			}
		}
		return retVal;
	}

}
