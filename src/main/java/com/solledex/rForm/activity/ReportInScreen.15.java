package com.solledex.rForm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import androidx.appcompat.app.AlertDialog;
import app.files.Result;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecord;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import operations.PendingOperation;

/**
 * Screen for entering and posting form records; background save and post results come back through
 * the two AsyncTask subclasses below, which read and write this activity's fields on the UI
 * thread.
 */
public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {

    LinkedHashMap<String, String> fieldValues;

    FormRecord currentRecord;
    private List<Column> columns;

    boolean cancelled;
    private boolean fromCaller;
    boolean closing;
    private boolean finishOnDone;
    Handler handler;
    private AlertDialog progressDialog2;

    private RecordListener recordListener;
    private String currentFormTitle;
    private File tempFile;
    ConcurrentLinkedQueue<RecordTask> pendingTasks;
    boolean busy2;
    private PendingOperation autoSaveTask;
    private PendingOperation pendingOperation;

    /**
     * Any touch on a view using this listener leaves edit mode; returning false lets the view
     * still handle the event normally.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            exitEditMode();
            return false;
        }
    };
    String formName;

    /**
     * Updates an existing record in the background. Expects params[0] to be a FormRecord and
     * params[1] a FormRecordsResultCallback; any other types throw ClassCastException, which is
     * caught and returned as the error result.
     */
    class UpdateFormRecordTask extends AsyncTask<Object, Void, Result<Void>> {
        FormRecord record;
        RFormUtil.FormRecordsResultCallback callback;

        @Override
        protected Result<Void> doInBackground(Object... params) {
            try {
                // The params are read inside the try block so that a bad cast ends up as an error
                // Result instead of crashing the worker thread.
                record = (FormRecord) params[0];
                callback = (RFormUtil.FormRecordsResultCallback) params[1];
                // A null record or a cancelled screen skips the update, and the method returns
                // null, which onPostExecute treats as success.
                if (!cancelled && record != null) {
                    // an online record needs the RTag major/minor value before it can be submitted
                    if (!RFormUtil.isEmpty2(report.getRTagMajorMinorColumn()) &&
                            report.getColumn(report.getRTagMajorMinorColumn()) != null &&
                            !record.isOfflined() && isOnline() &&
                            RFormUtil.isEmpty2(record.getFieldValue(report.getRTagMajorMinorColumn()))) {

                        // The check only applies when the report defines that column, the record
                        // is not offline and the device is online; offline records may be saved
                        // without it.
                        return new Result<>(new Exception(getResources().getString(R.string.Alert_RTagApproachToSubmitRecord)));
                    }

                    RFormUtil.updateRecord(record, report.getTimeout());
                }
                // Success is signalled by a null Result, not by a Result without an error;
                // onPostExecute accepts both.
                return null;
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @SuppressWarnings({"unchecked"})
        @Override
        protected void onPostExecute(Result<Void> result) {
            super.onPostExecute(result);

            // Once the activity is finishing, no UI work is done, so neither the listener nor the
            // callback is notified.
            if (isFinishing())
                return;

            if (progressDialog2 != null) {
                try {
                    // dismiss can throw if the dialog's window is already gone; the field is only
                    // cleared when dismiss succeeds.
                    progressDialog2.dismiss();
                    progressDialog2 = null;
                } catch (Exception e) {
                    RFormUtil.logException("ReportInScreen.InsertFormRecordTask", e);
                }
            }

            String str = null;

            if (result == null || result.getError() == null) {
                if (!cancelled) {
                    // Records whose action is Post skip the reload and message, but the listener
                    // and callback below still run.
                    if (record.getAction() != FormRecord.RecordAction.Post) {

                        hideBusyDialog();

                        //load record
                        if (currentRecord != null && currentRecord.isOfflined()) {
                            loadFormRecordById(currentRecord.getRecordId());
                        } else {
                            loadFormRecordByPrimaryKeys((LinkedHashMap<String, String>) fieldValues);
                        }

                        // Saved-dialogue modes 1 and 2 reload by primary keys again, and no
                        // message is shown; every other mode shows the update or offline message.
                        if (report.getSavedDialogue() == 1 || report.getSavedDialogue() == 2) {
                            loadFormRecordByPrimaryKeys((LinkedHashMap<String, String>) fieldValues);
                        } else {
                            boolean offline = true;
                            // A record only counts as saved online when the device is online and
                            // the record is not marked offline.
                            if (isOnline() && (record == null || !record.isOfflined())) {
                                if (report.getUpdateMessage() != null) {
                                    str = report.getUpdateMessage();
                                } else {
                                    str = getResources().getString(R.string.Alert_Update_Record_Successfully);
                                }
                                offline = false;
                            }

                            // The offline message is suppressed when the screen is about to finish
                            // or busy2 is set, so str can stay null and no dialog appears.
                            if (offline && !finishOnDone && !busy2) {
                                str = getResources().getString(R.string.Alert_Offline_Record_Save_Successfully);
                            }

                            if (!RFormUtil.isEmpty2(str)) {
                                showMessageDialog(getResources().getString(R.string.Alert_Msg), str, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After the message is closed, the busy indicator comes
                                        // back if work is still in progress.
                                        if (isBusy())
                                            showBusy();
                                    }
                                });
                            }
                        }
                    }

                    if (recordListener != null) {
                        // An offline current record is reported as saved, while anything else is
                        // reported as created, even though this task performs an update.
                        if (currentRecord != null && currentRecord.isOfflined()) {
                            recordListener.onRecordSaved(record);
                        } else {
                            recordListener.onRecordCreated(record);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(fieldValues, record);
                    }
                } else {
                    hideBusyDialog();

                    if (getCallingActivity() == null) {
                        if (recordListener != null) recordListener.onRecordFiltered(record);
                        if (callback != null) {
                            callback.onSuccess(fieldValues, record);
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(fieldValues, record);
                        }
                        Intent data = new Intent();
                        // The record must be Parcelable or Serializable to be placed in the
                        // Intent.
                        data.putExtra("FORM_RECORD", record);
                        ReportInScreen.this.setResult(RESULT_OK, data);
                        ReportInScreen.this.finish();
                    }
                }
            } else {
                // On failure, the error is logged, shown to the user and passed to the callback in
                // that order.
                RFormUtil.logException("ReportInScreen.UpdateFormRecordTask", result.getError());

                hideBusyDialog();

                showException(result.getError());
                if (callback != null) {
                    callback.onError(result.getError());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }

    }

    /**
     * Posts a record in the background. Expects params as form id (String), key values
     * (LinkedHashMap) and a RecordCallback; the record is reloaded from those keys, and nothing is
     * posted if no record is found.
     */
    class PostFormRecordTask2 extends AsyncTask<Object, Void, Result<Void>> {
        String formId;
        LinkedHashMap<String, String> values;
        FormRecord savedRecord = null;
        RFormUtil.RecordCallback callback;

        @Override
        protected Result<Void> doInBackground(Object... params) {
            try {
                formId = (String) params[0];
                values = (LinkedHashMap<String, String>) params[1];
                callback = (RFormUtil.RecordCallback) params[2];
                savedRecord = RFormUtil.loadRecord2(formId, values);
                if (savedRecord != null) {
                    // The action is set to Post before posting, and UpdateFormRecordTask also
                    // checks this value.
                    savedRecord.setAction(FormRecord.RecordAction.Post);
                    RFormUtil.postRecord(savedRecord);
                }
                return null;
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @SuppressWarnings({"unchecked"})
        @Override
        protected void onPostExecute(Result<Void> result) {
            super.onPostExecute(result);

            if (isFinishing())
                return;

            if (result == null || result.getError() == null) {
                if (!cancelled) {
                    hideBusyDialog();
                    final LinkedHashMap<String, String> keyValues = values;

                    StringBuilder msg = new StringBuilder();

                    // An offline result only gets a message when the screen stays open and was not
                    // started from a caller. An online post appends each primary key on its own
                    // line unless the report hides them, e.g. "\r\nID: 42".
                    if (!isOnline() || (savedRecord != null && savedRecord.isOfflined())) {
                        if (!finishOnDone && !fromCaller) {
                            msg.append(getResources().getString(R.string.Alert_Offline_Record_Save_Successfully));
                        }
                    } else {
                        if (report.getPostMessage() != null) {
                            msg.append(report.getPostMessage());
                        } else {
                            msg.append(getResources().getString(R.string.Alert_Post_Record_Successfully));
                        }
                        if (!report.isHidePrimaryKey() && keyValues != null && !keyValues.isEmpty()) {
                            for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                                msg.append(String.format("\r\n%s: %s", entry.getKey(), entry.getValue()));
                            }
                        }
                    }

                    // Notifies the listener and callback, but only when no activity is waiting for
                    // a result; with a caller, only the finish path below reports back.
                    Runnable noMsgRun = new Runnable() {
                        @Override
                        public void run() {
                            if (getCallingActivity() == null) {
                                if (recordListener != null) {
                                    if (savedRecord != null && savedRecord.isOfflined()) {
                                        recordListener.onRecordChanged(savedRecord);
                                    } else {
                                        recordListener.onRecordCopied(savedRecord);
                                    }
                                }
                                if (callback != null) {

                                    callback.onSuccess(keyValues, savedRecord);
                                }
                            }
                        }
                    };

                    // Finishing early here skips both the message and noMsgRun, so neither the
                    // listener nor the callback hears about the save.
                    if (!busy2 && finishOnDone && !fromCaller && savedRecord != null && savedRecord.isOfflined()) {
                        finish();
                    } else {
                        if (msg.length() > 0) {
                            AlertDialog alert = createDialog(null, msg.toString());
                            if (!fromCaller) {
                                boolean handled = false;
                                if (isOnline() && savedRecord != null && !savedRecord.isOfflined()
                                        && keyValues != null && !keyValues.isEmpty()) {
                                    // Posted-dialogue modes 1 and 2 navigate at once without
                                    // showing the alert; modes 3, 4 and the default attach the
                                    // navigation to the dialog buttons and then show it.
                                    if (report.getPostedDialogue() == 1) {
                                        loadFormRecordByPrimaryKeys(keyValues);
                                    } else if (report.getPostedDialogue() == 2) {
                                        addFormRecord();
                                    } else {
                                        if (!fromCaller) {
                                            if (isOnline() && savedRecord != null && !savedRecord.isOfflined() && !keyValues.isEmpty()) {
                                                if (report.getPostedDialogue() == 3) {
                                                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            loadFormRecordByPrimaryKeys(keyValues);
                                                        }
                                                    });
                                                } else if (report.getPostedDialogue() == 4) {
                                                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            addFormRecord();
                                                        }
                                                    });
                                                } else {
                                                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            addFormRecord();
                                                        }
                                                    });
                                                    // The print button reloads the record by its keys
                                                    // first, so that printForm runs against the posted
                                                    // record; a load error is ignored.
                                                    if (report.isAllowPrint() && report.isPrintOnceOnly()) {
                                                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.Menu_Print), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                loadFormRecordByPrimaryKeysWithCallback(keyValues, new RFormUtil.FormRecordListener() {
                                                                    @Override
                                                                    public void onSuccess(FormRecord formRecord) {
                                                                        printForm();
                                                                    }

                                                                    @Override
                                                                    public void onError(Exception e) {

                                                                    }

                                                                });
                                                            }
                                                        });
                                                    }

                                                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.view), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            loadFormRecordByPrimaryKeys(keyValues);
                                                        }
                                                    });
                                                }
                                            } else {
                                                alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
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

                                        alert.show();
                                    }
                                    // handled is set for every online post with keys, whichever
                                    // mode applied, so the fallback dialog below is only for
                                    // offline or keyless results.
                                    handled = true;
                                }

                                // When busy2 is set, the fallback dialog is not shown, but
                                // noMsgRun still runs.
                                if (!handled && !busy2) {
                                    alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            addFormRecord();
                                        }
                                    });
                                    alert.show();
                                }

                                noMsgRun.run();
                            } else {
                                // With a caller present, the screen moves on after 200 ms without
                                // showing the message; noMsgRun is called after navigation, and it
                                // does nothing here because getCallingActivity is non-null.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (currentRecord != null && currentRecord.isOfflined()) {
                                            loadFormRecordById(currentRecord.getRecordId());
                                        } else {
                                            addFormRecord();
                                        }
                                        noMsgRun.run();
                                    }
                                }, 200);
                            }
                        } else {
                            noMsgRun.run();
                        }
                    }
                } else {
                    hideBusyDialog();

                    if (getCallingActivity() == null) {
                        if (recordListener != null) recordListener.onRecordLoaded(savedRecord);
                        if (callback != null) {
                            callback.onSuccess(null, savedRecord);
                        }
                    } else {
                        if (callback != null) {
                            callback.onSuccess(null, savedRecord);
                        }
                        Intent data = new Intent();
                        data.putExtra("FORM_RECORD", savedRecord);
                        ReportInScreen.this.setResult(RESULT_OK, data);
                        ReportInScreen.this.finish();
                    }
                }
            } else {
                // The log tag names PostFormRecordTask, not PostFormRecordTask2, so log searches
                // need that name.
                RFormUtil.logException("ReportInScreen.PostFormRecordTask", result.getError());

                hideBusyDialog();

                showException(result.getError());
                if (callback != null) {
                    callback.onError(result.getError());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showBusy();
        }
    }

}
