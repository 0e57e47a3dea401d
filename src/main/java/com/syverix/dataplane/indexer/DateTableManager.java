package com.syverix.dataplane.indexer;

import com.syverix.dataplane.DateDimensionTable;
import com.syverix.dataplane.Identifiable;
import com.syverix.dataplane.IndexerEvent;
import com.syverix.dataplane.IndexerEventQueue;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.Shutdownable;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.tasks.DateTableCreatorTask;
import com.syverix.dataplane.indexer.tasks.DateTableExtenderTask;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.PluginFrameworkStateManager;
import com.syverix.dataplane.util.task.AppRunnable;
import com.syverix.dataplane.util.task.AppTaskContext;
import com.syverix.dataplane.util.task.AppTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Manages the date table used for historical queries, helping to set up the
 * table and to schedule updates.
 */
@Component
public class DateTableManager implements Shutdownable {
    private static final Logger logger = LoggerFactory.getLogger(DateTableManager.class);

    private PluginScheduler pluginScheduler;
    private ArsenaleConnectionFactory connectionFactory;
    private PluginFrameworkStateManager frameworkStateManager;
    private AppTaskManager taskManager;
    private Identifiable extensionTaskFuture;
    private Identifiable creatorTaskFuture;


    public DateTableManager(
        @ComponentImport final PluginScheduler pluginScheduler,
        final ArsenaleConnectionFactory connectionFactory,
        final AppTaskManager taskManager,
        final PluginFrameworkStateManager pluginFrameworkStateManager) {
        this.pluginScheduler = pluginScheduler;
        this.connectionFactory = connectionFactory;
        this.taskManager = taskManager;
        this.frameworkStateManager = pluginFrameworkStateManager;
        extensionTaskFuture = null;
        creatorTaskFuture = null;
    }

    /**
     * Checks for the existence of the date dimension table, for use when
     * choosing whether to issue the creator or extender task on startup
     * @param pConn The database connection to use
     * @return boolean
     */
    public Boolean doesDateTableExist(final PooledConnection pConn) {
        DateDimensionTable dt = new DateDimensionTable();

        return dt.exists(pConn);
    }


    /**  Drops the date table. Useful for uninstall. */
    public void dropTable(final PooledConnection pConn) {
        DateDimensionTable dt = new DateDimensionTable();

        dt.drop(pConn);
    }

    /**
     * Called when the plugin starts up, this schedules the daily job that
     * keeps the date dimension table up-to-date.
     */
    public void startup() {
        logger.debug("Starting up DateTableManager");
        scheduleDateTableJob();
    }

    /** Disables the scheduled job for updating the date table. */
    @Override
    public void shutdown() {
        logger.debug("Shutting down DateTableManager");
        unscheduleDateTableJob();
    }

    /**
     * Sets up the repeating job that handles date table creation as part of
     * plugin startup
     */
    private void scheduleDateTableJob() {
        // Reset the schedule
        unscheduleDateTableJob();

        // Uses the JVM default time zone. Example: called at 14:30, the first run is at 00:00 the
        // next day.
        Calendar cal = new GregorianCalendar();

        // Set it to midnight
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);

        // Move it to the following day, so the first run is at the next midnight
        cal.add(Calendar.DATE, 1);

        logger.debug("Setting up date table job to start at " + cal.getTime().toString());

        // The interval is 24 * 60 * 60 * 1000L = 86,400,000 ms, and the L keeps the product in
        // long arithmetic. The job name must match the one used in unscheduleDateTableJob.
        pluginScheduler.scheduleJob(
            "arsenaleDateTableJob", // unique name of the job
            HistoryAndDateTableExtensionJob.class, // class of the job
            new HashMap<String, Object>(), // data that needs to be passed to
                                           // the job
            cal.getTime(), // the first date when the job will run: next midnight, then every 24 hours
            24 * 60 * 60 * 1000L); // time after which job will be repeated in
                                  // milliseconds

