/*
 * Adapts generic query text and table definitions to SQL Server. The constructor fills a map from
 * function names to an argument regex and a replacement template, which is exposed to the parent
 * through getReplacements. apply drops any existing table, then turns a TableDefinition into a
 * CREATE TABLE statement, extra dialect statements and one index for each indexed column. The SQL
 * types for string and long text columns follow a system property that is read once per instance.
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

public class SqlServerTableTransformer extends QueryTransformer {
    /**
     * Keyed by the name written in query text; in each replacement, $1, $2 and so on stand for the
     * groups the regex captured from the arguments.
     */
    private Map<String, FunctionMapping> functionMappings;
    private static final Set<String> reservedKeywords;

    static {
        reservedKeywords = new HashSet<String>() {{
        }};
    }

    private PooledConnection database;

    /**
     * Filled on first use by getStringType and getTextType and then kept for the life of this
     * instance, so a later change to the property is not seen here.
     */
    private String cachedStringType;
    private String cachedTextType;

    public SqlServerTableTransformer(PooledConnection database, ConfigManager configManager, String catalog, String schema) {
        super(database, configManager);
        this.database = database;
        functionMappings = new HashMap<>();

        String tableReplacement;

        // With a schema, table names become fully qualified: catalog c and schema s turn table t
        // into [c].[s].[t]. Without a schema the catalog is ignored and the name is only
        // bracketed.
        if (schema != null && !schema.isEmpty()) {
            tableReplacement = "[" + catalog + "].[" + schema + "].[$1]";
        } else {
            tableReplacement = "[$1]";
        }

        // Date and time functions
        functionMappings.put("NULLTODAY", new FunctionMapping("(.*)", "coalesce($1, [NOW])"));
        functionMappings.put("NOW", new FunctionMapping("(.*)", "CURRENT_TIMESTAMP"));

        // String functions
        functionMappings.put("CONCAT2", new FunctionMapping("(.*?),(.*)", "($1) + ($2)"));
        // The lazy groups split at the first commas, so CONCAT2 over a,b,c gives (a) + (b,c) and
        // CONCAT3 over a,b,c,d gives (a) + (b) + (c,d).
        functionMappings.put("CONCAT3", new FunctionMapping("(.*?),(.*?),(.*)", "($1) + ($2) + ($3)"));

        functionMappings.put("EPOCH", new FunctionMapping("(.*)", "DATEDIFF(SECOND, '1970-01-01 00:00:00', $1)"));

        functionMappings.put("YEAR", new FunctionMapping("(.*)", "YEAR($1)"));
        functionMappings.put("MONTH", new FunctionMapping("(.*)", "MONTH($1)"));
        functionMappings.put("DAY", new FunctionMapping("(.*)", "DAY($1)"));

        // Only an argument shaped as four digits, dash, two digits, dash, two digits matches; the
        // dashes are dropped, so YYYY-MM-DD becomes the quoted literal 'YYYYMMDD'.
        functionMappings.put("DATE", new FunctionMapping("([0-9][0-9][0-9][0-9])-([0-9][0-9])-([0-9][0-9])", "'$1$2$3'"));
        functionMappings.put("TODATE", new FunctionMapping("(.*)", "cast($1 AS DATE)"));
        functionMappings.put("TODATETIME", new FunctionMapping("(.*)", "cast($1 AS DATETIME)"));

        functionMappings.put("LONG", new FunctionMapping("(.*)", "cast($1 AS DECIMAL(18,0))"));
        functionMappings.put("INT", new FunctionMapping("(.*)", "cast($1 AS INT)"));
        functionMappings.put("CHAR", new FunctionMapping("(.*)", "cast($1 AS varchar(255))"));
        functionMappings.put("DOUBLE", new FunctionMapping("(.*)", "cast($1 AS NUMERIC(18,6))"));
        functionMappings.put("DDFLOAT", new FunctionMapping("(.*)", "cast($1 AS FLOAT)"));

        functionMappings.put("*EXCEPT*", new FunctionMapping("(.*)", "EXCEPT"));

        // Both LIMITORACLE forms capture a numeric count and replace it with nothing.
        functionMappings.put("LIMITORACLEWITHWHERE", new FunctionMapping("([0-9]+)", ""));
        functionMappings.put("LIMITORACLENOWHERE", new FunctionMapping("([0-9]+)", ""));
        functionMappings.put("LIMITNOTORACLE", new FunctionMapping("([0-9]+)", "LIMIT $1"));

        functionMappings.put("AOCOL", new FunctionMapping("(.*)", "$1"));

        functionMappings.put("PRIMARY", new FunctionMapping("(.*)", "[PRIMARY]", true));

        functionMappings.put("table", new FunctionMapping("(.*)", tableReplacement, true));
    }

    @Override
    protected Map<String, FunctionMapping> getReplacements() {
        return functionMappings;
    }

    @SneakyThrows
    @Override
    public void apply(TableDefinition definition) {
        String tableName = definition.getTableName();

        // Any table of the same name is dropped first and failures there are ignored, so apply
        // also works for a table that does not exist yet.
        dropTable(tableName);

        StringBuffer columnSql = new StringBuffer();
        columnSql.append("CREATE TABLE [" + tableName + "](");

        ColumnDefinition[] columns = definition.getColumns();
        // Each column becomes its name, then its type. For example, an INTEGER primary column id
        // and a STRING column name of size 50 marked NOT_NULL give id INT PRIMARY KEY, name
        // VARCHAR(50) NOT NULL when the nvarchar property is off.
        for (int i = 0; i < columns.length; i++) {
            ColumnDefinition column = columns[i];
            columnSql.append(column.getName() + " ");

            switch (column.getType()) {
                case INTEGER:
                    columnSql.append("INT");
                    break;
                case LONG:
                    columnSql.append("NUMERIC(18,0)");
                    break;
                case DOUBLE:
                    columnSql.append("NUMERIC(18,6)");
                    break;
                case STRING:
                    columnSql.append(getStringType()).append("(").append(column.getSize()).append(")");
                    break;
                case LONGTEXT:
                    columnSql.append(getTextType());
                    break;
                case TIMESTAMP:
                    columnSql.append("DATETIME");
                    break;
                case DATE:
                    columnSql.append("DATETIME");
                    break;
                case SEQUENCE:
                    columnSql.append("NUMERIC(18,0) IDENTITY");
                    break;
                default:
                    throw new RuntimeException("Unsupported column type in table creation: " + column.getType());
            }

            // A primary key column never also gets NOT NULL from its constraint, because the two
            // checks are exclusive.
            if (column.getIndexType() == IndexType.PRIMARY) {
                columnSql.append(" PRIMARY KEY");
            } else if (column.getConstraint() == ColumnConstraint.NOT_NULL) {
                columnSql.append(" NOT NULL");
            }

            if (i != columns.length - 1)
                columnSql.append(", ");
        }

        SqlDialect sqlDialect = definition.getDialect();
        // Dialect create SQL goes inside the parentheses and table options go after them, and the
        // further statements run only once the table exists.
        if (sqlDialect != null) {
            columnSql.append(sqlDialect.getCreateSql(database.getDbType()));
        }
        columnSql.append(")");

        if (sqlDialect != null) {
            columnSql.append(sqlDialect.getTableOptionsSql(database.getDbType()));
        }

        // Create the table
        database.executeTransformed(columnSql.toString());

        if (sqlDialect != null) {
            // now create the rest
            for (String secondaryCreate : sqlDialect.getCreateStatements(database.getDbType())) {
                database.executeTransformed(secondaryCreate);
            }
        }

        // For each column...
        for (ColumnDefinition column : columns) {
            // Add an index if we need to
            if (column.getIndexType() == IndexType.INDEXED) {
                // Index names follow idx_table_column, for example idx_t_name; any index of that
                // name is first dropped through executeTransformedQuietly.
                String indexName = "idx_" + tableName + "_" + column.getName();

                database.executeTransformedQuietly("DROP INDEX " + indexName);
                database.executeTransformed("CREATE INDEX " + indexName + " ON [" + tableName + "](" + column.getName() + ")");
            }
        }
    }

    @Override
    public Boolean canTransform(String tableName) {
        // The probe selects at most one constant row, so it tests only whether the table can be
        // queried.
        return canExecute("SELECT TOP 1 1 FROM [" + tableName + "]");
    }

    @Override
    public void dropTable(String tableName) {
        try {
            // executeTransformed declares no checked exception; this keeps the SQLException handler valid
            if (false) {
                throw (SQLException) null;
            }
            database.executeTransformed("DROP TABLE [" + tableName + "]");
        } catch (SQLException e) {}
    }

    private String getStringType() {
        if (cachedStringType != null) {
            return cachedStringType;
        }

        // The property defaults to false, which gives VARCHAR; true switches string columns to
        // NVARCHAR.
        boolean useNvarchar = getConfigManager().getBooleanSystemProperty("com.syverix.dataplane.db.sqlserver.nvarchar", false);

        cachedStringType = useNvarchar ? "NVARCHAR" : "VARCHAR";

        return cachedStringType;
    }

    private String getTextType() {
        if (cachedTextType != null) {
            return cachedTextType;
        }

        boolean useNvarchar = getConfigManager().getBooleanSystemProperty("com.syverix.dataplane.db.sqlserver.nvarchar", false);

        cachedTextType = useNvarchar ? "NTEXT" : "TEXT";

        return cachedTextType;
    }
}
