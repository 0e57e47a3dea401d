/*
 * Runs each submitted AppRunnable on its own NativeAppThread and tracks unfinished threads in
 * registeredThreads. A thread's constructor registers its descriptor, and its run method
 * unregisters it on exit; both calls go through synchronized methods here. afterPropertiesSet
 * refuses to start while AppUtil reports app threads already running. shutdown works in two
 * stages. First it waits for registered threads to unregister, shuts down the ones that remain,
 * and waits again. Then it does the same for every app thread AppUtil reports. Query methods read
 * the NativeAppTaskDescriptor directly without taking this manager's lock.
 */
package com.syverix.dataplane.util.task;

import com.syverix.dataplane.Identifiable;
import com.syverix.dataplane.NativeAppTaskDescriptor;
import com.syverix.dataplane.util.AppUtil;
import com.syverix.dataplane.util.InitializationException;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Task manager that runs each task in its own NativeAppThread.
 *
 */
@Component
public class NativeAppTaskManager implements AppTaskManager, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(NativeAppTaskManager.class);

    private JiraThreadLocalUtil threadLocalUtil;
    /**
     * Every access to this set is inside a synchronized method of this class, so this object's
     * monitor guards it.
     */
    private final Set<NativeAppTaskDescriptor> registeredThreads;
    /**
     * Incremented only inside synchronized submitTask, so each submission gets a distinct id
     * starting at 0, until the int wraps past 2147483647.
     */
    private int threadCounter = 0;

    public NativeAppTaskManager(final @ComponentImport JiraThreadLocalUtil threadLocalUtil) {
        // A null argument fails here with NullPointerException rather than later, on first use.
        this.threadLocalUtil = Objects.requireNonNull(threadLocalUtil);
        registeredThreads = new HashSet<NativeAppTaskDescriptor>();
    }

    @Override
    @SneakyThrows
    public void afterPropertiesSet() {
        // @SneakyThrows lets the checked InitializationException leave this method without being
        // declared.
        logger.debug("afterPropertiesSet");

        // If we find app threads running, cancel plugin startup because otherwise we have TaskManager with living
        // threads from previous run and two TaskManagers running at the same time.
        if (checkAppThreads(true)) {
            throw new InitializationException("Dataplane could not start up because old app threads are " +
                    "still running from a previous Dataplane install. Jira, or this Jira Data Center node, must be " +
                    "restarted to clear the old threads.");
        }
    }

    @Override
    public void startup() {
    }

    @Override
    public void shutdown() {
        logger.debug("Shutting down TaskManager");

        // Threads registered with task manager can be stopped asynchronously
        stopRegisteredThreads();

        // Then wait for all app threads to be gone
        stopAppThreads();
    }

    /**
     * Builds the thread name. Only the capital letters A to Z of the runnable's simple class name
     * are kept. For example, a class FooBarTask with counter 3, created on 5 March at 14:07:09
     * local time, gives "dataplane-FBT-3:0305140709".
     */
    private static String generateThreadName(AppRunnable runnable, int counter) {
        Calendar calendar = new GregorianCalendar();
        // Calendar.MONTH counts from zero, hence the +1 to get 01 to 12.
        String timestamp = String.format("%02d%02d%02d%02d%02d", calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        return "dataplane-" + runnable.getClass().getSimpleName().replaceAll("[^A-Z]", "") + "-" + counter +
                ":" + timestamp;
    }

    /**
     * Runs a new thread with a given name using the given task object.
     */
    @Override
    public synchronized Identifiable submitTask(final @Nonnull AppRunnable runnable, final @Nonnull String description,
                                         final @Nonnull AppTaskContext taskContext) {
        // The id is post-incremented, so the first task gets 0; the same id goes into the thread
        // name and the descriptor.
        int id = threadCounter++;
        String threadName = generateThreadName(runnable, id);

        // The constructor registers the descriptor before start() is called. This reentrant call
        // succeeds because the lock is already held, so the task shows in getAllTasks even before
        // run begins.
        NativeAppThread thread = new NativeAppThread(runnable, id, description, threadName, taskContext, this,
                threadLocalUtil);
        thread.start();

        // This is the same descriptor object held in registeredThreads, which lets removeTask and
        // unregisterThread match it.
        return thread.getNativeAppTaskDescriptor();
    }

    @Override
    public synchronized boolean removeTask(final @Nonnull Identifiable d) {
        // A still-registered thread cannot be removed
        assert d instanceof NativeAppTaskDescriptor;

        NativeAppTaskDescriptor task = (NativeAppTaskDescriptor)d;
        logger.debug("Requested removal of thread: {}", task);
        // Removal never stops a thread or changes state. It reports false while the thread has not
        // yet unregistered at the end of run, and true otherwise.
        if (registeredThreads.contains(task)) {
            logger.error("Could not remove still-registered thread: {}", task);
            return false;
        }

        return true;
    }

    /**
     * Called from the NativeAppThread constructor.
     */
    protected synchronized void registerThread(NativeAppTaskDescriptor thread) {
        // A duplicate registration is logged and ignored, so the set size still counts each
        // descriptor once.
        if (registeredThreads.contains(thread)) {
            logger.warn("Thread already registered: {}", thread);
            return;
        }

        registeredThreads.add(thread);
        logger.debug("Thread registered: {} (now {} threads running)", thread, registeredThreads.size());
    }

    /**
     * Called from NativeAppThread when its run ends.
     */
    protected synchronized boolean unregisterThread(NativeAppTaskDescriptor thread) {
        // Returns false, with only a warning, when the descriptor was never registered or has
        // already been removed.
        if (!registeredThreads.contains(thread)) {
            logger.warn("Thread already unregistered: {}", thread);
            return false;
        }

        registeredThreads.remove(thread);
        logger.debug("Thread unregistered: {} (now {} threads running)", thread, registeredThreads.size());
        return true;
    }

    @Override
    public boolean isTaskRunning(Identifiable d) {
        assert d instanceof NativeAppTaskDescriptor;

        // The flag is true only between setRunning(true) and setRunning(false) inside run, so a
        // thread that is constructed but not yet running reports false.
        return ((NativeAppTaskDescriptor)d).getThread().isRunning();
    }

    @Override
    public String getTaskDescription(Identifiable d) {
        assert d instanceof NativeAppTaskDescriptor;

        return ((NativeAppTaskDescriptor)d).getName();
    }

    @Override
    public Date getTaskStarted(Identifiable d) {
        assert d instanceof NativeAppTaskDescriptor;

        return ((NativeAppTaskDescriptor)d).getStartTime();
    }

    @Override
    public Date getTaskFinished(Identifiable d) {
        assert d instanceof NativeAppTaskDescriptor;

        return ((NativeAppTaskDescriptor)d).getEndTime();
    }

    @Override
    public Long getTaskElapsedRunTime(Identifiable d) {
        assert d instanceof NativeAppTaskDescriptor;

        // Missing timestamps fall back to now. An unstarted task gives 0, and a task that started
        // 5 seconds ago and is still running gives 5000 milliseconds.
        NativeAppTaskDescriptor task = (NativeAppTaskDescriptor)d;
        Date now = new Date();
        Date endTime = task.getEndTime();
        if (endTime == null) {
            endTime = now;
        }
        Date startTime = task.getStartTime();
        if (startTime == null) {
            startTime = now;
        }

        return endTime.getTime() - startTime.getTime();
    }

    public synchronized int getRegisteredTasksSize() {
        return registeredThreads.size();
    }

    // Wait for all threads to be unregistered up to max timeout
    private void awaitThreadsUnregistered(long timeout) {
        // Polls in 200 ms steps: a 2000 ms timeout gives 10 sleeps at most, and anything under 200
        // ms still gives one. This method holds no lock while sleeping, so finishing threads can
        // enter the synchronized unregisterThread.
        long steps = Math.max(timeout, 200L) / 200L;
        for (int i = 0; i < steps && getRegisteredTasksSize() > 0; i++) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting early; the caller then checks the
                // set again.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Waits for registered threads to unregister, shutting them down if they don't.
     * Returns false if threads are still registered afterwards.
     */
    private boolean stopRegisteredThreads() {
        // The first two checks log at debug level. Only after the forced shutdown and a second
        // 2000 ms wait are leftover threads logged as errors and false returned.
        if (checkRegisteredThreads(false)) {
            long delay = 2000L;
            logger.debug("Waiting {}ms for all threads to unregister", delay);
            awaitThreadsUnregistered(delay);

            if (checkRegisteredThreads(false)) {
                shutdownRegisteredThreads();
                delay = 2000;
                logger.debug("Waiting {}ms for all threads to unregister", delay);
                awaitThreadsUnregistered(delay);

                if (checkRegisteredThreads(true)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Waits for all app threads to terminate, shutting them down if they don't.
     * Returns false if app threads are still running afterwards.
     */
    private boolean stopAppThreads() {
        // Same escalation as for registered threads, but using single fixed sleeps. An
        // interruption is only logged, and the next check runs anyway.
        if (checkAppThreads(false)) {
            long delay = 2000L;
            try {
                logger.debug("Waiting {}ms for app threads to terminate", delay);
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                logger.warn("Waiting for app threads to terminate was interrupted");
            }

            if (checkAppThreads(false)) {
                shutdownAppThreads();
                delay = 2000L;
                try {
                    logger.debug("Waiting {}ms for app threads to terminate", delay);
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    logger.warn("Waiting for app threads to terminate was interrupted");
                }

                if (checkAppThreads(true)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The error flag only selects the log level; the result is true whenever any descriptor is
     * still registered.
     */
    private synchronized boolean checkRegisteredThreads(boolean error) {
        boolean b = registeredThreads.size() > 0;
        if (b) {
            if (error) {
                logger.error("{} threads still registered: {}", registeredThreads.size(), registeredThreads);
            } else {
                logger.debug("{} threads still registered: {}", registeredThreads.size(), registeredThreads);
            }
        } else {
            logger.debug("OK. All threads have unregistered.");
        }

        return b;
    }

    private boolean checkAppThreads(boolean error) {
        Set<Thread> threads;
        try {
            // A SecurityException from the thread listing is treated as no threads found, both
            // here and at startup.
            threads = AppUtil.getAppThreads();
        } catch (SecurityException e) {
            logger.warn("Unable to check for app threads still running: ", e);
            return false;
        }

        boolean b = threads.size() > 0;
        if (b) {
            if (error) {
                logger.error("{} app threads still running: {}", threads.size(), threads);
            } else {
                logger.warn("{} app threads still running: {}", threads.size(), threads);
            }
        } else {
            logger.debug("OK. No app threads still running.");
        }

        return b;
    }

    /**
     * Shuts down all threads registered for thread manager.
     * This method should be called only when plugin is disabled.
     */
    private synchronized void shutdownRegisteredThreads() {
        // Holding the lock while shutting down blocks any thread that finishes in the meantime
        // inside unregisterThread until the loop ends. Each shutdown call only signals the thread
        // and does not wait for it.
        for (NativeAppTaskDescriptor registeredThread : registeredThreads) {
            registeredThread.getThread().shutdown();
        }
    }

    /**
     * Shuts down all app threads, regardless if registered or not.
     * This method should be called only when plugin is disabled.
     */
    private void shutdownAppThreads() {
        Set<Thread> threads;
        try {
            threads = AppUtil.getAppThreads();
        } catch (SecurityException e) {
            logger.warn("Unable to get list of app threads: ", e);
            return;
        }

        for (Thread thread : threads) {
            // Only NativeAppThread instances can be signalled; other app threads are logged and
            // left running.
            if (thread instanceof NativeAppThread) {
                try {
                    ((NativeAppThread)thread).shutdown();
                } catch (Throwable e) {
                    logger.error("Unable to shut down thread {} (id={}): {}", thread.getName(),
                            thread.getId(), e);
                }
            } else {
                logger.error("Unable to shut down non-NativeAppThread {} (id={})", thread.getName(),
                        thread.getId());
            }
        }
    }

    @Override
    public synchronized Collection<Identifiable> getAllTasks() {
        // Returns a copy, so callers can iterate it after the lock is released while threads
        // register and unregister.
        final List<Identifiable> ret = new ArrayList<Identifiable>();
        for (Identifiable thread : registeredThreads) {
            ret.add(thread);
        }
        return ret;
    }
}
