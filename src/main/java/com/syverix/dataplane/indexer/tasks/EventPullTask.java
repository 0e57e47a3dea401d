package com.syverix.dataplane.indexer.tasks;

import com.syverix.dataplane.AbstractHistoryEventLog;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.ReportBase;
import com.syverix.dataplane.cluster.ClusterMessageListener;
import com.syverix.dataplane.cluster.ElectionManager;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.GenericEventQueue;
import com.syverix.dataplane.util.task.AppRunnable;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * While this node is the master, periodically drains events from the event table into the event queue.
 * A cluster notification of the given type wakes the task early.
 *
 * @param <T> type of event being pulled
 */
public abstract class EventPullTask<T extends ReportBase> extends AppRunnable
{
	private static final Logger log = LoggerFactory.getLogger(EventPullTask.class);
	private GenericEventQueue<T> eventQueue;
	private AbstractHistoryEventLog<T> eventTable;
	/** Used to tell if we are the master node */
	private ElectionManager electionManager;
	
	private ArsenaleConnectionFactory connectionFactory;
	private String notificationType;
	private final Object notificationAndShutdownMonitor = new Object();
	private ClusterMessageListener clusterMessageListener;
	private volatile boolean shutdown = false;
	
	public EventPullTask(
			GenericEventQueue<T> eventQueue,
			final ElectionManager electionManager,
			ClusterMessageListener clusterMessageListener,
			ArsenaleConnectionFactory connectionFactory,
			AbstractHistoryEventLog<T> eventTable,
			String notificationType)
	{
		this.eventQueue = eventQueue;
		this.eventTable = eventTable;
		this.electionManager = electionManager;
		this.clusterMessageListener = clusterMessageListener;
		this.connectionFactory = connectionFactory;
		this.notificationType = notificationType;
		// The monitor is registered here so a notification of this type can wake the wait in
		// run().
		this.clusterMessageListener.registerNotification(notificationType, notificationAndShutdownMonitor);
	}
	
	@Override
	public void run()
	{
		try
		{
			// The volatile flag is checked once per pass, so a drain already in progress completes
			// first.
			while (!shutdown)
			{
				// If we're the master, then read everything possible from the issue pull queue as often as possible.
				if (electionManager.isMaster())
				{
					PooledConnection conn = null;
					try
					{
						// The calls below may throw SQLException without declaring it
						if (false)
						{
							throw (SQLException) null;
						}
						// A new connection is taken on each poll and closed in finally even on
						// failure.
						conn = connectionFactory.getDefaultConnection();
						List<T> events = eventTable.drainEvents(conn);
						// An empty drain skips the queue call.
						if (events.size() > 0)
							eventQueue.putAllEvents(events);
					}
					catch (SQLException exception)
					{
						log.error("Could not poll events", exception);
					}
					finally
					{
						AppUtil.optionallyCloseConnectionEatExceptions(conn);
					}
				}
	
				// Waits 5 s as master and 15 s otherwise. isMaster() is read again here, so a node
				// that has just lost mastership waits the longer interval.
				AppUtil.waitOn(notificationAndShutdownMonitor, electionManager.isMaster() ? 5000L : 15000L);
			}
			
		}
		finally
		{
			clusterMessageListener.unregisterNotification(notificationType);
		}
	}
	
	@Override
	public synchronized void shutdown()
	{
		shutdown = true;
		// Wakes the waiting loop so shutdown doesn't sit out the remaining 5 or 15 s.
		AppUtil.stopWaitingOn(notificationAndShutdownMonitor);
	}
	
	
}
