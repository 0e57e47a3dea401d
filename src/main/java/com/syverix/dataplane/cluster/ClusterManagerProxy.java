/*
 * Wraps Jira's ClusterManager and falls back to defaults when it cannot be looked up: node id "1",
 * active, and not clustered. The lookup runs once in the constructor, and any Throwable leaves the
 * field null.
 */
package com.syverix.dataplane.cluster;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;

import org.springframework.stereotype.Component;

@Component
public class ClusterManagerProxy {
    private Object clusterManager;//stays null when no ClusterManager component is available

    public ClusterManagerProxy() {
        try {
            clusterManager = ComponentAccessor.getComponentOfType(ClusterManager.class);
        } catch (Throwable throwable) {
        }
    }

    public String getNodeId() {
        return clusterManager != null ? ((ClusterManager) clusterManager).getNodeId() : "1";
    }

    public boolean isActive() {
        return clusterManager != null ? ((ClusterManager) clusterManager).isActive() : true;
    }

    public boolean isClustered() {
        return clusterManager != null ? ((ClusterManager) clusterManager).isClustered() : false;
    }
}
