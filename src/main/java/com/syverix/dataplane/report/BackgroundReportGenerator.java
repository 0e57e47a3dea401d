/*
 * Runs one deferred report request on a task thread. It sets the request's user as current, takes
 * a default pooled connection and hands both connection and request to the request's own
 * generator, with a "report" profile recorded around that call. Every failure is logged rather
 * than rethrown. The finally block always removes the request from its manager's active sets and
 * closes the connection, so a failed run can be started again.
 */
package com.syverix.dataplane.report;

import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.Profiler;
import com.syverix.dataplane.ReportExecution;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.query.filters.InvalidReportObjectException;
import com.syverix.dataplane.query.jql.SyntheticDatabaseTableException;
import com.syverix.dataplane.util.AppUserManager;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.CanceledByUserException;
import com.syverix.dataplane.util.task.AppRunnable;
import com.syverix.dataplane.util.task.AppTaskContext;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates an instance of a background query.
 */
public class BackgroundReportGenerator extends AppRunnable {
    private static final Logger logger = LoggerFactory.getLogger(BackgroundReportGenerator.class);

    private AppTaskContext taskContext;
    private AppUserManager appUserManager;
    private BackgroundReportGeneratorManager backgroundReportGeneratorManager;
    private ArsenaleConnectionFactory connectionFactory;
    private ReportExecution backgroundReportRequest;

    public BackgroundReportGenerator(AppTaskContext taskContext,
                                     AppUserManager appUserManager,
                                     BackgroundReportGeneratorManager backgroundReportGeneratorManager,
                                     ArsenaleConnectionFactory connectionFactory,
                                     ReportExecution backgroundReportRequest) {
        this.taskContext = taskContext;
        this.appUserManager = appUserManager;
        this.backgroundReportGeneratorManager = backgroundReportGeneratorManager;
        this.connectionFactory = connectionFactory;
        this.backgroundReportRequest = backgroundReportRequest;
    }

    @Override
    public void run() {
        // Starts null so the finally block still has something to pass on when the failure comes
        // before a connection is obtained.
        PooledConnection connection = null;
        try {
            // Done first so the query runs as the user stored in the request's query config.
            appUserManager.setCurrentUser(backgroundReportRequest.getQueryConfig().getUser());
            logger.debug("Start background drilldown query for " + taskContext);
            connection = connectionFactory.getDefaultConnection();
            Profiler.resetContext("report");
            Profiler.startSection("report", "drilldown");
            // If this throws, the end of the profiling section and the dump below are skipped.
            backgroundReportRequest.getGenerator().executeBackgroundQueryConfig(connection,
                    backgroundReportRequest);
            Profiler.endSection("report", "drilldown");
            Profiler.dumpProfile("report", "Drilldown Generation", false);
        } catch (IOException e) {
            logger.error("Caught exception generating drilldown", e);
        } catch (InvalidReportRequestException e) {
            logger.error("Caught exception generating drilldown", e);
        } catch (InvalidReportObjectException e) {
            logger.error("Caught exception generating drilldown", e);
        } catch (CanceledByUserException e) {
            // Cancellation is expected, so it is logged at debug level, not as an error.
            logger.debug("Background drilldown query canceled by user");
        } catch (SyntheticDatabaseTableException e) {
            logger.debug("Caught JQL converter exception in background query", e);
        } catch (SQLException e) {
            logger.error("Error getting SQL connection", e);
        } catch (Exception e) {
            logger.error("Caught exception while executing background query", e);
        } finally {
            // The manager's isDrilldownBeingGenerated checks the set this clears. If the entry
            // were left behind, later requests for the same report name would be told it is
            // running, and it would never be started again.
            backgroundReportGeneratorManager.untrackActiveBackgroundTask(backgroundReportRequest);
            AppUtil.optionallyCloseConnectionEatExceptions(connection);
            logger.debug("End background drilldown query for " + taskContext);
        }
    }

    /**
     * Left empty, so it does not stop a run in progress.
     */
    @Override
    public synchronized void shutdown() {
    }
}
