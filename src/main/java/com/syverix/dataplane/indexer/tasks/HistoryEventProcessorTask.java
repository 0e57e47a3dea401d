package com.syverix.dataplane.indexer.tasks;

import com.syverix.dataplane.ChangeItem;
import com.syverix.dataplane.ChangeItemApplier;
import com.syverix.dataplane.DataplaneSchemaManager;
import com.syverix.dataplane.HistoryEvent;
import com.syverix.dataplane.HistoryEventQueue;
import com.syverix.dataplane.IndexerEventQueue;
import com.syverix.dataplane.IssueHistoryIndexer;
import com.syverix.dataplane.IssueState;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.indexer.HistoryCalculatorManager;
import com.syverix.dataplane.indexer.HistoryEventType;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.indexer.IssueDoesNotExistException;
import com.syverix.dataplane.indexer.IssueRebuildRequiredException;
import com.syverix.dataplane.indexer.tables.ArtStateTablesManager;
import com.syverix.dataplane.licensing.AppLicenseManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ShutdownEvent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.sal.api.message.I18nResolver;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class continuously consumes {@link HistoryEvent}s from the {@link HistoryEventQueue} and uses them to calculate
 * the index state for each issue.
 */
public class HistoryEventProcessorTask extends IssueHistoryIndexer {
    /**
     * This task works on postProcessQueue and deferredEventIssueIds only from execute and the
     * methods it calls. Both are plain, unsynchronized collections.
     */
    private static Logger logger = LoggerFactory.getLogger(HistoryEventProcessorTask.class);

    private HistoryEventQueue historyEventQueue;
    private ArsenaleConnectionFactory connectionFactory2;
    private HistoryCalculatorManager historyCalculatorManager2;
    private CustomFieldTrackerManager customFieldTrackerManager2;
    private IndexerManager indexerManager;
    /**
     * Events that could not be applied yet. They are retried in insertion order when no calculator
     * or extension is running.
     */
    private List<HistoryEvent> postProcessQueue;
    private IssueManager issueManager2;
    /**
     * Issues with an event waiting in postProcessQueue. Later events for these issues are deferred
     * too, so they cannot overtake the earlier one.
     */
    private Set<Long> deferredEventIssueIds;
    private ArtStateTablesManager artStateTablesManager2;

    public HistoryEventProcessorTask(final HistoryEventQueue historyEventQueue, final ArsenaleConnectionFactory connectionFactory, final HistoryCalculatorManager historyCalculatorManager,
                                     final CustomFieldTrackerManager customFieldTrackerManager, final CachedValuesConfigManager cachedValuesConfigManager, final IndexerManager indexerManager,
                                     final IssueManager issueManager, final CustomFieldManager customFieldManager, final ArtStateTablesManager artStateTablesManager, final AppUtil appUtil,
                                     final SystemInfoUtils systemInfoUtils, final AppLicenseManager appLicenseManager, final I18nResolver i18nResolver, final ElectionManager electionManager,
                                     final CustomFieldValuePersister customFieldValuePersister) {

        super(connectionFactory, indexerManager.getIndexerEventQueue(), historyCalculatorManager, customFieldTrackerManager,
                cachedValuesConfigManager, issueManager, customFieldManager, artStateTablesManager, appUtil,
                systemInfoUtils, appLicenseManager, i18nResolver, electionManager, customFieldValuePersister);

        this.historyEventQueue = historyEventQueue;
        this.connectionFactory2 = connectionFactory;
        this.historyCalculatorManager2 = historyCalculatorManager;
        this.customFieldTrackerManager2 = customFieldTrackerManager;
        this.indexerManager = indexerManager;
        this.postProcessQueue = new LinkedList<HistoryEvent>();
        this.issueManager2 = issueManager;
        this.deferredEventIssueIds = new HashSet<Long>();
        this.artStateTablesManager2 = artStateTablesManager;
    }

