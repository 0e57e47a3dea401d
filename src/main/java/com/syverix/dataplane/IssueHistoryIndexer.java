/*
 * Rebuilds per-issue state history tables from Jira changegroup records, either for every issue or
 * only for issues that have no state-map rows yet. runIndex lists the issue ids and processes them
 * in chunks of 100. For each issue it calls createHistoryForIssue, which starts from the issue's
 * present state and walks its changegroups newest first to reach ever older states. That method
 * then hands the newest-first list to writeStates, which links runs of equal values and
 * batch-inserts the rows. createIssueHistory does the same work for one issue inside a transaction
 * through IssueHistoryCallback, and failures come back through ExceptionHolder. The progress and
 * dirty-state counters are instance fields shared by these methods.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.indexer.HistoryCalculatorException;
import com.syverix.dataplane.indexer.HistoryCalculatorManager;
import com.syverix.dataplane.indexer.HistoryCalculatorMessage;
import com.syverix.dataplane.indexer.IssueDoesNotExistException;
import com.syverix.dataplane.indexer.PersistedIndexerStatus;
import com.syverix.dataplane.indexer.tables.ArtStateTablesManager;
import com.syverix.dataplane.indexer.tasks.AppGenericTask;
import com.syverix.dataplane.licensing.AppLicenseManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ApplicationMessage;
import com.syverix.dataplane.util.I18nKey;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.util.system.ExtendedSystemInfoUtilsImpl;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.sal.api.message.I18nResolver;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Declared abstract, so it is used through a subclass. Every collaborator is stored by the
 * constructor and read by the methods below.
 */
public abstract class IssueHistoryIndexer extends AppGenericTask {

    private static final Logger log = LoggerFactory.getLogger(IssueHistoryIndexer.class);

    /**
     * May be null: logProgress checks for null before posting a progress event, while runIndex
     * passes it on to the daily extension task unchecked.
     */
    private IndexerEventQueue progressReporter;
    private HistoryCalculatorManager historyCalculatorManager;
    private CustomFieldTrackerManager customFieldTrackerManager;
    private CachedValuesConfigManager cachedValuesConfigManager;
    private ArtStateTablesManager artStateTablesManager;
    private AppUtil appUtil;
    private SystemInfoUtils systemInfoUtils;
    private AppLicenseManager licenseManager;
    private I18nResolver i18nResolver;
    private ElectionManager electionManager;
    private IssueManager issueManager;
    private ArsenaleConnectionFactory connectionFactory;
    private IssueStateLoader customFieldStates;        //loads basic issue information
    private DataplaneSchemaManager artStateTables;    //builds finished tables

    // used in progress logging
    private Date lastProgressDate = null;
    /**
     * Together with lastProgressDate, this holds the count and time of the last checkpoint at a
     * multiple of 500, so logProgress can compute a rate since then. runIndex does not reset
     * either field, so they carry over between runs on the same instance.
     */
    private long lastProgressCount = 0;

    /**
     * dirtyCustomFieldStates counts changegroups during the current run where getValuesChanged
     * held as well. runIndex zeroes both counters at the start and prints them only when debug
     * logging is on.
     */
    private long dirtyCustomFieldStates = 0;
    private long dirtyStates = 0;

    /**
     * customFieldManager and customFieldValuePersister are not kept; they only build the
     * IssueStateLoader. The schema object is taken from artStateTablesManager once here, and every
     * method except deleteIssueHistory uses this cached instance.
     */
    public IssueHistoryIndexer(ArsenaleConnectionFactory connectionFactory,
                                     IndexerEventQueue progressReporter,
                                     HistoryCalculatorManager historyCalculatorManager,
                                     CustomFieldTrackerManager customFieldTrackerManager,
                                     CachedValuesConfigManager cachedValuesConfigManager,
                                     IssueManager issueManager,
                                     CustomFieldManager customFieldManager,
                                     ArtStateTablesManager artStateTablesManager,
                                     AppUtil appUtil,
                                     SystemInfoUtils systemInfoUtils,
                                     AppLicenseManager licenseManager,
                                     I18nResolver i18nResolver,
                                     ElectionManager electionManager,
                                     CustomFieldValuePersister customFieldValuePersister) {
        this.connectionFactory = connectionFactory;
        this.progressReporter = progressReporter;
        this.historyCalculatorManager = historyCalculatorManager;
        this.customFieldTrackerManager = customFieldTrackerManager;
        this.cachedValuesConfigManager = cachedValuesConfigManager;
        this.issueManager = issueManager;
        this.customFieldStates = new IssueStateLoader(customFieldManager, customFieldValuePersister);
        this.artStateTablesManager = artStateTablesManager;
        this.appUtil = appUtil;
        this.systemInfoUtils = systemInfoUtils;
        this.licenseManager = licenseManager;
        this.i18nResolver = i18nResolver;
        this.electionManager = electionManager;

        this.artStateTables = artStateTablesManager.getArtStateTables();
    }

    // returns true if the strings differ; two nulls count as equal
    private static Boolean stringsDiffer(String str1, String str2) {
        if ((str1 == null) != (str2 == null)) {
            return true;
        }
        if (str1 == null) {
            return false;
        }
        return !str1.equals(str2);
    }

