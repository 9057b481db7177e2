/*
 * Shows the camera scanner with an animated scan line and acts on the first QR code read, then
 * waits until the user deals with the outcome. onQRCodeRead first tries to read the text as a
 * QrDto. A valid one whose channel matches and whose version equals QrDto.CURRENT_VERSION has its
 * PIN length stored and is handed to LockScreen. A channel or version mismatch, or an unreadable
 * code, opens the retry dialog. Text carrying the set-up marker instead updates the stored bank
 * URL, and scanning resumes at once. The isProceed flag is the gate shared by the camera callback
 * and the dialog listeners.
 */
package com.ixnolin.mobile.otpapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;
import com.ixnolin.mobile.otpapp.exchange.dto.QrDto;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanQRActivity extends ActivationActivity implements QRCodeReaderView.OnQRCodeReadListener {

    /**
     * Intent extra key under which the parsed QrDto is passed on; SmsReader reads the DTO back
     * with the same key.
     */
    public static String QR_SCAN_RESULT = "QR_SCAN_RESULT";
    private final static String URL_START_HTTP = "http:";
    private final static String URL_START_HTTPS = "https:";
    /**
     * Marker that isURL looks for in the lower-cased text, so it matches in any letter case.
     */
    private final static String URL_IDENTIFIER = "+tosanappset:";
    private static final Logger logger = LoggerFactory.getLogger(ScanQRActivity.class);
    /**
     * Analytics tracker looked up once when the class loads; every use checks it for null first.
     */
    private static final Tracker mTracker = App.getInstance().getDefaultTracker();
    TextView camMsg;
    OtpSharedPref otpSharedPref;
    /**
     * DTO from the most recent parse in isValid; it stays set even when validation fails.
     */
    QrDto qrDto;
    private QRCodeReaderView mydecoderview;
    /**
     * Gate for onQRCodeRead. The camera reports codes frame after frame, so the first read sets
     * this to false and later reads are dropped. A dialog action or the URL branch sets it back to
     * true. The successful path leaves it false because the activity finishes.
     */
    private boolean isProceed = true;
    private MaterialDialog.Builder materialDialogBuilder;
    private MaterialDialog.Builder restartDialogBuilder;
    private ImageView line_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_reader_layout);

        if (mTracker != null) {
            mTracker.setScreenName("Scan QR Code Activity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        mydecoderview = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
        mydecoderview.setOnQRCodeReadListener(this);


        line_image = (ImageView) findViewById(R.id.red_line_image);

        // Moves the red line from the top of its parent down to half the parent's height in one
        // second and back again, forever, at constant speed.
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(TranslateAnimation.INFINITE);
        animation.setRepeatMode(TranslateAnimation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        line_image.setAnimation(animation);


        // dialog properties
        materialDialogBuilder = new MaterialDialog.Builder(this);
        // Retry dialog used by showRetryAlertDialog. Touching outside does not close it. Both ways
        // out, the Back key and the retry button, set isProceed so the next camera read is
        // handled.
        materialDialogBuilder.positiveText(R.string.pag_otp_setup_QR_error_dialog_retry)
                .cancelable(false)
                .keyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back is consumed so the dialog closes and scanning resumes; other keys
                        // fall through to default handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            isProceed = true;
                            dialog.dismiss();
                            logger.debug("dialog key back pressed!!");
                            return true;
                        }
                        return false;
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isProceed = true;
                        logger.debug("dialog back pressed!");
                        dialog.dismiss();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        isProceed = true;
                    }
                })
                .typeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))
                        , Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName)));


        restartDialogBuilder = new MaterialDialog.Builder(this);
        restartDialogBuilder.positiveText(R.string.pag_otp_setup_QR_error_dialog_retry)
                .cancelable(false)
                .keyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            logger.debug("restart dialog on KEYCODE_BACK!");
                            restart();
                            return true;
                        }
                        return false;
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        isProceed = true;
                        logger.debug("restart onCancel!");
                        dialog.dismiss();
                        restart();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        restart();
                    }
                })
                .typeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))
                        , Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName)));

        camMsg = (TextView) findViewById(R.id.camMsg);
    }

    /**
     * Starts OtpGeneratorActivity as the root of a fresh task, clearing every activity below it,
     * and finishes this one.
     */
    private void restart() {
        Intent startOtpGeneratorActivityIntent = new Intent(this, OtpGeneratorActivity.class);
        startOtpGeneratorActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(startOtpGeneratorActivityIntent);
        finish();
    }

    @Override
    protected void onStart() {
        logger.debug("onStart");
        super.onStart();


    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        logger.debug("onResume");
        super.onResume();

        // channelName is inherited from ActivationActivity and picks the camera hint; any other
        // value leaves the layout's own text.
        switch (channelName) {
            case MODERN:
                camMsg.setText(R.string.pag_otp_setup_QR_Cam_msg_modern);
                break;
            case CARD:
                camMsg.setText(R.string.pag_otp_setup_QR_Cam_msg_card);
                break;
            case CARD_SECOND:
                camMsg.setText(R.string.camera_scanner_second_qr_card_help);
                break;
        }

        // Paired with stopPreview in onPause, so the preview runs only while this screen is in the
        // foreground.
        mydecoderview.getCameraManager().startPreview();
    }

    @Override
    protected void onPause() {
        logger.debug("onPause");
        super.onPause();
        mydecoderview.getCameraManager().stopPreview();
    }

    /**
     * True when the text contains the set-up marker, ignoring case; onQRCodeRead checks it only
     * after the JSON parse has failed.
     */
    boolean isURL(final String encodedString) {
        final String toLowerCase = encodedString.toLowerCase();
        return toLowerCase.contains(URL_IDENTIFIER);
    }

    String getURL(final String decodedString) {
        if (decodedString.toLowerCase().contains(URL_START_HTTP)) {
            return decodedString.substring(decodedString.toLowerCase().indexOf(URL_START_HTTP), decodedString.length()).trim();
        } else if (decodedString.toLowerCase().contains(URL_START_HTTPS)) {
            return decodedString.substring(decodedString.toLowerCase().indexOf(URL_START_HTTPS), decodedString.length()).trim();
        } else {
            logger.error("url does not contain http or https! default url will be used.");
            return null;
        }
    }

    /**
     * Parses the text into the qrDto field and asks the DTO to validate itself. Malformed JSON
     * gives false rather than escaping the camera callback. So does any other exception, such as
     * calling isValid on the null that Gson returns for empty input.
     */
    private boolean isValid(final String json) {
        boolean result;
        try {
            Gson gson = new Gson();
            qrDto = gson.fromJson(json, QrDto.class);
            result = qrDto.isValid();
        } catch (JsonSyntaxException e) {
            logger.info("JsonSyntaxException in parse qrDto", e);
            result = false;
        } catch (Exception e) {
            logger.info("Exception in parse qrDto", e);
            result = false;
        }
        return result;
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        // Drops reads while an earlier read is still being handled or its dialog is open.
        if (!isProceed)
            return;
        isProceed = false;
        logger.info("QR body read, {} characters", text.length());
        // JSON is tried first, so text that parses to a valid QrDto is never treated as a URL even
        // if it contains the marker.
        if (isValid(text)) {
            logger.debug("Camera Read JSON");
            logger.info("The qrDto is '{}'", qrDto);
            // A QR made for another channel is rejected before its version is looked at.
            if (!isQrRelated(qrDto, channelName)) {
                showRetryAlertDialog(R.string.pag_otp_setup_QR_app_different_channel_error_dialog_msg);
            } else if (QrDto.CURRENT_VERSION == qrDto.getVersion()) {
                // The PIN length from the QR goes into shared preferences before moving on; the
                // DTO and the channel travel as extras.
                otpSharedPref = OtpSharedPref.getInstance(getApplication());
                otpSharedPref.setOtpPinLength(qrDto.getPinLength());
                Intent i = new Intent(this, LockScreen.class);
                i.putExtra(QR_SCAN_RESULT, qrDto);
                i.putExtra("CHANNEL_NAME", channelName);
                startActivity(i);
                // Finishing takes the scanner off the back stack, so isProceed is not reset on
                // this path.
                finish();
            } else if (QrDto.CURRENT_VERSION > qrDto.getVersion()) {
                logger.warn("The app version ({}) is newer than IB/ATM version ({})", QrDto.CURRENT_VERSION, qrDto.getVersion());
                showRetryAlertDialog(R.string.pag_otp_setup_QR_app_is_newer_error_dialog_msg);
            } else if (QrDto.CURRENT_VERSION < qrDto.getVersion()) {
                logger.warn("The app version ({}) is older than IB/ATM version ({})", QrDto.CURRENT_VERSION, qrDto.getVersion());
                showRetryAlertDialog(R.string.pag_otp_setup_QR_app_is_older_error_dialog_msg);
            }
        } else if (isURL(text)) {
            otpSharedPref = OtpSharedPref.getInstance(getApplication());
            logger.debug("old URL: {}", otpSharedPref.getOtpServiceUrl());
            otpSharedPref.setMessageBankUrl(getURL(text));
            logger.info("Camera Read URL: {}", otpSharedPref.getOtpServiceUrl());
            Toast.makeText(getApplication(), "Read ServerURL", Toast.LENGTH_LONG).show();
            // Scanning resumes straight away after a URL code; a toast is the only feedback.
            isProceed = true;
        } else {
            logger.warn("Camera Error");
            // Neither a valid QrDto nor the URL marker.
            showRetryAlertDialog(R.string.pag_otp_setup_QR_error_dialog_msg);
        }
    }

    /**
     * Called for frames in which no code was found; nothing is done.
     */
    @Override
    public void QRCodeNotFoundOnCamImage() {
    }

    @Override
    public void cameraNotFound() {
        logger.warn("No Camera Found");
    }

    /**
     * Matches the QR's channel against this screen's channel. CARD_SECOND accepts a QR made for
     * CARD, and unlisted channels are rejected.
     */
    private boolean isQrRelated(QrDto qrDto, ChannelNameInAAServer channelName) {
        switch (channelName) {
            case MODERN:
                return qrDto.getChannelNameInAAServer() == ChannelNameInAAServer.MODERN;
            case CARD:
                return qrDto.getChannelNameInAAServer() == ChannelNameInAAServer.CARD;
            case CARD_SECOND:
                return qrDto.getChannelNameInAAServer() == ChannelNameInAAServer.CARD;
            default:
                return false;
        }
    }

    /**
     * Builds a new dialog from the shared retry builder with the given message; isProceed stays
     * false until the user closes it.
     */
    private void showRetryAlertDialog(int messageResourceId) {
        materialDialogBuilder.content(messageResourceId).build().show();
    }
}
