/*
 * Runs the indexer's state machine on a single thread. execute repeatedly takes an event, first
 * from events deferred until the current state and otherwise from the shared queue, and dispatches
 * it by type to a handler. Each handler checks the current State and then either logs a rejection,
 * defers the event until READY, or moves to a new state through enterState, which starts or waits
 * on date-table, history-calculator and extension work and then publishes status. Completion
 * events from that work arrive on the same queue and trigger the next transition, while progress
 * events update the published figures. Nested handlers share one pooled connection through a use
 * count, and promotion to cluster master adopts the persisted state.
 */
package com.syverix.dataplane.indexer.tasks;

import com.syverix.dataplane.HistoryEvent;
import com.syverix.dataplane.IndexerEventQueue;
import com.syverix.dataplane.HistoryInitialBuildCompleteEvent;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.TableExtensionProgressEvent;
import com.syverix.dataplane.HistoryTableProgressEvent;
import com.syverix.dataplane.IndexerEvent;
import com.syverix.dataplane.ExtendHistoryIndexEvent;
import com.syverix.dataplane.cluster.ClusterManagerProxy;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.indexer.DateTableManager;
import com.syverix.dataplane.indexer.HistoryCalculatorManager;
import com.syverix.dataplane.indexer.HistoryCalculatorMessage;
import com.syverix.dataplane.indexer.HistoryEventProcessorManager;
import com.syverix.dataplane.indexer.HistoryEventType;
import com.syverix.dataplane.indexer.IndexerEventType;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.indexer.IndexerManagerEventProcessorTaskStateAndMessages;
import com.syverix.dataplane.indexer.PersistedIndexerStatus;
import com.syverix.dataplane.indexer.TempTableManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.I18nKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the constructor and shutdown, every field is read and written only through execute
 * and the private methods it calls. shutdown communicates with the loop only through the volatile
 * flag.
 */
public class IndexerManagerEventProcessorTask extends AppGenericTask
{
    private static final Logger log = LoggerFactory.getLogger (IndexerManagerEventProcessorTask.class);

    /**
     * Collaborators supplied by the constructor. The managers run the background work that
     * enterState starts and that stopRunningTask stops or waits on.
     */
    private IndexerManager                indexerManager;
    private IndexerEventQueue             indexerEventQueue;
    private ArsenaleConnectionFactory     connectionFactory;
    private HistoryCalculatorManager      historyCalculatorManager;
    private TempTableManager              tempTableManager;
    private DateTableManager              dateTableManager;
    private HistoryEventProcessorManager  historyEventProcessorManager;
    private CustomFieldTrackerManager     customFieldTrackerManager;
    private ElectionManager               electionManager;
    private ClusterManagerProxy           clusterManager;
    private ConfigManager                 configManager;
    /**
     * Events deferred until the task reaches a given state, kept in arrival order. takeNextEvent
     * scans this list before the queue, and entries are never merged, so two deferred events for
     * the same state both run.
     */
    private List<PendingEvent>            pendingEvents;
    /**
     * The current state, normally changed only through enterState so that its side effects and
     * status publication happen. The one exception is the direct assignment made on promotion to
     * cluster master.
     */
    private State                         state;
    /**
     * States still to be entered after the current build finishes, consumed from the front by
     * proceedToNextState. setState and transitionWithEvent replace it with an empty list, so only
     * transitionTo carries a chain forward.
     */
    private List<State>                   pendingStates;
    /**
     * Progress figures shown in the status text. resetCounters zeroes them when a delete, build or
     * extension starts, and the progress handlers overwrite them from incoming events.
     */
    private double                        percentComplete;
    private long                          processedCount;
    private long                          totalCount;
    private int                           errorCount;
    private double                        extensionPercentComplete;
    /**
     * Messages from the last history build result. They are passed along with every published
     * status until resetCounters replaces the list.
     */
    private List<HistoryCalculatorMessage>  messages;

    /**
     * Set by shutdown from another thread and read by the loop in execute after each event, hence
     * volatile.
     */
    private volatile boolean shutdownRequested = false;

    /**
     * Connection shared by nested acquireConnection calls. It is closed only when
     * connectionUseCount drops back to zero.
     */
    private PooledConnection connection;
    private int              connectionUseCount;


    /**
     * Internal states. canRunReports is true only for READY, READY_EXTENDING_DATE_TABLE,
     * READY_EXTENDING_HISTORY_INDEX and INCREMENTALLY_BUILDING_HISTORY_INDEX. toString returns the
     * display label, which is also what the log messages show.
     */
    public enum State
    {
        WAITING_FOR_STARTUP           ("Waiting for Startup",                      false),
        FATAL_ERROR                   ("Fatal Error",                              false),
        NO_INDEX                      ("No Index",                                 false),
        INCOMPLETE_INDEX              ("Incomplete Index",                         false),
        BUILDING_DATE_TABLE           ("Building Date Table",                      false),
        READY_EXTENDING_DATE_TABLE    ("Ready - Extending Date Table",             true),
        BUILDING_HISTORY_INDEX        ("Building History Index",                   false),
        READY_EXTENDING_HISTORY_INDEX ("Ready - Extending History Index",          true),
        READY                         ("Ready",                                    true),
        SHUTDOWN                      ("Shutdown",                                 false),
        INDEX_BUILD_ERROR             ("Index Build Error",                        false),
        DELETING_INDEX                ("Deleting Index",                           false),
        INCREMENTALLY_BUILDING_HISTORY_INDEX ("Incrementally Building History Index", true);

        private String stateString;
        private boolean canRunReports;

        private State (String stateString, boolean canRunReports)
        {
            this.stateString   = stateString;
            this.canRunReports = canRunReports;
        }

        public boolean canRunReports()
        {
            return canRunReports;
        }

        @Override
        public String toString()
        {
            return stateString;
        }

        /**
         * Collapses the internal states into the coarser external view used to choose the status
         * banner. Any state not matched by a case falls to ERROR through the default.
         */
        public IndexerManager.ExternalState mapToExternalState()
        {
            IndexerManager.ExternalState externalState;

            switch (this)
            {
                // Deletion keeps its own external state instead of counting as an error, so
                // updateIndexerStatus shows no banner for it.
                case DELETING_INDEX:
                    externalState = IndexerManager.ExternalState.DELETING_INDEX;
                    break;

                case NO_INDEX:
                    externalState = IndexerManager.ExternalState.NO_INDEX;
                    break;

                // Every build, incremental ones included, and the history extension show as
                // BUILDING_INDEX, even though some of these states allow reports to run.
                case BUILDING_DATE_TABLE:
                case BUILDING_HISTORY_INDEX:
                case INCREMENTALLY_BUILDING_HISTORY_INDEX:
                case READY_EXTENDING_HISTORY_INDEX:
                    externalState = IndexerManager.ExternalState.BUILDING_INDEX;
                    break;

                // A date extension shows as READY and therefore gets no banner, whereas a history
                // extension shows as building.
                case READY_EXTENDING_DATE_TABLE:
                case READY:
                    externalState = IndexerManager.ExternalState.READY;
                    break;

                // Waiting, stopped and failed states, and an incomplete index, all show as ERROR,
                // which updateIndexerStatus pairs with the needs-rebuild banner.
                case WAITING_FOR_STARTUP:
                case FATAL_ERROR:
                case INCOMPLETE_INDEX:
                case SHUTDOWN:
                case INDEX_BUILD_ERROR:
                default:
                    externalState = IndexerManager.ExternalState.ERROR;
                    break;
            }

            return externalState;
        }
    }

