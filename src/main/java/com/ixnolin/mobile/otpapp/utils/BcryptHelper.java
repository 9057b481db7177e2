/*
 * doHash and checkPassword each wrap their bcrypt work in a Callable and hand it to run. run fires
 * onStart synchronously, computes on a new thread and posts onFinished to the main looper. Calls
 * are independent, each with its own thread, and may finish in any order.
 */
package com.ixnolin.mobile.otpapp.utils;

import android.os.Handler;
import android.os.Looper;

import org.mindrot.jbcrypt.BCrypt;

import java.util.concurrent.Callable;

/**
 * Hashes and checks PINs with bcrypt off the main thread. onStart runs before the work, on the
 * caller's thread; onFinished runs after it, on the main thread.
 */
public class BcryptHelper {

    public interface BcryptCallback<T> {
        void onStart();

        void onFinished(T result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void doHash(final String password, BcryptCallback<String> callback) {
        run(new Callable<String>() {
            @Override
            public String call() {
                // gensalt makes a new random salt at the library's default cost, so hashing the
                // same PIN twice gives different strings, and checkpw accepts both.
                return BCrypt.hashpw(password, BCrypt.gensalt());
            }
        }, callback);
    }

    public void checkPassword(final String password, final String hash, BcryptCallback<Boolean> callback) {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BCrypt.checkpw(password, hash);
            }
        }, callback);
    }

    private <T> void run(final Callable<T> work, final BcryptCallback<T> callback) {
        callback.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Final so the posted Runnable can capture it; it is assigned only when the work
                // returns.
                final T result;
                try {
                    result = work.call();
                } catch (Exception e) {
                    // A thrown exception ends the worker thread unchecked, and onFinished is never
                    // posted.
                    throw new RuntimeException(e);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFinished(result);
                    }
                });
            }
        }).start();
    }
}