    /**
     * Expects states ordered newest first, as createHistoryForIssue builds them, so the state at
     * index i+1 came just before the state at index i in time. It sets change ids on every state
     * for each tracked value, then writes each state and its custom field rows in batches on the
     * given connection.
     */
    private void writeStates(PooledConnection connection, List<IssueState> states,
                             boolean isIncremental) throws SQLException {
        Profiler.startSection("indexer", "writeStates");

        // Each Long/int pair tracks, per value, the id and list index of the most recent boundary
        // found so far. -1 in either means no boundary has been found yet.
        Long lastAssigneeChangeId = -1L;
        int lastAssigneeChangeIndex = -1;
        Long lastPriorityChangeId = -1L;
        int lastPriorityChangeIndex = -1;
        Long lastResolutionChangeId = -1L;
        int lastResolutionChangeIndex = -1;
        Long lastStatusChangeId = -1L;
        int lastStatusChangeIndex = -1;
        Long lastIssueTypeChangeId = -1L;
        int lastIssueTypeChangeIndex = -1;
        Long lastTimeEstimateChangeId = -1L;
        int lastTimeEstimateChangeIndex = -1;
        Long lastTimeOriginalEstimateChangeId = -1L;
        int lastTimeOriginalEstimateChangeIndex = -1;
        Long lastTimeSpentChangeId = -1L;
        int lastTimeSpentChangeIndex = -1;

        // Same tracking for custom fields, keyed by field name because each state can carry its
        // own set of names. A name not yet in either map is read as -1.
        Map<String, Long> lastCustomFieldChanges = new HashMap<String, Long>();
        Map<String, Integer> lastCustomFieldChangeIndexes = new HashMap<String, Integer>();

        Profiler.startSection("indexer", "writeStates:calculateStateList");
        // A state is a boundary for a value when the older state at i+1 holds a different value,
        // or when it is the oldest state. Example with ids [50, 40, 30] and statuses [B, A, A]:
        // index 0 is a boundary and gets -50. Index 1 matches index 2 and is skipped. Index 2 is
        // last, so it gets +50, and the fill loop gives index 1 the value -30.
        for (int stateIndex = 0; stateIndex < states.size(); ++stateIndex) {
            IssueState currentState = states.get(stateIndex);
            IssueState nextState = null;
            if (stateIndex < states.size() - 1) {
                nextState = states.get(stateIndex + 1);
            }
            int j;

            // Note the distinction between the "next state", which is the next element in the list, and the
            // last recorded change of each value

            // Re: assignee
            if (nextState == null || stringsDiffer(nextState.getAssignee(), currentState.getAssignee())) {
                // Skipped for the first boundary of a value. That state instead receives its own
                // id, negated, from the fill loop below.
                if (lastAssigneeChangeId != -1) {
                    currentState.setAssigneeChangeId(lastAssigneeChangeId);
                }
                lastAssigneeChangeId = currentState.getId();
                // The fill range is lastIndex+1 up to, but not including, the current index. For
                // the first boundary, adding 1 also includes the current index, so indexes 0
                // through stateIndex all get the negated id. In effect, non-boundary states point
                // negatively at the oldest state of their run, and each later boundary points
                // positively at the boundary found before it.
                for (j = lastAssigneeChangeIndex + 1; j < stateIndex + (lastAssigneeChangeIndex == -1 ? 1 : 0); ++j) {
                    states.get(j).setAssigneeChangeId(-lastAssigneeChangeId);
                }
                lastAssigneeChangeIndex = stateIndex;
            }

            // Re: priority
            if (nextState == null || currentState.getPriority() != nextState.getPriority()) {
                if (lastPriorityChangeId != -1) {
                    currentState.setPriorityChangeId(lastPriorityChangeId);
                }
                lastPriorityChangeId = currentState.getId();
                for (j = lastPriorityChangeIndex + 1; j < stateIndex + (lastPriorityChangeIndex == -1 ? 1 : 0); ++j) {
                    states.get(j).setPriorityChangeId(-lastPriorityChangeId);
                }
                lastPriorityChangeIndex = stateIndex;
            }

            // Re: resolution
            if (nextState == null || currentState.getResolution() != nextState.getResolution()) {
                if (lastResolutionChangeId != -1) {
                    currentState.setResolutionChangeId(lastResolutionChangeId);
                }
                lastResolutionChangeId = currentState.getId();
                for (j = lastResolutionChangeIndex + 1; j < stateIndex + (lastResolutionChangeIndex == -1 ? 1 : 0); ++j) {
                    states.get(j).setResolutionChangeId(-lastResolutionChangeId);
                }
                lastResolutionChangeIndex = stateIndex;
            }

            // Re: status
            if (nextState == null || currentState.getStatus() != nextState.getStatus()) {
                if (lastStatusChangeId != -1) {
                    currentState.setStatusChangeId(lastStatusChangeId);
                }
                lastStatusChangeId = currentState.getId();
                for (j = lastStatusChangeIndex + 1; j < stateIndex + (lastStatusChangeIndex == -1 ? 1 : 0); ++j) {
                    states.get(j).setStatusChangeId(-lastStatusChangeId);
                }
                lastStatusChangeIndex = stateIndex;
            }

            // Re: issue type
            if (nextState == null || currentState.getIssueType() != nextState.getIssueType()) {
                if (lastIssueTypeChangeId != -1) {
                    currentState.setIssueTypeChangeId(lastIssueTypeChangeId);
                }
                lastIssueTypeChangeId = currentState.getId();
                for (j = lastIssueTypeChangeIndex + 1; j < stateIndex + (lastIssueTypeChangeIndex == -1 ? 1 : 0); ++j) {
                    states.get(j).setIssueTypeChangeId(-lastIssueTypeChangeId);
                }
                lastIssueTypeChangeIndex = stateIndex;
            }

            // Re: estimate
            if (nextState == null || !AppUtil.nullPermittingEquals(currentState.getTimeEstimate(), nextState.getTimeEstimate())) {
                if (lastTimeEstimateChangeId != -1) {
                    currentState.setTimeEstimateChangeId(lastTimeEstimateChangeId);
                }
                lastTimeEstimateChangeId = currentState.getId();
                for (j = lastTimeEstimateChangeIndex + 1; j < stateIndex + (lastTimeEstimateChangeIndex == -1 ? 1 : 0); ++j) {
                    states.get(j).setTimeEstimateChangeId(-lastTimeEstimateChangeId);
                }
                lastTimeEstimateChangeIndex = stateIndex;
            }

            // Re: original estimate
            if (nextState == null || !AppUtil.nullPermittingEquals(currentState.getTimeOriginalEstimate(), nextState.getTimeOriginalEstimate())) {
                if (lastTimeOriginalEstimateChangeId != -1) {
                    currentState.setTimeOriginalEstimateChangeId(lastTimeOriginalEstimateChangeId);
                }
                lastTimeOriginalEstimateChangeId = currentState.getId();
                for (j = lastTimeOriginalEstimateChangeIndex + 1; j < stateIndex + (lastTimeOriginalEstimateChangeIndex == -1 ? 1 : 0); ++j) {
                    states.get(j).setTimeOriginalEstimateChangeId(-lastTimeOriginalEstimateChangeId);
                }
                lastTimeOriginalEstimateChangeIndex = stateIndex;
            }

            // Re: time spent
            if (nextState == null || !AppUtil.nullPermittingEquals(currentState.getTimeSpent(), nextState.getTimeSpent())) {
                if (lastTimeSpentChangeId != -1) {
                    currentState.setTimeSpentChangeId(lastTimeSpentChangeId);
                }
                lastTimeSpentChangeId = currentState.getId();
                for (j = lastTimeSpentChangeIndex + 1; j < stateIndex + (lastTimeSpentChangeIndex == -1 ? 1 : 0); ++j) {
                    states.get(j).setTimeSpentChangeId(-lastTimeSpentChangeId);
                }
                lastTimeSpentChangeIndex = stateIndex;
            }

            /*
             * Custom fields. The logic is a little bit more convoluted because
             * a custom field can hold multiple values, which are compared as a whole
             * and tracked per custom field name.
             */
            Profiler.startSection("indexer", "writeStates:calculateCustomFields");
            // Only field names present on the current state are visited, so a field missing from
            // this state gets no comparison or change id in this pass. CustomFieldKey.sameKeys
            // compares the whole value collections of this state and the older one.
            for (String customFieldName : currentState.getCustomFieldNames()) {
                Long lastCustomFieldChangeId = lastCustomFieldChanges.get(customFieldName);
                if (lastCustomFieldChangeId == null) {
                    lastCustomFieldChangeId = -1L;
                }
                if (nextState == null || !CustomFieldKey.sameKeys(
                        currentState.getCustomFieldValues(customFieldName),
                        nextState.getCustomFieldValues(customFieldName)
                    ))
                {
                    if (lastCustomFieldChangeId != -1) {
                        currentState.setCustomFieldChangeId(customFieldName, lastCustomFieldChangeId);
                    }
                    lastCustomFieldChangeId = currentState.getId();
                    lastCustomFieldChanges.put(customFieldName, lastCustomFieldChangeId);
                    // The index map is read only once a boundary has been found. It is updated
                    // after the backfill, so the next boundary for this field starts filling just
                    // past the current index.
                    Integer lastCustomFieldChangeIndex = lastCustomFieldChangeIndexes.get(customFieldName);
                    if (lastCustomFieldChangeIndex == null ) {
                        lastCustomFieldChangeIndex = -1;
                    }
                    for (j = lastCustomFieldChangeIndex + 1; j < stateIndex + (lastCustomFieldChangeIndex == -1 ? 1 : 0); ++j) {
                        states.get(j).setCustomFieldChangeId(customFieldName, -lastCustomFieldChangeId);
                    }
                    lastCustomFieldChangeIndexes.put(customFieldName, stateIndex);
                }
            }
            Profiler.endSection("indexer", "writeStates:calculateCustomFields");

        }
        Profiler.endSection("indexer", "writeStates:calculateStateList");

        Profiler.startSection("indexer", "writeStates:write");
        // Both writers are opened before the loop and finished in finally. Rows already added are
        // executed and the custom field batch is closed even if writing a later state throws.
        IssueStateTable.StateBatch indexWriter = artStateTables.getIssueStateTable().beginBatch(connection);
        IssueStateCustomFieldTable.BatchStatement jobBatch = artStateTables.getIssueStateCustomFieldTable().createBatch(connection);

        try {
            for (IssueState state : states) {
                Profiler.startSection("indexer", "writeStates:writeArtState");
                artStateTables.getIssueStateTable().addState(indexWriter, state);
                Profiler.endSection("indexer", "writeStates:writeArtState");

                Profiler.startSection("indexer", "writeStates:writeArtStateCf");
                // Each state's custom field rows use the same connection and batch as the state
                // rows, plus the id and data tables of the schema. isIncremental is passed on
                // unchanged.
                artStateTables.getIssueStateCustomFieldTable().recordCustomFields(
                        connection,
                        jobBatch,
                        artStateTables.getCustomFieldIdTable(),
                        artStateTables.getCustomFieldDataTable(),
                        state,
                        isIncremental
                    );
                Profiler.endSection("indexer", "writeStates:writeArtStateCf");
            }
        } finally {
            Profiler.startSection("indexer", "writeStates:finishWrite");
            artStateTables.getIssueStateTable().executeBatch(indexWriter);
            artStateTables.getIssueStateCustomFieldTable().closeBatch(jobBatch);
            Profiler.endSection("indexer", "writeStates:finishWrite");
        }
        Profiler.endSection("indexer", "writeStates:write");
        Profiler.endSection("indexer", "writeStates");
    }