    /**
     * Pairs a deferred event with the state that must be current before takeNextEvent hands the
     * event back.
     */
    class PendingEvent
    {
        private IndexerEvent event;
        private State        state;

        private PendingEvent (IndexerEvent event, State state)
        {
            this.event = event;
            this.state = state;
        }

        public IndexerEvent getEvent()
        {
            return (event);
        }

        public State getTargetState()
        {
            return (state);
        }
    }

    /**
     * Assigns every collaborator before setState, because entering a state ends in
     * updateIndexerStatus, which consults electionManager and may publish through indexerManager.
     * The WAITING_FOR_STARTUP status is therefore published during construction unless the node is
     * a clustered non-master.
     */
    public IndexerManagerEventProcessorTask (IndexerManager indexerManager,
                                             IndexerEventQueue indexerEventQueue,
                                             ArsenaleConnectionFactory connectionFactory,
                                             HistoryCalculatorManager historyCalculatorManager,
                                             DateTableManager dateTableManager,
                                             HistoryEventProcessorManager historyEventProcessorManager,
                                             CustomFieldTrackerManager customFieldTrackerManager,
                                             TempTableManager tempTableManager,
                                             ElectionManager electionManager,
                                             ClusterManagerProxy clusterManager,
                                             ConfigManager configManager)
    {
        super();
        this.indexerManager                = indexerManager;
        this.indexerEventQueue             = indexerEventQueue;
        this.connectionFactory             = connectionFactory;
        this.historyCalculatorManager      = historyCalculatorManager;
        this.dateTableManager              = dateTableManager;
        this.historyEventProcessorManager  = historyEventProcessorManager;
        this.customFieldTrackerManager     = customFieldTrackerManager;
        this.tempTableManager              = tempTableManager;
        this.electionManager               = electionManager;
        this.clusterManager                = clusterManager;
        this.configManager                 = configManager;

        // Counters and messages must exist before setState formats them into the first status.
        resetCounters();

        pendingStates = new ArrayList<>();
        setState (State.WAITING_FOR_STARTUP);
        pendingEvents = new ArrayList<>();
        messages      = new ArrayList<>();
        connection    = null;
        connectionUseCount = 0;
    }

    /**
     * Zeroes every progress figure and starts a fresh message list. A new build or extension
     * therefore does not show the previous run's percentage or messages.
     */
    private void resetCounters()
    {
        percentComplete          = 0;
        processedCount           = 0;
        totalCount               = 0;
        errorCount               = 0;
        messages                 = new ArrayList<>();
        extensionPercentComplete = 0.0;
    }

    /**
     * The main loop exits only through the shutdown check. Any exception from one event is logged,
     * and the loop moves on to the next event.
     */
    public void execute ()
    {
        log.debug ("Beginning indexer event processor execute()");
        try
        {
            // Sets the thread-local wait-forever flag for this task's connections while the loop
            // runs. The finally block clears it again before reporting completion.
            connectionFactory.setThreadLocalWaitForever (true);

            while (true)
            {
                // Declared outside the inner try so the catch can name the event that failed.
                IndexerEvent currentEvent = null;

                try
                {
                    // Both the master name and the master flag are sampled before the event is
                    // taken. A promotion that happens while waiting for the event is therefore
                    // detected by comparing against isMaster afterwards.
                    String masterNodeName = electionManager.getMasterNodeName();

                    Boolean wasMasterPrimary = electionManager.isMaster();

                    currentEvent = takeNextEvent();

                    /** After any event, check whether we just got promoted; that includes the initial FIRST STARTUP
                     *  of the task.
                     */
                    if (!wasMasterPrimary && electionManager.isMaster())
                    {
                        /** We're now the master node, so assume cluster master duties */
                        state = indexerManager.getIndexerStateAndMessages().getState();

                        // At this point the state has been taken from the persisted status by
                        // plain assignment, so enterState and its side effects have not run. The
                        // switch below settles in-progress states, because this assignment starts
                        // no task for them on this node.
                        log.warn ("FAILOVER FROM NODE '{}': the indexer manager on our node '{}' is assuming cluster master duties and assuming state {}",
                                   masterNodeName,
                                   clusterManager.getNodeId(),
                                   state);

                        /** Map in-progress states to a settled state */
                        switch (state)
                        {
                            // An interrupted startup, delete or full build settles as
                            // INCOMPLETE_INDEX, which is left only through a build or delete
                            // request.
                            case WAITING_FOR_STARTUP:
                            case DELETING_INDEX:
                            case BUILDING_DATE_TABLE:
                            case BUILDING_HISTORY_INDEX:
                                state = State.INCOMPLETE_INDEX;

                                break;

                            // An interrupted incremental build or date extension settles as READY
                            // and is not restarted.
                            case INCREMENTALLY_BUILDING_HISTORY_INDEX:
                            case READY_EXTENDING_DATE_TABLE:
                                state = State.READY;

                                break;

                            // Because the state is already READY, takeNextEvent returns this
                            // deferred event on the very next iteration, ahead of anything in the
                            // queue. The true flag then reaches startDailyExtensionTask as the
                            // rebuild argument through enterState.
                            case READY_EXTENDING_HISTORY_INDEX:
                                state = State.READY;

                                /** Restart the interrupted history extension once we are ready */

                                deferEvent (new ExtendHistoryIndexEvent (true), State.READY);

                                break;

                            default:
                                break;
                        }

                        // Publishes the remapped state, since the plain assignment above bypassed
                        // enterState and its publication.
                        updateIndexerStatus();

                        log.debug ("The remapped state after failover was " + state.toString());
                    }

                    // The event that was taken is handled only after the remapping, so it is
                    // judged against the settled state. A null event is ignored by processEvent.
                    processEvent (currentEvent);

                    // The flag is examined only after takeNextEvent returns and the event has been
                    // processed, so a shutdown call takes effect at the next event. A shutdown
                    // event also sets the flag, so both take the same exit path.
                    if (shutdownRequested || (currentEvent != null && currentEvent.isShutdown()))
                    {
                        shutdownRequested = true;

                        log.debug ("IndexerManagerEventProcessorTask shutting down upon request");
                        break;
                    }
                }
                catch (Exception exception)
                {
                    // Just catch every possible exception; always log the exception, especially if it is not a SQL exception
                    log.error ("Exception while processing event" + currentEvent + ": " + AppUtil.getPrintableStackTrace (exception));
                }
            }
        }
        finally
        {
            // Runs on every exit from the loop, including an Error escaping it, so
            // shutdownComplete is always reported.
            connectionFactory.setThreadLocalWaitForever (false);

            shutdownComplete();
        }
    }

