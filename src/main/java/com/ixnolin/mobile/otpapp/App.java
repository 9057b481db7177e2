/*
 * Sets up process-wide state when the application starts. It keeps a static reference to itself,
 * points logback at a per-client log folder, logs and counts the launch, installs the default
 * font, and clears stored channel data when no PIN is saved. The order in onCreate matters:
 * configLogger must run before the logger field is fetched, and logApplicationInfo uses that
 * field. attachBaseContext wraps the base context with locale and font handling before onCreate
 * runs.
 */
package com.ixnolin.mobile.otpapp;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.Nullable;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.google.android.gms.analytics.Tracker;
import com.ixnolin.mobile.otpapp.utils.IDGenerator;
import com.ixnolin.mobile.otpapp.utils.LocaleHelper;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class App extends Application {
    /**
     * Set in onCreate; until then getInstance returns null.
     */
    protected static App instance;
    public static final String LOG_PATH_KEY = "LOG_PATH";
    public static final String LOG_LEVEL_KEY = "LOG_LEVEL";
    private static Logger logger;
    private Tracker mTracker;

    public static App getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that later steps, such as logApplicationInfo, can call getInstance().
        instance = this;
        //1-Configure logger
        configLogger();

        //2-Get Logger from slf4j Logger factory
        logger = LoggerFactory.getLogger(App.class);

        //3- Log some information about application
        logApplicationInfo();

        //4-setup font for whole application and some other initialization
        setupFont();

        //reset app, if applications data are lost!
        if (OtpSharedPref.getInstance(this).getPin() == null)
            resetApplication();
    }

    private void setupFont() {
        // The font path comes from a string resource read through getBaseContext(), and views can
        // override it with the fontPath attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getBaseContext().getString(R.string.fontName))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    public String getResourceFromId(int id) {
        return getResources().getString(id);
    }

    public void configLogger() {
        //1- Load clientID from shared
        String clientID = OtpSharedPref.getInstance(this).getClientID();

        //2- if CleintID not exist in shared,
        // generate/set/save clientID
        if (clientID == null) {
            // The client id is generated only when none is stored and is then saved, so later
            // launches reuse it and log to the same folder.
            clientID = IDGenerator.generate(this);
            OtpSharedPref.getInstance().setClientID(clientID);
        }
        //3-create logfilepath and put clientID in it
        String logPath = Environment.getExternalStorageDirectory().toString() + "/" +
                OtpSharedPref.getInstance().getLogFolder() + "/" + clientID;

        //4- put logfilepath and loglevel, to logback configuration
        MDC.put(LOG_PATH_KEY, logPath);
        // Both the MDC path and this system property are set before doConfigure runs, so they are
        // present when the asset configuration is parsed.
        System.getProperties().setProperty(LOG_LEVEL_KEY,OtpSharedPref.getInstance().getLogLevel());

        //5-Setup android logger context
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset drops anything from an earlier configuration. If the asset cannot be read or
        // parsed, the stack trace is printed and the context is left as reset.
        lc.reset();
        JoranConfigurator joranConfigurator = new JoranConfigurator();
        joranConfigurator.setContext(lc);

        //6.1- Get file streaming from logback_config
        try (InputStream config = getAssets().open("logback_config.xml")) {
            //6.2- and configure android logger with it
            joranConfigurator.doConfigure(config);
        } catch (JoranException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void logApplicationInfo() {
        String packageName = getPackageName();
        // Stays "Not Found" if the package lookup throws; the failure is logged as a warning and
        // startup continues.
        String version = "Not Found";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            logger.warn("cannot set application version", e);
        }

        // The count logged below is the value from before this increment: a stored 4 logs 4 and
        // saves 5.
        int launchCount = OtpSharedPref.getInstance(this).getLaunchCount();
        OtpSharedPref.getInstance(this).setLaunchCount(launchCount + 1);


        String bankName = "Not Found";
        try {
            bankName = getInstance().getResourceFromId(R.string.usrConfig_appInfo_bank);
        } catch (Throwable e) {
            logger.error("cannot set Bank Name", e);
        }

        logger.info("Application Launched for {} times; name:'{}' version:'{}' Bank Name='{}'"
                ,launchCount,packageName, version, bankName);
    }

    /**
     * Analytics tracking is disabled; always returns null.
     * @return tracker
     */
    @Nullable
    synchronized public Tracker getDefaultTracker() {
        return null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // LocaleHelper.onAttach works on the raw context and Calligraphy wraps its result, so the
        // attached base context carries both.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(LocaleHelper.onAttach(base)));
    }

        /**
         * Clears the stored data of all three channels. It is called from onCreate when no PIN is
         * stored and from LockScreen when no PIN retries remain.
         */
        public void resetApplication() {
            //clear stored channel data
            OtpSharedPref.getInstance().clearCardData();
            OtpSharedPref.getInstance().clearCardSecondData();
            OtpSharedPref.getInstance().clearModernData();
        }
}
