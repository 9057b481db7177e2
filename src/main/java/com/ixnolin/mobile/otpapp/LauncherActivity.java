/*
 * Entry screen that only routes the user. If the modern, card or card-second channel is activated,
 * it opens LockScreen so the PIN is asked first; otherwise it opens OtpGeneratorActivity. In both
 * cases it finishes itself, so it stays off the back stack. The other lifecycle methods only log.
 */
package com.ixnolin.mobile.otpapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherActivity extends AppCompatActivity {

    private static final int MY_PERMISSIONS_REQUEST_READ_CAMERA = 1;

    private static final Logger logger = LoggerFactory.getLogger(LauncherActivity.class);
    /**
     * Read once when the class loads; getDefaultTracker returns null, so the screen view in
     * onCreate is not sent.
     */
    private static final Tracker mTracker = App.getInstance().getDefaultTracker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        logger.debug("onCreate");

        super.onCreate(savedInstanceState);

        if (mTracker != null) {
            mTracker.setScreenName("Launcher Activity");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        OtpSharedPref otpSharedPref = OtpSharedPref.getInstance(LauncherActivity.this);
        if (otpSharedPref.isModernOtpActivated() || otpSharedPref.isCardOtpActivated() ||
                otpSharedPref.isCardSecondOtpActivated()) {
            Intent mainIntent = new Intent(LauncherActivity.this, LockScreen.class);
            startActivity(mainIntent);
            finish();
        }else{
            Intent mainIntent = new Intent(LauncherActivity.this, OtpGeneratorActivity.class);
            startActivity(mainIntent);
            finish();
        }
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
}
