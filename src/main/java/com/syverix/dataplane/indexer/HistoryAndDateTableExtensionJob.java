/*
 * Scheduled plugin job. It extends the history tables and then the date tables when this instance
 * is master, then asks IndexerManager to schedule its next run.
 */
package com.syverix.dataplane.indexer;

import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.util.ArsenalePluginContainerManager;
import com.atlassian.sal.api.scheduling.PluginJob;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends the history and date tables on a daily basis. Only the master instance performs the extension; every
 * instance reschedules the job afterwards.
 */
public class HistoryAndDateTableExtensionJob implements PluginJob {
	private final static Logger logger = LoggerFactory.getLogger(HistoryAndDateTableExtensionJob.class);
	
	private IndexerManager indexerManager;
	public ElectionManager electionManager;

	public void setIndexerManager(IndexerManager indexerManager)
	{
		this.indexerManager = indexerManager;
	}

	public void setElectionManager(final ElectionManager electionManager) {
		this.electionManager = electionManager;
	}

	public void execute(final Map<String, Object> jobDataMap)
	{
		logger.debug("Running daily history and date table extension job");

        // Autowiring runs before the try block, so an exception thrown here is not caught by the
        // handler below, and the reschedule call is skipped.
        ArsenalePluginContainerManager.getInstance().autowireComponent(this);

		try {
			if (electionManager.isMaster() == true) {
                // History runs before date extension; if the history step throws, the date step is
                // not attempted.
                indexerManager.performDailyHistoryExtension();
                indexerManager.performDailyDateExtension();
			}
			else
			{
				logger.debug("Not performing daily history and date table extension because we are not the master");
			}
			// The reschedule call is inside the try, so an exception from either extension skips
			// it as well; the catch only logs.
			indexerManager.rescheduleHistoryAndDateTableExtensionJob();
		}
		catch (final Exception e)
		{
			logger.error("Caught exception when running daily history and date table extension job", e);
        }
    }
}
