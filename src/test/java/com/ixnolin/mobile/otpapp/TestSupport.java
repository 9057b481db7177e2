/*
 * Helpers for the Robolectric tests: touch and waitFor drive the keypad and the PIN checks in
 * LockScreenTest, and log reads the app's log file.
 */
package com.ixnolin.mobile.otpapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Waits for work done off the main thread, touches keys, and reads the app's log. */
final class TestSupport {

    /** The log file that App.onCreate configures: external storage/<log folder>/<client id>. */
    static String log() throws IOException {
        OtpSharedPref pref = OtpSharedPref.getInstance();
        File log = new File(Environment.getExternalStorageDirectory(),
                pref.getLogFolder() + "/" + pref.getClientID() + "/otp.log");
        // Files.readAllBytes throws if the app has not written the log yet.
        return new String(Files.readAllBytes(log.toPath()), "UTF-8");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s in all, idling the main looper each
        // round so that callbacks posted to it run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so a condition met on the last round still passes; otherwise the test
        // fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void touch(View key) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same instant and point (1, 1) make a tap through the view's
        // touch handling, rather than a performClick call.
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
