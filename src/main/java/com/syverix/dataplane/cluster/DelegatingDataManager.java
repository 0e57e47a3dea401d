/*
 * Routes every CacheService call to one of two backing managers. The choice is made once, at
 * construction, from whether the cluster proxy reports clustering: the cluster-backed manager when
 * clustered, the in-process one otherwise. In clustered mode it also creates and registers a
 * listener that forwards node activation and passivation events to the ElectionManager, and
 * destroy unregisters that listener. All data, cache, lock and messaging methods pass straight
 * through to the chosen delegate, so a change in clustering after startup is not picked up.
 */
package com.syverix.dataplane.cluster;

import com.syverix.dataplane.AppCache;
import com.syverix.dataplane.ValueLoader;
import com.syverix.dataplane.CacheService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class DelegatingDataManager implements CacheService, DisposableBean, InitializingBean {
	private static final Logger log = LoggerFactory.getLogger(DelegatingDataManager.class);
	
	/**
	 * Set once in the constructor and never reassigned, so every forwarding method below uses the
	 * same manager for the bean's whole lifetime.
	 */
	private CacheService delegate;
	
	private ClusterDataManager clusterDataManager;
	private NonClusteredDataManager nonClusteredDataManager;
	private ClusterManagerProxy clusterManagerProxy;
	private PassivationEventListener passivationEventListener;
	private ElectionManager electionManager;
	private EventPublisher eventPublisher;
	private boolean clustered = false;
	
	public DelegatingDataManager(ClusterDataManager clusterDataManager, NonClusteredDataManager nonClusteredDataManager,
			ClusterManagerProxy clusterManagerProxy, ElectionManager electionManager,
			@ComponentImport EventPublisher eventPublisher) {
		this.clusterDataManager = Objects.requireNonNull(clusterDataManager);
		this.nonClusteredDataManager = Objects.requireNonNull(nonClusteredDataManager);
		this.clusterManagerProxy = Objects.requireNonNull(clusterManagerProxy);
		this.electionManager = Objects.requireNonNull(electionManager);
		this.eventPublisher = Objects.requireNonNull(eventPublisher);
		
		// Evaluated only here; the branch below fixes both the delegate and whether a passivation
		// listener exists.
		this.clustered = clusterManagerProxy.isClustered();
		
		if (this.clustered) {
			log.debug("Selected ClusterDataManager");
			delegate = clusterDataManager;
			
			passivationEventListener = new PassivationEventListener(eventPublisher, electionManager);
			// Called directly because the listener is created with new rather than as a container
			// bean, so nothing else would register it with the event publisher.
			passivationEventListener.afterPropertiesSet();
		} else {
			log.debug("Selected NonClusteredDataManager");
			delegate = nonClusteredDataManager;
		}
	}

	@Override
	public void afterPropertiesSet() {
		// Nothing
	}

	@Override
	public void destroy() {
		// Null in non-clustered mode and after a first destroy, so repeated or non-clustered calls
		// do nothing.
		if (passivationEventListener != null) {
			passivationEventListener.destroy();
			passivationEventListener = null;
		}
	}

	@Override
	public <T> T get(String key, Class<T> type) {
		return delegate.get(key, type);
	}

	@Override
	public <T extends Serializable> void set(String key, Class<T> type, T value) {
		delegate.set(key, type, value);
	}

	@Override
	public <T> AppCache<T> getAppCache(String cacheName, ValueLoader cacheLoader, Class<T> type) {
		return delegate.getAppCache(cacheName, cacheLoader, type);
	}

	@Override
	public <T> AppCache<List<T>> getAppCacheAsListOf(String cacheName, ValueLoader cacheLoader, Class<T> type) {
		return delegate.getAppCacheAsListOf(cacheName, cacheLoader, type);
	}

	@Override
	public <K, V> AppCache<Map<K, V>> getAppCacheAsMapOf(String cacheName, ValueLoader cacheLoader, Class<K> keyClass,
			Class<V> valueClass) {
		return delegate.getAppCacheAsMapOf(cacheName, cacheLoader, keyClass, valueClass);
	}

	@Override
	public void resetCaches() {
		delegate.resetCaches();
	}

	@Override
	public Lock getLockForName(String lockName) {
		// The lock comes from the delegate, so its scope is whatever the chosen manager provides;
		// the non-clustered manager hands out in-process locks.
		return delegate.getLockForName(lockName);
	}

	@Override
	public void sendClusterMessage(String channel, String message) {
		delegate.sendClusterMessage(channel, message);
	}

	@Override
	public void registerListener(String channelName, ClusterMessageReceiver receiver) {
		delegate.registerListener(channelName, receiver);
	}

	@Override
	public void unregisterListener(String channelName) {
		delegate.unregisterListener(channelName);
	}
	
}
