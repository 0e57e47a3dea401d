/*
 * Scheduled job that sends due scheduled reports after several checks, run in order on each
 * execute. init autowires the job's dependencies once per instance through the plugin container
 * and fails fast if any is missing. execute returns early unless this node is the cluster master,
 * the index state allows reports and a named lock from DelegatingDataManager can be taken. Only
 * then does it call sendNextScheduledReports, releasing the lock afterwards. Exceptions from any
 * step, including init, are caught and logged, at debug level while shutting down.
 */
package com.syverix.dataplane.report.schedule;

import com.syverix.dataplane.cluster.DelegatingDataManager;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.indexer.tasks.IndexerManagerEventProcessorTask;
import com.syverix.dataplane.report.ReportGenerator;
import com.syverix.dataplane.report.saved.SavedReportManager;
import com.syverix.dataplane.util.ArsenalePluginContainerManager;
import com.atlassian.sal.api.scheduling.PluginJob;

import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If the Dataplane search index is ready and this node is the cluster master, sends the next scheduled reports.
 */
public class ReportScheduleJob implements PluginJob {

    private static final Logger log = LoggerFactory.getLogger(ReportScheduleJob.class);
    /**
     * Using the class name as the lock name makes every instance of this job contend for the same
     * lock.
     */
    private static final String SCHEDULE_JOB_LOCK_NAME = ReportScheduleJob.class.getName();

    private ReportScheduleManager reportScheduleManager;
    private ReportGenerator reportGenerator;
    private SavedReportManager savedReportManager;
    private ElectionManager electionManager;
    private DelegatingDataManager delegatingDataManager;
    private IndexerManager indexerManager;

    /**
     * Per instance, so each job object autowires only once.
     */
    private boolean isInitialized = false;
    /**
     * Static, so the warn-once state is shared by all job instances; execute resets it once the
     * index is ready again.
     */
    private static boolean loggedIndexStatusWarning = false;

    /**
     * The null checks after autowiring make a missing dependency surface here as
     * IllegalStateException, not as a NullPointerException later in execute.
     */
    public void init(Map<String, Object> jobDataMap) {
        if (isInitialized) {
            // already initialized
            return;
        }

        ArsenalePluginContainerManager pluginContainerManager = ArsenalePluginContainerManager.getInstance();
        pluginContainerManager.autowireComponent(this);

        if (reportScheduleManager == null) {
            throw new IllegalStateException("Missing ReportScheduleManager");
        }
        if (reportGenerator == null) {
            throw new IllegalStateException("Missing ReportGenerator");
        }
        if (savedReportManager == null) {
            throw new IllegalStateException("Missing SavedReportManager");
        }
        if (electionManager == null) {
            throw new IllegalStateException("Missing ElectionManager");
        }
        if (delegatingDataManager == null) {
            throw new IllegalStateException("Missing DelegatingDataManager");
        }
        if (indexerManager == null) {
            throw new IllegalStateException("Missing IndexerManager");
        }

        isInitialized = true;
    }

    @Override
    public void execute(Map<String, Object> jobDataMap) {
        // The identity hash code tags this job object's log messages so that runs of different
        // instances can be told apart.
        int id = System.identityHashCode(this);

        try {
            init(jobDataMap);

            // Make sure we are the cluster master
            if (!electionManager.isMaster()) {
                log.debug("Skipping job (id={}) because we're not the cluster master.", id);
                return;
            }

            // Make sure the search index is ready
            IndexerManagerEventProcessorTask.State indexState = indexerManager.getIndexerInternalState();
            if (!indexState.canRunReports()) {
                // this can spam the logs, so only log this once
                if (!loggedIndexStatusWarning && indexState != IndexerManagerEventProcessorTask.State.NO_INDEX) {
                    log.warn("Skipping job (id={}). The Dataplane index is in state \"{}\" preventing scheduled reports " +
                            "from running.", id, indexState.toString());
                    loggedIndexStatusWarning = true;
                }
                return;
            }
            // reset so the warning is logged again if the index stops being ready
            loggedIndexStatusWarning = false;

            // Check for the job lock
            Lock lock = delegatingDataManager.getLockForName(SCHEDULE_JOB_LOCK_NAME);
            // A null lock is handled like a held one, so the job skips rather than running without
            // the lock.
            if (lock == null || !lock.tryLock()) {
                // Another instance is already running this job
                log.debug("Skipping job (id={}). Another copy of this job is still running.", id);
                return;
            }
            // unlock sits in finally so a failed send doesn't leave the lock held and block later
            // runs.
            try {
                reportScheduleManager.sendNextScheduledReports(savedReportManager, reportGenerator);
            } finally {
                lock.unlock();
            }
        } catch (Exception ex) {
            // reportScheduleManager may still be null if init failed before autowiring set it,
            // hence the null check.
            if (reportScheduleManager != null && reportScheduleManager.isShuttingDown()) {
                // If we are shutting down, don't spam the log with an error
                log.debug("Caught exception in job while shutting down", ex);
            } else {
                log.error("Caught exception in job", ex);
            }
        }
    }

    public void setReportScheduleManager(ReportScheduleManager reportScheduleManager) {
        this.reportScheduleManager = reportScheduleManager;
    }

    public void setReportGenerator(ReportGenerator reportGenerator) {
        this.reportGenerator = reportGenerator;
    }

    public void setSavedReportManager(SavedReportManager savedReportManager) {
        this.savedReportManager = savedReportManager;
    }

    public void setElectionManager(ElectionManager electionManager) {
        this.electionManager = electionManager;
    }

    public void setDelegatingDataManager(DelegatingDataManager delegatingDataManager) {
        this.delegatingDataManager = delegatingDataManager;
    }

    public void setIndexerManager(IndexerManager indexerManager) {
        this.indexerManager = indexerManager;
    }
}