    @Override
    public synchronized void shutdown()
    {
        // Only raises the flag; the loop notices it after its next event.
        shutdownRequested = true;
    }

    /**
     * Returns the first deferred event whose target state equals the current state, removing just
     * that one; otherwise it falls back to the queue. Example: with pending
     * [ExtendDateTable→READY, IncrementalBuild→READY] and state READY, the date extension is
     * returned and the state becomes READY_EXTENDING_DATE_TABLE. The incremental build then waits
     * until READY is entered again.
     */
    private IndexerEvent takeNextEvent()
    {
        IndexerEvent event;

        event = null;

        // Search through pending events to see whether any can be processed now
        for (int i = 0; i < pendingEvents.size(); i++)
        {
            PendingEvent pendingEvent = pendingEvents.get (i);

            if (pendingEvent.getTargetState() == state)
            {
                // The loop breaks right after the removal, so the shifted indices are never
                // visited.
                pendingEvents.remove (i);

                event = pendingEvent.getEvent();

                break;
            }
        }

        // Reached when no deferred event matches the current state, including when the list is
        // empty.
        if (event == null)
            event = indexerEventQueue.getEvent (null);

        return (event);
    }

    /**
     * Dispatches on the event type. Unknown types are only logged, and a null event does nothing.
     */
    private void processEvent (IndexerEvent event)
    {
        if (event != null)
        {
            switch (event.getType())
            {
                case STARTUP:
                    handleStartup (event);
                    break;

                case NOTIFY_HISTORY_INITIAL_BUILD_COMPLETE:
                    handleHistoryBuildComplete (event);
                    break;

                case NOTIFY_DATE_TABLE_INITIAL_BUILD_COMPLETE:
                    handleDateTableBuildComplete (event);
                    break;

                case BUILD_ALL:
                    handleBuildAll (event);
                    break;

                case BUILD_DATE_ONLY:
                    handleBuildDateOnly (event);
                    break;

                case BUILD_HISTORY_ONLY:
                    handleBuildHistoryOnly (event);
                    break;

                case INCREMENTALLY_BUILD_HISTORY_ONLY:
                    handleIncrementalHistoryBuild (event);
                    break;

                case EXTEND_DATE_TABLE:
                    handleExtendDateTable (event);
                    break;

                case EXTEND_HISTORY_INDEX:
                    handleExtendHistoryIndex (event);
                    break;

                case DELETE_ALL:
                    handleDeleteAll (event);
                    break;

                case PRODUCT_SHUTDOWN:
                    handleProductShutdown (event);
                    break;

                case STOP_INDEXER:
                    handleStopIndexer (event);
                    break;

                case NOTIFY_HISTORY_TABLE_EXTENSION_COMPLETE:
                    handleHistoryExtensionComplete (event);
                    break;

                case NOTIFY_DATE_TABLE_EXTENSION_COMPLETE:
                    handleDateExtensionComplete (event);
                    break;

                case NOTIFY_HISTORY_TABLE_PROGRESS:
                    handleHistoryProgress (event);
                    break;

                case NOTIFY_HISTORY_TABLE_EXTENSION_PROGRESS:
                    handleHistoryExtensionProgress (event);
                    break;

                case RECEIVED_FAILOVER:
                    handleFailoverReceived (event);
                    break;

                default:
                    log.error ("Unknown event type received: {}", event.getType());

                    break;
            }
        }
    }

    /**
     * Decides the first real state from what the database holds. The connection is acquired before
     * the state check, so even the early returns pass through the finally release. A SQLException
     * from acquiring it leaves the task in WAITING_FOR_STARTUP, where a later startup event can
     * try again.
     */
    private void handleStartup (IndexerEvent event)
    {
        PooledConnection connection = null;

        try
        {
            connection = acquireConnection();

            // Any startup event after the first is ignored, because the state has already left
            // WAITING_FOR_STARTUP.
            if (state != State.WAITING_FOR_STARTUP)
            {
                log.debug ("Received startup event while not waiting for startup (probably from another node?)");

                return;
            }

            // An unsupported server stops startup in FATAL_ERROR. From that state every build,
            // delete, extension and stop request is rejected.
            if (!connectionFactory.isDatabaseServerSupported())
            {
                log.warn ("The current database server is not supported and Arsenale Dataplane cannot initialize");

                setState (State.FATAL_ERROR);

                return;
            }

            // Recreate the hash tables if any index table is already present
            if (anyTableExists (connection))
                createHashTables (connection);

            // The history map is treated as stale after three days unless the system property
            // com.syverix.dataplane.ignoreAgedHistoryMap is true. A stale map forces the
            // incomplete branch below even when all tables exist and the persisted status is OK.
            Boolean historyMapAgedTooMuch = false;

            if (!configManager.getBooleanSystemProperty ("com.syverix.dataplane.ignoreAgedHistoryMap", false))
            {
                if (historyCalculatorManager.isHistoryMapOlderThanXDays (connection, 3))
                {
                    log.error ("The history map has not been updated in three days, so the Dataplane index likely needs to be rebuilt");

                    historyMapAgedTooMuch = true;
                }
            }

            // May also enqueue a BUILD_ALL when an upgrade is needed. That event is handled after
            // startup has settled, from whichever state is chosen below.
            Boolean dataplaneTablesExist = checkTablesAndUpgrade (connection);

            PersistedIndexerStatus indexStatus = historyCalculatorManager.getPersistedIndexStatus (connection);

            // Only OK and EXTENDING count as a usable persisted status; any other value sends
            // startup to the incomplete branch.
            boolean indexComplete  = indexStatus == PersistedIndexerStatus.OK;
            boolean indexExtending = indexStatus == PersistedIndexerStatus.EXTENDING;

            if (dataplaneTablesExist == false)
                log.warn ("Not all required database tables exist at startup");

            // Any of three conditions leads to the incomplete branch: missing tables, a stale
            // history map, or a persisted status other than OK or EXTENDING. Example: tables
            // present, map fresh and status EXTENDING give READY_EXTENDING_HISTORY_INDEX. The same
            // with missing tables gives INCOMPLETE_INDEX if any table exists, otherwise NO_INDEX.
            if (!dataplaneTablesExist || historyMapAgedTooMuch || !(indexComplete || indexExtending))
            {
                if (!indexComplete)
                    log.warn ("The Dataplane index is listed as incomplete in the database: {}", indexStatus.toString());

                log.error ("Marking the Dataplane index as incomplete. This is normal if Dataplane is being installed for the first time.");

                // Leftover tables of any kind, temporary ones included, give INCOMPLETE_INDEX, and
                // a database with none gives NO_INDEX. A failed check counts as tables existing.
                setState (anyTableExists (connection) ? State.INCOMPLETE_INDEX : State.NO_INDEX);
            }
            else
            {
                log.debug ("All required database tables exist");

                if (indexExtending)
                {
                    log.warn ("Dataplane was shut down while extending its history index. Dataplane is now resuming the extension where it left off.");

                    // Resuming through setState passes no event, so enterState starts the daily
                    // extension with rebuild false.
                    setState (State.READY_EXTENDING_HISTORY_INDEX);
                }
                else
                {
                    // Entering READY from WAITING_FOR_STARTUP runs checkHistoryExtension, which
                    // may defer an extension event for the next iteration.
                    setState (State.READY);
                }
            }
        }
        catch (SQLException exception)
        {
            log.error ("Could not get connection for startup event", exception);
        }
        finally
        {
            releaseConnection();
        }
    }

