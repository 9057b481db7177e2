/*
 * Checks the code screen against the generator itself. expectedCode computes the code for the same
 * secret, PIN and time step that the activity uses, so both calls must fall within one step. The
 * @Before stores a modern-channel secret with a one-second refresh period. It also starts the
 * screen at the beginning of a second, which leaves time for each test's checks before the step
 * changes. Tests then run the main looper by hand with idle and idleFor to carry out the screen's
 * scheduled refreshes, and use the activity controller to walk the lifecycle down to destroy.
 */
package com.ixnolin.mobile.otpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;
import com.prisaza.ebank.aaserver.GenerateOtpDto;
import com.prisaza.ebank.aaserver.OtpGeneratorFactory;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtpGeneratorActivityTest {
    /**
     * The same 40-hex-digit key that the generator test uses for its 30-second case.
     */
    private static final String SECRET = "3132333435363738393031323334353637383930";
    private ActivityController<OtpGeneratorActivity> screen;
    private OtpGeneratorActivity activity;

    /** The code the generator gives for the secret, the PIN "1234" and the current time step. */
    static String expectedCode(String secret, int length) throws Exception {
        GenerateOtpDto dto = new GenerateOtpDto();
        dto.setSecretKey(secret);
        dto.setPin("1234");
        dto.setOtpLength(length);
        // The period comes from the same preferences the screen reads, so the value set in
        // activateModern reaches both.
        dto.setTimePeriod(OtpSharedPref.getInstance().getRefreshPeriod());
        // The time is taken at the moment of the call, so the result matches the screen only while
        // both are in the same time step.
        dto.setCurrentTime(System.currentTimeMillis());
        return OtpGeneratorFactory.getInstance().generateOtp(dto);
    }

    static ActivityController<OtpGeneratorActivity> start() {
        // This PIN must equal the "1234" that expectedCode uses, or the two codes differ.
        Intent intent = new Intent(App.getInstance(), OtpGeneratorActivity.class).putExtra(LockScreen.PINCODE, "1234");
        return Robolectric.buildActivity(OtpGeneratorActivity.class, intent).setup();
    }

    @Before
    public void activateModern() {
        OtpSharedPref pref = OtpSharedPref.getInstance();
        pref.setModernOtpSecretKey(SECRET);
        pref.setModernOtpLength(6);
        // A one-second step lets a test see the code change after about a second instead of
        // waiting a full period.
        pref.setRefreshPeriod(1);
        // wait for the start of a one-second step, so the screen and the test see the same step
        while (System.currentTimeMillis() % 1000 > 100) {
            // Busy-waits. At 12.340 s, for example, it yields until the clock reaches 13.000 s,
            // which leaves about 900 ms before the next step.
            Thread.yield();
        }
        screen = start();
        activity = screen.get();
    }

    private TextView code() {
        return activity.findViewById(R.id.ib_generated_code);
    }

    @Test
    public void showsTheActiveChannelsCodeAndANewOneEachStep() throws Exception {
        // Runs main-looper tasks due within the next 20 ms, so work the screen posted on start has
        // run before the code is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(expectedCode(SECRET, 6), code().getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_active_layout).getVisibility());
        // Only the modern channel was given a secret, so the card channel is expected to show as
        // inactive.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_inactive_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_active_layout).getVisibility());

        String first = code().getText().toString();
        // Sleeps to 100 ms into the next second. At 5.040 s, 1100 - 40 = 1060 ms brings the clock
        // to 6.100 s, one step later.
        Thread.sleep(1100 - System.currentTimeMillis() % 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // A new step must give a new code, and that code must again match the generator for the
        // current time.
        assertNotEquals(first, code().getText().toString());
        assertEquals(expectedCode(SECRET, 6), code().getText().toString());
        int progress = ((ProgressBar) activity.findViewById(R.id.ib_progressbar)).getProgress();
        // About 100 ms into the step, the progress must be strictly between 0 and 10000, at
        // neither end.
        assertTrue("progress " + progress, progress > 0 && progress < 10000);
    }

    @Test
    public void leavingTheScreenStopsTheCountdown() {
        shadowOf(Looper.getMainLooper()).idle();
        // A pending task on the main looper shows the countdown is scheduled while the screen is
        // up; Duration.ZERO stands for nothing queued.
        assertNotEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // Walking the lifecycle down to destroy must cancel the countdown, leaving the looper with
        // no scheduled task.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void tappingTheCodeCopiesIt() {
        code().performClick();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code().getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.pass_copy_clip_board), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deactivationClearsTheChannelOnlyOnThePositiveButton() {
        // Each tap on this button opens a fresh MaterialDialog, which the test reads back as the
        // latest dialog.
        activity.findViewById(R.id.ib_reactive).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(OtpSharedPref.getInstance().isModernOtpActivated());

        activity.findViewById(R.id.ib_reactive).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // Only the positive button clears the modern channel, and the screen then swaps the modern
        // layouts to their inactive form.
        assertTrue(!OtpSharedPref.getInstance().isModernOtpActivated());
        assertEquals(View.GONE, activity.findViewById(R.id.ib_active_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ib_inactive_layout).getVisibility());
    }
}
