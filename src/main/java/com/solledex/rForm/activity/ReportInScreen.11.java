package com.solledex.rForm.activity;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.MenuItem;
import android.view.WindowManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.solledex.rForm.beans.CalculatedColumn;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.ColumnType;
import com.solledex.rForm.beans.FormRecord;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.rForm.realm.FormRecordEntity;
import com.solledex.rForm.widget.ColumnEditorView;
import com.solledex.rForm.widget.RFormSubdetailView;
import com.solledex.reportnow.R;
import com.solledex.reportnow.beans.AppConfig;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.RealmUtil;
import com.solledex.reportnow.util.WebServiceUtil;
import app.files.JsonHelper;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import tasks.PendingOperation;

public class ReportInScreen extends RFormBaseActivity implements MenuItem.OnMenuItemClickListener {
    LinkedHashMap<String, RFormSubdetailView> subdetailWidgets;

    FormRecord currentRecord;

    // Calculated column related
    List<CalculatedColumn> calculatedColumns;
    private List<Column> columns;
    ConcurrentLinkedQueue<FieldChangeTask> pendingFieldChanges;
    ConcurrentLinkedQueue<CancelToken> pendingTasks;
    private ConcurrentLinkedQueue<FormFieldHint> pendingImageTasks;
    // 其他
    private File tempFile;
    ExecutorService backgroundExecutor;
    Handler handler;
    private PendingOperation autoSaveTask;

    String reportCode;
    boolean loadingRecord;
    boolean busy2;
    private boolean fromCaller;
    boolean isDirty;
    private String currentFormTitle;
    LinkedHashMap<String, String> fieldValues;

    LinkedHashMap<String, ColumnEditorView> fieldWidgets;
    private LinkedHashMap<String, ColumnEditorView> detailFieldViews;

    final void reloadRecord() {
        if (currentRecord == null) return;

        showBusy();

        // Online records reload by primary key values; offline ones reload by stored record id.
        if (!currentRecord.isOfflined()) {
            loadFormRecordByPrimaryKeys(fieldValues);
        } else {
            loadFormRecordById(currentRecord.getRecordId());
        }
    }

    class FieldChangeTask {
        private boolean processed;
        private String name;
        private String key;
        private String hint;
        private String alias;

        public FieldChangeTask(String name, String alias, String key, String hint) {
            this.name = name;
            this.alias = alias;
            this.key = key;
            this.hint = hint;
        }

        public String getKey3() {
            return key;
        }

        public String getBottom() {
            return hint;
        }


        public String getAlias() {
            return alias;
        }

        public String getName() {
            return name;
        }

        public boolean isChecked() {
            return processed;
        }

        public void setChecked(boolean checked) {
            processed = checked;
        }

        /**
         * Does nothing; the processed flag is changed only through setChecked.
         */
        public void resetSelectedFlag(boolean checked) {
        }
    }

