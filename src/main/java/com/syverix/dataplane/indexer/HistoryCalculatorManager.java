/*
 * Coordinates the history tables. Schema checks, upgrades and drops each go through a new
 * DataplaneSchemaManager, while full or incremental history builds and daily extensions run as
 * background tasks submitted to AppTaskManager, each tracked by a handle that the running checks
 * poll. Stopping is cooperative: a stop method raises a volatile flag exposed through a getter,
 * then blocks until the task manager no longer reports the task. lastProcessedDate caches the
 * stored last processed date, and several paths clear it so that the next cached check rereads it.
 * Both tasks receive this manager.
 */
package com.syverix.dataplane.indexer;

import com.syverix.dataplane.HistoryInitialBuildCompleteEvent;
import com.syverix.dataplane.IndexerEvent;
import com.syverix.dataplane.IndexerEventQueue;
import com.syverix.dataplane.Identifiable;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.StateMapTable;
import com.syverix.dataplane.ArtStatePropertyStore;
import com.syverix.dataplane.DataplaneSchemaManager;
import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.tables.ArtStateTablesManager;
import com.syverix.dataplane.indexer.tasks.HistoryCalculatorExtenderTask;
import com.syverix.dataplane.indexer.tasks.HistoryCalculatorTask;
import com.syverix.dataplane.licensing.AppLicenseManager;
import com.syverix.dataplane.report.ReportTemplateManager;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HistoryCalculatorManager {
	private static final Logger logger = LoggerFactory.getLogger(HistoryCalculatorManager.class);

	private ArsenaleConnectionFactory connectionFactory;
	private AppTaskManager taskManager;
	private CustomFieldTrackerManager customFieldTrackerManager;
	private CachedValuesConfigManager cachedValuesConfigManager;
    private IssueManager issueManager;
    private CustomFieldManager customFieldManager;
	private ArtStateTablesManager artStateTablesManager;
	/**
	 * Volatile, so a true written by stopCalculatorTask on the caller's thread is visible to any
	 * other thread reading it through getStopHistoryCalculatorTask; startCalculatorTask resets it
	 * to false before each submission.
	 */
	private volatile boolean stopHistoryCalculatorTask = false;
	/**
	 * Null until the first startCalculatorTask; isTaskRunning treats null as not running, and each
	 * start replaces the previous handle.
	 */
	private Identifiable calculatorTaskHandle;
	private Identifiable extenderTaskHandle;
	/**
	 * Issue ids recorded through addProcessedIssue; as a set it keeps one entry per id however
	 * often it is added, and only clearProcessedIssueList removes ids.
	 */
	private Set<Long> processedIssueIds;
	private AppUtil appUtil;
	private SystemInfoUtils systemInfoUtils;
	private AppLicenseManager appLicenseManager;
	private I18nResolver i18nResolver;
	/**
	 * Extender counterpart of stopHistoryCalculatorTask, raised by stopDailyExtensionTask and read
	 * through getStopHistoryExtenderTask.
	 */
	private volatile boolean stopHistoryExtenderTask = false;
	/**
	 * Truncated copy of the stored last processed date; null means it is not loaded, so the next
	 * cached check reads it from ArtStatePropertyStore again.
	 */
	private Calendar lastProcessedDate;
	private ElectionManager electionManager;
	private DelegatingDataManager delegatingDataManager;
	private CustomFieldValuePersister customFieldValuePersister;

	public HistoryCalculatorManager(ArsenaleConnectionFactory connectionFactory, AppTaskManager appTaskManager,
									CustomFieldTrackerManager customFieldTrackerManager,
									CachedValuesConfigManager cachedValuesConfigManager,
                                    ReportTemplateManager reportTemplateManager,
                                    @ComponentImport IssueManager issueManager,
                                    @ComponentImport CustomFieldManager customFieldManager,
									ArtStateTablesManager artStateTablesManager, AppUtil appUtil,
									@ComponentImport SystemInfoUtils systemInfoUtils,
                                    AppLicenseManager appLicenseManager,
                                    @ComponentImport I18nResolver i18nResolver,
									ElectionManager electionManager,
									DelegatingDataManager delegatingDataManager,
									@ComponentImport CustomFieldValuePersister customFieldValuePersister) {
		this.connectionFactory = connectionFactory;
		this.taskManager = appTaskManager;
		this.customFieldTrackerManager = customFieldTrackerManager;
		this.calculatorTaskHandle = null;
		this.processedIssueIds = new HashSet<Long>();
		this.cachedValuesConfigManager = cachedValuesConfigManager;
		this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
		this.artStateTablesManager = artStateTablesManager;
		this.appUtil = appUtil;
		this.systemInfoUtils = systemInfoUtils;
        this.appLicenseManager = appLicenseManager;
		this.i18nResolver = i18nResolver;
		this.lastProcessedDate = null;
		this.electionManager = electionManager;
		this.delegatingDataManager = delegatingDataManager;
		this.customFieldValuePersister = customFieldValuePersister;
	}

	/**
	 * Result pair for testIfHistoryTablesExistAndIfUpgradeNecessary; tablesExist is filled from
	 * isUpToDate after any upgrade, not from an existence check, so a schema that is present but
	 * outdated reports false.
	 */
	public class HistoryTableStatus
	{
		private Boolean tablesExist;
		private Boolean upgradeNecessary;

		public HistoryTableStatus(Boolean tablesExist, Boolean upgradeNecessary)
		{
			this.tablesExist = tablesExist;
			this.upgradeNecessary = upgradeNecessary;
		}

		public Boolean getTablesExist() {
			return this.tablesExist;
		}

		public Boolean getUpgradeNecessary() {
			return this.upgradeNecessary;
		}
	}

	/**
	 * Reads the stored version first, then upgrades only when the art state store exists and the
	 * version is below 7. For version 5, upgradeFrom(conn, 5) runs, its result becomes
	 * upgradeNecessary, and isUpToDate is checked after it; for version 7 or a missing store,
	 * nothing is upgraded and upgradeNecessary is false.
	 */
	public HistoryTableStatus testIfHistoryTablesExistAndIfUpgradeNecessary(PooledConnection conn) throws SQLException
	{
		DataplaneSchemaManager schemaManager = new DataplaneSchemaManager(connectionFactory, delegatingDataManager);
		long version = schemaManager.getArtStateStore().getVersion(conn);
		logger.debug("Current database version: v" + version);
		if (schemaManager.getArtStateStore().exists(conn) && version < 7) {
			boolean upgradeWasNecessary = schemaManager.upgradeFrom(conn, version);
			boolean isUpToDate = schemaManager.isUpToDate(conn);
			return new HistoryTableStatus(isUpToDate, upgradeWasNecessary);
		}
		else {
			return new HistoryTableStatus(schemaManager.isUpToDate(conn), false);
		}
	}

	public boolean doesAnyTableExist(PooledConnection conn) throws SQLException
	{
		DataplaneSchemaManager schemaManager = new DataplaneSchemaManager(connectionFactory, delegatingDataManager);
		return schemaManager.anyTableExists(conn);
	}

	public void dropTables(PooledConnection conn) {
		// The cache is cleared before the drop, so the next cached extension check rereads the
		// date instead of keeping a value that came from the dropped tables.
		lastProcessedDate = null;
		DataplaneSchemaManager schemaManager = new DataplaneSchemaManager(connectionFactory, delegatingDataManager);
		schemaManager.dropAll(conn);
	}

    /**
     * As an inner class, run reads the outer manager's dependencies and lastProcessedDate
     * directly; the historyCalculatorManager argument is that same manager, handed on to
     * HistoryCalculatorTask.
     */
    public class CallableHistoryCalculatorTask extends AppRunnable {
        private static final long serialVersionUID = 50500100011L;
		private HistoryCalculatorTask historyCalculator;
        private IndexerEventQueue indexerEventQueue;
        private HistoryCalculatorManager historyCalculatorManager;
        private Boolean performIncrementalIndex;

        public CallableHistoryCalculatorTask(IndexerEventQueue indexerEventQueue, HistoryCalculatorManager historyCalculatorManager, Boolean performIncrementalIndex) {
            this.indexerEventQueue = indexerEventQueue;
            this.historyCalculatorManager = historyCalculatorManager;
            this.performIncrementalIndex = performIncrementalIndex;
			// Stays null until run builds the calculator, so a shutdown before then has nothing to
			// signal.
			this.historyCalculator = null;
        }

        public void run() {
			// Created before the try, so the completion event carries whatever messages execute
			// gathered even when it throws.
			ArrayList<HistoryCalculatorMessage> messages = new ArrayList<HistoryCalculatorMessage>();
            try {
                // performIncrementalIndex is unboxed here; a null value would throw inside the try
                // and end as a failed completion event.
                if (performIncrementalIndex)
                    logger.info("Incrementally building history table from long-running task");
                else {
                    logger.info("Creating history table from long-running task");
                    // A full rebuild invalidates the cached last processed date, so the next
                    // cached check reloads it.
                    lastProcessedDate = null;
                }
				historyCalculator = new HistoryCalculatorTask(connectionFactory, indexerEventQueue, historyCalculatorManager,
						customFieldTrackerManager, cachedValuesConfigManager, issueManager, customFieldManager,
						artStateTablesManager, appUtil, systemInfoUtils, appLicenseManager,
						i18nResolver, electionManager, customFieldValuePersister);
				historyCalculator.execute(performIncrementalIndex, messages);
				// The queue is optional: when it is null the build still runs, but no success or
				// failure event is posted.
				if (indexerEventQueue != null)
					indexerEventQueue.putEvent(new HistoryInitialBuildCompleteEvent(true, messages));
            } catch (Exception e) {
                // Any exception, unchecked ones included, ends as a failed completion event
                // instead of leaving the task.
                logger.error("Could not finish history calculator run", e);
            	if (indexerEventQueue != null)
					indexerEventQueue.putEvent(new HistoryInitialBuildCompleteEvent(false, messages));
            } finally {
				logger.info("Long-running history table build task is finished");
			}
        }

		/**
		 * Sends a shutdown signal to the history calculator task, if it is running.
		 */
		public synchronized void shutdown() {
			// Only the historyCalculator reference is checked, so a call made before run creates
			// the calculator does nothing.
			if (historyCalculator != null)
			 	historyCalculator.shutdown();
		}
    }

	/**
	 * Resets the stop flag before submitting, so a stop requested for an earlier run does not
	 * carry over. A second call submits another task and overwrites calculatorTaskHandle, after
	 * which isTaskRunning tracks only the newer task.
	 */
	public void startCalculatorTask(final IndexerEventQueue indexerEventQueue, final Boolean performIncrementalIndex) {
		HistoryCalculatorManager temp = this;
		stopHistoryCalculatorTask = false;
		calculatorTaskHandle = taskManager.submitTask(new CallableHistoryCalculatorTask(indexerEventQueue, temp, performIncrementalIndex), "History Calculator Task", new AppTaskContext(0));
    }

	/**
	 * Private: only stopCalculatorTask raises the flag, and startCalculatorTask lowers it by
	 * writing the field directly.
	 */
	private void setStopHistoryCalculatorTask(boolean t) {
		this.stopHistoryCalculatorTask = t;
	}

	public boolean getStopHistoryCalculatorTask() {
		return this.stopHistoryCalculatorTask;
	}

	public void setStopHistoryExtenderTask(boolean t) {
		this.stopHistoryExtenderTask = t;
	}

	public boolean getStopHistoryExtenderTask() {
		return this.stopHistoryExtenderTask;
	}

	/**
	 * Blocks the caller with no timeout, checking every 250 ms until the task manager no longer
	 * reports the handle as running, and returns at once when no task runs. The flag stays true
	 * until the next start.
	 */
	public void stopCalculatorTask() {
		if (isTaskRunning()) {
			boolean interrupted = false;
			this.setStopHistoryCalculatorTask(true);
			// block until the other task terminates
			do {
				try {
					Thread.sleep(250);
				} catch (final InterruptedException e) {
					interrupted = true; // and continue waiting
				}
			} while (isTaskRunning());
			if (interrupted) {
				Thread.currentThread().interrupt(); // restore the interrupt flag
			}
		}
	}

	/**
	 * A null handle means no task was ever started; that case is answered as false without asking
	 * the task manager.
	 */
	public Boolean isTaskRunning() {
		return (this.calculatorTaskHandle != null && this.taskManager.isTaskRunning(this.calculatorTaskHandle));
	}

	/**
	 * Indicates if the history table needs to be extended right away, as reported by the state map.
	 *
	 * @param conn the connection to use to query state map
	 * @return true if the state map reports that an extension is required
	 */
	public boolean isImmediateHistoryTableExtensionRequired(PooledConnection conn) {
		StateMapTable stateMapTable = new StateMapTable();
		return stateMapTable.isOutOfDate(conn);
	}

	/**
	 * Indicates if a history extension needs to take place, using a cached copy of the last processed date.
	 *
	 * @param conn database connectivity
	 * @return true if the system clock is after the saved last processed date
	 */
	public Boolean getCachedIsHistoryTableExtensionRequired(PooledConnection conn) {
		if (isTaskRunning() || isExtenderTaskRunning()) // no extension while either task is running
			return false;

		// Loaded lazily; on SQLException the method returns false and leaves the cache null, so
		// the next call retries the read.
		if (lastProcessedDate == null) {
			try {
				lastProcessedDate = AppUtil.truncateDate(new ArtStatePropertyStore().getLastProcessedDate(conn));
			} catch (SQLException e) {
				return false;
			}
		}
		// Both sides go through AppUtil.truncateDate, so they are compared at the same
		// granularity; a stored value equal to today's truncated value gives false, and only a
		// later today gives true.
		return AppUtil.truncateDate(new GregorianCalendar()).after(lastProcessedDate);
	}

	public void resetCachedLastProcessedDate() {
		lastProcessedDate = null;
	}

	/**
	 * Determines if there is a history map, and if so, if it is older than X days.
	 *
	 * @param conn connection
	 * @param days number of days to test if the map is over
	 * @return boolean indicating if the history table is older than X days
	 */
	public boolean isHistoryMapOlderThanXDays(PooledConnection conn, int days) {
		StateMapTable stateMapTable = new StateMapTable();
		return stateMapTable.isOutOfDate(conn, days);
	}

    /**
     * Runs executeHistoryExtenderTask on a task thread and reports the outcome as a
     * NOTIFY_HISTORY_TABLE_EXTENSION_COMPLETE event; it posts without a null check, so it needs a
     * non-null queue.
     */
    public class CallableHistoryCalculatorExtensionTask extends AppRunnable {
        private static final long serialVersionUID = 40102341342L;
        private IndexerEventQueue indexerEventQueue;
		private boolean isFailover;

        public CallableHistoryCalculatorExtensionTask(IndexerEventQueue indexerEventQueue, boolean isFailover) {
            this.indexerEventQueue = indexerEventQueue;
			this.isFailover = isFailover;
        }

        public void run() {
			try {
				logger.info("Extending history table from long-running task");
				executeHistoryExtenderTask(indexerEventQueue, isFailover);
				indexerEventQueue.putEvent(new IndexerEvent(IndexerEventType.NOTIFY_HISTORY_TABLE_EXTENSION_COMPLETE, true));
			} catch (final SQLException | InvalidIssueStateMapException e) {
				logger.error("Could not finish history extension run", e);
				indexerEventQueue.putEvent(new IndexerEvent(IndexerEventType.NOTIFY_HISTORY_TABLE_EXTENSION_COMPLETE, false));
			} finally {
				logger.info("Extension of history table is finished");
			}
		}

		/**
		 * This task holds nothing to signal; stopDailyExtensionTask raises stopHistoryExtenderTask
		 * instead.
		 */
		@Override
		public synchronized void shutdown() {
			// Intentionally empty.
		}
    }

    public void startDailyExtensionTask(final IndexerEventQueue indexerEventQueue, boolean isFailover) {
        // Overwrites extenderTaskHandle, which isExtenderTaskRunning and stopDailyExtensionTask
        // poll.
        extenderTaskHandle = taskManager.submitTask(new CallableHistoryCalculatorExtensionTask(indexerEventQueue, isFailover), "History Extender Task", new AppTaskContext(5));
    }

	/**
	 * Runs the extender synchronously on the caller's thread with isFailover false and posts no
	 * completion event of its own; failures are logged and swallowed, and the cache is cleared
	 * only after a successful run.
	 */
	public void runDailyExtensionTaskFromHistoryCalculator(ArsenaleConnectionFactory connectionFactory,
								   							   IndexerEventQueue indexerEventQueue) {
		try {
			executeHistoryExtenderTask(indexerEventQueue, false);
			lastProcessedDate = null;
		} catch (SQLException | InvalidIssueStateMapException e) {
			logger.error("Got error trying to extend history table", e);
		}
	}

	private void executeHistoryExtenderTask(IndexerEventQueue indexerEventQueue, boolean isFailover)
			throws SQLException, InvalidIssueStateMapException
	{
		// A new extender is built on each call and given this manager as its back reference.
		HistoryCalculatorExtenderTask extender = new HistoryCalculatorExtenderTask(
				connectionFactory, electionManager, this, indexerEventQueue, isFailover);
		extender.execute();
	}

    public Boolean isExtenderTaskRunning() {
        // Uses the same rule as isTaskRunning: a null handle counts as not running.
        return (this.extenderTaskHandle != null && this.taskManager.isTaskRunning(this.extenderTaskHandle));
    }

    /**
     * Uses the same blocking 250 ms poll with no timeout as stopCalculatorTask. After the task
     * ends, the cached date is cleared, so the next cached check rereads the stored date instead
     * of the value cached before the run.
     */
    public void stopDailyExtensionTask() {
        if (isExtenderTaskRunning()) {
            boolean interrupted = false;
            this.setStopHistoryExtenderTask(true);

			// block until the other task terminates
            do {
                try {
                    Thread.sleep(250);
                } catch (final InterruptedException e) {
                    interrupted = true; // and continue waiting
                }
            } while (isExtenderTaskRunning());
			this.lastProcessedDate = null;
            if (interrupted) {
                Thread.currentThread().interrupt(); // restore the interrupt flag
            }
        }
    }

    public void clearProcessedIssueList() {
        this.processedIssueIds.clear();
    }

    public void addProcessedIssue(long id) {
        this.processedIssueIds.add(id);
    }

    /**
     * An id added through addProcessedIssue keeps being reported until clearProcessedIssueList
     * runs.
     */
    public Boolean hasProcessedIssue(long id) {
        return this.processedIssueIds.contains(id);
    }

    public PersistedIndexerStatus getPersistedIndexStatus(PooledConnection conn) {
        // A new property store is built on each call; nothing is cached here, unlike
        // lastProcessedDate.
        ArtStatePropertyStore store = new ArtStatePropertyStore();
        return store.getIndexerStatus(conn);
    }
}
