/*
 * Turns the portable function tokens into PostgreSQL SQL, and builds PostgreSQL tables from
 * TableDefinition objects. The constructor fills the token map returned by getReplacements; only
 * the table rule depends on the schema name. apply drops and recreates the table with a bracketed
 * table name through executeTransformed, then runs the dialect's statements and builds indexes.
 * initialize runs ANALYZE on a table unless a system property turns it off.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnConstraint;
import com.syverix.dataplane.query.transformer.QueryTransformer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class PostgresQueryTransformer extends QueryTransformer
{
	private static final Logger logger = LoggerFactory.getLogger(PostgresQueryTransformer.class);

	private PooledConnection executor;
	private Map<String, FunctionMapping> transformRules;

	private static final Set<String> reservedWords = new HashSet<String>()
	{
	};

	public PostgresQueryTransformer(PooledConnection executor, ConfigManager configManager, String schemaName)
	{
		super(executor, configManager);

		this.executor = executor;

		String tableTo;
		// With a null or empty schema, or public in any case, the table rule only quotes the name;
		// otherwise it is schema-qualified, so schema rep and table foo give "rep"."foo".
		if (schemaName == null || schemaName.isEmpty() || schemaName.equalsIgnoreCase("public"))
			tableTo = "\"$1\"";
		else
			tableTo = "\"" + schemaName + "\".\"$1\"";

		transformRules = new HashMap<String, FunctionMapping>();

		transformRules.put("NULLTODAY", new FunctionMapping("(.*)", "coalesce($1, [NOW])"));
		transformRules.put("NOW", new FunctionMapping("(.*)", "now()"));
		transformRules.put("CONCAT2", new FunctionMapping("(.*?),(.*)", "($1) || ($2)"));
		transformRules.put("CONCAT3", new FunctionMapping("(.*?),(.*?),(.*)", "($1) || ($2) || ($3)"));
		transformRules.put("EPOCH", new FunctionMapping("(.*)", "extract(EPOCH FROM $1)"));
		transformRules.put("YEAR", new FunctionMapping("(.*)", "extract(YEAR FROM $1)"));
		transformRules.put("MONTH", new FunctionMapping("(.*)", "extract(MONTH FROM $1)"));
		transformRules.put("DAY", new FunctionMapping("(.*)", "extract(DAY FROM $1)"));
		transformRules.put("DATE", new FunctionMapping("(.*)", "'$1'::date"));
		transformRules.put("TODATE", new FunctionMapping("(.*)", "($1)::date"));
		transformRules.put("TODATETIME", new FunctionMapping("(.*)", "($1)::timestamp"));
		transformRules.put("LONG", new FunctionMapping("(.*)", "cast($1 AS DECIMAL(18,0))"));
		transformRules.put("INT", new FunctionMapping("(.*)", "cast($1 AS INT)"));
		transformRules.put("CHAR", new FunctionMapping("(.*)", "cast($1 AS varchar(255))"));
		transformRules.put("DOUBLE", new FunctionMapping("(.*)", "cast($1 AS DOUBLE PRECISION)"));
		transformRules.put("DDFLOAT", new FunctionMapping("(.*)", "$1"));
		transformRules.put("*EXCEPT*", new FunctionMapping("(.*)", "EXCEPT"));
		// The Oracle limit tokens produce nothing here, and LIMITNOTORACLE produces LIMIT n, for
		// example LIMIT 50.
		transformRules.put("LIMITORACLEWITHWHERE", new FunctionMapping("([0-9]+)", ""));
		transformRules.put("LIMITORACLENOWHERE", new FunctionMapping("([0-9]+)", ""));
		transformRules.put("LIMITNOTORACLE", new FunctionMapping("([0-9]+)", "LIMIT $1"));

		// Activity Objects column names are double-quoted so their capitalization is kept.
		transformRules.put("AOCOL", new FunctionMapping("(.*)", "\"$1\""));

		transformRules.put("table", new FunctionMapping("(.*)", tableTo));
	}

	@Override
	protected Map<String, FunctionMapping> getReplacements()
	{
		return transformRules;
	}

	@SneakyThrows
	@Override
	public void apply(TableDefinition table)
	{
		String tableName = table.getTableName();

		// IF EXISTS lets the drop succeed when the table is absent.
		executor.execute("DROP TABLE IF EXISTS " + tableName);

		StringBuffer sqlBuffer = new StringBuffer();

		sqlBuffer.append("CREATE ");
		// An UNLOGGED table skips PostgreSQL's write-ahead log, so its contents are not kept after
		// a crash.
		if (table.isCreated())
			sqlBuffer.append("UNLOGGED ");
		// Only the table name is bracketed, here and in the index statement below; both go through
		// executeTransformed, and column names are written as given.
		sqlBuffer.append("TABLE [" + tableName + "](");

		ColumnDefinition[] columns = table.getColumns();

		for (int i = 0; i < columns.length; ++i)
		{
			ColumnDefinition column = columns[i];

			sqlBuffer.append(column.getName() + " ");

			switch (column.getType())
			{
			case INTEGER:
			{
				sqlBuffer.append("INT");
				break;
			}
			case LONG:
			{
				sqlBuffer.append("NUMERIC(18,0)");
				break;
			}
			case DOUBLE:
			{
				sqlBuffer.append("DOUBLE PRECISION");
				break;
			}
			case STRING:
			{
				sqlBuffer.append("VARCHAR(" + column.getSize() + ")");
				break;
			}
			case LONGTEXT:
			{
				sqlBuffer.append("TEXT");
				break;
			}
			case TIMESTAMP:
			{
				sqlBuffer.append("TIMESTAMP WITH TIME ZONE");
				break;
			}
			case DATE:
			{
				sqlBuffer.append("DATE");
				break;
			}
			case SEQUENCE:
			{
				// SERIAL gives the column its own default sequence, so unlike the Oracle path no
				// trigger is created.
				sqlBuffer.append("SERIAL");
				break;
			}
			default:
			{
				throw new RuntimeException("Unsupported column type in table creation: " + column.getType());
			}
			}

			// PRIMARY KEY takes precedence, and the two keywords are never both written.
			if (column.getIndexType() == IndexType.PRIMARY)
				sqlBuffer.append(" PRIMARY KEY");
			else if (column.getConstraint() == ColumnConstraint.NOT_NULL)
				sqlBuffer.append(" NOT NULL");

			if (i != columns.length - 1)
				sqlBuffer.append(", ");
		}

		SqlDialect dialect = table.getDialect();
		// The dialect text follows the last column with no separator and must carry its own
		// leading comma.
		if (dialect != null)
			sqlBuffer.append(dialect.getCreateSql(executor.getDbType()));

		sqlBuffer.append(")");

		if (dialect != null)
			sqlBuffer.append(dialect.getTableOptionsSql(executor.getDbType()));

		executor.executeTransformed(sqlBuffer.toString());

		if (dialect != null)
		{
			String[] initSqls = dialect.getCreateStatements(executor.getDbType());
			for (String sql: initSqls)
				executor.executeTransformed(sql);
		}

		for (ColumnDefinition column : columns)
		{
			if (column.getIndexType() == IndexType.INDEXED)
			{
				String indexName = "idx_" + tableName + "_" + column.getName();

				// Any existing index with the same idx_table_column name, such as
				// idx_orders_status, is dropped first.
				executor.executeQuietly("DROP INDEX IF EXISTS " + indexName);
				executor.executeTransformed("CREATE INDEX " + indexName + " ON [" + tableName + "](" + column.getName() + ")");
			}
		}
	}

	@Override
	public Boolean canTransform(String tableName)
	{
		// PostgreSQL allows a SELECT with no FROM, so the probe needs no dual table.
		return canExecute("SELECT 1 WHERE EXISTS (SELECT 1 FROM [" + tableName + "])");
	}

	@SneakyThrows
	@Override
	public void initialize(PooledConnection executor, boolean full, String tableName)
	{
		// The property defaults to true; false skips ANALYZE and logs only at debug level.
		if (!getConfigManager().getBooleanSystemProperty("com.syverix.dataplane.db.analyze", true))
		{
			logger.debug("Analyze skipped due to JVM property setting");
			return;
		}

		// @SneakyThrows lets a checked non-SQL Exception be rethrown without a throws clause. The
		// executor parameter shadows the field, so ANALYZE runs on the connection passed in.
		try
		{
			executor.executeTransformed("ANALYZE " + tableName);
		}
		catch (Exception e)
		{
			// Only SQL errors are logged; anything else propagates.
			if (!(e instanceof SQLException))
				throw e;

			logger.error("Error analyzing table " + tableName, e);
		}
	}
}
