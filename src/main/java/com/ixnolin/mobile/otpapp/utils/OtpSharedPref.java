/*
 * Wraps one private SharedPreferences file as a process-wide singleton. Getters read a key with a
 * fallback default. Setters edit one key, or clear methods remove two, and commit with apply,
 * which updates memory at once and writes to disk later. The three channels (modern, card, card
 * second) are each on or off by the presence of their key pair, so the set and clear methods for
 * those keys control activation. Client ID, log level, launch count, hashed PIN, PIN length,
 * failure count, service address and refresh period follow the same read-with-default pattern.
 */
package com.ixnolin.mobile.otpapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixnolin.mobile.otpapp.R;

/**
 * The app's stored settings and channel data. getInstance(Context) is called first (App.onCreate),
 * getInstance() after it. A channel is active while its secret key and its length are stored.
 */
public class OtpSharedPref {
    private static final String PREFERENCES_NAME = "otp_preferences";
    private static final String CLIENT_ID = "client_id";
    private static final String LOG_LEVEL = "log_level";
    private static final String DEFAULT_LOG_LEVEL = "INFO";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String PIN = "pin";
    private static final String PIN_LENGTH = "pin_length";
    private static final int DEFAULT_PIN_LENGTH = 4;
    private static final String PIN_FAILURE_COUNT = "pin_failure_count";
    private static final String MESSAGE_BANK_URL = "message_bank_url";
    private static final String REFRESH_PERIOD_MILLIS = "refresh_period_millis";
    private static final int DEFAULT_REFRESH_PERIOD_SECONDS = 30;
    private static final String MODERN_SECRET_KEY = "modern_secret_key";
    private static final String MODERN_OTP_LENGTH = "modern_otp_length";
    private static final String CARD_SECRET_KEY = "card_secret_key";
    private static final String CARD_OTP_LENGTH = "card_otp_length";
    private static final String CARD_SECOND_SECRET_KEY = "card_second_secret_key";
    private static final String CARD_SECOND_OTP_LENGTH = "card_second_otp_length";

    /**
     * Replaced whenever a different application context is passed, so each Application gets a
     * wrapper over its own context.
     */
    private static OtpSharedPref instance;
    /**
     * Always an application context, compared by identity in getInstance(Context) and used for
     * string resources.
     */
    private final Context context;
    private final SharedPreferences preferences;

    private OtpSharedPref(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static OtpSharedPref getInstance(Context context) {
        // Converting to the application context first means a passed activity is never held, and
        // all callers within one application share one instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new OtpSharedPref(context.getApplicationContext());
        }
        return instance;
    }

    public static OtpSharedPref getInstance() {
        // Returns null until getInstance(Context) has run once in the process.
        return instance;
    }

    public String getClientID() {
        return preferences.getString(CLIENT_ID, null);
    }

    public void setClientID(String clientID) {
        preferences.edit().putString(CLIENT_ID, clientID).apply();
    }

    public String getLogFolder() {
        return context.getString(R.string.log_folder);
    }

    public String getLogLevel() {
        return preferences.getString(LOG_LEVEL, DEFAULT_LOG_LEVEL);
    }

    public void setLogLevel(String logLevel) {
        preferences.edit().putString(LOG_LEVEL, logLevel).apply();
    }

    public int getLaunchCount() {
        return preferences.getInt(LAUNCH_COUNT, 0);
    }

    public void setLaunchCount(int launchCount) {
        preferences.edit().putInt(LAUNCH_COUNT, launchCount).apply();
    }

    /**
     * @return the bcrypt hash of the PIN, or null before the first activation
     */
    public String getPin() {
        return preferences.getString(PIN, null);
    }

    public void setPin(String hashedPin) {
        preferences.edit().putString(PIN, hashedPin).apply();
    }

    public int getOtpPinLength() {
        // Stays 4 until a scanned QR stores its own length, as HelpAndScanTest shows with 5.
        return preferences.getInt(PIN_LENGTH, DEFAULT_PIN_LENGTH);
    }

    public void setOtpPinLength(int pinLength) {
        preferences.edit().putInt(PIN_LENGTH, pinLength).apply();
    }

    public int getPinFailureCount() {
        return preferences.getInt(PIN_FAILURE_COUNT, 0);
    }

    public void incrementPinFailureCount() {
        // Reads the count (0 when absent) and writes it back plus one, so three calls from empty
        // leave 3.
        preferences.edit().putInt(PIN_FAILURE_COUNT, getPinFailureCount() + 1).apply();
    }