    /**
     * Handles the date-table creator's completion. Any state other than BUILDING_DATE_TABLE or
     * NO_INDEX logs an error, and the event is ignored.
     */
    private void handleDateTableBuildComplete (IndexerEvent event)
    {
        if (getCurrentState() == State.NO_INDEX)
        {
            // The index was removed while the date table was being built; ignore the notification
            return;
        }
        else if (getCurrentState() != State.BUILDING_DATE_TABLE)
        {
            log.error ("Got date table build complete event, but was in the incorrect state: " + getCurrentState());

            return;
        }

        // When the event is not enabled, INDEX_BUILD_ERROR is entered through setState, which
        // drops any chained history build.
        if (event.isEnabled())
        {
            PooledConnection connection = null;
            boolean          incomplete = true;

            try
            {
                connection = acquireConnection();

                // When further states are queued, as after BUILD_ALL, incomplete is false without
                // looking at the tables, and the chain continues. With none queued, as after
                // BUILD_DATE_ONLY, incomplete is true unless both the history and date tables
                // exist. A SQLException leaves the initial true, which gives INCOMPLETE_INDEX.
                incomplete = pendingStates.size() == 0 && !checkHistoryAndDateTables (connection);
            }
            catch (SQLException exception)
            {
                log.error ("Could not get connection to test table status", exception);
            }
            finally
            {
                releaseConnection();
            }

            // Example: BUILD_ALL left pendingStates as [BUILDING_HISTORY_INDEX], so
            // proceedToNextState ignores READY and starts the history build. BUILD_DATE_ONLY with
            // all tables present goes to READY.
            if (incomplete)
                setState (State.INCOMPLETE_INDEX);
            else
                proceedToNextState (State.READY);
        }
        else
            setState (State.INDEX_BUILD_ERROR);
    }

    /**
     * Handles the history calculator's completion for both full and incremental builds. It stores
     * the result messages and chooses READY or INCOMPLETE_INDEX from a fresh table check.
     */
    private void handleHistoryBuildComplete (IndexerEvent event)
    {
        // Any other event class carrying this type is logged and dropped before post-processing is
        // requested.
        if (!(event instanceof HistoryInitialBuildCompleteEvent))
        {
            log.error ("Event was of incorrect type: " + event.getClass());
            return;
        }

        HistoryInitialBuildCompleteEvent typedEvent = (HistoryInitialBuildCompleteEvent) event;

        // Post-processing is requested before any state check, so it is queued even when the
        // notification is then ignored.
        historyEventProcessorManager.putEvent (new HistoryEvent (HistoryEventType.PROCESS_POSTPROCESS_QUEUE));

        // A cancelled incremental build or a failover remap leaves the task in INCOMPLETE_INDEX,
        // so a late completion in that state is dropped without an error.
        if (getCurrentState() == State.INCOMPLETE_INDEX)
            return;

        if (getCurrentState() != State.BUILDING_HISTORY_INDEX && getCurrentState() != State.INCREMENTALLY_BUILDING_HISTORY_INDEX)
        {
            log.error ("Got history build complete event, but was in the incorrect state: " + getCurrentState());

            return;
        }

        // Stored before the state change so the status published by enterState carries these
        // messages.
        messages = typedEvent.getMessages();

        /**
         *  A failed incremental build does not count as a build error, so only a failed
         *  full build moves to the INDEX_BUILD_ERROR state.
         */
        if (event.isEnabled() || getCurrentState() == State.INCREMENTALLY_BUILDING_HISTORY_INDEX)
        {
            State            nextState  = State.INCOMPLETE_INDEX;
            PooledConnection connection = null;

            try
            {
                connection = acquireConnection();

                // A successful build still ends in INCOMPLETE_INDEX when either the history or
                // date tables are missing, or when the connection cannot be acquired.
                nextState = checkHistoryAndDateTables (connection) ? State.READY : State.INCOMPLETE_INDEX;
            }
            catch (SQLException exception)
            {
                log.error ("Could not get connection to test required table existence", exception);
            }
            finally
            {
                releaseConnection();
            }

            setState (nextState);
        }
        else
            setState (State.INDEX_BUILD_ERROR);
    }

    /**
     * Stops or waits for the background work that belongs to the current state, so callers must
     * invoke it before changing state. In states with no running work it does nothing.
     */
    private void stopRunningTask()
    {
        switch (getCurrentState())
        {
            // Date-table work is waited on rather than stopped, while history work is stopped
            // through the calculator manager.
            case BUILDING_DATE_TABLE:
                dateTableManager.waitForCreatorTaskToFinish();
                break;

            case BUILDING_HISTORY_INDEX:
            case INCREMENTALLY_BUILDING_HISTORY_INDEX:
                historyCalculatorManager.stopCalculatorTask();
                break;

            case READY_EXTENDING_HISTORY_INDEX:
                historyCalculatorManager.stopDailyExtensionTask();
                break;

            case READY_EXTENDING_DATE_TABLE:
                dateTableManager.waitForExtensionTaskToFinish();
                break;

            default:
                // No task to stop
                break;
        }
    }

    /**
     * Accepted in every state except the three listed. After stopping the current work, it starts
     * the date table with the history build chained after it.
     */
    private void handleBuildAll (IndexerEvent event)
    {
        switch (getCurrentState())
        {
            case WAITING_FOR_STARTUP:
            case FATAL_ERROR:
            case SHUTDOWN:
                log.error ("Could not process Build All event while in state: " + getCurrentState());
                break;

            default:
                stopRunningTask();

                // The list is copied into an ArrayList because proceedToNextState removes from it.
                // The fixed-size list from Arrays.asList would reject that removal with
                // UnsupportedOperationException.
                transitionTo (State.BUILDING_DATE_TABLE, new ArrayList (Arrays.asList(State.BUILDING_HISTORY_INDEX)));
                break;
        }
    }

