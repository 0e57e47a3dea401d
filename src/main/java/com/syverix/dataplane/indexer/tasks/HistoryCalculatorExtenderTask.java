package com.syverix.dataplane.indexer.tasks;

import com.syverix.dataplane.IndexerEventQueue;
import com.syverix.dataplane.StateMapTable;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.HistoryCalculatorManager;

import java.util.GregorianCalendar;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryCalculatorExtenderTask extends AppGenericTask
{
	private static final Logger log = LoggerFactory.getLogger(HistoryCalculatorExtenderTask.class);
	private ArsenaleConnectionFactory connectionFactory;
	private HistoryCalculatorManager historyCalculatorManager;
	private ElectionManager electionManager;
	private IndexerEventQueue indexerEventQueue;
	/** Lock that ensures only one extension can run at a time */
	private static ReentrantLock executionLock = new ReentrantLock();
	private boolean isFailover;
	private volatile boolean shutdownRequested = false;
	
	/**
	 * Create a new HistoryCalculatorExtenderTask instance.
	 * @param isFailover if true, then this node became master after the old master node went down,
	 * 		  so the task first waits and checks that this node is still the master.
	 */
	
	public HistoryCalculatorExtenderTask(
			ArsenaleConnectionFactory connectionFactory,
			final ElectionManager electionManager,
			HistoryCalculatorManager historyCalculatorManager,
			IndexerEventQueue indexerEventQueue,
			boolean isFailover)
	{
		this.connectionFactory = connectionFactory;
		this.historyCalculatorManager = historyCalculatorManager;
		this.electionManager = electionManager;
		this.indexerEventQueue = indexerEventQueue;
		this.isFailover = isFailover;
	}
	
	/**
	 * Extends the state map up to the present day.
	 */
	public void execute()
	{
		// On failover, wait a few minutes and make sure that this node is still the master before starting.
		if (isFailover)
		{
			boolean wasMaster = electionManager.isMaster();
			log.info("Preparing run of history extension with wasMaster={}. Waiting a few minutes to ensure that other node has truly gone away", wasMaster);
			try
			{
				// 180000 ms is 3 minutes.
				Thread.sleep(180000);
			}
			catch (InterruptedException e)
			{
				// Ignore this.
				Thread.interrupted();
			}
			boolean stillMaster = electionManager.isMaster();
			
			if (stillMaster == false)
			{
				log.error("Tried to extend history index from failover, but the other master came back! (wasMaster={}, nowMaster={})", wasMaster, stillMaster);
				// This early return must call shutdownComplete() itself, since the finally block
				// below is not reached.
				shutdownComplete();
				return;
			}
			else
				log.info("We are still the master, so now proceeding to start history extension");
		}
		
		// The lock is taken after the failover wait, so the three-minute sleep never holds up
		// another extension.
		executionLock.lock();
		try
		{
			StateMapTable table = new StateMapTable();
			// Extends the state map up to the current time.
			table.extendStateMap(this.connectionFactory, this.historyCalculatorManager, this.electionManager,
					this.indexerEventQueue, new GregorianCalendar());
		}
		finally
		{
			executionLock.unlock();
			shutdownComplete();
		}
	}
	
	@Override
    public synchronized void shutdown()
    {
        shutdownRequested = true;
    }

}