    final void onFieldChanged(FormRecord changedRecord, FormRecordField field, List<CalculatedColumn> calculatedColumList, boolean saveRecord, boolean popFromQueue) {
        // Nothing to recalculate without calculated columns or a report. Records marked for
        // deletion are skipped as well.
        if (calculatedColumns == null || calculatedColumns.size() == 0 || changedRecord == null || changedRecord.getReport() == null)
            return;

        if (changedRecord.getAction() == FormRecord.RecordAction.Delete) return;

        // Ignores changes to another record of the same report while one is open, so calculations
        // for that record do not run against the open form.
        if (currentRecord != null && currentRecord.getReportCode().equals(changedRecord.getReportCode()) && !currentRecord.getRecordId().equals(changedRecord.getRecordId()))
            return;

        // A null field becomes an empty key and value, which still queues a recalculation for the
        // whole record.
        String keyOfChangedField = field != null ? field.getKey() : "";
        String valueOfChangedField = field != null ? field.getValue() : "";

        FieldChangeTask task = new FieldChangeTask(changedRecord.getReportCode(), changedRecord.getRecordId(), keyOfChangedField, valueOfChangedField);
        // Deduplicates against queued tasks with the same key, record id and report code. If the
        // queued value differs from the new one, the queued task is marked; if it matches and is
        // not yet marked, the new task is dropped as a duplicate.
        for (FieldChangeTask taskx : pendingFieldChanges) {
            if (taskx.getKey3().equals(keyOfChangedField)
                    && taskx.getAlias().equals(changedRecord.getRecordId())
                    && taskx.getName().equals(changedRecord.getReportCode())) {
                if (RFormUtil.valuesDiffer(taskx.getBottom(), valueOfChangedField)) {
                    taskx.setChecked(true);
                } else if (!taskx.isChecked()) {
                    task.setChecked(true);
                }
            }
        }

        if (!task.isChecked()) {
            pendingFieldChanges.add(task);
            backgroundExecutor.submit(new CalculatedFieldUpdater(this, task, changedRecord, keyOfChangedField, valueOfChangedField, saveRecord, calculatedColumList, field, popFromQueue));
        }
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Example: codes [-1, 0, -1] with the same text give one element with code -1. The 0 is
     * dropped because a negative code exists, and the second -1 is a duplicate. Text compare
     * ignores case. Result keeps input order.
     */
    public static List<JsonNode> distinctErrors(JsonNode errorNodes) {
        List<JsonNode> result = new ArrayList<>();

        // 是否存在 ErrorCode < 0 的元素
        boolean hasCode = false;
        for (JsonNode node : errorNodes) {
            if (JsonHelper.getInt(node, "ErrorCode") < 0) {
                hasCode = true;
                break;
            }
        }

        for (JsonNode node : errorNodes) {
            int code = JsonHelper.getInt(node, "ErrorCode");
            if (hasCode && code >= 0) {
                // 有 < 0 的 code 存在时，跳过 >= 0 的元素
                continue;
            }
            String text = JsonHelper.getText(node, "ErrorText");

            boolean duplicate = false;
            for (JsonNode existing : result) {
                // 判断唯一性：ErrorCode 和 ErrorText 都相同才算重复
                if (JsonHelper.getInt(existing, "ErrorCode") == code && JsonHelper.getText(existing, "ErrorText").equalsIgnoreCase(text)) {
                    duplicate = true;
                    break;
                }
            }

            if (!duplicate) {
                result.add(node);
            }
        }

        return result;
    }

    final void syncServerTime() {
        // 获取服务器时钟。确保与服务器时钟同步
        boolean bHasSysDate = false;
        if (fieldWidgets != null && !fieldWidgets.isEmpty()) {
            for (ColumnEditorView widget : fieldWidgets.values()) {
                // A SysDateTime field counts only for a new form with no current record. A
                // SysLastDateTime field always counts.
                if (widget.getColumnType() == ColumnType.SysDateTime && currentRecord == null) {
                    bHasSysDate = true;
                    break;
                }
                if (widget.getColumnType() == ColumnType.SysLastDateTime) {
                    bHasSysDate = true;
                    break;
                }
            }
        }

        try {
            if (bHasSysDate) {
                Date serverTime = WebServiceUtil.getInstance().getServerTime();
                if (serverTime != null) {
                    // The formatted result is discarded; only the fetch and any exception matter
                    // here.
                    RFormUtil.formatDate(serverTime, true, true, true);
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.updateCurrentTimeFromServer", e);
            showException(e);
        }
    }

    @Override
    protected void onNetworkConnectionChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    updateTitle();
                    invalidateOptionsMenu();

                    // In local mode, loading finishes at once without waiting on the server.
                    if (isLocalMode()) {
                        ReportInScreen.this.finishLoadingRecord();
                    }
                } catch (Exception e) {
                    RFormUtil.logException("ReportInScreen.onNetworkConnectionChanged", e);
                }
            }
        });
    }

    private void submitOfflineRecords() {
        if (busy2) return;
        busy2 = true;
        final Realm realm = RealmUtil.getRealmInstance();
        try {
            final LinkedHashMap<String, List<String>> x = new LinkedHashMap<>();
            RealmResults<FormRecordEntity> fe = RealmUtil.getFormRecordEntities(realm);
            if (fe != null && !fe.isEmpty()) {
                // Newest first, so each report's list of record ids is in descending date order.
                fe = fe.sort("date", Sort.DESCENDING);

                for (FormRecordEntity re : fe) {
                    // Skips entries with no action, no record id, or neither fields nor details,
                    // since there is nothing to submit for them.
                    if (re.getAction() == null || RFormUtil.isEmpty2(re.getRecordId()) || ((re.getFields() == null || re.getFields().isEmpty()) && (re.getDetails() == null || re.getDetails().isEmpty())))
                        continue;
                    List<String> r;
                    // Groups record ids by report code. The LinkedHashMap keeps reports in the
                    // order each is first seen, which is the order the worker thread processes
                    // them.
                    if (!x.containsKey(re.getReport().getReportCode())) {
                        r = new ArrayList<>();
                        x.put(re.getReport().getReportCode(), r);
                    } else {
                        r = x.get(re.getReport().getReportCode());
                    }
                    r.add(re.getRecordId());
                }
            }

            // An empty queue calls finish() but does not return, so the worker thread below still
            // starts, and its completion dialog still appears with no counts.
            if (x.isEmpty()) {
                this.busy2 = false;
                this.finish();
            }
            this.busy2 = true;
            // Blocks touch input on the window while the background submission drives the form.
            // The flag is cleared in the worker's final UI post.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            showBusy();

            new Thread(new Runnable() {
                private int successCount, failCount;

                private void initEntryAndWait(final java.lang.String key, final Report reportx) throws InterruptedException {
                    Runnable it = new Runnable() {
                        @Override
                        public void run() {
                            reset();
                            ReportInScreen.this.reportCode = key;
                            report = reportx;
                            initEntryForm(report, new ResultCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    synchronized (key) {
                                        key.notifyAll();
                                    }
                                }
                            });
                        }
                    };
                    // Posts to the UI thread and blocks on the key string as monitor until the
                    // initEntryForm callback notifies it. The post happens inside the synchronized
                    // block, so the notify cannot run before wait() starts and be missed.
                    synchronized (key) {
                        handler.post(it);
                        key.wait();
                    }
                }

                private void loadRecordAndWait(final java.lang.String key) throws InterruptedException {
                    Runnable it = new Runnable() {
                        @Override
                        public void run() {
                            loadFormRecordById(key);
                            synchronized (key) {
                                key.notifyAll();
                            }
                        }
                    };
                    // Notifies right after loadFormRecordById returns on the UI thread, so the
                    // wait ends when that call returns. Anything it leaves to finish later may
                    // still be running when the caller's fixed sleep starts.
                    synchronized (key) {
                        handler.post(it);
                        key.wait();
                    }
                }

                private void submitAndWait(final java.lang.String key) throws InterruptedException {
                    // Polls every 3 seconds, by recursion, until no work is pending, then saves.
                    // Each retry adds a stack frame, so a long pending state grows the stack.
                    if (hasPendingWork()) {
                        Thread.sleep(3000);
                        submitAndWait(key);
                        return;
                    }
                    // Lock is taken before saveRecord so that a callback firing at once still has
                    // to wait for key.wait() to release the monitor before it can notify.
                    synchronized (key) {
                        saveRecord(true, new RFormUtil.FormRecordsResultCallback() {
                            @Override
                            public void onError(Exception e) {
                                ++failCount;
                                showException(e);
                                synchronized (key) {
                                    key.notifyAll();
                                }
                            }

                            @Override
                            public void onSuccess(LinkedHashMap<String, String> map, FormRecord formRecord) {
                                ++successCount;
                                synchronized (key) {
                                    key.notifyAll();
                                }
                            }
                        });
                        key.wait();
                    }
                }

                @Override
                public void run() {
                    try {
                        // Labeled so that losing connectivity partway through a record list stops
                        // the whole run, not just the current report.
                        next:
                        for (Map.Entry<String, List<String>> e : x.entrySet()) {
                            if (!RFormUtil.isOnlineAvailable()) break;
                            String reportCode = e.getKey();
                            List<String> recordCodes = e.getValue();

                            Report reportx = RFormUtil.loadReport(reportCode);
                            if (reportx == null) continue;

                            try {
                                initEntryAndWait(reportCode, reportx);
                                // Fixed pause after building the form, giving the posted UI work
                                // time to settle before records are loaded into it.
                                Thread.sleep(3000);
                            } catch (Exception ex) {
                                RFormUtil.logException("ReportInScreen.submitOfflineRecords", ex);
                                continue;
                            }

                            for (String recordCode : recordCodes) {
                                try {
                                    if (RFormUtil.isOnlineAvailable()) {
                                        loadRecordAndWait(recordCode);
                                        Thread.sleep(3000);
                                    } else {
                                        break next;
                                    }
                                } catch (Exception ex) {
                                    RFormUtil.logException("ReportInScreen.submitOfflineRecords", ex);
                                    continue;
                                }
                                // Submits only when the record now shown is the one asked for,
                                // ignoring case. A failed or mismatched load skips the record
                                // without counting it as success or failure.
                                if (currentRecord != null && currentRecord.getRecordId().equalsIgnoreCase(recordCode)) {
                                    try {
                                        if (RFormUtil.isOnlineAvailable()) {
                                            submitAndWait(recordCode);
                                        } else {
                                            break next;
                                        }
                                    } catch (Exception ex) {
                                        RFormUtil.logException("ReportInScreen.submitOfflineRecords", ex);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        RFormUtil.logException("ReportInScreen.submitOfflineRecords", e);
                    } finally {
                        // Always posted back to the UI thread, even after an exception, so that
                        // the busy flag, the dialog and the touch block are cleared, and the run
                        // ends by finishing the activity.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                busy2 = false;
                                hideBusyDialog();
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                StringBuilder msg = new StringBuilder(getResources().getString(R.string.Alert_Process_Completed));
                                if (successCount > 0)
                                    msg.append(String.format("\r\n%s: %d", getResources().getString(R.string.Success), successCount));
                                if (failCount > 0)
                                    msg.append(String.format("\r\n%s: %d", getResources().getString(R.string.Fail), failCount));
                                showMessageDialog(null, msg.toString(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                });
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.submitOfflineRecords", e);
            showException(e);
        } finally {
            // Closes the Realm opened here once the ids have been collected. The worker thread
            // uses only the plain strings in x, never the Realm results.
            realm.close();
        }
    }

    public LinkedHashMap<String, ColumnEditorView> getWidgetMap() {
        return detailFieldViews;
    }

    public Report getReport2() {
        return report;
    }

    public String getCurrentReportCode() {
        return reportCode;
    }

    public void post2(Runnable runnable) {
        runDeferred(runnable, false);
    }

    public File getTempFolder2(boolean create) {
        File folder = null;
        try {
            String tempFolder = AppConfig.getInstance().getTempFolder();
            if (RFormUtil.isEmpty2(tempFolder)) return null;

            folder = new File(tempFolder);
            // Creates at most two levels, via mkdir, only when create is true. A missing base
            // folder gives back the base path, unchecked. The subfolder is marked deleteOnExit.
            if (folder.exists() || (create && folder.mkdir())) {
                folder = new File(folder.getAbsolutePath() + "/" + getTempFolderName());
                if (folder.exists() || (create && folder.mkdir())) {
                    folder.deleteOnExit();
                }
            }
        } catch (Exception e) {
            RFormUtil.logException("ReportInScreen.getTempFolder", e);
        }
        return folder;
    }

    public void runDeferred(Runnable runnable, boolean reverse) {
        // Starts with a fresh, empty flag list for each deferred run.
        runAfterOperations(runnable, reverse, new ArrayList<Boolean>());
    }

    public String getTempFolderName() {
        // The name is computed once from epoch seconds and then cached in currentFormTitle, so
        // later calls return the same folder name.
        if (RFormUtil.isEmpty2(currentFormTitle))
            currentFormTitle = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        return currentFormTitle;
    }

    public boolean isLoaded() {
        return loadingRecord;
    }


    public void submitForm() {
        loadFormRecordByPrimaryKeys(fieldValues);
    }
}
