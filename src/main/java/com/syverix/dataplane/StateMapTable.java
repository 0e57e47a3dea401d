/*
 * Keeps a daily history of each issue's state in the artstatemap table, one row per issue per
 * (year, month, day), and extends it forward a day at a time. The extension copies one day's rows
 * into the next day by issue-id partition, and on the first of a month collapses each issue whose
 * state held all of the past month into a single day=-1 row. Progress is saved as an extension
 * phase plus an issue-id highwater, so a stopped run resumes where it left off. Changelog updates
 * rewrite today's row, and a validation pass keeps only one row per issue and day.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.database.ArsenaleDbType;
import com.syverix.dataplane.indexer.ExtensionPhase;
import com.syverix.dataplane.indexer.HistoryCalculatorManager;
import com.syverix.dataplane.indexer.IndexType;
import com.syverix.dataplane.indexer.IssueRebuildRequiredException;
import com.syverix.dataplane.indexer.PersistedIndexerStatus;
import com.syverix.dataplane.indexer.tables.ColumnConstraint;
import com.syverix.dataplane.indexer.tables.ColumnType;
import com.syverix.dataplane.util.AppUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateMapTable extends AbstractTable {
    private static final Logger log = LoggerFactory.getLogger(StateMapTable.class);

    /**
     * Batch insert statement shared by addMapping and endBatch; null means no batch is open, and
     * it stays bound to the connection that first prepared it until endBatch closes it.
     */
    private PreparedStatement insertStatement = null;

    public StateMapTable() {
        super("artstatemap");
    }

    /**
     * Splits a timestamp into the year, a 1-based month and the day of month, using a calendar in
     * the JVM's default time zone, to match the table's year/month/day columns.
     */
    class DateParts {
        public DateParts(Timestamp timestamp) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(timestamp.getTime());    // setting calendar using Java Date Object
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;    // Jan = 0
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        private int year, month, day;
    }

    public void createTable(PooledConnection c) {
        // Adds the (year, month, day) index on every database type: inline for MySQL, or as a
        // separate statement for PGSQL, Oracle and MSSQL.
        SqlDialect dialect = new SqlDialect() {
            @Override
            public String getCreateSql(ArsenaleDbType type) {
                if (type == ArsenaleDbType.MySQL) {
                    return ", INDEX USING BTREE(year,month,day)";
                }
                return "";
            }

            @Override
            public String getTableOptionsSql(ArsenaleDbType type) {
                return "";
            }

            @Override
            public String[] getCreateStatements(ArsenaleDbType type) {
                switch (type) {
                    case PGSQL:
                    case Oracle:
                        return new String[] {
                                "CREATE INDEX idx_artstatemap_ymd ON [artstatemap](year,month,day)"
                        };
                    case MSSQL:
                        return new String[] {
                                "CREATE INDEX idx_artstatemap_ymd ON [artstatemap](year,month,day)"
                        };
                    // MySQL requires every unique key of a partitioned table to include the
                    // partitioning column, so id is dropped and re-added with a primary key of
                    // (id, year) before the table is partitioned by year.
                    case MySQL:
                        return new String[] {
                                // Replace the index on stateid with one on (stateid, year)
                                "ALTER TABLE artstatemap DROP INDEX idx_artstatemap_stateid, ADD INDEX idx_artstatemap_stateid_year(stateid,year)",
                                "ALTER TABLE artstatemap DROP COLUMN id",
                                "ALTER TABLE artstatemap ADD COLUMN id BIGINT UNSIGNED NOT NULL AUTO_INCREMENT, ADD PRIMARY KEY(id, year)",
                                // Hash-partition the table by year into 16 partitions
                                "ALTER TABLE artstatemap PARTITION BY LINEAR HASH (year) PARTITIONS 16"
                        };
                    default:
                        return new String[] {};
                }
            }
        };

        // The id sequence is the primary key and is what removeDuplicateStatemaps deletes by;
        // getIndexName returns it as the table's index name.
        TableDefinition table = new TableDefinition(this.getTableName(),
                new ColumnDefinition[] {
                        new ColumnDefinition("id", ColumnType.SEQUENCE, IndexType.PRIMARY),
                        new ColumnDefinition("issueid", ColumnType.LONG, IndexType.INDEXED, ColumnConstraint.NOT_NULL),
                        new ColumnDefinition("stateid", ColumnType.LONG, IndexType.INDEXED, ColumnConstraint.NOT_NULL),
                        new ColumnDefinition("year", ColumnType.INTEGER, ColumnConstraint.NOT_NULL),  // second level index added in dialect specific part of create statement
                        new ColumnDefinition("month", ColumnType.INTEGER, ColumnConstraint.NOT_NULL),
                        new ColumnDefinition("day", ColumnType.INTEGER, ColumnConstraint.NOT_NULL),  // second level index added in dialect specific part of create statement
                }, dialect, this.getIndexName());
        table.setCreated(this.useUnloggedIndex());
        c.getQueryTransformer().createTable(table);
    }

    @Override
    public String getIndexName() {
        return "id";
    }

    /**
     * Prepares the shared batch statement; calling it while a batch is open replaces the statement
     * without executing or closing the rows already batched.
     */
    public void prepareInsert(PooledConnection conn) {
        this.insertStatement = conn.prepareStatement("INSERT INTO [artstatemap] (issueid, stateid, year, month, day) VALUES (?, ?, ?, ?, ?)");
    }

    /**
     * Sends all rows batched since the statement was prepared, then closes it and sets it to null,
     * so the next addMapping prepares a fresh statement; does nothing when no batch is open.
     */
    public void endBatch() throws SQLException {
        if (this.insertStatement != null) {
            insertStatement.executeBatch();
            insertStatement.clearBatch();
            insertStatement.close();
            insertStatement = null;
        }
    }

    /**
     * Queues one row without executing it; the statement is prepared on the first call after
     * endBatch, so later conn arguments are ignored until endBatch runs. For example,
     * addMapping(c, 42, 7, y, 3, 15) queues issue 42 with state 7 for day 15 of March.
     */
    public void addMapping(PooledConnection conn, long issueId, long stateId, int year, int iMonth, int iDay) throws SQLException {
        if (this.insertStatement == null) {
            prepareInsert(conn);
        }
        insertStatement.setLong(1, issueId);
        insertStatement.setLong(2, stateId);
        insertStatement.setInt(3, year);
        insertStatement.setInt(4, iMonth);
        insertStatement.setInt(5, iDay);
        insertStatement.addBatch();
    }

    /**
     * Removes every row of the issue across all days, including the monthly day=-1 rows.
     */
    public void deleteByIssue(PooledConnection conn, long issueId) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("DELETE FROM [artstatemap] WHERE issueid=?");
            ps.setLong(1, issueId);
            ps.execute();
        }
        finally {
            AppUtil.optionallyCloseStatementEatExceptions(ps);
        }
    }

    @SneakyThrows
    public void recordChangegroup(PooledConnection conn, Timestamp iTime, long issueId, long stateId) {
        PreparedStatement ps = null;
        try {
            DateParts date = new DateParts(iTime);
            Calendar originalCalendar = new GregorianCalendar();
            // Only a changelog dated today, in the default time zone, is handled in place, because
            // only today's row is updated here; an entry from an earlier day would leave past rows
            // unchanged, so a rebuild is requested instead.
            if ((originalCalendar.get(Calendar.YEAR) != date.year
                        || (originalCalendar.get(Calendar.MONTH) + 1) != date.month
                        || originalCalendar.get(Calendar.DAY_OF_MONTH) != date.day)) {
                log.warn("Changelog for " + issueId + " does not correspond to today, so requiring a rebuild for its index data");
                throw new IssueRebuildRequiredException(issueId);
            }
            ps = prepareStateUpdate(conn, issueId, stateId, date.year, date.month, date.day);
            int updated = ps.executeUpdate();
            // Exactly one row must match: 0 means the day has no row for the issue, and 2 or more
            // means duplicates exist; both cases end in a rebuild after the nearby rows are
            // logged.
            if (updated != 1) {
                log.warn("Found no current state reference for changelog ("
                        + date.year + ", " + date.month + ", " + date.day + ") for issueId "
                        + issueId + " and starting a rebuild of this issue's index data. (Updated rows=" + updated + ")");
                logStatemapsToFix(conn, iTime, issueId, stateId); // Nothing was updated
                throw new IssueRebuildRequiredException(issueId);
            }
        }
        finally {
            AppUtil.optionallyCloseStatementEatExceptions(ps);
        }
    }

    /**
     * Debug aid only; every failure is logged and swallowed so that the caller still throws its
     * rebuild exception.
     */
    private void logStatemapsToFix(PooledConnection conn, Timestamp iTime, long issueId, long stateId) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement("SELECT issueid,stateid,year,month,day FROM [artstatemap] WHERE issueid=? AND year=? AND month IN (?,?) ORDER BY year,month,day");
            DateParts date = new DateParts(iTime);
            ps.setLong(1, issueId);
            // For a month of 5 this queries the same year with months 5 and 4; for a month of 1 it
            // queries the previous year with months 1 and 12.
            ps.setInt(2, (date.month == 1) ? date.year - 1 : date.year); // potential cross-year boundary
            ps.setInt(3, date.month);
            ps.setInt(4, (date.month == 1) ? 12 : date.month - 1);  // potential cross-year boundary
            rs = ps.executeQuery();
            log.debug("Found the following statemap values in the artstatemap table which need to be fixed");
            while (rs.next()) {
                Long asIssueId = rs.getLong(1);
                Long stateid = rs.getLong(2);
                Integer year = rs.getInt(3);
                Integer month = rs.getInt(4);
                Integer day = rs.getInt(5);
                log.debug("issueid=" + asIssueId + ", stateid=" + stateid + ", year="+year+", month="+month+", day="+day);
            }
        } catch (Exception e) {
            log.debug("Could not extract state list", e);
        } finally {
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
            AppUtil.optionallyCloseStatementEatExceptions(ps);
        }
    }

    /**
     * Returns an open, bound statement that the caller must execute and close; if binding fails,
     * the statement is closed here, and any non-SQL failure is wrapped in an SQLException.
     */
    private PreparedStatement prepareStateUpdate(PooledConnection conn, long issueId, long stateId, int year, int iMonth, int iDay) throws SQLException {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("UPDATE [artstatemap] SET stateid=? WHERE issueid=? AND year=? AND month=? AND day=?");
            ps.setLong(1, stateId);
            ps.setLong(2, issueId);
            ps.setInt(3, year);
            ps.setInt(4, iMonth);
            ps.setInt(5, iDay);
            return ps;
        }
        catch (SQLException e) {
            AppUtil.optionallyCloseStatementEatExceptions(ps);
            throw e;
        }
        catch (Exception e) {
            AppUtil.optionallyCloseStatementEatExceptions(ps);
            throw new SQLException("Could not prepare map update", e);
        }
    }

    /**
     * Clears a target day before copying into it; with a highwater, only rows with issueid above
     * it are removed, so rows copied by partitions finished before a stop are kept. For example,
     * highwater 8000 removes issues 8001 and up for that day. Failures are logged, not thrown.
     */
    private void deleteDayStates(
            PooledConnection conn,
            Calendar day,
            Long highwater) {
        Profiler.startSection("extension", "deleteAllStatesFromDay");
        log.debug("Deleting all old states from day {}", AppUtil.idForDate(day));
        int year = day.get(Calendar.YEAR), month = day.get(Calendar.MONTH) + 1, iDay = day.get(Calendar.DAY_OF_MONTH);
        PreparedStatement ps = null;
        try {
            String sql = "DELETE FROM [artstatemap] WHERE year=? AND month=? AND day=?";
            if (highwater != null) {
                sql += " AND issueid > ?";
            }
            ps = conn.prepareStatement(sql);
            ps.setInt(1, year);
            ps.setInt(2, month);
            ps.setInt(3, iDay);

            if (highwater != null) {
                ps.setLong(4, highwater);
            }

            int oldStates = ps.executeUpdate();
            // A day that has not been processed yet should have no rows, so any count above zero
            // is logged as a warning.
            if (oldStates > 0) {
                log.warn("Deleted {} old states that should not have been present during extension for day {}", oldStates, AppUtil.idForDate(day));
            }
        } catch (SQLException dbe) {
            log.warn("Could not remove old states for " + AppUtil.idForDate(day), dbe);
        } finally {
            AppUtil.optionallyCloseStatementEatExceptions(ps);
            Profiler.endSection("extension", "deleteAllStatesFromDay");
        }
    }

    /**
     * Copies one issue-id range of the source day's rows into the target day with a single INSERT
     * ... SELECT, then records rangeEnd as the DAILY_COPY highwater on the same connection with
     * auto-commit off.
     */
    @SneakyThrows
    private void copyDayStates(
            final PooledConnection conn,
            Calendar yesterday,
            Calendar today,
            IssuePartition partition,
            Long highwater) {
        Profiler.startSection("extension", "copyAllStatesFromDay");
        int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
        long rangeStart = partition.getFirstIssueId(), rangeEnd = partition.getLastIssueId();

        // On resume, partitions partly copied before the stop start just past the highwater:
        // highwater 8000 with partition [6001, 10000] copies [8001, 10000].
        if (highwater != null) {
            rangeStart = Math.max(highwater + 1, rangeStart);
        }

        log.debug("Copying all states from day {} to day {} in partition [{},{}] with highwater {} -> [{},{}]",
                AppUtil.idForDate(yesterday), AppUtil.idForDate(today),
                partition.getFirstIssueId(), partition.getLastIssueId(), highwater, rangeStart, rangeEnd);

        String lastDaySql = "(day = ?)";
        // Decimation stores a whole unchanged month as a day=-1 row, so when the source is the
        // last day of its month, those rows are copied too; without this, issues collapsed at
        // month end would have no state on the new day. For example, a source of day 30 in a
        // 30-day month matches day 30 or -1.
        if (yesterday.get(Calendar.DAY_OF_MONTH) == yesterday.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            // If last day of month, also copy the coalesced -1 row(s)
            lastDaySql = "(day = ? OR day=-1)";
        }

        // The first three parameters set the new day's year, month and day; the next three select
        // the source day; the last two bound the issue ids, inclusive at both ends.
        final String sql = "INSERT INTO [artstatemap] (issueid, stateid, year, month, day) SELECT issueid, stateid, ?, ?, ? FROM [artstatemap] WHERE year=? AND month=? AND " + lastDaySql + " AND (issueid >= ? AND issueid <= ?)";

        PreparedStatement ps = null;
        boolean oldAutoCommit = conn.getAutoCommit();
        try {
            conn.setAutoCommit(false);
            ps = conn.prepareStatement(sql);
            int sy = yesterday.get(Calendar.YEAR);
            int sm = yesterday.get(Calendar.MONTH) + 1;
            int sd = yesterday.get(Calendar.DAY_OF_MONTH);
            ps.setInt(1, year);
            ps.setInt(2, month);
            ps.setInt(3, day);
            ps.setInt(4, sy);
            ps.setInt(5, sm);
            ps.setInt(6, sd);
            ps.setLong(7, rangeStart);
            ps.setLong(8, rangeEnd);
            ps.executeUpdate();

            setExtensionState(conn, new ExtensionState(ExtensionPhase.DAILY_COPY, rangeEnd), false);
        }
        catch (SQLException dbe) {
            // Wraps the failure with both calendars; @SneakyThrows lets it leave the method
            // without a throws clause.
            throw new SQLException("Could not propagate all states from " + yesterday + " to " + today, dbe);
        }
        finally {
            try {
                // Auto-commit is restored even on failure; a failure while restoring it is ignored
                // so that it does not hide the copy error.
                conn.setAutoCommit(oldAutoCommit);
            }
            catch (Exception ignored) {}
            AppUtil.optionallyCloseStatementEatExceptions(ps);
            Profiler.endSection("extension", "copyAllStatesFromDay");
        }
    }

    /**
     * An (issue, state) pair found for decimation; the natural order is by issue id and then by
     * state id, which the sort in extendStateMapInternal relies on for highwater comparisons.
     */
    public class IssueState implements Comparable {
        public IssueState(long issueId, long stateId) {
            this.issueId = issueId;
            this.stateId = stateId;
        }

        public long getIssueId() {
            return issueId;
        }

        public long getStateId() {
            return stateId;
        }

        public int compareByIssue(IssueState other) {
            int compare = Long.compare(issueId, other.issueId);
            if (compare != 0) {
                return compare;
            }
            return Long.compare(stateId, other.stateId);
        }

        @Override
        public int compareTo(Object o) {
            // Casting means that comparing with any other type throws ClassCastException.
            IssueState other = (IssueState) o;
            return this.compareByIssue(other);
        }

        private long issueId;
        private long stateId;
    }

    /**
     * Finds issues whose rows in the month all carry the same state: grouping by (issueid,
     * stateid) and requiring a count equal to the month's day count matches only an issue with one
     * row per day and a single state. In a 30-day month, 30 rows with state 7 match, but 29 rows
     * of state 7 and 1 row of state 8 match nothing.
     */
    @SneakyThrows
    private List<IssueState> findIssuesToDecimate(
            PooledConnection conn,
            Calendar lastDayOfMonth) {
        Profiler.startSection("extension", "getIssuesToBeRewrittenAtEndOfMonth");
        List<IssueState> list = new ArrayList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        log.debug("Searching for list of issues to decimate for month {}", AppUtil.idForDate(lastDayOfMonth));
        try {
            int days = lastDayOfMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
            ps = conn.prepareStatement("SELECT issueid, stateid FROM [artstatemap] WHERE year=? AND month=? GROUP BY issueid,stateid HAVING count(1)=?");
            ps.setInt(1, lastDayOfMonth.get(Calendar.YEAR));
            ps.setInt(2, lastDayOfMonth.get(Calendar.MONTH) + 1);
            ps.setInt(3, days);
            rs = ps.executeQuery();
            while(rs.next()) {
                list.add(new IssueState(rs.getLong(1), rs.getLong(2)));
            }
        }
        finally {
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
            AppUtil.optionallyCloseStatementEatExceptions(ps);
            Profiler.endSection("extension", "getIssuesToBeRewrittenAtEndOfMonth");
        }
        log.debug("Found issues to be decimated: {}", list.size());
        return list;
    }

    /**
     * Adapts one batch's decimation to the ValueConsumer form used by TransactionRunner; the
     * accepted value is ignored and the constructor arguments are used instead.
     */
    public class DecimationTask extends ValueConsumer<Object> {
        public DecimationTask(PooledConnection connection, List<IssueState> values, Calendar date, Long highwater) {
            this.connection = connection;
            this.values = values;
            this.date = date;
            this.highwater = highwater;
        }

        @Override
        public void accept(Object o) {
            decimateMonthInTransaction(connection, values, date, highwater);
        }

        private PooledConnection connection;
        private List<IssueState> values;
        private Calendar date;
        private Long highwater;
    }

    private void decimateMonth(
            final PooledConnection conn,
            List<IssueState> rewriteList,
            Calendar lastDayOfMonth,
            Long highwater) {
        Profiler.startSection("extension", "decimateOneMonthOfStates");

        // The batch is decimated in a transaction of its own, which also records the decimation extension state.
        TransactionRunner.runInTransaction(conn.getConnection(), null, new DecimationTask(conn, rewriteList, lastDayOfMonth, highwater));

        Profiler.endSection("extension", "decimateOneMonthOfStates");
    }

    /**
     * Rewrites one batch, sorted by issue id, for one month: it deletes all of the month's rows
     * for each issue above the highwater, inserts a single day=-1 row with that issue's state, and
     * then records the batch's last issue id as the DECIMATION highwater. An empty batch does
     * nothing.
     */
    @SneakyThrows
    private void decimateMonthInTransaction(
            PooledConnection conn,
            List<IssueState> rewriteList,
            Calendar lastDayOfMonth,
            Long highwater) {
        Profiler.startSection("extension", "decimateOneMonthOfStatesInternalTransaction");
        PreparedStatement deleteStatement = null, insertStatement = null;

        try {
            if (rewriteList.size() == 0) {
                return;
            }

            // The list is sorted ascending by the caller, so its first and last entries give the
            // lowest and highest issue ids in the batch.
            long rangeStart = rewriteList.get(0).getIssueId(), rangeEnd = rewriteList.get(rewriteList.size() - 1).getIssueId();

            log.debug("Decimating {} issues for month {} with highwater {} (issues {} - {})",
                    rewriteList.size(), AppUtil.isoDate(lastDayOfMonth), highwater, rangeStart, rangeEnd);

            int year = lastDayOfMonth.get(Calendar.YEAR);
            int month = lastDayOfMonth.get(Calendar.MONTH) + 1;

            Profiler.startSection("extension", "decimateOneMonthOfStatesInternalTransaction:delete");

            // Delete all these rows in our target set
            StringBuilder deleteSql = new StringBuilder("DELETE FROM [artstatemap] " +
                    "WHERE year=? AND month=? AND issueid IN (");
            // Omit the ones we have already processed before a failure and saving state (skip the DELETE)
            // Sample: "WHERE issueid IN (?id1, [?id2, ?id3, ... ?idN])"
            boolean hasOne = true;
            for (IssueState state : rewriteList) {
                long issueId = state.getIssueId();
                if (highwater != null && issueId <= highwater) {
                    continue;
                }
                deleteSql.append(hasOne ? "?" : ",?");
                hasOne = false;
            }
            deleteSql.append(")");

            deleteStatement = conn.prepareStatement(deleteSql.toString());
            deleteStatement.setInt(1, year);
            deleteStatement.setInt(2, month);
            // Issue ids are bound from index 3, after year and month, and the same highwater
            // filter is applied as when the placeholders were built, so the count and order match.
            int parameterIndex = 3;
            for (IssueState state : rewriteList) {
                long issueId = state.getIssueId();
                if (highwater != null && issueId <= highwater) {
                    continue;
                }
                deleteStatement.setLong(parameterIndex++, issueId);
            }
            deleteStatement.executeUpdate();

            Profiler.endSection("extension", "decimateOneMonthOfStatesInternalTransaction:delete");

            Profiler.startSection("extension", "decimateOneMonthOfStatesInternalTransaction:insert");
            insertStatement = conn.prepareStatement("INSERT INTO [artstatemap] (issueid, stateid, year, month, day) VALUES (?, ?, ?, ?, ?)");
            for (IssueState state : rewriteList) {
                long issueId = state.getIssueId();
                if (highwater != null && issueId <= highwater) {
                    continue;
                }
                insertStatement.setLong(1, issueId);
                insertStatement.setLong(2, state.getStateId());
                insertStatement.setInt(3, year);
                insertStatement.setInt(4, month);
                // Day -1 marks a row that stands for the whole month; copyDayStates and the
                // validation queries match on it.
                insertStatement.setInt(5, -1);
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();
            Profiler.endSection("extension", "decimateOneMonthOfStatesInternalTransaction:insert");

            setExtensionState(conn, new ExtensionState(ExtensionPhase.DECIMATION, rangeEnd), false);
        } finally {
            AppUtil.optionallyCloseStatementEatExceptions(insertStatement);
            AppUtil.optionallyCloseStatementEatExceptions(deleteStatement);
            Profiler.endSection("extension", "decimateOneMonthOfStatesInternalTransaction");
        }
    }

    /**
     * The same as isOutOfDate(conn, 0).
     */
    public boolean isOutOfDate(PooledConnection conn) {
        // last run was prior to today (today doesnt count)
        return this.isLastProcessedBefore(conn, 0);
    }

    public boolean isOutOfDate(PooledConnection conn, int referenceDays) {
        // last run was more than "referenceDays" old
        return this.isLastProcessedBefore(conn, referenceDays);
    }

    /**
     * Builds a reference date from AppUtil.truncateDate of the current time moved back
     * referenceDays days, and returns true when the stored last processed date is strictly
     * earlier. With 0 days, a last run yesterday returns true and a run today returns false. A
     * read failure returns false, which reports the index as up to date.
     */
    public boolean isLastProcessedBefore(PooledConnection conn, int referenceDays) {
        Calendar refDate = AppUtil.truncateDate(new GregorianCalendar());
        refDate.add(Calendar.DAY_OF_MONTH, -referenceDays);
        try {
            return getLastProcessedDate(conn).before(refDate);
        } catch (SQLException sqle) {
            // should never be here
            return false;
        }
    }

    private Calendar getLastProcessedDate(PooledConnection connection) throws SQLException {
        return AppUtil.truncateDate(new ArtStatePropertyStore().getLastProcessedDate(connection));
    }

    /**
     * Writes the last processed date and the extension state in one transaction, so a resume never
     * sees one without the other. The calculator's cached date is always reset afterwards, even on
     * failure, so the next read goes back to the stored value.
     */
    private void setLastProcessedDate(PooledConnection connection, HistoryCalculatorManager calculator, Calendar date, ExtensionState state) {
        Profiler.startSection("extension", "setLastProcessedDate");
        boolean autoCommit = connection.getAutoCommit();
        try {
            connection.setAutoCommit(false);

            ArtStatePropertyStore store = new ArtStatePropertyStore();
            store.setLastProcessedDate(connection, date);
            setExtensionState(connection, state, false);
            connection.commit();
        } catch (Throwable t) {
            // roll back, or restoring auto-commit would commit the partial update
            try {
                connection.getConnection().rollback();
            } catch (SQLException e) {
                t.addSuppressed(e);
            }
            throw t;
        } finally {
            connection.setAutoCommit(autoCommit);
            calculator.resetCachedLastProcessedDate();
            Profiler.endSection("extension", "setLastProcessedDate");
        }
    }

    /**
     * Entry point for the extension; it resets the profiler context and always closes the section
     * and dumps the profile, even when the extension throws.
     */
    public void extendStateMap(
            ArsenaleConnectionFactory connectionFactory,
            HistoryCalculatorManager calculatorManager,
            ElectionManager electionManager,
            IndexerEventQueue events,
            Calendar targetDate) {
        log.debug("Entering extendStateMapThroughDate");
        Profiler.resetContext("extension");
        Profiler.startSection("extension", "extendStateMapThroughDate");
        try {
            extendStateMapInternal(connectionFactory, calculatorManager, electionManager, events, targetDate);
        } finally {
            Profiler.endSection("extension", "extendStateMapThroughDate");
            Profiler.dumpProfile("extension", "History Index Extension", false);
        }
    }

    /**
     * Extends the map day by day from the day after the last processed date through targetDate, on
     * a single connection with auto-commit off. It either resumes a persisted EXTENDING run from
     * its saved phase and highwater or marks a new run as EXTENDING with a DAILY_COPY state of -1.
     * A stop request or loss of mastership returns early without setting the OK status, so the
     * next run resumes.
     */
    @SneakyThrows
    private void extendStateMapInternal(
            ArsenaleConnectionFactory connectionFactory,
            HistoryCalculatorManager calculatorManager,
            ElectionManager electionManager,
            IndexerEventQueue events,
            Calendar targetDate) {
        PooledConnection conn = null;
        boolean oldWaitForever = connectionFactory.getThreadLocalWaitForever();
        // Makes connection requests on this thread wait rather than fail; the previous setting is
        // restored in the finally block.
        connectionFactory.setThreadLocalWaitForever(true);
        boolean originalAutoCommit = true;
        try {
            conn = connectionFactory.getDefaultConnection();
            originalAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);
            ArtStatePropertyStore asps = new ArtStatePropertyStore();

            PersistedIndexerStatus status = calculatorManager.getPersistedIndexStatus(conn);

            ExtensionState resumeExtensionState = null;
            if (status == PersistedIndexerStatus.EXTENDING) {
                resumeExtensionState = asps.getExtensionState(conn);
                log.debug("Last extension state was: {}", resumeExtensionState);
            } else {
                asps.setIndexerStatus(conn, PersistedIndexerStatus.EXTENDING);
                setExtensionState(conn, new ExtensionState(ExtensionPhase.DAILY_COPY, -1L), true);
            }

            Calendar endDate = null;
            Calendar lastProcessedDate = null;
            Calendar currentDayToProcess = null;
            try {
                endDate = AppUtil.truncateDate(targetDate);
                lastProcessedDate = getLastProcessedDate(conn);
                currentDayToProcess = (Calendar) lastProcessedDate.clone();
                currentDayToProcess.add(Calendar.DAY_OF_MONTH, 1);
            } catch (Exception e) {
                throw new SQLException("Could not find last processed dates", e);
            }
            log.debug("Processing dates between {} and {}", AppUtil.idForDate(currentDayToProcess), AppUtil.idForDate(endDate));
            // endDate becomes exclusive: a last processed day of 10 and a target day of 12 give an
            // end of 13, so days 11 and 12 are processed.
            endDate.add(Calendar.DAY_OF_MONTH, 1);

            Calendar startDate = (Calendar) currentDayToProcess.clone();
            // Repairs duplicates on the source day before any copy, because copyDayStates would
            // otherwise duplicate them into the new day.
            validateStatemaps(conn, lastProcessedDate);

            while (currentDayToProcess.before(endDate)) {
                // When resuming in the DECIMATION phase, the copy for the first day was already
                // finished, so only its decimation runs.
                if (resumeExtensionState == null
                        || resumeExtensionState.getPhase() == ExtensionPhase.DAILY_COPY) {
                    Long lastHighwater = null;

                    if (resumeExtensionState != null
                            && resumeExtensionState.getPhase() == ExtensionPhase.DAILY_COPY) {
                        lastHighwater = resumeExtensionState.getHighwater();
                    }

                    // If restarting the whole transaction, the phase was cleared,
                    // so restart from beginning of indexing for this iteration of the loop.
                    deleteDayStates(conn, currentDayToProcess, lastHighwater);

                    // Partitions are built from the exact-day rows of lastProcessedDate, 4000
                    // distinct issue ids per range.
                    List<IssuePartition> partitions = getIssuePartitionsForDay(conn, 4000, lastProcessedDate);
                    double partitionProgress;

                    for (int i = 0; i < partitions.size(); i++) {
                        IssuePartition partition = partitions.get(i);

                        // Allow for handling abort
                        if (calculatorManager.getStopHistoryExtenderTask() || !electionManager.isMaster()) {
                            log.info("Received request to stop history extension task - aborting in middle of daily extension");
                            logExitState(conn);
                            return;
                        }

                        // Partitions whose last issue id is at or below the highwater were copied
                        // before the stop and are skipped.
                        if (lastHighwater == null || partition.getLastIssueId() > lastHighwater) {
                            copyDayStates(conn, lastProcessedDate, currentDayToProcess, partition, lastHighwater);
                        }

                        partitionProgress = (double) i / partitions.size();
                        reportProgress(events, startDate, currentDayToProcess, endDate, ExtensionPhase.DAILY_COPY, partitionProgress);
                    }
                }

                // Moves to the DECIMATION phase with no highwater; because this call commits, it
                // also makes the day's copied rows on this connection durable.
                setExtensionState(conn, new ExtensionState(ExtensionPhase.DECIMATION, -1L), true);

                log.debug("After processing day, current day of month = {}", currentDayToProcess.get(Calendar.DAY_OF_MONTH));
                // Reaching day 1 means the previous month is complete, so its unchanged issues can
                // be decimated.
                if (currentDayToProcess.get(Calendar.DAY_OF_MONTH) == 1) {
                    log.debug("Getting ready to decimate month");

                    Calendar lastDayOfMonth = (Calendar) currentDayToProcess.clone();
                    lastDayOfMonth.add(Calendar.DAY_OF_MONTH, -1);

                    List<IssueState> issuesToDecimate = findIssuesToDecimate(conn, lastDayOfMonth);
                    // Sorting by issue id makes each batch's last element its highest id, which
                    // the highwater skip and the DECIMATION highwater both rely on.
                    Collections.sort(issuesToDecimate);

                    List<List<IssueState>> batched = AppUtil.partitionList(issuesToDecimate, 500);
                    double batchProgress;

                    for (int i = 0; i < batched.size(); i++) {
                        List<IssueState> batch = batched.get(i);

                        // Allow for handling abort
                        if (calculatorManager.getStopHistoryExtenderTask() || !electionManager.isMaster()) {
                            log.info("Received request to stop history extension task - aborting in middle of decimation");
                            logExitState(conn);
                            return;
                        }

                        Long highwater = null;
                        // The highwater only applies while resuming the decimation phase; a fresh
                        // run passes null and rewrites every batch.
                        if (resumeExtensionState != null
                                && resumeExtensionState.getPhase() == ExtensionPhase.DECIMATION) {
                            highwater = resumeExtensionState.getHighwater();
                        }

                        long lastIssue = batch.get(batch.size() - 1).getIssueId();
                        // Batches whose last issue is at or below the highwater were rewritten
                        // before the stop and are skipped.
                        if (highwater == null || lastIssue > highwater) {
                            decimateMonth(conn, batch, lastDayOfMonth, highwater);

                            batchProgress = (double) i / batched.size();
                            reportProgress(events, startDate, currentDayToProcess, endDate, ExtensionPhase.DECIMATION,
                                    batchProgress);
                        }
                    }

                    log.debug("Decimation complete");

                    lastProcessedDate = (Calendar) currentDayToProcess.clone();
                }

                // After the first day, the saved resume point no longer applies, so later days run
                // both phases in full.
                resumeExtensionState = null;

                // Update the date we are up to
                this.setLastProcessedDate(conn, calculatorManager, currentDayToProcess,
                        new ExtensionState(ExtensionPhase.DAILY_COPY, -1L));

                // Spot check and repair any issues
                validateStatemaps(conn, currentDayToProcess);

                currentDayToProcess.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Mark history index as up-to-date and ready for use
            asps.setIndexerStatus(conn, PersistedIndexerStatus.OK);
            setExtensionState(conn, null, true);

            // Runs only after every day has been processed and the status is OK.
            conn.getQueryTransformer().initialize(conn, true, getTableName());

            log.info("The history extension is complete");

        } finally {
            // Auto-commit is restored and the connection closed whether the run finished, returned
            // early or threw.
            connectionFactory.setThreadLocalWaitForever(oldWaitForever);
            if (conn != null) {
                try {
                    if (false) {
                        throw (SQLException) null;
                    }
                    conn.setAutoCommit(originalAutoCommit);
                } catch (SQLException ignore) {}
            }
            AppUtil.optionallyCloseConnectionEatExceptions(conn);
        }
    }

    /**
     * Logs the persisted status, extension state and last processed date when a run stops early;
     * SQL failures are logged instead of thrown.
     */
    private void logExitState(PooledConnection conn) {
        try {
            ArtStatePropertyStore store = new ArtStatePropertyStore();
            ExtensionState es = store.getExtensionState(conn);
            PersistedIndexerStatus is = store.getIndexerStatus(conn);
            Calendar lastProcessedDate = store.getLastProcessedDate(conn);
            log.debug("STATUS ON EXIT: PersistedIndexerStatus={}, ExtensionState={}, lastProcessed={}", is.toString(), es.toString(), AppUtil.isoDate(lastProcessedDate));
        }
        catch (SQLException e) {
            log.error("Could not log final indexer state", e);
        }
    }

    /**
     * Returns the row count per year, newest year first, keyed by the year as a string; the
     * LinkedHashMap keeps the query order. A failed query returns whatever was collected, possibly
     * an empty map.
     */
    public Map<String, Integer> getEntryCounts(PooledConnection conn) {
        PreparedStatement ps = null;
        Map<String, Integer> map = new LinkedHashMap<>();
        try {
            if (false) {
                throw (SQLException) null;
            }
            ps = conn.prepareStatement("SELECT year,count(1) FROM [artstatemap] GROUP BY year ORDER BY 1 DESC");
            ResultSet rs = null;
            try {
                rs = ps.executeQuery();
                while (rs.next()) {
                    map.put(rs.getString(1), rs.getInt(2));
                }
            }
            catch (SQLException sqle) {
                AppUtil.optionallyCloseResultSetEatExceptions(rs);
            }
        }
        catch (SQLException sqle) {
            log.warn("Failed getting artstatemap entries counts", sqle);
        }
        finally {
            AppUtil.optionallyCloseStatementEatExceptions(ps);
        }
        return map;
    }


    // Validate the data for a day is correct and repair any issues.
    private void validateStatemaps(PooledConnection conn, Calendar day) {
        PreparedStatement checkStatemapsPS = null;
        ResultSet issuesWithUnexpectedDuplicates = null;
        List<Long> issueIds = new ArrayList<Long>();
        int year = day.get(Calendar.YEAR);
        int month = day.get(Calendar.MONTH) + 1;
        int iDay = day.get(Calendar.DAY_OF_MONTH);
        // For each issue, counts its rows for the day together with its day=-1 month row; more
        // than one means conflicting states for that day.
        String queryValidate = "SELECT issueid,count(1) FROM [artstatemap] WHERE year=? and month=? and (day=? OR day=-1) GROUP BY issueid HAVING count(1) > 1";

        log.debug("Begin validating statemaps for {}", AppUtil.isoDate(day));
        Profiler.startSection("extension", "validateStateMappingOnDate");
        try {
            checkStatemapsPS = conn.prepareStatement(queryValidate);
            checkStatemapsPS.setInt(1, year);
            checkStatemapsPS.setInt(2, month);
            checkStatemapsPS.setInt(3, iDay);

            issuesWithUnexpectedDuplicates = checkStatemapsPS.executeQuery();
            while (issuesWithUnexpectedDuplicates.next()) {
                issueIds.add(issuesWithUnexpectedDuplicates.getLong(1));
            }
        } catch (SQLException e) {
            log.error("Could not validate statemaps for day " + AppUtil.isoDate(day), e);
            // The section is closed here because this early return skips the closing call at the
            // end of the method.
            Profiler.endSection("extension", "validateStateMappingOnDate");
            return;
        } finally {
            AppUtil.optionallyCloseResultSetEatExceptions(issuesWithUnexpectedDuplicates);
            AppUtil.optionallyCloseStatementEatExceptions(checkStatemapsPS);
        }

        int problemIssues = issueIds.size();
        if (problemIssues > 0) {
            // At most 50 ids are logged, and only the first 50 repairs log their details, to keep
            // the log short when many issues are affected.
            String displayIssues = problemIssues <= 50 ? issueIds.toString() : issueIds.subList(0, 50).toString() + ", (...)";
            log.warn("Removing unexpected duplicate statemaps for {} issues for day {}: issueids={}", problemIssues, AppUtil.isoDate(day), displayIssues);
            int i = 0;
            for (Long issueId : issueIds) {
                removeDuplicateStatemaps(conn, issueId, day, i++ < 50);
            }
        }

        log.debug("Finished validating statemaps for {}", AppUtil.isoDate(day));
        Profiler.endSection("extension", "validateStateMappingOnDate");
    }

    /**
     * Keeps the first row the query returns for the issue and day, counting a day=-1 row, and
     * deletes every other row by id; the LinkedHashMap keeps the result order. Failures are
     * logged, not thrown.
     */
    private void removeDuplicateStatemaps(PooledConnection conn, long issueId, Calendar day, boolean verbose) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        Map<Long,Long> map = new LinkedHashMap<Long,Long>();
        try {
            ps = conn.prepareStatement("SELECT id,stateid FROM [artstatemap] WHERE issueid=? AND year=? AND month=? AND (day=? OR day=-1)");
            ps.setLong(1, issueId);
            ps.setInt(2, day.get(Calendar.YEAR));
            ps.setInt(3, day.get(Calendar.MONTH)+1);
            ps.setInt(4, day.get(Calendar.DAY_OF_MONTH));
            rs = ps.executeQuery();
            while(rs.next()) {
                map.put(rs.getLong(1), rs.getLong(2));
            }

            // The query's resources are released before the delete loop reuses ps.
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
            rs = null;
            AppUtil.optionallyCloseStatementEatExceptions(ps);
            ps = null;

            if (map.size() > 1) {
                if (verbose) {
                    log.info("Removing duplicate statemaps for issueid={} for {}: id/stateid={}", issueId, AppUtil.isoDate(day), map);
                }
                // Remove redundant maps
                int i=0;
                for (Long id : map.keySet()) {
                    if (i++ > 0) {
                        ps = conn.prepareStatement("DELETE FROM [artstatemap] WHERE id=?");
                        ps.setLong(1, id);
                        if (ps.executeUpdate() != 1) {
                            log.warn("Removing duplicate statemap id={} failed for issueid={} for {}", id, issueId, AppUtil.isoDate(day));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Could not remove duplicate statemaps for issueid=" + issueId + " for day " + AppUtil.isoDate(day), e);
        } finally {
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
            AppUtil.optionallyCloseStatementEatExceptions(ps);
        }
    }

    /**
     * Saves the phase and highwater, or clears them when state is null. With useTransaction the
     * write is committed at once and auto-commit restored; without it, the write joins the
     * caller's open transaction and is committed with it.
     */
    private void setExtensionState(PooledConnection conn, ExtensionState state, boolean useTransaction) {
        Profiler.startSection("extension", "setExtensionState");
        log.debug("Set extension state: {}", state);

        boolean originalAutoCommit = conn.getAutoCommit();

        if (useTransaction) {
            conn.setAutoCommit(false);
        }

        try {
            ArtStatePropertyStore store = new ArtStatePropertyStore();
            if (state != null) {
                store.setExtensionState(conn, state);
            } else {
                store.clearExtensionState(conn);
            }
        } finally {
            if (useTransaction) {
                conn.commit();
                conn.setAutoCommit(originalAutoCommit);
            }
            Profiler.endSection("extension", "setExtensionState");
        }
    }

    @SneakyThrows
    private List<IssuePartition> getIssuePartitionsForDay(PooledConnection conn, int partitionSize, Calendar past) {
        Profiler.startSection("extension", "getIssuePartitionsForDay");
        log.debug("Calculating issue partitions for day {}", AppUtil.isoDate(past));
        List<IssuePartition> partitions = new ArrayList<>();
        ResultSet rs = null;
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("SELECT DISTINCT issueid FROM [artstatemap] WHERE year=? AND month=? AND day=?");
            ps.setInt(1, past.get(Calendar.YEAR));
            ps.setInt(2, past.get(Calendar.MONTH) + 1);
            ps.setInt(3, past.get(Calendar.DAY_OF_MONTH));

            rs = ps.executeQuery();

            List<Long> issueIds = new ArrayList<>();
            while (rs.next()) {
                issueIds.add(rs.getLong(1));
            }

            Collections.sort(issueIds);
            for (int i = 0; i < issueIds.size(); i += partitionSize) {
                int last = i + partitionSize - 1;
                if (last >= issueIds.size()) {
                    last = issueIds.size() - 1;
                }
                // A range covers every id between its ends, so copyDayStates also picks up ids in
                // the gaps, which did not appear in this day's exact-day rows.
                partitions.add(new IssuePartition(issueIds.get(i), issueIds.get(last)));
            }
        } catch (SQLException sqle) {
            log.error("Could not generate list of issue partitions for day " + AppUtil.isoDate(past), sqle);
            throw sqle;
        } finally {
            AppUtil.optionallyCloseResultSetEatExceptions(rs);
            AppUtil.optionallyCloseStatementEatExceptions(ps);
            Profiler.endSection("extension", "getIssuePartitionsForDay");
        }
        return partitions;
    }

    /**
     * An inclusive range of issue ids handled by one copyDayStates call.
     */
    static class IssuePartition {
        public IssuePartition(final long firstIssueId, final long lastIssueId) {
            this.firstIssueId = firstIssueId;
            this.lastIssueId = lastIssueId;
        }

        public long getFirstIssueId() {
            return firstIssueId;
        }

        public long getLastIssueId() {
            return lastIssueId;
        }

        private long firstIssueId;
        private long lastIssueId;
    }

    // Days on which a month gets decimated weigh more in the overall extension progress
    private double weightOfDay(Calendar date) {
        return date.get(Calendar.DAY_OF_MONTH) == 1 ? 1.0 : 0.1;
    }

    /**
     * Sums the day weights over [start, end); it advances start in place, ending at end, so
     * callers must pass a copy.
     */
    private double weightBetween(Calendar start, Calendar end) {
        double weight = 0.0;
        while (start.before(end)) {
            weight += weightOfDay(start);
            start.add(Calendar.DAY_OF_MONTH, 1);
        }
        return weight;
    }

    private void reportProgress(IndexerEventQueue events,
                                Calendar startDate,
                                Calendar currentDate,
                                Calendar endDate,
                                ExtensionPhase phase,
                                double phaseProgress) {

        // weightBetween moves start to currentDate, so the second call measures from currentDate
        // to endDate, and totalWeight is the weight of the whole range from startDate to endDate.
        Calendar start = (Calendar) startDate.clone();
        double progressWeight = (double) (weightBetween(start, currentDate));
        double currentWeight = (double) (weightOfDay(currentDate));
        double totalWeight = (double) (progressWeight + weightBetween(start, endDate));

        // On the first of a month most of the day's work is the decimation
        double decimationWeight = 0.9;
        // On the 1st of a month, with a start on day 29 of a 30-day month and an exclusive end on
        // day 3: progressWeight is 0.2, currentWeight is 1.0, totalWeight is 1.3 and copyWeight is
        // 0.1.
        double copyWeight = currentDate.get(Calendar.DAY_OF_MONTH) == 1 ? 1.0 - decimationWeight : 1.0;

        double mostlyProgress;

        // Continuing that example, a copy half done gives (0.2 + 0.05) / 1.3, about 19%, and a
        // decimation half done gives (0.2 + 0.55) / 1.3, about 58%.
        if (phase == ExtensionPhase.DAILY_COPY) {
            mostlyProgress = phaseProgress * copyWeight * currentWeight;
        }
        else {
            mostlyProgress = copyWeight + phaseProgress * decimationWeight * currentWeight;
        }

        TableExtensionProgressEvent event = new TableExtensionProgressEvent(true, (progressWeight + currentWeight * mostlyProgress) / totalWeight * 100.0);
        events.putEvent(event);
    }
}
