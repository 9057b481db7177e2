/*
 * Supplies wall-clock milliseconds from System.currentTimeMillis to TotpCountdownTask, which
 * divides them into seconds for TotpCounter.
 */
package com.ixnolin.mobile.otpapp.otpclock;

import android.content.Context;

/**
 * The clock that the one-time passwords count their steps by.
 */
public class TotpClock {

    public TotpClock(Context context) {
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
