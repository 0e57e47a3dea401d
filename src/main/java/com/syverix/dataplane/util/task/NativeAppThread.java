/*
 * Runs one AppRunnable on a named thread tied to a NativeAppTaskManager. The constructor registers
 * the thread's descriptor, and run always unregisters it in a finally block. Jira's thread-local
 * preCall and postCall bracket the runnable. setRunning changes the running flag and marks the
 * descriptor's start or end together. shutdown asks the runnable to stop and interrupts the
 * thread.
 */
package com.syverix.dataplane.util.task;

import com.syverix.dataplane.NativeAppTaskDescriptor;
import com.syverix.dataplane.Shutdownable;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;

import org.apache.log4j.Logger;

/**
 * Thread that runs an AppRunnable for the NativeAppTaskManager.
 *
 */
public class NativeAppThread extends Thread implements Shutdownable {
    private static final Logger logger = Logger.getLogger(NativeAppThread.class);

    private AppTaskContext taskContext;
    private volatile boolean running;
    private AppRunnable runnable;
    private NativeAppTaskManager taskManager;
    private NativeAppTaskDescriptor descriptor;
    private JiraThreadLocalUtil threadLocalUtil;

    public NativeAppThread(AppRunnable runnable, int threadCounter, String taskDescription, String threadName,
            AppTaskContext taskContext, NativeAppTaskManager taskManager,
            JiraThreadLocalUtil threadLocalUtil) {
        super(threadName);

        this.taskContext = taskContext;
        this.runnable = runnable;
        this.running = false;
        this.taskManager = taskManager;
        this.threadLocalUtil = threadLocalUtil;
        this.descriptor = new NativeAppTaskDescriptor(this, taskDescription, threadName, threadCounter);

        // Registration happens at construction, so a thread that is built but never started stays
        // registered.
        taskManager.registerThread(descriptor);
    }

    @Override
    public void run() {
        logger.debug("Thread running: " + descriptor);

        // The start time is marked before Jira's preCall, so it includes that setup.
        setRunning(true);
        try {
            threadLocalUtil.preCall();
            runnable.run();
        } catch (Exception e) {
            logger.error("Uncaught exception in thread: " + descriptor, e);
        } finally {
            threadLocalUtil.postCall(logger);
            setRunning(false);
            logger.debug("Thread stopped: " + descriptor);

            // Unregistering comes last, after the end mark, so a manager waiting for registrations
            // to clear only sees descriptors that have ended.
            taskManager.unregisterThread(descriptor);
        }
    }

    @Override
    public void shutdown() {
        logger.debug("Shutting down thread: " + descriptor);
        // The runnable is told to stop first; the interrupt then wakes it from sleeps or blocking
        // waits.
        runnable.shutdown();
        try {
            interrupt();
        } catch (SecurityException e) {
            logger.warn("Unable to interrupt thread: " + descriptor, e);
        }
    }

    public AppTaskContext getTaskContext() {
        return taskContext;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * The start or end mark is applied under the same lock as the flag, so readers using isRunning
     * see the two in step.
     */
    public synchronized void setRunning(boolean running) {
        this.running = running;
        if (running) {
            descriptor.markStarted();
        } else {
            descriptor.markEnded();
        }
    }

    public NativeAppTaskDescriptor getNativeAppTaskDescriptor() {
        return descriptor;
    }

}
