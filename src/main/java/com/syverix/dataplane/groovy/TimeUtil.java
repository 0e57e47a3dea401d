package com.syverix.dataplane.groovy;

public class TimeUtil
{
    // Per-thread offset subtracted from System.nanoTime() by nanoTime()
    private static final ThreadLocal<Long> timeDelta= new ThreadLocal<Long>() {
        protected Long zeroTimeDelta() {
            return 0L;
        }

        @Override
        protected Long initialValue() {
            return zeroTimeDelta();
        }
    };

    /**
     * The delta is kept per thread. Call cleanup when the thread's work ends, so that a reused
     * thread reads zero again.
     */
    public static void setTimeDelta(long value) {
        timeDelta.set(value);
    }

    public static void cleanup() {
        timeDelta.remove();
    }

    public static long nanoTime() {
        // With a delta of 1,000,000, this reads one millisecond earlier than System.nanoTime().
        return System.nanoTime() - timeDelta.get();
    }

    /**
     * Actual time accessor. Unlike nanoTime, this returns the same value as
     * System.nanoTime() without the thread's time delta applied.
     *
     * @return the absolute time value as @see System.nanoTime()
     */
    public static long getAbsoluteNanoTime()
    {
        return System.nanoTime();
    }
}
