/*
 * Writes rows into temporary tables in bulk by building multi-row INSERT text and sending it
 * through JDBC statement batches. insertIssues writes (rid, id) pairs for filter entries.
 * spoolCustomFields walks a value map by type key and hands each list to insertCustomFields, which
 * picks the table and column for that type. Both insert loops call a builder that takes one to
 * batchSize items from a shared iterator per statement, add the transformed SQL to the batch and
 * execute it periodically. They then execute the rest and commit when auto-commit is off.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.database.ArsenaleDbType;
import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.util.AppUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//------------------------------------------------------------------------------------------------------------------------
/**
 * Provides implementation supporting inserting bulk data into the
 * database
 *
 */
public class BulkInserter {
   // Constants, Enums -------------------------------------------------------------------------------------------------
   private static final Logger log = LoggerFactory.getLogger(BulkInserter.class);

   // Static Methods ---------------------------------------------------------------------------------------------------
   @SneakyThrows
   public static void insertIssues(PooledConnection connection, String tableName, List<FilterEntry> entries, int rid) {
      ElapsedTimer prepareTimer = new ElapsedTimer();
      ElapsedTimer executeTimer = new ElapsedTimer();

      int totalExecuted = 0;

      // Counted in statements, not rows, since each statement may already hold up to batchSize
      // rows.
      int statementCommitLimit = 20; // Max number of statements to prepare before committing to database
      int batchSize = 300;
      if (connection.getDbType() == ArsenaleDbType.MSSQL &&
            !connection.getConnectionFactory().versionIsAtLeast(10, 0)) {
         // Before version 10, insert one row per statement and execute batches less often
         statementCommitLimit = 300;
         batchSize = 1;
      }
      // Runs after the MSSQL check, so HSQL keeps the statement limit of 20 with one row per
      // statement.
      if (connection.getDbType() == ArsenaleDbType.HSQL) {
         // Only work in batches of 1 using HSQLDB
         batchSize = 1;
      }
      log.debug("Preparing statements for rid={} - batch size = {}, statement commit limit={}", rid, batchSize, statementCommitLimit);
      prepareTimer.start();
      Connection connection1 = connection.getConnection();
      Statement statement = null;
      try {
         statement = connection1.createStatement();
         // The iterator is shared with buildIssueInsertSql, which advances it, so each pass of
         // this loop consumes between one and batchSize entries. An empty list adds no statements
         // at all.
         Iterator<FilterEntry> ii = entries.iterator();
         int batchCounter = 0;
         while (ii.hasNext()) {
            String sql = buildIssueInsertSql(connection.getDbType(), tableName, ii, rid, batchSize);
            statement.addBatch(connection.getQueryTransformer().transformSql(sql));
            // Tests the counter before incrementing it, so with a limit of 20 the batch runs after
            // the 1st, 21st, 41st statement and so on. Each executeBatch empties the batch, and
            // its update counts add to totalExecuted.
            if (batchCounter++ % statementCommitLimit == 0) {
               log.debug("Executed batch after {} statements", batchCounter);
               int[] updateCount = statement.executeBatch();
               for (int n : updateCount) {
                  totalExecuted += n;
               }
            }
         }
         prepareTimer.stop();
         log.debug("Executing statements");
         executeTimer.start();
         // Sends only the statements added since the last execution inside the loop; this batch
         // can be empty if the loop ended right after one.
         int[] updateCount = statement.executeBatch();
         // Commits only when the connection is not auto-committing; otherwise the driver has
         // already committed each statement.
         if (!connection1.getAutoCommit()) {
            connection1.commit();
         }
         executeTimer.stop();
         for (int n : updateCount) {
            totalExecuted += n;
         }
      } finally {
         // Closes the statement even if building or executing threw; the connection itself stays
         // open.
         AppUtil.optionallyCloseStatementEatExceptions(statement);
      }
      log.debug("ISSUES Prepare time: {}", prepareTimer.getElapsed());
      log.debug("ISSUES Execute time: {}", executeTimer.getElapsed());
      log.debug("ISSUES Entries written to database: {}", totalExecuted);
   }

