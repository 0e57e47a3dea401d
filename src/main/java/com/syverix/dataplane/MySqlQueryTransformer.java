package com.syverix.dataplane;

import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.tables.ColumnConstraint;
import com.syverix.dataplane.query.transformer.QueryTransformer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MySQL dialect of QueryTransformer. Its constructor fills a table of function mappings, each
 * pairing a name with an argument pattern and a MySQL replacement template, and getReplacements
 * hands that table to the base class. apply turns a TableDefinition into DDL in a fixed order:
 * drop, CREATE TABLE, indexes, then the dialect's extra statements. The remaining methods give
 * session settings for temporary tables, a table-existence probe and optional ANALYZE runs.
 */
public class MySqlQueryTransformer extends QueryTransformer {

  private static final Logger log = LoggerFactory.getLogger(MySqlQueryTransformer.class);

  /**
   * The connection apply uses to run its DDL.
   */
  private PooledConnection connection;
  private Map<String, FunctionMapping> functionMappings;
  private String maxHeapTableSize;

  private static final Set<String> HEAP_TABLE_SIZE_PROPERTY = new HashSet<String>() {
    private static final long serialVersionUID = 1;
  };

  public MySqlQueryTransformer(PooledConnection connection, ConfigManager cfgManager) {
    super(connection, cfgManager);
    this.connection = connection;

    functionMappings = new HashMap<String, FunctionMapping>();

    // The NULLTODAY replacement contains the [NOW] placeholder instead of MySQL's function
    // directly.
    functionMappings.put("NULLTODAY", new FunctionMapping("(.*)", "coalesce($1, [NOW])"));
    functionMappings.put("NOW", new FunctionMapping("(.*)", "now()"));
    functionMappings.put("CONCAT2", new FunctionMapping("(.*)", "concat($1)"));
    functionMappings.put("CONCAT3", new FunctionMapping("(.*)", "concat($1)"));
    functionMappings.put("EPOCH", new FunctionMapping("(.*)", "unix_timestamp($1)"));
    functionMappings.put("YEAR", new FunctionMapping("(.*)", "YEAR($1)"));
    functionMappings.put("MONTH", new FunctionMapping("(.*)", "MONTH($1)"));
    functionMappings.put("DAY", new FunctionMapping("(.*)", "DAY($1)"));
    functionMappings.put("DATE", new FunctionMapping("(.*)", "date('$1')"));
    functionMappings.put("TODATE", new FunctionMapping("(.*)", "date($1)"));
    functionMappings.put("TODATETIME", new FunctionMapping("(.*)", "cast($1 AS DATETIME)"));
    // The LONG and DOUBLE casts use the same DECIMAL(18,0) and DECIMAL(18,6) types that apply
    // gives LONG and DOUBLE columns.
    functionMappings.put("LONG", new FunctionMapping("(.*)", "cast($1 AS DECIMAL(18,0))"));
    functionMappings.put("INT", new FunctionMapping("(.*)", "cast($1 AS SIGNED)"));
    functionMappings.put("CHAR", new FunctionMapping("(.*)", "cast($1 AS char(255))"));
    functionMappings.put("DOUBLE", new FunctionMapping("(.*)", "cast($1 AS DECIMAL(18,6))"));
    functionMappings.put("DDFLOAT", new FunctionMapping("(.*)", "$1"));
    functionMappings.put("*EXCEPT*", new FunctionMapping("(.*)", "EXCEPT"));
    // Both Oracle-only limit forms become empty text here, while LIMITNOTORACLE with argument 50
    // becomes "LIMIT 50"; all three accept digits only.
    functionMappings.put("LIMITORACLEWITHWHERE", new FunctionMapping("([0-9]+)", ""));
    functionMappings.put("LIMITORACLENOWHERE", new FunctionMapping("([0-9]+)", ""));
    functionMappings.put("LIMITNOTORACLE", new FunctionMapping("([0-9]+)", "LIMIT $1"));
    functionMappings.put("AOCOL", new FunctionMapping("(.*)", "$1"));

    functionMappings.put("table", new FunctionMapping("(.*)", "$1"));
  }

  @Override
  protected Map<String, FunctionMapping> getReplacements() {
    return functionMappings;
  }

