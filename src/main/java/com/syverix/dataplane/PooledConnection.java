package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.database.ArsenaleDbType;
import com.syverix.dataplane.query.generator.QueryGenerator;
import com.syverix.dataplane.query.transformer.QueryTransformer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one Connection borrowed from the pool. When the wrapper is not detached, release()
 * restores the Connection's settings and closes it.
 */
public class PooledConnection {
	private static final Logger logger = LoggerFactory.getLogger(PooledConnection.class);

	private ArsenaleConnectionFactory connectionFactory;
	private ConfigManager configManager;

	private Connection connection;

	private ArsenaleDbType dbType;
	private String schemaName;
	private String catalog;

	/**
	 * Substitutes tokens in queries before they are executed
	 */
	private QueryTransformer queryTransformer;

	/**
	 * Generates database-specific queries
	 */
	private QueryGenerator queryGenerator;

    private int originalIsolation;
    private boolean forcedReadCommitted;

	/**
	 * A detached connection is not closed or returned to the pool when released.
	 */
	private boolean detached;

	// Shared generators, one per database type
	private static final QueryGenerator mySqlGenerator = new TempTableQueryGenerator(ArsenaleDbType.MySQL);
	private static final QueryGenerator oracleGenerator =  new HistoricalQueryGenerator(ArsenaleDbType.Oracle);
	private static final QueryGenerator msSqlGenerator = new HistoricalQueryGenerator(ArsenaleDbType.MSSQL);
	private static final QueryGenerator pgSqlGenerator = new HistoricalQueryGenerator(ArsenaleDbType.PGSQL);
	private static final QueryGenerator hsqlGenerator = new HistoricalQueryGenerator(ArsenaleDbType.HSQL);
	/**
	 * These are shared by every connection of the same type and are never rebuilt per connection.
	 */
	private static final QueryGenerator h2Generator = new HistoricalQueryGenerator(ArsenaleDbType.H2);

	/**
	 * Creates a helper for a temporarily-borrowed JDBC Connection on loan from the DB Connection pool.
	 * @param connectionFactory Factory class used to lend out Connections.
	 * @param configManager The configuration manager, passed to the default query transformer.
	 * @param conn The actual JDBC Connection on loan from the Connection pool.
	 * @param dbType Type of database backing the JDBC Connection.
	 * @param schema String name of the main schema, used by the default query transformer.
	 * @param transformer Query transformer to use, or null to create a default one.
	 * @param generator Query generator to use, or null to use the shared one for the database type.
	 */
	public PooledConnection(ArsenaleConnectionFactory connectionFactory, ConfigManager configManager, Connection conn, ArsenaleDbType dbType, String schema, QueryTransformer transformer, QueryGenerator generator) throws SQLException {
		this.connectionFactory = connectionFactory;
		this.configManager = configManager;

		this.connection = conn;
		this.dbType = dbType;
		// Catalog, dbType and schema must be set before the defaults are built, because the
		// transformers read them.
		this.catalog = connection.getCatalog();
		this.schemaName = schema;

		// Set the query transformer. If none was supplied, we only want to create one if necessary, otherwise re-use.
		if(transformer == null) {
			// Unknown database types get a null transformer, so every substituting call would then
			// fail.
			transformer = createDefaultTransformer();
		}

		this.queryTransformer = transformer;

			// Set the query generator. If none was supplied, we only want to create one if necessary, otherwise re-use.
		if(generator == null) {
			generator = createDefaultGenerator();
		}

		this.queryGenerator = generator;

		// Save the original transaction isolation mode; it is restored when the connection is released.
        originalIsolation = conn.getTransactionIsolation();
		forcedReadCommitted = false;
        // The isolation level is saved before it is forced, so release() restores the pool's
        // original level. forcedReadCommitted keeps release() from warning about its own change.
        if(connectionFactory.getForceReadCommitted() && originalIsolation != Connection.TRANSACTION_READ_COMMITTED) {
            try {
                logger.debug("Forcing database connection to use READ_COMMITTED");
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				forcedReadCommitted = true;
            }
            catch (Throwable e) {
                logger.error("Error setting transaction isolation level to read-committed", e);
            }
        }

		// Each repair step logs and carries on if it fails, so construction still succeeds.
		if(!conn.getAutoCommit()) {
			logger.warn("Connection retrieved from the database connection pool was in the middle of a transaction!");
			// Ensure we're not really in the middle of a JDBC transaction
			try {
				conn.commit();
			}
			catch (Throwable e) {
				logger.error("Could not commit the transaction from the connection that we inherited", e);
			}

			// Reset the autocommit back to on for future use
			try {
				conn.setAutoCommit(true);
			}
			catch (Throwable e) {
				logger.error("Could not enable auto-commit for transaction", e);
			}
		}

		this.detached = false;
	}

