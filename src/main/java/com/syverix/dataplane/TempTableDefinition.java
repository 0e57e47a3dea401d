/*
 * Base for temp tables that each hold an int rid and an 18-digit id column, plus any columns a
 * subclass adds through columnDefinition. createTable drops any existing table of that name and
 * recreates it in the database's own syntax, with indexes on rid and id. For PostgreSQL, HSQL and
 * SQL Server the name goes through the connection's query transformer, while MySQL and Oracle use
 * it directly. Any SQL failure is rethrown as a new SQLException whose message holds the table
 * name and the original error text. dropTable ignores errors, and tableExists asks the transformer
 * rather than the database.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleDbType;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TempTableDefinition {
	private static final Logger logger = LoggerFactory.getLogger(TempTableDefinition.class);

	public final String tableName;

	public TempTableDefinition(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Gets the extra column definitions of the table for the given database type, or null if there are none.
	 */
	protected abstract String columnDefinition(ArsenaleDbType dbType);

	/**
	 * The leading comma appends subclass columns to the fixed list, and a null definition gives an
	 * empty clause; DoubleTempTable on MySQL yields ",dbl decimal(18,6)".
	 */
	private String columnClause(ArsenaleDbType dbType) {
		String res = columnDefinition(dbType);
		if(res == null) {
			return "";
		}
		return ("," + res);
	}

	public void createTable(PooledConnection conn) throws SQLException {
		ArsenaleDbType dbType = conn.getDbType();
		// The MEMORY engine setting is only used in the MySQL branch.
		boolean canUseMemory = conn.getConnectionFactory().useMemoryTableForArtTempTables();

		try {
			switch(dbType) {
				case MySQL:
					conn.execute("DROP TABLE IF EXISTS " + tableName);
					// Create the table using MySQL syntax.
					conn.execute("CREATE TABLE " + tableName + " (rid int NOT NULL, id decimal(18,0) NOT NULL " + columnClause(conn.getDbType()) + ",index using btree(rid),index using hash(id))" + (canUseMemory ? " ENGINE=MEMORY" : ""));
					break;
				case PGSQL:
				case HSQL:
					// The bracketed name is a token that executeTransformed passes through the
					// query transformer before the SQL runs.
					conn.executeTransformed("DROP TABLE IF EXISTS [" + tableName + "]");

					// Create the table using PostgreSQL, HSQL syntax.
					String pgTempMod = "";
					// PostgreSQL gets UNLOGGED only from 9.1 on and a plain table otherwise, while
					// HSQL always gets TEMPORARY.
					if(dbType == ArsenaleDbType.PGSQL) {
						// UNLOGGED tables require PostgreSQL 9.1 or later.
						if(conn.getConnectionFactory().versionIsAtLeast(9, 1)) {
							pgTempMod = "UNLOGGED ";
						}
					}
					else if(dbType == ArsenaleDbType.HSQL) {
						pgTempMod = "TEMPORARY ";
					}

					conn.executeTransformed("CREATE " + pgTempMod + "TABLE [" + tableName + "] (rid int, id decimal(18,0) " + columnClause(conn.getDbType()) + ")");
					conn.executeTransformed("CREATE INDEX idx_" + tableName + "_rid ON [" + tableName + "](rid)");
					conn.executeTransformed("CREATE INDEX idx_" + tableName + "_id ON [" + tableName + "](id)");
					break;
				case MSSQL:
					try {
						// SQL Server has no IF EXISTS here, so the error from a missing table is
						// swallowed.
						conn.executeTransformed("DROP TABLE [" + tableName + "]");
					}
					catch(SQLException e) {}

					conn.executeTransformed("CREATE TABLE [" + tableName + "] (rid int, id decimal(18,0) " + columnClause(conn.getDbType()) + ")");
					conn.executeTransformed("CREATE INDEX idx_" + tableName + "_rid ON [" + tableName + "](rid)");
					conn.executeTransformed("CREATE INDEX idx_" + tableName + "_id ON [" + tableName + "](id)");
					break;
				case Oracle:
					// Drop the table first if it exists
					try {
						conn.execute("DROP TABLE " + tableName);
					}
					catch (SQLException e) {
						// Only error 14452 is handled: the table is truncated and the switch
						// exits, keeping the existing table and indexes. Any other drop error,
						// such as a missing table, falls through to create.
						if(e.getErrorCode() == 14452) {    // ORA-14452
							// Can't drop the table because it's in use. Just truncate it.
							conn.execute("TRUNCATE TABLE " + tableName);
							break;
						}
					}

					// Now create it.
					conn.execute("CREATE GLOBAL TEMPORARY TABLE " + tableName + " (rid int, id decimal(18,0) " + columnClause(conn.getDbType()) + ") ON COMMIT PRESERVE ROWS");
					conn.execute("ALTER TABLE " + tableName + " cache");
					conn.execute("CREATE INDEX idx_" + tableName + "_rid ON " + tableName + "(rid)");
					conn.execute("CREATE INDEX idx_" + tableName + "_id ON " + tableName + "(id)");
					break;
				default:
					// H2 and other unlisted types only log; no table is created and no exception
					// is thrown.
					logger.error("Could not create tables - unknown database type!");
					break;
			}
		}
		catch(SQLException e) {
			throw new SQLException("Error creating " + tableName + " table: " + e);
		}
	}

	public void dropTable(PooledConnection conn) {
		try {
			// Errors are swallowed, so a table that is missing or cannot be dropped passes
			// silently.
			conn.executeTransformed("DROP TABLE [" + tableName + "]");
		}
		catch(SQLException e) {}
	}

	public Boolean tableExists(PooledConnection conn) {
		// Existence is inferred from whether the transformer can map the name; the database is not
		// queried.
		return conn.getQueryTransformer().canTransform(tableName);
	}
}
