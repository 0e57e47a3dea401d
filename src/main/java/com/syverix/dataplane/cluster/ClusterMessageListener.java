/*
 * Receives messages on the "dataplane" cluster channel and dispatches them by message text: a
 * registered monitor object is woken with notify, and a registered KeyInvalidationListener is
 * called with the sender's node id. The listener joins the channel when the bean starts and leaves
 * it at destroy, and both steps happen only when the node is clustered. The register and
 * unregister methods let other components map a message string to either kind of target.
 */
package com.syverix.dataplane.cluster;

import com.syverix.dataplane.KeyInvalidationListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * An object that receives cluster messages and passes them off to the appropriate receiver.
 */

@Component
public class ClusterMessageListener implements ClusterMessageReceiver, DisposableBean, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(ClusterMessageListener.class);

    private DelegatingDataManager dataManager;
    private ClusterManagerProxy clusterManagerProxy;
    /**
     * Keyed by message text; each object is used as a monitor, so a thread waiting on it wakes
     * when that message arrives.
     */
    private Map<String, Object> notificationTargets = new ConcurrentHashMap<String, Object>();
    private Map<String, KeyInvalidationListener> callbacks = new ConcurrentHashMap<String, KeyInvalidationListener>();

    public ClusterMessageListener(DelegatingDataManager delegatingDataManager, ClusterManagerProxy clusterManagerProxy) {
        dataManager = delegatingDataManager;
        this.clusterManagerProxy = clusterManagerProxy;
    }

    public void afterPropertiesSet() {
        if (clusterManagerProxy.isClustered()) {
            dataManager.registerListener("dataplane", this);
        }
    }

    public void destroy() {
        if (clusterManagerProxy.isClustered()) {
            dataManager.unregisterListener("dataplane");
        }
    }

    @Override
    public void receive(String channel, String message, String senderId) {
        logger.debug("Received cluster message from {}: {}", senderId, message);

        Object target = notificationTargets.get(message);
        if (target != null) {
            // Calling notify requires holding the target's monitor; it wakes one waiting thread,
            // and the signal is lost if none is waiting.
            synchronized (target) {
                target.notify();
            }
        }

        // Both lookups always run, so one message can wake a waiter and also trigger a callback.
        KeyInvalidationListener callback = callbacks.get(message);
        if (callback != null) {
            callback.invalidate(senderId);
        }
    }

    public void registerNotification(String notificationType, Object notificationTarget) {
        notificationTargets.put(notificationType, notificationTarget);
    }

    public void unregisterNotification(String notificationType) {
        notificationTargets.remove(notificationType);
    }

    public void registerCallback(String notificationType, KeyInvalidationListener callback) {
        callbacks.put(notificationType, callback);
    }
    
    public void unregisterCallback(String notificationType) {
        callbacks.remove(notificationType);
    }
}
