/*
 * Maps AppTaskManager onto Jira's TaskManager. submitTask drops any live task for an equal
 * context, submits the runnable, and records the context in registeredContexts. That set drives
 * getAllTasks and removeAll. Each query method casts the Identifiable to
 * AtlassianAppTaskDescriptor and fetches the Jira descriptor again by id, so results reflect
 * Jira's current state. shutdown calls removeAll, which removes the task of every recorded
 * context, first by live-task lookup and then by scanning all of Jira's tasks.
 */
package com.syverix.dataplane.util.task;

import com.syverix.dataplane.Identifiable;
import com.syverix.dataplane.AtlassianAppTaskDescriptor;
import com.atlassian.jira.task.TaskContext;
import com.atlassian.jira.task.TaskDescriptor;
import com.atlassian.jira.task.TaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task manager that runs tasks through the Jira TaskManager.
 *
 */
public class AtlassianAppTaskManager implements AppTaskManager {
    private static final Logger logger = LoggerFactory.getLogger(AtlassianAppTaskManager.class);

    private TaskManager taskManager;
    /**
     * Contexts submitted through this manager. removeTask removes entries, but removeAll only
     * reads the set.
     */
    private Set<AppTaskContext> registeredContexts;

    public AtlassianAppTaskManager(@ComponentImport final TaskManager taskManager) {
        this.taskManager = taskManager;
        this.registeredContexts = new HashSet<AppTaskContext>();

        // taskManager.getAllTasks only for diagnostic logging
        final Collection<?> aCollection = this.taskManager.getAllTasks();
        // The constructor only logs the task count; it does not change Jira's task list.
        logger.debug("On startup, task list size = " + aCollection.size());
    }

    @Override
    public void startup() {
    }

    /**
     * Removes any live task of the given context and submits the runnable as a new task.
     * 
     * @param runnable The runnable to be run.
     * @param taskContext A context that identifies a single type of Runnable.
     * @return Returns a descriptor of the submitted task.
     */
    @Override
    public Identifiable submitTask(final @Nonnull AppRunnable runnable, final @Nonnull String description,
                                         final @Nonnull AppTaskContext taskContext) {
        // Any live task for an equal context is removed first, so the new submission takes its
        // place.
        TaskDescriptor task = taskManager.getLiveTask(taskContext);
        if (task != null) {
            taskManager.removeTask(task.getTaskId());
        }

        logger.debug("Before launch of " + description + ": number of active tasks: " +
                taskManager.getAllTasks().size());

        // AppRunnable is itself a Callable whose call() runs run() and returns null, so it can be
        // handed to Jira directly.
        final TaskDescriptor taskDescriptor = taskManager.submitTask(runnable, description, taskContext);
        if (taskDescriptor != null) { // null when the task could not be submitted
            // The context is recorded only when Jira returned a descriptor, so failed submissions
            // never reach getAllTasks or removeAll.
            registeredContexts.add(taskContext);
            logger.debug("After launch of " + description + ": taskId=" + taskDescriptor.getTaskId() +
                    "; number of active tasks: " + taskManager.getAllTasks().size());
        } else {
            logger.error("Error starting task " + description);
        }

        // The wrapper is built from whatever submitTask returned, including null after a failed
        // submission.
        return new AtlassianAppTaskDescriptor(taskDescriptor);
    }

    @Override
    public boolean isTaskRunning(Identifiable d) {
        // The assertion is checked only when assertions are enabled; otherwise a wrong type fails
        // at the cast with ClassCastException.
        assert d instanceof AtlassianAppTaskDescriptor;

        final AtlassianAppTaskDescriptor task = (AtlassianAppTaskDescriptor)d;
        final TaskDescriptor taskDescriptor = taskManager.getTask(task.getId());
        // A task counts as running until Jira sets its finished timestamp.
        return taskDescriptor.getFinishedTimestamp() == null;
    }

    @Override
    public String getTaskDescription(Identifiable d) {
        assert d instanceof AtlassianAppTaskDescriptor;

        final AtlassianAppTaskDescriptor task = (AtlassianAppTaskDescriptor)d;
        final TaskDescriptor taskDescriptor = taskManager.getTask(task.getId());
        return taskDescriptor.getDescription();
    }