   /**
    * Takes at least one entry, so callers must check hasNext first, and at most batchSize. The
    * pre-increment check allows the first entry plus batchSize-1 more, for example 1 + 299 for a
    * batchSize of 300. With a batchSize of 1 the loop never runs. Table names are wrapped in
    * square brackets before the text goes through the connection's query transformer.
    */
   private static String buildIssueInsertSql(ArsenaleDbType dbType, String tableName, Iterator<FilterEntry> ii, int rid, int batchSize) {

      int entriesInBatch = 0;
      FilterEntry entry = ii.next();
      long issueId = entry.getId();
      StringBuilder sbSql;
      if (dbType == ArsenaleDbType.Oracle) {
         // Oracle inserts multiple rows with "INSERT ALL INTO ... INTO ... SELECT * from dual"
         sbSql = new StringBuilder("INSERT ALL ")
               .append("INTO [").append(tableName).append("] ")
               .append("VALUES(").append(rid).append(", ").append(issueId).append(") ");
         while (ii.hasNext() && ++entriesInBatch < batchSize) {
            entry = ii.next();
            issueId = entry.getId();
            sbSql.append("INTO [").append(tableName).append("] ")
                  .append("VALUES(").append(rid).append(",").append(issueId).append(") ");
         }
         // INSERT ALL needs a trailing subquery; dual yields one row, so the INTO clauses run
         // once.
         sbSql.append("SELECT * from dual");
      } else {
         // Other databases get one INSERT with a VALUES list: rid 7 with ids 10 and 11 gives
         // INSERT INTO [t] (rid, id) VALUES(7, 10),(7,11).
         sbSql = new StringBuilder("INSERT INTO [").append(tableName).append("] (rid, id) ")
               .append("VALUES(").append(rid).append(", ").append(issueId).append(")");
         while (ii.hasNext() && ++entriesInBatch < batchSize) {
            entry = ii.next();
            issueId = entry.getId();
            sbSql.append(",(").append(rid).append(",").append(issueId).append(")");
         }
      }
      return sbSql.toString();
   }

   /**
    * Writes the values of each type in the given map into the temporary table for that type.
    *
    * @param connection The {@code PooledConnection} instance to write through
    * @param tableMan   The temporary table manager supplying the table and column names
    * @param valueMap   The {@code ValueMultiMap} instance containing the values, keyed by type
    */
   public static void spoolCustomFields(PooledConnection connection, TempTableManager tableMan, ValueMultiMap valueMap) {
      // Each key gets its own statements and final commit. An unknown key throws from
      // insertCustomFields and stops the keys after it.
      for (final String key : valueMap.keys()) {
         // The section name carries the key so each type's time is reported separately; endSection
         // is skipped if the insert throws.
         Profiler.startSection("report", "DatabaseBulkLoaderUtil:spoolCustomFields:" + key);
         insertCustomFields(connection, tableMan, key, valueMap.get(key));
         Profiler.endSection("report", "DatabaseBulkLoaderUtil:spoolCustomFields:" + key);
      }
   }

