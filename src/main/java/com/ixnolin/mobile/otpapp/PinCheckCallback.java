/*
 * Handles the result of LockScreen's background PIN check. It shows the activity's loading dialog
 * when the check starts. When the check ends, it either opens OtpGeneratorActivity with the
 * entered PIN or records a failure. It reads and changes LockScreen's package-visible fields, so
 * it relies on onCreate having built loadingDialog, titleText and lockScreenPasscode.
 */
package com.ixnolin.mobile.otpapp;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixnolin.mobile.otpapp.utils.BcryptHelper;
import com.ixnolin.mobile.otpapp.utils.OtpSharedPref;

class PinCheckCallback implements BcryptHelper.BcryptCallback<Boolean> {

    final LockScreen activity;

    PinCheckCallback(LockScreen activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
        activity.loadingDialog.show();
    }

    @Override
    public void onFinished(Boolean success) {
        activity.loadingDialog.dismiss();
        if (success) {

            OtpSharedPref.getInstance().resetPinFailureCount();

            Intent intent = new Intent(activity, OtpGeneratorActivity.class);
            // The PIN is read before anything clears it, so the generator screen gets the digits
            // just checked; the task flags drop LockScreen and everything under it.
            intent.putExtra(LockScreen.PINCODE, activity.lockScreenPasscode.getPassword());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
        } else {
            //show error message
            activity.titleText.setText(R.string.wrong_password_entered);

            //animate
            Animation shake = AnimationUtils.loadAnimation(activity, R.anim.wrong_pin_animation);
            activity.lockScreenPasscode.startAnimation(shake);

            //clean pin
            activity.lockScreenPasscode.clear();

            //show pin retry limit warning and reset app when no retries are left
            OtpSharedPref.getInstance().incrementPinFailureCount();
            // Retries left = 10 minus stored failures. After the 5th failure retry is 5 and
            // nothing shows; after the 7th it is 3 and the warning shows; at the 10th it is 0 and
            // the app resets.
            int retry = LockScreen.ALLOWED_PIN_FAILURE_COUNT - OtpSharedPref.getInstance().getPinFailureCount();
            if (retry <= 3 && retry > 0) {
                new MaterialDialog.Builder(activity)
                        .title(R.string.warning)
                        .content(String.format(activity.getResources().getString(R.string.pin_count_limit_exceed), retry))
                        .positiveText(R.string.dialog_positive_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .cancelable(false)
                        .typeface(Typeface.createFromAsset(activity.getAssets(), activity.getResources().getString(R.string.fontName)),
                                Typeface.createFromAsset(activity.getAssets(), activity.getResources().getString(R.string.fontName))).build().show();
            } else if (retry <= 0) {
                activity.resetApplication();
            }
        }
    }
}
