/*
 * Keeps a countdown going by reposting itself on a main-looper Handler. Each run reads TotpClock,
 * turns the second into a TotpCounter value, reports to the Listener, then schedules the next run
 * refreshPeriodMillis later. startAndNotifyListener does the first pass at once on the caller's
 * thread. stop raises a flag and removes the pending post.
 */
package com.ixnolin.mobile.otpapp.otpclock;

import android.os.Handler;
import android.os.Looper;

import com.ixnolin.mobile.otpapp.utils.Utilities;

/**
 * Every refresh period, on the main thread, tells its listener the time till the counter's next
 * value, after saying whether the value has changed since the last time.
 */
public class TotpCountdownTask implements Runnable {

    public interface Listener {
        void onTotpCountdown(long millisTillNextValue);

        void onTotpCounterValueChanged();
    }

    private final TotpCounter counter;
    private final TotpClock clock;
    private final long refreshPeriodMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    /**
     * No counter value equals Long.MIN_VALUE for a positive step and non-negative time, so the
     * first run always fires onTotpCounterValueChanged. The value is kept across stop and start,
     * so a restart within the same step fires none.
     */
    private long lastSeenCounterValue = Long.MIN_VALUE;
    private boolean stopped;

    public TotpCountdownTask(TotpCounter counter, TotpClock clock, long refreshPeriodMillis) {
        this.counter = counter;
        this.clock = clock;
        this.refreshPeriodMillis = refreshPeriodMillis;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startAndNotifyListener() {
        stopped = false;
        run();
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (stopped) {
            return;
        }
        long now = clock.currentTimeMillis();
        long counterValue = counter.getValueAtTime(now / 1000);
        if (listener != null) {
            if (counterValue != lastSeenCounterValue) {
                listener.onTotpCounterValueChanged();
            }
            // Milliseconds until the next step begins: with a 30 s step, now 95500 ms gives value
            // 3, and value 4 starts at 120 s, so 24500 ms.
            listener.onTotpCountdown(Utilities.secondsToMillis(counter.getValueStartTime(counterValue + 1)) - now);
        }
        // Updated even with no listener, so a listener set later hears of a change only when the
        // step moves on.
        lastSeenCounterValue = counterValue;
        handler.postDelayed(this, refreshPeriodMillis);
    }
}
