/*
 * Holds this node's view of cluster mastership and runs the periodic ElectionTask that updates it.
 * Outside a cluster the node is master from afterPropertiesSet onward and no task is started.
 * Inside one, startup submits the task, which calls setMaster after each vote and reads isPassive
 * and isSkipHeartbeat. Passivation, set by event listeners, masks the master flag without clearing
 * it. forceFailover gives up mastership and suppresses heartbeats for a while so another node can
 * win.
 */
package com.syverix.dataplane.cluster;

import com.syverix.dataplane.Shutdownable;
import com.syverix.dataplane.database.ArsenaleConnectionFactory;
import com.syverix.dataplane.indexer.IndexerManager;
import com.syverix.dataplane.util.task.AppTaskContext;
import com.syverix.dataplane.util.task.AppTaskManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class ElectionManager implements Shutdownable, InitializingBean {
	private static final Logger log = LoggerFactory.getLogger(ElectionManager.class);
	
	private ClusterManagerProxy clusterManager;
	private ArsenaleConnectionFactory connectionFactory;
	private AppTaskManager taskManager;
	private IndexerManager indexerManager;
	private ClusterDataManager clusterDataManager;
	
	private ElectionTask electionTask;
	
	/**
	 * Volatile because the election task thread, event listeners and request threads read and
	 * write these fields without always holding the monitor.
	 */
	private volatile boolean master;
	private volatile boolean passive;
	private volatile boolean shutdownRequested;
	private volatile String masterNodeName;
	private volatile long skipHeartbeatUntil;
	
	public ElectionManager(ClusterManagerProxy clusterManager, ArsenaleConnectionFactory connectionFactory, 
			AppTaskManager taskManager, ClusterDataManager clusterDataManager) {
		this.clusterManager = clusterManager;
		this.connectionFactory = connectionFactory;
		this.taskManager = taskManager;
		this.clusterDataManager = clusterDataManager;
		
		this.indexerManager = null;
		this.master = false;
		this.passive = false;
		this.shutdownRequested = false;
		this.masterNodeName = "unknown";
		this.skipHeartbeatUntil = 0;
	}
	
	public void setIndexerManager(IndexerManager indexerManager) {
		this.indexerManager = indexerManager;
	}
	
	public void afterPropertiesSet() {
		// In non-clustered mode we are always master
		this.master = !clusterManager.isClustered();
	}
	
	public synchronized void startup() {
		log.debug("ElectionManager startup");
		
		if (clusterManager.isClustered()) {
			electionTask = new ElectionTask(this, connectionFactory, clusterManager, clusterDataManager, 
					clusterManager.getNodeId());
			taskManager.submitTask(electionTask, "Election Task", new AppTaskContext(8));
		}
	}
	
	@Override
	public synchronized void shutdown() {
		log.debug("Shutting down ElectionManager");
		shutdownRequested = true;
		
		if (electionTask != null) {
			electionTask.shutdown();
		}
	}
	
	public synchronized void setMaster(boolean isMaster, String masterNodeName) {
		// Only a false-to-true transition notifies the indexer; repeated wins or repeated losses
		// do not.
		if (!master && isMaster) {
			log.debug("Recording a failover to us");
			if (indexerManager != null) {
				indexerManager.failedOver();
			}
		}
		this.master = isMaster;
		this.masterNodeName = masterNodeName;
	}
	
	public synchronized void forceFailover() {
		if (this.isMaster()) {
			log.info("Manually forcing a failover on user request");
			// Two minutes: 2*60*1000 = 120000 ms. Until then ElectionTask skips voting and keeps
			// recording this node as not master.
			skipHeartbeatUntil = System.currentTimeMillis() + 2*60*1000L;
			setMaster(false, "unknown");
		} else {
			log.info("Cannot force a failover because we are not the cluster master");
		}
	}
	
	
	public synchronized boolean isMaster() {
		// A passive node reports not master even if the last election made it master; clearing
		// passive restores the stored result.
		return !passive && master;
	}
	
	public boolean isShutdown() {
		return this.shutdownRequested;
	}
	
	public String getMasterNodeName() {
		return this.masterNodeName;
	}
	
	public boolean isClustered() {
		return clusterManager.isClustered();
	}
	
	public void setPassive(boolean passive) {
		 this.passive = passive;
	}
	
	public boolean isPassive() {
		return this.passive;
	}

	public boolean isSkipHeartbeat() {
		// False while skipHeartbeatUntil is 0, its initial value, since the current time is always
		// later.
		return (System.currentTimeMillis() < skipHeartbeatUntil);
	}

}
