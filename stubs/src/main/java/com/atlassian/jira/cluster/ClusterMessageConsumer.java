// Stand-in for the host's API (Jira): a receiver of cluster messages.
package com.atlassian.jira.cluster;

public interface ClusterMessageConsumer {
    void receive(String channel, String message, String senderId);
}
