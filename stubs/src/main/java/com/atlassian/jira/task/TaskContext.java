// Stand-in for the host's API (Jira): the context that identifies a kind of task.
package com.atlassian.jira.task;

import java.io.Serializable;

public interface TaskContext extends Serializable {
    String buildProgressURL(Long taskId);
}
