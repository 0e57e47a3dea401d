/*
 * Runs one query definition on a pooled connection and turns the main result into a QueryResult,
 * while letting another thread cancel it. execute runs the pre clauses, optionally logs EXPLAIN
 * output, runs the main statement and builds the result. It then runs the post clauses, in line or
 * in the finally block when an earlier step returned or threw. The cancelled flag and
 * currentStatement are shared with cancel: the execute helpers publish the running statement so
 * cancel can abort it, and the flag makes later steps return a cancelled result. Executors
 * compare, hash and sort by label alone.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.QueryDefinition.QueryClause;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.query.result.QueryResult;
import com.syverix.dataplane.util.AppUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.validation.constraints.NotNull;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//----------------------------------------------------------------------------------------------------------------------
public class QueryExecutor implements Comparable, RunningStatement {
   // Constants, Enums -------------------------------------------------------------------------------------------------
   private static final Logger log = LoggerFactory.getLogger(QueryExecutor.class);

   // Private Instance Variables ---------------------------------------------------------------------------------------
   private PooledConnection database;
   private String label;
   /**
    * Set to true only by cancel and never reset, so an executor serves one cancellable run. It is
    * volatile so the executing thread sees a cancel made from another thread.
    */
   private volatile Boolean cancelled;
   /**
    * Holds the statement running inside executeQuery or executeStatement, and null otherwise.
    */
   private volatile PreparedStatement currentStatement;
   private int statementTimeout;
   private boolean explain;
   private boolean explainAnalyze;
   private int resultLimit;

   // Constructors -----------------------------------------------------------------------------------------------------
   public QueryExecutor(ConfigManager configuration, String label, PooledConnection database) {

      this.label = label;
      this.database = database;
      cancelled = false;
      // Defaults are no timeout (0), no EXPLAIN logging and a result limit of 20000000, which is
      // passed to QueryResult.
      statementTimeout = configuration
            .getIntegerSystemProperty("com.syverix.dataplane.db.postgres.statementTimeout", 0);
      explain = configuration.getBooleanSystemProperty("com.syverix.dataplane.db.postgres.explain", false);
      explainAnalyze = configuration
            .getBooleanSystemProperty("com.syverix.dataplane.db.postgres.explainAnalyze", false);
      resultLimit = configuration.getIntegerSystemProperty("com.syverix.dataplane.query.result.limit", 20000000);
   }

   // Public Instance Methods ------------------------------------------------------------------------------------------
   public void cancel() {

      if (log.isDebugEnabled()) {
         String statementText;
         try {
            statementText = currentStatement != null ? currentStatement.toString() : "null";
         } catch (Throwable th) {
            statementText = "*EXCEPTION*";
         }
         log.debug("Directed to cancel current statement: {}", statementText);
      }

      // A repeated cancel only logs a warning; setting the flag and cancelling the statement still
      // happen.
      if (cancelled) {
         log.warn("Received multiple cancel requests for the same statement");
      }
      cancelled = true;

      if (currentStatement != null) {
         // Reads the volatile field once, since executeQuery's finally may set it to null between
         // the check and the cancel call.
         PreparedStatement statement = currentStatement;
         if (statement != null) {
            try {
               // Failures here are only logged; the executing thread still sees the cancelled
               // flag.
               statement.cancel();
            } catch (Throwable th) {
               log.debug("Could not cancel statement", th);
            }
         }
      }
   }

   @SneakyThrows
   public QueryResult execute(QueryDefinition queryDef, ReportRequestState progressDto,
         QueryExecutionContext context, TimeZone tz, Locale locale) {

      // While true, the post clauses still have to be run in the finally block
      boolean returnedFromFinally = true;
      Connection connection = database.getConnection();
      // Set just before the result is returned; cleanup errors are only rethrown then
      boolean completed = false;
      PreparedStatement statement = null;
      ResultSet resultSet = null;
      QueryResult queryResult = null;

      try {
         ElapsedTimer preTimer = new ElapsedTimer();
         preTimer.start();
         // Each pre clause gets a fresh statement that is closed before the next one. SELECT
         // clauses have their rows logged at debug level, and other clauses run for their effect.
         for (QueryClause clause : queryDef.getPreClauses()) {
            log.debug("Execute pre:  " + clause.getSql());
            statement = connection.prepareStatement(clause.getSql());
            bindParameters(statement, clause.getParameters());
            resultSet = runStatement(statement, clause.getSql());
            if (resultSet != null) {
               logResultRows(resultSet);
               resultSet.close();
               resultSet = null;
            }
            statement.close();
            statement = null;

            // Checked after each clause. Returning here leaves returnedFromFinally true, so the
            // finally block still runs the post clauses.
            if (cancelled) {
               return QueryResult.getCanceledQueryResult();
            }
         }
         preTimer.stop();

         String sql = queryDef.getMainClause().getSql();
         // Profiling runs only with debug logging on and the matching property set; EXPLAIN
         // ANALYZE on PostgreSQL executes the query an extra time.
         if (log.isDebugEnabled()) {
            if (explain) {
               logQueryProfile("EXPLAIN", queryDef, sql, queryDef.getMainClause().getParameters(), connection);
               if (cancelled) {
                  log.debug("Finished EXPLAIN: query cancelled");
                  return QueryResult.getCanceledQueryResult();
               }
            }
            if (explainAnalyze) {
               logQueryProfile("EXPLAIN (BUFFERS,ANALYZE,VERBOSE)", queryDef,
                     sql, queryDef.getMainClause().getParameters(), connection);
               if (cancelled) {
                  log.debug("Finished explain analyze: query cancelled");
                  return QueryResult.getCanceledQueryResult();
               }
            }
         }

         ElapsedTimer mainTimer = new ElapsedTimer();
         mainTimer.start();
         // Asks for a scrollable, read-only result set for QueryResult; it is closed right after
         // QueryResult is built.
         statement = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
         bindParameters(statement, queryDef.getMainClause().getParameters());
         log.debug("Execute main: {}", sql);
         // executeQuery returns null when a cancel came first or the driver threw after a cancel,
         // so the cancel check must come before resultSet is used.
         resultSet = executeQuery(statement);
         if (cancelled) {
            log.debug("Finished execution main: query cancelled");
            return QueryResult.getCanceledQueryResult();
         }
         mainTimer.stop();
         log.debug("Finished executing main in {} ms: {}", mainTimer.getElapsed(), sql);

         queryResult = new QueryResult(queryDef.getTemplate(), queryDef.getQueryConfig(), queryDef.getColumns(),
               resultSet, progressDto, context, tz, locale, resultLimit);

         resultSet.close();
         resultSet = null;
         statement.close();
         statement = null;

         ElapsedTimer postTimer = new ElapsedTimer();
         postTimer.start();
         // From here on the post clauses run in line, so the finally block must not run them
         // again.
         returnedFromFinally = false;
         // Post clauses run in line only for distinct definitions; otherwise they are not run at
         // all, because the flag above is already false.
         if (!queryDef.isDistinct()) {
            log.debug("Skipping extra table cleanup by user request");
         } else {
            runCleanup(queryDef.getPostClauses());
         }
         postTimer.stop();

         long queryTime = mainTimer.getElapsed() + preTimer.getElapsed() + postTimer.getElapsed();
         log.debug("Query time total=" + queryTime + " (execute: " +
               mainTimer.getElapsed() + ", pre: " + preTimer.getElapsed() + ", post: " + postTimer.getElapsed() + ")");

         String resultRows = "";
         if (queryResult.getResultRowsCount() >= 1) {
            int cols = queryResult.getResultColumnsCount();
            List<String> row = queryResult.getResultRows().get(0);
            for (int i = 0; i < cols; i++) {
               resultRows += row.get(i) + (i == cols - 1 ? "" : ", ");
            }
         }

         queryResult.setManyToOne(queryDef.isManyToOne());

         completed = true;
         return queryResult;
      } catch (SQLException ex) {
         throw ex;
      } finally {
         // Closes whatever an early return or exception left open; on the normal path both are
         // null.
         AppUtil.optionallyCloseResultSetEatExceptions(resultSet);
         AppUtil.optionallyCloseStatementEatExceptions(statement);

         try {
            // True when execution returned or threw before the in-line cleanup. runCleanup handles
            // execute failures itself, so only prepare, bind or close errors reach this catch, and
            // they are dropped unless completed is set.
            if (returnedFromFinally) {
               runCleanup(queryDef.getPostClauses());
            }
         } catch (SQLException ex) {
            if (completed) {
               throw ex;
            }
         }
      }
   }

   private int getStatementTimeout() {
      return statementTimeout;
   }

   /**
    * A value of 0 means no timeout and sends nothing. Otherwise, for example, 30000 sends SET
    * STATEMENT_TIMEOUT=30000 through the pooled connection, and a failure is only logged.
    */
   public void applyStatementTimeout() {
      int statementTimeout = getStatementTimeout();
      if (statementTimeout == 0)
         return;

      try {
         log.debug("Setting statement timeout to {} ms", statementTimeout);
         database.execute("SET STATEMENT_TIMEOUT=" + statementTimeout);
      } catch (SQLException ex) {
         log.error("Could not set statement timeout", ex);
      }
   }

   /**
    * Skips the reset when no timeout is configured, matching applyStatementTimeout, which then
    * sent nothing.
    */
   public void clearStatementTimeout() {
      if (getStatementTimeout() == 0) {
         return;
      }

      try {
         log.debug("Removing statement timeout limitation");
         database.execute("SET STATEMENT_TIMEOUT=0");
      } catch (SQLException ex) {
         log.error("Could not disable statement timeout", ex);
      }
   }

   // Private Instance Methods -----------------------------------------------------------------------------------------
   private ResultSet runStatement(PreparedStatement statement, String sql) {
      // Decides by prefix, case-sensitive and with no trimming: only text starting with exactly
      // SELECT runs as a query and returns rows. Anything else runs through execute and yields
      // null.
      if (sql.startsWith("SELECT")) {
         return executeQuery(statement);
      }
      executeStatement(statement);
      return null;
   }

   @SneakyThrows
   private ResultSet executeQuery(PreparedStatement statement) {
      ResultSet resultSet = null;
      // Published before the cancelled check, so a cancel that arrives during execution finds and
      // aborts this statement.
      currentStatement = statement;
      try {
         if (!cancelled) {
            resultSet = statement.executeQuery();
         }
      } catch (SQLException ex) {
         if (cancelled) {
            log.debug("Ignoring SQL exception during query, since query was canceled by user", ex);
         } else {
            throw ex;
         }
      } finally {
         // Cleared in every case so that a later cancel does not touch a statement that has
         // finished.
         currentStatement = null;
      }
      return resultSet;
   }

   @SneakyThrows
   private void executeStatement(PreparedStatement statement) {
      currentStatement = statement;
      try {
         if (!cancelled) {
            statement.execute();
         }
      } catch (SQLException ex) {
         if (cancelled) {
            log.debug("Ignoring the following SQL exception during query, since query was canceled by user: " + ex);
         } else {
            throw ex;
         }
      } finally {
         currentStatement = null;
      }
   }

   @SneakyThrows
   private void logResultRows(ResultSet resultSet) {
      int row = 1;
      while (resultSet.next()) {
         // Every column of every row is logged, and the metadata is read again for each row.
         int columnCount = resultSet.getMetaData().getColumnCount();
         for (int i = 1; i <= columnCount; i++) {
            Object obj = resultSet.getObject(i);
            log.debug("Query result: row=" + row + ", column=" + i + ": " + obj);
         }
         row++;
      }
   }

   /**
    * JDBC parameter indexes start at 1, so the parameters bind in list order to positions 1, 2, 3
    * and so on.
    */
   private void bindParameters(PreparedStatement statement, List<StatementParameter> parameters) throws SQLException {
      int bindColumn = 1;
      for (StatementParameter clauseParam : parameters) {
         clauseParam.bind(statement, bindColumn++);
      }
   }

   /**
    * Runs every post clause even if some fail: execute errors are logged, silently after a cancel,
    * and the loop goes on. Prepare, bind or close errors propagate.
    */
   private void runCleanup(List<QueryClause> postClauses) throws SQLException {
      PreparedStatement cleanupStatement = null;

      try {
         for (QueryClause clause : postClauses) {
            log.debug("Execute post: " + clause.getSql());
            cleanupStatement = database.getConnection().prepareStatement(clause.getSql());
            bindParameters(cleanupStatement, clause.getParameters());
            try {
               cleanupStatement.execute();
            } catch (SQLException ex) {
               if (!cancelled) {
                  log.error("Error cleaning up after query", ex);
               }
            }
            cleanupStatement.close();
            cleanupStatement = null;
         }
      } finally {
         AppUtil.optionallyCloseStatementEatExceptions(cleanupStatement);
      }
   }

   // Getters/Setters --------------------------------------------------------------------------------------------------
   public String getLabel() {
      return label;
   }

   // Helper Methods ---------------------------------------------------------------------------------------------------
   private void logQueryProfile(String action, QueryDefinition queryDef, String sql,
         List<StatementParameter> params, Connection connection) {

      // Puts the action in front of the main SQL, as in EXPLAIN SELECT ..., binds the same
      // parameters and logs the first column of each returned row.
      sql = action + " " + sql;

      boolean isDrilldownQuery = queryDef.getQueryConfig().isDrilldownQuery();
      log.debug("Running {} query profile of: {}", isDrilldownQuery ? "DRILLDOWN" : "main", sql);

      try {
         PreparedStatement statement = connection.prepareStatement(sql);
         try {
            bindParameters(statement, params);

            // Goes through executeQuery, so the profile run can be cancelled like the main one.
            ResultSet resultSet = executeQuery(statement);
            try {
               while (resultSet.next()) {
                  log.debug("{} query profile: {}", action, resultSet.getString(1));
               }
            } finally {
               AppUtil.optionallyCloseResultSetEatExceptions(resultSet);
            }

         } finally {
            AppUtil.optionallyCloseStatementEatExceptions(statement);
         }
      } catch (SQLException ex) {
         log.error("Could not execute query profile", ex);
      }
   }

   /**
    * Orders by label only; compareTo casts its argument, so comparing with any other type throws
    * ClassCastException.
    */
   public int compareLabel(@NotNull QueryExecutor o) {
      return label.compareTo(o.label);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      QueryExecutor other = (QueryExecutor) o;

      // Label alone decides equality, consistent with compareTo and hashCode, whatever the
      // connection or state.
      if (!label.equals(other.label)) return false;

      //if we get to this point, they are equal
      return true;
   }

   @Override
   public int hashCode() {
      return label.hashCode();
   }

   @Override
   public int compareTo(@NotNull Object o) {
      return compareLabel((QueryExecutor)o);
   }

}
//----------------------------------------------------------------------------------------------------------------------
