/*
 * Measures wall-clock milliseconds between start() and stop() using Date. getElapsed() returns -1
 * until both have been called.
 */
package com.syverix.dataplane;

import java.util.Date;

/**
 * A simple object for perf tracing
 */
public class ElapsedTimer {
    private long startTime = 0;
    private long endTime = 0;

    public ElapsedTimer() {}

    public void start() {
        startTime = new Date().getTime();
    }

    public void stop() {
        endTime = new Date().getTime();
    }

    public long getElapsed() {
        if (startTime == 0 || endTime == 0) {
            return -1;
        } else {
            return endTime - startTime;
        }
    }
}
