/*
 * Returns a new random 36-character UUID string on every call, so a lasting ID has to be stored by
 * the caller.
 */
package com.ixnolin.mobile.otpapp.utils;

import android.content.Context;

import java.util.UUID;

/**
 * Makes the client ID that names the app's log folder.
 */
public class IDGenerator {

    public static String generate(Context context) {
        return UUID.randomUUID().toString();
    }
}
