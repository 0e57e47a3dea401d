/*
 * Processes history events through one background processor task fed by an in-memory
 * HistoryEventQueue. Without clustering, putEvent enqueues directly. When clustered, putEvent
 * spools each event to a database table and sends a cluster message, and startup also creates that
 * table under a named lock and starts a pull task built with the same queue, table type and
 * cluster listener. shutdown signals the pull task first, then posts a shutdown event to the queue
 * and waits with a limit of 2000.
 */
package com.syverix.dataplane.indexer;

import com.syverix.dataplane.HistoryEvent;
import com.syverix.dataplane.HistoryEventQueue;
import com.syverix.dataplane.ArsenaleHistoryEventTable;
import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.cluster.ClusterMessageListener;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.Shutdownable;
import com.syverix.dataplane.Identifiable;
import com.syverix.dataplane.indexer.tables.ArtStateTablesManager;
import com.syverix.dataplane.indexer.tasks.HistoryEventProcessorTask;
import com.syverix.dataplane.indexer.tasks.HistoryEventPullTask;
import com.syverix.dataplane.licensing.AppLicenseManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.task.AppRunnable;
import com.syverix.dataplane.util.task.AppTaskContext;
import com.syverix.dataplane.util.task.AppTaskManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;

import java.sql.SQLException;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HistoryEventProcessorManager implements Shutdownable {
	private static final Logger logger = LoggerFactory.getLogger(HistoryEventProcessorManager.class);
	private AppTaskManager taskManager;
	private Identifiable processorTaskHandle;
	private HistoryEventPullTask eventPullTask;
	private Identifiable pullTaskHandle;
	/**
	 * Created once in the constructor and shared by the processor task, the pull task and the
	 * unclustered putEvent path.
	 */
	private HistoryEventQueue eventQueue;
	private ArsenaleConnectionFactory connectionFactory;
	private HistoryCalculatorManager historyCalculatorManager;
	private CustomFieldTrackerManager customFieldTrackerManager;
	private CachedValuesConfigManager cachedValuesConfigManager;
	private IndexerManager indexerManager;
	private IssueManager issueManager;
	private CustomFieldManager customFieldManager;
	private ArtStateTablesManager artStateTablesManager;
	private AppUtil appUtil;
	private SystemInfoUtils systemInfoUtils;
	private AppLicenseManager appLicenseManager;
	private I18nResolver i18nResolver;
	private ElectionManager electionManager;
	private DelegatingDataManager delegatingDataManager;
	private ClusterMessageListener clusterMessageListener;
	private CustomFieldValuePersister customFieldValuePersister;

	public HistoryEventProcessorManager(AppTaskManager taskManager, ArsenaleConnectionFactory connectionFactory,
										HistoryCalculatorManager historyCalculatorManager,
										CustomFieldTrackerManager customFieldTrackerManager,
										CachedValuesConfigManager cachedValuesConfigManager,
										IndexerManager indexerManager,
										@ComponentImport IssueManager issueManager,
										@ComponentImport CustomFieldManager customFieldManager,
										ArtStateTablesManager artStateTablesManager, AppUtil appUtil,
										@ComponentImport SystemInfoUtils systemInfoUtils,
										AppLicenseManager appLicenseManager,
										@ComponentImport I18nResolver i18nResolver,
										ElectionManager electionManager,
										DelegatingDataManager delegatingDataManager,
										ClusterMessageListener clusterMessageListener,
										@ComponentImport CustomFieldValuePersister customFieldValuePersister) {
		this.taskManager = taskManager;
		this.connectionFactory = connectionFactory;
		this.historyCalculatorManager = historyCalculatorManager;
		this.customFieldTrackerManager = customFieldTrackerManager;
		this.cachedValuesConfigManager = cachedValuesConfigManager;
		this.indexerManager = indexerManager;
		this.eventQueue = new HistoryEventQueue();
		this.issueManager = issueManager;
		this.customFieldManager = customFieldManager;
		this.artStateTablesManager = artStateTablesManager;
		this.appUtil = appUtil;
		this.systemInfoUtils = systemInfoUtils;
		this.appLicenseManager = appLicenseManager;
		this.i18nResolver = i18nResolver;
		this.electionManager = electionManager;
		this.delegatingDataManager = delegatingDataManager;
		this.clusterMessageListener = clusterMessageListener;
		this.customFieldValuePersister = customFieldValuePersister;
	}

	/**
	 * An inner class, so the processor is built from the outer manager's fields; eventProcessor
	 * stays null until run starts.
	 */
	public class CallableHistoryEventProcessorTask extends AppRunnable {
		private static final long serialVersionUID = 9919129391234L;
		private HistoryEventProcessorTask eventProcessor;

		public void run() {
			try {
				eventProcessor = new HistoryEventProcessorTask(eventQueue, connectionFactory, historyCalculatorManager,
						customFieldTrackerManager, cachedValuesConfigManager, indexerManager, issueManager,
						customFieldManager, artStateTablesManager, appUtil, systemInfoUtils, appLicenseManager,
						i18nResolver, electionManager, customFieldValuePersister);
				eventProcessor.execute();
			} catch (Exception e) {
				// Any exception ends this run after logging; nothing here resubmits the task.
				logger.error("Got exception from History Event Processor Task: " + AppUtil.getPrintableStackTrace(e));
			}
		}

		/**
		 * Forwards to the processor only when it has been created; the manager's own shutdown
		 * stops it through the queue instead.
		 */
		@Override
		public synchronized void shutdown() {
			if (eventProcessor != null) {
				eventProcessor.shutdown();
			}

		}
	}

	/**
	 * The processor task is submitted first, whether or not the instance is clustered.
	 */
	public void startup() {
		processorTaskHandle = taskManager.submitTask(new CallableHistoryEventProcessorTask(),
				"History Event Processor Task", new AppTaskContext(3));
		// When clustered, events are spooled to the history event table and picked up by a pull task.
		if (electionManager.isClustered()) {
			ArsenaleHistoryEventTable eventTable;
			PooledConnection conn = null;
			try {
				conn = connectionFactory.getDefaultConnection();

				// create table if it does not exist
				Lock lock = delegatingDataManager.getLockForName(this.getClass().getName() + ".createHistoryEventTable");
				try {
					lock.lock();
					eventTable = new ArsenaleHistoryEventTable();
					if (eventTable.exists(conn)) {
						logger.debug("The history event table already exists and we do not need to create it");
					} else {
						logger.debug("The history event table does not exist, so we are creating it now");
						eventTable.createTable(conn);
					}
				}
				finally {
					lock.unlock();
				}
			} catch (SQLException e) {
				// A failed connection or table creation is only logged; the pull task below is
				// still started.
				logger.error("Cannot create event table", e);
			} finally {
				AppUtil.optionallyCloseConnectionEatExceptions(conn);
			}

			// Uses a new table object, separate from the one used for the creation check.
			eventPullTask = new HistoryEventPullTask(eventQueue, electionManager, clusterMessageListener, new ArsenaleHistoryEventTable(),
					connectionFactory);
			this.pullTaskHandle = taskManager.submitTask(eventPullTask, "History Event Pull Task", new AppTaskContext(7));
		}
	}

	@Override
	public void shutdown() {
		logger.debug("Shutting down HistoryEventProcessorManager");
		// stop the pull task if one was started
		if (pullTaskHandle != null) {
			logger.debug("Sending shutdown message to the history pull task");
			eventPullTask.shutdown();
			pullTaskHandle = null;
		}

		if (processorTaskHandle != null) {
			logger.debug("Sending shutdown message to the history processor task");
			// The processor stops through a shutdown event on its queue; the handle is cleared
			// afterwards even if the bounded wait ends before shutdown completes.
			eventQueue.postShutdownEvent();
			eventQueue.waitForShutdownComplete(2000);
			processorTaskHandle = null;
		}
	}

	public void putEvent(HistoryEvent event) {
		// When clustered, the event goes only to the database table, never to the local queue; a
		// cluster message is sent only after spooling succeeds.
		if (electionManager.isClustered()) {
			PooledConnection connection = null;
			try {
				connection = connectionFactory.getNewOrThreadLocalConnection();
				ArsenaleHistoryEventTable historyEventTable = new ArsenaleHistoryEventTable();
				historyEventTable.spoolEvent(connection, event);
				delegatingDataManager.sendClusterMessage("dataplane", "historyEventAdded");

			} catch (SQLException e) {
				// On SQLException the event is neither spooled nor queued locally; it is only
				// logged.
				logger.error("Could not get connection", e);
			}
			finally {
				AppUtil.optionallyCloseConnectionEatExceptions(connection);
			}
		} else {
			// Without clustering, the event goes straight onto the in-memory queue read by the
			// processor task.
			eventQueue.putEvent(event);
		}
	}
}
