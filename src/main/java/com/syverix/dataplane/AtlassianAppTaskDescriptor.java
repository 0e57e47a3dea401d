package com.syverix.dataplane;

import com.atlassian.jira.task.TaskDescriptor;

/** 
 * A crude wrapper around a task ID that plays well with the Identifiable
 * interface.
 */
public class AtlassianAppTaskDescriptor implements Identifiable {
    private long taskId;

    public AtlassianAppTaskDescriptor(TaskDescriptor taskDescriptor) {
        this.taskId = taskDescriptor.getTaskId();
    }

    @Override
    public Long getId() {
        return taskId;
    }
}
