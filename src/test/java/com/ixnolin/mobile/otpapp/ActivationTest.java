/*
 * Runs SmsReader's activation end to end under Robolectric against a local ActivationServer. Its
 * address is stored before each test, and it records every request path. typeSmsCode drives one
 * activation from intent to result dialog. Each test then checks the screen that follows, the
 * single path requested and what OtpSharedPref holds; the last test does the same for
 * LogConfigLoader.
 */
package com.ixnolin.mobile.otpapp;

import static com.ixnolin.mobile.otpapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;
import com.ixnolin.mobile.otpapp.utils.LogConfigLoader;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import activationserver.ActivationServer;
import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.slf4j.LoggerFactory;

/** SmsReader and LogConfigLoader against the activation server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    private ActivationServer server;
    private OtpSharedPref pref;

    @Before
    public void startServer() throws Exception {
        // The tests rely on the server accepting 24680 as the SMS code and serving WARN as the log
        // level; the actual port is read back with getPort.
        server = new ActivationServer(0, "24680", "WARN");
        // Robolectric has already run App.onCreate, so the no-argument getInstance is set.
        pref = OtpSharedPref.getInstance();
        pref.setMessageBankUrl("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private SmsReader typeSmsCode(ChannelNameInAAServer channel, String code) throws Exception {
        // The QR is always a version 3 CARD code whatever channel is passed, so CHANNEL_NAME alone
        // picks the channel that gets activated. 1234 is the PIN SmsReader later stores as a
        // bcrypt hash.
        Intent intent = new Intent(App.getInstance(), SmsReader.class)
                .putExtra(ScanQRActivity.QR_SCAN_RESULT, HelpAndScanTest.qr(ChannelNameInAAServer.CARD, 3))
                .putExtra("CHANNEL_NAME", channel)
                .putExtra(LockScreen.PINCODE, "1234");
        SmsReader reader = Robolectric.buildActivity(SmsReader.class, intent).setup().get();
        LockScreenTest.type(reader, code);
        MaterialDialog progress = reader.progressBarDialog;
        // The progress dialog has to show as soon as the code is typed. The wait ends when a newer
        // dialog replaces it or the reader finishes, which covers both error and success.
        assertTrue(progress.isShowing());
        waitFor(() -> ShadowDialog.getLatestDialog() != progress || reader.isFinishing());
        return reader;
    }

    private static String dialogText(SmsReader reader) {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void theRightCodeActivatesTheChannelAndItsCodesShow() throws Exception {
        SmsReader reader = typeSmsCode(ChannelNameInAAServer.CARD, "24680");

        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(OtpGeneratorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList("/otpAppServer/otpAppServer/activate"), server.paths);
        assertTrue(pref.isCardOtpActivated());
        // The secret is stored as 40 lowercase hex characters.
        assertTrue(pref.getCardOtpSecretkey().matches("[0-9a-f]{40}"));
        // 30000 ms equals the 30-second default, so activation leaves the period at, or sets it
        // to, 30 seconds.
        assertEquals(30000, pref.getRefreshPeriod().intValue());
        assertTrue(BCrypt.checkpw("1234", pref.getPin()));

        // The codes screen has to show the 6-digit code computed from the stored secret.
        OtpGeneratorActivity codes = OtpGeneratorActivityTest.start().get();
        assertEquals(OtpGeneratorActivityTest.expectedCode(pref.getCardOtpSecretkey(), 6),
                ((TextView) codes.findViewById(R.id.card_generated_code)).getText().toString());
    }

    @Test
    public void cardSecondGoesToItsOwnPathAndKeepsTheCardsSecret() throws Exception {
        // An existing card channel has to survive activating the second card channel, as the last
        // assertion of this test checks.
        pref.setCardOtpSecretKey("abcd");
        pref.setCardOtpLength(6);

        typeSmsCode(ChannelNameInAAServer.CARD_SECOND, "24680");

        assertEquals(Arrays.asList("/otpAppServer/otpAppServer/activateSecondPassword"), server.paths);
        assertTrue(pref.isCardSecondOtpActivated());
        assertEquals(6, pref.getCardSecondOtpLength());
        assertTrue(pref.getCardSecondOtpSecretkey().matches("[0-9a-f]{40}"));
        assertEquals("abcd", pref.getCardOtpSecretkey());
        OtpGeneratorActivity codes = OtpGeneratorActivityTest.start().get();
        assertEquals(OtpGeneratorActivityTest.expectedCode(pref.getCardSecondOtpSecretkey(), 6),
                ((TextView) codes.findViewById(R.id.card_second_generated_code)).getText().toString());
    }

    @Test
    public void aWrongCodeShowsItsErrorAndCancels() throws Exception {
        SmsReader reader = typeSmsCode(ChannelNameInAAServer.CARD, "13579");

        assertEquals(reader.getString(R.string.error_invalid_credential), dialogText(reader));
        assertFalse(pref.isCardOtpActivated());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reader).getResultCode());
    }

    @Test
    public void aServerThatIsDownShowsTheNetworkError() throws Exception {
        // Stopping the server before typing makes the request fail at the network level.
        server.stop();

        SmsReader reader = typeSmsCode(ChannelNameInAAServer.CARD, "24680");

        assertEquals(reader.getString(R.string.error_network), dialogText(reader));
    }

    @Test
    public void theLogLevelComesFromTheServer() throws Exception {
        new LogConfigLoader().execute();

        // The callback is asynchronous, so the test waits for the stored level to move off the
        // INFO default before checking.
        waitFor(() -> "WARN".equals(pref.getLogLevel()));
        assertEquals(Arrays.asList("/logConfig"), server.paths);
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The root logger's level shows that App.configLogger applied the value the server sent.
        assertEquals(Level.WARN, context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getLevel());
    }
}
