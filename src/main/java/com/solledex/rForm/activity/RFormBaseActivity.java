/*
 * Base activity that adds a shared, non-cancelable, indeterminate loading dialog and ties field
 * validation to network availability. showLoading and dismissLoading both move their work to the
 * UI thread, so callers on any thread can use them. dismissLoading sets the field back to null, so
 * the next showLoading builds a fresh dialog. onDestroy dismisses it before the superclass tears
 * down.
 */
package com.solledex.rForm.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Display;

import com.solledex.reportnow.R;
import com.solledex.reportnow.activity.BaseActivity;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.Report;

public class RFormBaseActivity
        extends BaseActivity {
    /**
     * Created lazily by showLoading and cleared by dismissLoading; it is written only from
     * runnables on the UI thread.
     */
    protected ProgressDialog loadingDialog;
    protected Report report = null;

    private void readDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        display.getWidth();
        display.getHeight();
    }

    /**
     * Shows the loading dialog on the UI thread, creating it the first time.
     */
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (loadingDialog == null) {
                        loadingDialog = new ProgressDialog(RFormBaseActivity.this);
                        loadingDialog.setMessage(getResources().getString(R.string.Alert_Wait));
                        loadingDialog.setCancelable(false);
                        loadingDialog.setIndeterminate(true);
                    }
                    loadingDialog.show();
                } catch (Exception e) {
                    RFormUtil.logException("RFormBaseActivity.showLoading", e);
                }
            }
        });
    }

    public void dismissLoading() {
        // The outer check skips posting when no dialog exists. The inner check repeats it because
        // an earlier posted dismissal may already have cleared the field.
        if (loadingDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (loadingDialog != null) {
                            loadingDialog.hide();
                            loadingDialog.dismiss();
                        }

                        loadingDialog = null;
                    } catch (Exception e) {
                        RFormUtil.logException("RFormBaseActivity.dismissLoading", e);
                    }
                }
            });
        }
    }

    /**
     * Field validation asks the server, so it is on only while the server can be reached.
     */
    protected boolean isValidationEnabled() {
        return isOnline();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getIntent().getIntExtra("theme", 0);

        readDisplaySize();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        dismissLoading();

        super.onDestroy();
    }
}
