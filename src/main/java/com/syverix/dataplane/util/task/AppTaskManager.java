package com.syverix.dataplane.util.task;

import com.syverix.dataplane.Identifiable;

import java.util.Collection;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * Manages the app's long running tasks.
 *
 */
public interface AppTaskManager {

    /**
     * Lifecycle hooks; implementations may do nothing in startup.
     */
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
    public Identifiable submitTask(@Nonnull final AppRunnable runnable, @Nonnull final String description,
                                              @Nonnull final AppTaskContext taskContext);

    /**
     * Removes a task from the task manager.
     */
    public boolean removeTask(@Nonnull final Identifiable nativeAppTaskDescriptor);

    /**
     * The getters below expect a descriptor produced by this same implementation, since each
     * implementation casts it to its own descriptor type.
     */
    public Collection<Identifiable> getAllTasks();

    public boolean isTaskRunning(Identifiable d);

    public String getTaskDescription(Identifiable d);

    public Date getTaskStarted(Identifiable d);

    public Date getTaskFinished(Identifiable d);

    public Long getTaskElapsedRunTime(Identifiable d);
}