    @Override
    public Date getTaskStarted(Identifiable d) {
        assert d instanceof AtlassianAppTaskDescriptor;

        final AtlassianAppTaskDescriptor task = (AtlassianAppTaskDescriptor)d;
        final TaskDescriptor taskDescriptor = taskManager.getTask(task.getId());
        return taskDescriptor.getStartedTimestamp();
    }

    @Override
    public Date getTaskFinished(Identifiable d) {
        assert d instanceof AtlassianAppTaskDescriptor;

        final AtlassianAppTaskDescriptor task = (AtlassianAppTaskDescriptor)d;
        final TaskDescriptor taskDescriptor = taskManager.getTask(task.getId());
        return taskDescriptor.getFinishedTimestamp();
    }

    @Override
    public Long getTaskElapsedRunTime(Identifiable d) {
        assert d instanceof AtlassianAppTaskDescriptor;

        final AtlassianAppTaskDescriptor task = (AtlassianAppTaskDescriptor)d;
        final TaskDescriptor taskDescriptor = taskManager.getTask(task.getId());
        return taskDescriptor.getElapsedRunTime();
    }

    @Override
    public boolean removeTask(final @Nonnull Identifiable d) {
        assert d instanceof AtlassianAppTaskDescriptor;

        // Returns false, changing nothing, when Jira no longer knows the id.
        Long id = ((AtlassianAppTaskDescriptor)d).getId();
        TaskDescriptor task = taskManager.getTask(id);
        if (task == null) {
            return false;
        }

        // The context is removed from the set before the task is removed from Jira, so getAllTasks
        // stops reporting it.
        registeredContexts.remove(task.getTaskContext());
        taskManager.removeTask(id);
        return true;
    }

    @Override
    public void shutdown() {
        logger.debug("Shutting down TaskManager");

        // Task removal is the only shutdown work this manager does.
        removeAll();
    }

    public void removeAll() {
        // Runs once per recorded context; each pass removes at most one task.
        for (TaskContext ctx : registeredContexts) {
            logger.debug("Removing task for context: " + ctx.toString());

            // When getLiveTask finds nothing, the loop below compares every task's context using
            // the recorded context's own equality, which for AppTaskContext compares only the
            // type.
            TaskDescriptor task = taskManager.getLiveTask(ctx);
            if (task == null) {
                logger.debug("  Could not find descriptor - now trying O(n^2)");

                // No live task found for this context:
                // go through all task descriptors and check for the context
                @SuppressWarnings("unchecked")
                Collection<TaskDescriptor> tasks = (Collection<TaskDescriptor>) (Collection<?>) taskManager.getAllTasks();
                Boolean found = false;
                for (TaskDescriptor t : tasks) {
                    TaskContext c = t.getTaskContext();
                    logger.debug("    Trying task " + t.getDescription() + " of context class " + c);
                    if (c != null && c.equals(ctx)) {
                        logger.debug("  Removed descriptor manually");
                        taskManager.removeTask(t.getTaskId());
                        // Keeping the matched task lets the closing log line print its
                        // description.
                        task = t;
                        found = true;
                        // Only the first task with a matching context is removed.
                        break;
                    }
                }
                if (!found) {
                    logger.error("  Could not find task in table of descriptors to remove!");
                }
            } else {
                logger.debug("  Removed task using found descriptor");
                taskManager.removeTask(task.getTaskId());
            }
            // This logs "null" when neither the lookup nor the scan found a task.
            logger.debug("  (Task description was: " + (task != null ? task.getDescription() : "null") +
                    ")");
        }

        // Now for trouble-shooting, display the list of all tasks
        @SuppressWarnings("unchecked")
        Collection<TaskDescriptor> tasks = (Collection<TaskDescriptor>) (Collection<?>) taskManager.getAllTasks();
        logger.debug("After removeAll, task list size = " + tasks.size());
        for (TaskDescriptor t : tasks) {
            logger.debug("  Remaining task: " + t.getDescription());
        }
    }

    @Override
    public synchronized Collection<Identifiable> getAllTasks() {
        // A new list is built on each call. Contexts without a live task are skipped, and each
        // found task gets a fresh descriptor wrapper.
        final List<Identifiable> ret = new ArrayList<Identifiable>();

        for (AppTaskContext ctx : registeredContexts) {
            TaskDescriptor task = taskManager.getLiveTask(ctx);
            if (task != null) {
                ret.add(new AtlassianAppTaskDescriptor(task));
            }
        }

        return ret;
    }
}