    public void resetPinFailureCount() {
        // Removing the key rather than writing 0 lets the getter fall back to its 0 default.
        preferences.edit().remove(PIN_FAILURE_COUNT).apply();
    }

    /**
     * @return the address read from a QR code, else the default setting
     */
    public String getOtpServiceUrl() {
        // Only an address stored by setMessageBankUrl overrides the resource default, and nothing
        // in this class removes it once stored.
        return preferences.getString(MESSAGE_BANK_URL, context.getString(R.string.default_otp_service_url));
    }

    public void setMessageBankUrl(String url) {
        preferences.edit().putString(MESSAGE_BANK_URL, url).apply();
    }

    /**
     * @return the OTP generation period in milliseconds
     */
    public Integer getRefreshPeriod() {
        // Stored in milliseconds; with nothing stored, the 30-second default gives 30000.
        return preferences.getInt(REFRESH_PERIOD_MILLIS,
                (int) Utilities.secondsToMillis(DEFAULT_REFRESH_PERIOD_SECONDS));
    }

    public void setRefreshPeriod(int periodInSeconds) {
        // Takes seconds but stores milliseconds, so 60 stores 60000. The int cast holds periods up
        // to 2147483 seconds; larger values wrap.
        preferences.edit().putInt(REFRESH_PERIOD_MILLIS, (int) Utilities.secondsToMillis(periodInSeconds)).apply();
    }

    public boolean isModernOtpActivated() {
        // Only presence is checked, so any stored values, even a length of 0, count as activated.
        return preferences.contains(MODERN_SECRET_KEY) && preferences.contains(MODERN_OTP_LENGTH);
    }

    public boolean isCardOtpActivated() {
        return preferences.contains(CARD_SECRET_KEY) && preferences.contains(CARD_OTP_LENGTH);
    }

    public boolean isCardSecondOtpActivated() {
        return preferences.contains(CARD_SECOND_SECRET_KEY) && preferences.contains(CARD_SECOND_OTP_LENGTH);
    }

    public String getModernOtpSecretkey() {
        return preferences.getString(MODERN_SECRET_KEY, null);
    }

    public void setModernOtpSecretKey(String secretKey) {
        preferences.edit().putString(MODERN_SECRET_KEY, secretKey).apply();
    }

    public int getModernOtpLength() {
        // 0 when no length is stored, the same value an inactive channel reports.
        return preferences.getInt(MODERN_OTP_LENGTH, 0);
    }

    public void setModernOtpLength(int otpLength) {
        preferences.edit().putInt(MODERN_OTP_LENGTH, otpLength).apply();
    }

    public String getCardOtpSecretkey() {
        return preferences.getString(CARD_SECRET_KEY, null);
    }

    public void setCardOtpSecretKey(String secretKey) {
        preferences.edit().putString(CARD_SECRET_KEY, secretKey).apply();
    }

    public int getCardOtpLength() {
        return preferences.getInt(CARD_OTP_LENGTH, 0);
    }

    public void setCardOtpLength(int otpLength) {
        preferences.edit().putInt(CARD_OTP_LENGTH, otpLength).apply();
    }

    public String getCardSecondOtpSecretkey() {
        return preferences.getString(CARD_SECOND_SECRET_KEY, null);
    }

    public void setCardSecondOtpSecretKey(String secretKey) {
        preferences.edit().putString(CARD_SECOND_SECRET_KEY, secretKey).apply();
    }

    public int getCardSecondOtpLength() {
        return preferences.getInt(CARD_SECOND_OTP_LENGTH, 0);
    }

    public void setCardSecondOtpLength(int otpLength) {
        preferences.edit().putInt(CARD_SECOND_OTP_LENGTH, otpLength).apply();
    }

    public void clearModernData() {
        // Both keys go in one edit, so isModernOtpActivated turns false while the PIN and other
        // settings stay.
        preferences.edit().remove(MODERN_SECRET_KEY).remove(MODERN_OTP_LENGTH).apply();
    }

    public void clearCardData() {
        preferences.edit().remove(CARD_SECRET_KEY).remove(CARD_OTP_LENGTH).apply();
    }

    public void clearCardSecondData() {
        preferences.edit().remove(CARD_SECOND_SECRET_KEY).remove(CARD_SECOND_OTP_LENGTH).apply();
    }
}
