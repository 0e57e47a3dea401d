// Stand-in for the host's API (Jira): the cluster node information.
package com.atlassian.jira.cluster;

public interface ClusterManager {
    String getNodeId();

    boolean isActive();

    boolean isClustered();
}