    /**
     * Generates the history table for a single issue based on the changegroup data.
     * This function begins with the state reached by the issue at the current time, which is passed in as state.
     * It then works backward from that state, applying each changegroup and noting each change to the issue
     * along the way. Each change is then added to a list of IssueState instances.
     * Once a starting state (oldest in time) is calculated, the entire list is then iterated forwards again to
     *     link together the linked list of state changes in both directions (for when were things changed?
     *     vs. what led to this value?).
     */
    @SneakyThrows
    private void createHistoryForIssue(PooledConnection connection, long issueId, Set<Long> issueIdsSet, boolean incremental, IssueState state, Timestamp now, Issue issue) {
        // Declared outside the try so the finally block can close them on every path, including
        // when the query was never reached.
        PreparedStatement psChangegroup = null;
        ResultSet rsChangegroup = null;

        Profiler.startSection("indexer", "createHistoryForIssue");
        try {
            // begin the batch insert
            artStateTables.getStateMapTable().prepareInsert(connection);
            // Only incremental calls delete old rows first. A full run works on tables that
            // runIndex has just created.
            if (incremental) {
                try {
                    deleteIssueHistory(connection, issueId);
                } catch (Exception spe) {
                    // log errors here, just for information, but note that we will not halt processing for an issue that we can't clear out the old history for.
                    log.error("Could not remove previous issue history for issue=" + issueId, spe);
                }
            }

            // Filled newest first: the first element added is the issue's present state and the
            // last is the oldest state reached.
            List<IssueState> states = new ArrayList<IssueState>();

            // Now that we have a basic state set up, we'll need to load up on our custom field state information
            // before we can do anything else.
            customFieldStates.addCustomFields(state,
                    customFieldTrackerManager.getCustomFieldsToTrackForIndexing(),
                    issue);

            // Fetch the newly generated key of the top row in artstate, so we have a good "next state" to start with
            state.setId(
                    artStateTables.getIssueStateTable().getMaxId(connection)
                );

            // Fetch all change groups for this issue in descending order.
            // We will apply each of these to the current state in reverse order,
            // in order to rebuild our state history and see what the state was at the time of creation.
            Profiler.startSection("indexer", "createHistoryForIssue:fetchChangegroups");
            // Ordering by created and then id, both descending, keeps changegroups with equal
            // timestamps in a fixed order, so stepping back through them is repeatable.
            psChangegroup = connection.prepareStatement("SELECT id, created FROM [changegroup] WHERE issueid=? ORDER BY created DESC,id DESC");
            psChangegroup.setLong(1, issueId);
            rsChangegroup = psChangegroup.executeQuery();
            Profiler.endSection("indexer", "createHistoryForIssue:fetchChangegroups");

            Profiler.startSection("indexer", "createHistoryForIssue:processChangegroups");

            // Timestamp of the previous recorded change, null until the first effective
            // changegroup. It becomes the created value of the next older state stamped.
            Timestamp prevChange = null;

            // we also have a daily state recorder; it records each state on the date of its change,
            // to maintain by-day history.
            DailyStateRecorder dailyStateRecorder = new DailyStateRecorder(artStateTables.getStateMapTable(), issueId);

            // Every changegroup id read is added, including those whose items changed nothing, and
            // the whole set is recorded as processed below.
            Set<Long> changedChangegroups = new HashSet<Long>();

            while (rsChangegroup.next()) {
                // nextState is a new IssueState built from state and given its own id. After
                // applyChangeItems it holds the issue as it was before this changegroup.
                IssueState nextState = new IssueState(state, true);

                nextState.setId(
                        artStateTables.getIssueStateTable().getMaxId(connection)
                    );

                long changegroup = rsChangegroup.getLong(1);

                // Apply the changes in this changegroup, and see if anything was changed.
                nextState.setChanged(false);
                // The setChanged(false) just before this call lets getChanged below report whether
                // this changegroup touched any tracked value.
                ChangeItemApplier.applyChangeItems(connection,
                        changegroup, nextState, false, null, null,
                        customFieldTrackerManager.getCustomFieldMappingForIndexing(),
                        customFieldTrackerManager.getCustomFieldTranslatedToCanonicalNameMapping());

                changedChangegroups.add(changegroup);

                // if we made some changes to the issue...
                if (nextState.getChanged()) {
                    // record the dirty states
                    if (nextState.getValuesChanged()) {
                        // dirtyStates counts every changegroup that changed something;
                        // dirtyCustomFieldStates only those where getValuesChanged held as well.
                        dirtyCustomFieldStates ++;
                    }
                    ++dirtyStates;

                    // get the timestamp of this change and store it
                    Timestamp currentChange = rsChangegroup.getTimestamp(2);
                    // The same column is read twice: as a Timestamp for the state's time bounds
                    // and as a java.sql.Date for the by-day record.
                    java.sql.Date currentChangeDate = rsChangegroup.getDate(2);

                    // Save the current state as a state change
                    state.setEntered(currentChange);
                    // The newer state is stamped with the time of this change and with the time of
                    // the change after it. For the issue's present state that second value is
                    // still null.
                    state.setCreated(prevChange);

                    // (prevChange and currentChange will swap timestamp order, because we're updating in descending order.)
                    prevChange = currentChange;

                    states.add(new IssueState(state));

                    // also record the state on the date of this change
                    dailyStateRecorder.recordNewStateOnDate(connection, state.getId(), currentChangeDate);
                }

                // A changegroup with no effect still replaces state with its nextState, but
                // records no row or daily entry. Only its id reaches the processed set.
                state = nextState;
            }
            Profiler.endSection("indexer", "createHistoryForIssue:processChangegroups");

            Profiler.startSection("indexer", "createHistoryForIssue:writeArtStateProcessed");
            // record that this issue has been processed, and keep track of the changegroups (for future incremental updates)
            artStateTables.getProcessedChangegroupTable().recordProcessed(connection, issueId, changedChangegroups);
            Profiler.endSection("indexer", "createHistoryForIssue:writeArtStateProcessed");

            // if the caller passed in a set, add the processed changegroup ids to it
            if (issueIdsSet != null) {
                issueIdsSet.addAll(changedChangegroups);
            }

            // Record the remaining state, which is the oldest one reached
            state.setEntered(now);
            // After the loop, state is the oldest state. Its entered value is the now parameter,
            // which both callers fill with the issue's creation date, or the current time if none
            // was loaded. Its created value is the oldest effective change's timestamp, or null if
            // no changegroup changed anything.
            state.setCreated(prevChange);

            states.add(new IssueState(state));

            // record the state on its date as well
            dailyStateRecorder.recordNewStateOnDate(connection, state.getId(), state.getEntered());

            // Linking and writing wait until the whole walk is done, because the linking pass
            // needs the complete newest-first list.
            writeStates(connection, states, incremental);
        } catch (SQLException sqle) {
            // Every failure leaves as a HistoryCalculatorException. @SneakyThrows lets checked
            // exceptions pass without a throws clause, and runIndex counts each one as a single
            // failed issue.
            throw new HistoryCalculatorException("Got SQL exception writing issue history", sqle);
        } catch (Exception spe) {
            throw new HistoryCalculatorException("Got general exception writing issue history", spe);
        } finally {
            try {
                // commit any pending insert data
                artStateTables.getStateMapTable().endBatch();
            } catch (Exception e) {
                // catch and consume any errors when finishing the batch; particularly important
                // if we're in the middle of an exception from the insert actually running
                log.error("Got SQL exception terminating batch write: " + e);
            }
            // Closed after endBatch. Both helpers are also reached when the statement was never
            // prepared and the variables are still null.
            AppUtil.optionallyCloseResultSetEatExceptions(rsChangegroup);
            AppUtil.optionallyCloseStatementEatExceptions(psChangegroup);
            Profiler.endSection("indexer", "createHistoryForIssue");
        }
    }

