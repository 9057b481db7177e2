/*
 * Button callback for fatal-error dialogs: a press closes the dialog, finishes the given activity
 * and then throws, so nothing after the press continues.
 */
package com.ixnolin.mobile.otpapp;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dismisses the dialog, finishes the activity and then deliberately aborts the app.
 */
class ExitOnClickListener implements MaterialDialog.SingleButtonCallback {
    /**
     * Activity that is finished on press; set once by the constructor.
     */
    final SmsReader activity;

    ExitOnClickListener(SmsReader activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        dialog.dismiss();
        activity.finish();
        throw new RuntimeException();
    }
}
