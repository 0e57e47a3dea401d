/*
 * Turns the query layer's portable function tokens into Oracle SQL, and builds Oracle tables from
 * TableDefinition objects. The constructor fills one token-to-FunctionMapping map, which the
 * overridden getReplacements hands to the base QueryTransformer. apply drops and recreates the
 * table, adds a sequence and a BEFORE INSERT trigger for each SEQUENCE column, runs the dialect's
 * extra statements and builds indexes last. dropIndex removes the sequence and trigger pair that
 * apply creates.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnConstraint;
import com.syverix.dataplane.query.transformer.QueryTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

@SuppressWarnings("unused")
public class OracleQueryTransformer extends QueryTransformer
{
	private PooledConnection executor;
	/**
	 * Maps each token to a FunctionMapping: a regex over the token's argument text and an output
	 * template in which $1, $2 and $3 stand for the captured groups.
	 */
	private Map<String, FunctionMapping> transformRules;

	public OracleQueryTransformer(PooledConnection executor, ConfigManager configManager)
	{
		super(executor, configManager);

		this.executor = executor;

		transformRules = new HashMap<String, FunctionMapping>();

		transformRules.put("NULLTODAY", new FunctionMapping("(.*)", "coalesce($1, [NOW])"));
		transformRules.put("NOW", new FunctionMapping("(.*)", "sysdate"));
		// The reluctant first group ends at the first comma, so arguments a,b,c give (a) || (b,c);
		// CONCAT3 splits the same way at the first two commas.
		transformRules.put("CONCAT2", new FunctionMapping("(.*?),(.*)", "($1) || ($2)"));
		transformRules.put("CONCAT3", new FunctionMapping("(.*?),(.*?),(.*)", "($1) || ($2) || ($3)"));
		// Subtracting two Oracle DATE values gives days, and times 86400 that is seconds since the
		// template's base date; a value one day later yields 86400.
		transformRules.put("EPOCH", new FunctionMapping("(.*)", "((($1) - to_date('01/01/1970','MM/DD/RRRR'))*86400)"));
		transformRules.put("YEAR", new FunctionMapping("(.*)", "EXTRACT(YEAR FROM $1)"));
		transformRules.put("MONTH", new FunctionMapping("(.*)", "EXTRACT(MONTH FROM $1)"));
		transformRules.put("DAY", new FunctionMapping("(.*)", "EXTRACT(DAY FROM $1)"));
		transformRules.put("DATE", new FunctionMapping("(.*)", "DATE '$1'"));
		transformRules.put("TODATE", new FunctionMapping("(.*)", "trunc($1)"));
		transformRules.put("TODATETIME", new FunctionMapping("(.*)", "cast($1 AS DATE)"));
		transformRules.put("LONG", new FunctionMapping("(.*)", "cast($1 AS DECIMAL(18,0))"));
		transformRules.put("INT", new FunctionMapping("(.*)", "cast($1 AS INT)"));
		transformRules.put("CHAR", new FunctionMapping("(.*)", "cast($1 AS char(255))"));
		transformRules.put("DOUBLE", new FunctionMapping("(.*)", "cast($1 AS NUMERIC(18,6))"));
		transformRules.put("DDFLOAT", new FunctionMapping("(.*)", "$1"));
		transformRules.put("*EXCEPT*", new FunctionMapping("(.*)", "MINUS"));
		// Only the two Oracle limit tokens emit a rownum filter, and LIMITNOTORACLE emits nothing;
		// with 50, the WITHWHERE form appends AND rownum < 50 to an existing WHERE, while the
		// NOWHERE form supplies its own WHERE.
		transformRules.put("LIMITORACLEWITHWHERE", new FunctionMapping("([0-9]+?)", " AND rownum < $1"));
		transformRules.put("LIMITORACLENOWHERE", new FunctionMapping("([0-9]+?)", "WHERE rownum < $1"));
		transformRules.put("LIMITNOTORACLE", new FunctionMapping("([0-9]+?)", ""));

		transformRules.put("AOCOL", new FunctionMapping("(.*)", "$1"));

		transformRules.put("table", new FunctionMapping("(.*)", "$1"));
	}

	@Override
	protected Map<String, FunctionMapping> getReplacements()
	{
		return transformRules;
	}

	private String joinNames(String first, String second)
	{
		return first + "_" + second;
	}

	/**
	 * Names come from the table and the column, so ORDERS with ID gives ORDERS_ID_seq and
	 * ORDERS_ID_trigger.
	 */
	private String sequenceName(String tableName, String columnName)
	{
		return joinNames(tableName, columnName) + "_seq";
	}

	private String triggerName(String tableName, String columnName)
	{
		return joinNames(tableName, columnName) + "_trigger";
	}

	@Override
	public void dropIndex(String tableName, String columnName)
	{
		// Removes the column's sequence and trigger rather than any index, using the same names
		// that createSequenceAndTrigger builds.
		String sequenceName = sequenceName(tableName, columnName);
		String triggerName = triggerName(tableName, columnName);

		executor.executeQuietly("DROP SEQUENCE " + sequenceName);
		executor.executeQuietly("DROP TRIGGER " + triggerName);
	}

	@SneakyThrows
	private void createSequenceAndTrigger(String tableName, String columnName)
	{
		String sequenceName = sequenceName(tableName, columnName);
		String triggerName = triggerName(tableName, columnName);

		// The old sequence is dropped first because CREATE SEQUENCE fails if that name exists; the
		// trigger uses CREATE OR REPLACE and needs no drop.
		executor.executeQuietly("DROP SEQUENCE " + sequenceName);
		executor.execute("CREATE SEQUENCE " + sequenceName + " START WITH 1 INCREMENT BY 1");

		String triggerBody =
				"CREATE OR REPLACE TRIGGER " + triggerName + " " +
				"BEFORE INSERT ON " + tableName + " " +
				"REFERENCING NEW AS NEW FOR EACH ROW " +
				"BEGIN " +
				"SELECT " + sequenceName + ".nextval INTO :NEW." + columnName + " FROM dual; " +
				"END;";
		executor.execute(triggerBody);
	}

	@SneakyThrows
	@Override
	public void apply(TableDefinition table)
	{
		String tableName = table.getTableName();

		// A non-null prefix is used as the column name, so table T with prefix P loses T_P_seq and
		// T_P_trigger before the table is dropped.
		if (table.getPrefix() != null)
			dropIndex(tableName, table.getPrefix());

		executor.executeQuietly("DROP TABLE " + tableName);

		StringBuffer sqlBuffer = new StringBuffer();

		sqlBuffer.append("CREATE TABLE " + tableName + "(");

		ColumnDefinition[] columns = table.getColumns();
		List sequenceColumns = new ArrayList();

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
				sqlBuffer.append("NUMERIC(18,6)");
				break;
			}
			case STRING:
			{
				sqlBuffer.append("VARCHAR(" + column.getSize() + ")");
				break;
			}
			case LONGTEXT:
			{
				sqlBuffer.append("CLOB");
				break;
			}
			case TIMESTAMP:
			{
				sqlBuffer.append("DATE");
				break;
			}
			case DATE:
			{
				sqlBuffer.append("DATE");
				break;
			}
			case SEQUENCE:
			{
				// Filled by a sequence and trigger created after the table.
				sqlBuffer.append("NUMBER(18)");
				sequenceColumns.add(column.getName());
				break;
			}
			default:
			{
				throw new RuntimeException("Unsupported column type in table creation: " + column.getType());
			}
			}

			// A primary key column gets only PRIMARY KEY; NOT NULL is written only for non-primary
			// columns that carry that constraint.
			if (column.getIndexType() == IndexType.PRIMARY)
				sqlBuffer.append(" PRIMARY KEY");
			else if (column.getConstraint() == ColumnConstraint.NOT_NULL)
				sqlBuffer.append(" NOT NULL");

			if (i != columns.length - 1)
				sqlBuffer.append(", ");
		}

		SqlDialect dialect = table.getDialect();
		// Dialect SQL lands inside the parentheses straight after the last column with no
		// separator, so any comma it needs must come from the returned text.
		if (dialect != null)
			sqlBuffer.append(dialect.getCreateSql(executor.getDbType()));

		sqlBuffer.append(")");

		if (dialect != null)
			sqlBuffer.append(dialect.getTableOptionsSql(executor.getDbType()));

		executor.execute(sqlBuffer.toString());

		// The triggers are declared ON this table, so they can only be created once the CREATE
		// TABLE has run.
		for (Iterator it = sequenceColumns.iterator(); it.hasNext(); )
		{
			String columnName = (String) it.next();
			createSequenceAndTrigger(tableName, columnName);
		}

		if (dialect != null)
		{
			String[] initSqls = dialect.getCreateStatements(executor.getDbType());
			for (int i = 0; i < initSqls.length; ++i)
				executor.executeTransformed(initSqls[i]);
		}

		// An index name is idx_ plus table and column, for example idx_ORDERS_STATUS, and any
		// index of that name is dropped before it is created.
		for (int i = 0; i < columns.length; ++i)
		{
			ColumnDefinition column = columns[i];

			if (column.getIndexType() == IndexType.INDEXED)
			{
				String indexName = "idx_" + tableName + "_" + column.getName();

				executor.executeQuietly("DROP INDEX " + indexName);
				executor.execute("CREATE INDEX " + indexName + " ON " + tableName + "(" + column.getName() + ")");
			}
		}
	}

	@Override
	public void dropTable(String tableName)
	{
		executor.executeQuietly("DROP TABLE " + tableName);
	}

	@Override
	public Boolean canTransform(String tableName)
	{
		// Oracle needs FROM dual for a SELECT with no table; the EXISTS subquery probes the
		// bracketed table, and the answer is whatever canExecute reports.
		return canExecute("SELECT 1 FROM dual WHERE EXISTS (SELECT 1 FROM [" + tableName + "])");
	}

	@Override
	public String getReplacement(String tableName, String columnName)
	{
		if (!getConfigManager().getBooleanSystemProperty("com.syverix.dataplane.db.oracle.indexHints", true))
			return "";

		return "/*+ index(" + tableName + " " + columnName + ") */ ";
	}
}
