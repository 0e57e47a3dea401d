// Stand-in for the host's API (Jira): the status manager.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;
import java.util.Collection;

public interface StatusManager {
    Collection<Status> getStatuses();

    Status getStatus(String id);
}
