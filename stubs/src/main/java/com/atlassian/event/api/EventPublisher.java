// Stand-in for the host's API (Jira): the event bus: listeners register and unregister themselves.
package com.atlassian.event.api;

public interface EventPublisher {
    void register(Object listener);

    void unregister(Object listener);
}
