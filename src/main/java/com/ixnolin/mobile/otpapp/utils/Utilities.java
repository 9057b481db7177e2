/*
 * Converts seconds to milliseconds by multiplying by 1000 (30 gives 30000), with no overflow
 * check.
 */
package com.ixnolin.mobile.otpapp.utils;

public class Utilities {

    public static long secondsToMillis(long seconds) {
        return seconds * 1000;
    }
}
