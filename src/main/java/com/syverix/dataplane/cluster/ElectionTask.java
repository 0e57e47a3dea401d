/*
 * Background loop that keeps this node's master status current by voting through a shared database
 * election table. run first ensures the table exists and casts an initial vote, retrying every
 * five seconds on failure. It then repeatedly sleeps a random interval and votes again, passing
 * each result to ElectionManager.setMaster. shutdown sets a flag and wakes the shared monitor, so
 * either wait ends early and both loops exit.
 */
package com.syverix.dataplane.cluster;

import com.syverix.dataplane.ClusterElectionTable;
import com.syverix.dataplane.PooledConnection;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.task.AppRunnable;

import java.sql.SQLException;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElectionTask extends AppRunnable {

	private static final long serialVersionUID = 20015919129391234L;

	private static final Logger log = LoggerFactory.getLogger(ElectionTask.class);
	
	private volatile boolean shutdown = false;
	/**
	 * Both the retry wait and the heartbeat sleep wait on this object, which lets shutdown cut
	 * either one short.
	 */
	private final Object shutdownMonitor = new Object();
	
	private ElectionManager electionManager;
	private ClusterElectionTable electionTable;
	private ArsenaleConnectionFactory connectionFactory;
	private ClusterManagerProxy clusterManager;
	private ClusterDataManager clusterDataManager;
	
	private String node;
	
	public ElectionTask(ElectionManager electionManager, ArsenaleConnectionFactory connectionFactory, 
			ClusterManagerProxy clusterManager, ClusterDataManager clusterDataManager, String node) {
		
		this.electionManager = electionManager;
		this.connectionFactory = connectionFactory;
		this.clusterManager = clusterManager;
		this.clusterDataManager = clusterDataManager;
		this.node = node;
	}
	
	private void initElectionTable() {
		PooledConnection connection = null;
		boolean ok = false;
		
		do {
			try {
				connection = connectionFactory.getDefaultConnection();
				electionTable = new ClusterElectionTable(node);
				
				// A named cluster lock serialises the exists-then-create check, so nodes starting
				// together do not each try to create the table.
				Lock lockForName = clusterDataManager.getLockForName(getClass().getName() + ".createElectionTable");
				try {
					lockForName.lockInterruptibly();
					if (!electionTable.exists(connection)) {
						log.debug("The election table does not exist, so we are creating it now");
						electionTable.createTable(connection);
					} else {
						log.debug("The election table exists and we do not need to create it");
					}
				} finally {
					try {
						lockForName.unlock();
					} catch (Throwable t) {
						log.error("Could not release cluster lock", t);
					}
				}
				
				// On an inactive node the first vote is skipped and mastership is left to the
				// heartbeat loop.
				if (clusterManager.isActive()) {
					ClusterElectionTable.ElectionResult electionResult = electionTable.electMaster(connection);
					electionManager.setMaster(electionResult.isMaster(), electionResult.getMasterNode());
				}
				
				ok = true;
			} catch (InterruptedException e) {
				// Restores the interrupt flag; ok stays false, so the loop retries unless shutdown
				// has been requested.
				Thread.currentThread().interrupt();
			} catch (SQLException e) {
				log.error("Could not verify status of election table due to database error", e);
			} catch (Throwable t) {
				log.error("Found internal error trying to obtain election table", t);
			} finally {
				AppUtil.optionallyCloseConnectionEatExceptions(connection);
			}
			
			if (!ok && !shutdown) {
				log.warn("Could not verify status of election table. Retrying in {} seconds", 5);
				AppUtil.waitOn(shutdownMonitor, 5*1000L);
			}
		} while (!ok && !shutdown);
	}
	
	@Override
	public void run() {
		this.initElectionTable();
		
		while (!shutdown) {
			
			// Random jitter spreads heartbeats across nodes. Math.random() in [0,1) gives 20 to 39
			// whole seconds after truncation; for example, 0.63 gives 32.6, stored as 32.
			int sleepSeconds = (int)(20.0 + 20.0*Math.random());
			log.debug("ElectionTask on node '{}' sleeping for {} seconds", node, sleepSeconds);
			
			AppUtil.waitOn(shutdownMonitor, sleepSeconds*1000L);
			if (!shutdown) {
				boolean skipHeartbeat = electionManager.isSkipHeartbeat();
				log.debug("Node '{}' waking up for election heartbeat (shb={})", node, skipHeartbeat);
				
				// Inactive, passive or inside a forced-failover window: record not master without
				// voting. The suffix on the node name tells this path apart from the SQL failure
				// path.
				if (!clusterManager.isActive() || electionManager.isPassive() || skipHeartbeat) {
					electionManager.setMaster(false, "unknown-IA");
				} else {
					PooledConnection connection = null;
					try {
						connection = connectionFactory.getDefaultConnection();
						ClusterElectionTable.ElectionResult electionResult = electionTable.electMaster(connection);
						electionManager.setMaster(electionResult.isMaster(), electionResult.getMasterNode());
					} catch (SQLException e) {
						log.error("Could not perform heartbeat", e);
						// A failed heartbeat demotes this node rather than leaving a possibly
						// stale master flag in place.
						electionManager.setMaster(false, "unknown-SQLE");
					} finally {
						AppUtil.optionallyCloseConnectionEatExceptions(connection);
					}
				}
			}
		}
	}

	@Override
	public synchronized void shutdown() {
		// The flag is set before waking the monitor so a woken wait sees shutdown and the loop
		// exits.
		this.shutdown = true;
		AppUtil.stopWaitingOn(shutdownMonitor);
	}

}
