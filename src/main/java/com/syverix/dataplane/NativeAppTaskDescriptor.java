/*
 * Holds a native thread together with a display name, a type and an int id, and records when its
 * task started and ended. Both times stay null until markStarted or markEnded, or the matching
 * setter, is called. getId widens the int id to Long to meet the Identifiable contract.
 */
package com.syverix.dataplane;

import com.syverix.dataplane.util.task.NativeAppThread;

import java.util.Date;

/**
 * A simple data structure describing a native Java thread, with its name, type,
 * id and start and end times.
 */
public class NativeAppTaskDescriptor implements Identifiable {
    private NativeAppThread thread;
    private String name;
    private String type;
    private Date startTime;
    private Date endTime;

    /**
     * The id is stored as an int, so it can only hold the int range even though getId returns a
     * Long.
     */
    private int id;

    public NativeAppTaskDescriptor(NativeAppThread thread, String name, String type, int id) {
        this.thread = thread;
        this.name = name;
        this.type = type;

        // Null times mean the task has not yet been marked as started or ended.
        this.startTime = null;
        this.endTime = null;

        this.id = id;
    }

    public NativeAppThread getThread() {
        return thread;
    }

    public String getName() {
        return name;
    }

    @Override
    public Long getId() {
        return Long.valueOf(id);
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Mark that this thread actually started this task.
     */
    @SuppressWarnings("unused")
    public void markStarted() {
        // Stamps the current time. A second call overwrites the first start time.
        setStartTime(new Date());
    }

    @SuppressWarnings("unused")
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    @SuppressWarnings("unused")
    public void markEnded() {
        // Stamps the current time as the end. Nothing here checks that a start time was set first.
        setEndTime(new Date());
    }

    @SuppressWarnings("unused")
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        // For a name "Indexer" and a type "background", this gives "Indexer (background)".
        return this.name + " (" + this.type + ")";
    }

}