   @SneakyThrows
   private static void insertCustomFields(PooledConnection connection, TempTableManager tableMan, String typeName, List<DataValue> values) {
      String tableName;
      String columnName;
      // The type key chooses both the table and the column; only the date, map and double keys are
      // accepted.
      if (typeName.equals(DateDataValue.typeName)) {
         tableName = tableMan.getArtCfTempDate().getTableName();
         columnName = tableMan.getArtCfTempDate().getColumnName();
      } else if (typeName.equals(MapColumnValue.typeLabel)) {
         tableName = tableMan.getArtCfTempMap().getTableName();
         columnName = tableMan.getArtCfTempMap().getColumnName();
      } else if (typeName.equals(DoubleDataValue.typeName)) {
         tableName = tableMan.getArtCfTempDouble().getTableName();
         columnName = tableMan.getArtCfTempDouble().getColumnName();
      } else {
         throw new IllegalArgumentException("Unknown triplet type: " + typeName);
      }

      ElapsedTimer prepareTimer = new ElapsedTimer();
      ElapsedTimer executeTimer = new ElapsedTimer();

      int totalExecuted = 0;

      // Unlike insertIssues, there is no HSQL case here, so HSQL keeps 300 rows per statement.
      int statementCommitLimit = 20; // Max number of statements to prepare before committing to database
      int batchSize = 300;
      if (connection.getDbType() == ArsenaleDbType.MSSQL &&
            !connection.getConnectionFactory().versionIsAtLeast(10, 0)) {
         // Before version 10, insert one row per statement and execute batches less often
         statementCommitLimit = 300;
         batchSize = 1;
      }
      log.debug("Preparing statements - batch size = {}, statement commit limit={}", batchSize, statementCommitLimit);
      prepareTimer.start();
      Connection connection1 = connection.getConnection();
      Statement statement = null;
      try {
         statement = connection1.createStatement();
         Iterator<DataValue> ii = values.iterator();
         int batchCounter = 0;
         while (ii.hasNext()) {
            String sql = buildCustomFieldInsertSql(tableName, columnName, connection.getDbType(), ii, batchSize);
            statement.addBatch(connection.getQueryTransformer().transformSql(sql));
            // Same schedule as insertIssues: the batch runs after statement 1 and then every
            // statementCommitLimit statements.
            if (batchCounter++ % statementCommitLimit == 0) {
               log.debug("Executed batch after {} statements", batchCounter);
               int[] updateCount = statement.executeBatch();
               for (int n : updateCount) {
                  totalExecuted += n;
               }
            }
         }
         prepareTimer.stop();
         log.debug("Executing statements");
         executeTimer.start();
         int[] updateCount = statement.executeBatch();
         if (!connection1.getAutoCommit()) {
            connection1.commit();
         }
         executeTimer.stop();
         for (int n : updateCount) {
            totalExecuted += n;
         }
      } finally {
         AppUtil.optionallyCloseStatementEatExceptions(statement);
      }
      log.debug("CUSTOM FIELDS Prepare time: {} ", prepareTimer.getElapsed());
      log.debug("CUSTOM FIELDS Execute time: {} ", executeTimer.getElapsed());
      log.debug("CUSTOM FIELDS Entries written to database: {}", totalExecuted);
   }

   /**
    * Each DataValue carries its own rid, so rows in one statement may have different rids, unlike
    * issue inserts. Values are appended in their string form.
    */
   private static String buildCustomFieldInsertSql(String tableName, String columnName, ArsenaleDbType dbType,
                                                   Iterator<DataValue> ii, int batchSize) {

      int entriesInBatch = 0;
      DataValue dv1 = ii.next();
      int rid = dv1.getRid();
      long issueId = dv1.getId();
      Object value = dv1.getValue();
      // A Double zero becomes the text "0", so the SQL gets 0 rather than Double's 0.0; -0.0 also
      // equals 0 and becomes "0".
      if (value instanceof Double && (Double) value == 0) {
         value = "0";
      }
      StringBuilder sbSql;
      if (dbType == ArsenaleDbType.Oracle) {
         // Oracle inserts multiple rows with "INSERT ALL INTO ... INTO ... SELECT * from dual"
         sbSql = new StringBuilder("INSERT ALL ")
               .append("INTO [").append(tableName).append("] ")
               .append("VALUES(").append(rid).append(", ").append(issueId).append(",").append(value).append(") ");
         // Oracle rows name no columns, so values must follow the table's column order of rid, id,
         // value.
         while (ii.hasNext() && ++entriesInBatch < batchSize) {
            DataValue dv2 = ii.next();
            rid = dv2.getRid();
            issueId = dv2.getId();
            value = dv2.getValue();
            if (value instanceof Double && ((Double) value) == 0) {
               value = "0";
            }
            sbSql.append("INTO [").append(tableName).append("] ")
                  .append("VALUES(").append(rid).append(",").append(issueId).append(",").append(value).append(") ");
         }
         sbSql.append("SELECT * from dual");
      } else {
         // For example, rid 7, id 10 and value 2.5 with column val give INSERT INTO
         // [t](rid,id,val)VALUES(7, 10,2.5).
         sbSql = new StringBuilder("INSERT INTO [").append(tableName).append("](rid,id,").append(columnName).append(")")
               .append("VALUES")
               .append("(").append(rid).append(", ").append(issueId).append(",").append(value).append(")");
         while (ii.hasNext() && ++entriesInBatch < batchSize) {
            DataValue tr = ii.next();
            rid = tr.getRid();
            issueId = tr.getId();
            value = tr.getValue();
            if (value instanceof Double && ((Double) value) == 0) {
               value = "0";
            }
            sbSql.append(",(").append(rid).append(",").append(issueId).append(",").append(value).append(")");
         }
      }
      return sbSql.toString();
   }

}
//------------------------------------------------------------------------------------------------------------------------
