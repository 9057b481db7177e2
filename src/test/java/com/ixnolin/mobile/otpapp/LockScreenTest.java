/*
 * Drives the lock screen through its real keypad under Robolectric and checks where each PIN
 * leads. Before every test a bcrypt hash of "1234" is stored, keys are tapped through type, and
 * enter waits for the loading dialog to close before it reads the next started activity. The
 * failure counter in OtpSharedPref is state shared with the screen. Tests preload it with
 * incrementPinFailureCount to reach the warning and reset thresholds without typing each wrong
 * PIN. The last test skips the stored-PIN path and supplies a scanned QrDto instead, following the
 * hand-off to SmsReader and back.
 */
package com.ixnolin.mobile.otpapp;

import static com.ixnolin.mobile.otpapp.TestSupport.touch;
import static com.ixnolin.mobile.otpapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;
import com.ixnolin.mobile.otpapp.exchange.dto.QrDto;
import com.ixnolin.mobile.otpapp.ui.component.LockScreenPasscode;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    /**
     * Indexed by digit value, so KEYS[7] is the button for 7; type relies on this order, and a
     * non-digit character would fall outside the array.
     */
    private static final int[] KEYS = {R.id.zeroButton, R.id.firstButton, R.id.secondButton, R.id.thirdButton,
            R.id.fourthButton, R.id.fifthButton, R.id.sixthButton, R.id.seventhButton, R.id.eighthButton,
            R.id.ninthButton};
    private OtpSharedPref pref;

    @Before
    public void storePinAndChannel() {
        pref = OtpSharedPref.getInstance();
        // Cost 4, jBCrypt's lowest, keeps hashing cheap; the tests show "1234" passing against
        // this hash and "1235" failing.
        pref.setPin(BCrypt.hashpw("1234", BCrypt.gensalt(4)));
        // A card secret and length are stored too; the tenth-failure test checks that this card
        // channel is no longer active after the reset.
        pref.setCardOtpSecretKey("abcd");
        pref.setCardOtpLength(6);
    }

    /**
     * Each character becomes a real touch on its key, mapped through digit - '0', so '5' gives
     * index 5.
     */
    static void type(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            touch(activity.findViewById(KEYS[digit - '0']));
        }
    }

    /**
     * Returns the activity the screen started once the PIN was checked, or null if none was
     * started. waitFor keeps idling the main looper until the loading dialog is gone, so work
     * queued on the looper has run; if the dialog is already closed when polling starts, the wait
     * ends at once.
     */
    private Intent enter(LockScreen lockScreen, String pin) throws InterruptedException {
        type(lockScreen, pin);
        ShadowActivity shadow = shadowOf(lockScreen);
        waitFor(() -> !lockScreen.loadingDialog.isShowing());
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous call.
        return shadow.getNextStartedActivity();
    }

    private static LockScreen start() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the keypad is ready for taps.
        return Robolectric.buildActivity(LockScreen.class).setup().get();
    }

    @Test
    public void theRightPinOpensTheCodes() throws Exception {
        // One failure is recorded first so the test can show that a right PIN sets the counter
        // back to 0.
        pref.incrementPinFailureCount();
        LockScreen lockScreen = start();
        // A digit typed and then deleted must leave no trace; were it kept, the next three taps
        // would complete "1123" and the check would fail.
        type(lockScreen, "1");
        lockScreen.findViewById(R.id.delete).performClick();

        Intent next = enter(lockScreen, "1234");

        assertEquals(OtpGeneratorActivity.class.getName(), next.getComponent().getClassName());
        // The typed PIN itself, not its hash, is handed on in the PINCODE extra.
        assertEquals("1234", next.getStringExtra(LockScreen.PINCODE));
        assertEquals(0, pref.getPinFailureCount());
    }

    @Test
    public void aWrongPinShowsTheErrorAndCounts() throws Exception {
        LockScreen lockScreen = start();

        // null means no activity was started, so a wrong PIN keeps the user on this screen.
        assertNull(enter(lockScreen, "1235"));

        assertEquals(lockScreen.getString(R.string.wrong_password_entered),
                ((TextView) lockScreen.findViewById(R.id.title_text_view)).getText().toString());
        assertEquals("", ((LockScreenPasscode) lockScreen.findViewById(R.id.lockScreenPasscode)).getPassword());
        assertEquals(1, pref.getPinFailureCount());
        // The loading dialog is still the latest dialog, so a single failure raises no warning.
        assertSame(lockScreen.loadingDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void threeTriesLeftShowsTheWarning() throws Exception {
        // Six earlier failures plus the one below make seven, and the warning reports 10 - 7 = 3
        // tries left, ten being the count the next test reaches.
        for (int i = 0; i < 6; i++) {
            pref.incrementPinFailureCount();
        }
        LockScreen lockScreen = start();

        enter(lockScreen, "0000");

        MaterialDialog warning = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(String.format(lockScreen.getString(R.string.pin_count_limit_exceed), 3),
                warning.getContentView().getText().toString());
    }

    @Test
    public void theTenthFailureResetsTheApp() throws Exception {
        // Nine earlier failures plus the one below reach ten, the count at which the app resets.
        for (int i = 0; i < 9; i++) {
            pref.incrementPinFailureCount();
        }
        LockScreen lockScreen = start();

        Intent next = enter(lockScreen, "0000");

        // The reset still leads to the code screen, but with the card channel cleared and the lock
        // screen finishing.
        assertEquals(OtpGeneratorActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(pref.isCardOtpActivated());
        assertTrue(lockScreen.isFinishing());
    }

    /** After a scan the PIN is a new one: it goes on to SmsReader, and a cancelled SmsReader leads back to the scan. */
    @Test
    public void aNewPinOpensSmsReaderAndItsCancelReturnsToTheScan() {
        // The PIN length comes from the scanned QR, so four taps fill the entry; nothing is waited
        // for, as this path starts SmsReader directly from the taps.
        QrDto qr = new QrDto();
        qr.setPinLength(4);
        Intent intent = new Intent(App.getInstance(), LockScreen.class)
                .putExtra(ScanQRActivity.QR_SCAN_RESULT, qr).putExtra("CHANNEL_NAME", ChannelNameInAAServer.CARD);
        LockScreen lockScreen = Robolectric.buildActivity(LockScreen.class, intent).setup().get();

        type(lockScreen, "5678");

        ShadowActivity.IntentForResult sms = shadowOf(lockScreen).getNextStartedActivityForResult();
        assertNotNull(sms);
        assertEquals(SmsReader.class.getName(), sms.intent.getComponent().getClassName());
        assertEquals(LockScreen.SMS_READER_REQUEST_CODE, sms.requestCode);
        assertEquals("5678", sms.intent.getStringExtra(LockScreen.PINCODE));
        assertEquals(qr.toString(), sms.intent.getSerializableExtra(ScanQRActivity.QR_SCAN_RESULT).toString());

        // A cancelled SmsReader sends the user back to scan again, and the channel name given to
        // the lock screen travels on to the scan screen.
        shadowOf(lockScreen).receiveResult(sms.intent, Activity.RESULT_CANCELED, new Intent());

        Intent scan = shadowOf(lockScreen).getNextStartedActivity();
        assertEquals(ScanQRActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(ChannelNameInAAServer.CARD, scan.getSerializableExtra("CHANNEL_NAME"));
    }
}
