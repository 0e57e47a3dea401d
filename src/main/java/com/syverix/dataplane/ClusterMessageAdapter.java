/*
 * Wraps a ClusterMessageReceiver as a Jira ClusterMessageConsumer that passes each channel,
 * message and sender id on unchanged.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.cluster.ClusterMessageReceiver;
import com.atlassian.jira.cluster.ClusterMessageConsumer;

public class ClusterMessageAdapter {
	private ClusterMessageReceiver receiver;
	
	public ClusterMessageAdapter(ClusterMessageReceiver receiver) {
		this.receiver=receiver;
	}
	
	public ClusterMessageConsumer toConsumer() {
		// Each call creates a new consumer object.
		return new ClusterMessageConsumer() {
			public void receive(
					String channel,String message,String senderId) {
				receiver.receive(channel, message, senderId);
			}
		};
	}
}
