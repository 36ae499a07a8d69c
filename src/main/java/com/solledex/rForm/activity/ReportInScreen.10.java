package com.solledex.rForm.activity;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import com.bumptech.glide.Glide;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.reportnow.R;
import com.solledex.reportnow.ReportNowApplication;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RTagMonitor;
import app.files.ValueHolder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {

    Handler handler;
    private RecordListener recordListener;
    private ResultCallback loadCallback;

    /**
     * Marks whether a record load cycle is currently in progress.
     */
    boolean loadingRecord;
    FormRecord currentRecord;
    boolean busy2;
    String reportCode;

    boolean formLoaded;
    private boolean entryFormReady;
    private boolean bluetoothEnabling;
    ConcurrentLinkedQueue<RecordTask> pendingTasks;
    private boolean destroyed;

    private AlertDialog progressDialog2;

    private String currentFormTitle;

    private List<Column> columns;
    private List<Column> columns2;

    private LinkedHashMap<String, ColumnLayout> columnStates;

    public interface ActionCallback {
        void onSuccess();

        void onError(Exception error);
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Waits for an RTag to be detected, stores its major/minor values in the current record and
     * then reports to the callback. If no RTag is detected yet, a popup asks the user to approach one.
     */
    final void showRTagConfirmationPopup(ActionCallback callback) {
        // The destroyed flag works as a re-entrancy guard here. A second call while one
        // confirmation is still pending fails at once with a null error. The flag is cleared only
        // in the finally block of onDetected.
        if (destroyed) {
            callback.onError(null);
            return;
        }
        destroyed = true;
        try {
            final ReportNowApplication app = ReportNowApplication.from(this);
            final RTagMonitor monitor = RTagMonitor.getInstance();

            // Holders are used because the anonymous Runnables below can only capture effectively
            // final locals, yet these values must change later.
            final ValueHolder<Boolean> stopMonitoring = new ValueHolder<>(false);
            final ValueHolder<Boolean> completed = new ValueHolder<>(false);
            final ValueHolder<Boolean> alreadyDetected = new ValueHolder<>(false);

            // Monitoring is started only when it is off, and stopMonitoring records that. After
            // detection, monitoring is turned off again only in that case, leaving an already
            // running monitor untouched.
            if (!app.isRTagMonitoringEnabled()) {
                app.startRTagMonitoring();
                stopMonitoring.set(true);
            }

            final Runnable dismissPopup = new Runnable() {
                @Override
                public void run() {
                    // A null progressDialog2 means no popup was shown (immediate detection) or it
                    // was already dismissed, so nothing is cleared.
                    if (progressDialog2 != null) {
                        clearRTagState();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    progressDialog2.dismiss();
                                    progressDialog2 = null;
                                } catch (Exception e2) {
                                    RFormUtil.logException("ReportInScreen.showRTagConfirmationPopup", e2);
                                }
                            }
                        });
                    }
                }
            };

            final Runnable onDetected = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs at most once per confirmation, and only while the guard set above
                        // is still active.
                        if (completed.get() || !destroyed) {
                            return;
                        }

                        if (!RFormUtil.isEmpty2(report.getRTagMajorMinorColumn()) && report.getColumn(report.getRTagMajorMinorColumn()) != null) {
                            // Set the report field value based on RTag properties
                            int major = monitor.getMajor() != null ? monitor.getMajor() : -1;
                            int minor = monitor.getMinor() != null ? monitor.getMinor() : -1;

                            // iBeacon major and minor values are 16-bit, in the range 0 to 65535.
                            // Returning here leaves completed false, but the finally block still
                            // dismisses the popup and clears the guard, and no callback is
                            // invoked.
                            if (major < 0 || major > 0xFFFF || minor < 0 || minor > 0xFFFF || currentRecord == null)
                                return;
                            // Stored as "major,minor". For example, major 12 and minor 345 are
                            // stored as "12,345".
                            FormRecordField field = currentRecord.setFieldValue(report.getRTagMajorMinorColumn(), String.format("%s,%s", major, minor));
                            if (field == null || RFormUtil.isEmpty2(field.getValue()))
                                return; //couldn't update the value
                            field.setChanged(true);
                        }

                        completed.set(true);

                        // vibrate the device to indicate RTag detection
                        try {
                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // VibrationEffect exists only from API 26. Older devices use the
                            // deprecated duration overload with the same 100 ms.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                            } else {
                                v.vibrate(100);
                            }
                        } catch (Exception e) {
                            RFormUtil.logException("ReportInScreen.showRTagConfirmationPopup", e);
                        }

                        if (stopMonitoring.get()) {
                            app.disableRTagMonitoring();
                        }
                        // The Bluetooth adapter is disabled only when this screen turned it on, as
                        // tracked by bluetoothEnabling.
                        if (bluetoothEnabling) {
                            bluetoothEnabling = false;
                            ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().disable();
                        }

                        dismissPopup.run();
                        if (callback != null) {
                            // Success is reported only when an RTag was actually seen. A popup
                            // closed with Cancel also reaches here, and it reports onError(null).
                            if (alreadyDetected.get())
                                callback.onSuccess();
                            else
                                callback.onError(null);
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("ReportInScreen.showRTagConfirmationPopup", e);
                    } finally {
                        // Runs even after an early return or an exception, so the popup is always
                        // closed and the guard released.
                        dismissPopup.run();
                        destroyed = false;
                    }
                }
            };

            if (monitor.isDetected()) {
                alreadyDetected.set(true);
                onDetected.run();
            } else {
                hideBusyDialog();
                hideProgressBar();
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);

                final ImageView iv = new ImageView(this);
                // Reserves 60% of the screen height for the image. On a 1920 px tall screen, that
                // is 1920 * 6 / 10 = 1152 px.
                iv.setMinimumHeight(RFormUtil.getScreenSize().y * 6 / 10);
                Glide.with(this)
                        .load(R.drawable.rtag_ibeacon)
                        .into(iv);

                TextView tv = new TextView(this);
                tv.setText(R.string.Alert_RTagApproachToSubmitRecord);
                tv.setTextSize(24);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);

                ll.addView(iv);
                ll.addView(tv);

                // The popup cannot be dismissed by back or an outside touch. The Cancel button is
                // the only way to close it, and the poll below notices that by checking
                // isShowing().
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.Cancel, null);

                builder.setView(ll);

                AlertDialog dialog = builder.create();
                dialog.show();
                progressDialog2 = dialog;

                final Handler handler = new Handler();
                // Polls every 200 ms until an RTag is detected or the popup is closed
                final Runnable check = new Runnable() {
                    public void run() {
                        try {
                            if (completed.get()) {
                                return;
                            }

                            boolean complete = false;
                            if (monitor.isDetected()) {
                                alreadyDetected.set(true);
                                onDetected.run();
                                complete = true;
                            } else if (progressDialog2 != null && !progressDialog2.isShowing()) {
                                onDetected.run();
                                complete = true;
                            }

                            // The check reposts itself every 200 ms on this thread's Handler until
                            // one of the branches above completes it.
                            if (!complete) handler.postDelayed(this, 200);
                        } catch (Exception e) {
                            RFormUtil.logException("ReportInScreen.showRTagConfirmationPopup", e);
                        }
                    }
                };
                // The first check runs synchronously instead of waiting 200 ms.
                check.run();
            }
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.showRTagConfirmationPopup", e);
        }
    }

    /**
     * Completes loading of a record after a short delay: resets the column states, re-evaluates the
     * columns, clears the loading flag and notifies the listener and the record listener.
     */
    private void loadRecordAndFinish(final FormRecord record, final RFormUtil.FormRecordListener listener) {
        try {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Column states are reset only when both the columns and their states exist.
                    // Every column starts disabled and visible, and evaluateEnableConditions then
                    // recomputes the real state.
                    if (columns2 != null && columnStates != null && !columns2.isEmpty() && !columnStates.isEmpty()) {
                        for (ColumnLayout col : columnStates.values()) {
                            col.enabled = false;
                            col.visible = true;
                        }
                        evaluateEnableConditions(columns2);
                    }
                    // loadingRecord is cleared before finishLoadingRecord and the listeners run,
                    // so they see the load as finished.
                    loadingRecord = false;
                    finishLoadingRecord();
                    if (listener != null)
                        listener.onSuccess(record);
                    if (recordListener != null)
                        recordListener.onRecordClosed(record);
                }
            };

            // When busy2 is set, the busy dialog stays up for whatever else is still running.
            if (!busy2)
                hideBusyDialog();

            post2(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The final step is delayed 200 ms after post2 delivers it.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runnable.run();
                            }
                        }, 200);
                    } catch (Exception e) {
                        RFormUtil.logException("ReportInScreen.finishLoadingRecord", e);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.finishLoadingRecord", e);
        }
    }

    /**
     * Marks the entry form as loaded, updates the busy state and notifies the callbacks.
     * Refreshes the app settings when this report is the configured main form.
     */
    final void finishedInitEntryForm(final boolean success, final ResultCallback callback) {
        try {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The form layout is resized only while the entry form is not yet marked
                        // ready.
                        if (!entryFormReady)
                            resizeFormLayout();
                        formLoaded = true;
                        // When busy2 is false, a record load still in progress switches the busy
                        // dialog to the loading state instead of hiding it. finishLoadingRecord
                        // later handles the end of the load.
                        if (!busy2) {
                            if (!loadingRecord)
                                hideBusyDialog();
                            else
                                showLoadingState();
                        }

                        // Both the given callback and the stored loadCallback receive the same
                        // success value, and either one may be null.
                        if (callback != null)
                            callback.onResult(success);

                        if (loadCallback != null)
                            loadCallback.onResult(success);

                        AppConfig appConfig = AppConfig.getInstance();
                        // App settings are refreshed only when this screen shows the configured
                        // main form. The emptiness check keeps a missing code from matching.
                        if (!RFormUtil.isEmpty2(appConfig.getMainFormReportCode()) && appConfig.getMainFormReportCode().equals(reportCode)) {
                            refreshAppSettings();
                        }

                    } catch (Exception e) {
                        RFormUtil.logException("ReportInScreen.finishedInitEntryForm", e);
                    }
                }
            };

            post2(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        RFormUtil.logException("ReportInScreen.finishedInitEntryForm", e);
                    }
                }
            });
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.finishedInitEntryForm", e);
        }
    }
}
