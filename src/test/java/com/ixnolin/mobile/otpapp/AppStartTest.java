/*
 * Each test builds LauncherActivity on fresh preferences and reads which screen it started. With
 * no active channel that is OtpGeneratorActivity; with an active channel and a stored PIN it is
 * LockScreen. The last test reruns App.onCreate to show that channel data without a stored PIN is
 * cleared.
 */
package com.ixnolin.mobile.otpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: App.onCreate, then LauncherActivity's routing. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Intent launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher has to finish itself after starting the next screen.
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void noActiveChannelOpensTheCodesAndTheLaunchIsLogged() throws Exception {
        assertEquals(OtpGeneratorActivity.class.getName(), launch().getComponent().getClassName());

        OtpSharedPref pref = OtpSharedPref.getInstance();
        assertEquals(1, pref.getLaunchCount());
        String text = TestSupport.log();
        // After the first start the count reads 1 while the log line says 0, so the logged count
        // is the value from before this launch was counted.
        assertTrue(text, text.contains("Application Launched for 0 times"));
    }

    @Test
    public void anActiveChannelOpensTheLockScreen() {
        OtpSharedPref pref = OtpSharedPref.getInstance();
        pref.setPin("hash");
        pref.setCardOtpSecretKey("abcd");
        pref.setCardOtpLength(6);

        assertEquals(LockScreen.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void channelDataIsResetWhenNoPinIsStored() {
        OtpSharedPref pref = OtpSharedPref.getInstance();
        pref.setModernOtpSecretKey("abcd");
        pref.setModernOtpLength(6);

        App.getInstance().onCreate();

        assertFalse(pref.isModernOtpActivated());
    }
}
