/*
 * Shows up to three time-based one-time passcodes (modern, card and card second), each built from
 * a stored secret and a PIN taken from the launching intent, and lets the user copy a code, start
 * activation or reset a channel. onCreate builds a GenerateOtpDto for each channel that is active
 * at that moment and shows its first code. onStart creates a TotpCountdownTask whose listener
 * redraws the three progress bars on each tick and regenerates the codes when the counter value
 * changes; onStop stops that task. The PIN is kept in userPin and cleared on back, pause and
 * destroy. onPause also finishes the activity whenever a channel is active.
 */
package com.ixnolin.mobile.otpapp;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.prisaza.ebank.aaserver.GenerateOtpDto;
import com.prisaza.ebank.aaserver.OtpGenerationException;
import com.prisaza.ebank.aaserver.OtpGenerator;
import com.prisaza.ebank.aaserver.OtpGeneratorFactory;
import com.ixnolin.mobile.otpapp.exchange.dto.ChannelNameInAAServer;
import com.ixnolin.mobile.otpapp.help.HelpPagerActivity;
import com.ixnolin.mobile.otpapp.otpclock.TotpClock;
import com.ixnolin.mobile.otpapp.otpclock.TotpCountdownTask;
import com.ixnolin.mobile.otpapp.otpclock.TotpCounter;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;
import com.ixnolin.mobile.otpapp.utils.Utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtpGeneratorActivity extends BaseActivity {

    private static final Logger logger = LoggerFactory.getLogger(OtpGeneratorActivity.class);
    /**
     * Fetched once, when the class loads, from the App singleton; it may be null, which onCreate
     * checks before sending the screen view.
     */
    private static final Tracker mTracker = App.getInstance().getDefaultTracker();
    /**
     * Intent extra key under which startActivation passes the chosen channel to HelpPagerActivity.
     */
    public static final String CHANNEL_NAME = "CHANNEL_NAME";
    /**
     * Each progress bar runs from 0 to this value, so a fractional phase maps to fine steps;
     * updateCountdownIndicators scales the phase by it.
     */
    private static final int PROGRESSBAR_MAX_RANGE = 10000;
    private TextView modernOtpText;
    private TextView cardOtpText;
    private TextView cardSecondOtpText;
    private LinearLayout modernActiveLayout;
    private FrameLayout modernInactiveLayout;
    private LinearLayout cardActiveLayout;
    private FrameLayout cardInactiveLayout;
    private LinearLayout cardSecondActiveLayout;
    private FrameLayout cardSecondInactiveLayout;
    /**
     * Created with the activity, so it is bound to the looper of the thread that built the
     * activity; updateCountdownIndicators posts bar updates through it.
     */
    private Handler handler = new Handler();
    private ProgressBar modernProgressBar;
    private ProgressBar cardProgressBar;
    private ProgressBar cardSecondProgressBar;
    /**
     * Built in onCreate only for channels that are active at that moment and left null otherwise;
     * refreshVerificationCodes reads each one only under the same activation check.
     */
    private GenerateOtpDto modernGenerateOtpDto;
    private GenerateOtpDto cardGenerateOtpDto;
    private GenerateOtpDto cardSecondGenerateOtpDto;
    private TotpClock mTotpClock;
    private TotpCounter mTotpCounter;
    private TotpCountdownTask mTotpCountdownTask;
    /**
     * PIN from the launching intent's "PINCODE" extra. createGenerateOtpDto copies it into each
     * DTO, and clearData sets this field to null.
     */
    private String userPin;

    OtpGenerator otpGenerator;
    OtpSharedPref otpSharedPref;
    Intent incomingIntent;
    /**
     * Passed to TotpCountdownTask as its tick period; the unit is whatever that class expects.
     */
    private static final long TOTP_COUNTDOWN_REFRESH_PERIOD = 10;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        if (mTracker != null) {
            mTracker.setScreenName("OTP Generator Activity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        forceRTLIfSupported();


        otpGenerator = OtpGeneratorFactory.getInstance();
        otpSharedPref = OtpSharedPref.getInstance();

        incomingIntent = getIntent();
        // Read before any createGenerateOtpDto call below, because each DTO takes the PIN at build
        // time.
        userPin = incomingIntent.getStringExtra("PINCODE");
        modernOtpText = (TextView) findViewById(R.id.ib_generated_code);
        cardOtpText = (TextView) findViewById(R.id.card_generated_code);
        cardSecondOtpText = (TextView) findViewById(R.id.card_second_generated_code);
        // Each active channel gets a DTO and an immediate code, so its text shows a value before
        // the countdown task's first refresh.
        if (otpSharedPref.isModernOtpActivated()) {
            modernGenerateOtpDto = createGenerateOtpDto(otpSharedPref.getModernOtpLength(), otpSharedPref.getModernOtpSecretkey());
            modernOtpText.setText(generateOtpPass(modernGenerateOtpDto));
        }
        if (otpSharedPref.isCardOtpActivated()) {
            cardGenerateOtpDto = createGenerateOtpDto(otpSharedPref.getCardOtpLength(), otpSharedPref.getCardOtpSecretkey());
            cardOtpText.setText(generateOtpPass(cardGenerateOtpDto));
        }
        if (otpSharedPref.isCardSecondOtpActivated()) {
            cardSecondGenerateOtpDto = createGenerateOtpDto(otpSharedPref.getCardSecondOtpLength(), otpSharedPref.getCardSecondOtpSecretkey());
            cardSecondOtpText.setText(generateOtpPass(cardSecondGenerateOtpDto));
        }

        // The counter and clock exist only when some channel is active. onStart starts the
        // countdown task only once they exist, so the task is never built with them null.
        if (otpSharedPref.isModernOtpActivated() || otpSharedPref.isCardOtpActivated() || otpSharedPref.isCardSecondOtpActivated()) {
            // The refresh period divided by 1000 becomes the counter's time step in seconds, which
            // getTimeStep later feeds to secondsToMillis. For example, 30000 gives 30; integer
            // division drops any remainder, so 1500 gives 1.
            mTotpCounter = new TotpCounter(otpSharedPref.getRefreshPeriod().intValue() / 1000);
            mTotpClock = new TotpClock(this);
        }

        // Copies whatever text is shown, which is an error message instead of a code when
        // generation failed.
        modernOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyCodeToClipboard(modernOtpText.getText().toString());
            }
        });

        cardOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyCodeToClipboard(cardOtpText.getText().toString());
            }
        });

        cardSecondOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyCodeToClipboard(cardSecondOtpText.getText().toString());
            }
        });


        //Modern Otp Layout
        modernProgressBar = (ProgressBar) findViewById(R.id.ib_progressbar);
        // The maximum is set before any progress is posted, so the values scaled by
        // updateCountdownIndicators fall within range.
        modernProgressBar.setMax(PROGRESSBAR_MAX_RANGE);
        modernActiveLayout = (LinearLayout) findViewById(R.id.ib_active_layout);
        modernInactiveLayout = (FrameLayout) findViewById(R.id.ib_inactive_layout);
        Button modernActivationButton = (Button) findViewById(R.id.ib_activation_button);
        modernActivationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivation(ChannelNameInAAServer.MODERN);
            }
        });

        LinearLayout modernReactiveButton = (LinearLayout) findViewById(R.id.ib_reactive);
        modernReactiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deActive(ChannelNameInAAServer.MODERN);
            }
        });
        // Chooses the active or inactive panel from the stored activation state; deActive calls
        // this again after a reset.
        setModernLayout();
        // Card Otp Layout
        cardProgressBar = (ProgressBar) findViewById(R.id.card_progressbar);
        cardProgressBar.setMax(PROGRESSBAR_MAX_RANGE);
        cardActiveLayout = (LinearLayout) findViewById(R.id.card_active_layout);
        cardInactiveLayout = (FrameLayout) findViewById(R.id.card_inactive_layout);
        Button cardActivationButton = (Button) findViewById(R.id.card_activation_button);
        cardActivationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivation(ChannelNameInAAServer.CARD);
            }
        });
        LinearLayout cardReactiveButton = (LinearLayout) findViewById(R.id.card_reactive);
        cardReactiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deActive(ChannelNameInAAServer.CARD);
            }
        });
        setCardLayout();
        // A resource flag can hide a whole channel section whatever its activation state; a hidden
        // section still gets its listeners and panel state set above.
        if (!getResources().getBoolean(R.bool.card_layout_is_visible)) {
            findViewById(R.id.card_active_main_layout).setVisibility(View.GONE);
        }
        //Card second Otp Layout
        cardSecondProgressBar = (ProgressBar) findViewById(R.id.card_second_progressbar);
        cardSecondProgressBar.setMax(PROGRESSBAR_MAX_RANGE);
        cardSecondActiveLayout = (LinearLayout) findViewById(R.id.card_second_active_layout);
        cardSecondInactiveLayout = (FrameLayout) findViewById(R.id.card_second_inactive_layout);

        Button cardSecondActivationButton = (Button) findViewById(R.id.card_second_activation_button);
        cardSecondActivationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivation(ChannelNameInAAServer.CARD_SECOND);
            }
        });
        LinearLayout cardSecondReactiveButton = (LinearLayout) findViewById(R.id.card_second_reactive);
        cardSecondReactiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deActive(ChannelNameInAAServer.CARD_SECOND);
            }
        });
        setCardSecondLayout();
        if (!getResources().getBoolean(R.bool.card_second_layout_is_visible)) {
            findViewById(R.id.card_second_active_main_layout).setVisibility(View.GONE);
        }
        if (!getResources().getBoolean(R.bool.modern_layout_is_visible)) {
            findViewById(R.id.modern_active_main_layout)
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Builds the generator input from the shared refresh period, the given length and secret, and
     * the current userPin. The time is not set here: generateOtpPass stamps it on each call, so
     * one DTO serves every refresh.
     */
    private GenerateOtpDto createGenerateOtpDto(int otpLength, String secretkey) {
        GenerateOtpDto generateOtpDto = new GenerateOtpDto();
        generateOtpDto.setTimePeriod(otpSharedPref.getRefreshPeriod());
        generateOtpDto.setOtpLength(otpLength);
        generateOtpDto.setPin(userPin);
        generateOtpDto.setSecretKey(secretkey);
        return generateOtpDto;
    }

    /**
     * Exactly one of the two panels is visible: the active one when the channel is activated, the
     * inactive one otherwise. The card and card-second methods below follow the same rule.
     */
    private void setModernLayout() {
        modernActiveLayout.setVisibility(otpSharedPref.isModernOtpActivated() ? View.VISIBLE : View.GONE);
        modernInactiveLayout.setVisibility(!otpSharedPref.isModernOtpActivated() ? View.VISIBLE : View.GONE);
    }

    private void setCardLayout() {
        cardActiveLayout.setVisibility(otpSharedPref.isCardOtpActivated() ? View.VISIBLE : View.GONE);
        cardInactiveLayout.setVisibility(!otpSharedPref.isCardOtpActivated() ? View.VISIBLE : View.GONE);
    }

    private void setCardSecondLayout() {
        cardSecondActiveLayout.setVisibility(otpSharedPref.isCardSecondOtpActivated() ? View.VISIBLE : View.GONE);
        cardSecondInactiveLayout.setVisibility(!otpSharedPref.isCardSecondOtpActivated() ? View.VISIBLE : View.GONE);
    }

    /**
     * Activation is handled by HelpPagerActivity, which receives the channel under CHANNEL_NAME.
     */
    private void startActivation(ChannelNameInAAServer channelName) {

        Intent intent = new Intent(OtpGeneratorActivity.this, HelpPagerActivity.class);
        intent.putExtra(CHANNEL_NAME, channelName);
        startActivity(intent);
    }

    @SuppressWarnings("deprecation")
    private void copyCodeToClipboard(String code) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Sets a CharSequence as the text in the clipboard.
        cmb.setPrimaryClip(ClipData.newPlainText("", code));
        Toast.makeText(getApplication(), getResources().getString(R.string.pass_copy_clip_board), Toast.LENGTH_SHORT)
                .show();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void forceRTLIfSupported() {
        logger.debug("forceRTLIfSupported");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        logger.debug("onConfigurationChanged");
        super.onConfigurationChanged(config);

    }

    @Override
    public void onBackPressed() {
        logger.debug("onBackPressed");
        super.onBackPressed();
        clearData();
        finish();
    }

    /**
     * Asks for confirmation in a dialog that cannot be cancelled, using the same font asset for
     * both typeface slots. On the positive action it clears the stored data for the channel and
     * re-evaluates that channel's panels; the negative action only dismisses the dialog.
     */
    private void deActive(final ChannelNameInAAServer channelName) {
        logger.debug("reactive channel '{}'", channelName);

        new MaterialDialog.Builder(this)
                .typeface(Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName)),
                        Typeface.createFromAsset(getAssets(), getResources().getString(R.string.fontName)))
                .title(R.string.reactive)
                .content(R.string.time_sync_content)
                .cancelable(false)
                .positiveText(R.string.time_sync_positive)
                .negativeText(R.string.time_sync_negative)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        logger.debug("Re-config application.");
                        if (ChannelNameInAAServer.MODERN == channelName) {
                            OtpSharedPref.getInstance().clearModernData();
                            setModernLayout();
                        } else if (ChannelNameInAAServer.CARD == channelName) {
                            OtpSharedPref.getInstance().clearCardData();
                            setCardLayout();
                        } else {
                            OtpSharedPref.getInstance().clearCardSecondData();
                            setCardSecondLayout();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    protected void onStart() {
        logger.debug("onStart");
        super.onStart();
        if (mTotpCounter != null && (otpSharedPref.isModernOtpActivated() || otpSharedPref.isCardOtpActivated() || otpSharedPref.isCardSecondOtpActivated())) {
            updateCodesAndStartTotpCountdownTask();
        }
    }

    @Override
    protected void onStop() {
        logger.debug("onStop");
        super.onStop();
        stopTotpCountdownTask();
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
        if (otpSharedPref.isModernOtpActivated() || otpSharedPref.isCardOtpActivated() || otpSharedPref.isCardSecondOtpActivated()) {
            clearData();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy");
        super.onDestroy();
        clearData();
    }

    /**
     * Only this field is nulled; DTOs already built keep the value passed to their setPin.
     */
    private void clearData() {
        userPin = null;
    }

    /**
     * Stamps the current wall-clock milliseconds, then asks the generator for a code. An
     * OtpGenerationException returns one localized message and any other Exception returns
     * another, so callers always get text they can display.
     */
    private String generateOtpPass(GenerateOtpDto generateOtpDto) {
        generateOtpDto.setCurrentTime(getTime());
        try {
            return otpGenerator.generateOtp(generateOtpDto);

        } catch (OtpGenerationException ex) {
            logger.warn("Otp generation exception occurred.", ex);
            return getResources().getString(R.string.otp_generation_exception);
        } catch (Exception ex) {
            logger.warn("Unknown exception occurred.", ex);
            return getResources().getString(R.string.otp_generation_unknown_exception);
        }
    }

    private long getTime() {
        return System.currentTimeMillis();
    }

    /**
     * The phase is the fraction of the time step still remaining; each bar shows 10000 minus phase
     * times 10000, so phase 0.25 gives 7500. All three bars are updated, even for inactive or
     * hidden channels. Posting through handler runs the updates on the handler's thread, whichever
     * thread calls this.
     */
    private void updateCountdownIndicators(final double mTotpCountdownPhase) {
        handler.post(new Runnable() {
            public void run() {
                modernProgressBar.setProgress((int) (PROGRESSBAR_MAX_RANGE - (mTotpCountdownPhase * PROGRESSBAR_MAX_RANGE)));
                cardProgressBar.setProgress((int) (PROGRESSBAR_MAX_RANGE - (mTotpCountdownPhase * PROGRESSBAR_MAX_RANGE)));
                cardSecondProgressBar.setProgress((int) (PROGRESSBAR_MAX_RANGE - (mTotpCountdownPhase * PROGRESSBAR_MAX_RANGE)));
            }
        });
    }

    private void setTotpCountdownPhase(double phase) {
        updateCountdownIndicators(phase);
    }

    private void stopTotpCountdownTask() {
        if (mTotpCountdownTask != null) {
            mTotpCountdownTask.stop();
            mTotpCountdownTask = null;
        }
    }

    /**
     * Converts the remaining milliseconds into a fraction of the step. With a 30 s step, 7500 ms
     * left gives 7500 / 30000 = 0.25. The double cast keeps integer division from turning it into
     * 0.
     */
    private void setTotpCountdownPhaseFromTimeTillNextValue(long timeTillNextValue) {
        setTotpCountdownPhase(timeTillNextValue / (double) Utilities.secondsToMillis(mTotpCounter.getTimeStep()));
    }

    /**
     * Regenerates the code of each active channel at the current time. It then sets the phase to
     * 1.0, which empties the bars; later ticks fill them as the step runs out.
     */
    private void refreshVerificationCodes() {
        if (otpSharedPref.isModernOtpActivated()) {
            modernOtpText.setText(generateOtpPass(modernGenerateOtpDto));
        }
        if (otpSharedPref.isCardOtpActivated()) {
            cardOtpText.setText(generateOtpPass(cardGenerateOtpDto));
        }
        if (otpSharedPref.isCardSecondOtpActivated()) {
            cardSecondOtpText.setText(generateOtpPass(cardSecondGenerateOtpDto));
        }

        setTotpCountdownPhase(1.0);
    }

    /**
     * Stops any earlier task first so that only one task drives the UI. Both listener callbacks
     * return early once the activity is finishing, so no codes or bars are updated after finish.
     */
    private void updateCodesAndStartTotpCountdownTask() {
        stopTotpCountdownTask();

        mTotpCountdownTask = new TotpCountdownTask(mTotpCounter, mTotpClock, TOTP_COUNTDOWN_REFRESH_PERIOD);
        mTotpCountdownTask.setListener(new TotpCountdownTask.Listener() {
            @Override
            public void onTotpCountdown(long timeTillNextValue) {
                if (isFinishing()) {
                    return;
                }
                setTotpCountdownPhaseFromTimeTillNextValue(timeTillNextValue);
            }

            @Override
            public void onTotpCounterValueChanged() {
                if (isFinishing()) {
                    return;
                }
                refreshVerificationCodes();
            }
        });

        mTotpCountdownTask.startAndNotifyListener();
    }

}