    /**
     * Log progress, if needed
     *
     * @return whether the progress was logged or not
     */
    private boolean logProgress(PooledConnection connection, long startTime, long currentProgress, long totalCount, int errorCount, boolean forceLog) {
        // Logs only at multiples of 100 unless forceLog is set. A progress of 0 also passes this
        // test. Example: 250 issues with forceLog false returns false at once, while 300 logs.
        // Each logged call also commits the connection, and runIndex reacts to the true result by
        // opening a fresh connection.
        if (currentProgress % 100 != 0 && !forceLog) {
            return false;
        }
        // Double arithmetic, so a total of 0 gives NaN or Infinity in the text rather than an
        // exception. Example: 250 of 1000 gives 25.0.
        double percentage = (double) currentProgress / totalCount * 100.0d;
        if (this.progressReporter != null) {
            this.progressReporter.putEvent(new HistoryTableProgressEvent(true, percentage, currentProgress, totalCount, errorCount));
        }

        String errors = "";
        if (errorCount > 0) {
            errors = " (# errors=" + errorCount + ")";
        }

        // print runtime stats
        long rawElapsed = new Date().getTime() - startTime;
        // Example: 1,000 issues after 50,000 ms gives 1000 / 50.0 = 20.00 issues/sec. Zero elapsed
        // time yields Infinity or NaN rather than an exception.
        String naturalOverall = String.format("overall %3.2f issues/sec", currentProgress / (rawElapsed / 1000.0d));
        // print instantaneous runtime estimates every five hundred issues
        String naturalInstantaneous = "";
        // Only at multiples of 500 is the rate since the last checkpoint computed and the
        // checkpoint advanced. The first such call has no earlier checkpoint and prints no
        // instantaneous rate. Example: checkpoints at 500 and 1000, 25 s apart, give 500 / 25.0 =
        // 20.00.
        if (currentProgress % 500 == 0) {
            Date now = new Date();
            if (lastProgressDate != null) {
                long issues = currentProgress - lastProgressCount;
                long elapsedSinceLastItems = now.getTime() - lastProgressDate.getTime();
                naturalInstantaneous = String.format(", instantaneous %3.2f issues/sec", issues / (elapsedSinceLastItems / 1000.0d));
            }
            lastProgressCount = currentProgress;
            lastProgressDate = now;
        }

        log.info("Indexed " + currentProgress + " of " + totalCount + " issues" +
                " (" + String.format("%02.1f", percentage) + "% complete, " + naturalOverall + naturalInstantaneous + ")" + errors);

        // commit what we have so far
        connection.commit();

        return true;
    }