    /**
     * Runs in an infinite loop processing events until this instance is shut down using the
     * {@link #shutdown()} method.
     */
    public void execute() {
        logger.debug("Beginning history event processor execute()");
        // Changelog IDs which have already been processed, so that later events for them can be skipped.
        Set<Long> purgedChangelogIds = new HashSet<Long>();
        // Picks the poll time-out when the postprocess queue may run. True gives 1 second, false
        // gives 10 seconds. After inbound events it is true, so a retry comes 1 second later.
        // After a retry pass that leaves events behind it is false, so the next retry waits 10
        // seconds.
        Boolean postQueueEmpty = true;
        try {
            // This setting ensures that queries through this connection do not time out.
            connectionFactory2.setThreadLocalWaitForever(true);
            for(;;) {
                // A time-out for polling is only used when the postprocess queue is non-empty and the current state
                // permits it to be processed. Otherwise, the queue is polled without a time-out.
                Boolean canPostProcess = !indexerManager.shouldIgnoreAllHistoryEvents() && !indexerManager.isHistoryCalculatorRunning() && !indexerManager.isExtendingHistoryIndex() && postProcessQueue.size() > 0;
                // A null wait makes getEvent block until an event arrives.
                Long wait = null;
                if (canPostProcess) {
                    wait = postQueueEmpty ? 1000L : 10000L; // short wait (1sec) after recent activity, otherwise long wait (10sec)
                }
                HistoryEvent event = historyEventQueue.getEvent(wait);
                // A product-shutdown event also sets the flag, so the check in processEvent agrees
                // with this one.
                if (shutdownRequested || (event != null && event.isProductShutdown())) {
                    shutdownRequested = true;
                    // The inner catch rethrows ShutdownEvent, so this always leaves the loop.
                    throw new ShutdownEvent();
                }
                try {
                    if (event != null) {
                        postQueueEmpty = true;
                        // Loop to process initial event and any which quickly follow it.
                        do {
                            Boolean shouldIgnoreAll = indexerManager.shouldIgnoreAllHistoryEvents();
                            Boolean isCalcRunning = indexerManager.isHistoryCalculatorRunning();
                            Boolean isExtendRunning = indexerManager.isExtendingHistoryIndex();

                            // Tracks changelogIds which have been processed since those ones should be removed from
                            // the postprocess queue if they are still present there.
                            Set<Long> processedChangelogIds = new HashSet<Long>();
                            // This changelog was already applied while handling another event of
                            // the same issue. Its own event is skipped and dropped from the set,
                            // since the set only has to remember it until this event arrives.
                            if (event.getChangelogId() != null && purgedChangelogIds.contains(event.getChangelogId())) {
                                logger.debug("Event with changelog "+event.getChangelogId()+" skipped because it was in the purge list");
                                // Once a purged ID has been found, it can be removed from the set.
                                purgedChangelogIds.remove(event.getChangelogId());
                            }
                            else if (processEvent(indexerManager.getIndexerEventQueue(), event, shouldIgnoreAll, isCalcRunning, isExtendRunning, false, processedChangelogIds, null)) {
                                if (event.getType() == HistoryEventType.EVENT_ISSUE_DELETED) {
                                    // In case the issue was in a previous failed attempt, remove it here.
                                    removeDeferredIssue(event.getIssueId());
                                }
                            } else {
                                // False means the event must wait. It is queued, and its issue is
                                // marked so that later events for the issue follow it.
                                deferEvent(event);
                            }
                            // Changelogs applied as a side effect of this event are removed from
                            // the postprocess queue. They are also remembered so that their own
                            // events are skipped when they arrive.
                            removeProcessedChangelogs(processedChangelogIds);
                            purgedChangelogIds.addAll(processedChangelogIds);
                            if (event.getChangelogId() != null) {
                                // The event's own changelog has now been handled, so it need not be kept for skipping.
                                purgedChangelogIds.remove(event.getChangelogId());
                            }

                            // Resume processing other events which recently occurred, waiting for no more than
                            // 100ms before checking for new work to do.
                            event = historyEventQueue.getEvent(100L);
                        } while( event != null );
                    }
                    else if (indexerManager.shouldIgnoreAllHistoryEvents() || indexerManager.isHistoryCalculatorRunning() || indexerManager.isExtendingHistoryIndex() || postProcessQueue.size() == 0) {
                        // Postprocess queue is empty or we should not attempt to process it right now
                        postQueueEmpty = false; // If we detour via the time-out case, the postQueueEmpty should be false.
                    }
                    else {
                        // Timed out waiting for new inbound events; try processing the postprocess queue
                        processPostProcessQueue();
                        // An empty queue stops canPostProcess from using a time-out. Events still
                        // left give the 10-second wait.
                        postQueueEmpty = postProcessQueue.size() == 0;
                    }
                } catch (ShutdownEvent e) {
                    // This was a shutdown, let it continue to the outer catch block
                    throw e;
                } catch (Exception ex) {
                    // The problem is in processing a single event; just log it and keep going
                    logger.error("Exception while processing event", ex);
                }
            }
        } catch (ShutdownEvent e) {
            logger.debug("HistoryEventProcessorTask shutting down upon request");
            // Acknowledges the queue's shutdown only for a requested stop, not for an unexpected
            // failure.
            historyEventQueue.shutdownComplete();
        } catch (Exception ex) {
            logger.error("HistoryEventProcessorTask terminating with unexpected exception", ex);
        } finally {
            // Always undoes the thread-local setting and signals completion, whatever ended the
            // loop.
            connectionFactory2.setThreadLocalWaitForever(false);
            shutdownComplete();
        }
    }

