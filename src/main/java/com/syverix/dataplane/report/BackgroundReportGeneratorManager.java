package com.syverix.dataplane.report;

import com.syverix.dataplane.ReportExecution;
import com.syverix.dataplane.ReportRequestState;
import com.syverix.dataplane.Shutdownable;
import com.syverix.dataplane.admin.ConfigManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.task.AppTaskContext;
import com.syverix.dataplane.util.task.AppTaskManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BackgroundReportGeneratorManager implements Shutdownable {
    private final int expirationMinutes;
    private static final Logger logger = LoggerFactory.getLogger(BackgroundReportGenerator.class);
    private AppTaskManager taskManager;
    private AppUserManager userManager;
    private ArsenaleConnectionFactory connectionFactory;

    /**
     * QRSID > deferred request
     */
    private final Map<String, ReportExecution> deferredRequests;

    /**
     * Session UUID > deferred requests
     */
    private Map<String, Set<ReportExecution>> requestsBySession;

    /**
     * Stores all currently active queries in the system by their request key.
     */
    private Map<String, ReportRequestState> activeTasks;

    /**
     * Stores the names of currently active drilldowns so we don't spawn them twice.
     */
    private Set<String> activeDrilldowns;

    public BackgroundReportGeneratorManager(ConfigManager configManager,
                                            AppTaskManager appTaskManager,
                                            AppUserManager appUserManager,
                                            ArsenaleConnectionFactory connectionFactory) {
        taskManager = appTaskManager;
        userManager = appUserManager;
        this.connectionFactory = connectionFactory;
        activeTasks = new ConcurrentHashMap<String, ReportRequestState>();
        activeDrilldowns = new ConcurrentSkipListSet<String>();
        deferredRequests = new ConcurrentSkipListMap<String, ReportExecution>();
        requestsBySession = new ConcurrentHashMap<String, Set<ReportExecution>>();
        expirationMinutes = configManager.getIntegerSystemProperty(
                "com.syverix.dataplane.drillthroughExpirationTime",
                60);
    }

    /**
     * Purges all report jobs that are older than (as measured by their creation time) the threshold indicated in the
     * system property "com.syverix.dataplane.drillthroughExpirationTime".
     */
    public synchronized void purgeOldFutureTasks() {
        if (logger.isDebugEnabled()) {
            logger.debug("Trying to purge old future tasks older than {} minutes. Queue size={}", expirationMinutes,
                    deferredRequests.size());
        }
        // Calculate threshold time stamp
        Date expirationThreshold = new Date(new Date().getTime() - (expirationMinutes * 60L * 1000L));
        // Iterate over all entries in the map and count those below the threshold
        int count = 0;
        // Note that we're copying the hash map to avoid concurrency exceptions when we delete entries from the map
        Map<String, ReportExecution> map = new HashMap<String, ReportExecution>(deferredRequests);
        for (Map.Entry<String, ReportExecution> entry : map.entrySet()) {
            if (entry.getValue().getCreationTime().before(expirationThreshold)) {
                removeFutureBackgroundTask(entry.getKey());
                count++;
            }
        }
        logger.debug("Purged {} future tasks from queue", count);
    }

    /**
     * Will submit task to task manager
     *
     * @param backgroundReportRequest request to drilldown to a report
     */
    public void spawnNewBackgroundReportTask(ReportExecution backgroundReportRequest) {
        String shortName = "Drilldown " + backgroundReportRequest.getReportName();
        AppTaskContext taskContext = new AppTaskContext(6, shortName);
        logger.debug("Spawning drilldown task " + taskContext + " for session " +
                backgroundReportRequest.getFormat());
        BackgroundReportGenerator backgroundReportGenerator = new BackgroundReportGenerator(
                taskContext,
                userManager,
                this,
                connectionFactory,
                backgroundReportRequest);

        trackActiveBackgroundTask(backgroundReportRequest);
        taskManager.submitTask(backgroundReportGenerator, shortName, taskContext);
    }

    public void trackActiveBackgroundTask(ReportExecution backgroundReportRequest) {
        ReportRequestState statement = backgroundReportRequest.getOptions();
        activeTasks.put(statement.getRequestKey(), statement);
        activeDrilldowns.add(backgroundReportRequest.getReportName());
    }

    /**
     * Stops tracking a task once it has completed or was cancelled.
     */
    public void untrackActiveBackgroundTask(ReportExecution backgroundReportRequest) {
        activeTasks.remove(backgroundReportRequest.getOptions().getRequestKey());
        activeDrilldowns.remove(backgroundReportRequest.getReportName());
    }

    /**
     * Returns the deferred report request based on QRSID
     *
     * @param QRSID the query result set id
     * @return The report whose result set id equals the key.
     */
    private ReportExecution getDeferredRequest(String QRSID) {
        return deferredRequests.get(QRSID);
    }

    /**
     * Stores a report for fast lookup by multiple keys. This is necessary because we have to be able to reference
     * deferred drilldowns by their QRSID to start them, and also by the session UUID that requested them to make
     * sure they get cleaned up.
     *
     * @param backgroundReportRequest request to drilldown to a report
     */
    public void addFutureBackgroundTask(ReportExecution backgroundReportRequest) {
        synchronized (deferredRequests) {
            logger.debug("Creating entry for deferred background task " + backgroundReportRequest.getReportName());
            // Store the task
            deferredRequests.put(backgroundReportRequest.getReportName(), backgroundReportRequest);
            // Now also store by session for easy cleanup of large numbers of tasks
            Set<ReportExecution> qrsids = requestsBySession.get(backgroundReportRequest.getFormat());
            if (qrsids == null) {
                qrsids = new ConcurrentSkipListSet<ReportExecution>();
                requestsBySession.put(backgroundReportRequest.getFormat(), qrsids);
            }
            qrsids.add(backgroundReportRequest);
        }
    }

    /**
     * Removes the given query from all lists. Obtains a sync lock so that we don't get concurrent modification
     * exceptions from iterators that access these data structures.
     */
    private synchronized void removeFutureBackgroundTask(String QRSID) {
        ReportExecution backgroundReportRequest = deferredRequests.get(QRSID);
        if (backgroundReportRequest != null) {
            logger.debug("Removed future background task for QRSID " + QRSID);
            deferredRequests.remove(QRSID);
            // If still in session queue, remove it
            Set<ReportExecution> udidSet = requestsBySession.get(backgroundReportRequest.getFormat());
            if (udidSet.contains(backgroundReportRequest)) {
                udidSet.remove(backgroundReportRequest);

                // If originating session is empty, remove key
                if (udidSet.size() == 0) {
                    requestsBySession.remove(backgroundReportRequest.getFormat());
                }
            }
        }
    }

    /**
     * Removes deferred queries by session UUID. Obtains a synchronization lock that all these methods obtain, so that
     * we don't end up with concurrent modification exceptions on all of the data structures.
     */
    public synchronized void removeFutureBackgroundTaskBySessionUUID(String sessionUuid) {
        Collection<ReportExecution> requestList = requestsBySession.get(sessionUuid);
        if (requestList != null) {
            // Because we're going to be removing queries from these lists while iterating over
            // them, we copy it to a new list so we don't get a ConcurrentModificationException
            ArrayList<ReportExecution> copy = new ArrayList<ReportExecution>(requestList);
            Iterator<ReportExecution> requestIterator = copy.iterator();
            while (requestIterator.hasNext()) {
                removeFutureBackgroundTask(requestIterator.next().getReportName());
            }
        }
    }

    /**
     * Checks to see if a drilldown is being actively generated.
     */
    public Boolean isDrilldownBeingGenerated(String queryResultSetId) {
        return activeDrilldowns.contains(queryResultSetId);
    }

    /**
     * Checks to see if the drilldown is currently being generated (Is in the activeDrilldowns collection) and if not,
     * checks if it is pending generation (added to deferredRequests) and attempts to kick off drilldown
     *
     * @param queryResultSetId QueryResultSetID
     * @return Status of drilldown (currently being generated or can be started now)
     */
    public Boolean isDrilldownBeingGeneratedOrStartItNow(String queryResultSetId, HttpSession newSession) {
        // First ensure that it isn't already running
        if (isDrilldownBeingGenerated(queryResultSetId)) {
            return true;
        }

        // If not running, kick off the deferred version, passing on the calling session
        return startDeferredDrilldown(queryResultSetId, newSession);
    }

    /**
     * Kicks off a report job that was stored in deferredRequests.
     *
     * @param QRSID   The Query Result Set ID of the response
     * @param session The session that requested this request.
     * @return True if the drilldown is already running or was started now, false if no deferred request exists.
     */
    private synchronized Boolean startDeferredDrilldown(String QRSID, HttpSession session) {
        // Check to make sure that it isn't waiting in line behind another thread
        if (isDrilldownBeingGenerated(QRSID)) {
            return true;
        }

        // Retrieve the deferred request with this QRSID
        ReportExecution backgroundReportRequest = getDeferredRequest(QRSID);
        if (backgroundReportRequest != null) {
            logger.debug("Now kicking off deferred background drilldown for QRS " + backgroundReportRequest.getReportName() +
                    " and session " + backgroundReportRequest.getFormat());
            removeFutureBackgroundTask(QRSID);
            if (backgroundReportRequest.isExportEnabled()) {
                backgroundReportRequest.setSession(session);
            }
            spawnNewBackgroundReportTask(backgroundReportRequest);
            return true;
        }
        return false;
    }

    /**
     * Sets the cancel flag on all tasks, and also lets each task close its statements.
     */
    public synchronized void requestCancelOfAllPendingReports() {
        logger.debug("Canceling all active report requests");
        for (ReportRequestState x : new ArrayList<ReportRequestState>(activeTasks.values())) {
            x.setCancelled(true);
            x.cancelStatements();
        }
        deferredRequests.clear();
        requestsBySession.clear();
    }

    @Override
    public void shutdown() {
        logger.debug("Shutting down BackgroundReportGeneratorManager");
        requestCancelOfAllPendingReports();
    }
}
