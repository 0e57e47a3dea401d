/*
 * Runs one build of the history tables, either full or incremental, on the calling thread by
 * handing the flag and the list of HistoryCalculatorMessage filters to the inherited runIndex.
 * Around that call it turns on the connection factory's thread-local wait-forever mode. A finally
 * block always turns that mode off again and then calls shutdownComplete, so cleanup happens
 * whether the build succeeds or fails. Every failure reaches the caller as a
 * HistoryCalculatorException.
 */
package com.syverix.dataplane.indexer.tasks;

import com.syverix.dataplane.IndexerEventQueue;
import com.syverix.dataplane.IssueHistoryIndexer;
import com.syverix.dataplane.admin.CachedValuesConfigManager;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.CustomFieldTrackerManager;
import com.syverix.dataplane.indexer.HistoryCalculatorException;
import com.syverix.dataplane.indexer.HistoryCalculatorManager;
import com.syverix.dataplane.indexer.HistoryCalculatorMessage;
import com.syverix.dataplane.indexer.tables.ArtStateTablesManager;
import com.syverix.dataplane.licensing.AppLicenseManager;
import com.syverix.dataplane.util.AppUtil;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.util.system.SystemInfoUtils;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the Dataplane history tables, either from scratch or as an incremental index.
 */
public class HistoryCalculatorTask extends IssueHistoryIndexer {
    private static final Logger logger = LoggerFactory.getLogger(IssueHistoryIndexer.class);

    /**
     * Passes every collaborator unchanged to IssueHistoryIndexer; this class keeps no injected
     * state of its own.
     */
    public HistoryCalculatorTask(final ArsenaleConnectionFactory connectionFactory, final IndexerEventQueue indexerEventQueue, final HistoryCalculatorManager historyCalculatorManager, final CustomFieldTrackerManager customFieldTrackerManager,
                                 final CachedValuesConfigManager cachedValuesConfigManager, final IssueManager issueManager, final CustomFieldManager customFieldManager,
                                 final ArtStateTablesManager artStateTablesManager, final AppUtil appUtil, final SystemInfoUtils systemInfoUtils, final AppLicenseManager appLicenseManager,
                                 final I18nResolver i18nResolver, final ElectionManager electionManager, final CustomFieldValuePersister customFieldValuePersister) {

        super(connectionFactory, indexerEventQueue, historyCalculatorManager, customFieldTrackerManager,
                cachedValuesConfigManager, issueManager, customFieldManager, artStateTablesManager, appUtil,
                systemInfoUtils, appLicenseManager, i18nResolver, electionManager, customFieldValuePersister);
    }

    /**
     * Lets the checked HistoryCalculatorException propagate to the caller without a throws clause.
     */
    @SneakyThrows
    public void execute(final Boolean performIncrementalIndex, final List<HistoryCalculatorMessage> issueProductFilterVector) {
        // performIncrementalIndex is unboxed here, outside the try, so a null flag throws
        // NullPointerException before any connection setting or shutdownComplete call happens.
        logger.info("Begin Dataplane history table " + (performIncrementalIndex ? "incremental index" : "creation"));

        try {
            try {
                // Switched on before runIndex so the whole build uses it; the matching reset in
                // the finally block keeps the setting from outliving this call on the same thread.
                getConnectionFactory().setThreadLocalWaitForever(true);
                runIndex(performIncrementalIndex, issueProductFilterVector);
            } catch (HistoryCalculatorException e) {
                // Rethrown as is so that an exception already of this type is not wrapped a second
                // time.
                throw e;
            } catch (Exception e) {
                // Any other failure is wrapped with its cause kept, so callers only need to handle
                // one exception type.
                throw new HistoryCalculatorException("Exception occurred inside transaction", e);
            }
            logger.debug("End Dataplane history table creation");
        } finally {
            // Runs on success and failure alike; without it the thread would keep wait-forever
            // mode after the task ends.
            getConnectionFactory().setThreadLocalWaitForever(false);
            shutdownComplete();
        }
    }

    /**
     * Volatile so that a write from another thread calling shutdown is seen by the thread running
     * execute.
     */
    private volatile boolean shutdownRequested = false;

    @Override
    public synchronized void shutdown() {
        shutdownRequested = true;
    }
}