    /**
     * Unlike BUILD_ALL, no state is chained, so completion goes straight to the table check in
     * handleHistoryBuildComplete.
     */
    private void handleBuildHistoryOnly (IndexerEvent event)
    {
        switch (getCurrentState())
        {
            case WAITING_FOR_STARTUP:
            case FATAL_ERROR:
            case SHUTDOWN:
                log.error ("Could not process Build History Only event while in state: " + getCurrentState());
                break;

            default:
                stopRunningTask();
                setState (State.BUILDING_HISTORY_INDEX);
                break;
        }
    }

    /**
     * Only READY starts an incremental build. INCOMPLETE_INDEX, BUILDING_DATE_TABLE and
     * READY_EXTENDING_HISTORY_INDEX defer the event until READY is current, and a deferred event
     * stays pending for as long as READY is never entered.
     */
    private void handleIncrementalHistoryBuild (IndexerEvent event)
    {
        switch (getCurrentState())
        {
            case WAITING_FOR_STARTUP:
            case FATAL_ERROR:
            case SHUTDOWN:
            case INDEX_BUILD_ERROR:
            case DELETING_INDEX:
            case NO_INDEX:
            case BUILDING_HISTORY_INDEX:
            case INCREMENTALLY_BUILDING_HISTORY_INDEX:
            case READY_EXTENDING_DATE_TABLE:
                log.error ("Could not process Incremental History Build event while in state: " + getCurrentState());
                break;

            case INCOMPLETE_INDEX:
            case BUILDING_DATE_TABLE:
            case READY_EXTENDING_HISTORY_INDEX:
                deferEvent (event, State.READY);
                break;

            case READY:
                setState (State.INCREMENTALLY_BUILDING_HISTORY_INDEX);
                break;

            // Every constant is listed above, so this branch is reached only if a new state is
            // added.
            default:
                log.error ("Unknown state " + getCurrentState() + " when trying to process Incrementally Build History");
                break;
        }
    }

    /**
     * setState drops any chained states, so this builds only the date table and then goes to READY
     * or INCOMPLETE_INDEX.
     */
    private void handleBuildDateOnly (IndexerEvent event)
    {
        switch (getCurrentState())
        {
            case WAITING_FOR_STARTUP:
            case FATAL_ERROR:
            case SHUTDOWN:
                log.error ("Could not process Build Date Only event while in state: " + getCurrentState());
                break;

            default:
                stopRunningTask();
                setState (State.BUILDING_DATE_TABLE);
                break;
        }
    }

    /**
     * Accepted in every state but the three listed, including NO_INDEX and INCOMPLETE_INDEX.
     * handleStopIndexer also calls it directly.
     */
    private void handleDeleteAll (IndexerEvent event)
    {
        switch (getCurrentState())
        {
            case WAITING_FOR_STARTUP:
            case FATAL_ERROR:
            case SHUTDOWN:
                log.error ("Could not process Delete All event while in state: " + getCurrentState());
                break;

            default:
                // Whatever task the current state names is stopped or waited on before
                // DELETING_INDEX replaces that state, since afterwards stopRunningTask would no
                // longer see it.
                stopRunningTask();

                log.info ("Beginning removal of all Arsenale Dataplane data from database");

                // DELETING_INDEX is entered, which resets the counters and publishes status,
                // before any table is dropped.
                setState (State.DELETING_INDEX);

                PooledConnection connection = null;

                try
                {
                    connection = acquireConnection();

                    // History, date and temporary tables are dropped in that order on one
                    // connection. A SQLException skips whatever drops remain.
                    historyCalculatorManager.dropTables (connection);
                    dateTableManager.dropTable (connection);
                    tempTableManager.deleteAllTempTables (connection);
                }
                catch (SQLException exception)
                {
                    log.error ("Could not get connection to drop tables", exception);
                }
                finally
                {
                    releaseConnection();
                }

                log.info ("Finished removing all Arsenale Dataplane data from database");

                // This sits outside the try, so NO_INDEX follows both a completed deletion and a
                // caught SQLException.
                setState (State.NO_INDEX);

                break;
        }
    }

    /**
     * Only READY starts a date-table extension; the five listed in-progress or incomplete states
     * defer it until READY.
     */
    private void handleExtendDateTable (IndexerEvent event)
    {
        switch (getCurrentState())
        {
            case WAITING_FOR_STARTUP:
            case FATAL_ERROR:
            case SHUTDOWN:
            case INDEX_BUILD_ERROR:
            case NO_INDEX:
            case READY_EXTENDING_DATE_TABLE:
                log.error ("Could not process Extend Date Table event while in state: " + getCurrentState());
                break;

            case INCOMPLETE_INDEX:
            case BUILDING_DATE_TABLE:
            case BUILDING_HISTORY_INDEX:
            case INCREMENTALLY_BUILDING_HISTORY_INDEX:
            case READY_EXTENDING_HISTORY_INDEX:
                deferEvent (event, State.READY);
                break;

            case READY:
                setState (State.READY_EXTENDING_DATE_TABLE);
                break;

            default:
                log.error ("Unknown state " + getCurrentState() + " when trying to process Extend Date Table event");
                break;
        }
    }

    /**
     * Appends without checking for an equal entry, so repeated requests are each kept and run in
     * turn.
     */
    private void deferEvent (IndexerEvent event, State state)
    {
        pendingEvents.add (new PendingEvent (event, state));
    }

    /**
     * Follows the same pattern as the date extension, except that INCOMPLETE_INDEX rejects rather
     * than defers, and READY_EXTENDING_DATE_TABLE defers. The event itself is handed to enterState
     * so its rebuild flag reaches startDailyExtensionTask.
     */
    private void handleExtendHistoryIndex (IndexerEvent event)
    {
        switch (getCurrentState())
        {
            case WAITING_FOR_STARTUP:
            case FATAL_ERROR:
            case INCOMPLETE_INDEX:
            case SHUTDOWN:
            case INDEX_BUILD_ERROR:
            case NO_INDEX:
            case READY_EXTENDING_HISTORY_INDEX:
                log.error ("Could not process Extend History Index event while in state: " + getCurrentState());
                break;

            case BUILDING_DATE_TABLE:
            case BUILDING_HISTORY_INDEX:
            case INCREMENTALLY_BUILDING_HISTORY_INDEX:
            case READY_EXTENDING_DATE_TABLE:
                deferEvent (event, State.READY);
                break;

            case READY:
                transitionWithEvent (State.READY_EXTENDING_HISTORY_INDEX, event);
                break;

            default:
                log.error ("Unknown state {} when trying to process Extend History Index event", getCurrentState());
                break;
        }
    }

