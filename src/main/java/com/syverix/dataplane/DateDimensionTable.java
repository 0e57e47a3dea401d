/*
 * Builds and fills the artdate dimension table, with one row per day holding its year, month,
 * week, quarter and join day, and the start dates and ids of its week, month, quarter and year.
 * Filling follows a fixed order: prepareInsert opens one shared INSERT statement, addRow queues a
 * row on it, flushBatch sends the queued rows and discards the statement, and finishUpdate asks
 * the query transformer to refresh statistics. Between flushBatch and the next addRow,
 * prepareInsert must be called again.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleDbType;
import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnConstraint;
import com.syverix.dataplane.indexer.tables.ColumnType;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lombok.Lombok;

public class DateDimensionTable extends AbstractTable {
	/**
	 * Shared by prepareInsert, addRow and flushBatch; null means no statement is open, so addRow
	 * fails until prepareInsert runs.
	 */
	private PreparedStatement insertStatement = null;

	public DateDimensionTable() {
		super("artdate");
	}

	/*
	 * This represents all the standard increments of time on a "join day"
	 * basis. That is, an explicit dimension table for everything we need to
	 * roll up from
	 */
	public void createTable(PooledConnection conn) {
		// Every column is NOT NULL; only id and joinday get single-column indexes here, while the
		// dialect below adds the two composite indexes.
		ColumnDefinition[] idxRows = new ColumnDefinition[] {
				new ColumnDefinition("id", ColumnType.INTEGER,
						IndexType.INDEXED, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("year", ColumnType.INTEGER, IndexType.NONE,
						ColumnConstraint.NOT_NULL),
				new ColumnDefinition("month", ColumnType.INTEGER,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("day", ColumnType.INTEGER, IndexType.NONE,
						ColumnConstraint.NOT_NULL),
				new ColumnDefinition("weekofyear", ColumnType.INTEGER,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("quarter", ColumnType.INTEGER,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("weekbasedyear", ColumnType.INTEGER,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("fulldate", ColumnType.DATE,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("joinday", ColumnType.INTEGER,
						IndexType.INDEXED, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("beginweek", ColumnType.DATE,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("beginmonth", ColumnType.DATE,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("beginquarter", ColumnType.DATE,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("beginyear", ColumnType.DATE,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("idbeginweek", ColumnType.INTEGER,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("idbeginmonth", ColumnType.INTEGER,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("idbeginquarter", ColumnType.INTEGER,
						IndexType.NONE, ColumnConstraint.NOT_NULL),
				new ColumnDefinition("idbeginyear", ColumnType.INTEGER,
						IndexType.NONE, ColumnConstraint.NOT_NULL) };

		// Supplies the extra statements run when the table is created; of its three methods, only
		// getCreateStatements depends on the database type.
		SqlDialect dialect = new SqlDialect() {

			@Override
			public String getCreateSql(ArsenaleDbType dbType) {
				return "";
			}

			@Override
			public String getTableOptionsSql(ArsenaleDbType dbType) {
				return "";
			}

			@Override
			public String[] getCreateStatements(ArsenaleDbType dbType) {
				// MySQL adds the composite indexes with ALTER TABLE ... ADD INDEX; every other
				// type uses CREATE INDEX with the same names and the same columns,
				// (year,month,day) and (year,month,joinday).
				if (dbType == ArsenaleDbType.MySQL) {
					return new String[] {
							"ALTER TABLE [artdate] ADD INDEX idx_artdate_ymd(year,month,day)",
							"ALTER TABLE [artdate] ADD INDEX idx_artdate_ymjd(year,month,joinday)" };
				}

				return new String[] {
						"CREATE INDEX idx_artdate_ymd ON [artdate](year,month,day)",
						"CREATE INDEX idx_artdate_ymjd ON [artdate](year,month,joinday)" };

			}

		};

		TableDefinition tableDef = new TableDefinition(getTableName(), idxRows,
				dialect, null);

		conn.getQueryTransformer().createTable(tableDef);
	}

	public void prepareInsert(PooledConnection conn) {
		// Calling this while a statement is already open keeps that statement, so rows queued but
		// not yet flushed are not lost.
		if (insertStatement == null) {
			insertStatement = conn
					.prepareStatement("INSERT INTO [artdate] (id, year, month, day, weekofyear, quarter, weekbasedyear, fulldate, "
							+ "joinday, beginweek, beginmonth, beginquarter, beginyear, idbeginweek, idbeginmonth, idbeginquarter, "
							+ "idbeginyear) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		}
	}

	public void addRow(int id, int year, int month, int day, int weekOfYear,
			int quarter, int weekBasedYear, Date fullDate, int joinDay,
			Date beginWeek, Date beginMonth, Date beginQuarter, Date beginYear,
			int idBeginWeek, int idBeginMonth, int idBeginQuarter,
			int idBeginYear) {
		try {
			// A missing statement is reported as an SQLException, which sneakyThrow rethrows
			// unchecked, so callers get it without a throws clause.
			if (insertStatement == null) {
				throw new SQLException("Insert statement has not been prepared");
			}
			// Positions 1 to 17 follow the column list in prepareInsert's INSERT; adding or
			// reordering a column means changing both places.
			insertStatement.setInt(1, id);
			insertStatement.setInt(2, year);
			insertStatement.setInt(3, month);
			insertStatement.setInt(4, day);
			insertStatement.setInt(5, weekOfYear);
			insertStatement.setInt(6, quarter);
			insertStatement.setInt(7, weekBasedYear);
			insertStatement.setDate(8, fullDate);
			insertStatement.setInt(9, joinDay);
			insertStatement.setDate(10, beginWeek);
			insertStatement.setDate(11, beginMonth);
			insertStatement.setDate(12, beginQuarter);
			insertStatement.setDate(13, beginYear);
			insertStatement.setInt(14, idBeginWeek);
			insertStatement.setInt(15, idBeginMonth);
			insertStatement.setInt(16, idBeginQuarter);
			insertStatement.setInt(17, idBeginYear);
			insertStatement.addBatch();
		} catch (SQLException ex) {
			throw Lombok.sneakyThrow(ex);
		}
	}

	/**
	 * Ends an update of the table: has the database refresh its statistics of the written rows.
	 */
	public void finishUpdate(PooledConnection conn) {
		conn.getQueryTransformer().initialize(conn, true, getTableName());
	}

	public void flushBatch() {
		try {
			// Does nothing when no statement is open; otherwise the batch runs, the statement is
			// closed and cleared, and the next row needs a fresh prepareInsert.
			if (insertStatement != null) {
				insertStatement.executeBatch();
				insertStatement.clearBatch();
				insertStatement.close();
				insertStatement = null;

			}
		} catch (SQLException ex) {
			throw Lombok.sneakyThrow(ex);
		}
	}
}
