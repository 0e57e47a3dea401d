package com.syverix.dataplane.cluster;

/**
 * Represents an item that can receive a cluster message.
 */
public interface ClusterMessageReceiver {
    /**
     * Receives a clustered message sent by some node of the jira cluster
     * that is listening on the current channel.
     *
     * @param channel the invocation channel
     * @param message the message being sent
     * @param senderId the id of the node the message was sent from
     *
     */
    void receive(String channel, String message, String senderId);
}
