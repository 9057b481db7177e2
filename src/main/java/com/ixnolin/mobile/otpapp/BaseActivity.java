/*
 * Screens extending this class receive a Calligraphy-wrapped Context in place of the one the
 * framework passes.
 */
package com.ixnolin.mobile.otpapp;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the app's screens: wraps their context with Calligraphy, so the default font set up in
 * App reaches every screen.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here comes before any layout inflation, which the wrapper intercepts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