    /**
     * Cancels only the four building or extending states. The previous state is kept because the
     * state is overwritten before deciding whether to delete. A cancelled date build, full history
     * build or history extension also removes all tables and ends in NO_INDEX, while a cancelled
     * incremental build keeps its tables and stays in INCOMPLETE_INDEX.
     */
    private void handleStopIndexer (IndexerEvent event)
    {
        log.error ("Received a manual request from admin console to cancel indexing");

        State previousState = state;

        if (state != State.BUILDING_DATE_TABLE && state != State.BUILDING_HISTORY_INDEX && state != State.INCREMENTALLY_BUILDING_HISTORY_INDEX && state != State.READY_EXTENDING_HISTORY_INDEX)
        {
            log.error ("Unknown state " + getCurrentState() + " when trying to process Stop Indexer event");
        }
        else
        {
            // Must run while the state still names the running task, since stopRunningTask picks
            // what to stop from it.
            stopRunningTask();

            setState (State.INCOMPLETE_INDEX);

            if (previousState == State.BUILDING_DATE_TABLE || previousState == State.BUILDING_HISTORY_INDEX || previousState == State.READY_EXTENDING_HISTORY_INDEX)
            {
                // Remove the partially built index
                handleDeleteAll (new IndexerEvent (IndexerEventType.DELETE_ALL));
            }
        }
    }

    /**
     * On success the extension returns to READY, where enterState skips checkHistoryExtension
     * because the previous state was an extension. On failure the index is marked incomplete.
     */
    private void handleHistoryExtensionComplete (IndexerEvent event)
    {
        if (getCurrentState() != State.READY_EXTENDING_HISTORY_INDEX)
        {
            log.error ("Unknown state {} when trying to process Notify History Table Extension Complete event", getCurrentState());
        }
        else
        {
            if (event.isEnabled())
            {
                setState (State.READY);

                // Post-processing is queued only after READY has been entered and published.
                historyEventProcessorManager.putEvent (new HistoryEvent (HistoryEventType.PROCESS_POSTPROCESS_QUEUE));
            }
            else
            {
                log.error ("Due to the above history extension error, the Dataplane index has been marked as incomplete and it must be rebuilt");

                setState (State.INCOMPLETE_INDEX);

                // When auto-rebuild is configured (com.syverix.dataplane.indexer.autoRebuild), the
                // indexer manager is asked to delete the indexes and then build all tables, in
                // that order.
                if (configManager.isAutoRebuildIndex())
                {
                    log.info ("Auto-rebuilding index is enabled ({}=true)", "com.syverix.dataplane.indexer.autoRebuild");

                    indexerManager.deleteIndexes();
                    indexerManager.buildAllTables();
                }
            }
        }
    }

    /**
     * Completion of a date extension is accepted only in READY_EXTENDING_DATE_TABLE. Returning to
     * READY from there skips the history-extension check.
     */
    private void handleDateExtensionComplete (IndexerEvent event)
    {
        if (getCurrentState() != State.READY_EXTENDING_DATE_TABLE)
           log.error ("Unknown state " + getCurrentState() + " when trying to process Notify Date Table Extension Complete event");
        else
            setState (State.READY);
    }

    /**
     * Copies progress figures from a HistoryTableProgressEvent into the counters and republishes
     * status, but only while a full or incremental history build is running.
     */
    private void handleHistoryProgress (IndexerEvent event)
    {
        if (getCurrentState() != State.BUILDING_HISTORY_INDEX && getCurrentState() != State.INCREMENTALLY_BUILDING_HISTORY_INDEX)
        {
            log.error ("Unknown state " + getCurrentState() + " when trying to process Notify History Table Progress event");
            return;
        }

        if (!(event instanceof HistoryTableProgressEvent))
        {
            log.error ("Event was of wrong type of history table notification: " + event.getClass());
            return;
        }

        HistoryTableProgressEvent typedEvent = (HistoryTableProgressEvent) event;

        // percentComplete becomes the percent parameter. processedCount, totalCount and errorCount
        // choose among the running, runningNoProcessedCount and WithErrors keys in
        // updateIndexerStatus.
        percentComplete = typedEvent.getPercent();
        processedCount  = typedEvent.getProcessed();
        totalCount      = typedEvent.getTotal();
        errorCount      = typedEvent.getStage();

        updateIndexerStatus();
    }

    /**
     * Only the extension percentage is tracked. It feeds both the history-extension-running key
     * and the currently-extending banner.
     */
    private void handleHistoryExtensionProgress (IndexerEvent event)
    {
        if (getCurrentState() != State.READY_EXTENDING_HISTORY_INDEX)
        {
            log.error ("Unknown state {} when trying to process Notify History Table Extension Progress event", getCurrentState());
            return;
        }

        if (!(event instanceof TableExtensionProgressEvent))
        {
            log.error ("Event was of wrong type of history table extension notification: {}", event.getClass());

            return;
        }

        TableExtensionProgressEvent typedEvent = (TableExtensionProgressEvent) event;

        extensionPercentComplete = typedEvent.getPercent();

        updateIndexerStatus();
    }

    /**
     * Only logs; promotion to master is detected in execute after every event, this one included.
     */
    private void handleFailoverReceived (IndexerEvent event)
    {
        log.debug ("Notified of receiving failover");
    }

    /**
     * Stops the current work and the history event processor before entering SHUTDOWN. The
     * SHUTDOWN status is therefore published before the date table manager and the queue are told
     * to finish. Exiting the loop relies on the event's isShutdown or on the shutdown flag, not on
     * this handler.
     */
    private void handleProductShutdown (IndexerEvent event)
    {
        stopRunningTask();

        historyEventProcessorManager.shutdown();

        setState (State.SHUTDOWN);

        dateTableManager.shutdown();

        indexerEventQueue.shutdownComplete();
    }

    /**
     * The only transition that keeps a chain of pending states, used by BUILD_ALL and
     * proceedToNextState.
     */
    private void transitionTo (State state, List<State> pendingStates)
    {
        enterState (state, pendingStates, null);
    }

