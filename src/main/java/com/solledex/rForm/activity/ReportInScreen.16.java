package com.solledex.rForm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AlertDialog;
import com.solledex.rForm.beans.Band;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import app.files.Result;
import io.realm.Realm;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;

import rb.PendingOperation;

/**
 * Activity that shows one report's entry form and loads, inserts and saves its FormRecord through
 * background tasks, reporting outcomes to RecordListener and to the callbacks passed in.
 */
public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {

    FormRecord currentRecord;
    private List<Column> columns;
    ConcurrentLinkedQueue<RecordTask> pendingTasks;
    private RecordListener recordListener;
    private ResultCallback loadCallback;
    private File tempFile;
    WebView webView;
    ScheduledExecutorService scheduler;
    Handler handler;
    private PendingOperation pendingOperation;
    private AlertDialog progressDialog2;
    /**
     * Set while a record load is running. On the success path it is not reset here; loadFormRecord
     * takes over from that point.
     */
    boolean loadingRecord = false;
    boolean cancelled = false;
    private boolean finishOnDone = false;
    boolean busy2;
    private boolean fromCaller = false;
    boolean isEditable = false;
    boolean isDirty = false;
    private String formName;
    String currentFormTitle;
    LinkedHashMap<String, String> valueMap;

    public interface RecordListener {
        void onRecordLoaded(FormRecord record);

        void onRecordCreated(FormRecord record);

        void onRecordSaved(FormRecord record);

        void onRecordDeleted(FormRecord record);

        void onRecordCopied(FormRecord record);

        void onRecordRefreshed(FormRecord record);

        void onRecordValidated(FormRecord record);

        void onRecordsCleared();

        void onRecordFiltered(FormRecord record);

        void onRecordChanged(FormRecord record);

        void onRecordClosed(FormRecord record);
    }

    /**
     * Loads one record. params must be, in order: record code (String), key values
     * (LinkedHashMap), FormRecordListener, and load mode (Integer). A wrong order fails the casts,
     * and the exception is returned as the Result error.
     */
    class LoadFormRecordTask2 extends AsyncTask<Object, Void, Result<FormRecord>> {

        RFormUtil.FormRecordListener callback;
        String recordCode;
        LinkedHashMap<String, String> keyValues;
        int loadMode;

        @SuppressWarnings("unchecked")
        @Override
        protected Result<FormRecord> doInBackground(Object... params) {
            try {
                recordCode = (String) params[0];
                keyValues = (LinkedHashMap<String, String>) params[1];
                callback = (RFormUtil.FormRecordListener) params[2];
                loadMode = (Integer) params[3];
                // Load mode 1 loads the previous record, 2 uses loadRecord, and any other value
                // uses loadRecord2.
                FormRecord record = loadMode == 1 ? RFormUtil.loadPrevRecord(recordCode, keyValues)
                        : loadMode == 2 ? RFormUtil.loadRecord(recordCode, keyValues)
                        : RFormUtil.loadRecord2(recordCode, keyValues);
                if (record != null) {
                    // A record that came from storage is marked Update, so it is treated as an
                    // existing record rather than a new one.
                    record.setAction(FormRecord.RecordAction.Update);
                }
                return new Result<>(record);
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
            loadingRecord = true;
        }

        @Override
        protected void onPostExecute(Result<FormRecord> result) {
            super.onPostExecute(result);
            // Once the activity is finishing, no UI or callback work is done, so the callback is
            // never called in that case.
            if (isFinishing()) {
                return;
            }
            // The error path clears loadingRecord itself, because loadFormRecord is never reached.
            if (result != null && result.getError() != null) {
                RFormUtil.logException("ReportInScreen.LoadFormRecordTask", result.getError());
                loadingRecord = false;
                showException(result.getError());
                if (callback != null) {
                    callback.onError(result.getError());
                }
            } else {
                FormRecord record = result != null ? result.getValue() : null;
                if (record != null) {
                    // loadingRecord stays true here; loadFormRecord receives the callback and
                    // finishes the load.
                    loadFormRecord(record, callback);
                } else {
                    // No matching record is not an error. The callback gets onSuccess(null).
                    loadingRecord = false;
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }
        }

    }

    /**
     * Layout state of one column editor. The original* fields keep the starting values so that
     * changed enabled, visible or top values can be compared with them or put back.
     */
    private class ColumnLayout {
        public ColumnEditorView widget;

        public String key;

        public Integer top;

        public Integer bottom;

        public Integer left;

        public Integer right;

        public Integer width;

        public Integer height;

        public Integer order;

        public boolean enabled;

        public boolean visible;

        public boolean adjusted;

        public ColumnLayout parent;

        public boolean originalEnabled;
        public Integer originalTop;
        public boolean originalVisible;

        /**
         * Starts with enabled false and visible true. If an exception is thrown partway through,
         * the fields set so far keep their values and the rest stay null.
         */
        public ColumnLayout(ColumnEditorView widget) {
            try {
                Column column = widget.getColumn();
                key = column.getKey();
                enabled = false;
                visible = true;
                adjusted = false;
                this.widget = widget;

                // Margins already applied to a RelativeLayout take precedence. The column's own
                // top and height are used only when there are no such params.
                if (widget.getLayoutParams() != null && widget.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) widget.getLayoutParams();
                    top = layoutParams.topMargin;
                    height = layoutParams.height;
                } else {
                    top = column.getTop();
                    height = column.getHeight();
                }

                originalEnabled = enabled;
                originalTop = top;
                originalVisible = visible;
            } catch (Exception e) {
                RFormUtil.logException("EnableConditionAdjustmentItem.EnableConditionAdjustmentItem", e);
            }
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public interface ActionCallback {
        void onError(Exception error);

        void onSuccess();
    }

    public interface ResultCallback {
        void onResult(boolean result);
    }

    public interface BooleanCallback {
        void onDecision(boolean decision);
    }

    /**
     * Loads a report and its sub-detail reports. params must be the report code (String) followed
     * by a ResultCallback.
     */
    class LoadReportTask extends AsyncTask<Object, Void, Result<Report>> {

        ResultCallback callback;
        String reportCode;

        @Override
        protected Result<Report> doInBackground(Object... params) {
            try {
                reportCode = (String) params[0];
                callback = (ResultCallback) params[1];
                // When the report already held has the same code, it is reused instead of being
                // loaded again.
                Report loadedReport = (report != null && report.getReportCode().equals(reportCode)) ? report : RFormUtil.loadReport(reportCode);
                if (loadedReport != null && loadedReport.getBands() != null && !loadedReport.getBands().isEmpty()) {
                    List<Thread> threads = new ArrayList<>();
                    for (Band band : loadedReport.getBands().values()) {
                        // One thread is started per sub-detail band that has a code but no report
                        // yet. Bands that already have a report are skipped.
                        if (band.isSubDetailBand() && !RFormUtil.isEmpty2(band.getSubDetailReportCode()) && band.getSubDetailReport() == null) {
                            // Sub-detail reports are loaded in parallel and joined below
                            Thread t = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Report subReport = RFormUtil.loadReport(band.getSubDetailReportCode());
                                        band.setSubDetailReport(subReport);
                                        if (subReport != null) {
                                            Realm realm = null;
                                            try {
                                                realm = RealmUtil.getRealmInstance();
                                                // The view count goes up only when the sub-report
                                                // actually loaded. The Realm instance is closed in
                                                // every case.
                                                RealmUtil.incrementViewCount(realm, band.getSubDetailReportCode());
                                            } catch (Exception e) {
                                                RFormUtil.logException("EnableConditionAdjustmentItem.InitEntryFormTask", e);
                                            } finally {
                                                if (realm != null) {
                                                    realm.close();
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        RFormUtil.logException("EnableConditionAdjustmentItem.InitEntryFormTask", e);
                                        showException(e);
                                    }
                                }
                            });
                            threads.add(t);
                            t.start();
                        }
                    }
                    // Joining every thread makes sure all sub-detail reports are attached before
                    // the report is returned. An interrupt while joining ends up as the Result
                    // error.
                    for (Thread t : threads) {
                        t.join();
                    }
                }
                return new Result<>(loadedReport);
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The busy indicator appears only on the first load, when no report is held yet.
            if (report == null) {
                showBusy();
            }
        }

        @Override
        protected void onPostExecute(Result<Report> result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            // On success the entry form is built first and the busy dialog is hidden afterwards.
            // loadCallback is told the outcome in both branches.
            if (result != null && result.getValue() != null) {
                initEntryForm(result.getValue(), callback);
                hideBusyDialog();
                if (loadCallback != null) {
                    loadCallback.onResult(true);
                }
            } else {
                hideBusyDialog();
                if (callback != null) {
                    callback.onResult(false);
                }
                if (loadCallback != null) {
                    loadCallback.onResult(false);
                }
                // A failed load always finishes the activity. When there is an error, this happens
                // after the user dismisses the error dialog; otherwise it happens at once.
                if (result.getError() != null) {
                    showErrorWithListener(result.getError().getMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                } else {
                    finish();
                }
            }
        }

    }

    /**
     * Inserts a record. params must be the FormRecord followed by a FormRecordsResultCallback. The
     * result is the primary-key map, or null when the record is null.
     */
    class InsertFormRecordTask extends AsyncTask<Object, Void, Result<LinkedHashMap<String, String>>> {

        FormRecord formRecord;
        RFormUtil.FormRecordsResultCallback callback;

        @Override
        protected Result<LinkedHashMap<String, String>> doInBackground(Object... params) {
            try {
                formRecord = (FormRecord) params[0];
                callback = (RFormUtil.FormRecordsResultCallback) params[1];
                LinkedHashMap<String, String> pks = null;
                if (formRecord != null) {

                    // When cancelled, nothing is inserted. The primary keys are read from the
                    // record's own fields, a null value becomes "", and keys with no field are
                    // left out.
                    if (cancelled) {
                        if (report != null && report.getPrimaryKeys() != null) {
                            pks = new LinkedHashMap<>();
                            for (String key : report.getPrimaryKeys()) {
                                FormRecordField ff = formRecord.getField(key);
                                if (ff != null) {
                                    pks.put(ff.getKey(), ff.getValue() != null ? ff.getValue() : "");
                                }
                            }
                        }
                    } else {
                        // When the report names an r-tag column that exists, an online record that
                        // is not offlined and has an empty value in that column is refused with a
                        // message instead of being inserted.
                        if (!RFormUtil.isEmpty2(report.getRTagMajorMinorColumn()) && report.getColumn(report.getRTagMajorMinorColumn()) != null) { // r-tag approach used to finish record.
                            if (!formRecord.isOfflined() && isOnline() && RFormUtil.isEmpty2(formRecord.getFieldValue(report.getRTagMajorMinorColumn()))) {
                                return new Result<>(new Exception(getResources().getString(R.string.Alert_RTagApproachToSubmitRecord)));
                            }
                        }
                        pks = RFormUtil.insertRecord(formRecord, report.getTimeout());
                    }
                }
                return new Result<>(pks);
            } catch (Exception e) {
                return new Result<>(e);
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }

        @Override
        protected void onPostExecute(Result<LinkedHashMap<String, String>> result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            // progressDialog2 is dismissed and cleared before the result is handled, so a later
            // insert does not find a stale dialog.
            if (progressDialog2 != null) {
                try {
                    progressDialog2.dismiss();
                    progressDialog2 = null;
                } catch (Exception e) {
                    RFormUtil.logException("ReportInScreen.InsertFormRecordTask", e);
                }
            }
            if (result != null && result.getError() != null) {
                RFormUtil.logException("ReportInScreen.InsertFormRecordTask", result.getError());
                hideBusyDialog();
                showException(result.getError());
                if (callback != null) {
                    callback.onError(result.getError());
                }
            } else {
                // This branch is the normal insert. The else branch further down handles the
                // cancelled case.
                if (!cancelled) {
                    final LinkedHashMap<String, String> pks = result != null ? result.getValue() : null;
                    StringBuilder message = new StringBuilder();
                    // A record whose action is Post produces no message, so it skips the dialog
                    // and goes straight to the final branch.
                    if (formRecord.getAction() != FormRecord.RecordAction.Post) {
                        hideBusyDialog();
                        // Offline saves show the offline message only when the activity will
                        // neither finish nor return to a caller.
                        if (!isOnline() || (formRecord != null && formRecord.isOfflined())) {
                            if (!finishOnDone && !fromCaller) {
                                message.append(getResources().getString(R.string.Alert_Offline_Record_Save_Successfully));
                            }
                        } else {
                            if (report.getInsertMessage() != null) {
                                message.append(report.getInsertMessage());
                            } else {
                                message.append(getResources().getString(R.string.Alert_Insert_Record_Successfully));
                            }
                            // Each primary key adds a line. For example, a key ID with value 42
                            // adds "\r\nID: 42" to the message.
                            if (!report.isHidePrimaryKey()) {
                                if (pks != null && !pks.isEmpty()) {
                                    for (Map.Entry<String, String> pk : pks.entrySet()) {
                                        message.append(String.format("\r\n%s: %s", pk.getKey(), pk.getValue()));
                                    }
                                }
                            }
                        }
                    }
                    final LinkedHashMap<String, String> resultMap = pks;
                    // Notifies the listener and callback only when the activity was not started
                    // for a result. An offlined record is reported as changed, and any other
                    // record as copied.
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (getCallingActivity() == null) {
                                if (recordListener != null) {
                                    if (formRecord != null && formRecord.isOfflined()) {
                                        recordListener.onRecordChanged(formRecord);
                                    } else {
                                        recordListener.onRecordCopied(formRecord);
                                    }
                                }
                                if (callback != null) {
                                    callback.onSuccess(resultMap, formRecord);
                                }
                            }
                        }
                    };
                    // An offline save that should finish on completion closes the activity without
                    // a dialog and without running the notifier.
                    if (!busy2 && finishOnDone && !fromCaller && formRecord != null && formRecord.isOfflined()) {
                        finish();
                    } else if (message.length() > 0) {
                        String frName = message.toString();
                        AlertDialog dlg = createDialog(null, frName);
                        if (!fromCaller) {
                            boolean dialogShown = false;
                            // Online saves that returned keys follow report.getSavedDialogue(). 1
                            // opens the saved record directly, 2 starts a new record directly, 3
                            // and 4 show an OK button that does one of those, and any other value
                            // offers OK (new record), View, and Print when print-once is allowed.
                            if (isOnline() && formRecord != null && !formRecord.isOfflined() && pks != null && !pks.isEmpty()) {
                                if (report.getSavedDialogue() == 1) {
                                    // For values 1 and 2 the dialog is built but never shown.
                                    // dialogShown is still set, so the fallback dialog below is
                                    // skipped too.
                                    loadFormRecordByPrimaryKeys(pks);
                                } else if (report.getSavedDialogue() == 2) {
                                    addFormRecord();
                                } else {
                                    if (!fromCaller) {
                                        if (isOnline() && formRecord != null && !formRecord.isOfflined() && !pks.isEmpty()) {
                                            if (report.getSavedDialogue() == 3) {
                                                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        loadFormRecordByPrimaryKeys(resultMap);
                                                    }
                                                });
                                            } else if (report.getSavedDialogue() == 4) {
                                                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        addFormRecord();
                                                    }
                                                });
                                            } else {
                                                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        addFormRecord();
                                                    }
                                                });
                                                if (report.isAllowPrint() && report.isPrintOnceOnly()) {
                                                    dlg.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.Menu_Print), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Print first reloads the saved record by its keys
                                                            // and prints only after that load succeeds. A load
                                                            // error is ignored.
                                                            loadFormRecordByPrimaryKeysWithCallback(resultMap, new RFormUtil.FormRecordListener() {
                                                                @Override
                                                                public void onSuccess(FormRecord formRecord) {
                                                                    printForm();
                                                                }

                                                                @Override
                                                                public void onError(Exception error) {
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.view), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        loadFormRecordByPrimaryKeys(resultMap);
                                                    }
                                                });
                                            }
                                        } else {
                                            dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (currentRecord != null && currentRecord.isOfflined()) {
                                                        loadFormRecordById(currentRecord.getRecordId());
                                                    } else {
                                                        addFormRecord();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    dlg.show();
                                }
                                dialogShown = true;
                            }
                            // Fallback for offline saves or saves without keys: OK starts a new
                            // record. This is skipped while busy2 is set.
                            if (!dialogShown && !busy2) {
                                dlg.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        addFormRecord();
                                    }
                                });
                                dlg.show();
                            }
                            // The notifier runs right away, without waiting for the user to press
                            // a dialog button.
                            runnable.run();
                        } else {
                            // When started from a caller, no dialog is shown. After 200 ms an
                            // offlined current record is reopened by id, otherwise a new record is
                            // started, and then the notifier runs.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentRecord != null && currentRecord.isOfflined()) {
                                        loadFormRecordById(currentRecord.getRecordId());
                                    } else {
                                        addFormRecord();
                                    }
                                    runnable.run();
                                }
                            }, 200L);
                        }
                    } else {
                        // With an empty message, only the notifier runs; no dialog appears and no
                        // new record is started.
                        runnable.run();
                    }
                } else {
                    hideBusyDialog();
                    // In the cancelled case no insert happened. A standalone screen reports the
                    // record as loaded, while a screen started for a result returns it under
                    // "FORM_RECORD" with RESULT_OK and finishes.
                    if (getCallingActivity() == null) {
                        if (recordListener != null) {
                            recordListener.onRecordLoaded(formRecord);
                        }
                        if (callback != null) {
                            callback.onSuccess(null, formRecord);
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null, formRecord);
                        }
                        final Intent intent = new Intent();
                        intent.putExtra("FORM_RECORD", formRecord);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        }
    }
}
