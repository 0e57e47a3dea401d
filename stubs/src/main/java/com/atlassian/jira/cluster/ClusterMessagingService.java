// Stand-in for the host's API (Jira): the cluster messaging service.
package com.atlassian.jira.cluster;

public interface ClusterMessagingService {
    void sendRemote(String channel, String message);

    void registerListener(String channel, ClusterMessageConsumer consumer);

    void unregisterListener(String channel, ClusterMessageConsumer consumer);
}