	/**
	 * Creates a helper that shares the connection and settings of an existing pooled connection.
	 */
	public PooledConnection(PooledConnection src, boolean detached) throws SQLException {
		// Shares the same Connection and reruns the borrow checks. A copy records the source's
		// current isolation, which may already be the forced READ_COMMITTED.
		this(src.connectionFactory, src.configManager, src.connection, src.dbType, src.schemaName, src.queryTransformer, src.queryGenerator);

		// A detached copy's release() does nothing, so only the source closes the shared
		// Connection.
		this.detached = detached;
	}

	private QueryTransformer createDefaultTransformer() {
		switch(this.dbType) {
			case MSSQL:
				return new SqlServerTableTransformer(this, configManager, catalog, schemaName);
			case Oracle:
				return new OracleQueryTransformer(this, configManager);
			case PGSQL:
				return new PostgresQueryTransformer(this, configManager, schemaName);
			case MySQL:
				return new MySqlQueryTransformer(this, configManager);
			case HSQL:
			case H2:
				return new SqlTableTransformer(this, configManager);
			default:
				return null;
		}
	}

	private QueryGenerator createDefaultGenerator() {
		switch(this.dbType) {
			case MSSQL:
				return msSqlGenerator;
			case Oracle:
				return oracleGenerator;
			case PGSQL:
				return pgSqlGenerator;
			case MySQL:
				return mySqlGenerator;
			case HSQL:
				return hsqlGenerator;
			case H2:
				return h2Generator;
			default:
				throw new IllegalArgumentException("Unknown database type for QueryGenerator");
		}
	}

	/**
	 * Restores the connection's auto-commit and isolation settings, closes it and reports it closed to the factory.
	 * Does nothing if the connection was already released or is detached.
	 */
	public void release() throws SQLException {
		// Setting connection to null at the end makes a second call return here.
		if(this.connection == null || this.detached) {
			return;
		}

        // Each stage catches its own failure, so a failed commit or reset never keeps the close
        // from happening.
        try {
			if(!connection.getAutoCommit()) {
				String stack = connectionFactory.getStackTraceForConnection(this);
				logger.warn("Tried to return connection to pool while still in a transaction! Connection opened from: " + (stack != null ? stack : "unknown"));
				try {
					connection.commit();
				}
				catch (Throwable e) {
					logger.debug("Could not commit pending transaction during close", e);
				}

				connection.setAutoCommit(true);
			}
		}
		catch(Throwable e) {
			logger.debug("Could not reset connection auto-commit during close", e);
		}

        try {
            Integer currentIso = connection.getTransactionIsolation();
            // A difference not caused by the forced READ_COMMITTED means some caller changed the
            // level and never restored it.
            if(originalIsolation != currentIso) {
				if(!forcedReadCommitted) {
					logger.warn("Tried to return connection to pool with a changed Tx Isolation: was {} and is now {}", originalIsolation, currentIso);
				}

                connection.setTransactionIsolation(originalIsolation);
            }
        }
        catch(Throwable e) {
            logger.debug("Could not restore transaction isolation level to " + originalIsolation, e);
        }

        try {
			connection.close();
        }
        catch(Throwable e) {
            logger.error("Could not close Connection", e);
        }
		// Always reported after the close attempt, even if close() failed.
		connectionFactory.reportConnectionClosed(this);

		connection = null;
	}

	/**
	 * Swallows SQLException. A RuntimeException still propagates.
	 */
	public void releaseQuietly() {
		try {
			release();
		}
		catch(SQLException e) {}
	}

	public Connection getConnection() {
		return connection;
	}

	public ArsenaleDbType getDbType() {
		return dbType;
	}

	public QueryTransformer getQueryTransformer() {
		return queryTransformer;
	}

	public QueryGenerator getQueryGenerator() {
		return queryGenerator;
	}