    private volatile boolean shutdownRequested = false;

    @Override
    public synchronized void shutdown() {
        // Only sets the flag. A thread blocked in getEvent with no time-out notices it when the
        // next event arrives.
        shutdownRequested = true;
    }

    /**
     * Returns true when the event is finished with: applied, discarded, turned into a rebuild, or
     * failed with a logged error. Returns false when it must be deferred. The state flags are
     * snapshots taken by the caller. postprocessIterator is non-null only while walking
     * postProcessQueue.
     */
    @SneakyThrows
    private Boolean processEvent(final IndexerEventQueue indexerEventQueue, final HistoryEvent event, final Boolean shouldIgnoreAll, final Boolean isCalcRunning, final Boolean isExtendRunning, final Boolean isPostprocessing, final Set<Long> processedChangelogIds, final ListIterator<HistoryEvent> postprocessIterator) throws ShutdownEvent {
        logger.debug("Processing"+(isPostprocessing ? " DEFERRED" : "")+" event: "+event+"; "+postProcessQueue.size()+" events left in postprocess queue; state="+(shouldIgnoreAll ? "1" : "0")+(isCalcRunning ? "1" : "0")+(isExtendRunning ? "1" : "0"));
        // Handle idle case when thread was signaled to exit while waiting for new events
        if (shutdownRequested || (event != null && event.isProductShutdown())) {
            shutdownRequested = true;
            throw new ShutdownEvent();
        }

        // Check with a separate connection whether the history table must be extended first.
        Boolean isHistoryTableExtensionRequired = false;
        // A separate short-lived connection is used, and it is closed before any extension runs.
        PooledConnection connection = connectionFactory2.getDefaultConnection();
        try {
            isHistoryTableExtensionRequired = historyCalculatorManager2.getCachedIsHistoryTableExtensionRequired(connection);
            // Extension is forced only when it is not already running and events are not being
            // ignored.
            if (isHistoryTableExtensionRequired && !isExtendRunning && !shouldIgnoreAll) {
                isHistoryTableExtensionRequired = true;
            } else {
                isHistoryTableExtensionRequired = false;
            }
        } finally {
            AppUtil.optionallyCloseConnectionEatExceptions(connection);
            connection = null;
        }

        if (isHistoryTableExtensionRequired) {
            logger.warn("Found out-of-date history index while processing event, so forcing synchronous execution of history extension task");
            // Runs synchronously on this thread, so the event is applied against an up-to-date
            // history table.
            historyCalculatorManager2.runDailyExtensionTaskFromHistoryCalculator(connectionFactory2, indexerEventQueue);
        }

        try {
            connection = connectionFactory2.getDefaultConnection();
            HistoryEventType eventType = event.getType();
            if (eventType == HistoryEventType.PROCESS_POSTPROCESS_QUEUE) {
                // Close the connection before processing the postprocess queue, which opens its own connections
                AppUtil.optionallyCloseConnectionEatExceptions(connection);
                connection = null;
                processPostProcessQueue();
                return true;
            }

            // Give up on this event if possible and defer it until later in two cases:
            // 1) when the calculator or daily updater are running and are relevant to this change (we'll check again later after they complete)
            // 2) when this event should currently be ignored due to the indexer manager's state
            Long issueId = event.getIssueId();
            // Events with no issue id skip these state checks.
            if (issueId != null) {
                // Only examine conditions relevant to this issue
                if (shouldIgnoreAll) {
                    logger.debug("Discarding event "+event+" for issue "+event.getIssueId()+" because the IndexerManager was not in a relevant state");
                    return true;
                }
                if (isCalcRunning) {
                    if (historyCalculatorManager2.hasProcessedIssue(issueId)) {
                        // The calculator has already processed this issue, so defer the event until the calculator is done
                        return false;
                    } else {
                        // The calculator has not processed this issue yet, so update events can be discarded since they
                        // will be picked up by the calculator. Create or delete events are deferred until it is done.
                        if (eventType == HistoryEventType.EVENT_ISSUE_UPDATED) {
                            logger.debug("Discarding event "+event+" for issue "+event.getIssueId()+" since the update will be processed by the calculator.");
                            return true;
                        } else if (eventType == HistoryEventType.EVENT_ISSUE_CREATED || eventType == HistoryEventType.EVENT_ISSUE_DELETED) {
                            return false;
                        }
                        // otherwise, just continue processing
                    }
                }
                // While an extension runs, every issue event is deferred, whatever its type.
                if (isExtendRunning) {
                    return false;
                }
            }

            // Deletes are handled before the deferred-issue check, so an earlier deferral for the
            // issue never holds a delete back.
            if (eventType == HistoryEventType.EVENT_ISSUE_DELETED) {
                handleDeletedIssue(connection, event);
                return true;
            } else if (event.getIssueId() != null && deferredEventIssueIds.contains(event.getIssueId())) {
                // Always defer all events once we've seen a defer for this issue
                return false;
            } else if (eventType == HistoryEventType.EVENT_ISSUE_UPDATED) {
                return updateIssueHistory(connection, event, processedChangelogIds);
            } else if (eventType == HistoryEventType.EVENT_ISSUE_CREATED) {
                return handleCreatedIssue(connection, event, processedChangelogIds);
            } else if (eventType == HistoryEventType.EVENT_ISSUE_REBUILD) {
                return rebuildIssueHistory(connection, event, processedChangelogIds);
            } else {
                // Unknown types are reported as processed, so they are dropped rather than retried
                // forever.
                logger.error("Received unknown event type: " + event.getType());
                return true;
            }
        } catch (IssueRebuildRequiredException ex) {
            // Create a request to perform this processing in the postprocess queue.
            // Note: if we are processing the postprocess queue at the moment, we can add this rebuild message to the postprocess queue immediately.
            logger.debug("Creating an EVENT_ISSUE_REBUILD for issue "+ex.getIssueId());
            // Inside a postprocess pass the event is added through the iterator. This avoids
            // ConcurrentModificationException. ListIterator.add inserts before the cursor, so the
            // current pass does not visit the rebuild; it runs on the next pass.
            HistoryEvent rebuildEvent = new HistoryEvent(HistoryEventType.EVENT_ISSUE_REBUILD, ex.getIssueId());
            if (postprocessIterator != null) {
                postprocessIterator.add(rebuildEvent);
            }
            else {
                postProcessQueue.add(rebuildEvent);
            }
            // The triggering event counts as done; the rebuild replaces it.
            return true;
        } catch (Exception ex) {
            // Other failures are logged and fall through to return true, so the event is dropped,
            // not retried.
            logger.error("Error processing history for issueId " + event.getIssueId(), ex);
        } finally {
            AppUtil.optionallyCloseConnectionEatExceptions(connection);
        }
        return true;
    }

