// Stand-in for the host (Jira): the host as the one node of a cluster (setting jira.clustered=true).
package host;

import com.atlassian.beehive.ClusterLockService;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheException;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cluster services of a clustered Jira, for a cluster of this one node: the node
 * ({@link ClusterManager}, active, its id the machine's host name), locks by name
 * ({@link ClusterLockService}), messages ({@link ClusterMessagingService}: a message sent to the
 * cluster is delivered, in order and on a thread of the host, to the listeners of its channel
 * registered on this node) and the cluster's caches ({@link CacheManager}: one cache a name,
 * whose missing values its loader loads). Provided only when the setting {@code jira.clustered}
 * is true; a non-clustered Jira has none of them.
 */
public final class HostCluster {
    private static final Logger log = LoggerFactory.getLogger(HostCluster.class);

    private HostCluster() {
    }

    /** Provides the cluster services when the host is clustered. */
    public static void register(HostServices services, HostSettings settings) {
        if (!settings.isClustered()) {
            return;
        }
        Node node = new Node(nodeName());
        log.info("Clustered: this host is the cluster node {}", node.getNodeId());
        services.provide(ClusterManager.class, node);
        services.provide(ClusterLockService.class, new Locks());
        services.provide(ClusterMessagingService.class, new Messages(node.getNodeId()));
        services.provide(CacheManager.class, new Caches());
    }

    /** The node's id: the machine's host name, the same on each start, as a node keeps its id. */
    private static String nodeName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            throw new IllegalStateException("The host's node needs the machine's host name", e);
        }
    }

    /** This node: active, clustered. */
    private static final class Node implements ClusterManager {
        private final String nodeId;

        Node(String nodeId) {
            this.nodeId = nodeId;
        }

        @Override
        public String getNodeId() {
            return nodeId;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public boolean isClustered() {
            return true;
        }
    }

    /** One lock a name. */
    private static final class Locks implements ClusterLockService {
        private final Map<String, Lock> locks = new ConcurrentHashMap<>();

        @Override
        public Lock getLockForName(String lockName) {
            return locks.computeIfAbsent(lockName, name -> new ReentrantLock());
        }
    }

    /** Messages sent to the cluster, delivered in order on a thread of the host to this node's listeners of the channel. */
    private static final class Messages implements ClusterMessagingService {
        private final String nodeId;
        private final Map<String, List<ClusterMessageConsumer>> listeners = new ConcurrentHashMap<>();
        private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "host-cluster-messages");
            thread.setDaemon(true);
            return thread;
        });

        Messages(String nodeId) {
            this.nodeId = nodeId;
        }

        @Override
        public void sendRemote(String channel, String message) {
            delivery.execute(() -> {
                for (ClusterMessageConsumer consumer : listeners.getOrDefault(channel, List.of())) {
                    try {
                        consumer.receive(channel, message, nodeId);
                    } catch (RuntimeException e) {
                        log.error("Cluster message listener failed on " + channel + ": " + message, e);
                    }
                }
            });
        }

        @Override
        public void registerListener(String channel, ClusterMessageConsumer consumer) {
            listeners.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(consumer);
        }

        @Override
        public void unregisterListener(String channel, ClusterMessageConsumer consumer) {
            List<ClusterMessageConsumer> consumers = listeners.get(channel);
            if (consumers != null) {
                consumers.remove(consumer);
            }
        }
    }

    /** The caches, one a name. */
    private static final class Caches implements CacheManager {
        private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettingsBuilder.Settings settings) {
            return (Cache<K, V>) caches.computeIfAbsent(name, n -> new LoadingCache<>(loader));
        }
    }

    /** A cache whose missing values its loader loads; a loader's failure is the cause of a {@link CacheException}. */
    private static final class LoadingCache<K, V> implements Cache<K, V> {
        private final Map<K, V> values = new ConcurrentHashMap<>();
        private final CacheLoader<K, V> loader;

        LoadingCache(CacheLoader<K, V> loader) {
            this.loader = loader;
        }

        @Override
        public V get(K key) {
            V value = values.get(key);
            if (value != null) {
                return value;
            }
            try {
                value = loader.load(key);
            } catch (RuntimeException e) {
                throw new CacheException(e);
            }
            if (value != null) {
                values.put(key, value);
            }
            return value;
        }

        @Override
        public void remove(K key) {
            values.remove(key);
        }

        @Override
        public void removeAll() {
            values.clear();
        }
    }
}