        logger.debug("Date table task scheduled");
    }

    /**
     * Removes the repeating job, disabling its execution.
     */
    private void unscheduleDateTableJob() {
        // Any RuntimeException from unscheduling is swallowed, so scheduling and shutdown carry
        // on.
        try {
            // Only try to unschedule the job if Jira is not shutting down
            if (!frameworkStateManager.isPluginFrameworkShuttingDown()) {
                logger.debug("Trying to disable scheduled date table job");
                pluginScheduler.unscheduleJob("arsenaleDateTableJob");
            } else {
                logger.debug("Skipped disabling scheduled date table job because Jira is shutting down");
            }
        } catch (RuntimeException e) {
            // Ignore errors while unscheduling
        } finally {
            logger.debug("Scheduled job disabled");
        }
    }

    /**
     * Disables and re-enables the date table extension job.
     */
    public void rescheduleHistoryAndDateTableExtensionJob() {
        logger.debug("Rescheduling job by disabling and reenabling");
        unscheduleDateTableJob();
        scheduleDateTableJob();
    }

    /**
     * Posts NOTIFY_DATE_TABLE_INITIAL_BUILD_COMPLETE, true on success and false on any Exception,
     * when a queue was given.
     */
    public class CallableDateTableCreatorTask extends AppRunnable {
        private static final long serialVersionUID = 10005151L;

        private IndexerEventQueue indexerEventQueue;
        private DateTableCreatorTask dateTask;

        public CallableDateTableCreatorTask(IndexerEventQueue indexerEventQueue) {
            this.indexerEventQueue = indexerEventQueue;
            dateTask = null;
        }

        @Override
        public void run() {
            PooledConnection pConn = null;
            try {
                logger.info("Creating date table from long-running task");
                pConn = connectionFactory.getDefaultConnection();
                dateTask = new DateTableCreatorTask(pConn);
                dateTask.execute();
                if (indexerEventQueue != null) {
                    indexerEventQueue.putEvent(new IndexerEvent(IndexerEventType.NOTIFY_DATE_TABLE_INITIAL_BUILD_COMPLETE, true));
                }
                logger.debug("Date table creation complete");
            } catch (Exception e) {
                logger.error("Error creating date table: " + e);
                if (indexerEventQueue != null) {
                    indexerEventQueue.putEvent(new IndexerEvent(IndexerEventType.NOTIFY_DATE_TABLE_INITIAL_BUILD_COMPLETE, false));
                }
                return;
            } finally {
                // The connection is released on every exit path, success or failure.
                AppUtil.optionallyCloseConnectionEatExceptions(pConn);
            }
        }

        @Override
        public synchronized void shutdown() {
            if (dateTask != null) {
                dateTask.shutdown();
            }
        }
    }

    /**
     * Performs the date table creation task, returning as soon as the
     * creation job has been started
     * @param indexerEventQueue The event queue on which to post a message notifying other subsystems of the table build's completion
     */
    public void performDateTableCreation(IndexerEventQueue indexerEventQueue) {
        // submit DateTableCreatorTask for execution, and keep its handle
        creatorTaskFuture = taskManager.submitTask(
            new CallableDateTableCreatorTask(indexerEventQueue),
            "Date Table Creation Task", new AppTaskContext(1));
    }

    /**
     * Tests whether the date table creation task is running
     * @return Boolean
     */
    public Boolean isCreatorTaskRunning() {
        // False when no creation task has ever been submitted.
        return creatorTaskFuture != null && taskManager.isTaskRunning(creatorTaskFuture);
    }

    /**
     * Forces the calling thread to wait until the date table creation task is complete
     */
    public void waitForCreatorTaskToFinish() {
        boolean interrupted = false;
        // Polls every 250 ms. An interrupt does not end the wait; it is recorded and restored
        // after the task stops, so the caller still sees it.
        while (isCreatorTaskRunning()) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Only SQLException is caught in run, so other exceptions leave without posting an extension
     * event.
     */
    public class CallableDateTableExtenderTask extends AppRunnable {
        private static final long serialVersionUID = 300100123041234L;
        private IndexerEventQueue indexerEventQueue;
        private DateTableExtenderTask dateTask;

        public CallableDateTableExtenderTask(IndexerEventQueue indexerEventQueue) {
            this.indexerEventQueue = indexerEventQueue;
            dateTask = null;
        }

        @Override
        public void run() {
            PooledConnection pConn = null;
            try {
                logger.info("Extending date table from long-running task");
                pConn = connectionFactory.getDefaultConnection();
                dateTask = new DateTableExtenderTask(pConn);
                dateTask.execute();
                if (indexerEventQueue != null) {
                    indexerEventQueue.putEvent(new IndexerEvent(IndexerEventType.NOTIFY_DATE_TABLE_EXTENSION_COMPLETE, true));
                }
            } catch (SQLException e) {
                logger.error("Error extending date table: " + e);
                if (indexerEventQueue != null) {
                    indexerEventQueue.putEvent(new IndexerEvent(IndexerEventType.NOTIFY_DATE_TABLE_EXTENSION_COMPLETE, false));
                }
                return;
            } finally {
                // Runs on every exit, success or failure.
                logger.debug("Date table extension task finished");
                AppUtil.optionallyCloseConnectionEatExceptions(pConn);
            }
        }

        @Override
        public synchronized void shutdown() {
            if (dateTask != null) {
                // Does nothing until run has created dateTask.
                dateTask.shutdown();
            }
        }
    }

    /**
     * Performs the date table extension task, returning as soon as the
     * extension job has been started
     * @param indexerEventQueue The event queue on which to post a message notifying other subsystems of the extension's completion
     */
    public void performDateTableExtension(IndexerEventQueue indexerEventQueue) {
        // submit DateTableExtenderTask for execution, and keep its handle
        extensionTaskFuture = taskManager.submitTask(
            new CallableDateTableExtenderTask(indexerEventQueue),
            "Date Table Extension Task", new AppTaskContext(2));
    }

    /**
     * Tests whether the date table extension task is running
     * @return Boolean
     */
    public Boolean isDateTableExtenderTaskRunning() {
        // False when no extension task has ever been submitted.
        return extensionTaskFuture != null && taskManager.isTaskRunning(extensionTaskFuture);
    }

    /**
     * Forces the calling thread to wait until the extension task has stopped running
     */
    public void waitForExtensionTaskToFinish() {
        boolean interrupted = false;
        // Same polling and interrupt handling as waitForCreatorTaskToFinish.
        while (isDateTableExtenderTaskRunning()) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