    /**
     * Makes one in-order pass over the queue. The deferred set is rebuilt from scratch. Once an
     * event of an issue stays deferred, or the issue is deleted during this pass, its later events
     * are skipped. Finished events are removed by event id in a second loop after the pass.
     */
    private void processPostProcessQueue() {
        ListIterator<HistoryEvent> it = postProcessQueue.listIterator();
        Set<Long> processedChangelogIds = new HashSet<Long>();
        Set<Long> deletedIssueIdList = new HashSet<Long>();
        Set<String> deleteEventIds = new HashSet<String>();
        logger.debug("Processing all "+postProcessQueue.size()+" events in the postProcessQueue");
        // The deferred issue IDs are collected again while processing the queue.
        deferredEventIssueIds.clear();

        while (it.hasNext()) {
            HistoryEvent pastEvent = it.next();

            if (pastEvent.getChangelogId() != null && processedChangelogIds.contains(pastEvent.getChangelogId())) {
                // Purge already-processed events from the queue
                logger.debug("Purging already-processed changelogId "+pastEvent.getChangelogId()+" from queue: "+pastEvent);
                it.remove();
                continue;
            }

            // getIssueId may be null. HashSet.contains accepts null, so issue-less events are only
            // skipped if a null id was recorded.
            if (deferredEventIssueIds.contains(pastEvent.getIssueId())
                    || deletedIssueIdList.contains(pastEvent.getIssueId())) {
                logger.debug("Event was in deferredEventIssueIds and is skipped: "+pastEvent);
                continue;
            }
            Boolean isProcessed = false;
            try {
                Set<Long> tempProcessedChangelog = new HashSet<Long>();
                // All state flags are passed as false, so no event is discarded or deferred here
                // because of indexer state.
                isProcessed = processEvent(indexerManager.getIndexerEventQueue(), pastEvent, false, false, false, true, tempProcessedChangelog, it);
                if (isProcessed && pastEvent.getType() == HistoryEventType.EVENT_ISSUE_DELETED) {
                    deletedIssueIdList.add(pastEvent.getIssueId());
                }

                // Changelogs applied here cause later queued events for them to be purged further
                // down this pass.
                processedChangelogIds.addAll(tempProcessedChangelog);
            } catch (ShutdownEvent ex) {
                // Shutdown can never occur on postprocess messages
                logger.error("Shutdown events must not be present in the postprocess queue");
                // Treated as processed so the event is removed from the queue.
                isProcessed = true;
            }
            if (isProcessed) {
                deleteEventIds.add(pastEvent.getEventId());
            } else {
                // Later events of this issue are skipped for the rest of this pass.
                deferredEventIssueIds.add(pastEvent.getIssueId());
                logger.debug("Event still could not be processed and was deferred: "+pastEvent);
            }
        }
        Iterator<HistoryEvent> removeIt = postProcessQueue.iterator();
        while (removeIt.hasNext()) {
            HistoryEvent deleteEvent = removeIt.next();
            // Removes every event of an issue deleted in this pass, including events queued before
            // the delete.
            if (deletedIssueIdList.contains(deleteEvent.getIssueId()) || deleteEventIds.contains(deleteEvent.getEventId())) {
                logger.debug("Removing event from postprocess queue after processsing the queue: "+deleteEvent);
                removeIt.remove();
            }
        }
    }

