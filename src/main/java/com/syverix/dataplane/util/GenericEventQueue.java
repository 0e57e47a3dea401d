package com.syverix.dataplane.util;

import com.syverix.dataplane.ReportBase;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic threaded producer-consumer queue.
 * 
 */
public class GenericEventQueue<EventObject extends ReportBase> {

    private final Logger logger = LoggerFactory.getLogger(GenericEventQueue.class);

    /**
     * Unbounded, so offer never fails for lack of capacity and putEvent never blocks.
     */
    private LinkedBlockingQueue<EventObject> events = new LinkedBlockingQueue<EventObject>();

    // Set once shutdown has completed.
    private volatile boolean shutDown;
    private final Object shutdownLock;

    private String queueName;

    /**
     * Static, so it counts getEvent calls in progress across all queues, not just this one.
     */
    private static Integer pullCount = Integer.valueOf(0);

    public GenericEventQueue(String queueName) {
        this.queueName = queueName;
        shutDown = false;
        shutdownLock = new Object();
    }

    /**
     * A null event makes offer throw NullPointerException.
     */
    public void putEvent(EventObject event) {
        events.offer(event);
        logger.debug("Queue {}: added event; size of queue={}; event={}", new Object[] { queueName, events.size(), event });
    }

    public void putAllEvents(Collection<EventObject> events) {
        for (ReportBase event : events) {
            putEvent((EventObject) event);
        }
    }

    /**
     * Pulls an event from the head of the queue, waiting up to timeoutMs, or indefinitely when
     * timeoutMs is null.
     * 
     * @return Event object pulled from the event queue, or null on timeout or interruption.
     */
    public EventObject getEvent(Long timeoutMs) {
        // Incremented before waiting and decremented in finally, so the count drops on return,
        // timeout or interruption alike.
        synchronized (pullCount) {
            pullCount++;
        }
        try {
            if (timeoutMs != null) {
                return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
            }
            // A null timeout blocks until an event arrives.
            return events.take();
        } catch (InterruptedException e) {
            logger.error("Interrupted when pulling event from " + this.queueName, e);
            // Restores the interrupt flag so the caller can still see the interruption after
            // getting null.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            synchronized (pullCount) {
                pullCount--;
            }
        }
    }

    public Boolean hasMoreEvents() {
        return events.size() > 0;
    }

    public void shutdownComplete() {
        logger.debug(getClass().getSimpleName() + " shut down complete");
        // Set before waking waiters, so a waiter that checks shutDown afterwards does not wait
        // again.
        shutDown = true;
        AppUtil.stopWaitingOn(shutdownLock);
    }

    // Waits until shutdownComplete() has been called or the timeout passes
    public void waitForShutdownComplete(long timeoutMs) {
        // Returns at once if shutdown already completed; shutDown is volatile so a value set on
        // another thread is seen.
        if (!shutDown) {
            AppUtil.waitOn(shutdownLock, timeoutMs);
        }
    }
}
