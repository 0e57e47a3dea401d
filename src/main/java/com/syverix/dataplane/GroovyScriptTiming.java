package com.syverix.dataplane;

/**
 * Timing of a customizer script run: when the script started and ended, and
 * the time left out of the script's time limit between the end of the script
 * and the running of its closures.
 */
public class GroovyScriptTiming {
    private long startNanoTime;
    private long endNanoTime;
    private long timeDelta;

    public void setStartNanoTime(long startNanoTime) { this.startNanoTime = startNanoTime; }
    public long getEndNanoTime() { return endNanoTime; }
    public void setEndNanoTime(long endNanoTime) { this.endNanoTime = endNanoTime; }
    public long getTimeDelta() { return timeDelta; }
    public void setTimeDelta(long timeDelta) { this.timeDelta = timeDelta; }
}