    // This is the entry point for generating issue history, either for all issues or incrementally.
    @SneakyThrows
    public void runIndex(Boolean incremental, List<HistoryCalculatorMessage> messages) throws HistoryCalculatorException {
        // The profiler context and both dirty counters are reset at the start, so the debug
        // summary covers only this run.
        Profiler.resetContext("indexer");
        dirtyCustomFieldStates = 0;
        dirtyStates = 0;

        cachedValuesConfigManager.resetAllNodeCaches();

        // The environment banner and the outer profiler section are produced only under debug
        // logging. The matching endSection in finally checks the same condition.
        if (log.isDebugEnabled()) {
            Profiler.log("*******************************************************************************************");
            Profiler.log("****** Begin Dataplane Indexing" + (incremental ? " (INCREMENTAL)" : ""));
            Profiler.log("*******************************************************************************************");
            Profiler.log("** Jira Version: " + this.appUtil.getJiraVersion());
            Profiler.log("** Jira Build Number: " + this.appUtil.getJiraBuildNumber());
            Profiler.log("** Jira Application Server: " + this.systemInfoUtils.getAppServer());
            Profiler.log("** Jira Database Type: " + this.connectionFactory.getDatabaseServerName() + " v" + this.connectionFactory.getDatabaseServerVersionMajor() + "." + this.connectionFactory.getDatabaseServerVersionMinor());
            Profiler.log("** Dataplane version: " + VersionInfo.getVersionString());
            Map<String, String> usage = new ExtendedSystemInfoUtilsImpl(ComponentAccessor.getJiraAuthenticationContext().getI18nHelper()).getUsageStats();
            for (Map.Entry<String, String> entry : usage.entrySet()) {
                Profiler.log("** Jira Usage - " + entry.getKey() + ": " + entry.getValue());
            }

            I18nKey licenseError = licenseManager.getLicenseError();
            if (licenseError != null) {
                Profiler.log("Dataplane license warning: " + i18nResolver.getText(licenseError.getKey()));
            }

            List<ApplicationMessage> warnings = connectionFactory.getDatabaseServerWarnings();
            if (warnings != null) {
                for (ApplicationMessage warning : warnings) {
                    Profiler.log("Dataplane database warning: " + warning.getTitle() + ": " + warning.getBody());
                }
            }

            Profiler.startSection("indexer", "generateHistoryTablesInsideManualCommitBlock");
        }

        // Declared outside the try so finally can release and close them. connection is replaced
        // several times during the run, and finally uses whichever one is current.
        PooledConnection connection = null;
        PreparedStatement ps = null;
        ResultSet rows = null;

        // startTime marks the day the run is working in and advances when a daily extension runs.
        // monthStartDay holds its day of the month, which is compared with the clock after each
        // issue.
        Calendar startTime = new GregorianCalendar();
        int monthStartDay = startTime.get(Calendar.DATE);

        int failures = 0;
        long issueCount = 0;

        // Wall-clock start in milliseconds, used for the progress rates and the final elapsed
        // time.
        long startTimeLong = new Date().getTime();

        // A full run clears the processed-issue list here and again in finally.
        if (!incremental) {
            this.historyCalculatorManager.clearProcessedIssueList();
        }

        try {
            connection = connectionFactory.getDefaultConnection();
            // With autocommit off, work is committed at progress checkpoints, after table creation
            // and in finally.
            connection.setAutoCommit(false);
            connection.onAcquire();

            if (!incremental) {
                Profiler.startSection("indexer", "generateHistoryTablesInsideManualCommitBlock:creatingTables");
                // A full run recreates the tables and commits an ERROR status before any issue is
                // handled. If the run stops early, that status stays stored, because only the end
                // of the try sets OK.
                artStateTables.createAll(connection);
                Profiler.endSection("indexer", "generateHistoryTablesInsideManualCommitBlock:creatingTables");
                // Mark the indexer as being in an error state until the indexing has completed
                this.artStateTables.getArtStateStore().setIndexerStatus(connection, PersistedIndexerStatus.ERROR);
                connection.commit();
            }

            // list the issues to be processed
            String issueQuery;
            // The incremental query is an anti-join that picks issues with no artstatemap row.
            // Issues that already have rows are not listed, so their history is not rebuilt by
            // this path.
            if (incremental) {
                // all issues without state rows
                issueQuery =  "SELECT JI.id FROM [jiraissue] JI LEFT JOIN [artstatemap] ASM ON ASM.issueid=JI.id WHERE ASM.issueid IS NULL";
            } else {
                // all issues
                issueQuery =  "SELECT id FROM [jiraissue]";
            }

            Profiler.startSection("indexer", "generateHistoryTablesInsideManualCommitBlock:prepareListOfIssues");
            try {
                ps = connection.prepareStatement(issueQuery);
                rows = ps.executeQuery();
            } finally {
                Profiler.endSection("indexer", "generateHistoryTablesInsideManualCommitBlock:prepareListOfIssues");
            }

            List<Long> allIssues = new ArrayList<Long>();
            while (rows.next()) {
                allIssues.add(rows.getLong(1));
            }

            // Closed and nulled right away, so the finally block finds null and does not close
            // them again.
            AppUtil.optionallyCloseResultSetEatExceptions(rows);
            rows = null;
            AppUtil.optionallyCloseStatementEatExceptions(ps);
            ps = null;

            int totalIssueCount = allIssues.size();
            Profiler.log("** Dataplane will index " + totalIssueCount + " issues");
            Profiler.log("**");

            // depending on whether this is incremental or complete, prep the appropriate logging string
            log.info("Performing " +  (incremental ? "an incremental" : "a full") + " index. Found " + totalIssueCount + " issues to process.");

            // calculate before-start-time
            long longStartTime = new Date().getTime();

            // Chunks of 100 let states and Issue objects be loaded in bulk, one query set per
            // chunk.
            List<List<Long>> allIssuesList = AppUtil.partitionList(allIssues, 100);

            for (List<Long> oneHundredIssues : allIssuesList) {
                Map<Long, Timestamp> issueCreateDates = new HashMap<Long, Timestamp>();
                Map<Long, Exception> issueExceptions = new HashMap<Long, Exception>();

                // processing partial states first
                Map<Long, IssueState> states = this.customFieldStates.loadIssueStates(connection, oneHundredIssues, issueCreateDates, issueExceptions);

                // For performance reasons, we will bulk fetch the issue objects for all issues in this subset.
                Map<Long, Issue> issues = new HashMap<Long, Issue>();
                // An issue missing from the bulk result has no map entry and fails below with
                // IssueDoesNotExistException.
                for (Issue issue : this.issueManager.getIssueObjects(oneHundredIssues))
                {
                    issues.put(issue.getId(), issue);
                }

                // Both checks run before each issue. Returning still passes through finally, which
                // commits and adds the result messages, but skips the final last-processed date
                // and OK status.
                for (long issueId : oneHundredIssues) {
                    // check to see if we should end the run because the user chose to end the run in the progress
                    // reporter before starting to process this issue
                    if (this.historyCalculatorManager.getStopHistoryCalculatorTask()) {
                        log.info("History calculator task aborted by user request");
                        return;
                    }
                    // check to see if we are still the master; if not, halt indexing
                    if (!electionManager.isMaster()) {
                        log.error("Aborted indexing because we are no longer the master");
                        return;
                    }

                    try {

                        // Load errors recorded per issue by loadIssueStates are rethrown here, so
                        // they are counted like any other failure.
                        Exception preLoadException = issueExceptions.get(issueId);
                        if (preLoadException != null) {
                            throw preLoadException;
                        }

                        IssueState state = states.get(issueId);
                        Issue issue = issues.get(issueId);

                        // If the issue cannot be found, fail this issue (it may have just been deleted)
                        if (state == null || issue == null) {
                            throw new IssueDoesNotExistException(issueId);
                        }

                        // A missing creation date falls back to the current time. This value
                        // becomes the entered time of the issue's oldest state.
                        Timestamp createDate = issueCreateDates.get(issueId);
                        if (createDate == null) {
                            createDate = new Timestamp ((new Date()).getTime());
                        }

                        // The issue is marked processed and counted before its history is built,
                        // so an issue that then fails is still included in issueCount.
                        this.historyCalculatorManager.addProcessedIssue(issueId);

                        issueCount++;

                        createHistoryForIssue(connection, issueId, null, incremental, state, createDate, issue);
                    } catch (Exception ce) {
                        // log the failure and continue with the next issue
                        log.error("Exception while indexing issue " + issueId, ce);
                        // Failures are tolerated until the count reaches 999, and then the run
                        // aborts. The outer HistoryCalculatorException catch adds one more failure
                        // before rethrowing, and the OK status is never written.
                        failures++;
                        if (failures >= 999) {
                            // limit on the number of errors we will swallow before aborting the run
                            throw new HistoryCalculatorException("Received more than 1000 exceptions when calculating issue history; run aborted. See logs for full details.", ce);
                        }

                        // always log the progress after a failure
                        logProgress(connection, startTimeLong, issueCount, totalIssueCount, failures, true);

                        // continue skips the day-change check for this issue. The check runs again
                        // after the next issue that succeeds.
                        continue;
                    }

                    // Only the day of the month is compared. A difference forces a progress log,
                    // with its commit, and starts the daily extension below.
                    Calendar now = new GregorianCalendar();
                    boolean needExecuteExtendHistoryTable = false;
                    // when the day has changed, we'll extend the history table to match
                    if (monthStartDay != now.get(Calendar.DATE)) {
                        needExecuteExtendHistoryTable = true;
                    }

                    // reset the connection whenever progress was logged (and committed)
                    if (logProgress(connection, startTimeLong, issueCount, totalIssueCount, failures, needExecuteExtendHistoryTable)) {
                        // A logged checkpoint has already committed, so the old connection is
                        // closed and a new one is opened in manual-commit mode.
                        connection.setAutoCommit(true);
                        AppUtil.optionallyCloseConnectionEatExceptions(connection);
                        connection = null;

                        connection = connectionFactory.getDefaultConnection();
                        connection.setAutoCommit(false);
                    }

                    if (needExecuteExtendHistoryTable) {
                        Profiler.startSection("indexer", "generateHistoryTablesInsideManualCommitBlock:extendingHistoryTable");
                        log.debug("Pausing the history calculator run to extend history table");

                        // store the date of the run so far, before the history table is extended
                        artStateTables.getArtStateStore().setLastProcessedDate(connection, startTime);
                        // startTime still holds the earlier day when it is stored, before the
                        // extension runs. The manager's cached copy of the date is then reset.
                        this.historyCalculatorManager.resetCachedLastProcessedDate();

                        // release the connection while the extension task runs
                        connection.setAutoCommit(true);
                        // Under JDBC, switching autocommit back on commits the open transaction,
                        // so the stored date persists before the connection is closed. The
                        // extension task is handed the factory, not this connection.
                        AppUtil.optionallyCloseConnectionEatExceptions(connection);
                        connection = null;

                        // we'll extend the history table
                        this.historyCalculatorManager.runDailyExtensionTaskFromHistoryCalculator(
                                this.connectionFactory,
                                this.progressReporter);

                        connection = connectionFactory.getDefaultConnection();
                        connection.setAutoCommit(false);

                        // remember the new day
                        monthStartDay = now.get(Calendar.DATE);
                        startTime = now;

                        log.debug("Resuming the history calculator run after completion of history table extension");
                        Profiler.endSection("indexer", "generateHistoryTablesInsideManualCommitBlock:extendingHistoryTable");
                    }
                }
            }

            // record the date of the last canonical run
            this.artStateTables.getArtStateStore().setLastProcessedDate(connection, new GregorianCalendar());
            // Reached only when every chunk finished without a return or abort. The last-processed
            // date and the OK status set here are committed in finally.
            this.historyCalculatorManager.resetCachedLastProcessedDate();
            // Mark the indexer state as good
            this.artStateTables.getArtStateStore().setIndexerStatus(connection, PersistedIndexerStatus.OK);
        } catch (SQLException sqe) {
            // Each outer catch adds one failure, which makes finally add the partial-errors
            // message. Exceptions are wrapped unless they are already HistoryCalculatorException.
            failures ++;
            throw new HistoryCalculatorException("Error in finding issue list for index", sqe);
        } catch (HistoryCalculatorException e) {
            failures ++;
            throw e;
        } catch (Exception e) {
            failures ++;
            throw new HistoryCalculatorException("Got runtime exception generating issue index", e);
        } finally {
            if (connection != null) {
                // Pairs with the onAcquire call made on the first connection.
                connection.onRelease();
            }

            AppUtil.optionallyCloseResultSetEatExceptions(rows);
            AppUtil.optionallyCloseStatementEatExceptions(ps);

            // Row counts are read on the current connection before the final commit and are
            // printed only under debug logging. With no connection, each count is 0.
            long stateTableCount = connection != null ? this.artStateTables.getIssueStateTable().count(connection) : 0;
            long mapTableCount = connection != null ? this.artStateTables.getStateMapTable().count(connection) : 0;
            long customFieldTableCount = connection != null ? this.artStateTables.getIssueStateCustomFieldTable().count(connection) : 0;
            long customFieldDataTableCount = connection != null ? this.artStateTables.getCustomFieldDataTable().count(connection) : 0;
            long customFieldIdTableCount = connection != null ? this.artStateTables.getCustomFieldIdTable().count(connection) : 0;
            long processedTableCount = connection != null ? this.artStateTables.getProcessedChangegroupTable().count(connection) : 0;
            try {
                // commit may throw SQLException without declaring it
                if (false) {
                    // Java rejects catching a checked exception that the try block cannot throw.
                    // This unreachable throw makes the SQLException catch below legal.
                    throw (SQLException) null;
                }
                if (connection != null) {
                    // Commits whatever followed the last checkpoint, including the final status
                    // when the try completed.
                    connection.commit();
                    connection.setAutoCommitQuietly(true);
                }
            } catch (SQLException sqe) {
                log.error("Could not commit final Dataplane index data", sqe);
            }

            if (connection != null) {
                Profiler.startSection("indexer", "generateHistoryTablesInsideManualCommitBlock:analyzeTables");
                log.debug("Performing database statistics analysis of indexer tables");
                // Runs after the commit, with autocommit back on, and only when a connection is
                // still held.
                this.artStateTables.analyzeTables(connection);
                Profiler.endSection("indexer", "generateHistoryTablesInsideManualCommitBlock:analyzeTables");
            }

            AppUtil.optionallyCloseConnectionEatExceptions(connection);

            // Cleared again so a full run leaves no processed-issue entries behind, whether it
            // finished or aborted.
            if (!incremental) {
                this.historyCalculatorManager.clearProcessedIssueList();
            }

            // Example: 3,725 seconds gives 1 hour, 2 minutes and 5 seconds in the finished
            // message.
            long elapsedSeconds = (new Date().getTime() - startTimeLong) / 1000;

            // Because this is the finally block, the partial-errors and finished messages are
            // added even when the run aborted or returned early. The partial-errors message comes
            // first.
            if (failures > 0) {
                messages.add(new HistoryCalculatorMessage(true,
                        new I18nKey("com.syverix.dataplane.indexer.builtWithPartialErrors"),
                        failures));
            }

            messages.add(new HistoryCalculatorMessage(
                    false,
                    new I18nKey("com.syverix.dataplane.indexer.finishedBuild"),
                    issueCount, (elapsedSeconds / 3600), (elapsedSeconds % 3600) / 60, (elapsedSeconds % 60), new Date()
            ));

            if (log.isDebugEnabled()) {
                Profiler.endSection("indexer", "generateHistoryTablesInsideManualCommitBlock");

                Profiler.log("** After indexer run complete, row counts are:");
                Profiler.log(String.format("**     Processed issues          = %10d", issueCount));
                Profiler.log(String.format("**     Number of errors          = %10d", failures));
                Profiler.log(String.format("**     Total dirty states        = %10d", dirtyStates));
                Profiler.log(String.format("**     Dirty customfield states  = %10d", dirtyCustomFieldStates));
                Profiler.log(String.format("**     Rows in artstate          = %10d", stateTableCount));
                Profiler.log(String.format("**     Rows in artstatemap       = %10d", mapTableCount));
                Profiler.log(String.format("**     Rows in artstatecf        = %10d", customFieldTableCount));
                Profiler.log(String.format("**     Rows in artstatecfdata    = %10d", customFieldDataTableCount));
                Profiler.log(String.format("**     Rows in artstatecfid      = %10d", customFieldIdTableCount));
                Profiler.log(String.format("**     Rows in artstateprocessed = %10d", processedTableCount));
                Profiler.log("**");

                Profiler.log("*******************************************************************************************");
                Profiler.log("****** End Dataplane Indexing");
                Profiler.log("*******************************************************************************************");

                // dump only the indexer's profiler section
                Profiler.dumpProfile("indexer", "Indexer Run", issueCount, false);
            }
        }
    }

