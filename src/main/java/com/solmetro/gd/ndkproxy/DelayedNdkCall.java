package com.solmetro.gd.ndkproxy;

import android.os.SystemClock;

/**
 * Instances order by due time, earliest first. The time comes from elapsedRealtime(), so
 * wall-clock changes do not shift it.
 */
final class DelayedNdkCall implements Comparable, Runnable {
    /*
     * The elapsedRealtime() in milliseconds when this call is due to execute
     */
    public final long dueTime;
    private final long functionId;
    
    /**
     * Example: a timeout of 500 at elapsedRealtime 10000 gives dueTime 10500.
     */
    public DelayedNdkCall(long functionId, long timeout) {
        this.functionId = functionId;
        
        // Translate the timeout into an absolute time
        dueTime = SystemClock.elapsedRealtime() + timeout;
    }

    /**
     * Native calls from here are serialized through NativeExecutionHandler.executionLock.
     */
    @Override
    public final void run() {
        // Run the native function while holding the handler's lock
        synchronized(NativeExecutionHandler.executionLock) {
            NativeExecutionHandler.executeNDKFunction(functionId);
        }
    }

    /**
     * Throws ClassCastException if the argument is not a DelayedNdkCall.
     */
    @Override
    public final int compareTo(Object another) {
        return compareDueTimes((DelayedNdkCall) another);
    }
    
    private int compareDueTimes(DelayedNdkCall another) {
        return Long.compare(dueTime, another.dueTime);
    }    
}
