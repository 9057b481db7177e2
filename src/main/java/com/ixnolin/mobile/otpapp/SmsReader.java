/*
 * Second step of activation: the user types the verification code on a custom keypad. When the
 * entry is full, the code, the scanned QrDto and the PIN are sent to the activation server. On
 * success the server's OTP length and decrypted secret are saved for the current channel, the PIN
 * is hashed with BcryptHelper and stored, and the app restarts on OtpGeneratorActivity. A server
 * error code sends the user back with RESULT_CANCELED, a transport failure clears the entry for
 * another try, and a crypto or I/O failure ends the app through ExitOnClickListener.
 * progressBarDialog is shared by these paths: the request opens it, and the callbacks close or
 * replace it.
 */
package com.ixnolin.mobile.otpapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnolin.mobile.otpapp.cryptography.ECC;
import com.ixnolin.mobile.otpapp.exchange.RequestFactory;
import com.ixnolin.mobile.otpapp.exchange.api.ActivationApi;
import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;
import com.ixnolin.mobile.otpapp.exchange.dto.OtpActivationRequestDto;
import com.ixnolin.mobile.otpapp.exchange.dto.OtpActivationResponseDto;
import com.ixnolin.mobile.otpapp.exchange.dto.QrDto;
import com.ixnolin.mobile.otpapp.ui.component.LockScreenPasscodeNum;
import com.ixnolin.mobile.otpapp.utils.BcryptHelper;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import java.io.IOException;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.crypto.CryptoException;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SmsReader extends ActivationActivity {

    private static final String LOG_TAG = "SmsReader";
    static final Logger logger = LoggerFactory.getLogger(SmsReader.class);
    private static final Tracker mTracker = App.getInstance().getDefaultTracker();

    /**
     * Parsed QR passed in under ScanQRActivity.QR_SCAN_RESULT; its verification code length sets
     * how many digits the entry takes.
     */
    QrDto qrDto;
    /**
     * PIN passed in as the "PINCODE" extra, or null when that extra is absent. It goes into the
     * request as is and into preferences once hashed.
     */
    String pin;
    /**
     * Holds whichever dialog is current: the progress spinner while the request runs, then any
     * error dialog that replaces it.
     */
    MaterialDialog progressBarDialog;
    LockScreenPasscodeNum lockScreenPasscode;
    /**
     * Thresholds and target widths for calculateLockScreenWidth, all in inches of physical screen
     * width.
     */
    private final static double LARGE_SCREEN = 2.6;
    private final static double LARGE_SCREEN_INCHES = 2.1;
    private final static double NORMAL_SCREEN = 2.1;
    private final static double NORMAL_SCREEN_INCHES = 1.8;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate");
        super.onCreate(savedInstanceState);
        // Read before any view is set up, because the passcode size set below depends on it.
        qrDto = (QrDto) getIntent().getSerializableExtra(ScanQRActivity.QR_SCAN_RESULT);
        setContentView(R.layout.activity_add_account_sms);

        if (mTracker != null) {
            mTracker.setScreenName("SMS Reader Activity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        if (getIntent().hasExtra("PINCODE"))
            pin = this.getIntent().getStringExtra("PINCODE");


        // The keypad gets a width fitted to the physical screen and a height 1.2 times that; a 756
        // px width gives a 907 px height.
        int width = calculateLockScreenWidth();
        LinearLayout lockScreenKeypad = (LinearLayout) findViewById(R.id.lockScreenKeypad);
        lockScreenKeypad.getLayoutParams().width = width;
        lockScreenKeypad.getLayoutParams().height = (int) (width * 1.2);
        lockScreenKeypad.requestLayout();

        lockScreenPasscode = (LockScreenPasscodeNum) findViewById(R.id.lockScreenPasscodeNum);

        // The entry counts as full once it holds as many digits as the QR specifies, and a full
        // entry triggers the request.
        lockScreenPasscode.setPinSize(qrDto.getVerificationCodeLength());

        // One listener serves all ten digit buttons and maps the view id to its digit. Acting on
        // ACTION_DOWN registers a digit as soon as the finger lands. Returning true for every
        // event consumes the gesture, so the buttons' own click handling does not run.
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        switch (v.getId()) {
                            case R.id.firstButton: {
                                lockScreenPasscode.add(1);
                                break;
                            }
                            case R.id.secondButton: {
                                lockScreenPasscode.add(2);
                                break;
                            }
                            case R.id.thirdButton: {
                                lockScreenPasscode.add(3);
                                break;
                            }
                            case R.id.fourthButton: {
                                lockScreenPasscode.add(4);
                                break;
                            }
                            case R.id.fifthButton: {
                                lockScreenPasscode.add(5);
                                break;
                            }
                            case R.id.sixthButton: {
                                lockScreenPasscode.add(6);
                                break;
                            }
                            case R.id.seventhButton: {
                                lockScreenPasscode.add(7);
                                break;
                            }
                            case R.id.eighthButton: {
                                lockScreenPasscode.add(8);
                                break;
                            }
                            case R.id.ninthButton: {
                                lockScreenPasscode.add(9);
                                break;
                            }
                            case R.id.zeroButton: {
                                lockScreenPasscode.add(0);
                                break;
                            }
                        }
                        // Checked after every press, so the digit that fills the entry sends the
                        // request at once; there is no confirm button.
                        if (lockScreenPasscode.isFull()) {
                            sendActivationRequest();
                        }
                        break;

                }
                return true;
            }
        };

        findViewById(R.id.firstButton).setOnTouchListener(touchListener);
        findViewById(R.id.secondButton).setOnTouchListener(touchListener);
        findViewById(R.id.thirdButton).setOnTouchListener(touchListener);
        findViewById(R.id.fourthButton).setOnTouchListener(touchListener);
        findViewById(R.id.fifthButton).setOnTouchListener(touchListener);
        findViewById(R.id.sixthButton).setOnTouchListener(touchListener);
        findViewById(R.id.seventhButton).setOnTouchListener(touchListener);
        findViewById(R.id.eighthButton).setOnTouchListener(touchListener);
        findViewById(R.id.ninthButton).setOnTouchListener(touchListener);
        findViewById(R.id.zeroButton).setOnTouchListener(touchListener);

        // Delete uses an ordinary click listener, unlike the digits, so it fires on release.
        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockScreenPasscode.delete();
            }
        });
    }

    @Override
    protected void onStart() {
        logger.debug("onStart");
        super.onStart();

    }

    @Override
    public void onResume() {
        logger.debug("onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        logger.debug("onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");

        super.onDestroy();
    }

    /**
     * Receives the activation answer. A null error code means success, and any other code is an
     * error reported in the body. Transport problems arrive in failure instead.
     */
    retrofit.Callback<OtpActivationResponseDto> responseCallback = new retrofit.Callback<OtpActivationResponseDto>() {
        @Override
        public void success(OtpActivationResponseDto responseBody, Response response) {

            logger.info("success");
            if (responseBody.getErrorCode() == null) {
                try {
                    // Each channel has its own setters for OTP length and secret. The secret
                    // arrives encrypted; ECC decrypts it and the bytes are read as UTF-8 text.
                    switch (channelName) {
                        case MODERN:
                            OtpSharedPref.getInstance().setModernOtpLength(responseBody.getOtpLength());
                            OtpSharedPref.getInstance().setModernOtpSecretKey(new String(
                                    ECC.getCurrent(SmsReader.this)
                                            .decryptSymmetric(responseBody.getSecretKey())
                                    , Charset.forName("UTF-8")));
                            break;
                        case CARD:
                            OtpSharedPref.getInstance().setCardOtpLength(responseBody.getOtpLength());
                            OtpSharedPref.getInstance().setCardOtpSecretKey(new String(
                                    ECC.getCurrent(SmsReader.this)
                                            .decryptSymmetric(responseBody.getSecretKey())
                                    , Charset.forName("UTF-8")));
                            break;
                        case CARD_SECOND:
                            OtpSharedPref.getInstance().setCardSecondOtpLength(responseBody.getOtpLength());
                            OtpSharedPref.getInstance().setCardSecondOtpSecretKey(new String(
                                    ECC.getCurrent(SmsReader.this)
                                            .decryptSymmetric(responseBody.getSecretKey())
                                    , Charset.forName("UTF-8")));
                            break;
                    }
                    // The refresh period goes through one setter whatever the channel.
                    OtpSharedPref.getInstance().setRefreshPeriod(responseBody.getOtpGenerationPeriodInSeconds());
                    if (mTracker != null) {
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Transition")
                                .setAction("Next Screen").setLabel("Lock Screen").build());
                    }
                    // Hashing reports through BcryptHelper's callback, and the progress dialog
                    // stays up until onFinished stores the hash and moves on.
                    new BcryptHelper().doHash(pin, new BcryptHelper.BcryptCallback<String>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onFinished(String hashedPin) {
                            OtpSharedPref.getInstance().setPin(hashedPin);
                            progressBarDialog.dismiss();
                            Intent i = new Intent(SmsReader.this, OtpGeneratorActivity.class);
                            i.putExtra("PINCODE", pin);
                            // Opens OtpGeneratorActivity in a cleared task, so Back cannot return
                            // to the activation screens; the plain PIN goes along as an extra.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        }
                    });
                } catch (IOException e) {
                    // A failure while saving the secret is treated as fatal: the dialog's only
                    // button finishes the activity and aborts through ExitOnClickListener.
                    logger.warn("IOException occurred!!!", e);
                    progressBarDialog = new MaterialDialog.Builder(SmsReader.this)
                            .title(getResources().getString(R.string.error))
                            .content(getResources().getString(R.string.error_fatal))
                            .positiveText(getResources().getString(R.string.ok))
                            .onPositive(new ExitOnClickListener(SmsReader.this))
                            .typeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))
                                    , Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))).show();

                } catch (CryptoException e) {
                    // Decryption failure takes the same exit path, with an encryption-specific
                    // message.
                    logger.warn("CryptoException occurred!!!", e);
                    progressBarDialog = new MaterialDialog.Builder(SmsReader.this)
                            .title(getResources().getString(R.string.error))
                            .content(getResources().getString(R.string.error_encryption))
                            .positiveText(getResources().getString(R.string.error_confirm))
                            .onPositive(new ExitOnClickListener(SmsReader.this))
                            .typeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))
                                    , Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))).show();
                }
            } else {
                logger.warn("Activation Error Occured!");
                String replyMessage = "";
                // Clears the entry so a retry starts from an empty passcode.
                lockScreenPasscode.clear();
                // Known error codes are matched by name, ignoring case; any other code gets the
                // generic message.
                if (responseBody.getErrorCode().equalsIgnoreCase("PhysicalTokenAlreadyExistException")) {
                    logger.warn("physicalTokenExist");
                    replyMessage = getResources().getString(R.string.error_physical_token);
                } else if (responseBody.getErrorCode().equalsIgnoreCase("InvalidCredentialsException")) {
                    logger.warn("CredentialException");
                    replyMessage = getResources().getString(R.string.error_invalid_credential);
                } else {
                    replyMessage = getResources().getString(R.string.error_all_the_rest);
                }
                progressBarDialog = new MaterialDialog.Builder(SmsReader.this)
                        .title(getResources().getString(R.string.error))
                        .content(replyMessage)
                        .positiveText(getResources().getString(R.string.error_confirm))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                // Returns RESULT_CANCELED with the channel as an extra, so the
                                // caller receives which channel's activation failed.
                                Intent intent = new Intent();
                                intent.putExtra("CHANNEL_NAME", channelName);
                                setResult(RESULT_CANCELED, intent);
                                finish();

                            }
                        })
                        .typeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))
                                , Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))).show();

            }
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // The progress dialog is closed first, and the error dialog built below then takes its
            // place in the same field.
            progressBarDialog.dismiss();
            String errorMessage = "";
            String errorType = "";
            // Each RetrofitError kind has its own message; the kind is also written to the log.
            if (RetrofitError.Kind.NETWORK.equals(retrofitError.getKind())) {
                errorMessage = getResources().getString(R.string.error_network);
                errorType = "error Type is: " + retrofitError.getKind();
            } else if (RetrofitError.Kind.CONVERSION.equals(retrofitError.getKind())) {
                errorMessage = getResources().getString(R.string.error_conversion);
                errorType = "error Type is: " + retrofitError.getKind();
            } else if (RetrofitError.Kind.HTTP.equals(retrofitError.getKind())) {
                errorMessage = getResources().getString(R.string.error_http);
                errorType = "error Type is: " + retrofitError.getKind();
            } else {
                errorMessage = getResources().getString(R.string.error_unexpected);
                errorType = "error Type is: " + retrofitError.getKind();
            }
            logger.warn("failure: {}", errorType);
            // The entry is cleared here and again on confirm, so the next attempt starts empty.
            lockScreenPasscode.clear();
            progressBarDialog = new MaterialDialog.Builder(SmsReader.this)
                    .title(getResources().getString(R.string.error))
                    .content(errorMessage)
                    .positiveText(getResources().getString(R.string.error_confirm))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            lockScreenPasscode.clear();
                            dialog.dismiss();
                        }
                    })
                    .typeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))
                            , Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))).show();

        }
    };

    /**
     * Sends the typed code with the QR's token and the new PIN to the activation server; the answer
     * reaches responseCallback.
     */
    private void sendActivationRequest() {
        // Indeterminate spinner shown while the request runs; one of responseCallback's methods
        // dismisses or replaces it.
        progressBarDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_dialog)
                .content(R.string.progress_dialog_content)
                .progress(true, 0)
                .typeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))
                        , Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))).show();
        // The endpoint is read from preferences on every request, and a new RestAdapter is built
        // for it each time.
        String serviceUrl = OtpSharedPref.getInstance().getOtpServiceUrl();
        try {
            OtpActivationRequestDto request = RequestFactory.createActivationRequest(this, qrDto,
                    lockScreenPasscode.getPassword(), pin);
            ActivationApi api = new RestAdapter.Builder().setEndpoint(serviceUrl).build().create(ActivationApi.class);
            // CARD_SECOND uses its own API method and every other channel uses retrieveActivation;
            // both report to responseCallback.
            if (channelName == ChannelNameInAAServer.CARD_SECOND) {
                api.activateCardSecondPassword(request, responseCallback);
            } else {
                api.retrieveActivation(request, responseCallback);
            }
        } catch (IOException e) {
            // If building the request fails, the error goes through failure as an unexpected
            // error. The progress dialog is then closed and the entry cleared, just as after a
            // network failure.
            responseCallback.failure(RetrofitError.unexpectedError(serviceUrl, e));
        }
    }

    /**
     * Physical width in inches is pixel width divided by horizontal dpi. Under 2.1 in, the keypad
     * takes the full width; over 2.6 in, it is 2.1 in wide; in between, it is 1.8 in. Example:
     * 1080 px at xdpi 420 is about 2.57 in, giving 420 × 1.8 = 756 px. 480 px at 240 is 2.0 in,
     * giving 480 px. 1600 px at 320 is 5.0 in, giving 672 px.
     */
    private int calculateLockScreenWidth() {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        double screenSizeInches = (metrics.widthPixels / metrics.xdpi);
        if (screenSizeInches < NORMAL_SCREEN) {
            return metrics.widthPixels;
        } else if (screenSizeInches > LARGE_SCREEN) {
            return (int) (metrics.xdpi * LARGE_SCREEN_INCHES);
        } else {
            return (int) (metrics.xdpi * NORMAL_SCREEN_INCHES);
        }
    }
}
