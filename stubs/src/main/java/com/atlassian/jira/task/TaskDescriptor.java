// Stand-in for the host's API (Jira): the description of a submitted task.
package com.atlassian.jira.task;

import java.util.Date;

public interface TaskDescriptor {
    Long getTaskId();

    String getDescription();

    Date getStartedTimestamp();

    Date getFinishedTimestamp();

    Long getElapsedRunTime();

    TaskContext getTaskContext();
}
