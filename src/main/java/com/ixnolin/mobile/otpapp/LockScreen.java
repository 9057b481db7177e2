/*
 * PIN keypad screen with two modes. When it is opened with a scanned QR result and a channel, the
 * entered PIN is new and is forwarded with both to SmsReader. Otherwise the PIN is checked against
 * the stored hash in the background, and PinCheckCallback handles the outcome through this
 * activity's package-visible fields. The keypad is sized from the physical screen width, one
 * shared touch listener collects digits, and the check starts once the configured PIN length is
 * reached. A cancelled SmsReader sends the user back to QR scanning.
 */
package com.ixnolin.mobile.otpapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;
import com.ixnolin.mobile.otpapp.exchange.dto.QrDto;
import com.ixnolin.mobile.otpapp.ui.component.LockScreenPasscode;
import com.ixnolin.mobile.otpapp.utils.BcryptHelper;
import com.ixnolin.mobile.otpapp.utils.LogConfigLoader;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockScreen extends BaseActivity {

    static final Logger logger = LoggerFactory.getLogger(LockScreen.class);
    static private final Tracker mTracker = App.getInstance().getDefaultTracker();

    public static final int SMS_READER_REQUEST_CODE = 10;
    /**
     * Number of wrong PINs allowed before PinCheckCallback resets the application; its warning
     * dialog appears when 3, 2 or 1 tries remain.
     */
    public static final int ALLOWED_PIN_FAILURE_COUNT = 10;
    TextView titleText;
    LockScreenPasscode lockScreenPasscode;
    public static final String PINCODE = "PINCODE";
    MaterialDialog loadingDialog;
    QrDto qrDto;
    ChannelNameInAAServer channelName;
    private static final String LOG_TAG = "LockScreen";
    /**
     * NORMAL_SCREEN and LARGE_SCREEN bound the measured width in inches; the *_INCHES values are
     * the keypad widths used for the middle range and the larger range.
     */
    private static final double NORMAL_SCREEN_INCHES = 1.8;
    private static final double LARGE_SCREEN_INCHES = 2.1;
    private static final double NORMAL_SCREEN = 2.1;
    private static final double LARGE_SCREEN = 2.6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate");
        super.onCreate(savedInstanceState);

        new LogConfigLoader().execute();

        if (mTracker != null) {
            mTracker.setScreenName("Lock Screen Activity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        //get QR and ChannelName From last activity
        if (getIntent().hasExtra(ScanQRActivity.QR_SCAN_RESULT) && getIntent().hasExtra("CHANNEL_NAME")) {
            // These two fields are read only when both extras are present, so they are either both
            // set or both null, which selects the mode in onPasscodeEntered.
            qrDto = (QrDto) getIntent().getSerializableExtra(ScanQRActivity.QR_SCAN_RESULT);
            channelName = (ChannelNameInAAServer) getIntent().getSerializableExtra("CHANNEL_NAME");
        }
        setContentView(R.layout.lock_screen);
        setTitle(R.string.pass_dialog_txt);

        int calculatedWidth = calculateLockScreenWidth();

        LinearLayout keypad = (LinearLayout) findViewById(R.id.lockScreenKeypad);
        keypad.getLayoutParams().width = calculatedWidth;
        // Height is 1.2 times the width; for example, an 864 px wide keypad becomes 1036 px tall.
        keypad.getLayoutParams().height = (int) (1.2 * calculatedWidth);
        keypad.requestLayout();

        lockScreenPasscode = (LockScreenPasscode) findViewById(R.id.lockScreenPasscode);
        titleText = (TextView) findViewById(R.id.title_text_view);

        // The PIN length comes from stored settings and decides when the pad counts as full.
        lockScreenPasscode.setPinSize(OtpSharedPref.getInstance().getOtpPinLength());

        View.OnTouchListener keyListener = new View.OnTouchListener() {

            // One listener instance serves all ten digit buttons, so this flag is shared; a digit
            // is added only on an up event that follows a down event.
            boolean keyPressed;

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    keyPressed = true;
                    ((TextView) view).setPadding(3, 0, 0, 0);
                } else if (event.getAction() == MotionEvent.ACTION_UP && keyPressed) {
                    keyPressed = false;
                    ((TextView) view).setPadding(0, 0, 0, 0);
                    //put value
                    if (!lockScreenPasscode.isFull()) {
                        // The digit is parsed from the button's label, so each digit button's text
                        // must be a single number.
                        lockScreenPasscode.addPassword(Integer.valueOf(((TextView) view).getText().toString()));
                        if (lockScreenPasscode.isFull()) {
                            onPasscodeEntered();
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        };

        findViewById(R.id.firstButton).setOnTouchListener(keyListener);
        findViewById(R.id.secondButton).setOnTouchListener(keyListener);
        findViewById(R.id.thirdButton).setOnTouchListener(keyListener);
        findViewById(R.id.fourthButton).setOnTouchListener(keyListener);
        findViewById(R.id.fifthButton).setOnTouchListener(keyListener);
        findViewById(R.id.sixthButton).setOnTouchListener(keyListener);
        findViewById(R.id.seventhButton).setOnTouchListener(keyListener);
        findViewById(R.id.eighthButton).setOnTouchListener(keyListener);
        findViewById(R.id.ninthButton).setOnTouchListener(keyListener);
        findViewById(R.id.zeroButton).setOnTouchListener(keyListener);

        findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockScreenPasscode.delete();
            }
        });

        // Built here and shown or dismissed by PinCheckCallback, so it must exist before any PIN
        // check can start.
        loadingDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_dialog)
                .content(R.string.progress_dialog_content)
                .progress(true, 0)
                .typeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName)),
                        Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName))).build();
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
        // A partly typed PIN is cleared whenever the screen comes back to the foreground.
        if (lockScreenPasscode.getPassword().length() > 0) {
            lockScreenPasscode.clear();
        }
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled SmsReader is handled: the user returns to ScanQRActivity for the same
        // channel and this screen closes; other results are ignored.
        if (requestCode == SMS_READER_REQUEST_CODE) {
            if (resultCode == RESULT_CANCELED) {
                Intent intent = new Intent(this, ScanQRActivity.class);
                intent.putExtra("CHANNEL_NAME", channelName);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * A new PIN, chosen after a QR scan, goes on to SmsReader; otherwise the PIN is checked against
     * the stored hash.
     */
    private void onPasscodeEntered() {
        if (qrDto != null && channelName != null) {
            Intent intent = new Intent(this, SmsReader.class);
            intent.putExtra(ScanQRActivity.QR_SCAN_RESULT, qrDto);
            intent.putExtra("CHANNEL_NAME", channelName);
            intent.putExtra(PINCODE, lockScreenPasscode.getPassword());
            startActivityForResult(intent, SMS_READER_REQUEST_CODE);
        } else {
            new BcryptHelper().checkPassword(lockScreenPasscode.getPassword(),
                    OtpSharedPref.getInstance().getPin(), new PinCheckCallback(this));
        }
    }

    /**
     * calculate the lock-screen size based on screen width in inches
     *
     * @return width in pixel
     */
    private int calculateLockScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Physical width in inches. For example, 1080 px at 480 dpi is 2.25, inside 2.1..2.6, so
        // the keypad gets 480 * 1.8 = 864 px. Below 2.1 inches the keypad takes the full width;
        // above 2.6 it gets xdpi * 2.1.
        float xInches = metrics.widthPixels / metrics.xdpi;
        if(xInches >= NORMAL_SCREEN && xInches <= LARGE_SCREEN){
            return (int) (metrics.xdpi * NORMAL_SCREEN_INCHES);
        }else if(xInches < NORMAL_SCREEN){
            return metrics.widthPixels;
        }else {
            return (int) (metrics.xdpi * LARGE_SCREEN_INCHES);
        }
    }

    /**
     * Called by PinCheckCallback when no retries remain; the clear-task and new-task flags leave
     * OtpGeneratorActivity as the only screen.
     */
    final void resetApplication() {
        //clear stored channel data
        App.getInstance().resetApplication();

        Intent intent = new Intent(LockScreen.this,
                OtpGeneratorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
