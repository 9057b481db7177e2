/*
 * Drives the activation set-up screens under Robolectric. The first test walks from the codes
 * screen's activation button through HelpPagerActivity and the camera permission into
 * ScanQRActivity. The others feed ScanQRActivity QR frames. qr builds the set-up payload, which
 * the tests serialise with Gson. showToCamera renders any text as a QR image straight into the
 * reader view's preview callback, so no real scan is needed.
 */
package com.ixnolin.mobile.otpapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;
import com.ixnolin.mobile.otpapp.exchange.dto.QrDto;
import com.ixnolin.mobile.otpapp.help.HelpPagerActivity;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** From an activation button through the help pages to the QR scan. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndScanTest {

    /**
     * The fixed fields let tests compare values such as the token and pin length 5, while version
     * and channel vary to reach each acceptance check. ActivationTest reuses this helper.
     */
    static QrDto qr(ChannelNameInAAServer channel, int version) {
        QrDto qr = new QrDto();
        qr.setVersion(version);
        qr.setCif("1001");
        qr.setToken("token-1");
        qr.setTokenGeneratedTime(1700000000000L);
        qr.setPinLength(5);
        qr.setVerificationCodeLength(5);
        qr.setChannelNameInAAServer(channel);
        return qr;
    }

    private static ScanQRActivity scanner(ChannelNameInAAServer channel) {
        // CHANNEL_NAME is the channel the scanner expects; a QR for another channel is refused.
        Intent intent = new Intent(App.getInstance(), ScanQRActivity.class).putExtra("CHANNEL_NAME", channel);
        return Robolectric.buildActivity(ScanQRActivity.class, intent).setup().get();
    }

    /** Shows the text as a QR code to the camera, as a preview frame of its luminance. */
    private static void showToCamera(ScanQRActivity scanner, String text) throws Exception {
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR is encoded at exactly the preview size, so matrix and frame coordinates match one
        // to one.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // Frames use the NV21 layout: a full-size luminance plane followed by half as many chroma
        // bytes. A 4 by 2 preview therefore needs 12 bytes, and only the first 8 are filled.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become 0 and light ones 255; the chroma bytes stay 0.
                frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        ((QRCodeReaderView) scanner.findViewById(R.id.qrdecoderview)).onPreviewFrame(frame, camera);
    }

    @Test
    public void activationButtonLeadsThroughTheHelpPagesToTheScan() {
        ActivityController<OtpGeneratorActivity> screen = Robolectric.buildActivity(OtpGeneratorActivity.class).setup();
        OtpGeneratorActivity codes = screen.get();
        codes.findViewById(R.id.ib_activation_button).performClick();
        Intent help = shadowOf(codes).getNextStartedActivity();
        HelpPagerActivity pages = Robolectric.buildActivity(HelpPagerActivity.class, help).setup().get();
        ViewPager pager = pages.findViewById(R.id.help_view_pager);

        // There are two help pages, and the scan button is hidden on the first.
        assertEquals(2, pager.getAdapter().getCount());
        View first = pages.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(pages.getString(R.string.help_modern_1),
                ((TextView) first.findViewById(R.id.help_text_view)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.scan_button).getVisibility());

        pager.setCurrentItem(1);
        // Back from the second page returns the pager to the first.
        pages.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(1);
        View last = pages.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals(pages.getString(R.string.help_modern_2),
                ((TextView) last.findViewById(R.id.help_text_view)).getText().toString());

        assertEquals(View.VISIBLE, last.findViewById(R.id.scan_button).getVisibility());
        // The scan button first requests CAMERA. The test grants it by calling
        // onRequestPermissionsResult, after which ScanQRActivity starts for the MODERN channel.
        last.findViewById(R.id.scan_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(pages).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        pages.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent scan = shadowOf(pages).getNextStartedActivity();
        assertEquals(ScanQRActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(ChannelNameInAAServer.MODERN, scan.getSerializableExtra("CHANNEL_NAME"));

        // the codes screen, opened with no channel active, stays open while one is activated
        screen.pause().stop();
        OtpSharedPref.getInstance().setModernOtpSecretKey("3132333435363738393031323334353637383930");
        OtpSharedPref.getInstance().setModernOtpLength(6);
        screen.restart().start().resume();
        assertTrue(!codes.isFinishing());
    }

    @Test
    public void aQrForTheChannelStoresThePinLengthAndOpensTheLockScreen() throws Exception {
        ScanQRActivity scanner = scanner(ChannelNameInAAServer.MODERN);

        // A version 3 MODERN QR matches this scanner, so it is accepted.
        showToCamera(scanner, new Gson().toJson(qr(ChannelNameInAAServer.MODERN, 3)));

        assertEquals(5, OtpSharedPref.getInstance().getOtpPinLength());
        Intent lock = shadowOf(scanner).getNextStartedActivity();
        assertEquals(LockScreen.class.getName(), lock.getComponent().getClassName());
        assertEquals("token-1", ((QrDto) lock.getSerializableExtra(ScanQRActivity.QR_SCAN_RESULT)).getToken());
        assertEquals(ChannelNameInAAServer.MODERN, lock.getSerializableExtra("CHANNEL_NAME"));
        String log = TestSupport.log();
        // The log has to mention the scanned QrDto without containing its token.
        assertTrue(log, log.contains("The qrDto is") && !log.contains("token-1"));
    }

    @Test
    public void aWrongOrUnreadableQrShowsTheRetryDialog() throws Exception {
        // Each row pairs a QR text with the resource name of the expected message. The rows are a
        // MODERN code on a CARD scanner, version 2 (app newer), version 4 (app older), and text
        // that is not JSON. Versions 2 and 4 sit on either side of the accepted 3.
        String[][] cases = {
                {new Gson().toJson(qr(ChannelNameInAAServer.MODERN, 3)), "pag_otp_setup_QR_app_different_channel_error_dialog_msg"},
                {new Gson().toJson(qr(ChannelNameInAAServer.CARD, 2)), "pag_otp_setup_QR_app_is_newer_error_dialog_msg"},
                {new Gson().toJson(qr(ChannelNameInAAServer.CARD, 4)), "pag_otp_setup_QR_app_is_older_error_dialog_msg"},
                {"not a setup code", "pag_otp_setup_QR_error_dialog_msg"}};
        for (String[] c : cases) {
            // A fresh scanner per case keeps one case's dialog and started intents out of the
            // next.
            ScanQRActivity scanner = scanner(ChannelNameInAAServer.CARD);
            showToCamera(scanner, c[0]);
            MaterialDialog retry = (MaterialDialog) ShadowDialog.getLatestDialog();
            // getIdentifier resolves the names to resource IDs at run time, since the table holds
            // names.
            int message = scanner.getResources().getIdentifier(c[1], "string", scanner.getPackageName());
            assertEquals(scanner.getString(message), retry.getContentView().getText().toString());
            // No screen is started after a refused code.
            assertNull(shadowOf(scanner).getNextStartedActivity());
        }
    }

    @Test
    public void anAddressQrSetsTheServiceAddress() throws Exception {
        ScanQRActivity scanner = scanner(ChannelNameInAAServer.CARD);

        // Text with this prefix is taken as an address, and what follows the colon and space is
        // stored as the service address. The scanner stays open for the set-up code.
        showToCamera(scanner, "+tosanappset: http://127.0.0.1:9999/otp");

        assertEquals("http://127.0.0.1:9999/otp", OtpSharedPref.getInstance().getOtpServiceUrl());
        assertTrue(!scanner.isFinishing());
    }
}
