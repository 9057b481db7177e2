/*
 * Builds a Context whose configuration uses the language code from R.string.app_language; callers
 * have to use the returned Context.
 */
package com.ixnolin.mobile.otpapp.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.ixnolin.mobile.otpapp.R;

import java.util.Locale;

/**
 * Applies the app's own language (R.string.app_language) whatever the device's locale is.
 */
public class LocaleHelper {

    public static Context onAttach(Context context) {
        Locale locale = new Locale(context.getResources().getString(R.string.app_language));
        // This also changes the JVM-wide default Locale, which affects formatting everywhere in
        // the process.
        Locale.setDefault(locale);
        // Copying the current Configuration keeps its other settings while only the locale
        // changes.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
