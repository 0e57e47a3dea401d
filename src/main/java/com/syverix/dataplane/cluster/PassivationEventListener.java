/*
 * Bridges node activation and passivation events to ElectionManager.setPassive, so a passivated
 * node stops reporting itself as master. It receives events only between afterPropertiesSet, which
 * registers it with the publisher, and destroy, which unregisters it.
 */
package com.syverix.dataplane.cluster;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.cluster.NodeActivatedEvent;
import com.atlassian.jira.event.cluster.NodePassivatedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class PassivationEventListener implements DisposableBean, InitializingBean {
	private static final Logger log = LoggerFactory.getLogger(PassivationEventListener.class);
	
	private ElectionManager electionManager;
	private EventPublisher eventPublisher;
	
	public PassivationEventListener(EventPublisher eventPublisher, ElectionManager electionManager) {
		this.eventPublisher = eventPublisher;
		this.electionManager = electionManager;
	}

	public void afterPropertiesSet() {
		eventPublisher.register(this);
	}
	
	public void destroy() {
		eventPublisher.unregister(this);
	}
	
	@EventListener
	public void onNodeActivatedEvent(NodeActivatedEvent event) {
		log.debug("Received node activated event");
		// Lets isMaster report the stored election result again; a fresh vote happens on the next
		// heartbeat.
		electionManager.setPassive(false);
	}
	
	@EventListener
	public void onNodePassivatedEvent(NodePassivatedEvent event) {
		// ElectionTask sees this on its next heartbeat and records the node as not master without
		// voting.
		log.debug("Received node passivated event");
		electionManager.setPassive(true);
	}

}