	/**
	 * Executes a non-transformed JDBC query on the PooledConnection whose results are not returned (update/insert/delete/etc)
	 * @param sql String of the SQL query to use.
	 */
	public void execute(String sql) throws SQLException {
		// The SQL runs as given, without token substitution. After release() getConnection() is
		// null.
		Statement st = this.getConnection().createStatement();
		try {
			logger.debug("Executing query: {}", sql);
			st.execute(sql);
		}
		finally {
			st.close();
		}
	}

	public void executeQuietly(String sql) {
		try {
			execute(sql);
		}
		catch(SQLException e) {}
	}

	/**
	 * Tokens are substituted first, e.g. bracketed table names as used by TempTableDefinition.
	 */
	public void executeTransformed(String sql) throws SQLException {
		execute(this.getQueryTransformer().substituteTokens(sql));
	}

	/**
	 * SneakyThrows lets SQLException escape although it is not declared.
	 */
	@SneakyThrows
	public Statement createStatement(int resultSetType, int resultSetConcurrency) {
		return this.getConnection().createStatement(resultSetType, resultSetConcurrency);
	}

	public ResultSet executeQuery(Statement st, String sql) throws SQLException {
		return st.executeQuery(this.getQueryTransformer().substituteTokens(sql));
	}

	public void executeTransformedQuietly(String sql) {
		try {
			execute(this.getQueryTransformer().substituteTokens(sql));
		}
		catch(SQLException e) {}
	}

	/**
	 * Builds a PreparedStatement for the supplied SQL query, after running it through the query substitution parser.
	 */
	@SneakyThrows
	public PreparedStatement prepareStatement(String sql) {
		return PooledConnection.withSql(getConnection().prepareStatement(getQueryTransformer().substituteTokens(sql)), sql);
	}

	/**
	 * Builds a PreparedStatement for the supplied SQL query, after running it through the query substitution parser.
	 */
	public PreparedStatement prepareStatementWithKeys(String sql, String[] keys) throws SQLException {
		return PooledConnection.withSql(getConnection().prepareStatement(getQueryTransformer().substituteTokens(sql), keys), sql);
	}

	/**
	 * Returns the supplied PreparedStatement unchanged; the query string is not used.
	 * @param pstmt PreparedStatement to return.
	 * @param query String of the SQL Query that was used to construct the PreparedStatement.
	 * @return The same PreparedStatement.
	 */
	private static PreparedStatement withSql(PreparedStatement pstmt, String query) {
		return pstmt;
	}

	/**
	 * Returns the previous level so the caller can hand it to restoreIsolation.
	 */
	public int enterSerializable() throws SQLException {
		int lastIso = this.getConnection().getTransactionIsolation();
		this.getConnection().setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		return lastIso;
	}

	/**
	 * A null level does nothing. A failure is logged, not thrown.
	 */
	public void restoreIsolation(Integer lastIso) {
		try {
			if(lastIso != null) {
				getConnection().setTransactionIsolation(lastIso);
			}
		}
		catch(SQLException e) {
			logger.error("Error restoring SQL Transaction Isolation level to " + lastIso, e);
		}
	}

    @SneakyThrows
    public Boolean getAutoCommit() {
        return this.getConnection().getAutoCommit();
    }

    @SneakyThrows
    public void setAutoCommit(Boolean autoCommit) {
        this.getConnection().setAutoCommit(autoCommit);
    }

	/**
	 * A null value leaves auto-commit unchanged.
	 */
	public void setAutoCommitQuietly(Boolean autoCommit) {
		try {
			if(autoCommit != null) {
				this.getConnection().setAutoCommit(autoCommit);
			}
		}
		catch(SQLException e) {
			logger.error("Could not set auto-commit", e);
		}
	}

	@SneakyThrows
	public void commit() {
		this.getConnection().commit();
	}

	public ArsenaleConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	/**
	 * Hooks with no behaviour here.
	 */
	public void onAcquire() {
	}

	public void onRelease() {
	}

	/**
	 * Identity follows the wrapped Connection, so a copy and its source are equal and hash alike.
	 */
	@Override
	public int hashCode() {
		return connection.hashCode();
	}

	@Override
	public boolean equals(Object that) {
		return connection.equals(((PooledConnection)that).connection);
	}
}
