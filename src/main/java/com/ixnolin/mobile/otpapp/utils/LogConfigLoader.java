/*
 * Fetches the log level asynchronously with a Retrofit RestAdapter built on each execute from the
 * stored service address, so a newly stored address is used on the next call. On success the level
 * is saved in OtpSharedPref before App.configLogger runs.
 */
package com.ixnolin.mobile.otpapp.utils;

import com.ixnolin.mobile.otpapp.App;
import com.ixnolin.mobile.otpapp.exchange.RequestFactory;
import com.ixnolin.mobile.otpapp.exchange.api.LogConfigApi;
import com.ixnolin.mobile.otpapp.exchange.dto.LogConfigResponseDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Asks the OTP service for the log level and configures the logger with it. On failure logging
 * stays as it is.
 */
public class LogConfigLoader {
    private static final Logger logger = LoggerFactory.getLogger(LogConfigLoader.class);

    public void execute() {
        LogConfigApi api = new RestAdapter.Builder()
                .setEndpoint(OtpSharedPref.getInstance().getOtpServiceUrl())
                .build().create(LogConfigApi.class);
        // Retrofit's Callback form returns at once and success or failure arrives later, so
        // execute gives the caller no result.
        api.retrieveLogConfig(RequestFactory.createLogConfigRequest(App.getInstance()), new Callback<LogConfigResponseDto>() {
            @Override
            public void success(LogConfigResponseDto logConfig, Response response) {
                // A null level goes through putString(null), which SharedPreferences treats as a
                // removal, so getLogLevel falls back to INFO.
                OtpSharedPref.getInstance().setLogLevel(logConfig.getLogLevel());
                App.getInstance().configLogger();
                logger.info("Log level set to '{}'", logConfig.getLogLevel());
            }

            @Override
            public void failure(RetrofitError error) {
                // Only the error kind is logged; the stored level and the logger stay as they
                // were.
                logger.warn("cannot load log config: {}", error.getKind());
            }
        });
    }
}
