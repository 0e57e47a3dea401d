package com.syverix.dataplane.util.task;

import com.syverix.dataplane.AppTaskDescriptor;

import java.util.Collection;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Manages the app's long running tasks.
 *
 */
public interface AppTaskManager {

    public abstract void startup();

    public abstract void shutdown();

    /**
     * Submits the runnable as a new task.
     *
     * @param runnable The runnable to be run.
     * @param description Human readable description of this task
     * @param taskContext A context that identifies a single type of Runnable.
     * @return Returns a descriptor of the submitted task.
     */
    public AppTaskDescriptor submitTask(@Nonnull final AppRunnable runnable, @Nonnull final String description,
                                              @Nonnull final AppTaskContext taskContext);

    /**
     * Removes a task from the task manager.
     */
    public boolean removeTask(@Nonnull final AppTaskDescriptor nativeAppTaskDescriptor);

    public Collection<AppTaskDescriptor> getAllTasks();

    public boolean isTaskRunning(AppTaskDescriptor d);

    public String getTaskDescription(AppTaskDescriptor d);

    public Date getTaskStarted(AppTaskDescriptor d);

    public Date getTaskFinished(AppTaskDescriptor d);

    public Long getTaskElapsedRunTime(AppTaskDescriptor d);
}
