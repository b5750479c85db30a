/*
 * Stores Program name/revision pairs with a database-assigned id in the program table, plus
 * program_test rows that reference program.id through a foreign key. Construction runs three steps
 * in order. It first creates the tables and missing columns. It then registers createForFactory
 * with ModelClassFactory, so the factory gets Programs through this DAO. Finally, it deletes
 * programs that no lot insertion row refers to by name. save inserts a program and then reads back
 * its id, falling back to a time-based id when the stored id is null.
 */
package spry.qlc.dao;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import spry.model.ModelClassFactory;
import spry.model.Program;
import spry.output.DatabaseConnectionManager;
import spry.output.DatabaseUtils;

public class ProgramDao extends AbstractSqlDao<Program> {

	private static final String TABLE = "program";
	private static final String TEST_TABLE = "program_test";

	{
		createTable();
		ModelClassFactory.getFactory(Program.class).setCreateFunc(this::createForFactory);
		// Runs after createTable, so the program tables already exist when the cleanup deletes
		// from them.
		deleteOldPrograms();
	}

	@Override
	public Optional<Program> get(long id) {
		return null;
	}

	/**
	 * A null name, or no connection manager, gives an empty list. Rows that cannot be read are
	 * skipped rather than failing the whole query.
	 */
	public List<Program> get(String name) {
		if (name == null)
			return Lists.newArrayList();
		List<Program> retVal = Lists.newArrayList();
		DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
		if (dcm == null)
			return retVal;
		// The column order id, name, revision matches the indexes used by makeProgramFromRsRow.
		String sql = "select id,name,revision from " + TABLE + " where " + "name=?";
		Connection connection = dcm.getCurrentConnection();
		synchronized (connection) {
			try (PreparedStatement ps = connection.prepareStatement(sql)) {
				ps.setString(1, name);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						Program p = makeProgramFromRsRow(rs);
						if (p != null)
							retVal.add(p);
					}
				}
			} catch (Exception ex) {
				logger.info(sql);
				throw new DaoException(ex);
			}
		}
		return retVal;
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

	/**
	 * Returns null instead of throwing, so callers drop rows that cannot be read.
	 */
	private Program makeProgramFromRsRow(ResultSet rs) {
		try {
			Program p = new Program(rs.getString(2), rs.getString(3));
			p.setId(rs.getLong(1));
			return p;
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * Skips the cleanup when LotInsertionTableModel is missing, since both statements query it.
	 * Test rows are deleted before programs because program_test.program_id references program.id.
	 * The first statement removes tests whose program name has no lot; the second removes programs
	 * whose name has no lot.
	 */
	public void deleteOldPrograms() {
		if (!DatabaseUtils.tableExists("LotInsertionTableModel"))
			return;
		List<String> sqls = Lists.newArrayList();
		sqls.add("delete from " + TEST_TABLE + "  where not exists "
				+ "(select 1 from program p,LotInsertionTableModel"
				+ " li where p.id=program_id and " + "p.name=li.Program)");
		sqls.add("delete from " + TABLE + " where not exists "
				+ "(select 1 from LotInsertionTableModel"
				+ " li where name=li.Program)");
		runUpdate(sqls);
	}
	

	@Override
	public List<Program> getAll() {
		return null;
	}

	@Override
	public boolean save(Program t) {
		// A null revision is stored as "" and looked up as "", so the insert and the id lookup
		// match the same row. If the pair already exists, the base class absorbs the uniqueness
		// error and the lookup returns the existing id.
		runPreparedUpdate("insert into " + TABLE + " (name,revision) values (?,?)", t.getName(),
				(t.getRevision() == null) ? "" : t.getRevision());
		String sql = "select id from " + TABLE + " where name = ? and revision = ?";
		DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
		try (PreparedStatement ps = dcm.getCurrentConnection().prepareStatement(sql)) {
			ps.setString(1, t.getName());
			ps.setString(2, (t.getRevision() == null) ? "" : t.getRevision());
			try (ResultSet rs = ps.executeQuery()) {
				// The unique constraint on (name, revision) allows at most one matching row, so
				// setId runs at most once.
				while (rs.next()) {
					long id = rs.getLong(1);
					if (!rs.wasNull()) {
						t.setId(id);
					} else {
						// something has gone wrong here - let's delete the old
						// one and hopefully save will work this time
						synchronized (this) {
							// Replaces the row that has a null id with one whose id is the current
							// time in milliseconds. Locking on this DAO keeps two threads from
							// repeating this delete-and-insert at the same time.
							t.setId(System.currentTimeMillis());
							String revision = (t.getRevision() == null) ? "" : t.getRevision();
							runPreparedUpdate("delete from " + TABLE + " where name = ? and revision = ?",
									t.getName(), revision);
							runPreparedUpdate("insert into " + TABLE + " (id,name,revision) values (?,?,?)",
									t.getId(), t.getName(), revision);
						}
					}
				}
			}
		} catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
		return true;
	}

	@Override
	public void delete(Program t) {
		// Nothing happens for a null program or one that has no id, since there is no row to
		// match.
		if (t == null)
			return;
		if (t.getId() == null) {
			logger.info("Cannot delete non-persistent program " + t.getName());
			return;
		}
		List<String> sqls = Lists.newArrayList();
		// Test rows go first so the foreign key to program.id is never left pointing at a deleted
		// program.
		sqls.add("delete from " + TEST_TABLE + " where program_id=" + t.getId().toString());
		sqls.add("delete from " + TABLE + " where id = " + t.getId().toString());
		runUpdate(sqls);
	}

	@Override
	public void createTable() {
		DatabaseConnectionManager dcm = DatabaseConnectionManager.getInstance();
		// Key, unique and foreign-key clauses come from the connection manager so their syntax
		// fits the active database. program is created first because program_test refers to it.
		String tableStr = "create table if not exists " + TABLE + " ( " + dcm.getPrimaryKeyLine()
				+ ", name varchar," + "revision varchar, " + dcm.getUniqueConstraint(ImmutableList.of("name", "revision"))
				+ ")";
		String testTableStr = "create table if not exists " + TEST_TABLE + " (" + dcm.getPrimaryKeyLine()
				+ ", program_id integer, name varchar, " + "test_number int, test_index int, "
				+ "test_subtype varchar, "
				+ dcm.getUniqueConstraint(ImmutableList.of("program_id", "test_number", "name")) + ", "
				+ dcm.getForeignKeyLine(TEST_TABLE, "program_id", TABLE, "id") + ")";
		System.out.println(testTableStr);
		runUpdate(ImmutableList.of(tableStr, testTableStr));
		Map<String, String> addCols = Maps.newTreeMap();
		addCols.put("id", "int");
		addCols.put("name", "varchar");
		addCols.put("revision", "varchar");
		// "if not exists" leaves an existing program table as it is, so this adds id, name and
		// revision to that table when any of them is missing.
		addColumnsIfMissing(TABLE, addCols);
	}

	/**
	 * Returns the first stored program whose name equals spec. Otherwise it builds a program from
	 * spec, saves it (which sets its id) and returns it.
	 */
	public Program createForFactory(String spec) {
		List<Program> progs = get(spec);
		if (!progs.isEmpty())
			return progs.get(0);
		Program p = Program.makeFromConcatenatedValues(spec);
		save(p);
		return p;
	}

}