  @SneakyThrows
  @Override
  public void apply(TableDefinition table) {
    // First drop the table if it exists
    String tableName = table.getTableName();
    // The table is always rebuilt from scratch, so any rows it held are lost.
    connection.execute("DROP TABLE IF EXISTS " + tableName);

    StringBuffer createStatement = new StringBuffer();
    createStatement.append("CREATE TABLE " + tableName + "(");

    ColumnDefinition[] cols = table.getColumns();
    ColumnDefinition primaryKey = null;

    for (int i=0; i<cols.length; i++) {
      ColumnDefinition cd = cols[i];

      if (cd.getIndexType() == IndexType.PRIMARY) {
        // A second PRIMARY column aborts the build before any SQL beyond the drop has run.
        if (primaryKey == null) {
          primaryKey = cd;
        } else {
          throw new RuntimeException("Cannot create a table with multiple primary keys!");
        }
      }

      createStatement.append(cd.getName() + " ");

      // Set the column type
      switch (cd.getType()) {
        case INTEGER:
          createStatement.append("INT");
          break;

        case LONG:
          createStatement.append("DECIMAL(18,0)");
          break;

        case DOUBLE:
          createStatement.append("DECIMAL(18,6)");
          break;

        case STRING:
          // For example, propkey (STRING, size 80) appends "propkey VARCHAR(80)".
          createStatement.append("VARCHAR(" + cd.getSize() + ")");
          break;

        case LONGTEXT:
          createStatement.append("LONGTEXT");
          break;

        case TIMESTAMP:
          createStatement.append("DATETIME");
          break;

        case SEQUENCE:
          // In MySQL, SERIAL is an auto-incrementing unsigned BIGINT.
          createStatement.append("SERIAL");
          break;

        case DATE:
          createStatement.append("DATE");
          break;

        default:
          throw new RuntimeException("Unsupported column type in table creation: " + cd.getType());
      }

      // Primary key columns are always NOT NULL, even without the NOT_NULL constraint.
      if (cd.getIndexType() == IndexType.PRIMARY || cd.getConstraint() == ColumnConstraint.NOT_NULL) {
        createStatement.append(" NOT NULL");
      }

      // A separator is written after every column except the last.
      if (i != cols.length-1) {
        createStatement.append(", ");
      }
    }

    if (primaryKey != null) {
      // Written after the last column and before the closing parenthesis.
      createStatement.append(", PRIMARY KEY(" + primaryKey.getName() + ")");
    }

    SqlDialect dialect = table.getDialect();

    if (dialect != null) {
      // The dialect's create SQL goes inside the parentheses; getTableOptionsSql below goes after
      // them.
      createStatement.append(dialect.getCreateSql(connection.getDbType()));
    }

    createStatement.append(")");

    if (dialect != null) {
      createStatement.append(dialect.getTableOptionsSql(connection.getDbType()));
    }

    connection.execute(createStatement.toString());

    for (ColumnDefinition col : cols) {
      if (col.getIndexType() == IndexType.INDEXED) {
        String indexName = "idx_" + tableName + "_" + col.getName();
        // The drop is run quietly first, so an index left from an earlier run does not make ADD
        // INDEX fail. A column named propkey gets an index named idx_<table>_propkey.
        connection.executeQuietly("ALTER TABLE " + tableName + " DROP INDEX " + indexName);
        connection.execute("ALTER TABLE " + tableName + " ADD INDEX " + indexName + " USING BTREE (" + col.getName() + ")");
      }
    }

    if (dialect != null) {
      // These run last, once columns and indexes exist, and they pass through the placeholder
      // transformation.
      for (String stmt : dialect.getCreateStatements(connection.getDbType())) {
        connection.executeTransformed(stmt);
      }
    }
  }

  private String getMaxHeapTableSize() {
    if(maxHeapTableSize == null) {
      // Read once and cached. The default 314572800 bytes is 300 MiB.
      maxHeapTableSize = getConfigManager().getStringSystemProperty("com.syverix.dataplane.db.mysql.maxHeapTableSize", "314572800");
    }

    return maxHeapTableSize;
  }

  @Override
  public Collection<String> getTempTableDeclarations() {
    List<String> tempTableDeclarations = new ArrayList<String>();

    // Set max_heap_table_size and tmp_table_size to the configured size
    tempTableDeclarations.add("SET max_heap_table_size = " + getMaxHeapTableSize());
    // Both variables get the same value because MySQL caps in-memory temporary tables at the
    // smaller of the two.
    tempTableDeclarations.add("SET tmp_table_size = " + getMaxHeapTableSize());

    return tempTableDeclarations;
  }

  @Override
  public Boolean canTransform(String objectName) {
    // A one-row probe; the result is whatever canExecute reports for it.
    return canExecute("SELECT 1 FROM [" + objectName + "] LIMIT 1");
  }

  @Override
  public void initialize(PooledConnection conn, boolean isNode, String tableName) {

    // Analysis only runs when the JVM property is set to true
    if (!getConfigManager().getBooleanSystemProperty("com.syverix.dataplane.db.analyze", false)) {
      log.debug("Analyze skipped due to JVM property setting");
      return;
    }

    String analyzeSingle = "ANALYZE LOCAL TABLE ";
    String analyzeCluster = "ANALYZE TABLE ";

    try {
      // Could be a cluster or a single instance
      conn.executeTransformed((isNode ? analyzeSingle : analyzeCluster) + tableName);
    } catch (SQLException sqlex) {
      // Failures are only logged, so a loop over tables continues past one that fails.
      log.error("Error analyzing table " + tableName, sqlex);
    }
  }

}