    private void handleDeletedIssue(final PooledConnection connection, final HistoryEvent event) throws SQLException {
        deleteIssueHistory(connection, event.getIssueId());
    }

    /**
     * A created issue not yet visible in the database is deferred and retried later.
     */
    private Boolean handleCreatedIssue(final PooledConnection connection, final HistoryEvent event, final Set<Long> processedChangegroupIds) {
        try {
            createIssueHistory(connection, event.getIssueId(), processedChangegroupIds);
            return true;
        } catch (IssueDoesNotExistException e) {
            logger.debug("Issue "+event.getIssueId()+" could not be found in the database, so defer processing");
            return false;
        }
    }

    /**
     * Unlike creation, a missing issue on rebuild is logged and dropped, not retried.
     */
    private Boolean rebuildIssueHistory(final PooledConnection connection, final HistoryEvent event, final Set<Long> processedChangegroupIds) {
        final long issueId = event.getIssueId();
        try {
            createIssueHistory(connection, event.getIssueId(), processedChangegroupIds);
            return true;
        } catch (IssueDoesNotExistException e) {
            logger.error("Could not rebuild history for issue "+issueId+" because it was not found");
            return true;
        }
    }

    /**
     * Process an event for an existing issue.
     *
     * @return {@code true} if the event was processed; {@code false} otherwise
     */
    @SneakyThrows
    private Boolean updateIssueHistory(final PooledConnection connection, final HistoryEvent event, final Set<Long> processedChangegroupIds) throws IssueRebuildRequiredException {
        Boolean markAsProcessed = false; // Determines whether the event has been successfully processed or must be postponed
        DataplaneSchemaManager s = artStateTablesManager2.getArtStateTables();
        Long eventChangelogId = event.getChangelogId();
        Timestamp eventCreated = event.getCreated();
        IssueState currentIssueState = s.getIssueStateTable().loadCurrentState(connection, s.getIssueStateCustomFieldTable(), event.getIssueId());
        Timestamp topState = null;
        // No stored state means the issue is missing from the index. It is rebuilt from scratch
        // unless the indexer is in error or is deleting the index.
        if (currentIssueState == null) {
            logger.debug("...Could not find state for issue");
            // Attempt to re-add the issue
            if (indexerManager.getIndexerExternalState() != IndexerManager.ExternalState.ERROR
                    && indexerManager.getIndexerInternalState() != IndexerManagerEventProcessorTask.State.DELETING_INDEX) {
                Long issueId = event.getIssueId();
                MutableIssue issue = issueManager2.getIssueObject(issueId);
                // Falls back to the numeric id when the issue cannot be loaded.
                String issueKey = issue != null ? issue.getKey() : issueId.toString();
                logger.warn("Tried to update an issue (" + issueKey + ", issueid=" + issueId + ") which did not exist in the Dataplane index, so the issue is now being added. " +
                        "(Was Dataplane temporarily uninstalled or disabled when the issue was created? Consider running an " +
                        "incremental or full reindex.)");
                try {
                    logger.debug("...so rebuilding this issue from scratch");
                    Profiler.resetContext("indexer");
                    createIssueHistory(connection, issueId, processedChangegroupIds);

                    // Reloading lets the timestamp check below accept the event. Without a
                    // creation time the state stays null, so the event is returned as not
                    // processed and deferred.
                    if (eventCreated != null) {
                        // Try to see if we can mark the event as processed now.
                        currentIssueState = s.getIssueStateTable().loadCurrentState(connection, s.getIssueStateCustomFieldTable(), event.getIssueId());
                    }
                } catch (IssueDoesNotExistException e) {
                    // ignore
                }
            }
        }
        else {
            // Apply each changegroup of the issue which has not been processed yet, in order of creation,
            // on top of the current state.
            Set<Long> processedArtStates = new HashSet<Long>();
            PreparedStatement s3 = null;
            ResultSet rs = null;
            try {
                // Selects only changegroups not yet recorded as processed, oldest first, with the
                // id as tie-break. The order matters because each changegroup is applied on top of
                // the previous state.
                s3 = connection.prepareStatement("SELECT CG.id,CG.created FROM [changegroup] CG LEFT JOIN [artstateprocessed] ASP ON ASP.changegroupid=CG.id WHERE CG.issueid=? AND ASP.changegroupid IS NULL ORDER BY created ASC,id ASC");
                s3.setLong(1, event.getIssueId());
                rs = s3.executeQuery();
                while (rs.next()) {
                    long id = rs.getLong(1);
                    Timestamp changegroupEntry = rs.getTimestamp(2);
                    HashMap<Long, Set<ChangeItem>> customFieldHash = new HashMap<Long, Set<ChangeItem>>();
                    logger.debug("...Found changegroup entry for issueid " + event.getIssueId() + ": id=" + id + "; created=" + new Date(changegroupEntry.getTime()));
                    // Every returned changegroup is recorded as processed, including those that
                    // change no tracked field.
                    processedArtStates.add(id);

                    IssueState newState = null;

                    if (eventChangelogId != null && eventChangelogId == id) {
                        markAsProcessed = true;
                    }

                    {
                        // Make a clone of the state to track applied state
                        newState = new IssueState(currentIssueState, true);
                        // Set the stateId for the new changed updateState (we will keep it if updateState is changed)
                        newState.setId(s.getIssueStateTable().getMaxId(connection));
                        // Indicate applied changes to calculate if updateState is changed or not
                        newState.setChanged(false);

                        ChangeItemApplier.applyChangeItems(connection, id, newState, true, customFieldHash, currentIssueState, customFieldTrackerManager2.getCustomFieldMappingForIndexing(), customFieldTrackerManager2.getCustomFieldTranslatedToCanonicalNameMapping());
                        // Advances even for changegroups that change nothing, so topState is the
                        // creation time of the last changegroup seen.
                        topState = changegroupEntry;

                        if (!newState.getChanged()) {
                            logger.debug("      changegroup " + id + " was skipped because it did not contain any tracked fields");
                        } else {
                            // Don't track state entries unless something was changed
                            newState.setEntered(changegroupEntry);

                            logger.debug("      New state = " + newState);
                            s.getIssueStateTable().updateState(connection, s.getIssueStateCustomFieldTable(), s.getCustomFieldIdTable(), s.getCustomFieldDataTable(), currentIssueState.getId(), newState);
                            s.getIssueStateTable().applyDeltas(connection, s.getIssueStateCustomFieldTable(), s.getCustomFieldIdTable(), customFieldHash, newState.getId());
                            s.getStateMapTable().recordChangegroup(connection, changegroupEntry, event.getIssueId(), newState.getId());

                            // The next changegroup builds on this state. Unchanged clones are
                            // discarded, and the previous state remains the base.
                            currentIssueState = newState;
                        }
                    }
                }
                // Recorded once after the loop, so these changegroups are not returned by the
                // query again.
                s.getProcessedChangegroupTable().recordProcessed(connection, event.getIssueId(), processedArtStates);
            } finally {
                AppUtil.optionallyCloseResultSetEatExceptions(rs);
                AppUtil.optionallyCloseStatementEatExceptions(s3);
                processedChangegroupIds.addAll(processedArtStates);
            }
        }

        // Handle the case where the top state isn't the one we originally expected
        if (currentIssueState != null) {
            logger.debug("...Top state for issue is " + currentIssueState.getEntered() + " (requested changelog = " + eventCreated + ", most recent processed = " + topState + ")");
        }
        if (markAsProcessed) {
            logger.debug("...! Marking event as processed because we found the requested changelog");
        } else {
            // Nothing new was applied, so the entry time of the stored state stands in for the
            // latest changelog time.
            if (topState == null && currentIssueState != null) {
                // Note that we don't know the date of the most recent changelog, but we know the most recent timestamp we were able to set on the state - use that instead
                topState = currentIssueState.getEntered();
            }
            // Example: an event created at 10:00 with a top state at 10:05 or 10:00 is processed;
            // a top state at 09:55 returns false and the event is deferred. An event with no
            // creation time is accepted whenever a state exists.
            if (currentIssueState != null && (eventCreated == null || topState.equals(eventCreated) || topState.after(eventCreated))) {
                logger.debug("...! Marking event as processed because of more recent changelog date: changelog=" + eventCreated + "; topState=" + currentIssueState.getEntered());
                markAsProcessed = true;
            } else {
                logger.debug("...! Event was not marked as processed because the requested changelog date was not supplied or the most recent changelog was not new enough; state=" + currentIssueState);
            }
        }

        return markAsProcessed;
    }

