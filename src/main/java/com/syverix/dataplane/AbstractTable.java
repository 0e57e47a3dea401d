/*
 * Base for tables reached through a PooledConnection: it keeps the table name given to the
 * constructor and hands drop, existence check and truncation to the connection's query
 * transformer, while subclasses supply createTable. It also offers helpers that bind possibly-null
 * values to prepared statements, a row count, and a check of a system property that selects
 * unlogged indexes.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractTable {

	private String tableName;

	public AbstractTable(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Name of index, or null if there is none
	 */
	public String getIndexName() {
		return null;
	}

	public void drop(PooledConnection conn) {
		try {
			// The index, when a subclass names one, is dropped before its table; an SQLException
			// from either step is logged, not thrown.
			if (getIndexName() != null) {
				conn.getQueryTransformer().dropIndex(getTableName(), getIndexName());
			}
			conn.getQueryTransformer().dropTable(tableName);
		} catch (SQLException ex) {
			log.error("Error dropping table " + tableName + ": " + ex);
		}
	}

	public boolean exists(PooledConnection conn) {
		return conn.getQueryTransformer().tableExists(tableName);
	}

	protected static void setNullableLong(final PreparedStatement ps,
			int index, Long val) {
		try {
			if (val == null) {
				// A null value is bound as SQL NULL typed INTEGER; a binding failure is only
				// logged, so the caller carries on with the statement.
				ps.setNull(index, Types.INTEGER);
			} else {
				ps.setLong(index, val.longValue());
			}
		} catch (SQLException ex) {
			log.error("Could not set long: " + ex);
		}
	}

	protected static void setNullableTimestamp(final PreparedStatement ps,
			int index, Timestamp ts) {
		try {
			if (ts == null) {
				ps.setNull(index, Types.TIMESTAMP);
			} else {
				ps.setTimestamp(index, ts);
			}
		} catch (SQLException ex) {
			log.error("Could not set long: " + ex);
		}
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Creates the table, dropping any existing one.
	 */
	public abstract void createTable(PooledConnection conn);

	public void truncate(PooledConnection conn) {
		conn.getQueryTransformer().truncateTable(conn, false, getTableName());
	}

	public long count(PooledConnection conn) {
		// Stays -1 when the query fails or returns no row, so a failed count can be told apart
		// from an empty table, which gives 0.
		long retval = -1;
		Statement st = null;
		ResultSet rs = null;
		try {
			st = conn.getConnection().createStatement();
			rs = conn.executeQuery(st, "SELECT COUNT(1) FROM [" + tableName
					+ "]");
			if (rs.next()) {
				retval = rs.getLong(1);
			}
		} catch (SQLException ex) {
			log.error("Could not get size of table " + tableName, ex);
		} finally {
			AppUtil.optionallyCloseResultSetEatExceptions(rs);
			AppUtil.optionallyCloseStatementEatExceptions(st);
		}

		return retval;
	}

	protected boolean useUnloggedIndex() {
		String unlogged = System.getProperty("com.syverix.dataplane.db.unloggedIndex");
		// True only for the exact, case-sensitive value "true"; an unset property or any other
		// value gives false.
		return (null != unlogged && "true".equals(unlogged));
	}
}
