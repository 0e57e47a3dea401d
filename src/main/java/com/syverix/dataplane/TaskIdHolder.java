package com.syverix.dataplane;

import com.atlassian.jira.task.TaskDescriptor;

/** 
 * A crude wrapper around a task ID that plays well with the Identifiable
 * interface.
 */
public class TaskIdHolder implements Identifiable {
    private long taskId;

    public TaskIdHolder(TaskDescriptor taskDescriptor) {
        this.taskId = taskDescriptor.getTaskId();
    }

    @Override
    public Long getId() {
        return taskId;
    }
}