    /**
     * Every state change ends here. It records the old state, installs the new state and chain,
     * starts the work the new state needs, and publishes status. States without a case, such as
     * NO_INDEX or INCOMPLETE_INDEX, only publish. The previous state is needed only for READY, to
     * decide whether to check for a due history extension.
     */
    private void enterState (State state, List<State> pendingStates, @Nullable IndexerEvent event)
    {
        State previousState = this.state;

        this.state = state;
        // The list is stored by reference. proceedToNextState removes the head from this field and
        // passes the same list back, which keeps the rest of the chain.
        this.pendingStates = pendingStates;

        log.debug ("Entering state: {}", state);

        switch (state)
        {
            // A delete clears the counters so old progress is not shown during or after deletion.
            case DELETING_INDEX:
                resetCounters();
                break;

            // This case and the later ones hand indexerEventQueue to the work they start; the
            // NOTIFY events handled above arrive on that same queue.
            case BUILDING_DATE_TABLE:
                dateTableManager.performDateTableCreation (indexerEventQueue);
                break;

            case BUILDING_HISTORY_INDEX:
                startHistoryBuild();
                break;

            // Differs from startHistoryBuild in passing true and in not recreating the hash tables
            // first.
            case INCREMENTALLY_BUILDING_HISTORY_INDEX:
                resetCounters();

                historyCalculatorManager.startCalculatorTask (indexerEventQueue, true);
                break;

            case READY_EXTENDING_HISTORY_INDEX:
                resetCounters();

                boolean rebuild = false;

                // Only an ExtendHistoryIndexEvent supplies the rebuild flag. Entering this state
                // through setState, as the startup resume does, starts the extension with rebuild
                // false.
                if (event instanceof ExtendHistoryIndexEvent)
                    rebuild = ((ExtendHistoryIndexEvent) event).isRebuild();

                historyCalculatorManager.startDailyExtensionTask (indexerEventQueue, rebuild);
                break;

            case READY_EXTENDING_DATE_TABLE:
                dateTableManager.performDateTableExtension (indexerEventQueue);
                break;

            case READY:
                // Runs before updateIndexerStatus, so a due extension is already deferred when
                // READY is published, and it is taken on the next loop iteration.
                checkHistoryExtension (previousState);
                break;
        }

        updateIndexerStatus();
    }

    /**
     * Leaving an extension state for READY skips the check, so a just-finished extension is not
     * requested again at once. From any other previous state, a required extension is deferred
     * with target READY, and takeNextEvent returns it next, ahead of queued events.
     */
    private void checkHistoryExtension (State previousState)
    {
        if (previousState == State.READY_EXTENDING_DATE_TABLE || previousState == State.READY_EXTENDING_HISTORY_INDEX)
            return;

        PooledConnection connection = null;

        try
        {
            // When reached from handleStartup, the outer connection is still held, so this nested
            // acquire reuses it. The use count goes from 1 to 2 and back to 1, and only the outer
            // release closes the connection.
            connection = acquireConnection();

            if (historyCalculatorManager.isImmediateHistoryTableExtensionRequired (connection))
                deferEvent (new ExtendHistoryIndexEvent (false), State.READY);
        }
        catch (SQLException exception)
        {
            log.error ("Could not test history table", exception);
        }
        finally
        {
            releaseConnection();
        }
    }

    /**
     * The temporary hash tables are recreated first, then the counters are reset, then the
     * calculator task is started with false, unlike the incremental case.
     */
    private void startHistoryBuild()
    {
        try
        {
            createHashTables (acquireConnection());
            resetCounters();

            historyCalculatorManager.startCalculatorTask (indexerEventQueue, false);
        }
        catch (SQLException exception)
        {
            log.error ("Could not get connection for creating hash table", exception);
        }
        finally
        {
            releaseConnection();
        }
    }

    /**
     * Example: with pendingStates [BUILDING_HISTORY_INDEX] and argument READY, the history build
     * starts and the now-empty list is kept. With an empty list, READY is entered.
     */
    private void proceedToNextState (State state)
    {
        State nextState = state;

        if (pendingStates.size() > 0)
            nextState = pendingStates.remove (0);

        transitionTo (nextState, pendingStates);
    }

    /**
     * Enters a state with no triggering event, so any chain set up by BUILD_ALL is discarded.
     */
    private void setState (State state)
    {
        transitionWithEvent (state, (IndexerEvent) null);
    }

    private void transitionWithEvent (State state, IndexerEvent event)
    {
        // A fresh list is used, never the caller's, so pendingStates is emptied on every ordinary
        // transition.
        enterState (state, new ArrayList(), event);
    }

    private State getCurrentState()
    {
        return state;
    }

    /**
     * Called at startup when leftover tables exist and before every full history build, in both
     * cases on a connection that is already acquired.
     */
    private void createHashTables (PooledConnection connection)
    {
        log.debug ("(Re)creating temporary hash tables");

        tempTableManager.createOrReplaceAllTables (connection);
    }

    /**
     * Returns true only when the history tables and the date table both exist; a SQLException
     * counts as missing. When an upgrade is reported, BUILD_ALL is enqueued as well.
     */
    private Boolean checkTablesAndUpgrade (PooledConnection connection)
    {
        Boolean tablesExist = false;

        try
        {
            HistoryCalculatorManager.HistoryTableStatus tableStatus = historyCalculatorManager.testIfHistoryTablesExistAndIfUpgradeNecessary (connection);

            tablesExist = (tableStatus.getTablesExist() && dateTableManager.doesDateTableExist (connection));

            if (tableStatus.getUpgradeNecessary())
            {
                log.info ("Forcing a Dataplane reindex due to upgrade");

                // Put on the shared queue rather than the deferred list. takeNextEvent still
                // prefers any deferred event whose target matches the state that startup chooses.
                indexerEventQueue.putEvent (new IndexerEvent (IndexerEventType.BUILD_ALL));

                // Nothing else to do here.  Due to the BUILD_ALL event, we'll verify table
                // existence again when the BUILD_ALL is complete.
            }
        }
        catch (SQLException exception)
        {
            log.error ("Got SQL exception when testing existence of tables: " + exception);

            tablesExist = false;
        }

        return (tablesExist);
    }

    /**
     * Uses the same existence test as checkTablesAndUpgrade but ignores the upgrade flag and
     * enqueues nothing, so it can be called after builds.
     */
    private Boolean checkHistoryAndDateTables (PooledConnection connection)
    {
        try
        {
            return historyCalculatorManager.testIfHistoryTablesExistAndIfUpgradeNecessary (connection).getTablesExist() && dateTableManager.doesDateTableExist (connection);
        }
        catch (SQLException exception)
        {
            log.error ("Got SQL exception when testing existence of tables", exception);

            return false;
        }
    }

    /**
     * True when history, date or temporary tables exist. A failed check answers true, so startup
     * recreates the hash tables and prefers INCOMPLETE_INDEX over NO_INDEX.
     */
    private Boolean anyTableExists (PooledConnection connection)
    {
        Boolean anyExists = false;

        try
        {
            Boolean historyTableExists = historyCalculatorManager.doesAnyTableExist (connection);
            Boolean dateTableExists    = dateTableManager.doesDateTableExist (connection);
            Boolean tempTableExists    = tempTableManager.doesAnyTableExist (connection);

            anyExists = (historyTableExists || dateTableExists || tempTableExists);
        }
        catch (SQLException exception)
        {
            log.error ("Got error testing if any tables exist: " + exception);

            // Assume that tables exist when the check fails
            anyExists = true;
        }

        return (anyExists);
    }

