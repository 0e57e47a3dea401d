// Stand-in for the host's API (Jira): the host's task manager.
package com.atlassian.jira.task;

import java.util.Collection;
import java.util.concurrent.Callable;

public interface TaskManager {
    Collection<TaskDescriptor> getAllTasks();

    TaskDescriptor getLiveTask(TaskContext taskContext);

    TaskDescriptor getTask(Long taskId);

    TaskDescriptor submitTask(Callable<?> callable, String taskDescription, TaskContext taskContext);

    void removeTask(Long taskId);
}
