/*
 * Checks the passcode typed into the splash unlock panel against the stored one. On a match it
 * hides the keyboard and the panel and posts a DelayedLaunchRunnable to run 200 ms later. It keeps
 * the activity, the views, and the same holders and field map that launchApp filled from the deep
 * link, as package-private fields for that runnable to read.
 */
package com.solledex.reportnow.activity;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;

import app.files.ValueHolder;

import java.util.LinkedHashMap;

class PasscodeClickListener implements View.OnClickListener {
    PasscodeClickListener(
            final AppEntrance entrance,
            final EditText passcodeEditText,
            final AppConfig config,
            final Button unlockButton,
            final LinearLayout unlockLayout,
            final ValueHolder<String> reportCodeHolder,
            final ValueHolder<String> favoriteCodeHolder,
            final ValueHolder<String> messageCodeHolder,
            final LinkedHashMap<String, String> fieldValues,
            final ValueHolder<String> serverUrlHolder,
            final ValueHolder<String> registrationUrlHolder) {
        this.entrance = entrance;
        this.passcodeEditText = passcodeEditText;
        this.config = config;
        this.unlockButton = unlockButton;
        this.unlockLayout = unlockLayout;
        this.reportCodeHolder = reportCodeHolder;
        this.favoriteCodeHolder = favoriteCodeHolder;
        this.messageCodeHolder = messageCodeHolder;
        this.fieldValues = fieldValues;
        this.serverUrlHolder = serverUrlHolder;
        this.registrationUrlHolder = registrationUrlHolder;
    }

    /**
     * These fields refer to the objects passed in, not copies, so whatever launchApp stored in the
     * holders is exactly what showNavigation receives.
     */
    final AppEntrance entrance;
    final EditText passcodeEditText;
    final AppConfig config;
    final Button unlockButton;
    final LinearLayout unlockLayout;
    final ValueHolder<String> reportCodeHolder;
    final ValueHolder<String> favoriteCodeHolder;
    final ValueHolder<String> messageCodeHolder;
    final LinkedHashMap<String, String> fieldValues;
    final ValueHolder<String> serverUrlHolder;
    final ValueHolder<String> registrationUrlHolder;

    /**
     * Runs its checks in order: empty, then shorter than 4 characters, then not matching, each
     * showing its own error and leaving the panel open. Input is trimmed first. Example: with a
     * stored passcode 12345, input 123 reports too short rather than wrong, and 1234 reports
     * wrong.
     */
    @Override
    public void onClick(View v) {
        final String passcodeValue = passcodeEditText.getText().toString().trim();

        if (passcodeValue == null || passcodeValue.length() == 0) {// empty
            entrance.showErrorMessage(entrance.getResources().getString(R.string.Alert_FieldEmpty));
        } else if (passcodeValue.length() < 4) {// fewer than 4 characters
            entrance.showErrorMessage(entrance.getResources().getString(R.string.Alert_PasswordShort));
        } else {
            if (passcodeValue.equals(config.getPasscode()) == false) {
                entrance.showErrorMessage(entrance.getResources().getString(R.string.Alert_PasswordWrong));
            } else if (passcodeValue.equals(config.getPasscode())) {// ok
                // Hiding the keyboard is best effort: any exception is ignored, and finally hides
                // the unlock panel in every case.
                try {
                    final InputMethodManager imm = (InputMethodManager) entrance.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(unlockButton.getWindowToken(), 0);
                } catch (final Exception ignore) {
                } finally {
                    unlockLayout.setVisibility(View.GONE);
                }

                // The Handler binds to the thread handling the click, which is the UI thread, and
                // the 200 ms delay matches the no-passcode path in launchApp.
                final Handler handler = new Handler();
                handler.postDelayed(new DelayedLaunchRunnable(this), 200);
            }
        }
    }
}
