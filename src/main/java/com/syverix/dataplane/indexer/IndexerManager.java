/*
 * Spring component that fronts the indexer: each public request method wraps an IndexerEventType
 * in an IndexerEvent and passes it to enqueueEvent. In a cluster, enqueueEvent spools the event to
 * a database event table and broadcasts a cluster message. Otherwise it puts the event straight on
 * the local IndexerEventQueue. startup must run after injection: it submits a processor task that
 * consumes that same queue, plus a pull task when clustered, before it queues STARTUP. The
 * processor publishes state and messages through setIndexerStatus into the delegating data manager
 * under one key, and all status, warning and state queries read them back from there.
 */
package com.syverix.dataplane.indexer;

import com.syverix.dataplane.IndexerEventQueue;
import com.syverix.dataplane.ArsenaleIndexerEventTable;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.IndexerEvent;
import com.syverix.dataplane.ExtendHistoryIndexEvent;
import com.syverix.dataplane.cluster.ClusterManagerProxy;
import com.syverix.dataplane.cluster.ClusterMessageListener;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.Shutdownable;
import com.syverix.dataplane.Identifiable;
import com.syverix.dataplane.indexer.tasks.IndexerEventPullTask;
import com.syverix.dataplane.indexer.tasks.IndexerManagerEventProcessorTask;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.ApplicationMessage;
import com.syverix.dataplane.util.HtmlApplicationMessage;
import com.syverix.dataplane.util.task.AppRunnable;
import com.syverix.dataplane.util.task.AppTaskContext;
import com.syverix.dataplane.util.task.AppTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IndexerManager implements Shutdownable {

    private static final Logger log = LoggerFactory.getLogger(IndexerManager.class);
    /**
     * Data-manager key for the published state, i.e.
     * "com.syverix.dataplane.indexer.IndexerManager.stateAndMessages"; setIndexerStatus and
     * getIndexerStateAndMessages must use the same key.
     */
    private static final String stateAndMessagesKey = IndexerManager.class.getName() + ".stateAndMessages";

    /**
     * User-visible indexer states; the processor's internal State values are converted with
     * mapToExternalState, and a null state becomes ERROR.
     */
    public enum ExternalState {
        READY, BUILDING_INDEX, NO_INDEX, DELETING_INDEX, ERROR
    }

    @Autowired private AppTaskManager taskManager;
    @Autowired private ArsenaleConnectionFactory connectionFactory;

    @Autowired private HistoryCalculatorManager historyCalculatorManager;
    @Autowired private DateTableManager dateTableManager;
    @Autowired private CustomFieldTrackerManager customFieldTrackerManager;
    @Autowired private HistoryEventProcessorManager historyEventProcessorManager;
    @Autowired private TempTableManager tempTableManager;
    @Autowired private DelegatingDataManager dataManager;
    @Autowired private ClusterManagerProxy clusterManagerProxy;
    /**
     * Injected through setElectionManager, not as a field; enqueueEvent and startTasks dereference
     * it, so it must be set before either runs.
     */
    private ElectionManager electionManager;
    @Autowired private ClusterMessageListener clusterMessageListener;
    @Autowired private ConfigManager configManager;

    @Autowired @ComponentImport private I18nResolver i18nResolver;

    /**
     * Created once in the constructor; the processor task reads it, the pull task is handed it,
     * and getIndexerEventQueue exposes it.
     */
    private IndexerEventQueue eventQueue;
    private IndexerEventPullTask eventPullTask;
    /**
     * Set by startup; onXmlRestore reads it to decide whether DELETE_ALL can be queued now or must
     * wait in restorePending.
     */
    private Boolean started;
    private Boolean restorePending;

    /**
     * stopTasks only tests these handles for null, to know which tasks were submitted, and clears
     * them afterwards.
     */
    private Identifiable eventPullTaskHandle;
    private Identifiable eventProcessorTaskHandle;

    /**
     * Makes each local get and set of the shared state object happen one at a time within this
     * node.
     */
    private final Object stateLock = new Object();

    public IndexerManager() {
        this.eventQueue = new IndexerEventQueue();
        this.started = false;
        this.restorePending = false;
    }

    /**
     * Besides storing the manager, registers this instance with it so it can reach the indexer.
     */
    @Autowired
    public void setElectionManager(ElectionManager electionManager){
        this.electionManager = electionManager;
        this.electionManager.setIndexerManager(this);
    }

    /**
     * Tasks are submitted before STARTUP is queued, so a processor is already attached to the
     * queue when the first event arrives.
     */
    public void startup() {
        startTasks();

        IndexerEvent startupEvent = new IndexerEvent(IndexerEventType.STARTUP);
        enqueueEvent(startupEvent);

        started = true;

        // Carries out a restore that arrived before startup; the DELETE_ALL is queued after
        // STARTUP, so it is processed after it.
        if (restorePending) {
            deleteIndexes();
            restorePending = false;
        }
    }

    @Override
    public void shutdown() {
        log.debug("Shutting down IndexerManager");
        stopTasks();
    }

    public void buildAllTables() {
        IndexerEvent event = new IndexerEvent(IndexerEventType.BUILD_ALL);
        
        enqueueEvent(event);
    }

    public void performIncrementalIndex(){
        IndexerEvent event = new IndexerEvent(IndexerEventType.INCREMENTALLY_BUILD_HISTORY_ONLY);

        enqueueEvent(event);
    }

    public void deleteIndexes() {
        IndexerEvent event = new IndexerEvent(IndexerEventType.DELETE_ALL);

        enqueueEvent(event);
    }

    /**
     * Queues an extension event, not a plain IndexerEvent; the meaning of its false argument lies
     * in ExtendHistoryIndexEvent.
     */
    public void performDailyHistoryExtension(){
        enqueueEvent(new ExtendHistoryIndexEvent(false));
    }

    public void forceStopIndexer() {
        IndexerEvent event = new IndexerEvent(IndexerEventType.STOP_INDEXER);

        enqueueEvent(event);
    }

    /**
     * Routes every request: clustered nodes write to the shared event table and then notify the
     * cluster, standalone nodes put the event on the local queue directly.
     */
    private void enqueueEvent(IndexerEvent event)
    {
        if(electionManager.isClustered())
        {
            PooledConnection connection = null;
            try
            {
                connection = connectionFactory.getNewOrThreadLocalConnection();
                ArsenaleIndexerEventTable table = new ArsenaleIndexerEventTable();
                // The row is written before the cluster message is sent, so a node reacting to the
                // message can already read the event.
                table.spoolEvent(connection, event);
                dataManager.sendClusterMessage("dataplane","indexerEventAdded");

            }  catch (SQLException e) {
                log.error("Could not get connection", e);
            } finally {
                // Runs whether spooling succeeded or not, so the connection is always handed back.
                AppUtil.optionallyCloseConnectionEatExceptions(connection);
            }
        } else{
            this.eventQueue.putEvent(event);
        }
    }

    /**
     * Indexes are dropped after a data restore; before startup the DELETE_ALL cannot be queued
     * yet, so only a flag is set for startup to act on.
     */
    public void onXmlRestore()
    {
        if(this.started)
        {
            this.deleteIndexes();
        } else
        {
            restorePending = true;
        }

    }

    /**
     * Returns null if there is no warning. Otherwise new ApplicationMessage object will be returned containing the
     * warning message. The urls will have <CONFIGURL> replaced with actual admin config url.
     */
    public ApplicationMessage getIndexerWarning(String contextPath) {
        // Never null, because the getter falls back to a default object.
        IndexerManagerEventProcessorTaskStateAndMessages stateAndMessages = getIndexerStateAndMessages();

        // No warning title key means no warning to show, so null is returned.
        if (stateAndMessages == null || stateAndMessages.getWarningTitleKey() == null) {
            return null;
        }

        // A null context path becomes empty, so the link becomes
        // "/secure/DataplaneAdminConfig.jspa".
        if (contextPath == null)
            contextPath = "";

        String[] titleArgs = replaceConfigUrls(stateAndMessages.getWarningTitleArgs(), contextPath);
        String[] bodyArgs = replaceConfigUrls(stateAndMessages.getWarningBodyArgs(), contextPath);

        // The title and body keys are resolved with their own argument arrays after the config-URL
        // replacement.
        return new HtmlApplicationMessage(i18nResolver.getText(stateAndMessages.getWarningTitleKey().getKey(), titleArgs),
            i18nResolver.getText(stateAndMessages.getWarningBodyKey().getKey(), bodyArgs));
    }

    public List<HistoryCalculatorMessage> getIndexerMessages() {
        IndexerManagerEventProcessorTaskStateAndMessages stateAndMessages = getIndexerStateAndMessages();

        // Gives an empty list instead of null, so callers can iterate the result without checking
        // it.
        return stateAndMessages != null ? stateAndMessages.getMessages() : new ArrayList<HistoryCalculatorMessage>();
    }

    /**
     * Copies the array and replaces each "<CONFIGURL>"; with context "/jira" it becomes
     * "/jira/secure/DataplaneAdminConfig.jspa". Null entries stay null.
     */
    private String[] replaceConfigUrls(String[] messages, String contextPath) {
        final int len = messages.length;
        final String[] result = new String[len];
        for(int i = 0; i < len; i++)
            result[i] = messages[i] != null ? messages[i].replaceAll("<CONFIGURL>", contextPath + "/secure/DataplaneAdminConfig.jspa") : null;
        return result;
    }

    public String getIndexerStatusForDisplay() {
        String message = "";
        IndexerManagerEventProcessorTaskStateAndMessages stateAndMessages = this.getIndexerStateAndMessages();
        // Resolves the status key in the resolver's current locale, in contrast to
        // getIndexerStatus.
        message += i18nResolver.getText(stateAndMessages.getI18nStatusKey().getKey(), stateAndMessages.getI18nArgs());

        // The time appended is the moment of rendering, not when the state was recorded, formatted
        // as yyyy-MM-dd HH:mm:ss in the default time zone.
        if (stateAndMessages.getShowDate()) {
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            message += " <span class=\"timestamp\">(" + df.format(new Date()) + ")</span>";
        }

        return message;
    }

    public String getIndexerStatus() {
        IndexerManagerEventProcessorTaskStateAndMessages stateAndMessages = getIndexerStateAndMessages();
    	// Same status text as the display method, but always resolved in English and without the
    	// timestamp markup.
    	return i18nResolver.getText(Locale.ENGLISH, stateAndMessages.getI18nStatusKey().getKey(), stateAndMessages.getI18nArgs());
    }

    /**
     * Non-static inner class: run reads the outer manager's queue and injected managers directly.
     */
    public class CallableIndexerManagerEventProcessorTask extends AppRunnable {
        private static final long serialVersionUID = 300123412341L;

        private IndexerManager indexerManager;
        private IndexerManagerEventProcessorTask eventProcessor;

        public CallableIndexerManagerEventProcessorTask(IndexerManager indexerManager) {
            this.indexerManager = indexerManager;
            this.eventProcessor = null;
        }

        @Override
        public void run() {
            try {
                // The processor is built inside run, so its dependencies are read when the task
                // starts, not when it is submitted.
                eventProcessor = new IndexerManagerEventProcessorTask(indexerManager, eventQueue, connectionFactory,
                        historyCalculatorManager, dateTableManager, historyEventProcessorManager, customFieldTrackerManager,
                        tempTableManager, electionManager, clusterManagerProxy, configManager);
                eventProcessor.execute();
            } catch (Exception e) {
                // Any exception ends the task after logging; the processor is not restarted here.
                log.error("Unhandled exception while running IndexerManagerEventProcessorTask", e);
            }
        }

        @Override
        public synchronized void shutdown() {
            if (eventProcessor != null) {
                eventProcessor.shutdown();
            }
        }
    }

    private void startTasks() {

        // Only clustered nodes need the shared event table and the pull task.
        if(this.electionManager.isClustered())
        {
            //ensure there is an arsenale indexer event table
            PooledConnection connection = null;
            try
            {
                connection = connectionFactory.getDefaultConnection();
                // A lock named after this class, taken from the data manager, so the existence
                // check and the create step run as one unit with respect to other holders of the
                // same lock.
                final Lock lock = dataManager.getLockForName(getClass().getName() + ".createIndexerEventTable");
                try
                {
                    ArsenaleIndexerEventTable table = new ArsenaleIndexerEventTable();
                    lock.lock();
                    // Checking inside the lock means two nodes starting together cannot both try
                    // to create the table.
                    if (table.exists(connection))
                    {
                        log.debug("The indexer event table already exists and we do not need to create it");
                    } else
                    {
                        log.debug("The indexer event table does not exist, so we are creating it now");
                        table.createTable(connection);
                    }
                } finally
                {
                    lock.unlock();
                }
            } catch (SQLException e)
            {
                // A failed create is only logged; the pull task is still submitted afterwards.
                log.error("Cannot create event table", e);
            } finally {
                AppUtil.optionallyCloseConnectionEatExceptions(connection);
            }

            // Gets the local queue and a fresh table accessor, linking spooled rows to the local
            // processor.
            eventPullTask = new IndexerEventPullTask(this.eventQueue, electionManager, this.clusterMessageListener, new ArsenaleIndexerEventTable(), connectionFactory);
            eventPullTaskHandle = taskManager.submitTask(
                    eventPullTask,
                    "Indexer Event Pull Task",
                    new AppTaskContext(9));
        }

        //The event processor task
        eventProcessorTaskHandle = taskManager.submitTask(
            new CallableIndexerManagerEventProcessorTask(this),
            "Indexer Manager Event Processor Task",
            new AppTaskContext(4));

    }

    /**
     * Stops the pull task first so it feeds no more events, then stops the processor.
     */
    private void stopTasks() {
        if (eventPullTaskHandle != null) {
            log.debug("Sending shutdown message to the indexer event pull task");
            eventPullTask.shutdown();
            eventPullTaskHandle = null;
        }

        /*
         * Ask the Event Processor Task to shutdown, and wait up to 2 seconds for it to complete.
         */
        if (eventProcessorTaskHandle != null) {
            log.debug("Sending shutdown message to the indexer event processor task");
            // The processor is signalled through the shared queue, not through its task handle.
            eventQueue.postIndexerEvent();
            eventQueue.waitForShutdownComplete(2000L);
            // The handle is cleared even if the wait ends by timeout.
            eventProcessorTaskHandle = null;
        }
    }

    /**
     * Failover is queued as an ordinary event, so it is handled in order with other queued
     * requests.
     */
    public void failedOver() {
        IndexerEvent event = new IndexerEvent(IndexerEventType.RECEIVED_FAILOVER);
        this.enqueueEvent(event);
    }

    public void performDailyDateExtension()
    {
        enqueueEvent(new IndexerEvent(IndexerEventType.EXTEND_DATE_TABLE));
    }

    public void debugCreateHistoryIndex() {

        IndexerEvent event = new IndexerEvent(IndexerEventType.BUILD_HISTORY_ONLY);

        enqueueEvent(event);
    }

    public void debugCreateDateTable() {
        IndexerEvent event = new IndexerEvent(IndexerEventType.BUILD_DATE_ONLY);

        enqueueEvent(event);
    }

    public IndexerManager.ExternalState getIndexerExternalState() {
        // The getter never returns null, but the State inside it can be null, which the next line
        // maps to ERROR.
        final IndexerManagerEventProcessorTask.State state = getIndexerStateAndMessages().getState();

        //Map the Internal State to a user-visible state
        return state == null ? ExternalState.ERROR : state.mapToExternalState();
    }

    public IndexerManagerEventProcessorTask.State getIndexerInternalState() {
        return getIndexerStateAndMessages().getState();
    }

    public boolean isHistoryCalculatorRunning() {
        return (getIndexerStateAndMessages().getState() == IndexerManagerEventProcessorTask.State.BUILDING_HISTORY_INDEX);
    }

    /**
     * True for every state except the five listed, including a null state, so history events are
     * handled only while the indexer is ready, extending or building history.
     */
    public boolean shouldIgnoreAllHistoryEvents() {
        final IndexerManagerEventProcessorTask.State state = getIndexerStateAndMessages().getState();
        return     (state != IndexerManagerEventProcessorTask.State.READY_EXTENDING_DATE_TABLE
                && state != IndexerManagerEventProcessorTask.State.BUILDING_HISTORY_INDEX
                    && state != IndexerManagerEventProcessorTask.State.INCREMENTALLY_BUILDING_HISTORY_INDEX
                    && state != IndexerManagerEventProcessorTask.State.READY_EXTENDING_HISTORY_INDEX
                && state != IndexerManagerEventProcessorTask.State.READY);
    }

    public boolean isExtendingHistoryIndex() {
        return getIndexerStateAndMessages().getState() == IndexerManagerEventProcessorTask.State.READY_EXTENDING_HISTORY_INDEX;
    }

    public IndexerEventQueue getIndexerEventQueue(){
        return this.eventQueue;
    }

    public void rescheduleHistoryAndDateTableExtensionJob(){
        this.dateTableManager.rescheduleHistoryAndDateTableExtensionJob();
    }

    /**
     * Publishes the snapshot through the data manager under the shared key, so every reader of
     * getIndexerStateAndMessages sees it.
     */
    public void setIndexerStatus(IndexerManagerEventProcessorTaskStateAndMessages stateAndMessages) {
        synchronized (stateLock) {
            dataManager.set(stateAndMessagesKey, IndexerManagerEventProcessorTaskStateAndMessages.class, stateAndMessages);
        }
    }

    public IndexerManagerEventProcessorTaskStateAndMessages getIndexerStateAndMessages() {
        IndexerManagerEventProcessorTaskStateAndMessages stateAndMessages;

        synchronized (stateLock) {
            stateAndMessages = dataManager.get(
                stateAndMessagesKey,
                IndexerManagerEventProcessorTaskStateAndMessages.class);
        }

        // With nothing stored yet, the default snapshot reports NO_INDEX with no warning and no
        // messages.
        return stateAndMessages != null ? stateAndMessages : new IndexerManagerEventProcessorTaskStateAndMessages();
    }
}