    /**
     * Carries an exception out of IssueHistoryCallback, whose accept method declares no checked
     * exceptions. createIssueHistory reads it once the transaction call returns.
     */
    public class ExceptionHolder {
        private Exception exception = null;
        public void setException(Exception newException) {
            this.exception = newException;
        }
        public Exception getException() {
            return this.exception;
        }
    }

    /**
     * Holds the arguments of one createIssueHistory call and builds that single issue's history
     * inside the transaction runner.
     */
    public class IssueHistoryCallback extends ValueConsumer<Object> {

        private PooledConnection connection;
        private long issueId;
        private ExceptionHolder exceptionHolder;
        private Set<Long> issueIds;
        private Boolean incremental;

        public IssueHistoryCallback(PooledConnection newConnection, long newIssueId, ExceptionHolder newExceptionHolder, Set<Long> newIssueIds,
                                    Boolean newIncremental) {
            this.connection = newConnection;
            this.issueId = newIssueId;
            this.exceptionHolder = newExceptionHolder;
            this.issueIds = newIssueIds;
            this.incremental = newIncremental;
        }

        @Override
        public void accept(Object something) {
            try {
                Map<Long, IssueState> states;
                Map<Long, Timestamp> issueCreateDates = new HashMap<Long, Timestamp>();
                Map<Long, Exception> issueExceptions = new HashMap<Long, Exception>();
                try {
                    // processing partial states
                    states = IssueHistoryIndexer.this.customFieldStates.loadIssueStates(connection, Collections.singletonList(issueId), issueCreateDates, issueExceptions);

                    // A load error recorded for this issue is rethrown, so the outer catch stores
                    // it like any other failure.
                    Exception preLoadException = issueExceptions.get(issueId);
                    if (preLoadException != null) {
                        throw preLoadException;
                    }

                    MutableIssue issue = IssueHistoryIndexer.this.issueManager.getIssueObject(issueId);

                    // If the issue cannot be found, fail this issue (it may have just been deleted)
                    if (states.size() != 1 || issue == null) {
                        // Only one id was requested, so a size other than 1 means the state is
                        // missing, just as a null issue does.
                        throw new IssueDoesNotExistException(issueId);
                    }

                    Timestamp createDate = issueCreateDates.get(issueId);
                    if (createDate == null) {
                        createDate = new Timestamp ((new Date()).getTime());
                    }

                    // Uses the incremental flag given at construction. createIssueHistory always
                    // passes true, so the issue's old rows are deleted before the rebuild.
                    createHistoryForIssue(connection, issueId, issueIds, incremental, states.get(issueId), createDate, issue);
                } catch (SQLException sqle) {
                    throw new HistoryCalculatorException("Error in finding issue list", sqle);
                }
            }
            catch (Exception ex) {
                // Every exception, including the wrapped SQL error, is stored rather than thrown,
                // so accept returns normally to the transaction runner.
                this.exceptionHolder.setException(ex);
            }
        }
    }