    /**
     * Marks the issue so later events queue behind this one. For a delete, the issue's queued
     * events are removed and the mark cleared before the delete itself is queued, so only the
     * delete remains.
     */
    private void deferEvent(final HistoryEvent event) {
        logger.debug("Deferring event " + event + " to be processed later for issue " + event.getIssueId());
        deferredEventIssueIds.add(event.getIssueId());
        if (event.getType() == HistoryEventType.EVENT_ISSUE_DELETED && event.getIssueId() != null) {
            removeDeferredIssue(event.getIssueId());
        }
        postProcessQueue.add(event);
    }

    /**
     * Clears the mark and drops every queued event for the issue, whatever its type.
     */
    private void removeDeferredIssue(final long issueId) {
        deferredEventIssueIds.remove(issueId);
        Iterator<HistoryEvent> it = postProcessQueue.iterator();
        while (it.hasNext()) {
            HistoryEvent removeEvent = it.next();
            if (removeEvent.getIssueId() == issueId) {
                logger.debug("Removing event from postProcessQueue: " + removeEvent);
                it.remove();
            }
        }
    }

    /**
     * Only events with a changelog id can match; issue-level events stay queued.
     */
    private void removeProcessedChangelogs(final Set<Long> processedChangelogIds) {
        Iterator<HistoryEvent> it = postProcessQueue.iterator();
        while (it.hasNext()) {
            HistoryEvent removeEvent = it.next();
            if (removeEvent.getChangelogId() != null && processedChangelogIds.contains(removeEvent.getChangelogId())) {
                logger.debug("Removing already-processed changelog ID " + removeEvent.getChangelogId() + " from postprocess queue: " + removeEvent);
                it.remove();
            }
        }
    }
}
