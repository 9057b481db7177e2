/*
 * Maps epoch seconds to step numbers and back with plain long arithmetic; TotpCountdownTask uses
 * both directions to find when the next step begins.
 */
package com.ixnolin.mobile.otpapp.otpclock;

/**
 * Counts time steps since the epoch: the counter value at a time is the number of whole steps
 * that have passed.
 */
public class TotpCounter {
    private final long timeStep;

    /**
     * @param timeStepSeconds length of one step in seconds
     */
    public TotpCounter(long timeStepSeconds) {
        this.timeStep = timeStepSeconds;
    }

    public long getTimeStep() {
        return timeStep;
    }

    /**
     * @param time seconds since the epoch
     */
    public long getValueAtTime(long time) {
        // Integer division floors non-negative times: with a 30-second step, 95 gives 3, and
        // getValueStartTime(3) is 90. A zero step throws ArithmeticException.
        return time / timeStep;
    }

    /**
     * @return the time, in seconds since the epoch, at which the value starts
     */
    public long getValueStartTime(long value) {
        return value * timeStep;
    }
}