    // calculates the history of a single issue inside a transaction
    @SneakyThrows
    public void createIssueHistory(PooledConnection connection, long issueId, Set<Long> issueIds) throws IssueDoesNotExistException
    {
        log.debug("Creating history for issue " + issueId + " inside transaction");
        ExceptionHolder exceptionHolder = new ExceptionHolder();
        // All the work happens in the callback. Any failure comes back only through
        // exceptionHolder, which is read after runInTransaction returns.
        TransactionRunner.runInTransaction(
                connection.getConnection(),
                null,
                new IssueHistoryCallback(connection, issueId, exceptionHolder, issueIds, true)
        );
        Exception e = exceptionHolder.getException();
        if (e != null) {
            // HistoryCalculatorException and IssueDoesNotExistException are rethrown as they are.
            // Any other exception becomes a HistoryCalculatorException whose message is the
            // printable stack trace.
            if (e instanceof HistoryCalculatorException) {
                throw (HistoryCalculatorException) e;
            } else if (e instanceof IssueDoesNotExistException) {
                throw (IssueDoesNotExistException) e;
            }
            throw new HistoryCalculatorException(AppUtil.getPrintableStackTrace(e));
        }
    }

    // removes all stored history rows of an issue
    public void deleteIssueHistory(PooledConnection connection, long issueId) throws SQLException {
        // Asks the manager for the schema object again instead of using the one cached at
        // construction. It deletes the issue's rows from the state-map, custom field state, state
        // and processed-changegroup tables, in that order, on the caller's connection and without
        // committing.
        DataplaneSchemaManager artStateTables = this.artStateTablesManager.getArtStateTables();
        artStateTables.getStateMapTable().deleteByIssue(connection, issueId);
        artStateTables.getIssueStateCustomFieldTable().deleteByIssueId(connection, issueId);
        artStateTables.getIssueStateTable().deleteByIssue(connection, issueId);
        artStateTables.getProcessedChangegroupTable().deleteByIssue(connection, issueId);
    }

    public ArsenaleConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
}