    /**
     * Builds the status text key and parameters for the current state, plus a banner title and
     * body chosen from the external state. These are handed, with the messages, to
     * indexerManager.setIndexerStatus.
     */
    private void updateIndexerStatus()
    {
        I18nKey         key;
        String[]        parameters = {};
        String[]        titleParams = {};
        String[]        bodyParams = {};
        I18nKey         titleKey = null;
        I18nKey         bodyKey = null;
        Boolean         inProgress = false;
        // Formatted with the default locale to two decimals, where the width 2 rarely matters: 7.5
        // gives 7.50 and 45.678 gives 45.68.
        String          percent = String.format ("%02.2f", percentComplete);
        String          extensionPercent = String.format ("%02.2f", extensionPercentComplete);

        switch (state)
        {
            case WAITING_FOR_STARTUP:
                key = new I18nKey ("com.syverix.dataplane.indexer.waiting-for-startup");
                break;

            case FATAL_ERROR:
                key = new I18nKey ("com.syverix.dataplane.indexer.fatal-error");
                break;

            case INCOMPLETE_INDEX:
                key = new I18nKey ("com.syverix.dataplane.indexer.incomplete-indexes");
                break;

            case SHUTDOWN:
                key = new I18nKey ("com.syverix.dataplane.indexer.shutdown");
                break;

            case INDEX_BUILD_ERROR:
                key = new I18nKey ("com.syverix.dataplane.indexer.error");
                break;

            case DELETING_INDEX:
                key = new I18nKey ("com.syverix.dataplane.indexer.deleting-index");
                break;

            case NO_INDEX:
                key = new I18nKey ("com.syverix.dataplane.indexer.no-indexes");
                break;

            // Date-table building has no progress parameters, only the in-progress flag.
            case BUILDING_DATE_TABLE:
                key = new I18nKey ("com.syverix.dataplane.indexer.date.running");
                inProgress = true;
                break;

            case BUILDING_HISTORY_INDEX:
            case INCREMENTALLY_BUILDING_HISTORY_INDEX:
                // With no errors and a total of 0, the count-free key is used. With no errors and
                // a known total, it is the running key for a full build or incrementalRunning
                // otherwise, and with errors, the WithErrors variant. The four parameters are
                // always percent, processed, total and error count, in that order.
                if (errorCount == 0)
                    if (totalCount == 0)
                        key = new I18nKey ("com.syverix.dataplane.indexer.history.runningNoProcessedCount");
                    else
                        if (state == State.BUILDING_HISTORY_INDEX)
                            key = new I18nKey ("com.syverix.dataplane.indexer.history.running");
                        else
                            key = new I18nKey ("com.syverix.dataplane.indexer.history.incrementalRunning");
                else
                    if (state == State.BUILDING_HISTORY_INDEX)
                        key = new I18nKey ("com.syverix.dataplane.indexer.history.runningWithErrors");
                    else
                        key = new I18nKey ("com.syverix.dataplane.indexer.history.incrementalRunningWithErrors");

                String processed = Long.toString (processedCount);
                String total = Long.toString (totalCount);
                String error = Integer.toString (errorCount);

                parameters = new String [] {percent, processed, total, error};
                inProgress = true;

                break;

            // Extension progress uses its own percentage, not percentComplete.
            case READY_EXTENDING_HISTORY_INDEX:
                key = new I18nKey ("com.syverix.dataplane.indexer.history-extension-running");
                parameters = new String [] {extensionPercent};
                inProgress = true;

                break;

            case READY_EXTENDING_DATE_TABLE:
                key = new I18nKey ("com.syverix.dataplane.indexer.date-extension-running");
                inProgress = true;

                break;

            case READY:
                key = new I18nKey ("com.syverix.dataplane.indexer.notrunning");
                break;

            // All thirteen states have a case, so this default only catches a newly added
            // constant.
            default:
                key = new I18nKey ("Unknown status (" + state + ")");
                break;
        }

        // Builds and history extensions get a progress banner, and NO_INDEX and ERROR get the
        // needs-rebuild banner with the <CONFIGURL> parameter. READY and DELETING_INDEX leave the
        // title and body keys null.
        switch (state.mapToExternalState())
        {
            case BUILDING_INDEX:
                if (state == State.READY_EXTENDING_HISTORY_INDEX)
                {
                    titleKey = new I18nKey ("com.syverix.dataplane.indexerwarning.currently-extending.title");
                    titleParams = new String [0];
                    bodyKey = new I18nKey ("com.syverix.dataplane.indexerwarning.currently-extending.body");
                    bodyParams = new String [] {extensionPercent};
                }
                else
                {
                    titleKey = new I18nKey ("com.syverix.dataplane.indexerwarning.currently-building.title");
                    titleParams = new String [0];
                    bodyKey = new I18nKey ("com.syverix.dataplane.indexerwarning.currently-building.body");
                    bodyParams = new String [] {percent};
                }

                break;

            case NO_INDEX:
            case ERROR:
                titleKey = new I18nKey ("com.syverix.dataplane.indexerwarning.needs-rebuild.title");
                titleParams = new String [0];
                bodyKey = new I18nKey ("com.syverix.dataplane.indexerwarning.needs-rebuild.body");
                bodyParams = new String [] {"<CONFIGURL>"};

                break;

            default:
                break;
        }

        // Non-clustered nodes always persist. In a cluster only the master persists, and not while
        // the election manager reports shutdown, so a standby node's state is kept only in this
        // task until it is promoted.
        if (electionManager.isClustered() && (!electionManager.isMaster() || electionManager.isShutdown()))
        {
            log.debug ("Not persisting indexer state as '" + state.toString() + "' because " +
                        (electionManager.isMaster() ? "we are shutting down" : "we are not the cluster master"));
        }
        else
        {
            // resetCounters assigns a new list rather than clearing the old one, so a status built
            // earlier keeps the messages it was given.
            indexerManager.setIndexerStatus (new IndexerManagerEventProcessorTaskStateAndMessages (state, key, parameters, inProgress, titleKey, titleParams, bodyKey, bodyParams, messages));
        }
    }

    /**
     * The count rises before the factory is called, so a failing getDefaultConnection still leaves
     * the count balanced by the caller's finally releaseConnection.
     */
    private PooledConnection acquireConnection() throws SQLException
    {
        connectionUseCount++;

        if (connection != null)
            return (connection);

        connection = connectionFactory.getDefaultConnection();

        return (connection);
    }

    /**
     * Closes the shared connection, swallowing exceptions, only when the last user releases it;
     * intermediate releases just decrement the count.
     */
    private void releaseConnection()
    {
        // An extra release is logged at debug level, and the decrement still happens.
        if (connectionUseCount == 0)
            log.debug ("Task should not have released too many connections");

        connectionUseCount--;

        if (connectionUseCount == 0 && connection != null)
        {
            AppUtil.optionallyCloseConnectionEatExceptions (connection);

            connection = null;
        }
    }
}
